/*
 * Clears one user's private preferences file; school "s1" and sno "42" give the file
 * user_cache_s1_42.
 */
package com.brameza.xuepay.util.cache;

import android.content.Context;

public class UserCache {

    private final Context context;

    public UserCache(Context context) {
        this.context = context;
    }

    public void clear(String schoolCode, String sno) {
        context.getSharedPreferences("user_cache_" + schoolCode + "_" + sno, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
