package com.pnuema.android.obd.models;

import com.pnuema.android.obd.enums.ObdModes;

/**
 * Stand-in for the OBD library (not served by any registry): a diagnostic trouble code, its
 * description and the mode ("03", "07" or "0A") it was read with.
 */
public class DTC {
    public String code;
    public String description;
    public String mode;

    public void setMode(ObdModes obdMode) {
        mode = "0" + obdMode.getValue();
    }
}
