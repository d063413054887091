package com.pnuema.android.obd.enums;

/**
 * OBD supported modes. Each corresponds to one ASCII hex character.
 */
public enum ObdModes {
    /**
     * OBD-II
     */
    MODE_01('1'),
    /**
     * Freeze DTC
     */
    MODE_02('2'),
    /**
     * Current DTC
     */
    MODE_03('3'),
    /**
     * Clear DTC
     */
    MODE_04('4'),
    /**
     * O2 Sensor Monitoring Test Results
     * These test results are for sensors that are not continuously
     * monitored and serve as a history of previous test results.
     */
    MODE_05('5'),
    /**
     * On Board Monitoring Test Results
     * The results of tests performed continuously
     */
    MODE_06('6'),
    /**
     * Pending DTC/Codes
     */
    MODE_07('7'),
    /**
     * Control of on-board system (service mode)
     */
    MODE_08('8'),
    /**
     * Vehicle Information
     */
    MODE_09('9'),
    /**
     * Permanent DTC/Codes
     */
    MODE_0A('A');

    /**
     * A single hex character, matching how the mode appears in ELM hex strings.
     */
    private final char value;

    ObdModes(char value) {
        this.value = value;
    }

    /**
     * Mode identifier type ASCII hex character as used in hex strings sent to or from ELM
     *
     * @return Returns char between 1 - 9 or A
     */
    public char getValue() {
        return value;
    }

    /**
     * Mode identifier decimal integer.
     *
     * @return Returns int between 1 - 9 or 10 (for A)
     */
    public int getIntValue() {
        // Parses the mode character as base-16, so '1'..'9' give 1..9 and 'A' gives 10.
        return Character.digit(value, 16);
    }
}
