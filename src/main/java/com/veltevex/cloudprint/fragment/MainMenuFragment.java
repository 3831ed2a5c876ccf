/*
 * Inflates the main menu and makes up to three cards visible, each chosen by a small private
 * predicate backed by CurrentPreferencesUtils. The newstuff card follows the changes-screen
 * setting, and buyprocard shows for non-pro users who still want the buy-pro message. The
 * nothingeverprinted card depends on its own check. A card whose check fails keeps the visibility
 * the layout gives it.
 */
package com.veltevex.cloudprint.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;

public class MainMenuFragment  extends Fragment{
	
	public static final String TAG = "cloudprint:"+MainMenuFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	final View viewHolder = inflater.inflate(R.layout.main_menu, container, false);
    	
        if (shouldNewStuff()){
	        	CardView view = (CardView)viewHolder.findViewById(R.id.newstuff);
	        	view.setVisibility(View.VISIBLE);
        }
        
        if (shouldShowBuyCard()){
        	CardView view = (CardView)viewHolder.findViewById(R.id.buyprocard);
        	view.setVisibility(View.VISIBLE);
        }
        
        if (shouldNothingPrinted()){
        	CardView view = (CardView)viewHolder.findViewById(R.id.nothingeverprinted);
        	view.setVisibility(View.VISIBLE);
        }
        
    	return viewHolder;
    }
    
    
    
    private boolean shouldShowBuyCard() {
    	// Both conditions must hold: isPro returns false and shouldShowBuyProMessage returns true;
    	// if either fails, the card stays as the layout defines it.
    	return !CurrentPreferencesUtils.isPro(getActivity())&&//dont have pro
        		CurrentPreferencesUtils.shouldShowBuyProMessage(getActivity());//wants to show card
	}
	
	private boolean shouldNewStuff() {
		return CurrentPreferencesUtils.shouldShowChangesScreen(getActivity());
	}
    
	private boolean shouldNothingPrinted() {
		return false;
	}
}
