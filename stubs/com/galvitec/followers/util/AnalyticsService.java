// Stands in for the analytics service: it only counts the calls.
package com.galvitec.followers.util;

import android.app.Activity;

public class AnalyticsService {
    public static int openAppCalls = 0;

    public static void openApp(Activity activity) {
        openAppCalls++;
    }
}
