/*
 * Binds PicasaItem objects to rows that show the item name and a picture read from the shared
 * cache folder. When the cached file is missing, the row gets a placeholder and is registered in
 * pictureList under its position. A background thread then downloads the file with the stored lh2
 * auth token and posts the resulting path to handler, which decodes it and sets it on the view
 * registered for that position.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.manager.PicasaManager;
import com.veltevex.cloudprint.picasa.PicasaItem;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Shows album pictures, cached where PicasaManager.downloadFileFromWeb saves them:
 * cloudprint/<item name, each character outside a-z, A-Z, 0-9 and "." as "_"> on external storage. A
 * missing file is downloaded on a background thread.
 */
public class PicasaPictureAdapter extends BaseAdapter {
	public static final String TAG = "cloudprint:"
			+ PicasaPictureAdapter.class.getSimpleName();
	private List<PicasaItem> picasaItemList = null;
	private Context context = null;
	/**
	 * Maps the position, as a string, to the ImageView waiting for its download. Binding the same
	 * position again replaces the entry, so the handler updates the view bound last; binding a
	 * view to another position drops its earlier entry, so a late download leaves it alone.
	 */
	private HashMap<String, ImageView> pictureList = new HashMap<String, ImageView>();
	/**
	 * Bundle keys for the downloaded file path and the position string that the worker thread
	 * sends to handler.
	 */
	private static String REFRESHED_PICTURE="refreshedpicture";
	private static String REFRESHED_POSITION="refreshedposition";

	public PicasaPictureAdapter(Context context, List<PicasaItem> items) {
		this.picasaItemList = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return picasaItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return picasaItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.picasa_item, null);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon_image);
		// Collection.remove drops a single entry; since every bind removes before putting, a view
		// never sits under more than one key.
		pictureList.values().remove(icon);
		PicasaItem item=(PicasaItem) getItem(position);
		File filetodownload=new File(Environment.getExternalStorageDirectory()+"/cloudprint/");
		// mkdirs runs on every bind and its result is ignored; if the folder can't be made, exists
		// below is false and a download starts.
		filetodownload.mkdirs();
		filetodownload=new File(
				Environment.getExternalStorageDirectory()+ "/cloudprint/" + 
				item.getItemName().replaceAll("[^a-zA-Z0-9.]", "_"));
		if(filetodownload.exists()){
			// Decodes the full file on the UI thread; decodeFile returns null for an unreadable
			// file, which leaves the view blank.
			Bitmap bMap = BitmapFactory.decodeFile(filetodownload.getPath());
			icon.setImageBitmap(bMap);
		}else{
			// Show a placeholder until the background download finishes
			icon.setImageResource(R.drawable.app_icon);
			pictureList.put(position + "", icon);
			// Binding the same position again before the download ends starts another thread; that
			// thread finds the file if the first one has already finished.
			loadImage(context,item.getPictureUrl(), item.getItemName(), position + "",item.getId());
		}
		TextView text = (TextView)convertView.findViewById(R.id.icon_text);
		text.setText(item.getItemName());  
		return convertView;
	}
	

	private void loadImage(final Context context, final String url,final String name,final  String position, final String albumid) {
		Log.i(TAG, "DOWNLOADING IMAGE " + url);
		new Thread() {
			public void run() {
				File filetodownload=new File(Environment.getExternalStorageDirectory()+"/cloudprint/");
				filetodownload.mkdirs();
				filetodownload=new File(
						Environment.getExternalStorageDirectory()+ "/cloudprint/"+name.replaceAll("[^a-zA-Z0-9.]", "_"));
				final String imagePath;
				// Rechecks because another thread may have saved the file since the bind.
				if(!filetodownload.exists()){
					imagePath = PicasaManager.downloadFileFromWeb(CurrentPreferencesUtils.getAuthTokenValue(context,"lh2"), name ,url);
				}else{
					imagePath=filetodownload.getPath();
				}
				Message mess = new Message();
				Bundle bld = new Bundle();
				bld.putString(REFRESHED_PICTURE, imagePath);
				bld.putString(REFRESHED_POSITION, position);
				mess.setData(bld);
				// Sent whether or not the download produced a file; handler decodes whatever path
				// came back.
				handler.sendMessage(mess);
			};
		}.start();
	}

	/**
	 * Created as a field with the no-argument constructor, so it is bound to the looper of the
	 * thread that constructs the adapter, and its messages are handled on that thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bld = msg.getData();
			if(bld.containsKey(REFRESHED_PICTURE)){
				Log.i(TAG, "Activity handler message "+REFRESHED_PICTURE);
				ImageView img=pictureList.get(bld.getString(REFRESHED_POSITION));
				// No view means the position was rebound elsewhere or never registered; the
				// downloaded file is then only shown on the next bind.
				if(img!=null){
					Bitmap bMap = BitmapFactory.decodeFile(bld.getString(REFRESHED_PICTURE));
					img.setImageBitmap(bMap);
				}
			}
		};
	};
}
