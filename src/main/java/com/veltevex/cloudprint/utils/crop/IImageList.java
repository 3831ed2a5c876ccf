/*
 * Declares a parcelable list of IImage entries opened against a ContentResolver, with lookup by
 * position or Uri, removal, thumbnail checks that can throw IOException, bucket ids, and
 * deactivate and close.
 */
package com.veltevex.cloudprint.utils.crop;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {

	int getImageIndex(IImage image);

	int getCount();

	boolean isEmpty();

	void open(ContentResolver cr);

	IImage getImageAt(int position);

	IImage getImageForUri(Uri uri);

	boolean removeImage(IImage image);

	boolean removeImageAt(int i);

	void checkThumbnail(final int i) throws IOException;

	void deactivate();

	void close();

	HashMap<String, String> getBucketIds();
}
