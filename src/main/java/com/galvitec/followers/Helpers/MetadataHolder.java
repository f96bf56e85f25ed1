/*
 * Wraps the "METADATA" preferences file and stores string values under the names of the
 * SavedObject constants.
 */
package com.galvitec.followers.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the app keeps between runs, stored in the "METADATA" preferences.
 */
public class MetadataHolder {

    /**
     * Each constant's name is the stored key, so renaming API_HOST would make its saved value
     * unreadable.
     */
    public enum SavedObject { API_HOST }

    private final SharedPreferences prefs;

    public MetadataHolder(Context context) {
        prefs = context.getSharedPreferences("METADATA", Context.MODE_PRIVATE);
    }

    public void setObject(SavedObject key, String value) {
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate getObject already sees the new value.
        prefs.edit().putString(key.name(), value).apply();
    }

    /**
     * Returns null when the value was never set.
     */
    public String getObject(SavedObject key) {
        return prefs.getString(key.name(), null);
    }
}
