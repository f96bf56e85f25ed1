package com.galvitec.followers.Helpers;

import android.content.Context;
import android.content.Intent;

import com.galvitec.followers.AuthActivity;
import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Classes.sugar.Account;

/**
 * Holds the signed-in user and ends the session.
 */
public class UserService {

    private static User currentUser;
    private static boolean loggedOut = false;

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    public static synchronized void setLoggedOut(boolean isLoggedOut) {
        loggedOut = isLoggedOut;
    }

    public static boolean isAccountExists() {
        return Account.getAccount(currentUser.getId()) != null;
    }

    /**
     * Clears the stored session and opens AuthActivity showing message. It may run off the UI
     * thread, and acts only once until setLoggedOut(false) is called.
     */
    public static synchronized void omgLogOut(Context context, String message) {
        if (loggedOut) {
            return;
        }
        loggedOut = true;
        context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit()
                .remove("id")
                .remove("access_token")
                .remove("session_cookies")
                .apply();
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra("errorMessage", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
