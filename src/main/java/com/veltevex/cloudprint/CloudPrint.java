package com.veltevex.cloudprint;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veltevex.cloudprint.fragment.ListMenuFragment;
import com.veltevex.cloudprint.fragment.LocalMenuFragment;
import com.veltevex.cloudprint.fragment.MainMenuFragment;
import com.veltevex.cloudprint.fragment.PrintjobsFragment;
import com.veltevex.cloudprint.fragment.ShortcutsFragment;
import com.veltevex.cloudprint.fragment.WebMainMenuFragment;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Printer;

import java.util.HashMap;

/**
 * Launcher and main screen. A first run goes through the privacy policy and the intro first, and an
 * item waiting to print goes on to the print screen; otherwise the menu cards are shown.
 */
public class CloudPrint extends BaseActivity {

	public static final String TAG = "cloudprint:" + CloudPrint.class.getSimpleName();

	public static Printer printerSelected = null;
	public static boolean hasPrinterSelected = false;
	public static HashMap<String, Printer> printerList = null;
	public static AccountManager accountManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.initLog(getApplicationContext());
		accountManager = AccountManager.get(this);
		if (!CurrentPreferencesUtils.isppAccepted(this)) {
			startActivity(new Intent(this, InitPrivacyPolicyActivity.class));
			finish();
			return;
		}
		if (CurrentPreferencesUtils.isFirstTimeOnApp(this)) {
			startActivity(new Intent(this, IntroScreenActivity.class));
			finish();
			return;
		}
		if (CurrentPreferencesUtils.hasItemToPrint(this)) {
			startActivity(new Intent(this, PrintingActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.main);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.mainmenu, new MainMenuFragment())
					.add(R.id.printjobs, new PrintjobsFragment())
					.add(R.id.shortcuts, new ShortcutsFragment())
					.add(R.id.localmenu, new LocalMenuFragment())
					.add(R.id.webmenu, new WebMainMenuFragment())
					.add(R.id.listmenu, new ListMenuFragment())
					.commit();
		}
	}

	/**
	 * Marks the Dropbox offer as shown, so that it is not offered again.
	 */
	public static void setFirstTimeDropBoxOffer(Context context) {
		context.getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE).edit()
				.putBoolean("firsttimedropboxoffer", true).commit();
	}
}
