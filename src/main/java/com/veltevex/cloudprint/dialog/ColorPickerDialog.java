/*
 * Wraps a ColorPickerView in an AlertDialog with Ok and Cancel buttons. The picked colour is read
 * only when Ok is pressed.
 */
package com.veltevex.cloudprint.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.dialog.views.ColorPickerView;

/**
 * Dialog around a ColorPickerView that starts at the given colour; Ok hands the picked colour to
 * the listener, Cancel drops it.
 */
public class ColorPickerDialog extends AlertDialog {

	private ColorPickerView colorPicker = null;

	public ColorPickerDialog(Context context, int initialColor, final ColorPickerView.OnColorChangedListener listener) {
		super(context);
		colorPicker = new ColorPickerView(context);
		colorPicker.setColor(initialColor);
		setTitle(R.string.color);
		setView(colorPicker);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reads the picker at click time, so every drag made before Ok is included and
				// nothing reaches the listener before then.
				listener.onColorChanged(colorPicker.getColor());
			}
		});
		// A null click listener leaves Cancel to just dismiss the dialog without calling the
		// listener.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	/**
	 * The picker also measures itself taller, so call this before the dialog is laid out.
	 */
	public void setAlphaSliderVisible(boolean visible) {
		colorPicker.setAlphaSliderVisible(visible);
	}
}
