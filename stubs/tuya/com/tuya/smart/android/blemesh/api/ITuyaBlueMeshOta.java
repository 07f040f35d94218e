// Stand-in for the Tuya Home SDK's ITuyaBlueMeshOta (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.blemesh.api;

public interface ITuyaBlueMeshOta {
}
