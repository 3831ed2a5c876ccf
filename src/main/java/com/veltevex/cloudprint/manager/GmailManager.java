package com.veltevex.cloudprint.manager;

import android.net.Uri;

/**
 * Addresses of mail attachments in the content provider of the Gmail app.
 */
public class GmailManager {

	public static final String AUTHORITY = "gmail-ls";

	public enum AttachmentRendition {
		BEST
	}

	/** One attachment of a message: its part id, file name and size in bytes. */
	public static class Attachment {
		public String partId = null;
		public String name = null;
		public int size = 0;
	}

	/**
	 * content://gmail-ls/{account}/messages/{messageId}/attachments/{partId}/{rendition}/{saveToSd}
	 */
	public static Uri getAttachmentUri(String account, long messageId, Attachment attachment,
			AttachmentRendition rendition, boolean saveToSd) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY)
				.appendPath(account).appendPath("messages").appendPath(Long.toString(messageId))
				.appendPath("attachments").appendPath(attachment.partId)
				.appendPath(rendition.toString()).appendPath(Boolean.toString(saveToSd))
				.build();
	}

	/** The attachment URI that asks the Gmail app to download the file. */
	public static Uri getAttachmentDownloadUri(Uri attachmentUri) {
		return attachmentUri.buildUpon().appendPath("download").build();
	}
}
