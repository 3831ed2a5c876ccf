// Stand-in for the older Dropbox Android SDK ("client", e-mail and password sign-in), not the
// real SDK: the called members only. The plain sign-in takes any e-mail with a password and
// hands out a token pair; the account is the folder given by the setting "standin.dropbox.dir".
package com.dropbox.client;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class DropboxAPI {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;
    public static final int STATUS_NETWORK_ERROR = 2;

    public static class Config {
        public int authStatus = STATUS_FAILURE;
        public String authDetail = "";
        public String accessTokenKey;
        public String accessTokenSecret;
    }

    public static class Account {
        public String displayName;
        public String email;
        public long uid;
        public long quotaQuota;
    }

    private Config config;
    private String email;

    /** Signs in with e-mail and password; the result is in the returned config's authStatus. */
    public Config authenticate(Config config, String email, String password) {
        if (email == null || password == null || password.isEmpty()) {
            config.authStatus = STATUS_FAILURE;
            config.authDetail = "Missing e-mail or password.";
            return config;
        }
        this.email = email;
        config.accessTokenKey = UUID.randomUUID().toString();
        config.accessTokenSecret = UUID.randomUUID().toString();
        return authenticateToken(config.accessTokenKey, config.accessTokenSecret, config);
    }

    /** Signs in again with a stored token pair. */
    public Config authenticateToken(String key, String secret, Config config) {
        config.accessTokenKey = key;
        config.accessTokenSecret = secret;
        config.authStatus = key != null && secret != null ? STATUS_SUCCESS : STATUS_FAILURE;
        this.config = config.authStatus == STATUS_SUCCESS ? config : null;
        return config;
    }

    public boolean isAuthenticated() {
        return config != null;
    }

    public void deauthenticate() {
        config = null;
    }

    public Account accountInfo() throws IOException {
        if (config == null) {
            throw new IOException("401 Unauthorized");
        }
        File root = new File(System.getProperty("standin.dropbox.dir", "dropbox"));
        Account a = new Account();
        a.email = email;
        a.displayName = email == null ? root.getName() : email.split("@")[0];
        a.uid = Math.abs(config.accessTokenKey.hashCode());
        a.quotaQuota = root.getTotalSpace();
        return a;
    }
}
