/*
 * Browses the user's SkyDrive through the LiveConnectClient held in the app singleton and passes
 * chosen files on to PrintingActivity. loadFolder fetches a folder's "/files" listing into the
 * list adapter. Tapping a folder or album pushes the current folder id onto a stack and loads the
 * child, and Back pops that stack. Tapping a photo, or a file that isPrintable accepts, asks for
 * confirmation and then downloads it into external storage. The downloaded path is then handed to
 * PrintingActivity. onStart resets to the root each time, and the menu's logout item sends the
 * user back to SignInLiveActivity.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.veltevex.cloudprint.dialog.BuyProDialogFragment;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;
import com.veltevex.livesdk.LiveSdkSampleApplication;
import com.veltevex.livesdk.skydrive.SkyDriveAlbum;
import com.veltevex.livesdk.skydrive.SkyDriveAudio;
import com.veltevex.livesdk.skydrive.SkyDriveFile;
import com.veltevex.livesdk.skydrive.SkyDriveFolder;
import com.veltevex.livesdk.skydrive.SkyDriveObject;
import com.veltevex.livesdk.skydrive.SkyDrivePhoto;
import com.veltevex.livesdk.skydrive.SkyDriveVideo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveActivity extends BaseActivity {
    public static final String EXTRA_PATH = "path";
    /**
     * loadFolder appends "/files", so the root listing is requested as "me/skydrive/files".
     */
    private static final String HOME_FOLDER = "me/skydrive";

    private SkyDriveListAdapter mListAdapter;
    /**
     * Set at the start of each loadFolder and pushed onto mPrevFolderIds before going deeper.
     */
    private String mCurrentFolderId;
    /**
     * Holds the ids of folders above the current one; Back pops the most recent.
     */
    private Stack<String> mPrevFolderIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showItemsScreen();
    }

    private void showItemsScreen() {
        // For non-pro users the buy dialog is shown, but the list below is still set up.
        if (!CurrentPreferencesUtils.isPro(this)) {
            DialogFragment fragment = new BuyProDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(BuyProDialogFragment.SERVICE_TYPE, ItemToPrint.TYPE_SKYDRIVE);
            fragment.setArguments(bundle);

            fragment.show(getSupportFragmentManager(), "BuyProDialogFragment");
        }

        setContentView(R.layout.skydrive);

        // Created here, before onStart first uses it.
        mPrevFolderIds = new Stack<String>();
        ListView list = (ListView) findViewById(R.id.list);
        list.setTextFilterEnabled(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The visitor dispatches on the concrete SkyDrive type of the tapped row.
                SkyDriveObject object = (SkyDriveObject) parent.getItemAtPosition(position);
                object.accept(new SkyDriveObject.Visitor() {
                    @Override
                    public void visit(SkyDriveAlbum album) {
                        // Example: root to A to B leaves the stack [me/skydrive, A] with B
                        // current; Back then loads A and leaves [me/skydrive].
                        mPrevFolderIds.push(mCurrentFolderId);
                        loadFolder(album.getId());
                    }

                    @Override
                    public void visit(SkyDriveAudio audio) {
                    }

                    @Override
                    public void visit(SkyDrivePhoto photo) {
                        // Photos go straight to download without the isPrintable check that plain
                        // files get.
                        downloadFile(photo.getId(), photo.getName());
                    }

                    @Override
                    public void visit(SkyDriveFolder folder) {
                        mPrevFolderIds.push(mCurrentFolderId);
                        loadFolder(folder.getId());
                    }

                    @Override
                    public void visit(SkyDriveVideo video) {

                    }

                    @Override
                    public void visit(SkyDriveFile file) {
                        // Files that are not printable get an error dialog instead of a download.
                        if (Utilities.isPrintable(file.getName(), null)) {
                            //Download file and print
                            downloadFile(file.getId(), file.getName());
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SkyDriveActivity.this);
                            builder.setTitle(R.string.error);
                            builder.setMessage(getString(R.string.not_possible_to_print))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
            }
        });

        mListAdapter = new SkyDriveListAdapter(this);
        list.setAdapter(mListAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportActionBar().setSubtitle(getString(R.string.skydrive));
        // A single menu item with id Menu.FIRST; onOptionsItemSelected matches that id.
        menu.add(Menu.NONE, Menu.FIRST + 0, Menu.FIRST + 0, getString(R.string.logout)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The logout listener is empty, so the sign-in screen opens at once without waiting for
        // the logout result.
        if (itemId == Menu.FIRST + 0) {
            LiveAuthClient client = LiveSdkSampleApplication.getInstance().getAuthClient();
            client.logout(new LiveAuthListener() {
                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {

                }

                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {

                }
            });
            Intent intent = new Intent(this, SignInLiveActivity.class);
            startActivity(intent);
            finish();
        }
        // Every item returns true, so the superclass handler is never reached.
        return true;
    }

    private void downloadFile(final String id, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.downloading_file)
                .setMessage(getString(R.string.do_you_want_to_print) + " \"" + name + "\" ?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The file is stored at the root of external storage under its remote
                        // name.
                        final File baseDir = Environment.getExternalStorageDirectory();
                        final File file = new File(baseDir, name);
                        // A remote name such as "../x.pdf" resolves outside the base directory and
                        // is refused with a toast before any download starts.
                        if (!isInsideDirectory(baseDir, file)) {
                            showToast(getString(R.string.not_possible_to_print));
                            return;
                        }
                        final ProgressDialog progressDialog = new ProgressDialog(SkyDriveActivity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMessage(getString(R.string.downloading_file));
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                        // The content of the item is downloaded from id + "/content"; the returned
                        // operation is kept so the dialog's cancel listener can stop it.
                        final LiveDownloadOperation operation = LiveSdkSampleApplication.getInstance()
                                .getConnectClient().downloadAsync(id + "/content", file,
                                        new LiveDownloadOperationListener() {
                                            @Override
                                            public void onDownloadCompleted(LiveDownloadOperation operation) {
                                                progressDialog.dismiss();
                                                // PrintingActivity receives the saved path under
                                                // "filefromapp" and TYPE_SKYDRIVE under the
                                                // TYPE_PRINT key.
                                                Intent intent = new Intent(SkyDriveActivity.this, PrintingActivity.class);
                                                Bundle extras = new Bundle();
                                                extras.putString("filefromapp", file.getAbsolutePath());
                                                extras.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_SKYDRIVE);
                                                intent.putExtras(extras);
                                                SkyDriveActivity.this.startActivity(intent);
                                                showToast("File downloaded.");
                                            }

                                            @Override
                                            public void onDownloadFailed(LiveOperationException exception,
                                                                         LiveDownloadOperation operation) {
                                                progressDialog.dismiss();
                                                showToast(exception.getMessage());
                                            }

                                            @Override
                                            public void onDownloadProgress(int totalBytes, int bytesRemaining,
                                                                           LiveDownloadOperation operation) {
                                                int percentCompleted = computePrecentCompleted(totalBytes, bytesRemaining);
                                                progressDialog.setProgress(percentCompleted);
                                            }
                                        }
                                );
                        // The progress dialog is cancelable, so backing out of it cancels the
                        // running download.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                operation.cancel();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // At the root, Back closes the screen; otherwise the previous folder is loaded without
            // a push, so the stack shrinks by one.
            if (mPrevFolderIds.isEmpty()) {
                finish();
                return true;
            } else {
                loadFolder(mPrevFolderIds.pop());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the root every time the activity becomes visible again, including on return from
        // PrintingActivity, so the folder history starts again too.
        mPrevFolderIds.clear();
        loadFolder(HOME_FOLDER);
    }

    private void loadFolder(final String folderId) {
        // Set before the request, so a tap during loading pushes this folder as the parent.
        mCurrentFolderId = folderId;

        // The four-argument show() makes a non-cancelable dialog that stays up until either
        // callback dismisses it.
        final ProgressDialog progressDialog =
                ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait), true);
        LiveConnectClient connectClient = LiveSdkSampleApplication.getInstance().getConnectClient();
        connectClient.getAsync(folderId + "/files", new LiveOperationListener() {
            @Override
            public void onComplete(LiveOperation operation) {
                progressDialog.dismiss();
                JSONObject result = operation.getResult();
                // Errors arrive inside the result JSON as an "error" object and are shown as
                // "code: message"; the list keeps its previous contents.
                if (result.has("error")) {
                    JSONObject error = result.optJSONObject("error");
                    String message = error.optString("message");
                    String code = error.optString("code");
                    showToast(code + ": " + message);
                } else {
                    // The adapter's own list is cleared and refilled in place, then
                    // notifyDataSetChanged redraws it.
                    ArrayList<SkyDriveObject> data = mListAdapter.getSkyDriveObjs();
                    data.clear();

                    // convert each element of result to a SkyDriveObject
                    JSONArray dataArray = result.optJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        // An entry that SkyDriveObject.create cannot build is logged and skipped,
                        // so one bad entry does not empty the listing.
                        try {
                            SkyDriveObject skyDriveObject = SkyDriveObject.create(dataArray.optJSONObject(i));
                            data.add(skyDriveObject);
                        } catch (Exception e) {
                            Log.i(SkyDriveActivity.class.getName(), "Error reading this file:" + dataArray.optJSONObject(i));
                        }
                    }

                    mListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(LiveOperationException exception, LiveOperation operation) {
                progressDialog.dismiss();
                showToast(exception.getMessage());
            }
        });
    }


    private void showToast(final String msgToToast) {
        Toast.makeText(this, msgToToast, Toast.LENGTH_LONG).show();
    }


    /**
     * Canonical paths resolve ".." and links; the trailing separator stops "/sdcard2/a" from
     * matching base "/sdcard", and an IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private int computePrecentCompleted(int totalBytes, int bytesRemaining) {
        // Example: 2000 total with 500 remaining gives 1500 / 2000 * 100 = 75; a zero total gives
        // NaN in float, which casts to 0.
        float percentCompleted = (float) (totalBytes - bytesRemaining) / totalBytes * 100;
        return (int) percentCompleted;
    }

    private class SkyDriveListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        /**
         * Returned by getSkyDriveObjs and modified directly by loadFolder.
         */
        private final ArrayList<SkyDriveObject> mSkyDriveObjs;

        public SkyDriveListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSkyDriveObjs = new ArrayList<SkyDriveObject>();
        }

        public ArrayList<SkyDriveObject> getSkyDriveObjs() {
            return mSkyDriveObjs;
        }

        @Override
        public int getCount() {
            return mSkyDriveObjs.size();
        }

        @Override
        public SkyDriveObject getItem(int position) {
            return mSkyDriveObjs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SkyDriveObject skyDriveObject = getItem(position);

            if (skyDriveObject != null) {
                Log.i(SkyDriveActivity.class.getName(), skyDriveObject.getName() + " type:" + skyDriveObject.getType());
            }

            // A recycled row view is reused; a new one is inflated only when none is offered.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.file_item, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            int icon = R.drawable.app_icon;

            // Folders and albums get the folder icon; other rows get an icon chosen from the file
            // name.
            if ("folder".equals(skyDriveObject.getType()) || "album".equals(skyDriveObject.getType())) {
                icon = R.drawable.folder;
                imageView.setImageResource(icon);
            } else {
                icon = skyDriveObject != null ? Utilities.getIconByFilename(skyDriveObject.getName(), ItemToPrint.TYPE_TEXTFROMSHARE) : R.drawable.app_icon;
                imageView.setImageResource(icon);
            }

            TextView text = (TextView) convertView.findViewById(R.id.select_text);
            text.setText(skyDriveObject.getName());
            // Black marks rows that can be opened or printed; grey marks files that isPrintable
            // rejects.
            if (Utilities.isPrintable(skyDriveObject.getName(), null) ||
                    "folder".equals(skyDriveObject.getType()) || "album".equals(skyDriveObject.getType())) {
                text.setTextColor(Color.BLACK);
            } else {                                    //Gray color if it is not possible to print without download the file
                text.setTextColor(Color.GRAY);
            }

            return convertView;
        }
    }
}
