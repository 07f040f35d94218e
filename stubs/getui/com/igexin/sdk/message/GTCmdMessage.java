// Stand-in for Getui's GTCmdMessage, the result of a command to Getui (Getui cannot be had here; see README).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
