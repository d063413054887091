package com.pnuema.android.obd.enums;

/**
 * Stand-in for the OBD library (not served by any registry): the ELM327 protocol numbers used
 * with "AT SP". Only the member the app calls.
 */
public enum ObdProtocols {
    /**
     * Let the adapter search for the vehicle's protocol.
     */
    AUTO('0');

    private final char value;

    ObdProtocols(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }
}
