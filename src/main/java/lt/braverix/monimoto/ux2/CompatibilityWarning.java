/*
 * Treats the Android release as unsupported only when its version string is exactly "6.0" or
 * "6.0.0". For such releases, the two warning builders format the release string into their own
 * string resource. On any other release they return an empty string.
 */
package lt.braverix.monimoto.ux2;

import android.content.Context;

import com.monimoto.android.R;

public class CompatibilityWarning {

    public static boolean isSupportedVersion() {
        if (android.os.Build.VERSION.RELEASE.equals("6.0")) return false;
        if (android.os.Build.VERSION.RELEASE.equals("6.0.0")) return false;
        return true;
    }

    public static String getAndroidCompatibilityWarning(Context context) {
        if (!isSupportedVersion()) {
            return String.format(context.getString(R.string.monimoto_android_compatibility_warning), android.os.Build.VERSION.RELEASE);
        }
        return "";
    }

    public static String getCompatibilityWarning(Context context) {
        if (!isSupportedVersion()) {
            return String.format(context.getString(R.string.monimoto_compatibility_warning), android.os.Build.VERSION.RELEASE);
        }
        return "";
    }
}
