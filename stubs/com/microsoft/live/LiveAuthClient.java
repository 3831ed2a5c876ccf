// Part of the Live SDK stand-in (see LiveConnectClient): a plain sign-in. login() asks in a
// dialog ("Sign in" or "Cancel"); the session is kept in the app's preferences until logout.
package com.microsoft.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class LiveAuthClient {

    private final SharedPreferences prefs;

    public LiveAuthClient(Context context, String clientId) {
        prefs = context.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE);
    }

    /** Answers CONNECTED with the kept session, or NOT_CONNECTED. */
    public void initialize(Iterable<String> scopes, final LiveAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String token = prefs.getString("access_token", null);
                listener.onAuthComplete(token == null ? LiveStatus.NOT_CONNECTED : LiveStatus.CONNECTED,
                        token == null ? null : new LiveConnectSession(token), null);
            }
        });
    }

    public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Sign in to SkyDrive")
                .setMessage("Allow access to your files?")
                .setCancelable(false)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String token = UUID.randomUUID().toString();
                        prefs.edit().putString("access_token", token).commit();
                        listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(token), null);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onAuthError(new LiveAuthException("The user cancelled the login operation."), null);
                    }
                })
                .show();
    }

    public void logout(LiveAuthListener listener) {
        prefs.edit().remove("access_token").commit();
        listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
    }
}
