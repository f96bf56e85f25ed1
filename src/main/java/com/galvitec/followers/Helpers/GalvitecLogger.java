/*
 * Thin wrapper over android.util.Log. Instance methods log under the type given when the logger
 * was made. The static exception method uses a fixed tag and adds the stack trace.
 */
package com.galvitec.followers.Helpers;

import android.util.Log;

/**
 * Logs through android.util.Log with the type as the tag.
 */
public class GalvitecLogger {

    private final String type;

    public GalvitecLogger(String type) {
        this.type = type;
    }

    public static GalvitecLogger withType(String type) {
        // Makes a new logger each time, the same as calling the constructor.
        return new GalvitecLogger(type);
    }

    public void e(String message) {
        Log.e(type, message);
    }

    public void i(String message) {
        Log.i(type, message);
    }

    public void d(String message) {
        Log.d(type, message);
    }

    public static void exception(Throwable throwable) {
        // String.valueOf turns a null throwable into the text "null". Passing the throwable as
        // well makes Log print its stack trace.
        Log.e("GalvitecLogger", String.valueOf(throwable), throwable);
    }
}
