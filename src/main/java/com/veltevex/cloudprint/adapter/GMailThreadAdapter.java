/*
 * Shows each message of one thread as a row: sender, sent date, the HTML body in a WebView, a body
 * area that toggles between 150 pixels and full height, an attachments button and a print button.
 * Display and printing both take the first top-level part whose content type contains text/html,
 * cut Gmail's quoted replies from it and wrap it in html and body tags. A non-multipart body is
 * read as a stream and wrapped the same way, and a body with no such part, or any exception,
 * yields a fixed error page. Printing saves that HTML in the cache directory and starts
 * PrintingActivity with the saved path.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.MimeUtility;
import com.veltevex.cloudprint.PrintingActivity;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.dialog.ChooseAttachmentDialog;
import com.veltevex.cloudprint.manager.GmailManager;
import com.veltevex.cloudprint.utils.GmailAttachment;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class GMailThreadAdapter extends BaseAdapter {
	public static final String TAG="cloudprint:"+GMailThreadAdapter.class.getSimpleName();
	private List<Message> mailList = null;
	private Context context = null;
	private String myEmail="";
	public GMailThreadAdapter(Context context, List<Message> messages,String mail) {
		this.myEmail=mail;
		this.mailList = messages;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Declared final so the click listeners below can capture it; each bind sets new
		// listeners, so a recycled row's buttons act on the message it now shows.
		final Message message = mailList.get(position);
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.gmail_thread_item, null);
		}
		ImageView icon=(ImageView)convertView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.app_icon);
		TextView text = (TextView)convertView.findViewById(R.id.sender);
		// Only the first sender is shown; an empty From array throws
		// ArrayIndexOutOfBoundsException here.
		text.setText(message.getFrom()[0].toFriendly());
		TextView date = (TextView)convertView.findViewById(R.id.date);
		date.setText(message.getSentDate().toLocaleString());
		WebView emailtext=(WebView)convertView.findViewById(R.id.webView1);
		String mime = "text/html";
		String encoding = "UTF-8";
		// The body is parsed again on every bind, including when a row scrolls back into view.
		EmailToAdapter emailtoadapter=getHtmlFromBody(message);
		emailtext.getSettings().setJavaScriptEnabled(false);
		Log.i(TAG,"TEXT:"+emailtoadapter.getText());
		// A null base URL loads the page as about:blank, so relative links and images in the mail
		// resolve against no host.
		emailtext.loadDataWithBaseURL(null, emailtoadapter.getText(), mime, encoding, null);
		emailtext.setVerticalScrollBarEnabled(true);
		emailtext.setHorizontalScrollBarEnabled(true);

		final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.emailbody);
		// Every bind resets the body to the collapsed 150-pixel height, so a recycled row never
		// keeps another message's expanded state.
		layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 150));
		
		// Toggles the body between collapsed (150px) and full height
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG,"dropdown click");
				// getHeight is the laid-out height in pixels: a collapsed body measures exactly
				// 150 and switches to WRAP_CONTENT, while a wrapped body of 150 pixels or less is
				// never taken as expanded and stays wrapped.
				if(layout.getHeight()>150){
					layout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 150));
				}else{
					layout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
		};
		final ImageView header = (ImageView) convertView.findViewById(R.id.dropdown);
		LinearLayout layoutHeader = (LinearLayout)convertView.findViewById(R.id.header);
		header.setOnClickListener(ocl);
		layoutHeader.setOnClickListener(ocl);
		final Button button = (Button)convertView.findViewById(R.id.attachments);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The attachment list is built from the message at click time, not at bind time.
				new ChooseAttachmentDialog(context, getAttachments(message)).show();
			}
		});
	
		Button printmessage=(Button)convertView.findViewById(R.id.printmessage);
		printmessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context, PrintingActivity.class);
				Bundle bld=new Bundle();
				// The file is written on the UI thread inside the click; the value is null when
				// even the error page can't be saved.
				bld.putString("filefromapp", getHtmlFileFromMessage(message));
				bld.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_FILEFROMAPP);
				// Lets startActivity run when context is not an Activity, since starting an
				// activity from any other context requires this flag.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(bld);
				context.startActivity(intent);
				
			}
		});
			
		
		return convertView;
	}
	
	/**
	 * The top-level parts that carry a file name, as the Gmail app numbers them (from 1) for the
	 * message with this uid.
	 */
	private ArrayList<GmailAttachment> getAttachments(Message message) {
		ArrayList<GmailAttachment> attachments = new ArrayList<GmailAttachment>();
		try {
			if (message.getBody() instanceof MimeMultipart) {
				MimeMultipart mp = (MimeMultipart) message.getBody();
				// Only top-level parts are checked, so a file nested inside an inner multipart is
				// not listed.
				for (int i = 0; i < mp.getCount(); i++) {
					Part part = mp.getBodyPart(i);
					String type = part.getContentType();
					// Any parameter ending in name=, such as filename=, also matches. For
					// application/pdf; name="a.pdf" the text after name= is "a.pdf", and removing
					// quotes and trimming gives a.pdf; parameters after the name stay part of it.
					if (type.contains("name=")) {
						GmailManager.Attachment att = new GmailManager.Attachment();
						att.partId = Integer.toString(i + 1);
						att.name = type.substring(type.indexOf("name=") + 5).replace("\"", "").trim();
						att.size = part.getSize();
						GmailAttachment item = new GmailAttachment();
						item.setAtt(att);
						item.setName(att.name);
						item.setSize(att.size);
						item.setPartid(att.partId);
						item.setContentType(part.getMimeType());
						// The uid must be a decimal number; otherwise parseLong throws
						// NumberFormatException, which the catch below does not handle because it
						// takes only MessagingException.
						item.setMessageid(Long.parseLong(message.getUid()));
						attachments.add(item);
					}
				}
			}
		} catch (MessagingException e) {
			Log.e(TAG, "Error reading attachments ", e);
		}
		return attachments;
	}

	/**
	 * Builds printable HTML from the first text/html part, with a From/At header, and returns what
	 * the save call returns. A non-multipart body is wrapped in html/body and saved. If no HTML
	 * part is found or an exception is thrown, it saves and returns the error page.
	 */
	private String getHtmlFileFromMessage(Message message){
		
		StringBuilder builder = new StringBuilder();
		EmailToAdapter email=new EmailToAdapter();
		try {
			if (message.getBody() instanceof MimeMultipart) {
				MimeMultipart mp = (MimeMultipart) message.getBody();
				for (int i = 0; i < mp.getCount(); i++) {
					Part part1 = mp.getBodyPart(i);
					
					// The loop returns at the first matching part, so only one HTML part is
					// printed; a message with only plain-text parts falls through to the error
					// page.
					if(part1.getContentType().contains("text/html")){
						Log.i("tag","-------------------------------------contenttype-->:" + part1.getContentType());
						if(part1.getContentType()!=null && part1.getContentType().contains(";")){
							// Takes the first parameter as the charset: charset="utf-8" is
							// trimmed, lowercased and stripped of charset= to give "utf-8", stored
							// as "UTF-8" with the quotes kept. A different first parameter is
							// stored instead.
							String aux=part1.getContentType().split(";")[1];
							aux=aux.trim();
							aux=aux.toLowerCase();
							aux=aux.replaceAll("charset=", "");
							Log.i("tag","-------------------------------------encoding-->" + aux);
							email.setEncoding(aux.toUpperCase());
						}
						Log.i("tag","-------------------------------------------size--->:" + part1.getSize());
						Log.i("tag","------------------------------------getMimeType--->:" + part1.getMimeType());
						Log.i("tag","-----------------------------------getContentId--->:" + part1.getContentId());
						Log.i("tag","-------------------------------------------name--->:" + part1.getHeader("name"));
						// The style rule colours every p element grey, including paragraphs from
						// the mail itself, not only the From/At header.
						builder.append("<html><head><style type=\"text/css\">p{background-color:#a1a1a1;}</style></head><body>");
						builder.append("<div><p>From: "+message.getFrom()[0].toFriendly()+"<br>At: "+message.getSentDate().toLocaleString()+"</p></div>");
						builder.append("<div>");
						builder.append(MimeUtility.getTextFromPart(part1));
						builder.append("</div>");
						builder.append("</body></html>");
						// getTextWithoutReplies cuts at the quote marker, which also drops the
						// closing div, body and html tags appended after it. getBytes uses the
						// platform default charset.
						return Utilities.saveToCloudprintFolderFromStreamWithContentType(new ByteArrayInputStream(getTextWithoutReplies(builder.toString()).getBytes()), "text/html", context.getCacheDir().getAbsolutePath());
					}else{
						Log.i("tag","NOT CONSIDERED PART :" + part1.getContentType());
					}
				}
			} else {
				Log.i("tag","NOT MULTIPARTEMAIL");
				if(message.getBody() instanceof Body ){
					// This path adds no From/At header and keeps quoted replies, since
					// getTextFromEmailBody only wraps the raw body.
					return Utilities.saveToCloudprintFolderFromStreamWithContentType(new ByteArrayInputStream(getTextFromEmailBody(message.getBody()).getBytes()), "text/html", context.getCacheDir().getAbsolutePath());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The print screen takes a file, so the error page is saved as one too.
		try {
			return Utilities.saveToCloudprintFolderFromStreamWithContentType(new ByteArrayInputStream(getErrorreadingEmail().getBytes()), "text/html", context.getCacheDir().getAbsolutePath());
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Same part selection as getHtmlFileFromMessage, but for display: no From/At header, and the
	 * result comes back in an EmailToAdapter rather than a file, with its text never null.
	 */
	private EmailToAdapter getHtmlFromBody(Message message) {
		StringBuilder builder = new StringBuilder();
		EmailToAdapter email=new EmailToAdapter();
		try {
			if (message.getBody() instanceof MimeMultipart) {
				MimeMultipart mp = (MimeMultipart) message.getBody();
				for (int i = 0; i < mp.getCount(); i++) {
					Part part1 = mp.getBodyPart(i);
					
					if(part1.getContentType().contains("text/html")){
						Log.i("tag","-------------------------------------contenttype-->:" + part1.getContentType());
						if(part1.getContentType()!=null && part1.getContentType().contains(";")){
							String aux=part1.getContentType().split(";")[1];
							aux=aux.trim();
							aux=aux.toLowerCase();
							aux=aux.replaceAll("charset=", "");
							Log.i("tag","-------------------------------------encoding-->" + aux);
							email.setEncoding(aux.toUpperCase());
						}
						Log.i("tag","-------------------------------------------size--->:" + part1.getSize());
						Log.i("tag","------------------------------------getMimeType--->:" + part1.getMimeType());
						Log.i("tag","-----------------------------------getContentId--->:" + part1.getContentId());
						Log.i("tag","-------------------------------------------name--->:" + part1.getHeader("name"));
						String name=message.getUid();
						String contentType = part1.getContentType();
						if(contentType.contains("name")){
							name =contentType.substring(contentType.indexOf("name=")+5).replace("\"", "");
						}
						Log.i("tag","-------------------------------------------name2--->:" + name);
						builder.append("<html><body>");
						builder.append(MimeUtility.getTextFromPart(part1));
						builder.append("</body></html>");
						email.setText(getTextWithoutReplies(builder.toString()));
				    	return email;
					}else{
						Log.i("tag","PART NOT CONSIDERED:" + part1.getContentType());
					}
				}
			} else {
				Log.i("tag","NOT MULTIPARTEMAIL");
				if(message.getBody() instanceof Body ){
		            email.setText(new String(getTextFromEmailBody(message.getBody()).getBytes(),Charset.defaultCharset()));
			    	return email;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached when no text/html part exists, when the body is neither multipart nor a Body, or
		// after an exception.
		email.setText(new String(getErrorreadingEmail().getBytes(),Charset.defaultCharset()));
    	return email;
	}
	
	// Cuts off the quoted reply section that Gmail appends
	private String getTextWithoutReplies(String text){
		String st=text.toString();
		// The marker must match exactly, with double quotes and no other attributes; everything
		// from its first occurrence on is dropped.
		if(st.contains("<div class=\"gmail_quote\">")){
			st=st.substring(0, st.indexOf("<div class=\"gmail_quote\">"));
			// Encoding to bytes and decoding with the same default charset leaves text that the
			// charset can represent unchanged.
			return new String(st.getBytes(),Charset.defaultCharset());
		}
		return new String(st.getBytes(),Charset.defaultCharset());
	}
	
	/**
	 * Reads the whole body with the platform default charset in 2048-character chunks and wraps it
	 * in html and body tags. The text goes in unescaped, so plain-text line breaks collapse when
	 * rendered and any < is read as markup. On an I/O or messaging error it returns the error
	 * page.
	 */
	public String getTextFromEmailBody(Body body) {
		StringBuilder builder = new StringBuilder();
	    try {
	        builder.append("<html><body>");
	        char[] buffer = new char[2048];
	        InputStreamReader in=new InputStreamReader(body.getInputStream());
	        int len;
	        while ((len = in.read(buffer)) != -1) {
	            builder.append(buffer, 0, len);
	        }
	        builder.append("</body></html>");
	        return builder.toString();
	    } catch (IOException e) {
	        Log.e(TAG, "Error reading email body ", e);
	    } catch (MessagingException e) {
	        Log.e(TAG, "Error reading email body ", e);
	    }
	    return getErrorreadingEmail();
	}
	
	private String getErrorreadingEmail(){
		return "<html><body> Impossible to read this emails </body></html>";
	}

	/**
	 * Carries the extracted HTML text and the charset name parsed from the part's content type;
	 * setText throws on null because it calls getBytes on its argument.
	 */
	class EmailToAdapter{
		private String text=null;
		private String encoding=null;
		public EmailToAdapter() {}
		public EmailToAdapter(String text, String encoding) {
			super();
			this.text = text;
			this.encoding = encoding;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = new String(text.getBytes(),Charset.defaultCharset());
		}
		public String getEncoding() {
			return encoding;
		}
		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}
	}
}
