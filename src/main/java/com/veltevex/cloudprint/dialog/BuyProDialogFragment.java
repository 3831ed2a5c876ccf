/*
 * Shows a dialog that tells the user how much time is left for one cloud service type, or that the
 * time is over, and offers to buy the pro version or to decline. The service type arrives in the
 * arguments bundle under SERVICE_TYPE and is read in setArguments. onCreateDialog then picks the
 * message and icon from that type and from the time left in CurrentPreferencesUtils. The buy
 * button opens CloudPrintStore. The decline button closes the dialog and, once the time is over,
 * also finishes the host activity.
 */
package com.veltevex.cloudprint.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.CloudPrintStore;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemToPrint;

public class BuyProDialogFragment extends DialogFragment {

	/**
	 * One of the ItemToPrint TYPE_* values; it stays 0 until setArguments supplies a type.
	 */
	private int serviceType;

	public static String SERVICE_TYPE = "servicetype";

	public BuyProDialogFragment() {
		serviceType = 0;
	}

	public void setServiceType(int serviceType) {
	}

	@Override
	public void setArguments(Bundle args) {
		// The type is captured when arguments are attached, so setArguments must be called with a
		// non-null bundle before the dialog is built; a bundle without the key gives 0.
		serviceType = args.getInt(SERVICE_TYPE);
		super.setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View v = inflater.inflate(R.layout.dialog_buy_pro, null);
		final TextView message = (TextView) v.findViewById(R.id.buymessage);
		final TextView daysLeft = (TextView) v.findViewById(R.id.buymessagedaysleft);
		final ImageView imgService = (ImageView) v.findViewById(R.id.imgservice);

		// Captured as final so the negative button listener can use the same value later to decide
		// whether to finish the activity.
		final long timeleft = CurrentPreferencesUtils.getPrintTypeTimeLeft(getActivity(), serviceType);

		// Zero or negative means the time is over. A type matching none of the branches keeps
		// whatever text and image the layout defines.
		if (timeleft <= 0) {
			if (serviceType == ItemToPrint.TYPE_DROPBOX) {
				message.setText(getString(R.string.dropbox_time_limit_over));
				imgService.setImageResource(R.drawable.dropbox);
			} else if (serviceType == ItemToPrint.TYPE_FACEBOOK) {
				message.setText(getString(R.string.facebook_time_limit_over));
				imgService.setImageResource(R.drawable.facebook);
			} else if (serviceType == ItemToPrint.TYPE_BOX) {
				message.setText(getString(R.string.box_time_limit_over));
				imgService.setImageResource(R.drawable.box_logo);
			} else if (serviceType == ItemToPrint.TYPE_SKYDRIVE) {
				message.setText(getString(R.string.skydrive_time_limit_over));
				imgService.setImageResource(R.drawable.skydrive);
			}
		} else {
			if (serviceType == ItemToPrint.TYPE_DROPBOX) {
				message.setText(getString(R.string.dropbox_time_limit));
				imgService.setImageResource(R.drawable.dropbox);
			} else if (serviceType == ItemToPrint.TYPE_FACEBOOK) {
				message.setText(getString(R.string.facebook_time_limit));
				imgService.setImageResource(R.drawable.facebook);
			} else if (serviceType == ItemToPrint.TYPE_BOX) {
				message.setText(getString(R.string.box_time_limit));
				imgService.setImageResource(R.drawable.box_logo);
			} else if (serviceType == ItemToPrint.TYPE_SKYDRIVE) {
				message.setText(getString(R.string.skydrive_time_limit));
				imgService.setImageResource(R.drawable.skydrive);
			}
			// With timeleft 5 this shows the time_limit_left text, then "5 ", then the days text;
			// no space is inserted before the number.
			daysLeft.setText(getString(R.string.time_limit_left) + timeleft + " "
					+ getString(R.string.days));
		}
		// Add buttons
		builder.setView(v).setPositiveButton(R.string.buy_pro,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
						// The store activity receives the extra "goto" with value "gotostore".
						bundle.putString("goto", "gotostore");
						Intent i = new Intent(getActivity(), CloudPrintStore.class);
						i.putExtras(bundle);
						startActivity(i);
						dialog.cancel();
					}
				}).setNegativeButton(R.string.dontwanttopaynow,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// With no time left, declining also finishes the host activity, so the
						// user is not returned to the screen behind the dialog.
						if (timeleft <= 0) {
							getActivity().finish();
						}
					}
				});

		return builder.create();
	}

}
