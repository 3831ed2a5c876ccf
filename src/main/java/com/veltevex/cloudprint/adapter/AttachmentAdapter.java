package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.GmailAttachment;
import com.veltevex.cloudprint.utils.GmailMessage;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One row per mail attachment, showing a type icon, the name and the formatted size.
 */
public class AttachmentAdapter extends BaseAdapter {

	public static final String TAG = "cloudprint:" + AttachmentAdapter.class.getSimpleName();
	
	private List<GmailAttachment> mailList = null;
	private Context context = null;

	/**
	 * Create adapter from a list of mail attachments.
	 * 
	 * @param nameList List of attachments.
	 */
	public AttachmentAdapter(Context context, ArrayList<GmailAttachment> nameList) {
		// Keeps the caller's list reference, so rows reflect that list after notifyDataSetChanged.
		mailList = nameList;
		this.context = context;
	}

	/**
	 * Get count.
	 * 
	 * @return Number of attachments in adapter.
	 */
	
	public int getCount() {
		return mailList.size();
	}

	/**
	 * Get item at position.
	 * 
	 * @param pos  Position.
	 * 
	 * @return Item at specified position.
	 */
	
	public Object getItem(int pos) {
		return mailList.get(pos);
	}

	/**
	 * Get view at position.
	 * 
	 * @param position     Position
	 * @param convertView  View at position; null if none.
	 * @param parent       Parent view group.
	 * 
	 * @return View for position. 
	 */
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// Attachment at position.
		GmailAttachment attachment = mailList.get(position);
		
		// View for position.
		View view = convertView;
		// Reuses the recycled row when the list supplies one and inflates att_item only otherwise.
		if (view == null) {

			LayoutInflater li = (LayoutInflater) 
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = li.inflate(R.layout.att_item, null);
		}
		
	    ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(Utilities.getIconByFilename(attachment.getName(), ItemToPrint.TYPE_TEXTFROMSHARE));
		
		// Set attachment name.
		TextView tv = (TextView) view.findViewById(R.id.sender);
		tv.setText(Utilities.getMaxString(attachment.getName(), 40));

		// Set attachment size.
		tv = (TextView) view.findViewById(R.id.text);
		tv.setText(Utilities.getFormatedFileSize(attachment.getSize()));
		
		return view;
	}

	/**
	 * Get item ID.
	 * 
	 * @param position  Item position.
	 * 
	 * @return Position.
	 */
	
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Joins one sender name per message with commas and adds no comma after the last. For example,
	 * three messages give "a,b,c" and one message gives "a".
	 */
	public String getAddresses(List<GmailMessage> mailList){
		StringBuffer senders = new StringBuffer();
		
		int i = mailList.size();
		
		HashMap<String,GmailMessage> addresses = new HashMap<String,GmailMessage>();
		
		
		// iterate through the mail list
		for (GmailMessage email : mailList) {
			
			// i now counts the messages after this one, so 0 marks the last.
			i--;
			
			String sender = extractSenderName(email.getEmailFrom());
			
			if (!addresses.containsKey(sender)){
				senders.append(sender);
			}

			if (i > 0){ 
				senders.append(",");
			}
		}
		
		return senders.toString();
	}
	
	// Prefers the quoted display name, then the address in angle brackets, then the raw value.
	private String extractSenderName(String sender){
		String quotedName = "";
		String bracketedAddress = "";
		try{
			Pattern p = Pattern.compile("\"(.+?)\"");
			Matcher m = p.matcher(sender);
			// The find() result is unchecked. With no match, group(1) throws, and the empty catch
			// leaves the name as "".
			m.find();
			quotedName = m.group(1);
		} catch (Exception e){}
		
		try{
			Pattern p = Pattern.compile("<(.+?)>");
			Matcher m = p.matcher(sender);
			m.find();
			bracketedAddress = m.group(1);
		} catch (Exception e){}
		
		// For example, "Name" <addr> gives Name, <addr> gives addr, and text with neither is
		// returned as is.
		if (quotedName.length() > 0){
			return quotedName;
		} else if (bracketedAddress.length() > 0){
			return bracketedAddress;
		}
		return sender;
	}
	
}
