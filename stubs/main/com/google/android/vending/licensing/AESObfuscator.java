package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library (a licence server can't be had here): keeps the values that
 * would key the stored licence response; the stand-in stores none.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
