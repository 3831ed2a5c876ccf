/*
 * Provides a drawing screen whose options menu picks the pen colour and tool, clears the pad, or
 * prints. The chosen colour goes to the PrintPad view and is saved through
 * CurrentPreferencesUtils, and the next colour dialog opens with that saved colour. Printing
 * captures the drawing layout as a JPEG in the app cache directory, passes its path to
 * PrintingActivity and closes this screen.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veltevex.cloudprint.dialog.ColorPickerDialog;
import com.veltevex.cloudprint.dialog.views.ColorPickerView;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.PrintPad;
import com.veltevex.cloudprint.utils.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DrawPadActivity extends BaseActivity implements
		ColorPickerView.OnColorChangedListener {
	/**
	 * Menu item IDs start at Menu.FIRST so that they are distinct, letting onOptionsItemSelected
	 * dispatch on them with a single switch.
	 */
	private final static int MENU_COLOR = Menu.FIRST;
	private final static int MENU_TOOL = Menu.FIRST + 1;
	private final static int MENU_DONE = Menu.FIRST + 2;
	private final static int MENU_PRINT = Menu.FIRST + 3;
	private final static int MENU_CLEAR = Menu.FIRST + 4;

	
	public static final String TAG = "cloudprint:"+DrawPadActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Showing view DrawPadActivity");
		setContentView(R.layout.printpad);
		Toast.makeText(getApplicationContext(),
				getString(R.string.use_menu), Toast.LENGTH_SHORT).show();
		initAdInstance("ca-app-pub-0000000000000000/0000000000");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The order values put print (0), colour (1) and tool (2) first; these three are shown in
		// the action bar when there is room, and exit and clear go to the overflow.
		menu.add(0, MENU_PRINT, 0, getString(R.string.print)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_COLOR, 1, R.string.color).setIcon(R.drawable.ic_action_blob).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_TOOL, 2, R.string.tool).setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_DONE, 0, getString(R.string.exit));
		menu.add(0, MENU_CLEAR, 0, getString(R.string.clear));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_COLOR:
			// The dialog opens with the saved colour, and this activity is its listener, so the
			// picked colour arrives in onColorChanged.
			final ColorPickerDialog d = new ColorPickerDialog(this,
					CurrentPreferencesUtils.getColor(this), this);
			d.setAlphaSliderVisible(true);
			d.show();
			return true;

		case MENU_TOOL:
			final CharSequence[] toolsName = { getString(R.string.pencil), getString(R.string.eraser) };
			// This array is parallel to toolsName, so the clicked row index selects the tool at
			// the same position, e.g. row 1 gives PrintPad.eraser.
			final int[] tools = { PrintPad.pencil, PrintPad.eraser };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pick a tool");
			
			builder.setItems(toolsName, new DialogInterface.OnClickListener() {
				// Here item is the clicked row index and hides the outer MenuItem parameter; it
				// indexes both arrays.
				public void onClick(DialogInterface dialog, int item) {
					((PrintPad) findViewById(R.id.printpad)).setTool(tools[item]);
					Toast.makeText(getApplicationContext(), toolsName[item],
							Toast.LENGTH_SHORT).show();
					dialog.cancel();
				}
			});
			builder.create().show();
			return true;
		case MENU_DONE:
			finish();
			return true;
		case MENU_PRINT:
			Log.i(TAG, "Saving view ");
			
			LinearLayout  linearLayoutMain = (LinearLayout) findViewById(R.id.draw);
			// The drawing cache must be enabled before getDrawingCache, or there is no bitmap of
			// the layout to compress.
			linearLayoutMain.setDrawingCacheEnabled(true);
			Bitmap bitmap = linearLayoutMain.getDrawingCache();
			// A date string goes into the name, so each print writes a new draw_<date>.jpg in the
			// cache directory.
			File tempFile = new File(getCacheDir()+"/draw_"+Utilities.getStringDate()+".jpg");
			FileOutputStream outStream = null;
			try {
				Log.i(TAG, "Saving view file "+tempFile.getPath());
				outStream = new FileOutputStream(tempFile);
				// The bitmap is written as JPEG at quality 95 of 100.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
			} catch (FileNotFoundException e) {
				// When the file cannot be opened, the trace is only printed and the path is still
				// handed on below.
				e.printStackTrace();
			} 
			
			Intent i = new Intent(this, PrintingActivity.class);
			Bundle b = new Bundle();
			// PrintingActivity gets the file path under "filefromapp" and ItemToPrint.TYPE_DRAWING
			// as the print type.
			b.putString("filefromapp", tempFile.getPath());
			b.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_DRAWING);
			i.putExtras(b);
			startActivity(i);
			// Finishing here means Back from the printing screen does not come back to the pad.
			finish();
			Log.i(TAG, "Done");
			return true;
		case MENU_CLEAR:
			((PrintPad) findViewById(R.id.printpad)).clean();
			return true;
		default:
			break;
		}

		// Returning false marks IDs not matched above as unhandled.
		return false;
	}

	/**
	 * Called by ColorPickerDialog; it applies the colour to the pad and saves it so the next
	 * dialog starts from it.
	 */
	@Override
	public void onColorChanged(final int color) {
		((PrintPad) findViewById(R.id.printpad)).setColor(color);
		CurrentPreferencesUtils.setColor(this, color);
	}
}
