/*
 * Keeps the data Uri of the last intent passed in, in a static field that any code can read.
 */
package com.galvitec.followers.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Keeps the link the app was opened with, if any.
 */
public class LinkManager {

    public static Uri link;

    public static void extractLink(Activity activity, Intent intent) {
        // Overwritten on every call; an intent without data sets it to null and clears the earlier
        // link.
        link = intent.getData();
    }
}
