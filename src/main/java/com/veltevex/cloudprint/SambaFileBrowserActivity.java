/*
 * Sets up a Samba file-browser screen on top of BaseActivity, declaring public key strings for the
 * path, password retry and refresh outcomes, private keys for credentials and downloads, and
 * fields for a file provider, a progress dialog and the current path, while onCreate only calls
 * the base implementation.
 */
package com.veltevex.cloudprint;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.veltevex.cloudprint.fileprovider.SambaFileSystemProvider;

public class SambaFileBrowserActivity extends BaseActivity {
    public static final String TAG = "cloudprint:" + SambaFileBrowserActivity.class.getSimpleName();
    public static String SAMBA_PATH = "samba_path";
    public static String ASK_PASS_TRY = "ask_pass_try";
    public static String REFRESHED_FILES = "refreshed_files";
    public static String REFRESHED_FILES_AUTH_ERROR = "refreshed_files_auth_error";
    public static String REFRESHED_FILES_NETWORK_ERROR = "refreshed_files_network_error";
    private static String USERNAME = "samba_current_username";
    private static String PASSWORD = "samba_current_password";
    private static String PERSISTENT_PASS = "samba_persist_pass";
    private static String DOWNLOAD_FILE = "downloadfile";
    private static String FILE_PATH = "filepath";

    private SambaFileSystemProvider man = null;
    private ProgressDialog loadfilesdialog = null;
    private String currentPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
