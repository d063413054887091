package com.pnuema.android.obd.commands;

import com.pnuema.android.obd.models.PID;
import com.pnuema.android.obd.statics.PersistentStorage;
import com.udojava.evalex.Expression;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the OBD library (not served by any registry): sends one PID's request (mode and
 * PID, e.g. "010C") to the ELM327, reads the reply up to the '>' prompt, keeps it raw and, unless
 * told to ignore it, decodes the data bytes after the reply header ("41 0C") and computes the
 * value from the PID's formula with EvalEx, in metric or imperial units.
 */
public class OBDCommand extends BaseObdCommand {
    private static final String[] VARIABLES = {"A", "B", "C", "D"};

    private final PID mPid;
    private boolean mIgnoreResult;
    private boolean mMetric = true;
    private String mRawResult;
    private long mCallDuration;

    public OBDCommand(PID pid) {
        mPid = pid;
    }

    public void setIgnoreResult(boolean ignoreResult) {
        mIgnoreResult = ignoreResult;
    }

    public boolean getIgnoreResult() {
        return mIgnoreResult;
    }

    public OBDCommand setUnitType(boolean metric) {
        mMetric = metric;
        return this;
    }

    /**
     * The reply without spaces and the prompt; lines stay separated by '\r'.
     */
    public String getRawResult() {
        return mRawResult;
    }

    public long getCallDuration() {
        return mCallDuration;
    }

    /**
     * The value with its units, or null when there is none.
     */
    public String getFormattedResult() {
        if (mPid.CalculatedResultString == null) return null;
        String units = mMetric || mPid.ImperialUnits == null ? mPid.Units : mPid.ImperialUnits;
        return units == null || units.isEmpty() ? mPid.CalculatedResultString : mPid.CalculatedResultString + " " + units;
    }

    @Override
    public void run(InputStream inputStream, OutputStream outputStream) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        String request = mPid.Mode + mPid.PID;
        // Only OBD requests (hex modes) of persistent PIDs are kept, never adapter commands.
        boolean persistent = mPid.isPersistent && request.matches("[0-9A-Fa-f]+");
        String reply = persistent ? PersistentStorage.getReply(request) : null;
        if (reply == null) {
            outputStream.write((request + "\r").getBytes(StandardCharsets.US_ASCII));
            outputStream.flush();
            reply = readUntilPrompt(inputStream);
            if (persistent) PersistentStorage.setReply(request, reply);
        }
        mCallDuration = System.currentTimeMillis() - start;
        mRawResult = reply.replace(" ", "").replace(">", "").trim();
        if (!mIgnoreResult) decode();
    }

    /**
     * Reads the whole reply even when the thread is interrupted meanwhile, so the next request
     * does not read the rest of this one; the interruption is reported after the prompt.
     */
    private static String readUntilPrompt(InputStream inputStream) throws IOException, InterruptedException {
        StringBuilder reply = new StringBuilder();
        boolean interrupted = false;
        while (true) {
            int read;
            try {
                read = inputStream.read();
            } catch (InterruptedIOException e) {
                interrupted = true;
                continue;
            }
            if (read < 0) throw new IOException("The adapter closed the connection");
            if (read == '>') break;
            reply.append((char) read);
        }
        if (interrupted || Thread.interrupted()) throw new InterruptedException("Interrupted while reading the reply");
        return reply.toString();
    }

    private void decode() {
        mPid.Data = null;
        mPid.CalculatedResult = 0f;
        mPid.CalculatedResultString = null;

        String header = String.format(Locale.US, "%02X", Integer.parseInt(mPid.Mode, 16) + 0x40) + mPid.PID.toUpperCase(Locale.US);
        for (String line : mRawResult.split("\r")) {
            if (!line.toUpperCase(Locale.US).startsWith(header)) continue;
            List<String> bytes = new ArrayList<>();
            for (int i = header.length(); i + 2 <= line.length(); i += 2) {
                bytes.add(line.substring(i, i + 2));
            }
            mPid.Data = bytes.toArray(new String[0]);
            break;
        }
        if (mPid.Data == null || mPid.Formula == null) return;

        String formula = mMetric || mPid.ImperialFormula == null ? mPid.Formula : mPid.ImperialFormula;
        Expression expression = new Expression(formula);
        for (int i = 0; i < VARIABLES.length; i++) {
            int value = i < mPid.Data.length ? Integer.parseInt(mPid.Data[i], 16) : 0;
            expression.with(VARIABLES[i], new BigDecimal(value));
        }
        BigDecimal result = expression.eval();
        mPid.CalculatedResult = result.floatValue();
        mPid.CalculatedResultString = new DecimalFormat("0.##").format(result);
    }
}
