/*
 * Hands out ids from one shared counter that wraps within 1 to 0xFFFFFF. The starting value
 * Integer.MAX_VALUE is already past the limit, so the first nextId returns 1.
 */
package com.tuya.sdk.bluetooth;

public class SequenceGenerator {
    public static final SequenceGenerator INSTANCE = new SequenceGenerator();

    public int counter = Integer.MAX_VALUE;

    public static SequenceGenerator getInstance() {
        return INSTANCE;
    }

    public int nextId() {
        if (counter >= 0xFFFFFF) {
            counter = 0x00;
        }
        return ++counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
