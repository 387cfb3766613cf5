/*
 * Stores the application context statically in onCreate for helpers without a Context, and plants
 * Timber's debug tree.
 */
package brameza.commerce.application;

import android.app.Application;
import android.content.Context;

import timber.log.Timber;

public class XuePayApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Timber.plant(new Timber.DebugTree());
    }

    /**
     * Null before onCreate runs.
     */
    public static Context getContext() {
        return context;
    }
}
