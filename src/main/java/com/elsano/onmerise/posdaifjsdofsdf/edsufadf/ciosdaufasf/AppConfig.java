/*
 * Names the one private preferences file and the session broadcast action, so code that stores
 * values, reads them and listens for the broadcast agrees on the same strings. subIds reads that
 * same file, so a writer must use prefsName() and the keys subid1 to subid5 for its values to show
 * up here.
 */
package com.elsano.onmerise.posdaifjsdofsdf.edsufadf.ciosdaufasf;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsano.onmerise.hsdifjoasudfsdf.data.model.Quintet;

/**
 * Names the app's private preferences file and the in-app session broadcast, and reads the sub-ids
 * kept in those preferences.
 */
public final class AppConfig {

    /**
     * All members are static, so instances are never needed.
     */
    private AppConfig() {
    }

    /**
     * The private preferences file that holds the session ("SESSION") and the sub-ids.
     */
    public static String prefsName() {
        return "app_prefs";
    }

    /**
     * Action of the LocalBroadcastManager broadcast on which the web screen reloads its page.
     */
    public static String broadcastAction() {
        return "com.elsano.onmerise.SESSION";
    }

    /**
     * The five sub-ids under keys subid1 to subid5, each "" when absent.
     */
    public static Quintet subIds(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE);
        // The argument order decides the Quintet slot of each key: subid1 goes first and subid5
        // goes last.
        return new Quintet(prefs.getString("subid1", ""), prefs.getString("subid2", ""),
                prefs.getString("subid3", ""), prefs.getString("subid4", ""), prefs.getString("subid5", ""));
    }
}
