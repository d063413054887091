package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence library (a licence server can't be had here): the policy the app
 * hands to the checker.
 */
public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
