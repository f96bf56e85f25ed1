/*
 * Application subclass that stores the application context in a static field at startup. Static
 * helpers use that context to reach preferences and a MetadataHolder. initService starts
 * NewsPullService only when its enable flag is set. All of these helpers depend on onCreate having
 * run first.
 */
package com.galvitec.followers.Helpers;

import android.content.Context;
import android.content.Intent;

import com.galvitec.followers.NewsPullService;
import com.orm.SugarApp;

/**
 * The application. SugarApp sets up Sugar ORM in onCreate.
 */
public class GalvitecApp extends SugarApp {

    /**
     * Set in onCreate and null before then.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static MetadataHolder getMetadataHolder() {
        // Returns a new holder on each call; Android caches SharedPreferences by name, so each
        // holder sees the same data.
        return new MetadataHolder(appContext);
    }

    public static void initService(Context context) {
        // Starts NewsPullService only when NewsPullService.SERVICE_ENABLE is set.
        if (NewsPullService.SERVICE_ENABLE) {
            context.startService(new Intent(context, NewsPullService.class));
        }
    }

    public static void setDidStoryExplainer(boolean didStoryExplainer) {
        // Stored in "GALVITEC_PREFS", not the "METADATA" file that MetadataHolder uses; apply
        // writes to disk in the background.
        appContext.getSharedPreferences("GALVITEC_PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("did_story_explainer", didStoryExplainer)
                .apply();
    }
}
