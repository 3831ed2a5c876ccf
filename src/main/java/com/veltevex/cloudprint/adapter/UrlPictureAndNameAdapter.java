/*
 * Binds a list of FacebookItem entries to list rows, each showing a preview image, an optional
 * folder marker and a name. getView reuses a recycled row when one is offered. It then resets the
 * folder marker and hides it again for items that are not directories. Image loading goes to the
 * one ImageLoader created per adapter.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.veltevex.cloudprint.FacebookActivity.FacebookItem;
import com.veltevex.cloudprint.R;

import java.util.List;

public class UrlPictureAndNameAdapter extends BaseAdapter {
    private List<FacebookItem> albumList = null;
    private Context context = null;
    private ImageLoader imageLoader = null;

    public UrlPictureAndNameAdapter(Context context, List<FacebookItem> albumList) {
        this.albumList = albumList;
        this.context = context;
        imageLoader = new ImageLoader(context);
    }

    /**
     * Count and items are read from the list reference given to the constructor, so that list must
     * be non-null.
     */
    public int getCount() {
        return albumList.size();
    }

    public Object getItem(int position) {
        return albumList.get(position);
    }

    /**
     * The position doubles as the item id, so ids do not stay with an item when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        FacebookItem item = albumList
                .get(position);
        View row = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.facebook_item, null);
        } else {
            row = convertView;
        }
        ImageView img_logo = (ImageView) row.findViewById(R.id.icon);
        // The marker is made visible first because a recycled row may still have it hidden from an
        // earlier non-directory item.
        row.findViewById(R.id.folderid).setVisibility(View.VISIBLE);

        if (item.isDir()) {
            imageLoader.DisplayImage(item.getUrlPreview(), img_logo);
        } else {
            ImageView folderImg = (ImageView) row.findViewById(R.id.folderid);
            folderImg.setVisibility(View.GONE);
            imageLoader.DisplayImage(item.getUrlPreview(), img_logo);
        }

        TextView tv = (TextView) row.findViewById(R.id.select_text);
        tv.setText(item.getName());
        // A name equal to "no name" hides the label instead of showing that text.
        tv.setVisibility("no name".equals(item.getName()) ? View.GONE : View.VISIBLE);
        return row;
    }

}
