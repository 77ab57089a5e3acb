/*
 * Keeps one lazily created wrapper around the Firebase authentication instance, answering
 * questions about the signed-in user and holding a JSON user record from the backend. Identity
 * answers come from the Firebase current user, and the login type is phone when that user has a
 * phone number, email otherwise. The record is set through setUserInfo, replaced by a successful
 * updateCredentials response and cleared on logout; the stored email, stored login and phone-only
 * checks read it and return false or empty text while it is null.
 */
package lt.braverix.monimoto.connect;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.error.ANError;
import com.firebase.ui.auth.AuthMethodPickerLayout;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.monimoto.android.R;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuthManager {

    private static FirebaseAuthManager instance = null;
    private FirebaseAuth firebaseAuth;
    private JSONObject userInfo;

    private FirebaseAuthManager() {
        this.firebaseAuth = FirebaseAuth.getInstance();
    }

    /**
     * Creates the instance on first call through ensureInstance.
     */
    public static FirebaseAuthManager getInstance() {
        ensureInstance();
        return instance;
    }

    public static void ensureInstance() {
        if (FirebaseAuthManager.instance == null)
            FirebaseAuthManager.instance = new FirebaseAuthManager();
    }

    public Boolean isEmailLogin() {
        return getLoginType().equals("email");
    }

    public String getUserEmail() {
        if (isLoggedIn() == false) return "";
        String userEmail = FirebaseAuthManager.getInstance().getCurrentUser().getEmail();
        if (userEmail == null) return "";
        return userEmail;
    }

    /**
     * Empty when logged out or without a phone number; every "+" is removed, so "+123" becomes
     * "123".
     */
    public String getUserPhone() {
        if (isLoggedIn() == false) return "";
        String phone = FirebaseAuthManager.getInstance().getCurrentUser().getPhoneNumber();
        if (phone == null) return "";
        if (phone.contains("+"))
            return phone.replace("+", "");
        return phone;
    }


    public FirebaseUser getCurrentUser() {
        return this.firebaseAuth.getCurrentUser();
    }

    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * True when already signed in. Otherwise launches sign-in and returns false; the outcome
     * reaches that activity's onActivityResult with request code 23458, not this call.
     */
    public boolean requireLogin(AppCompatActivity currentActivity) {
        if (isLoggedIn())
            return true;
        startSignIn(currentActivity);
        return false;
    }

    /**
     * The user record is dropped at once, before sign-out finishes. The listener, which may be
     * null, gets null when the task completes, on success or failure.
     */
    public void logout(Context context, final JsonObjectListener listener){
        setUserInfo(null);
        AuthUI.getInstance()
                .signOut(context)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d("DigitsAuth", "LOGGEDOUT");
                        if(listener != null) listener.onResponse(null);

                    }
                });
    }

    /**
     * True only when signed in with a record whose email is empty or the text "null"; a record
     * without an email key gives false.
     */
    public Boolean hasNoEmail()
    {

        if(isLoggedIn() == false || userInfo == null) return false;
        try {
            String email = userInfo.getString("email");
            if (email == null || email.equals("") || email.equals("null")) return true;
            return false;
        } catch (JSONException e) {
            return false;
        }

    }

    /**
     * The login, email and primaryLogin keys must all exist, since getString throws on a missing
     * key and the catch returns false. True when primaryLogin is "email" and login is empty or
     * "null".
     */
    public Boolean hasOnlyPhoneLogin()
    {
        if(isLoggedIn() == false || userInfo == null) return false;
        try {
            String login = userInfo.getString("login");
            userInfo.getString("email");
            String primaryLogin = userInfo.getString("primaryLogin");
            if (primaryLogin == null) return false;
            if(primaryLogin.equals("email") && (login == null || login.equals("") || login.equals("null"))) return  true;

            return false;

        } catch (JSONException e) {
            return false;
        }

    }

    public String getLoginIdentifier() {
        if (isLoggedIn() == false) return "";
        String phone = getUserPhone();
        if (phone.equals("")) return getUserEmail();
        return phone;
    }

    /**
     * Returns "" when logged out, so isEmailLogin is then false.
     */
    public String getLoginType() {
        if (isLoggedIn() == false) return "";
        if (getUserPhone().equals("")) return "email";
        return "phone";
    }

    /**
     * Forces a fresh ID token; returns false with no request when logged out.
     */
    public boolean refreshIdToken(OnCompleteListener<GetTokenResult> onCompleteListener){

        if (isLoggedIn() == false) return false;
        getCurrentUser().getIdToken(true).addOnCompleteListener(onCompleteListener);
        return true;
    }

    /**
     * Formats the library's example mobile number for the current network's country in
     * international form; a country without an example, such as an empty code, gives empty text.
     */
    public String getFormattedPhoneNumber(Context context) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            String region = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase();
            PhoneNumberUtil.PhoneNumberType pt = PhoneNumberUtil.PhoneNumberType.MOBILE;
            String formattedNumber;
            if (phoneUtil.getExampleNumberForType(region, pt) == null) return "";
            formattedNumber = phoneUtil.format(phoneUtil.getExampleNumberForType(region, pt), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            return formattedNumber;
        } catch (NumberFormatException e) {
            Log.d("phoneexample", e.toString());
        }
        return "";
    }

    public void setUserInfo(JSONObject info) {
        if(info != null)
        {
            Log.d("DigitsAuthPU", info.toString());
        }else {
            Log.d("DigitsAuthPU", "null");
        }
        this.userInfo = info;
    }

    public void startSignIn(AppCompatActivity currentActivity) {
        AuthMethodPickerLayout customLayout = new AuthMethodPickerLayout
                .Builder(R.layout.firebase_login_layout)
                .setGoogleButtonId(R.id.googleLoginButton)
                .setPhoneButtonId(R.id.phoneLoginButton)
                .build();
       currentActivity.startActivityForResult(AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(Arrays.asList(
                                new AuthUI.IdpConfig.PhoneBuilder().build(),
                                new AuthUI.IdpConfig.GoogleBuilder().build()))
                        .setAuthMethodPickerLayout(customLayout)
                        .setIsSmartLockEnabled(false)
                        .build(),
                23458);
    }

    /**
     * Sends one identifier from the caller and the other from the stored record: an email user
     * sends the given login with the stored email, a phone user the stored login with the given
     * email. On success the response replaces the record before the listener is told. The listener
     * is called without a null check, so it must not be null.
     */
    public boolean updateCredentials(final String str_login, String str_email, ApiManager apiClient, final JsonObjectListener listener)
    {


        boolean emailLogin = getLoginType().equals("email");


        if(emailLogin)
        {
            str_email = getStoredEmail();
        }

        final String login = emailLogin ? str_login : getStoredLogin();


        return apiClient.updateUser(login, str_email, getLoginType(), new JsonObjectListener() {
            @Override
            public void onError(ANError error) {
                Log.d("DigitsAuth", "error updating credentials: " + error.getLocalizedMessage());
                listener.onError(error);
            }

            @Override
            public void onResponse(JSONObject roughDetails) {
                Log.d("DigitsAuth", "successfully updated credentials: " + roughDetails.toString());
                FirebaseAuthManager.this.userInfo = roughDetails;
                listener.onResponse(roughDetails);
            }
        });

    }


    public String getStoredEmail()
    {

        if(userInfo == null) return "";
        try {
            String email = userInfo.getString("email");

            if (email == null || email.equals("") || email.equals("null")) return "";
            return email;
        } catch (JSONException e) {
            return "";
        }

    }

    public String getUserId()
    {
        FirebaseUser curUser = getCurrentUser();
        if(curUser != null)
            return curUser.getUid();
        return "";
    }

    public String getStoredLogin()
    {
        if(userInfo == null) return "";
        try {
            String login = userInfo.getString("login");
            if (login == null || login.equals("") || login.equals("null")) return "";
            return login;
        } catch (JSONException e) {
            return "";
        }

    }
}
