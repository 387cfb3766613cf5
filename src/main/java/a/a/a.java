package a.a;

import android.util.Log;

public class a {

    public static void b(String format, Object... args) {
        Log.d("XuePay", String.format(format, args));
    }

    public static void c(String format, Object... args) {
        Log.e("XuePay", String.format(format, args));
    }
}
