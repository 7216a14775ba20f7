/*
 * Builds a one-line description of the device once, at construction, from Build fields and the
 * display size in pixels.
 */
package net.belnetec.androidsdk.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The device's description sent in the X-DEVICE-INFO header.
 */
public class DeviceInfo {
    private final String _deviceString;

    public DeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Locale.US keeps the numbers in ASCII digits whatever the user's locale, giving for
        // example "...; API 33; 1080x2400".
        _deviceString = String.format(Locale.US, "%s %s; Android %s; API %d; %dx%d", Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT, metrics.widthPixels, metrics.heightPixels);
    }

    public String getDeviceString() {
        return _deviceString;
    }
}
