// Part of the Dropbox v1 "client2" stand-in (see com.dropbox.client2.DropboxAPI): the plain
// sign-in screen. "Allow" grants a new token pair; Back leaves without one.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dropbox.client2.session.AccessTokenPair;

import java.util.UUID;

public class AuthActivity extends Activity {

    static AccessTokenPair result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Dropbox: allow access to your files?");
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
                finish();
            }
        });
        setContentView(allow);
    }
}
