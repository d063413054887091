package com.pnuema.android.obd.statics;

import java.util.HashMap;

/**
 * Stand-in for the OBD library (not served by any registry): replies of persistent PIDs (those
 * that do not change while connected), kept so they are asked for once per connection.
 */
public class PersistentStorage {
    private static final HashMap<String, String> replies = new HashMap<>();

    public static synchronized String getReply(String key) {
        return replies.get(key);
    }

    public static synchronized void setReply(String key, String reply) {
        replies.put(key, reply);
    }

    public static synchronized void clearAll() {
        replies.clear();
    }
}
