// Stand-in for FirebaseUI's IdpResponse: what the sign-in screen stand-in (KickoffActivity) puts in
// its result intent. Its sign-in does not fail, and a cancelled sign-in returns no response at all,
// so getError is null for every response it makes.
package com.firebase.ui.auth;

import android.content.Intent;
import android.os.Bundle;

public class IdpResponse {

    private static final String EXTRA_IDP_RESPONSE = "extra_idp_response";
    private static final String KEY_PROVIDER = "provider";

    private final String providerType;

    IdpResponse(String providerType) {
        this.providerType = providerType;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) return null;
        Bundle extra = resultIntent.getBundleExtra(EXTRA_IDP_RESPONSE);
        if (extra == null) return null;
        return new IdpResponse(extra.getString(KEY_PROVIDER));
    }

    public FirebaseUiException getError() {
        return null;
    }

    public String getProviderType() {
        return providerType;
    }

    Intent toIntent() {
        Bundle extra = new Bundle();
        extra.putString(KEY_PROVIDER, providerType);
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, extra);
    }
}
