// Stand-in for Firebase Remote Config's FirebaseRemoteConfig. The server-side template it fetches
// is a map held here and filled by tests or the start command through
// FirebaseRemoteConfig.setServerTemplate(Map<String, String>). fetchAndActivate copies the template
// to the active values (at most once per minimum fetch interval). A value is read from the active
// values, then from the defaults set from the app's XML resource
// (<defaultsMap><entry><key/><value/></entry>...</defaultsMap>), and is otherwise "" or false.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final Pattern TRUE_VALUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_VALUE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static final Map<String, String> serverTemplate = new HashMap<>();
    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private long minimumFetchIntervalInSeconds = 12 * 60 * 60;
    private long lastFetchMillis = -1;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /**
     * Replaces the server-side template that the next fetch reads.
     */
    public static void setServerTemplate(Map<String, String> values) {
        synchronized (serverTemplate) {
            serverTemplate.clear();
            serverTemplate.putAll(values);
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalInSeconds = settings.getMinimumFetchIntervalInSeconds();
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            String text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("entry")) {
                        key = null;
                        value = null;
                    }
                    text = null;
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("key")) {
                        key = text;
                    } else if (parser.getName().equals("value")) {
                        value = text;
                    } else if (parser.getName().equals("entry") && key != null) {
                        // New keys are added to defaults set by earlier calls, which stay, whereas
                        // in Remote Config each setDefaultsAsync call replaces the whole set of
                        // defaults.
                        defaults.put(key, value == null ? "" : value);
                    }
                    text = null;
                }
            }
            // The XML is parsed during the call, so the task is complete on return, whereas Remote
            // Config's setDefaultsAsync finishes later.
            return Tasks.forResult(null);
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
    }

    /**
     * True when this call fetched and activated the template; false when the last fetch is still
     * fresh and the active values stay.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        // Nothing goes over the network and the task is complete on return, so unlike Remote
        // Config this call never waits and never fails.
        long now = System.currentTimeMillis();
        if (lastFetchMillis >= 0 && now - lastFetchMillis < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(false);
        }
        lastFetchMillis = now;
        active.clear();
        synchronized (serverTemplate) {
            active.putAll(serverTemplate);
        }
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) return active.get(key);
        if (defaults.containsKey(key)) return defaults.get(key);
        return "";
    }

    public synchronized boolean getBoolean(String key) {
        Boolean value = toBoolean(active.get(key));
        if (value != null) return value;
        value = toBoolean(defaults.get(key));
        if (value != null) return value;
        return false;
    }

    private static Boolean toBoolean(String value) {
        if (value == null) return null;
        if (TRUE_VALUE.matcher(value).matches()) return true;
        if (FALSE_VALUE.matcher(value).matches()) return false;
        return null;
    }
}
