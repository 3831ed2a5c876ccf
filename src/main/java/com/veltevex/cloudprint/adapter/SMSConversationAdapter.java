/*
 * Backs a list view with the messages of one SMS conversation: each row shows sender, body, date
 * and a checkbox that marks the message printable. Ticking a box, or calling
 * setPrintableStatusToAll, sets the flag on the list returned by the conversation and then posts a
 * message with a "selectionchange" key to the supplied handler. The owner can then read
 * getNumberOfPrintableMessages or getMessageList, which hands out that same list reference.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.manager.sms.SMSMessage;
import com.veltevex.cloudprint.manager.sms.ThreadSMSConversation;

import java.util.Date;
import java.util.LinkedList;

/**
 * Adapter to list the {@link SMSMessage} of a given conversation 
 *
 */

public class SMSConversationAdapter extends BaseAdapter {

	 public final static String TAG = "cloudprint:" + SMSConversationAdapter.class.getSimpleName();
	 private LinkedList<SMSMessage> threadSMSlist = null;
	 private Context context = null;
	 private ThreadSMSConversation thread;
	 private Handler handler;

	 
	/**
	 * @param conversation: ThreadSMSConversation
	 */
	public SMSConversationAdapter (Context c, ThreadSMSConversation conversation, Handler h ){
		thread = conversation;
		threadSMSlist = thread.getThreadSMSlist();
		handler = h;
		context= c;
	}
	
	public int getCount() {
		return threadSMSlist.size();
	}

	public Object getItem(int position) {
		return threadSMSlist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	
	/**
	 * Only the flag changes here, with no notifyDataSetChanged, because the row's checkbox already
	 * shows the new state.
	 */
	private void setPrintableStatus(int pos, boolean status){
		threadSMSlist.get(pos).setPrintable(status);

		Message m = new Message();
		Bundle bld = new Bundle();
		bld.putString("selectionchange","selectionchange");
		m.setData(bld);
		handler.sendMessage(m);
	}
	
	public void setPrintableStatusToAll(boolean status){
	
		for(SMSMessage mess : threadSMSlist)
			mess.setPrintable(status);
		
		// Redraws every visible row so each checkbox matches the flag just written.
		notifyDataSetChanged();

		Message m = new Message();
		Bundle bld = new Bundle();
		bld.putString("selectionchange","selectionchange");
		m.setData(bld);
		handler.sendMessage(m);

	}
	
	public int getNumberOfPrintableMessages(){
		int count = 0 ;
		for(SMSMessage m : threadSMSlist){
			if(m.isPrintable())
				count++;
		}
		return count;
	}

	public LinkedList<SMSMessage> getMessageList(){
		return threadSMSlist;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SMSMessage message = threadSMSlist.get(position);

		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.sms_item_detail, null);
		}

		final ImageView icon = (ImageView) convertView
				.findViewById(R.id.icon);
		
		// The contact photo appears only on messages whose address is not the "me" string, so the
		// user's own messages always get the app icon.
		if(thread.getPhotoPicture()!= null && !context.getString(R.string.me).equals(message.getAddress()) ){
			icon.setImageBitmap(thread.getPhotoPicture());
		} else {
			icon.setImageResource(R.drawable.app_icon_back);
		}

		TextView text = (TextView) convertView.findViewById(R.id.sender);
		text.setText(message.getAddress());

		final TextView text1 = (TextView) convertView.findViewById(R.id.text);
		text1.setText(message.getBody());

		text = (TextView) convertView.findViewById(R.id.date);
		// The timestamp is read as milliseconds since the epoch.
		text.setText((new Date(message.getTimestamp()).toLocaleString()));

		final CheckBox box = (CheckBox) convertView
				.findViewById(R.id.printstatus);
		 // The listener is replaced on every bind so a recycled row writes to its current position
		 // and not to an old one.
		 box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setPrintableStatus(position ,isChecked);
				}
			});
		 
		 // The listener is already attached, so when a recycled box changes state here it fires,
		 // rewrites the same flag and posts another selectionchange message.
		 box.setChecked(message.isPrintable());
		return convertView;

	}

}
