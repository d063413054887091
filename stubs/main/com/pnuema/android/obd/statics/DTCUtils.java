package com.pnuema.android.obd.statics;

import com.google.gson.Gson;
import com.pnuema.android.obd.models.DTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the OBD library (not served by any registry): the trouble code descriptions of
 * the dtc-codes.json asset.
 */
public class DTCUtils {
    public static List<DTC> getDTCList() throws IOException {
        InputStream stream = AppContext.getResourceFileInputStream("dtc-codes.json");
        if (stream == null) throw new IOException("dtc-codes.json could not be opened");
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new ArrayList<>(Arrays.asList(new Gson().fromJson(reader, DTC[].class)));
        }
    }
}
