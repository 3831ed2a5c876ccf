package com.veltevex.cloudprint.dropbox;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Adapter responsible for showing items in the folder as per design.

public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.MetadataViewHolder> {

    /**
     * Interface for interacting with the hosting {@link android.app.Activity}.
     */
    public interface Callback {
        /**
         * A {@link FileMetadata} has been selected from the list
         * of files returned from the API.
         *
         * @param file The {@link FileMetadata} that has been selected
         */
        void onFileClicked(FileMetadata file);


        /**
         * A {@link FolderMetadata} has been selected from the list
         * of files returned from the API.
         *
         * @param folder The {@link FolderMetadata} that has been selected
         */
        void onFolderClicked(FolderMetadata folder);

    }


    private List<Metadata> mFiles;
    private final Callback mCallback;

    /**
     * Copies the list and wraps it read-only, so later changes to the caller's list don't show
     * until setFiles runs again. files must not be null.
     */
    public void setFiles(List<Metadata> files) {
        mFiles = Collections.unmodifiableList(new ArrayList<>(files));
        notifyDataSetChanged();
    }

    public FilesAdapter(Callback callback) {
        mCallback = callback;
    }

    @Override
    public FilesAdapter.MetadataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.files_item, parent, false /* attachToRoot */);
        return new MetadataViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FilesAdapter.MetadataViewHolder holder, int position) {
        holder.bind(mFiles.get(position));
    }


    @Override
    public long getItemId(int position) {
        // The id comes from the lower-case path, so an entry keeps the same id across calls to
        // setFiles.
        return mFiles.get(position).getPathLower().hashCode();
    }

    @Override
    public int getItemCount() {
        // Zero rows until setFiles is first called, since mFiles starts as null.
        return (mFiles == null) ? 0 : mFiles.size();
    }

    /**
     * View holder for a single file or folder entry.
     */
    public class MetadataViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mImageView;
        private final TextView mTextView;

        private Metadata mItem;

        public MetadataViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.image);
            mTextView = (TextView) view.findViewById(R.id.text);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Metadata of any other subtype is ignored on click.
            if (mItem instanceof FolderMetadata) {
                mCallback.onFolderClicked((FolderMetadata) mItem);
            } else if (mItem instanceof FileMetadata) {
                mCallback.onFileClicked((FileMetadata) mItem);
            }
        }


        /**
         * Holders are recycled, so the item is stored here for onClick to report the entry
         * currently shown. Anything that is not a folder gets an icon chosen by its file name.
         */
        public void bind(Metadata item) {
            mItem = item;
            mTextView.setText(mItem.getName());
            Log.i(FilesAdapter.class.getName(), "item :" + mItem);
            if (mItem instanceof FolderMetadata) {
                mImageView.setImageResource(R.drawable.ic_folder_blue_36dp);
            } else {
                mImageView.setImageResource(Utilities.getIconByFilename(mItem.getName(), ItemToPrint.TYPE_TEXTFROMSHARE));
            }
        }
    }
}
