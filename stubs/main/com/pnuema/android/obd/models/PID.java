package com.pnuema.android.obd.models;

import com.pnuema.android.obd.enums.ObdModes;

/**
 * Stand-in for the OBD library (not served by any registry): one OBD-II parameter, its formula
 * and its last result. Definitions come from the library's pids.json asset.
 */
public class PID {
    public String Mode;
    public String PID;
    public String Description;
    /** EvalEx formula over the data bytes A, B, C, D giving the metric value. */
    public String Formula;
    /** Formula for imperial units; null when the metric value is used for both. */
    public String ImperialFormula;
    public String Units;
    public String ImperialUnits;
    public boolean isPersistent;
    /** Data bytes of the last reply as hex pairs; null when the vehicle returned no data. */
    public String[] Data;
    public float CalculatedResult;
    public String CalculatedResultString;
    public long RetrievalTime;

    public void setMode(ObdModes mode) {
        Mode = "0" + mode.getValue();
    }

    public void setPID(String pid) {
        PID = pid;
    }

    public PID copy() {
        PID pid = new PID();
        pid.Mode = Mode;
        pid.PID = PID;
        pid.Description = Description;
        pid.Formula = Formula;
        pid.ImperialFormula = ImperialFormula;
        pid.Units = Units;
        pid.ImperialUnits = ImperialUnits;
        pid.isPersistent = isPersistent;
        return pid;
    }
}
