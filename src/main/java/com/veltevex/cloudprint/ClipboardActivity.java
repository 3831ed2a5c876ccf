/*
 * The starting text from getInitialText is set only on a fresh start, so a recreated screen keeps
 * what the user edited. The print action HTML-escapes the text and writes it to a dated file in
 * the cache directory. It then starts PrintingActivity with that path as a shared-text item and
 * closes this screen.
 */
package com.veltevex.cloudprint;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

/**
 * Notepad screen: starts with the "initialclipboardtext" extra, a shared text (EXTRA_HTML_TEXT or
 * EXTRA_TEXT, after EXTRA_SUBJECT) or the clipboard's text, lets the user edit it, saves it as an
 * HTML file in the cache and hands that file to PrintingActivity.
 */
public class ClipboardActivity extends BaseActivity {

	public static final String TAG = "cloudprint:"+ClipboardActivity.class.getSimpleName();
	private final static int MENU_PRINT = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Showing view ClipboardActivity");
		setContentView(R.layout.clipboard);
		getSupportActionBar().setSubtitle(R.string.notepad);
		if(savedInstanceState == null){
			((EditText) findViewById(R.id.clipboard_text)).setText(getInitialText());
		}
		initAdInstance(Utilities.AD_NOTEPAD);
	}

	private String getInitialText(){
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// An explicit initial text wins over everything, even when a shared text is also
			// present.
			if(extras.getString(Utilities.INITIAL_CLIPBOARD_TEXT) != null){
				return extras.getString(Utilities.INITIAL_CLIPBOARD_TEXT);
			}
			// When EXTRA_HTML_TEXT is present it is rendered to styled text and preferred over
			// plain EXTRA_TEXT. For example, subject "Hi" with text "a" gives "Hi\na".
			CharSequence text = extras.getString(Intent.EXTRA_HTML_TEXT) != null
					? Html.fromHtml(extras.getString(Intent.EXTRA_HTML_TEXT)) : extras.getCharSequence(Intent.EXTRA_TEXT);
			if(text != null){
				String subject = extras.getString(Intent.EXTRA_SUBJECT);
				return (subject != null ? subject+"\n" : "") + text;
			}
		}
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Only the first clip item is used. coerceToText turns a URI or intent item into text, so
		// non-text clips still give a string.
		if(clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0){
			return clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString();
		}
		// With no usable extras and an empty clipboard, the note starts empty.
		return "";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_PRINT, 0, getString(R.string.print)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() != MENU_PRINT){
			return super.onOptionsItemSelected(item);
		}
		String text = ((EditText) findViewById(R.id.clipboard_text)).getText().toString();
		// A note of only whitespace is refused with a toast, and the screen stays open.
		if(text.trim().length() == 0){
			Toast.makeText(this, R.string.notepad_empty, Toast.LENGTH_SHORT).show();
			return true;
		}
		// Escaping keeps characters such as < and & as literal text inside the HTML file. Newlines
		// are left as raw characters.
		String path = Utilities.saveStringToFile("notepad_"+Utilities.getStringDate(), "html",
				TextUtils.htmlEncode(text), getCacheDir().getAbsolutePath());
		Log.i(TAG, "Note saved to "+path);
		Intent i = new Intent(this, PrintingActivity.class);
		Bundle b = new Bundle();
		b.putString("filefromapp", path);
		b.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_TEXTFROMSHARE);
		i.putExtras(b);
		startActivity(i);
		finish();
		return true;
	}
}
