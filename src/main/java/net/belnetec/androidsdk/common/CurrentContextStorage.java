package net.belnetec.androidsdk.common;

import android.app.Activity;
import android.content.Context;

/**
 * The application context and the game's activity, set by SdkMain.init. Null before that.
 */
public class CurrentContextStorage {
    private static Context _appContext;
    private static Activity _activity;

    public static Context getAppContext() {
        return _appContext;
    }

    public static void setAppContext(Context context) {
        _appContext = context;
    }

    public static Activity getActivity() {
        return _activity;
    }

    public static void setActivity(Activity activity) {
        _activity = activity;
    }
}
