/*
 * Static helpers for user messages: long toasts, alert dialogs with only an OK button, fixed
 * popups for network and login errors, and tooltips over a view. The dialog helpers need a Context
 * that can show a dialog, such as an Activity.
 */
package com.galvitec.followers.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.galvitec.followers.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

public class MessagesHelper {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showPopUp(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void ShowConnactionError(Context context) {
        // Title and message both come from string resources.
        showPopUp(context, context.getString(R.string.network_error), context.getString(R.string.internet_connection));
    }

    public static void showAccountNoLogin(Context context) {
        // An empty title, so the dialog shows only the message.
        showPopUp(context, "", context.getString(R.string.account_no_login));
    }

    /**
     * Shows message in a tooltip over view inside layout and returns the tooltip.
     */
    public static ToolTipView showMessageOnView(Context context, ToolTipRelativeLayout layout, View view, String message) {
        ToolTip toolTip = new ToolTip().withText(message);
        return layout.showToolTipForView(toolTip, view);
    }
}
