/*
 * Sends the app's REST calls to its server. Each public call builds a path and an optional JSON
 * body, wraps its listener, and passes them to send. send first fetches the Firebase user's id
 * token, then builds the request on the base path from DynamicHostSwitcher and fires it as an
 * object or array request. Each call supplies exactly one of the two library listeners, and that
 * choice decides how the answer is parsed. Calls that return the user record go through
 * storingUser, which saves the record and the support identity before the caller's listener runs.
 */
package lt.braverix.monimoto.connect;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import lt.braverix.monimoto.LocaleHelper;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.support.ZendeskManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client of its own server, with one shared instance per process. Every request carries
 * the signed-in Firebase user's id token; answers reach the listeners on the main thread.
 */
public class ApiManager {

    /**
     * Created on the first getInstance call and reused afterwards; contexts passed in later calls
     * are ignored.
     */
    private static ApiManager instance = null;
    private Context context;
    private Activity activity;

    private ApiManager(Context context) {
        // Only the application context is kept, so the instance does not hold on to the activity
        // that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static ApiManager getInstance(Context context) {
        if (instance == null)
            instance = new ApiManager(context);
        return instance;
    }

    /**
     * The resumed activity, or null when none is.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isLoggedIn() {
        return FirebaseAuthManager.getInstance().isLoggedIn();
    }

    /**
     * The UI language, e.g. "en".
     */
    public String getLanguageCode() {
        return LocaleHelper.getLocale(context).getLanguage();
    }

    /**
     * Signs out of Firebase and forgets the stored user and its support identity.
     */
    public void clearSession() {
        FirebaseAuthManager.getInstance().logout(context, null);
        ZendeskManager.logout();
    }

    /**
     * Refreshes the server session of the Firebase user and stores the server's user record. A 409
     * means the server knows no user with this login.
     */
    public void relogin(final JsonObjectListener listener) {
        // The answer is saved by storingUser before the caller's listener sees it.
        sendObject("POST", "user/login", null, storingUser(listener));
    }

    /**
     * Returns false when no user is signed in; by then the listener has already received its
     * error.
     */
    public boolean updateUser(String login, String email, String loginType, JsonObjectListener listener) {
        return sendObject("PUT", "user", body("login", login, "email", email, "loginType", loginType), storingUser(listener));
    }

    public void deleteUser(JsonObjectListener listener) {
        sendObject("DELETE", "user", null, listener);
    }

