// Stand-in for the Umeng analytics SDK: keeps the signed-in profile id.
package com.umeng.analytics;

public class MobclickAgent {

    public static String profileId;

    public static void onProfileSignIn(String provider, String id) {
        // Provider is dropped here; Umeng records it.
        profileId = id;
    }
}
