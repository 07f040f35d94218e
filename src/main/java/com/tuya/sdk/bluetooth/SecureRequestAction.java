/*
 * Sends one prepared mesh command. The constructor fixes the flag, protocol version, data length
 * and payload. Either execute method stores the device id, key, node and callback on the inherited
 * fields, sends through the node's sendCommand, keeps the returned request id and then calls
 * dispatch.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

/**
 * 命令封装
 *
 */
public class SecureRequestAction extends BaseRequestAction {
    public static final String TAG = "ppqpbpd";
    public static final int DEFAULT_SIZE = 4;
    public final int commandType;
    public final int protocolVersion;
    public final int dataLength;
    public final int flag;
    public byte[] payload;

    public SecureRequestAction(int commandType, int flag, int protocolVersion, int dataLength, byte[] payload) {
        this.commandType = commandType;
        this.flag = flag;
        this.protocolVersion = protocolVersion;
        this.dataLength = dataLength;
        this.payload = payload;
    }



    @Override
    public void execute(String devId, String meshKey, MeshNodeBean meshNode, byte[] dst, byte[] sn, MeshCommand.CommandType commandType) {
        this.devId = devId;
        // The key arrives as hex text here, whereas executeWithKey takes bytes directly. The
        // callback field receives the parameter named commandType, not the int field of that name.
        this.key = IntByteConverter.hexToBytes(meshKey);
        this.meshNode = meshNode;
        this.callback = commandType;
        // getPayload must run before sendCommand because it recomputes secureKey from key, and
        // secureKey is passed in that same call.
        byte[] pl = getPayload();
        requestId = this.meshNode.sendCommand(this.flag, dst, sn, this.key, salt, secureKey, messageType, getProtocolVersion(), pl);
        dispatch();
    }

    public int getFlag() {
        return flag;
    }

    @Override
    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public int getDataLength() {
        return dataLength;
    }

    @Override
    public byte[] getPayload() {
        // key must already be set, since secureKey is derived from it on every call; the stored
        // payload array is returned as is.
        secureKey = SecureUtils.calculateSecureKey(key);
        return payload;
    }

    public final int getCommandType() {
        return commandType;
    }


    @Override
    public void executeWithKey(String devId, MeshNodeBean meshNode, byte[] dst, byte[] sn, byte[] meshKey, MeshCommand.CommandType callback) {
        this.devId = devId;
        this.key = meshKey;
        this.meshNode = meshNode;
        this.callback = callback;
        byte[] pl = getPayload();
        requestId = this.meshNode.sendCommand(this.flag, dst, sn, this.key, salt, secureKey, messageType, getProtocolVersion(), pl);
        dispatch();
    }
}
