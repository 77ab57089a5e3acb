// Stand-in for Firebase Auth's FirebaseUser: the user a login names. The login is a phone number
// ("+" and digits), an e-mail address or another name; the uid is derived from it, so the same
// login is always the same user. getIdToken gives an unsigned token in JWT form
// (base64url(header).base64url(payload).) whose payload holds user_id, and phone_number or email
// when the login is one, so a server can read who is calling.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String phoneNumber;

    FirebaseUser(String login) {
        this.uid = UUID.nameUUIDFromBytes(login.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        this.phoneNumber = login.startsWith("+") ? login : null;
        this.email = login.contains("@") ? login : null;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * forceRefresh is ignored and a new token is built on each call; Firebase Auth caches the
     * signed token and refreshes it on demand or near expiry.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            JSONObject header = new JSONObject();
            header.put("alg", "none");
            header.put("typ", "JWT");
            JSONObject payload = new JSONObject();
            // No iss, aud, sub, iat or exp claims are set, though Firebase ID tokens carry all of
            // them.
            payload.put("user_id", uid);
            if (phoneNumber != null) payload.put("phone_number", phoneNumber);
            if (email != null) payload.put("email", email);
            String token = encode(header) + "." + encode(payload) + ".";
            return Tasks.forResult(new GetTokenResult(token));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
