/*
 * Keeps one consent flag in a private SharedPreferences file. The flag reads false when it is
 * absent or the context is null, and only setAgreed changes it, always to true.
 */
package com.zenvelix.cn;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivacyStore {

    private static final String PREF_NAME = "privacy_state";

    private static final String KEY_AGREED = "agreed";

    public static boolean isAgreed(Context c) {
        if (c == null) return false;
        SharedPreferences sp = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_AGREED, false);
    }

    public static void setAgreed(Context c) {
        if (c == null) return;
        SharedPreferences sp = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory value at once and writes to disk later, so an isAgreed
        // call right after this returns true.
        sp.edit().putBoolean(KEY_AGREED, true).apply();
    }
}
