/*
 * Inflates the nothingeverprinted layout and returns it, with no listeners, logic or state beyond
 * the kept root view.
 */
package com.veltevex.cloudprint.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltevex.cloudprint.R;

public class NothingEverPrintedFragment  extends Fragment{
	
	public static final String TAG = "NothingEverPrintedFragment";
	/**
	 * Root view kept after onCreateView; nothing else in this class reads it.
	 */
	private View viewHolder = null;

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		viewHolder = inflater.inflate(R.layout.nothingeverprinted, container, false);
		return viewHolder;
	  }

	    
	  
	  
}
