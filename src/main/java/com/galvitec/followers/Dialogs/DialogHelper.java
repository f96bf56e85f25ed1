/*
 * Builds and shows two kinds of Android dialog: an image preview that can also show a user's name,
 * full name and picture with a link to their Instagram profile, and a two-factor code prompt.
 * Every image dialog starts in createImageDialog, which inflates the layout, loads the main image
 * and wires the close and go-to buttons. The public overloads then fill the user area straight
 * from an InstagramUser, fetch the user by id over the network and fill it when the reply arrives,
 * or hide the user picture. updateDialogUser is the shared last step: it fills the user views,
 * rewires the go-to button and swaps the spinner for the content.
 */
package com.galvitec.followers.Dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Helpers.MessagesHelper;
import com.galvitec.followers.Helpers.UserService;
import com.galvitec.followers.Network.BaseNetworkApi;
import com.galvitec.followers.Network.IApiCalls;
import com.galvitec.followers.Network.OnResponse;
import com.galvitec.followers.Network.RequestResponse;
import com.galvitec.followers.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogHelper {

    /**
     * The dialog is shown before the fetch returns, and the spinner is hidden only when
     * updateDialogUser runs from the network callback.
     */
    public static void openUserImageDialog(Context context, String url, String redirectLink, String userId) {
        Dialog dialog = createImageDialog(context,url,redirectLink);
        getUserDataAndUpdateDialog(context,dialog,userId);
        dialog.show();
    }

    /**
     * Fills the user section at once from the given object, so no network call is made. The go-to
     * button is rewired to this user's profile and made visible, which replaces any redirectLink
     * listener set in initDialog.
     */
    public static void openUserImageDialog(Context context, String url, String redirectLink, InstagramUser user) {
        Dialog dialog = createImageDialog(context,url,redirectLink);
        updateDialogUser(context,
                          dialog,
                          user.getUserName(),
                          user.getFullName(),
                          user.getProfilePicture(),true);
        dialog.show();
    }

    /**
     * With a null redirect link the go-to button starts hidden and is shown only if the fetched
     * user data reaches updateDialogUser.
     */
    public static void openUserImageDialog(Context context, String url, String userId) {
        openUserImageDialog(context,url,null,userId);
    }

    /**
     * Delegates with a null link, so the go-to button is hidden and no user is fetched.
     */
    public static void openUserImageDialog(Context context, String url) {
        openUserImageDialogWithNoUser(context,url,null);
    }

    /**
     * The user picture is made INVISIBLE rather than GONE, so it keeps its space in the layout.
     * The spinner is removed here because nothing will fetch a user to replace it.
     */
    public static void openUserImageDialogWithNoUser(Context context, String url, String redirectLink) {
        Dialog dialog = createImageDialog(context,url,redirectLink);
        ImageView userImageView = dialog.findViewById(R.id.dialogUserImageView);
        userImageView.setVisibility(View.INVISIBLE);
        LinearLayout dialogContainer = dialog.findViewById(R.id.DialogContainer);
        dialogContainer.setVisibility(View.VISIBLE);
        RelativeLayout spinnerLayout = dialog.findViewById(R.id.spinnerLayout);
        spinnerLayout.setVisibility(View.GONE);
        dialog.show();
    }

    @NonNull
    private static Dialog createImageDialog(Context context, String url, String redirectLink) {
        Dialog dialog = new Dialog(context);
        // A transparent window background lets the layout's own shape show. The spinner-visible,
        // container-hidden state set next is the loading state that updateDialogUser later
        // reverses.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.kazoom_dialog_layout);
        RelativeLayout spinnerLayout =  dialog.findViewById(R.id.spinnerLayout);
        spinnerLayout.setVisibility(View.VISIBLE);
        LinearLayout dialogContainer = dialog.findViewById(R.id.DialogContainer);
        dialogContainer.setVisibility(View.INVISIBLE);
        initDialog(context, url, redirectLink, dialog, dialogContainer);
        return dialog;
    }

    private static void initDialog(final Context context, final String url,  final String redirectLink, final Dialog dialog, LinearLayout dialogContainer) {

        ImageView imageView = dialog.findViewById(R.id.dialogImageView);
        try {
            // Any exception thrown while building the request falls back to a fixed placeholder
            // image. Failures during Picasso's asynchronous download happen later and do not reach
            // this catch.
            Picasso.get().load(url).into(imageView);
        } catch (Exception e) {
            Picasso.get().load("http://hjtic.snu.ac.kr/product_image_not_available.gif").into(imageView);
        }

        ImageView exitDialogBtn = dialog.findViewById(R.id.exitDialogBtn);
        exitDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialogContainer.setVisibility(View.VISIBLE);

        Button goToBtn = dialog.findViewById(R.id.goToBtn);
        // Restricting the intent to the Instagram package opens the link in that app. If the app
        // is absent, ActivityNotFoundException triggers an unrestricted ACTION_VIEW, so another
        // handler such as a browser can open it.
        if (!TextUtils.isEmpty(redirectLink)) {
            goToBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(redirectLink);
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                    instagramIntent.setPackage("com.instagram.android");
                    try {
                        context.startActivity(instagramIntent);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(redirectLink)));
                    }
                }
            });
        } else {
            // A null or empty link hides the button. updateDialogUser can show it again.
            goToBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Runs an asynchronous GET on the path user/<userId> through BaseNetworkApi. params describe
     * the request, with "user" as its responseRootKey, and args send the current user's id under
     * instagram_id together with their access token.
     */
    private static void getUserDataAndUpdateDialog(final Context context, final Dialog dialog, String userId) {
        BaseNetworkApi userApi = new BaseNetworkApi() {
            @Override
            protected void onPostExecute(JSONObject result) {
                // A null result is treated as a failed request: it is logged, and a connection
                // error message is shown when a context exists.
                if (result == null) {
                    Log.d("ERROR", "error in get user data");
                    if (context == null)
                        return;
                    MessagesHelper.ShowConnactionError(context);
                    return;
                }
                try {
                    // The dialog is updated only when all three keys are present; otherwise it
                    // keeps its spinner.
                    if (result.has("profile_picture") && result.has("username") && result.has("full_name")) {
                        String profilePicUrl = result.getString("profile_picture");
                        String username = result.getString("username");
                        String fullName = result.getString("full_name");
                        updateDialogUser(context, dialog, username, fullName, profilePicUrl,true);
                    }
                } catch (JSONException e) {
                    GalvitecLogger.exception(e);
                }
            }
        };

        // The current user's id and token are read when this method is called, before the request
        // starts.
        User currentUser = UserService.getCurrentUser();
        String galvitecUserId = currentUser.getId();
        String galvitecAccessToken = currentUser.getAccessToken();
        Map<String, String> params = new HashMap<>();
        Map<String, String> args = new HashMap<>();
        params.put("method", "GET");
        params.put("responseRootKey", "user");
        params.put("path", "user/" + userId);
        args.put("instagram_id",galvitecUserId);
        args.put("access_token",galvitecAccessToken);
        userApi.execute(params,args);
    }

    /**
     * Shows a two-factor prompt whose confirm button passes the entered code, the login details
     * and the identifiers to apiCalls.doTwoFactorLogin, and that call reports to onResponse. With
     * setCancelable(false) the back key and outside taps don't close it, and within this method
     * the only dismissal is the confirm click.
     */
    public static void openVerificationDialog(IApiCalls apiCalls, Context context, String twoFactorIdentifier,String obfuscatedPhoneNumber,String username,String password, String verificationCode,String guid,OnResponse<RequestResponse> onResponse) {
        Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.two_factor_dialog);
        dialog.setCancelable(false);

        Button goToBtn = dialog.findViewById(R.id.goToBtn);
        // Starts disabled in the pale color. The watcher below always switches the enabled state
        // and the color together.
        goToBtn.setEnabled(false);
        goToBtn.setBackgroundColor(Color.argb(255,162,197,224));

        final EditText verificationCodeEditText = dialog.findViewById(R.id.verificationCode);
        //Enable the button only while the code has exactly 6 characters
        verificationCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "12345" keeps the button disabled, the sixth character
                // enables it, and deleting one character disables it again.
                if (s.length() == 6) {
                    goToBtn.setEnabled(true);
                    goToBtn.setBackgroundColor(Color.argb(255,112,176,228));
                } else {
                    goToBtn.setEnabled(false);
                    goToBtn.setBackgroundColor(Color.argb(255,162,197,224));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        TextView text = dialog.findViewById(R.id.verificationText);
        // Joins the code_sent string, a space, the masked phone number and a closing period.
        text.setText(context.getString(R.string.code_sent) + " " + obfuscatedPhoneNumber + ".");

        goToBtn.setOnClickListener( v -> {
            // The dialog is dismissed before the call. The code is read from the field at click
            // time, and it holds exactly 6 characters because the button is enabled only then.
            dialog.dismiss();
            apiCalls.doTwoFactorLogin(username,password,verificationCodeEditText.getText().toString(),twoFactorIdentifier,verificationCode,guid, onResponse);
        });
        dialog.show();
    }

    /**
     * When shouldGoToUser is true, the go-to button is pointed at this user's profile and made
     * VISIBLE, undoing the GONE that initDialog sets when there is no redirect link. Then the
     * content replaces the spinner.
     */
    private static void updateDialogUser(final Context context, final Dialog dialog, final String username, String fullName, String photoUrl, boolean shouldGoToUser) {
        ImageView imageView = dialog.findViewById(R.id.dialogUserImageView);
        TextView usernameTextView = dialog.findViewById(R.id.dialogUserName);
        TextView fullNameTextView = dialog.findViewById(R.id.dialogFullName);
        usernameTextView.setText(username);
        fullNameTextView.setText(fullName);
        try {
            Picasso.get().load(photoUrl).into(imageView);
        } catch (Exception e) {
            Picasso.get().load("http://hjtic.snu.ac.kr/product_image_not_available.gif").into(imageView);
        }

        if (shouldGoToUser) {
            Button goToBtn = dialog.findViewById(R.id.goToBtn);
            goToBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same app-first, browser-fallback pattern as initDialog, but the
                    // target is built from the username.
                    Uri uri = Uri.parse(urlFromUsername(username));
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                    instagramIntent.setPackage("com.instagram.android");
                    try {
                        context.startActivity(instagramIntent);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlFromUsername(username))));
                    }
                }
            });

            goToBtn.setVisibility(View.VISIBLE);
        }
        LinearLayout dialogContainer = dialog.findViewById(R.id.DialogContainer);
        dialogContainer.setVisibility(View.VISIBLE);
        RelativeLayout spinnerLayout = dialog.findViewById(R.id.spinnerLayout);
        spinnerLayout.setVisibility(View.GONE);
    }

    public static String urlFromUsername(String username) {
        return "http://instagram.com/_u/" + username;
    }
}
