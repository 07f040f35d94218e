/*
 * Mesh command base returning the inherited mParameters as parameters, fixing aid and akf at zero,
 * and leaving execute() to subclasses.
 */
package com.tuya.sdk.bluetooth;

public abstract class AbstractMeshCommand extends MeshMessage {


    @Override
    public final byte[] getParameters() {
        return mParameters;
    }

    @Override
    public final int getAid() {
        return 0;
    }

    @Override
    public final int getAkf() {
        return 0;
    }

    /**
     * 执行命令
     */
    public abstract void execute();
}
