// Stand-in for the JPush push SDK: keeps the tags and the alias last set.
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

    public static Set<String> tags = new HashSet<>();
    public static String alias;

    public static void setTags(Context context, int sequence, Set<String> newTags) {
        tags = new HashSet<>(newTags);
    }

    public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
        alias = newAlias;
        // Callback runs at once here, always 0; JPush's comes later.
        callback.gotResult(0, alias, tags);
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
    }

    public static void cleanTags(Context context, int sequence) {
        tags = new HashSet<>();
    }
}
