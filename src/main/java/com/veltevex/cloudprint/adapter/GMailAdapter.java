/*
 * Adapts a list of EmailThread objects to inbox rows that show each thread's sender, its subject
 * with a message count, and a date, all taken from the thread's newest message.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltevex.cloudprint.R;

import java.util.List;

public class GMailAdapter extends BaseAdapter {
	public static final String TAG="cloudprint:"+GMailAdapter.class.getSimpleName();
	private List<EmailThread> mailList = null;
	private Context context = null;

	public GMailAdapter(Context context, List<EmailThread> threads) {
		// The list is held by reference, so changes made to it elsewhere appear once
		// notifyDataSetChanged is called.
		this.mailList = threads;
		this.context = context;
	}

	@Override
	public int getCount() {
		return mailList.size();
	}

	@Override
	public Object getItem(int position) {
		return mailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EmailThread thread=mailList.get(position);
		// A recycled row is reused as it is; every text field is set below, so no value from an
		// earlier thread stays.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.gmail_item, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.sender);
		text.setText(thread.getFromThread());
		
		TextView text1 = (TextView) convertView.findViewById(R.id.text);
		// The count is appended only for more than one listed message, e.g. subject "Hi" with 3
		// messages shows "Hi (3)". A single message shows just the subject.
		text1.setText(thread.getSubjectThread()+(thread.getMessagesInThread()>1?" ("+thread.getMessagesInThread()+")":""));

		TextView date = (TextView) convertView.findViewById(R.id.date);
		// Shows the newest message's date, or the epoch for an empty thread.
		date.setText(thread.getDateOfFirstMessage().toLocaleString());
		return convertView;
	}
}
