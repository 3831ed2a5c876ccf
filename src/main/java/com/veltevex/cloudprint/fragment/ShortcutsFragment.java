/*
 * Shows three shortcut tiles, picked at random from eight print sources each time the view is
 * created. onCreateView shuffles the numbers 1 to 8 and uses the first three for two things:
 * setIconAndText labels each tile, and performActionByIndex chooses the activity it starts on
 * click. Because both read the same list, each tile opens what it shows.
 */
package com.veltevex.cloudprint.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltevex.cloudprint.ClipboardActivity;
import com.veltevex.cloudprint.ContactsActivity;
import com.veltevex.cloudprint.DrawPadActivity;
import com.veltevex.cloudprint.DropboxActivity;
import com.veltevex.cloudprint.FacebookActivity;
import com.veltevex.cloudprint.FileBrowserActivity;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.SignInLiveActivity;
import com.veltevex.cloudprint.WebPagePrintingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment of shorcuts
 * 
 */
public class ShortcutsFragment extends Fragment
{

	public final static String	TAG			= "ShortcutsFragment";
	/**
	 * Root view inflated in onCreateView, where all three tiles are looked up.
	 */
	private View				viewHolder	= null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		viewHolder = inflater.inflate(R.layout.shortcutsfragment, container, false);

		// Shuffled distinct values 1 to 8, one per shortcut, of which the first three fill the
		// three shortcut slots, so no shortcut appears twice.
		final List<Integer> numbers = new ArrayList<Integer>();
		for (int i = 1; i < 9; i++)
		{
			numbers.add(i);
		}

		// For example, an order of [6, 2, 8, 1, ...] fills slots 1 to 3 with the shortcuts of
		// cases 6, 2 and 8.
		Collections.shuffle(numbers);

		setIconAndText((ImageView) viewHolder.findViewById(R.id.img1), (TextView) viewHolder.findViewById(R.id.txt1), numbers.get(0));
		setIconAndText((ImageView) viewHolder.findViewById(R.id.img2), (TextView) viewHolder.findViewById(R.id.txt2), numbers.get(1));
		setIconAndText((ImageView) viewHolder.findViewById(R.id.img3), (TextView) viewHolder.findViewById(R.id.txt3), numbers.get(2));

		((LinearLayout) viewHolder.findViewById(R.id.item1)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the same final list that labelled the tile, so the click matches the label
				// even though the order changes with each view creation.
				performActionByIndex(numbers.get(0));
			}
		});
		((LinearLayout) viewHolder.findViewById(R.id.item2)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performActionByIndex(numbers.get(1));
			}
		});
		((LinearLayout) viewHolder.findViewById(R.id.item3)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performActionByIndex(numbers.get(2));
			}
		});

		return viewHolder;
	}

	/**
	 * The case numbers must stay aligned with setIconAndText, or a slot would open a different
	 * screen than its label.
	 */
	private void performActionByIndex(int randomnumber)
	{
		// Values outside 1 to 8 match no case and start nothing.
		switch (randomnumber)
		{

			case 1:
				// Each case starts its activity with no extras.
				Intent myIntent = new Intent(getActivity(), FileBrowserActivity.class);

				startActivity(myIntent);
				break;
			case 2:
				myIntent = new Intent(getActivity(), DrawPadActivity.class);

				startActivity(myIntent);
				break;
			case 3:
				myIntent = new Intent(getActivity(), ContactsActivity.class);

				startActivity(myIntent);
				break;
			case 4:
				myIntent = new Intent(getActivity(), ClipboardActivity.class);

				startActivity(myIntent);
				break;
			case 5:
				myIntent = new Intent(getActivity(), FacebookActivity.class);

				startActivity(myIntent);
				break;
			case 6:
				myIntent = new Intent(getActivity(), DropboxActivity.class);

				startActivity(myIntent);
				break;
			case 7:
				myIntent = new Intent(getActivity(), WebPagePrintingActivity.class);

				startActivity(myIntent);
				break;
			case 8:
				myIntent = new Intent(getActivity(), SignInLiveActivity.class);

				startActivity(myIntent);
				break;
		}
	}

	private void setIconAndText(ImageView image, TextView text, int randomnumber)
	{
		// Values outside 1 to 8 match no case and leave the image and text as the layout defines
		// them.
		switch (randomnumber)
		{

			case 1:
				image.setImageResource(R.drawable.folder);
				text.setText(R.string.files);
				break;
			case 2:
				image.setImageResource(R.drawable.draw);
				text.setText(R.string.drawings);
				break;
			case 3:
				image.setImageResource(R.drawable.contacts);
				text.setText(R.string.contacts);
				break;
			case 4:
				image.setImageResource(R.drawable.txt);
				text.setText(R.string.notepad);
				break;
			case 5:
				image.setImageResource(R.drawable.facebook);
				text.setText(R.string.facebook);
				break;
			case 6:
				image.setImageResource(R.drawable.dropbox);
				text.setText(R.string.dropbox);
				break;
			case 7:
				image.setImageResource(R.drawable.web);
				text.setText(R.string.web_pages);
				break;
			case 8:
				image.setImageResource(R.drawable.skydrive);
				text.setText(R.string.skydrive);
				break;
		}

	}

}
