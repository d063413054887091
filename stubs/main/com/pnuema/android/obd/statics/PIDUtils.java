package com.pnuema.android.obd.statics;

import com.google.gson.Gson;
import com.pnuema.android.obd.enums.ObdModes;
import com.pnuema.android.obd.models.PID;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OBD library (not served by any registry): looks PIDs up in the pids.json
 * asset. Every call hands out fresh copies, so callers may change them.
 */
public class PIDUtils {
    private static PID[] definitions;

    private static synchronized PID[] getDefinitions() throws IOException {
        if (definitions == null) {
            InputStream stream = AppContext.getResourceFileInputStream("pids.json");
            if (stream == null) throw new IOException("pids.json could not be opened");
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                definitions = new Gson().fromJson(reader, PID[].class);
            }
        }
        return definitions;
    }

    public static List<PID> getPidList(ObdModes mode) throws IOException {
        String modeString = "0" + mode.getValue();
        List<PID> pids = new ArrayList<>();
        for (PID pid : getDefinitions()) {
            if (modeString.equals(pid.Mode)) pids.add(pid.copy());
        }
        return pids;
    }

    public static PID getPid(ObdModes mode, String pidCode) throws IOException {
        for (PID pid : getPidList(mode)) {
            if (pid.PID.equalsIgnoreCase(pidCode)) return pid;
        }
        throw new IOException("Unknown PID " + mode + " " + pidCode);
    }
}
