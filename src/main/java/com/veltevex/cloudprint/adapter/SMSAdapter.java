/*
 * Supplies list rows for SMS conversations, one row per thread. The constructor copies the map
 * values into a list and sorts it by each thread's latest message, so rows appear in time order
 * and not in the map's unspecified order. Each row shows the contact photo or the app icon, the
 * contact name and the body of the thread's last message.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.manager.sms.ThreadSMSConversation;
import com.veltevex.cloudprint.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SMSAdapter extends BaseAdapter {

	public static final String TAG = "cloudprint:" + SMSAdapter.class.getSimpleName();
	
	private List<ThreadSMSConversation> smsList = null;
	private Context context = null;

	public SMSAdapter(Context context, HashMap<String,ThreadSMSConversation> conversations, String loggedPhone) {
		
		// The list is a new copy, so later changes to the map do not show until a new adapter is
		// built.
		smsList = new ArrayList<ThreadSMSConversation>();
		
		Log.i(TAG,"smslistsize:" + conversations.size());
		for (String id : conversations.keySet()){
			smsList.add(conversations.get(id));
		}
		
		Log.i(TAG,"smslistsize:" + smsList.size());
		
		// Sorting here, once, fixes the row order; getView relies on it and does not sort again.
		Collections.sort(smsList, new SmsComparator());
		
		this.context = context;
	}

	// Orders conversations by their latest message, newest first.
	class SmsComparator implements Comparator<ThreadSMSConversation> {
	    public int compare(ThreadSMSConversation left, ThreadSMSConversation right) {
	    	// Only the last message's timestamp is compared; for example, 200 against 100 returns
	    	// -1, which puts the thread with timestamp 200 first.
	    	if (left.getThreadSMSlist().getLast().getTimestamp() > right.getThreadSMSlist().getLast().getTimestamp()){
	    		return -1;
	    	} else if (left.getThreadSMSlist().getLast().getTimestamp() == right.getThreadSMSlist().getLast().getTimestamp()){
	    		return 0;
	    	} else {
	    		return +1;
	    	}
	    }
	}
	
	@Override
	public int getCount() {
		return smsList.size();
	}

	@Override
	public Object getItem(int pos) {
		return smsList.get(pos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Conversation at position.
		ThreadSMSConversation smsThread = smsList.get(position);
		
		// View for position.
		View view = convertView;
		if (view == null) {

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = li.inflate(R.layout.sms_item, null);
		}
		
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        // The app icon is set when there is no photo, so a recycled row never keeps another
        // contact's picture.
        if (smsThread.getPhotoPicture() != null){
        	iv.setImageBitmap(smsThread.getPhotoPicture());
        } else {
        	iv.setImageResource(R.drawable.app_icon);
        }
        
		TextView tv = (TextView) view.findViewById(R.id.sender);
		tv.setText(smsThread.getContactName());
		
		tv = (TextView) view.findViewById(R.id.text);
		// The preview is the body of the same last message that the sort used, so the top row
		// shows the newest text.
		tv.setText(smsThread.getThreadSMSlist().getLast().getBody());
		
		return view;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	
}
