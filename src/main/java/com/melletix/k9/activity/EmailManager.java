package com.melletix.k9.activity;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.BinaryTempFileBody;
import com.melletix.k9.mail.store.ImapStore;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * the class that manages the connection to your inbox and buffering of messages
 */
public class EmailManager {

    /**
     * Static, so every constructor overwrites it and it holds the context of the most recently
     * created manager.
     */
    public static Context app = null;
    public static final String TAG = "cloudprint:"+EmailManager.class.getSimpleName();

    long starttime = 0;
    /**
     * the imap email folder
     */
    private Folder inboxFolder = null;
    private Folder allMailFolder = null;

    /**
     * File used to buffer loaded emails.
     */
    private File fileTemp = null;

    /**
     * count of messages in inbox
     */
    private int messageCount = 0;

    /**
     * the store, this is our IMAP connection
     */
    private ImapStore store = null;

    /**
     * the constructor, this takes a bit of time as it connects to
     * the IMAP server (cache directory is created, not the emails yet)
     * 
     * @param ctx
     * @param oauthToken token used to log in
     * @throws MessagingException
     * @throws IOException
     */
    public EmailManager(Context ctx, String oauthToken ) throws MessagingException, IOException {
        app = ctx;
      
        /**
         * the url to connect to
         */
        store = new ImapStore( "imap+ssl+://"+ oauthToken + "@" + imapAddress() );
        
        /**
         * hardcoding the temp directory used to cache mail
         * 
         * You need permission adding to the manifest for this directory
         * 
         * <uses-permission
         * android:name="android.permission.WRITE_EXTERNAL_STORAGE"></uses-permission>
         */
        fileTemp = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + ctx.getPackageName()+"/files/mail");
        // Creates the cache directory and any missing parents. An existing directory is left as it
        // is.
        fileTemp.mkdirs();
        Log.i(TAG, "Storage used for mail caching:" + fileTemp.length());

        // Fetched bodies are buffered as files in this directory, so it must be set before any
        // fetch runs.
        BinaryTempFileBody.setTempDirectory(fileTemp);
        
        // Maps special-use keys such as "\\inbox" and "\\allmail" to the server's folder names,
        // which can be localized.
        final HashMap<String,String> foldernames = store.getFoldersLocalized();
        
        
        Log.i(TAG, "INBOX folder is :"+foldernames.get("\\inbox") );
        inboxFolder = store.getFolder(foldernames.get("\\inbox"));
        // Both folders are opened read-only. This class only counts, lists and fetches.
        inboxFolder.open(Folder.OpenMode.READ_ONLY);
        
