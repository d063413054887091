package com.crashlytics.android.answers;

/**
 * Stand-in for Answers (its service can't be had here): a named event.
 */
public class CustomEvent {
    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
