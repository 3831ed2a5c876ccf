/*
 * Shows a buy-pro card with two buttons, and either button hides the whole inflated card. The
 * accept button then opens CloudPrintStore with a "goto" extra of "gotostore". The decline button
 * instead calls CurrentPreferencesUtils.resetShowBuyProMessage with the host activity.
 */
package com.veltevex.cloudprint.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veltevex.cloudprint.CloudPrintStore;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;

public class BuyProFragment extends  Fragment{
	
	public static final String TAG = "BuyProFragment";
	
	  /**
	   * Kept as a field so the click listeners can hide the card's root view after onCreateView
	   * has returned.
	   */
	  private View viewHolder = null;

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		viewHolder = inflater.inflate(R.layout.buyprofargment, container, false);
		
		//buy pro card
		Button dismiss = (Button) viewHolder.findViewById(R.id.removeadsnow);
		dismiss.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				//removes from ui
				viewHolder.setVisibility(View.GONE);
				//goto store
				Intent intent = new Intent(viewHolder.getContext(), CloudPrintStore.class);
				Bundle bundle = new Bundle();
				bundle.putString("goto", "gotostore");
				intent.putExtras(bundle);
				startActivity (intent);
				
			}
		});
		
		Button dismiss2 = (Button) viewHolder.findViewById(R.id.dontremoveadsnow);
		dismiss2.setOnClickListener(new View.OnClickListener() {
			
			// Declining hides the card the same way accepting does but opens nothing; it only
			// resets the buy-pro message preference.
			@Override
			public void onClick(View arg0) {
				//removes from ui
				viewHolder.setVisibility(View.GONE);
				//reset card
				CurrentPreferencesUtils.resetShowBuyProMessage(getActivity());
			}
		});
		
	    return viewHolder;
	  }
	  
	  private void removeCardFromUI() {
	    }

	    
	  
	  
}