        Log.i(TAG, "Allmail folder is :"+foldernames.get("\\allmail") );
        allMailFolder = store.getFolder(foldernames.get("\\allmail"));
        allMailFolder.open(Folder.OpenMode.READ_ONLY);
     
    }
    
    public EmailManager(Context ctx, String accountName, String password ) throws MessagingException {
        app = ctx;
      
        /**
         * the url to connect to
         */
        store = new ImapStore("imap+ssl+://"+ accountName + ":" + password + "@" + imapAddress());
        
        /**
         * hardcoding the temp directory used to cache mail
         * 
         * You need permission adding to the manifest for this directory
         * 
         * <uses-permission
         * android:name="android.permission.WRITE_EXTERNAL_STORAGE"></uses-permission>
         */
        fileTemp = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + ctx.getPackageName()+"/files/mail");
        fileTemp.mkdirs();
        Log.i(TAG, "Storage used for mail caching:" + fileTemp.length());

        BinaryTempFileBody.setTempDirectory(fileTemp);
       
        // Unlike the token constructor, this one uses fixed folder names instead of looking them
        // up on the server.
        inboxFolder = store.getFolder("INBOX");
        inboxFolder.open(Folder.OpenMode.READ_ONLY);
        
        allMailFolder = store.getFolder("[Gmail]/All Mail");
        allMailFolder.open(Folder.OpenMode.READ_ONLY);
     
        Log.i(TAG, "................................>"+inboxFolder.getMessageCount() );
    }

    /** The IMAP server, host:port; the setting cloudprint.imap.host/port points it elsewhere. */
    private static String imapAddress() {
        return System.getProperty("cloudprint.imap.host", "imap.gmail.com") + ":" + System.getProperty("cloudprint.imap.port", "993");
    }

    /**
     * gets the email count
     * 
     * @return returns the count of emails in your inbox
     */
    public int getEmailCount() {
        // Returns 0 when the count fails, which cannot be told apart from an empty inbox.
        int emailcount=0;
        try {
            emailcount = inboxFolder.getMessageCount();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return emailcount;
    }

    /**
     * loads the inbox messages counted back from the newest one and hands
     * them to the listener
     * 
     * @param rev_start
     * @param rev_end
     * @throws MessagingException
     */
    public void loadUids( int rev_start, int rev_end, MessageRetrievalListener listener ) throws MessagingException {
        
        // Offsets count back from the newest message. With 100 messages, rev_start 0 and rev_end
        // 20 request sequence numbers 81 to 100, the 20 newest.
        messageCount = inboxFolder.getMessageCount();
        // from the back ward
        
        Log.i("tag", "FOLDER SIZE  :"+inboxFolder.getMessageCount() );
        Log.i("tag", "LOADING FROM :"+(messageCount - rev_end)  );
        Log.i("tag", "LOADING TO   :"+(messageCount - rev_start) );
        
        starttime =  System.currentTimeMillis();
                // this might take a few seconds! depending on your connections
        // A first message number below 1 (fewer messages than rev_end) starts at the oldest.
        inboxFolder.getMessages( Math.max(1, messageCount - rev_end+1), messageCount - rev_start, new Date( 0 ), listener);

    }
    
    public void loadUidsthreaded( final int rev_start, final int rev_end, final MessageRetrievalListener listener) {
        
        new Thread() {
            public void run() {
                try {
                    // Same range rule as loadUids, run on a new thread. After a MessagingException
                    // the listener is told that no messages came, so that it stops waiting.
                    messageCount = inboxFolder.getMessageCount();
                    // from the back ward
                    
                    Log.i("tag", "FOLDER SIZE  :"+inboxFolder.getMessageCount() );
                    Log.i("tag", "LOADING FROM :"+(messageCount - rev_end)  );
                    Log.i("tag", "LOADING TO   :"+(messageCount - rev_start) );
                    
                    starttime =  System.currentTimeMillis();
                            // this might take a few seconds! depending on your connections
                    // A first message number below 1 (fewer messages than rev_end) starts at the oldest.
                    inboxFolder.getMessages( Math.max(1, messageCount - rev_end+1), messageCount - rev_start, new Date( 0 ), listener);
                } catch ( MessagingException e ) {
                    e.printStackTrace();
                    listener.messagesFinished(0);
                }
            };
        }.start();
    }

    public void getThreadsFromMessagesthreaded(final Message[] messages, final MessageRetrievalListener listener ){
        // Each call starts a new thread. Only envelopes are fetched, and results reach the
        // listener on that thread; after a failure it is told that no messages came.
        new Thread() {
            public void run() {

                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.ENVELOPE);
                
                try {
                    inboxFolder.fetch(messages, fp, listener);
                } catch ( MessagingException e ) {
                    e.printStackTrace();
                    listener.messagesFinished(0);
                }
            }
        }.start();
        
    }
    
    public void getThreadsFromMessages( final Message[] messages, final MessageRetrievalListener listener ){
          
          FetchProfile fp = new FetchProfile();
          fp.add(FetchProfile.Item.ENVELOPE);
          try {
              inboxFolder.fetch(messages, fp, listener);
          } catch ( MessagingException e ) {
              e.printStackTrace();
          }
      }
    
    public Message[] getMessagesFromThreadIds (String threadId , final MessageRetrievalListener listener) throws MessagingException {
    	// Thread lookups run against All Mail, not the inbox.
    	return allMailFolder.getMessagesFromThreadIds(threadId,false, listener);
    }
    
    /**
     * fetches the bodies of the given uids from the all mail folder,
     * in batches of up to 10 messages
     * 
     * @param uidList
     * @param listener
     */
    public void fetchByIds(List<String> uidList,final MessageRetrievalListener listener) {

        // Uids are fetched in batches of at most 10. With 23 uids the batches hold 10, 10 and 3
        // messages. An empty list fetches nothing.
        int maxEmailsPerThread = uidList.size();
        Message[] messages = new Message[maxEmailsPerThread<10?maxEmailsPerThread:10];
        int messagecount = 0;
        int fetchedcount = 0;

        
        Log.i("tag","FETCHING :"+uidList.size());
        
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.BODY);
        Log.i("tag","maxEmailsPerThread :"+maxEmailsPerThread);
        
        
        for ( String st : uidList ) {
            Log.i("tag","adding :"+messagecount+" "+st);

            // Each uid becomes a message bound to All Mail. The BODY fetch below fills in its
            // content.
            messages[messagecount] = new ImapMessage( st, allMailFolder );
            messagecount++;
            fetchedcount++;
            
            // A batch is sent when 10 slots are filled or when the last uid has been added, so a
            // final partial batch is not left unsent.
            if (messagecount>=10 || fetchedcount==maxEmailsPerThread ){

                try {
                    // If one batch fails, the error is printed and the loop goes on with the next
                    // batch.
                    allMailFolder.fetch(messages, fp, listener);
                } catch ( MessagingException e ) {
                    e.printStackTrace();
                } finally {
                }
                // The next array is sized to what is left, capped at 10, so the last batch has no
                // empty slots. After 20 of 23 uids it holds 3.
                int remaining = maxEmailsPerThread - fetchedcount;
                messages = new Message[remaining<10?remaining:10];
                messagecount = 0;
            }


        }

    }

    
    public void fetchByIdsThreaded(final List<String> uidList,final MessageRetrievalListener listener) {

        new Thread() {
            public void run() {

                // Any exception escaping the batch loop is printed and ends this thread, and the
                // remaining uids are not fetched.
                try {    
                    int maxEmailsPerThread = uidList.size();
                    // Same batching as fetchByIds: at most 10 per fetch, and the last array is
                    // sized to the remainder.
                    Message[] messages = new Message[maxEmailsPerThread<10?maxEmailsPerThread:10];
                    int messagecount = 0;
                    int fetchedcount = 0;
    
                    
                    Log.i("tag","FETCHING :"+uidList.size());
                    
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.BODY);
                    Log.i("tag","maxEmailsPerThread :"+maxEmailsPerThread);
                    
                    
                    for ( String st : uidList ) {
                        Log.i("tag","adding :"+messagecount+" "+st);
    
                        messages[messagecount] = new ImapMessage( st, allMailFolder );
                        messagecount++;
                        fetchedcount++;
                        
                        if (messagecount>=10 || fetchedcount==maxEmailsPerThread ){
    
                            try {
                                allMailFolder.fetch(messages, fp, listener);
                            } catch ( MessagingException e ) {
                                e.printStackTrace();
                            } finally {
                            }
                            int remaining = maxEmailsPerThread - fetchedcount;
                            messages = new Message[remaining<10?remaining:10];
                            messagecount = 0;
                        }
    
    
                    }

                } catch (Exception e ) {
                    e.printStackTrace();
                }

            }
        }.start();
    }
    
}
