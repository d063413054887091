package com.solterix.elm327;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for an ELM327 Bluetooth OBD-II adapter (a device, used by the start command and the
 * tests, never by the app). It is a bonded device named {@link #NAME} under Robolectric's
 * Bluetooth shadows and answers, on the socket the app opens, the ELM327 commands (ATZ, ATE, ATL,
 * ATS, ATH, ATSP, ATST) and OBD-II requests from the engine state below, encoded as the OBD-II
 * standard does: mode 01 PIDs, stored (03), pending (07) and permanent (0A) trouble codes in the
 * CAN format, and mode 04, which clears the stored and pending ones. With the ignition off the
 * vehicle answers no OBD request. Every reply ends with the '>' prompt. Each connection the app
 * opens is served in turn, one at a time, as the adapter takes a single link.
 */
public class Elm327Adapter {
    public static final String NAME = "OBDII";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** How long the vehicle takes to answer an OBD request, as a real bus does. */
    private static final long VEHICLE_REPLY_MILLIS = 15;

    public volatile int rpm = 800;
    /** km/h */
    public volatile int speed;
    /** percent */
    public volatile int throttle;
    /** grams per second */
    public volatile double maf = 2.5;
    /** OBD-II fuel type code; 1 is petrol */
    public volatile int fuelType = 1;
    /** Off: the adapter answers its own AT commands, but no ECU answers OBD requests. */
    public volatile boolean ignitionOn = true;
    /** Trouble codes such as "P0133" for modes "03", "07" and "0A". */
    public final Map<String, List<String>> codes = Collections.synchronizedMap(new HashMap<>());

    private final List<String> mCommands = Collections.synchronizedList(new ArrayList<>());
    private final BluetoothDevice mDevice;
    private boolean mEcho = true;
    private boolean mSpaces = true;
    private volatile boolean mUnplugged;

    private Elm327Adapter(BluetoothDevice device) {
        mDevice = device;
    }

    /**
     * Bonds the adapter to the phone and starts answering on the socket the app will open.
     */
    public static Elm327Adapter pair() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(device).setName(NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        Elm327Adapter adapter = new Elm327Adapter(device);
        Thread thread = new Thread(adapter::serve, "ELM327 stand-in");
        thread.setDaemon(true);
        thread.start();
        return adapter;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * The commands received so far, without spaces, e.g. "ATZ", "ATSP0", "010C".
     */
    public List<String> getCommands() {
        synchronized (mCommands) {
            return new ArrayList<>(mCommands);
        }
    }

    /**
     * Pulls the adapter out of the vehicle: the open link drops, as the app's next read finds.
     * The next connection is served again.
     */
    public void unplug() {
        mUnplugged = true;
    }

    /**
     * Serves each connection the app opens. Robolectric hands every caller the same socket until
     * it is reset, so once the app holds a connected socket the next one is made ready here.
     */
    private void serve() {
        try {
            BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
            while (true) {
                while (!socket.isConnected()) Thread.sleep(2);
                ShadowBluetoothDevice.reset();
                BluetoothSocket next = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
                serve(socket);
                socket = next;
            }
        } catch (IOException | InterruptedException e) {
            // The test or the start ended.
        }
    }

    /**
     * Answers on one connected socket until the app closes it.
     */
    private void serve(BluetoothSocket socket) throws IOException, InterruptedException {
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        StringBuilder command = new StringBuilder();
        while (socket.isConnected() && !mUnplugged) {
            if (fromApp.available() == 0) {
                Thread.sleep(1);
                continue;
            }
            int read = fromApp.read();
            if (read != '\r') {
                command.append((char) read);
                continue;
            }
            String request = command.toString().replace(" ", "").toUpperCase(Locale.US);
            command.setLength(0);
            if (request.isEmpty()) continue;
            mCommands.add(request);
            if (!request.startsWith("AT")) Thread.sleep(VEHICLE_REPLY_MILLIS);
            String reply = (mEcho ? request + "\r" : "") + answer(request) + "\r\r>";
            toApp.write(reply.getBytes(StandardCharsets.US_ASCII));
            toApp.flush();
        }
        // The app closed its socket, or the adapter was unplugged: the link is down, as the app's
        // next read finds.
        toApp.close();
        mUnplugged = false;
    }

    private String answer(String request) {
        if (request.startsWith("AT")) {
            String setting = request.substring(2);
            if (setting.equals("Z")) {
                mEcho = true;
                mSpaces = true;
                return "ELM327 v1.5";
            }
            if (setting.matches("E[01]")) mEcho = setting.endsWith("1");
            if (setting.matches("S[01]")) mSpaces = setting.endsWith("1");
            return "OK";
        }
        if (!ignitionOn) return "UNABLE TO CONNECT";
        String mode = request.substring(0, Math.min(2, request.length()));
        switch (mode) {
            case "01":
                String data = modeOneData(request.substring(2));
                return data == null ? "NO DATA" : format("41" + request.substring(2) + data);
            case "03":
            case "07":
            case "0A":
                return troubleCodes(mode);
            case "04":
                // Stored and pending codes; permanent ones stay until the ECU clears them.
                codes.remove("03");
                codes.remove("07");
                return format("44");
            default:
                return "?";
        }
    }

    /**
     * The data bytes of a mode 01 PID, in hex, or null when the vehicle does not support it.
     */
    private String modeOneData(String pid) {
        int throttleByte = Math.round(throttle * 255 / 100f);
        switch (pid) {
            case "00": return supported(0x00);
            case "20": return supported(0x20);
            case "40": return supported(0x40);
            case "0C": return String.format(Locale.US, "%04X", rpm * 4);
            case "0D": return String.format(Locale.US, "%02X", speed);
            case "10": return String.format(Locale.US, "%04X", Math.round(maf * 100));
            case "11": case "45": case "47": case "48": case "49": case "4A": case "4B": case "4C":
                return String.format(Locale.US, "%02X", throttleByte);
            case "51": return String.format(Locale.US, "%02X", fuelType);
            default: return null;
        }
    }

    /**
     * The 32-bit mask of the supported PIDs after base: bit 31 is base + 1.
     */
    private String supported(int base) {
        long mask = 0;
        for (int pid = base + 1; pid <= base + 0x20; pid++) {
            if (modeOneData(String.format(Locale.US, "%02X", pid)) != null) mask |= 1L << (base + 0x20 - pid);
        }
        return String.format(Locale.US, "%08X", mask);
    }

    /**
     * The reply to modes 03, 07 and 0A: mode + 0x40, the count and two bytes a code, in one CAN
     * frame when it fits in seven bytes, else in numbered frames after the length.
     */
    private String troubleCodes(String mode) {
        List<String> stored = codes.getOrDefault(mode, Collections.emptyList());
        StringBuilder payload = new StringBuilder(String.format(Locale.US, "%02X%02X", Integer.parseInt(mode, 16) + 0x40, stored.size()));
        for (String code : stored) {
            int letter = "PCBU".indexOf(code.charAt(0));
            payload.append(String.format(Locale.US, "%04X", (letter << 14) | Integer.parseInt(code.substring(1), 16)));
        }
        if (payload.length() <= 14) return format(payload.toString());
        StringBuilder frames = new StringBuilder(String.format(Locale.US, "%03X", payload.length() / 2));
        for (int frame = 0, start = 0; start < payload.length(); frame++) {
            int end = Math.min(payload.length(), start + (frame == 0 ? 12 : 14));
            StringBuilder bytes = new StringBuilder(payload.substring(start, end));
            while (frame > 0 && bytes.length() < 14) bytes.append("00");
            // Frames are numbered with one hex digit: 0 to 9, A to F, then 0 again.
            frames.append('\r').append(Character.toUpperCase(Character.forDigit(frame % 16, 16))).append(':').append(format(bytes.toString()));
            start = end;
        }
        return frames.toString();
    }

    private String format(String hex) {
        if (!mSpaces) return hex;
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) spaced.append(' ');
            spaced.append(hex, i, Math.min(hex.length(), i + 2));
        }
        return spaced.toString();
    }
}
