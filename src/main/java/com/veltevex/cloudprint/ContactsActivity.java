/*
 * Lists every contact and prints the one the user taps. It reads each contact's id and display
 * name, sorted by name, and shows the names. A tap writes that contact's details to an HTML file
 * in the cache through saveContact and opens PrintingActivity with the path as an app file. This
 * screen stays open behind it.
 */
package com.veltevex.cloudprint;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltevex.cloudprint.adapter.ContactsAdapter;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's contacts; the chosen one is saved as an HTML page with its phones, e-mails
 * and addresses and handed to PrintingActivity.
 */
public class ContactsActivity extends BaseActivity {

	public static final String TAG = "cloudprint:"+ContactsActivity.class.getSimpleName();
	private ContactsAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		getSupportActionBar().setSubtitle(R.string.contacts);
		// Both lists are filled in the same loop, so index i of each belongs to the same contact.
		// The adapter receives them as two arrays in that order.
		List<String> names = new ArrayList<String>();
		List<String> ids = new ArrayList<String>();
		// A null cursor skips the loop and gives an empty list.
		Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		while (c != null && c.moveToNext()) {
			ids.add(c.getString(0));
			names.add(c.getString(1));
		}
		if (c != null) {
			c.close();
		}
		Log.i(TAG, "Contacts found: "+names.size());
		adapter = new ContactsAdapter(this, android.R.layout.simple_list_item_1,
				names.toArray(new String[0]), ids.toArray(new String[0]));
		ListView listView = (ListView) findViewById(R.id.select_account);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				Intent intent = new Intent(ContactsActivity.this, PrintingActivity.class);
				Bundle bld = new Bundle();
				// The path comes from saveContact, which queries the contact's data rows and
				// writes the file before the intent is started.
				bld.putString("filefromapp", saveContact(adapter.getContactIdAtPosition(position), name));
				bld.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_FILEFROMAPP);
				intent.putExtras(bld);
				startActivity(intent);
			}
		});
		initAdInstance(Utilities.AD_CONTACTS);
	}

	/**
	 * Writes the contact's name, then one line for each phone, e-mail and postal address with its
	 * type label, into an HTML file in the cache; returns its path.
	 */
	private String saveContact(String contactId, String name) {
		// String.valueOf turns a null name into the text "null" rather than passing null to
		// htmlEncode.
		StringBuilder sb = new StringBuilder("<h2>"+TextUtils.htmlEncode(String.valueOf(name))+"</h2>");
		// For phone, e-mail and postal rows, DATA1 is the value, DATA2 the type code and DATA3 the
		// custom label. The selection argument binds the contact id.
		Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
				ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId}, null);
		while (c != null && c.moveToNext()) {
			String mimeType = c.getString(0);
			CharSequence label = null;
			// getTypeLabel uses the DATA3 label only for the custom type. Other type codes map to
			// a localized name such as "Mobile".
			if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				label = Phone.getTypeLabel(getResources(), c.getInt(2), c.getString(3));
			} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
				label = Email.getTypeLabel(getResources(), c.getInt(2), c.getString(3));
			} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
				label = StructuredPostal.getTypeLabel(getResources(), c.getInt(2), c.getString(3));
			}
			// Rows of any other kind leave label null and are skipped.
			if (label != null) {
				// For example, a mobile phone row with value 555 adds "Mobile: 555" and a newline.
				// The whole line is escaped, including the label.
				sb.append(TextUtils.htmlEncode(label+": "+c.getString(1))).append("\n");
			}
		}
		if (c != null) {
			c.close();
		}
		return Utilities.saveStringToFile("contact_"+Utilities.getStringDate(), "html", sb.toString(), getCacheDir().getAbsolutePath());
	}
}
