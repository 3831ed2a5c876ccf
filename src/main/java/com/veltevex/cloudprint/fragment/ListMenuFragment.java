/*
 * Builds the side menu, where each icon opens one screen through a plain Intent and the more-apps
 * row's visibility is set from preferences. The help, about, recomended, settings and
 * printer_managment icons each start an activity with the inflated view's context. After wiring
 * them, the code compares the app's versionName with the "firsttimeonapp" string in the
 * "simplecloudprint" preferences. It touches more_apps_layout only when the two match; otherwise
 * the row keeps the visibility the layout gives it.
 */
package com.veltevex.cloudprint.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veltevex.cloudprint.AboutActivity;
import com.veltevex.cloudprint.HelpActivity;
import com.veltevex.cloudprint.PreferencesActivity;
import com.veltevex.cloudprint.PrinterManagmentActivity;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;

public class ListMenuFragment  extends Fragment{
	
	public static final String TAG = "cloudprint:"+ListMenuFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Final so the anonymous listeners below can use its context to build their intents.
    	final View viewHolder = inflater.inflate(R.layout.list_menu, container, false);
    	
        ImageView help = (ImageView) viewHolder.findViewById(R.id.help);
        
        help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	startActivity(new Intent(viewHolder.getContext(), HelpActivity.class));
			}
		});
        
        ImageView about = (ImageView) viewHolder.findViewById(R.id.about);
    	
        about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	startActivity(new Intent(viewHolder.getContext(), AboutActivity.class));
			}
		});
        
        ImageView recomended = (ImageView) viewHolder.findViewById(R.id.recomended);
    	
        // Opens AboutActivity, the same screen the about icon opens.
        recomended.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	startActivity(new Intent(viewHolder.getContext(), AboutActivity.class));
			}
		});
        
        ImageView settings = (ImageView) viewHolder.findViewById(R.id.settings);
    	
        settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	startActivity(new Intent(viewHolder.getContext(), PreferencesActivity.class));
			}
		});
        
        ImageView printer_managment = (ImageView) viewHolder.findViewById(R.id.printer_managment);
    	
        printer_managment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(viewHolder.getContext(), PrinterManagmentActivity.class));
			}
		});
        
        //more apps
        ImageView moreapps = (ImageView) viewHolder.findViewById(R.id.more_apps_icon);
        moreapps.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View arg0) {
			}
		});
        
        // Stays null if the package manager cannot find this package, and the null check below
        // then skips the more-apps logic entirely.
        PackageInfo pinfo = null;
		try {
			pinfo = viewHolder.getContext().getPackageManager().getPackageInfo(viewHolder.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // Mode 0 is Context.MODE_PRIVATE; this file holds the "firsttimeonapp" value that is
        // compared with versionName.
        SharedPreferences prefs =  viewHolder.getContext().getSharedPreferences("simplecloudprint",0);
        
        //first time	
        if ((pinfo != null)&&
        		(prefs.getString("firsttimeonapp", null) != null) && (pinfo.versionName
        				.equals(prefs.getString("firsttimeonapp", null)))){
	        		// Reached only when a stored value exists and equals the installed versionName
	        		// exactly; a null stored value, or any string that differs, leaves
	        		// more_apps_layout at its layout default.
	        		Log.i(TAG,"Already showed first time changes");
            
	        			// Pro status for "noads" takes priority over the more-apps setting: a pro
	        			// user gets the row hidden even if more apps is enabled, and a non-pro
	        			// user sees it only when isMoreAppsEnabled returns true.
	        			if (CurrentPreferencesUtils.isPro(viewHolder.getContext(), "noads")){
	        				LinearLayout moreappslayout = (LinearLayout)viewHolder.findViewById(R.id.more_apps_layout);
	        				moreappslayout.setVisibility(View.GONE);
	        			}else if(CurrentPreferencesUtils.isMoreAppsEnabled(viewHolder.getContext())){
	    					 LinearLayout moreappslayout = (LinearLayout)viewHolder.findViewById(R.id.more_apps_layout);
	    					 moreappslayout.setVisibility(View.VISIBLE);
	    	        	 }else{
	    	        		 LinearLayout moreappslayout = (LinearLayout)viewHolder.findViewById(R.id.more_apps_layout);
	    	        		 moreappslayout.setVisibility(View.GONE);
	    	 			}
          }
      

    return viewHolder;
    }
	
}
