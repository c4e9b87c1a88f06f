/*
 * Two connection outcomes, each with its own int. getValue differs from ordinal: CONNECTED has
 * ordinal 0 but value 1, and FAILED the reverse.
 */
package com.ixtefen.android.vodka.model;

public enum VodkaConnectState {
    CONNECTED(1),
    FAILED(0);

    private final int value;

    VodkaConnectState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