    /**
     * Tells the server, then clears the session whatever the answer.
     */
    public void logoff(final JsonObjectListener listener) {
        sendObject("POST", "user/logoff", null, new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The session is cleared before the caller is told, on both branches, so the
                // caller always sees a signed-out state.
                clearSession();
                listener.onResponse(response);
            }

            @Override
            public void onError(ANError error) {
                clearSession();
                listener.onError(error);
            }
        });
    }

    public boolean sendPushToken(String token, JsonObjectListener listener) {
        return sendObject("PUT", "user/pushtoken", body("token", token), listener);
    }

    public void getDevices(JsonArrayListener listener) {
        // Array answers use the second listener slot, leaving the object slot null.
        send("GET", "devices", null, null, forward(listener));
    }

    /**
     * Registers a new device to the user and answers it; 409 when another user has the IMEI.
     */
    public void addDevice(String imei, String blename, String name, JsonObjectListener listener) {
        sendObject("POST", "devices", body("imei", imei, "blename", blename, "name", name), listener);
    }

    /**
     * Releases the device from the user on the server before it is unpaired: 404 for a device the
     * server does not know, 409 for another user's device.
     */
    public void deleteDevice(String imei, JsonObjectListener listener) {
        sendObject("DELETE", "devices/" + imei, null, listener);
    }

    /**
     * The settings' name change; the server answers with the device.
     */
    public void renameDevice(Device device, String name, JsonObjectListener listener) {
        sendObject("PUT", "devices/" + device.realmGet$imei(), body("name", name), listener);
    }

    public void getDeviceStatus(Device device, boolean sendToCloud, JsonObjectListener listener) {
        // sendToCloud is appended to the query as "true" or "false".
        sendObject("GET", "devices/" + device.realmGet$imei() + "/status?sendToCloud=" + sendToCloud, null, listener);
    }

    /**
     * Newest events first, page by page; an empty array past the end.
     */
    public void getDeviceLog(String imei, Integer page, Integer pageSize, JsonArrayListener listener) {
        // Example: page 2 and size 20 give "devices/<imei>/log?page=2&size=20".
        send("GET", "devices/" + imei + "/log?page=" + page + "&size=" + pageSize, null, null, forward(listener));
    }

    /**
     * Hours 0 arms the device. The callers' flag has no field in the request.
     */
    public void disarmDevice(Device device, Integer hours, Boolean flag, JsonObjectListener listener) {
        sendObject("PUT", "devices/" + device.realmGet$imei() + "/disarm", body("hours", hours), listener);
    }

    /**
     * arm 1 forces the alarm on, any other value turns it off.
     */
    public void setDeviceAlarm(Device device, Integer arm, JsonObjectListener listener) {
        // force is a JSON boolean: arm 1 sends true, and 0 or 2 send false.
        sendObject("PUT", "devices/" + device.realmGet$imei() + "/alarm", body("force", arm == 1), listener);
    }

    /**
     * Reads the forced alarm state ("force").
     */
    public void getDeviceAlarm(Device device, JsonObjectListener listener) {
        sendObject("GET", "devices/" + device.realmGet$imei() + "/alarm", null, listener);
    }

    public void updateDeviceBattery(Device device, JsonObjectListener listener) {
        sendObject("PUT", "devices/" + device.realmGet$imei() + "/battery", body("batteryProfile", device.realmGet$batteryProfile()), listener);
    }

    public void getBatteries(String fwVersion, JsonArrayListener listener) {
        // The version is percent-encoded for the query, so a space becomes %20.
        send("GET", "batteries?fwVersion=" + Uri.encode(fwVersion), null, null, forward(listener));
    }

    /**
     * The current firmware of the type: fwVersion and fwUri.
     */
    public void getFirmwareCurrent(Integer fwType, boolean beta, JsonObjectListener listener) {
        sendObject("GET", "firmware/" + fwType + "?beta=" + beta, null, listener);
    }

    /**
     * A request body from names and values; a null value leaves its name out.
     */
    private static JSONObject body(Object... namesAndValues) {
        JSONObject body = new JSONObject();
        try {
            // Arguments come as name and value pairs, and every name must be a String.
            for (int i = 0; i < namesAndValues.length; i += 2)
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    private JsonObjectListener storingUser(final JsonObjectListener listener) {
        return new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject user) {
                FirebaseAuthManager.getInstance().setUserInfo(user);
                // helpUserId is passed on only when the answer contains it; otherwise the support
                // identity is left as it was.
                if (user.has("helpUserId"))
                    ZendeskManager.setIdentity(user.optString("helpUserId"));
                listener.onResponse(user);
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        };
    }

    private boolean sendObject(String method, String path, JSONObject body, JsonObjectListener listener) {
        // Object answers use the first listener slot, leaving the array slot null.
        return send(method, path, body, forward(listener), null);
    }

    /**
     * Gets the user's id token, then sends the request with it. Without a signed-in user the
     * listener gets an error at once and false is returned.
     */
    private boolean send(final String method, final String path, final JSONObject body,
                         final JSONObjectRequestListener objectListener, final JSONArrayRequestListener arrayListener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The check comes before any token request, so without a user no network call is made and
        // the listener is told at once, on the calling thread.
        if (user == null) {
            fail(new ANError("not logged in"), objectListener, arrayListener);
            return false;
        }
        // getIdToken(false) reuses Firebase's cached token while it is still valid and fetches a
        // new one only when needed.
        user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (!task.isSuccessful()) {
                    // A failed token fetch reaches the listener as an ANError carrying the
                    // exception's text.
                    fail(new ANError(String.valueOf(task.getException())), objectListener, arrayListener);
                    return;
                }
                // The base path is read on every request, so a host switch takes effect from the
                // next call.
                ANRequest request = build(method, new DynamicHostSwitcher(context).getApiPath() + path,
                        "Bearer " + task.getResult().getToken(), body);
                // Exactly one listener is non-null, depending on whether the call came through
                // sendObject or an array call.
                if (objectListener != null)
                    request.getAsJSONObject(objectListener);
                else
                    request.getAsJSONArray(arrayListener);
            }
        });
        // True means only that the token fetch has started; the outcome reaches the listener
        // later.
        return true;
    }

    private ANRequest build(String method, String url, String authorization, JSONObject body) {
        // POST and PUT always send a JSON body, an empty object when none was given.
        if (body == null) body = new JSONObject();
        switch (method) {
            case "GET":
                return AndroidNetworking.get(url).addHeaders("Authorization", authorization).build();
            case "POST":
                return AndroidNetworking.post(url).addHeaders("Authorization", authorization).addJSONObjectBody(body).build();
            case "PUT":
                return AndroidNetworking.put(url).addHeaders("Authorization", authorization).addJSONObjectBody(body).build();
            // Any method other than GET, POST or PUT is sent as DELETE, without a body.
            default:
                return AndroidNetworking.delete(url).addHeaders("Authorization", authorization).build();
        }
    }

    private static void fail(ANError error, JSONObjectRequestListener objectListener, JSONArrayRequestListener arrayListener) {
        // The error goes to whichever listener the call carries.
        if (objectListener != null)
            objectListener.onError(error);
        else
            arrayListener.onError(error);
    }

    private static JSONObjectRequestListener forward(final JsonObjectListener listener) {
        return new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Adapts the networking library's listener to the app's own interface, passing
                // both outcomes through unchanged.
                listener.onResponse(response);
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        };
    }

    private static JSONArrayRequestListener forward(final JsonArrayListener listener) {
        return new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                listener.onResponse(response);
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        };
    }
}
