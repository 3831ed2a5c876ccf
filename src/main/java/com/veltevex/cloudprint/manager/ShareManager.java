/*
 * Declares a log tag and a static parseIntent method that turns an incoming Intent and application
 * context into an ItemToPrint.
 */
package com.veltevex.cloudprint.manager;

import android.content.Context;
import android.content.Intent;

import com.veltevex.cloudprint.PrintingActivity;
import com.veltevex.cloudprint.utils.ItemToPrint;

public class ShareManager {

    public static final String TAG = "cloudprint:" + PrintingActivity.class.getSimpleName();

    public static ItemToPrint parseIntent(Intent it, Context applicationContext) {
        return null;
    }

}
