// Stands in for the push-notification service: it only counts the calls.
package com.galvitec.followers.util;

public class NotificationManager {
    public static int registerCalls = 0;

    public static void register() {
        registerCalls++;
    }
}
