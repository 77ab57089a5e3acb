package lt.braverix.monimoto.connect;

import android.content.Context;

import com.google.firebase.remoteconfig.g_2;
import com.google.firebase.remoteconfig.h_2;
import com.monimoto.android.R;

public class RemoteConfigManager {
    private g_2 remoteConfig;
    private static RemoteConfigManager instance;

    private RemoteConfigManager() {
        h_2.b_2 firebaseRemoteConfigSettings = new h_2.b_2();
        firebaseRemoteConfigSettings.d(0);
        h_2 configSettings = firebaseRemoteConfigSettings.c();
        remoteConfig = g_2.f();
        remoteConfig.p(configSettings);
        remoteConfig.q(R.xml.remote_config_defaults);
        remoteConfig.d();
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
        if (locale.equals("en"))
            locale = "en-us";

        return locale;
    }

    public static RemoteConfigManager getInstance() {
        ensureInstance();
        return instance;
    }

    public Boolean isFirmwareCheckEnabled() {
        return remoteConfig.e(toKey("android_check_firmware"));
    }

    public Boolean isForcedUpdateRequired() {
        String version = "1.11.7";
        String[] parts = version.split("\\.");
        if (parts.length < 3)
            return false;

        String versionRef = remoteConfig.h(toKey("android_forced_update"));
        parts = versionRef.split("\\.");
        if (parts.length < 3)
            return false;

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
        return remoteConfig.h(toKey(keyName));
    }

    public String getLink(String linkName, Context context) {
        String link = remoteConfig.h("link_" + linkName);
        if (link == null)
            return "https://acme.example";

        String locale = resolveLocale(context);
        return link.replace("{locale}", locale);
    }

    public Boolean isLiveTrackingDisabled(Integer product, String fwVersion) {
        // Products other than M7
        if (product != 7 && product >= 2)
            return true;

        // M7 firmware newer than the configured version has live tracking disabled
        if (product == 7) {
            String version = fwVersion;

            String versionRef = remoteConfig.h(toKey("android_m7_disable_livetracking"));
            String[] parts = versionRef.split("\\.");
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
