// Part of the Dropbox v1 "client2" stand-in (see com.dropbox.client2.DropboxAPI): the session
// holds the token pair; startAuthentication opens the plain sign-in screen (AuthActivity).
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

    private AccessTokenPair tokens;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        tokens = accessTokenPair;
    }

    public void startAuthentication(Context context) {
        AuthActivity.result = null;
        Intent i = new Intent(context, AuthActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /** True once the sign-in screen has granted a token pair that this session has not taken yet. */
    public boolean authenticationSuccessful() {
        return AuthActivity.result != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (AuthActivity.result == null) {
            throw new IllegalStateException("Not signed in.");
        }
        tokens = AuthActivity.result;
        AuthActivity.result = null;
    }

    public AccessTokenPair getAccessTokenPair() {
        return tokens;
    }

    public void unlink() {
        tokens = null;
    }
}
