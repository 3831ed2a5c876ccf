/*
 * Reads text messages from the system SMS provider's inbox and sent tables and groups them into
 * ThreadSMSConversation objects by thread id, attaching a contact display name and photo found
 * through ContactsContract phone lookup. refreshSmsMap builds every thread at once, keyed by the
 * thread id as a string, while getThread builds one thread with the provider filtering on its id.
 * Both paths run the inbox pass before the sent pass, then sort each thread's messages with
 * SmsComparator. Resolved names are stored in nameMap and photos are read from pictureMap; both
 * caches last as long as the SMSManager instance and are shared by both paths.
 */
package com.veltevex.cloudprint.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.manager.sms.SMSMessage;
import com.veltevex.cloudprint.manager.sms.ThreadSMSConversation;
import com.veltevex.cloudprint.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class SMSManager {

    public static final String TAG = "cloudprint:" + SMSManager.class.getSimpleName();

    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");
    public static final Uri SMS_SENT_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "sent");

    // Lookup caches
    private HashMap<String, String> nameMap = new HashMap<String, String>();
    /**
     * Maps a phone number to its contact photo; getContactPhoto(Context, String) returns a stored
     * entry before querying the contacts provider.
     */
    private HashMap<String, Bitmap> pictureMap = new HashMap<String, Bitmap>();

    /**
     * Refesh SMS conversations in history
     *
     * @param context
     * @return
     */
    public HashMap<String, ThreadSMSConversation> refreshSmsMap(Context context) {

        // Create objects
        HashMap<String, ThreadSMSConversation> map = new HashMap<String, ThreadSMSConversation>();

        // Get inbox content
        Cursor smsCursor = context.getContentResolver().query(
                SMS_INBOX_CONTENT_URI,
                new String[]{"_id", "thread_id", "address", "person", "date",
                        "body"}, null, null, "date DESC");

        // Log
        Log.i(TAG, "inbox cursor:" + smsCursor);
        // getCount is called only on a non-null cursor, since ContentResolver.query can return
        // null when the provider is unavailable.
        Log.i(TAG, "inbox cursor:" + (smsCursor != null ? smsCursor.getCount() : 0));
        Log.i(TAG, "=====================mapsize:" + map.size());

        // Everything, including the sent-table query, sits inside this check, so a null inbox
        // cursor yields an empty map rather than an exception.
        if (smsCursor != null) {
            try {
                while (smsCursor.moveToNext()) {

                    // Column indices 0 to 5 follow the projection order _id, thread_id, address,
                    // person, date, body; reordering the projection means changing every index
                    // here and in the other loops.
                    long id = smsCursor.getLong(0);

                    long thread_id = smsCursor.getLong(1);

                    String smsAddress = smsCursor.getString(2);

                    long contact_id = smsCursor.getLong(3);

                    String contact_id_string = String.valueOf(contact_id);

                    long timestamp = smsCursor.getLong(4);

                    String body = smsCursor.getString(5);

                    ThreadSMSConversation c = null;

                    // Threads are keyed by the decimal string of thread_id, e.g. thread 42 becomes
                    // "42", so inbox and sent rows of the same thread land in one conversation.
                    if (map.containsKey(String.valueOf(thread_id))) {

                        c = map.get(String.valueOf(thread_id));

                    } else {
                        // A new conversation starts with only its id; name and photo are filled
                        // from the rows that follow.
                        c = new ThreadSMSConversation();
                        c.setThreadId(thread_id);
                    }

                    // sms picture
                    if (c.getPhotoPicture() == null)
                        c.setPhotoPicture(getContactPhoto(context,
                                smsAddress));

                    // The photo lookup above repeats for each row of the thread until the
                    // conversation holds a bitmap, so a contact without a photo is looked up once
                    // per message.
                    SMSMessage m = new SMSMessage();
                    m.setMessageId(id);
                    m.setThreadId(thread_id);

                    // The address shown for an inbox message is the sender's contact name, or the
                    // raw number when getContactNameFromNumber finds none.
                    if (m.getAddress() == null)
                        m.setAddress(getContactNameFromNumber(context,
                                smsAddress));

                    // in case there is no contact person in the contant
                    // display the phone number
                    if (c.getContactName() == null)
                        c.setContactName(m.getAddress());

                    // This assignment runs for every inbox row, so the thread's name ends up as
                    // the one resolved for the last row read; with date DESC ordering that is the
                    // thread's oldest inbox message.
                    c.setContactName(m.getAddress());
                    m.setContactId(contact_id);
                    m.setContactId_string(contact_id_string);
                    m.setTimestamp(timestamp);
                    m.setBody(body);
                    // Messages are added in the cursor's newest-first order; the sort after both
                    // passes puts them in timestamp order.
                    c.addSms(m);
                    // Putting an existing conversation back stores the same object again; the call
                    // only adds an entry for a new conversation.
                    map.put(String.valueOf(thread_id), c);

                }
            } finally {
                // Closing in finally releases the cursor even if a column read throws, before the
                // variable is reused for the sent query.
                smsCursor.close();
            }

            // Get sent
            smsCursor = context.getContentResolver().query(
                    SMS_SENT_CONTENT_URI,
                    new String[]{"_id", "thread_id", "address", "person",
                            "date", "body"}, null, null, "date DESC");

            // Log
            Log.i(TAG, "sent cursor:" + smsCursor);
            Log.i(TAG, "sent cursor:" + (smsCursor != null ? smsCursor.getCount() : 0));
            Log.i(TAG, "=====================mapsize:" + map.size());

            // The sent pass runs only when the sent cursor is non-null; otherwise the map holds
            // inbox threads alone.
            if (smsCursor != null) {
                try {
                    while (smsCursor.moveToNext()) {

                        long id = smsCursor.getLong(0);

                        long thread_id = smsCursor.getLong(1);

                        String smsAddress = smsCursor.getString(2);

                        long contact_id = smsCursor.getLong(3);

                        String contact_id_string = String.valueOf(contact_id);

                        long timestamp = smsCursor.getLong(4);

                        String body = smsCursor.getString(5);

                        ThreadSMSConversation c = null;

                        if (map.containsKey(String.valueOf(thread_id))) {

                            c = map.get(String.valueOf(thread_id));

                        } else {
                            c = new ThreadSMSConversation();
                            c.setThreadId(thread_id);
                        }

                        // sms picture
                        if (c.getPhotoPicture() == null)
                            c.setPhotoPicture(getContactPhoto(context,
                                    smsAddress));

                        SMSMessage m = new SMSMessage();
                        m.setMessageId(id);
                        m.setThreadId(thread_id);

                        // A conversation still without a name, such as a thread that exists only
                        // in the sent table, is labelled with the R.string.me text; threads named
                        // from the inbox keep their contact name.
                        if (c.getContactName() == null)
                            c.setContactName(context.getString(R.string.me));

                        // Sent messages carry the R.string.me label as their address instead of a
                        // contact lookup, so no name query is made for them.
                        m.setAddress(context.getString(R.string.me));
                        m.setContactId(contact_id);
                        m.setContactId_string(contact_id_string);
                        m.setTimestamp(timestamp);
                        m.setBody(body);
                        c.addSms(m);

                        map.put(String.valueOf(thread_id), c);

                    }
                } finally {
                    smsCursor.close();
                }

                Log.i(TAG, "mapsize:" + map.size());

            }

        }

        // Sorting waits until both passes are done because inbox and sent rows of one thread only
        // interleave by timestamp; each sorted list is set back on its conversation.
        Set<String> keys = map.keySet();
        for (String key : keys) {
            ThreadSMSConversation c = map.get(key);
            LinkedList<SMSMessage> messages = c.getThreadSMSlist();
            Collections.sort(messages, new SmsComparator());
            c.setThreadSMSlist(messages);
        }

        return map;
    }

    /**
     * Then the user selects a particular thread..get the thread
     *
     * @param context
     * @param threadId
     * @return
     */
    public ThreadSMSConversation getThread(Context context, long threadId) {

        // Builds one conversation from scratch on each call; the provider filters rows with the
        // selection thread_id=<threadId>, formed from the long value.
        Log.i(TAG, "thread is is :" + threadId);

        // Get the inbox SMS
        Cursor smsCursor = context
                .getContentResolver()
                .query(
                        SMS_INBOX_CONTENT_URI,
                        new String[]{"_id", "thread_id", "address", "person",
                                "date", "body"}, "thread_id=" + threadId, null,
                        "date DESC");

        // This object is returned even when no rows match, so callers get a conversation rather
        // than null.
        ThreadSMSConversation c = new ThreadSMSConversation();

        if (smsCursor != null) {
            try {
                while (smsCursor.moveToNext()) {

                    long id = smsCursor.getLong(0);

                    long thread_id = smsCursor.getLong(1);

                    String smsAddress = smsCursor.getString(2);

                    long contact_id = smsCursor.getLong(3);

                    String contact_id_string = String.valueOf(contact_id);

                    long timestamp = smsCursor.getLong(4);

                    String body = smsCursor.getString(5);

                    // The id is taken from the first row while the conversation still reports 0,
                    // and stays unchanged for later rows of the same thread.
                    if (c.getThreadId() == 0) {

                        c.setThreadId(thread_id);
                    }

                    // Get the contact picture
                    c.setPhotoPicture(getContactPhoto(context, smsAddress));

                    // Unlike refreshSmsMap, the photo lookup above runs for every inbox row, so
                    // the conversation keeps the last row's result, which may be null.
                    SMSMessage m = new SMSMessage();
                    m.setMessageId(id);
                    m.setThreadId(thread_id);
                    // Every inbox message gets its own name lookup; nameMap makes repeats of the
                    // same number cheap after the first.
                    m.setAddress(getContactNameFromNumber(
                            context, smsAddress));
                    m.setContactId(contact_id);
                    m.setContactId_string(contact_id_string);
                    m.setTimestamp(timestamp);
                    m.setBody(body);
                    c.addSms(m);

                }
            } finally {
                smsCursor.close();
            }

            // Get the sent SMS
            smsCursor = context.getContentResolver().query(
                    SMS_SENT_CONTENT_URI,
                    new String[]{"_id", "thread_id", "address", "person",
                            "date", "body"}, "thread_id=" + threadId, null,
                    "date DESC");

            // The sent query is issued only if the inbox cursor was non-null, as in refreshSmsMap.
            if (smsCursor != null) {
                try {
                    while (smsCursor.moveToNext()) {

                        long id = smsCursor.getLong(0);

                        long thread_id = smsCursor.getLong(1);

                        // A thread with only sent messages gets its id here, since the inbox loop
                        // set nothing.
                        if (c.getThreadId() == 0) {

                            c.setThreadId(thread_id);
                        }

                        smsCursor.getString(2);

                        long contact_id = smsCursor.getLong(3);

                        String contact_id_string = String.valueOf(contact_id);

                        long timestamp = smsCursor.getLong(4);

                        String body = smsCursor.getString(5);

                        SMSMessage m = new SMSMessage();
                        m.setMessageId(id);
                        m.setThreadId(thread_id);
                        // Sent messages are labelled with the R.string.me text; the conversation's
                        // name and photo stay as the inbox pass left them.
                        m.setAddress(context.getString(R.string.me));
                        m.setContactId(contact_id);
                        m.setContactId_string(contact_id_string);
                        m.setTimestamp(timestamp);
                        m.setBody(body);
                        c.addSms(m);

                    }
                } finally {
                    smsCursor.close();
                }

            }

        }

        // Both passes read newest first; the sort orders the combined list by ascending timestamp.
        LinkedList<SMSMessage> messages = c.getThreadSMSlist();
        Collections.sort(messages, new SmsComparator());
        c.setThreadSMSlist(messages);
        return c;
    }

    /**
     * Orders messages by ascending timestamp, e.g. 300, 100, 200 becomes 100, 200, 300; equal
     * timestamps compare as 0, and Collections.sort is stable, so such messages keep the order in
     * which they were added.
     */
    class SmsComparator implements Comparator<SMSMessage> {
        @Override
        public int compare(SMSMessage lhs, SMSMessage rhs) {
            // Explicit comparisons avoid subtracting two long timestamps and narrowing the result
            // to int, which could overflow and flip the sign.
            if (lhs.getTimestamp() > rhs.getTimestamp())
                return 1;
            else if (lhs.getTimestamp() == rhs.getTimestamp())
                return 0;
            else
                return -1;

        }
    }

    /**
     * Get the contact name of the person sending the SMS
     */
    private String getContactNameFromNumber(Context context, String number) {

        // define the columns I want the query to return
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        // Resolves a number to a display name from the cache first; a hit returns at once,
        // including numbers stored as themselves after an earlier miss.
        if (nameMap.containsKey(number))
            return nameMap.get(number);

        Cursor cursor = null;
        try {
            // encode the phone number and build the filter URI
            Uri contactUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
            // PhoneLookup.CONTENT_FILTER_URI with the number appended as an encoded path segment
            // asks the contacts provider for entries matching that number.
            cursor = context.getContentResolver().query(contactUri, projection,
                    null, null, null);

            // if the query returns 1 or more results
            // return the first result
            if (cursor != null) {
                // Only the first matching row is used when several contacts share the number.
                if (cursor.moveToFirst()) {
                    String name = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                    cursor.close();

                    // The name is cached before returning, so the next message from this number
                    // skips the query.
                    nameMap.put(number, name);

                    return name;
                }
            }
        } catch (Exception e) {
            // Any failure during the lookup is logged and treated as no match, falling through to
            // cache and return the number itself.
            Log.i(TAG, "Error getContactNameFromNumber this sms:", e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A number with no matching contact maps to itself, e.g. an unknown number N is stored as
        // N to N, so it is shown as-is and not queried again by this instance.
        nameMap.put(number, number);
        // return the original number if no match was found
        return number;
    }

    /**
     * Get the contact photo for number
     */
    private Bitmap getContactPhoto(Context context, String number) {

        // Finds a bitmap for the first contact matching the number whose photo stream opens, or
        // returns null.
        ContentResolver contentResolver = context.getContentResolver();

        Uri contactEntryUri = null;

        String[] PROJECTION = new String[]{ContactsContract.Contacts._ID};

        // Counts contacts whose photo read threw; the total is reported in one log line after the
        // loop.
        int counter = 0;

        if (pictureMap.containsKey(number))
            return pictureMap.get(number);

        Cursor cursor = null;
        try {
            // encode the phone number and build the filter URI
            Uri contactUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
            cursor = contentResolver
                    .query(contactUri, PROJECTION, null, null, null);

            // return the first contact photo that can be loaded
            if (cursor != null) {
                // Each matching contact is tried in turn; the loop ends at the first contact that
                // yields a photo stream.
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    // The photo is opened from the contact's entry URI, built from the _ID
                    // returned by the phone lookup.
                    contactEntryUri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, contactId);

                    InputStream inputStream = null;
                    try {
                        if (contactEntryUri != null) {
                            inputStream = ContactsContract.Contacts
                                    .openContactPhotoInputStream(contentResolver,
                                            contactEntryUri);

                            // A null stream means this contact has no photo, so the loop moves on
                            // to the next match.
                            if (inputStream != null) {

                                Bitmap bitmap = BitmapFactory
                                        .decodeStream(inputStream);

                                return bitmap;
                            }
                        }
                    } catch (Exception e) {
                        // A failing contact is counted and skipped instead of ending the search.
                        counter++;

                    } finally {
                        // This finally block also runs after the return above, so the stream is
                        // closed in every case; errors from close are ignored.
                        try {

                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } catch (Exception e) {
            // lookup failed, no photo
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (counter > 0)
            Log.i(TAG, "Error getCurrentUri this sms number of times :"
                    + counter);

        // Null means no matching contact, or none with a photo that could be opened.
        return null;
    }

    /**
     * Get the contact photo for uri
     */
    private Bitmap getContactPhoto(Context context, Uri contactUri) {

        // Loads the photo for a known contact URI, returning null when the contact has no photo or
        // when opening or decoding throws, which is logged.
        InputStream photoDataStream = null;
        Bitmap photo = null;
        ContentResolver contentResolver = context.getContentResolver();

        try {

            photoDataStream = ContactsContract.Contacts
                    .openContactPhotoInputStream(contentResolver, contactUri);

            if (photoDataStream == null) {

                return null;
            } else {
                photo = BitmapFactory.decodeStream(photoDataStream);
            }

        } catch (Exception e) {

            Log.i(TAG, "Error loading picture for smsadapter:", e);

        } finally {
            if (photoDataStream != null) {
                try {
                    photoDataStream.close();
                } catch (IOException e) {

                }
            }
            photoDataStream = null;
        }

        return photo;

    }

}
