/*
 * Subclasses the push SDK's PushService without overriding or adding anything.
 */
package welvitra.mmgg.fun.service;

import com.igexin.sdk.PushService;

public class GTPushService extends PushService {


}
