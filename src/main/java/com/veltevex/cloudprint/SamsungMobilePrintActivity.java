/*
 * Forwards an incoming intent's extras to PrintingActivity and then finishes. Before forwarding,
 * it logs the intent and every extra. For a share titled "browser" that carries a subject, it
 * drops the stream extra. An intent with no extras is not forwarded.
 */
package com.veltevex.cloudprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veltevex.cloudprint.utils.Log;

import java.util.Set;

public class SamsungMobilePrintActivity extends Activity {

    public static final String TAG = "cloudprint:" + SamsungMobilePrintActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only forwards when there is at least one extra. Otherwise the activity just finishes.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().size() > 0) {
            if (getIntent() != null) {
                Log.i(TAG, "Intent getAction : " + getIntent().getAction());
                Log.i(TAG, "Intent getType   : " + getIntent().getType());
                Log.i(TAG, "Intent getFlags   : " + getIntent().getFlags());
                Log.i(TAG, "Intent getDataString   : " + getIntent().getDataString());
                Log.i(TAG, "Intent getPackage   : " + getIntent().getPackage());
                Log.i(TAG, "Intent getCategories   : " + getIntent().getCategories());
                Log.i(TAG, "Intent getComponent   : " + getIntent().getComponent());
            }

            Bundle bundle = getIntent().getExtras();

            // Example: EXTRA_TITLE "Browser" (case is ignored) with a non-null EXTRA_SUBJECT
            // removes EXTRA_STREAM, so PrintingActivity receives the subject but no stream.
            if (bundle.containsKey(Intent.EXTRA_TITLE) && "browser".equalsIgnoreCase(bundle.getString(Intent.EXTRA_TITLE))) {
                if (bundle.containsKey(Intent.EXTRA_SUBJECT) && bundle.getString(Intent.EXTRA_SUBJECT) != null) {
                    bundle.remove(Intent.EXTRA_STREAM);
                    Log.i(TAG, "Removing stream");
                }
            }

            Set<String> keys = bundle.keySet();
            Log.i(TAG, "Intent extras===========");
            for (String key : keys) {
                // Each key is wrapped in its own try, so a null value, whose getClass() throws, is
                // logged and the loop moves on.
                try {
                    Log.i(TAG, "Name:" + key);
                    Log.i(TAG, "Type:" + bundle.get(key).getClass()
                            .getName());
                    Log.i(TAG, "Value:" + bundle.get(key));
                } catch (Exception ex) {
                    Log.i(TAG, "Problem reading extras : " + ex.getMessage());
                }
            }

            Intent intent = new Intent(this, PrintingActivity.class);
            // Only the extras are copied; the original action, type and data are not passed on.
            intent.putExtras(bundle);
            startActivity(intent);
            // Finishing keeps this pass-through screen out of the back stack.
            finish();
        } else {
            finish();
        }

    }

}
