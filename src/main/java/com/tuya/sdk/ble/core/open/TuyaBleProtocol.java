/*
 * Single static entry that passes a protocol version to ppqdbbq.bdpdqbp and returns the resulting
 * ITuyaBleFlow.
 */
package com.tuya.sdk.ble.core.open;

import com.tuya.sdk.ble.core.protocol.ITuyaBleFlow;
import com.tuya.sdk.bluetooth.ppqdbbq;

public class TuyaBleProtocol {

    public static ITuyaBleFlow newBleProtocolInstance(int protocolVersion) {
       return ppqdbbq.bdpdqbp(protocolVersion);
    }

}
