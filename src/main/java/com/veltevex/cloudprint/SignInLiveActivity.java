/*
 * Signs the user in to the Live service before opening the SkyDrive browser. onCreate creates the
 * auth client, registers it in the app-wide singleton and shows a progress dialog. Each onStart
 * then initialises the client with SCOPES. A connected status stores the session and a
 * LiveConnectClient in the singleton and launches SkyDriveActivity. Any other outcome falls back
 * to the interactive login.
 */
package com.veltevex.cloudprint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.veltevex.livesdk.LiveSdkSampleApplication;

import java.util.Arrays;

public class SignInLiveActivity extends Activity {

    /**
     * The same scope list is requested by initialize and by login.
     */
    public static final String[] SCOPES = new String[]{"wl.signin", "wl.basic", "wl.skydrive"};
    public static final String CLIENT_ID = "YOUR_LIVE_CLIENT_ID";

    private LiveAuthClient mAuthClient;
    private ProgressDialog mInitializeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuthClient = new LiveAuthClient(this, CLIENT_ID);
        // Registered in the singleton so SkyDriveActivity can fetch the same client to log out.
        LiveSdkSampleApplication.getInstance().setAuthClient(mAuthClient);
        // An indeterminate dialog stays up until initialize reports back, through either branch of
        // the listener, or until this activity is destroyed, after which the listener does nothing.
        mInitializeDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait), true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh initialize runs on every onStart, but the progress dialog is only shown once in
        // onCreate; dismissing an already dismissed dialog does nothing.
        LiveAuthListener listener = new LiveAuthListener() {
            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                // The callback can arrive after the activity is destroyed; it then returns before
                // touching the dialog or starting a login.
                if (isDestroyed()) {
                    return;
                }
                mInitializeDialog.dismiss();
                showSignIn();
                // An initialisation error still leads to the interactive login, with the error
                // shown as a toast.
                showToast(exception.getMessage());
            }

            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                if (isDestroyed()) {
                    return;
                }
                mInitializeDialog.dismiss();
                if (status == LiveStatus.CONNECTED) {
                    launchMainActivity(session);
                } else {
                    showSignIn();
                }
            }
        };
        mAuthClient.initialize(Arrays.asList(SCOPES), listener);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog does not outlive its window if initialisation never
        // reported.
        mInitializeDialog.dismiss();
        super.onDestroy();
    }

    private void launchMainActivity(LiveConnectSession session) {
        // The session and connect client are stored before SkyDriveActivity starts, because that
        // activity reads the connect client from the singleton.
        LiveSdkSampleApplication.getInstance().setSession(session);
        LiveSdkSampleApplication.getInstance()
                .setConnectClient(new LiveConnectClient(session));

        Intent intent = new Intent(getApplicationContext(), SkyDriveActivity.class);
        startActivity(intent);
        finish();
    }

    private void showToast(String msgToToast) {
        Toast.makeText(this, msgToToast, Toast.LENGTH_LONG).show();
    }

    private void showSignIn() {
        // On a non-connected status the user stays here with a toast; on an error the activity
        // finishes.
        mAuthClient.login(this, Arrays.asList(SCOPES), new LiveAuthListener() {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                if (status == LiveStatus.CONNECTED) {
                    launchMainActivity(session);
                } else {
                    showToast("Login did not connect. Status is " + status + ".");
                }
            }

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                showToast(exception.getMessage());
                finish();
            }
        });
    }
}
