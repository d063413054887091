package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library (a licence server can't be had here): the reason codes.
 */
public interface Policy {
    int NOT_LICENSED = 0x0231;
}
