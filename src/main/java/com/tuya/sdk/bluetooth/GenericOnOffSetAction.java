/*
 * Builds the parameter bytes of a sigmesh generic on/off set message. buildParams first derives
 * aid from the inherited appKey. It then writes a two-byte payload, or a four-byte one when
 * transition steps, resolution and delay are all given.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GenericOnOffSetAction extends BaseRequestAction {
    /**
     * Not final and changeable through setState, so buildParams encodes whatever value the field
     * holds at build time.
     */
    public boolean state;
    public final Integer transitionSteps;
    public final Integer transitionResolution;
    public final Integer delay;
    public final int tid;

    public boolean getState() {
        return state;
    }

    /**
     * Creates sigmesh onoff set action instance
     *
     * @param state target onoff value
     * @param tid   transaction identifier
     */
    public GenericOnOffSetAction(final boolean state, final int tid) {
        // Passing null for all three optional values selects the two-byte payload.
        this(state, tid, null, null, null);
    }

    /**
     * Creates onoff set action instance
     *
     * @param state                target onoff value
     * @param tid                  transaction identifier
     * @param transitionSteps      number of steps. Nullable
     * @param transitionResolution transition step resolution. Nullable
     * @param delay                message execution delay. Nullable
     */
    public GenericOnOffSetAction(final boolean state, final int tid, final Integer transitionSteps, final Integer transitionResolution, final Integer delay) {
        this.transitionSteps = transitionSteps;
        this.transitionResolution = transitionResolution;
        this.delay = delay;
        this.state = state;
        this.tid = tid;
    }

    public void setState(final boolean state) {
        this.state = state;
    }

    @Override
    public int getOpcode() {
        return OPCODE_SET;
    }

    @Override
    public int getResponseOpcode() {
        return OPCODE_SET_UNACK;
    }

    public static final int OPCODE_SET = 0x8202;
    public static final int OPCODE_SET_UNACK = 0x8204;
    /**
     * UNUSED_2 and UNUSED_4 serve as the buffer sizes of the short and long payloads.
     */
    public static final int UNUSED_2 = 2;
    public static final int UNUSED_4 = 4;

    @Override
    public byte[] buildParams() {
        aid = SecureUtils.calculateK4(appKey);

        MeshLogger.verbose("ProxyCommandAction", "State: " + (state ? "ON" : "OFF"));

        final ByteBuffer mParameters;
        // If any one of the three optional values is null, the short form is used and the other
        // transition values are ignored.
        if (transitionSteps != null && transitionResolution != null && delay != null) {

            MeshLogger.verbose("ProxyCommandAction", "Transition steps: " + transitionSteps);
            MeshLogger.verbose("ProxyCommandAction", "Transition step resolution: " + transitionResolution);

            mParameters = ByteBuffer.allocate(UNUSED_4).order(ByteOrder.LITTLE_ENDIAN);
            mParameters.put((byte) (state ? 0x01 : 0x00));
            // The byte cast keeps only the low eight bits of tid, so tid 300 is sent as 0x2C.
            mParameters.put((byte) tid);
            // Resolution fills the top two bits and steps the low six. For resolution 1 and steps
            // 3 the byte is 0x43, giving 01 05 43 0A for state on, tid 5, delay 10.
            mParameters.put((byte) ((transitionResolution << 6) | transitionSteps));
            mParameters.put((byte) (delay & 0xff));
        } else {
            mParameters = ByteBuffer.allocate(UNUSED_2).order(ByteOrder.LITTLE_ENDIAN);
            mParameters.put((byte) (state ? 0x01 : 0x00));
            mParameters.put((byte) tid);
        }

        return mParameters.array();
    }
}
