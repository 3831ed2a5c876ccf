// Part of the Facebook SDK stand-in (see com.facebook.FacebookSdk): a plain sign-in button that
// asks the Graph stand-in for a token with the read permissions, then reports to the callback.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private String permissions = "";
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FacebookSdk.sdkInitialize(context);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = TextUtils.join(",", permissions);
    }

    /**
     * callbackManager is ignored: the result goes straight to the callback, not through
     * CallbackManager.onActivityResult as in the SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Asks the Graph address for a token itself instead of opening a sign-in screen, and never
     * calls onCancel.
     */
    private void logIn() {
        Bundle params = new Bundle();
        params.putString("scope", permissions);
        new GraphRequest(null, "/oauth/access_token", params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getJSONObject() == null) {
                    callback.onError(new FacebookException(response.getError().getErrorMessage()));
                    return;
                }
                AccessToken token = new AccessToken(response.getJSONObject().optString("access_token"));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        }).executeAsync();
    }
}
