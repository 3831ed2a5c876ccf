/*
 * Builds the web-sources menu: onCreateView inflates the web_menu layout and attaches a click
 * handler to each of its six rows. The mail row always opens GmailActivity, and the googledocs row
 * only shows an informational dialog. The dropbox, skydrive, facebook and web rows go through
 * processClickOnPaidItem, which either opens the chosen activity or shows a placeholder dialog,
 * depending on BuildProperties.supportsStore(). showErrorNoAccount is a separate helper that shows
 * a blocking error dialog leading to PreferencesActivity.
 */
package com.veltevex.cloudprint.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.veltevex.cloudprint.DropboxActivity;
import com.veltevex.cloudprint.FacebookActivity;
import com.veltevex.cloudprint.GmailActivity;
import com.veltevex.cloudprint.PreferencesActivity;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.SignInLiveActivity;
import com.veltevex.cloudprint.WebPagePrintingActivity;
import com.veltevex.cloudprint.utils.BuildProperties;

public class WebMainMenuFragment extends Fragment{
	
	/**
	 * Holds the dialog most recently built by showErrorNoAccount; nothing else assigns it.
	 */
	private AlertDialog whatsnew;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	    	    Bundle savedInstanceState) {
		 // attachToRoot is false because the fragment framework adds the returned view to the
		 // container itself.
		 View view = inflater.inflate(R.layout.web_menu, container, false);
		 LinearLayout mail = (LinearLayout) view.findViewById(R.id.mail);
		 mail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(view.getContext(), GmailActivity.class);
				 startActivity(intent);					
			}
		});
		
		LinearLayout googledocs = (LinearLayout) view.findViewById(R.id.googledocs);
		googledocs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The dialog text joins the drive_share_from string and the app name with one
				// space; no activity is started from this row.
				String sampleMessage = getString(R.string.drive_share_from)+" "+getString(R.string.app_name);
				builder.setMessage(sampleMessage)
			           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			               // The empty listener means OK only closes the dialog, which AlertDialog
			               // buttons do by default.
			               public void onClick(DialogInterface dialog, int id) {

			               }
			           });
				AlertDialog dialog1 = builder.create();
				dialog1.show();
			}
		});

		LinearLayout dropbox = (LinearLayout) view.findViewById(R.id.dropbox);
		dropbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				processClickOnPaidItem(view.getContext(), DropboxActivity.class);
			}
		});
		 LinearLayout skydrive = (LinearLayout) view.findViewById(R.id.skydrive);
		 skydrive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				processClickOnPaidItem(view.getContext(), SignInLiveActivity.class);
			}
		});
		LinearLayout facebook = (LinearLayout) view.findViewById(R.id.facebook);
		facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				processClickOnPaidItem(view.getContext(), FacebookActivity.class);
			}
		});
		LinearLayout web= (LinearLayout) view.findViewById(R.id.web);
		web.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				processClickOnPaidItem(view.getContext(), WebPagePrintingActivity.class);
			}
		});
		return view;
	 }

    /**
     * Gates the four paid rows: when the build supports the store, the given activity class is
     * started with the caller's context; otherwise a titled dialog with a fixed English message is
     * shown and nothing starts.
     */
    private void processClickOnPaidItem(Context context, Class activityClass){
        if (BuildProperties.supportsStore()){
            Intent intent = new Intent(context, activityClass);
            startActivity(intent);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String sampleMessage = "This feature is being developed and will be added in the next version";
            builder.setMessage(sampleMessage);
            builder.setTitle("Comming soon");
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog1 = builder.create();
            dialog1.show();
        }
    }
	/**
	 * Shows errorMessage in a dialog that cannot be dismissed with back or an outside tap, so its
	 * OK button, which opens PreferencesActivity, is the only way out; the dialog is kept in
	 * whatsnew.
	 */
	private void showErrorNoAccount(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorMessage)
               .setTitle(getString(R.string.error))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.ok),
                   new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   startActivity(new Intent(getActivity(), PreferencesActivity.class));
                   }
               });
        whatsnew = builder.create();
        whatsnew.show();
}
}
