/*
 * Defines the mesh Generic OnOff Get request. It reports the get opcode and the Generic OnOff
 * Status opcode as the expected reply. When parameters are built, it sets aid from appKey and
 * sends no payload.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

public class GenericOnOffGetAction extends BaseRequestAction {
    public static final String ACTION_NAME = "GenericOnOffGetAction";

    /**
     * Creates sigmesh onoff get action instance
     */
    public GenericOnOffGetAction() throws IllegalArgumentException {
        super();
    }

    @Override
    public int getOpcode() {
        return OPCODE;
    }

    @Override
    public int getResponseOpcode() {
        // The reply is matched against the status opcode 0x8204, not against the get opcode
        // 0x8201.
        return OPCODE_UNACKNOWLEDGED;
    }

    public static final int OPCODE = 0x8201;
    private static final int OPCODE_UNACKNOWLEDGED = 0x8204; // Generic OnOff Status

    @Override
    public byte[] buildParams() {
        // aid is derived from appKey here, so appKey has to be set before buildParams runs;
        // returning null means the message carries no parameters.
        aid = SecureUtils.calculateK4(appKey);
        return null;
    }
}
