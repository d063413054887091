package com.solterix.mobile.statics;

import androidx.annotation.NonNull;

import com.pnuema.android.obd.models.PID;

import java.util.Collection;
import java.util.LinkedHashMap;

public class SelectedPids {

    /**
     * Entries are keyed by Mode joined to PID, e.g. "01" + "0C" gives "010C", and kept in the order
     * they were chosen, which is the order of the log columns. This map is shared process-wide and
     * is not synchronized.
     */
    private final static LinkedHashMap<String, PID> pids = new LinkedHashMap<>();

    @NonNull
    public static Collection<PID> getSelectedPids() {
        // This is a live view of the map, not a copy, so later adds and removes show through.
        return pids.values();
    }

    public static void addElement(PID pid) {
        // Entries missing a mode or PID are ignored.
        if (pid == null || pid.Mode == null || pid.PID == null) return;
        pids.put(pid.Mode + pid.PID, pid);
    }

    public static void removeElement(PID pid) {
        if (pid == null) return;
        pids.remove(pid.Mode + pid.PID);
    }

    private static boolean containsPid(String mode, String pid) {
        return pids.containsKey(mode + pid);
    }

    public static boolean containsPid(PID pid) {
        // pid must not be null.
        return containsPid(pid.Mode, pid.PID);
    }

    public static void clearAll() {
        pids.clear();
    }
}
