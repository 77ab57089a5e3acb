/*
 * Wraps Firebase Remote Config in a singleton that is created on the first getInstance call, and
 * answers app questions from its values: feature flags, configuration strings, locale-specific
 * links and two version gates. The constructor sets a zero minimum fetch interval, loads defaults
 * from XML and starts fetchAndActivate without waiting. Reads made before that fetch completes
 * return the defaults or earlier activated values. Both version gates compare dotted numeric
 * strings part by part, from left to right.
 */
package lt.braverix.monimoto.connect;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.monimoto.android.R;

public class RemoteConfigManager {
    private FirebaseRemoteConfig remoteConfig;
    private static RemoteConfigManager instance;

    private RemoteConfigManager() {
        FirebaseRemoteConfigSettings.Builder firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder();
        // Zero means each fetch goes to the server instead of reusing a cached result.
        firebaseRemoteConfigSettings.setMinimumFetchIntervalInSeconds(0);
        FirebaseRemoteConfigSettings configSettings = firebaseRemoteConfigSettings.build();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.fetchAndActivate();
    }

    private static void ensureInstance() {
        if (instance == null)
            instance = new RemoteConfigManager();
    }

    private String toKey(String key) {
        return "" + key;
    }

    private String resolveLocale(Context context) {
        String locale = ApiManager.getInstance(context).getLanguageCode();
        // "en" is widened to "en-us"; other codes pass through unchanged.
        if (locale.equals("en"))
            locale = "en-us";

        return locale;
    }

    public static RemoteConfigManager getInstance() {
        ensureInstance();
        return instance;
    }

    public Boolean isFirmwareCheckEnabled() {
        return remoteConfig.getBoolean(toKey("android_check_firmware"));
    }

    public Boolean isForcedUpdateRequired() {
        // The app version is fixed here and compared with the remote minimum.
        String version = "1.11.7";
        String[] parts = version.split("\\.");
        if (parts.length < 3)
            return false;

        String versionRef = remoteConfig.getString(toKey("android_forced_update"));
        parts = versionRef.split("\\.");
        // A remote value with fewer than three dotted parts never forces an update.
        if (parts.length < 3)
            return false;

        // True only when the app version is lower. For example, a remote "1.12.0" gives true at
        // the minor part, "1.10.9" gives false there, and "1.11.7" falls through to false. A
        // non-numeric part throws NumberFormatException.
        if (Integer.parseInt(version.split("\\.")[0]) < Integer.parseInt(versionRef.split("\\.")[0]))
            return true;

        if (Integer.parseInt(version.split("\\.")[0]) > Integer.parseInt(versionRef.split("\\.")[0]))
            return false;

        if (Integer.parseInt(version.split("\\.")[1]) < Integer.parseInt(versionRef.split("\\.")[1]))
            return true;

        if (Integer.parseInt(version.split("\\.")[1]) > Integer.parseInt(versionRef.split("\\.")[1]))
            return false;

        if (Integer.parseInt(version.split("\\.")[2]) < Integer.parseInt(versionRef.split("\\.")[2]))
            return true;

        return false;
    }

    public String getConfigString(String keyName) {
        return remoteConfig.getString(toKey(keyName));
    }

    public String getLink(String linkName, Context context) {
        String link = remoteConfig.getString("link_" + linkName);
        if (link == null)
            return "https://acme.example";

        String locale = resolveLocale(context);
        // For example, a link containing "{locale}" gets "en-us" in its place when the language is
        // "en".
        return link.replace("{locale}", locale);
    }

    /**
     * Products 2 and up, other than 7, are always disabled, and products below 2 fall through to
     * false. A null product throws on unboxing.
     */
    public Boolean isLiveTrackingDisabled(Integer product, String fwVersion) {
        // Products other than M7
        if (product != 7 && product >= 2)
            return true;

        // M7 firmware newer than the configured version has live tracking disabled
        if (product == 7) {
            String version = fwVersion;

            String versionRef = remoteConfig.getString(toKey("android_m7_disable_livetracking"));
            String[] parts = versionRef.split("\\.");
            // For product 7, a reference or firmware version with fewer than four parts, or no
            // firmware version at all, counts as disabled.
            if (parts.length < 4)
                return true;

            if (version == null)
                return true;

            parts = version.split("\\.");
            if (parts.length < 4)
                return true;

            if (Integer.parseInt(version.split("\\.")[0]) < Integer.parseInt(versionRef.split("\\.")[0]))
                return false;

            if (Integer.parseInt(version.split("\\.")[0]) > Integer.parseInt(versionRef.split("\\.")[0]))
                return true;

            if (Integer.parseInt(version.split("\\.")[1]) < Integer.parseInt(versionRef.split("\\.")[1]))
                return false;

            if (Integer.parseInt(version.split("\\.")[1]) > Integer.parseInt(versionRef.split("\\.")[1]))
                return true;

            if (Integer.parseInt(version.split("\\.")[2]) < Integer.parseInt(versionRef.split("\\.")[2]))
                return false;

            if (Integer.parseInt(version.split("\\.")[2]) > Integer.parseInt(versionRef.split("\\.")[2]))
                return true;

            if (Integer.parseInt(version.split("\\.")[3]) > Integer.parseInt(versionRef.split("\\.")[3]))
                return true;
        }

        return false;
    }
}
