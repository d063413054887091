package com.pnuema.android.obd.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the OBD library (not served by any registry): a request sent to an ELM327 adapter.
 */
public abstract class BaseObdCommand {
    /**
     * Sends the request and reads the reply up to the adapter's '>' prompt.
     */
    public abstract void run(InputStream inputStream, OutputStream outputStream) throws IOException, InterruptedException;
}
