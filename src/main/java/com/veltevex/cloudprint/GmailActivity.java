/*
 * Lets a user browse their Gmail threads over IMAP ten messages at a time, open one thread, save
 * the attachment parts of its messages to external storage and send the thread to printing. Login
 * runs on a worker thread that turns the stored OAuth token and secret into an XOAUTH string and
 * opens a shared EmailManager; the UI-thread handler then starts loading the first page. Each page
 * loads in two callback rounds keyed by the status field: messages for the page range are
 * collected, then their thread ids are fetched and each message is posted to the handler, which
 * groups it into the static thread list sorted newest first. Picking a thread starts a second
 * instance of this activity with a thread id extra; that instance reads the same static list and
 * manager, fetches the thread's bodies and shows them.
 */
package com.veltevex.cloudprint;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.melletix.k9.K9;
import com.melletix.k9.activity.EmailManager;
import com.melletix.k9.activity.EmailMessage;
import com.melletix.k9.activity.ImapMessage;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.veltevex.cloudprint.adapter.EmailThread;
import com.veltevex.cloudprint.adapter.GMailAdapter;
import com.veltevex.cloudprint.adapter.GMailThreadAdapter;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.xoauth.OauthHelper;
import com.veltevex.cloudprint.xoauth.RequestTokenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the retrieval listener so EmailManager reports each message and each finished round
 * here; which branch a callback takes depends on status at the moment of the call.
 */
public class GmailActivity extends BaseActivity  implements MessageRetrievalListener{

	public static final String TAG = "cloudprint:"+GmailActivity.class.getSimpleName();
	/**
	 * Static so the thread screen, a separate instance of this activity, finds the threads the
	 * list screen built; cleanPage empties it and addMessage keeps it sorted newest first.
	 */
	private static List<EmailThread> messageThreadList = new ArrayList<EmailThread>();

	/**
	 * Shared IMAP session; null until a login on the worker thread succeeds, and reset to null
	 * each time a new login starts.
	 */
	private static EmailManager man = null;
	/**
	 * Static so onResume of any instance skips a new login once one has succeeded; the thread
	 * screen also sets it when it opens.
	 */
	public static boolean isAuth = false;

	Folder folder = null;

	/**
	 * Messages reported during the STATUS_LOADING_UIDS round for the current page, handed on as an
	 * array when that round finishes.
	 */
	private List<com.melletix.k9.mail.Message> messageList = new ArrayList<com.melletix.k9.mail.Message>();

	/**
	 * Distinct thread ids met during the thread round of the current page.
	 */
	private List<String> threadList = new ArrayList<String>();

	/**
	 * Maps a message uid to its thread id, so body callbacks, which carry only the message, can
	 * find their thread.
	 */
	private HashMap<String, String> uidToThreadIdMap = new HashMap<String, String>();

	/**
	 * Zero-based page number; page n covers positions n*pagesize up to (n+1)*pagesize, e.g. page 2
	 * is 20 to 30.
	 */
	private int index = 0;
	private int pagesize = 10;

	private ProgressDialog dialog = null;

	public static final String PREFS_NAME = "prefsname";

	public static final String GMAIL_AUTH_SERVICE = "oauth2:https://mail.google.com/";
	
	/**
	 * Phase of the loading pipeline; messageFinished and messagesFinished branch on it and
	 * setStatus maps each value to a progress title.
	 */
	public static final int STATUS_NONE      = 0;
	public static final int STATUS_LOADING_UIDS      = 1;
	public static final int STATUS_LOADING_THREADS   = 2;
	public static final int STATUS_LOADING_SUBJECTS  = 3;
	public static final int STATUS_LOADING_MESSAGE_PER_THREAD  = 4;
	public static final int STATUS_BODY  = 5;
	public static final int STATUS_LOGIN  = 6;

	/**
	 * Bundle keys for handler messages: SUBJECT, FROM, DATE, THREADID and UID travel together for
	 * one message, while REFRESH, SHOWTHREAD and THREADCOUNT request list updates.
	 */
	public static final String SUBJECT = "subject";
	public static final String FROM = "from";
	public static final String DATE = "date";
	public static final String THREADID = "threadid";
	public static final String UID = "uid";
	public static final String REFRESH = "refresh";
	public static final String SHOWTHREAD = "SHOWTHREAD";
	public static final String THREADCOUNT = "threadidcount";

	/**
	 * Present in every login result bundle, with a null value on failure, so the handler judges
	 * success by man instead of by this value.
	 */
	public static final String XOAUTH_TOKEN = "xoauthtoken";

	/**
	 * Carries the progress title; a null value closes the dialog without opening another.
	 */
	public static final String STATUSCHANGE = "statuschange";

	public  int status = STATUS_NONE;

	/**
	 * Created with the activity on the UI thread, so bundles posted by worker threads and listener
	 * callbacks are handled there; each block checks its own key, so one bundle could trigger
	 * several.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bld = msg.getData(); 
			if(bld.containsKey(SUBJECT)){
				Log.i(TAG,"SUBJECT:" + bld.getString(SUBJECT));
				Log.i(TAG,"FROM:" + bld.getString(FROM));
				Log.i(TAG,"DATE:" + bld.getLong(DATE));
				Log.i(TAG,"THREADID:" + bld.getString(GmailActivity.THREADID));
				Log.i(TAG,"UID:" + bld.getString(GmailActivity.UID));

				// Built here on the UI thread, so the thread list and its adapter are changed only
				// from this handler.
				EmailMessage mess = new EmailMessage();
				mess.setUid(bld.getString(UID));
				mess.setSubject(bld.getString(SUBJECT));
				mess.setFrom(bld.getString(FROM));
				mess.setDate(new Date( bld.getLong(DATE)));
				mess.setThreadId(bld.getString(THREADID));
				addMessage(mess);
			}
			if(bld.containsKey(REFRESH)){
				refreshList();
			}
			if(bld.containsKey(SHOWTHREAD)){
				ListView listView =( ListView)findViewById(R.id.mail_list);
				// Shows a copy of the loaded messages, so messages added later by the body
				// callback reach the view only with the next SHOWTHREAD bundle.
				listView.setAdapter(new GMailThreadAdapter(GmailActivity.this, new ArrayList<com.melletix.k9.mail.Message>(getThread(bld.getString(GmailActivity.SHOWTHREAD)).getLoadedMessages()),getCurrentAccount()));
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
			if(bld.containsKey(THREADCOUNT)){
				// Counts one more uid in an existing thread; a thread id that is not in the list
				// is ignored.
				EmailThread th= getThread(bld.getString(THREADID));
				Log.i(TAG, "Increment:"+bld.getString(THREADID)+ " "+th);
				if(th!=null){
					th.addMessageForThread(bld.getString(UID));
					Log.i(TAG, "THREAD "+bld.getString(THREADID)+" has now :"+th.getCountMessageIndicator());
					refreshList();
				}
			}
			if(bld.containsKey(XOAUTH_TOKEN)){
				String xoauthToken = bld.getString(XOAUTH_TOKEN );
				try {
					Log.i(TAG, "xoauthToken :"+(xoauthToken!=null));
					// The IMAP login ran on the worker thread; no manager means it failed. If it
					// failed or the first page load throws, the user may retry the login or close
					// the screen.
					if(man==null){
						throw new MessagingException("login failed");
					}
					Log.i(TAG, "AUTHENTICATION DONE");
					// A new login lists its first page from scratch, without threads of an earlier one.
					cleanPage();
					setStatus(STATUS_LOADING_UIDS);
					// The login load always asks for the range 0 to pagesize, whatever index
					// holds.
					man.loadUidsthreaded(0,pagesize,GmailActivity.this);
					// Set only once the load has started without throwing, so after a failure
					// onResume tries to log in again.
					isAuth = true;
				} catch (Exception e) {
					isAuth = false;
					if(dialog!=null){
						dialog.cancel();
					}
					Log.e(TAG,"Error loggin in:",e);
					AlertDialog.Builder builder = new AlertDialog.Builder(GmailActivity.this);
					builder.setMessage(getString(R.string.gmail_login_error))
					.setCancelable(true)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
							// Retrying re-reads the stored credentials and starts another worker
							// login.
							authenticateUser();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
							dialog.cancel();
							GmailActivity.this.finish();
						}
					});
					builder.create().show();
				}
			}
			if(bld.containsKey(STATUSCHANGE)){
				Log.e(TAG,"STATUSCHANGE : "+bld.getString(STATUSCHANGE));
				// The previous dialog is closed first so only one progress dialog is on screen.
				if(dialog!=null){
					dialog.cancel();
				}
				if(bld.getString(STATUSCHANGE)!=null){
					dialog = ProgressDialog.show(GmailActivity.this, bld.getString(STATUSCHANGE), getString(R.string.please_wait), true);
					dialog.show();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns off the mail library's debug and sensitive logging for this process.
		K9.DEBUG= false;
		K9.DEBUG_SENSITIVE= false;
		// An intent with a THREADID extra marks the thread screen, as started from refreshList;
		// without it the list screen is shown.
		if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().get(THREADID)!=null){
			String threadid = getIntent().getExtras().getString(THREADID);
			Log.i(TAG,"threadid TO START :"+threadid);
			// The id must be a decimal long, which Long.valueOf otherwise rejects with
			// NumberFormatException, and its thread must already be in the static list built by
			// the list screen.
			setViewThreadScreen(threadid);
			Log.i(TAG,"HEX THREADID:"+new String(longToHex(Long.valueOf(threadid))));
			// The thread screen reuses the list screen's login, so it marks the session as
			// authenticated.
			isAuth = true;

		}else{				
			setScreenMail();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows the app name, which updateAccountName then replaces when an account is stored.
		getSupportActionBar().setSubtitle(getString(R.string.gmail_appname));
		updateAccountName();
		return super.onCreateOptionsMenu(menu);
	}

	private void updateAccountName(){
		// The account name stored under gmailaccount is also the prefix of that account's token
		// and secret keys.
		final SharedPreferences pref = getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
		final String account = pref.getString("gmailaccount", null);

		if(account!=null){
			getSupportActionBar().setSubtitle("Logged as :"+account);
		}
	}

	/**
	 * Runs the login off the UI thread and posts exactly one XOAUTH_TOKEN bundle from finally, so
	 * the handler runs its success or failure branch in every case.
	 */
	private void createXoauthToken(final String token,final String secret,final String account){
		Log.i(TAG, "starting to create the xoauth Token");
		setStatus(STATUS_LOGIN);
		Thread th = new Thread(){

			@Override
			public void run() {
				Message mess = new Message();
				Bundle bld = new Bundle();
				try {
					bld.putString(XOAUTH_TOKEN, null);
					// Cleared first so any failure below, or a missing argument, reaches the
					// handler as man == null.
					man = null;
					if(token!=null && secret!=null && account!=null){
						final OauthHelper helper = RequestTokenActivity.getOauthHelperInstance();
						helper.setToken(token, secret );
						// Builds the signed XOAUTH string for the account from the stored token
						// and secret.
						bld.putString(XOAUTH_TOKEN, helper.buildXOAuth(account));
						// Connects and logs in to the IMAP server here, off the UI thread.
						man = new EmailManager(getApplicationContext(),bld.getString(XOAUTH_TOKEN));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If buildXOAuth or the EmailManager constructor threw, man was never assigned
					// and stays null.
					bld.putString(XOAUTH_TOKEN, null);
				} finally{
					Log.i(TAG, "done to create the xoauth Token");					
					mess.setData(bld);
					handler.sendMessage(mess);
				}
			}
		};
		th.start();
		Log.i(TAG, "starting to create the xoauth Token thread release..");
	}
	
	/**
	 * Runs after onCreate and on each return to the screen; the list screen logs in again unless a
	 * token and secret are stored and a login has already succeeded.
	 */
	protected void onResume() {
		super.onResume();
		if(getIntent().getExtras()!=null && getIntent().getExtras().get(THREADID)!=null){
			// The thread screen keeps its own layout.
			return;
		}

		final SharedPreferences pref = getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
		final String account = pref.getString("gmailaccount", null);

		// Keys are the account name followed by a suffix; a null account gives the key
		// nulloauth_token.
		String token =pref.getString(account+"oauth_token", null);
		String secret=pref.getString(account+"oauth_token_secret", null);

		Log.i(TAG, "onResumetoken :"+(token!=null));
		Log.i(TAG, "onResumesecret:"+(secret!=null));
		Log.i(TAG, "onResumeisAuth:"+isAuth);

		if(token!=null && secret!=null && isAuth){
			Log.i(TAG, "setScreenMail()");
			setScreenMail();
		}else{
			Log.i(TAG, "Authenticating !");
			authenticateUser();
		}
	}

	/**
	 * Logs in with the stored credentials, or opens RequestTokenActivity to obtain them when the
	 * account, token or secret is missing.
	 */
	private void authenticateUser() {
		try {
			// Shows the login progress title before either path starts.
			setStatus(STATUS_LOGIN);
			SharedPreferences pref = getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
			final String account = pref.getString("gmailaccount", null);

			String token =pref.getString(account+"oauth_token", null);
			String secret=pref.getString(account+"oauth_token_secret", null);

			Log.i(TAG, "account  :"+account);
			Log.i(TAG, "loaded token :"+(token!=null));
			Log.i(TAG, "loaded secret:"+(secret!=null));

			if(token!=null && secret!=null && account!=null){
				createXoauthToken(token, secret, account);
			}else{
				startActivity(new Intent(getApplicationContext(), RequestTokenActivity.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs the list layout and paging buttons, then shows whatever threads the static list
	 * already holds.
	 */
	private void setScreenMail(){

		setContentView(R.layout.gmail);
		updateAccountName();
		Button nextButton = (Button)findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Example: from page 0, next loads positions 10 to 20; the list is emptied first
				// so the new page's threads do not mix with the old.
				index ++;
				cleanPage();
				setStatus(STATUS_LOADING_UIDS);
				man.loadUidsthreaded(index*pagesize,(index+1)*pagesize,GmailActivity.this);
			}
		});
		Button backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The first page has no page before it; back there loads it again.
				index = Math.max(0, index-1);
				cleanPage();
				setStatus(STATUS_LOADING_UIDS);
				man.loadUidsthreaded(index*pagesize,(index+1)*pagesize,GmailActivity.this);

			}
		});

		refreshList();

	}

	/**
	 * The print button hands the thread's hex id and subject to PrintingActivity, and a worker
	 * thread fetches the bodies, which messageFinished adds to the thread and shows through
	 * SHOWTHREAD.
	 */
	private void setViewThreadScreen(String threadid){
		// Example: id 255 becomes 00000000000000ff, the form passed to PrintingActivity.
		final String hexThreadid = new String(longToHex(Long.valueOf(threadid)));
		setContentView(R.layout.gmail_message_thread);

		Button configButton = (Button)findViewById(R.id.cancel);
		configButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				GmailActivity.this.finish();
			}
		});
		// Looked up in the static list, so the thread must have been grouped by the list screen in
		// this process.
		EmailThread thread  = getThread(threadid);
		final String subject = thread.getSubjectThread();
		Button printthreadButton = (Button)findViewById(R.id.printthread);
		printthreadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GmailActivity.this,PrintingActivity.class);
				Bundle bld = new Bundle();
				bld.putString("threadfromgmail", hexThreadid);
				bld.putString("filenamefromapp", subject);
				bld.putInt   (ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_GMAIL_THREAD);
				intent.putExtras(bld);
				startActivity(intent);
			}
		});



		Log.i(TAG,"______________________________________________________________________________________");
		Log.i(TAG,"loading messages for thread:"+thread.getThreadid());

		// The messages are looked up on the IMAP server off the UI thread.
		new Thread(){
			@Override
			public void run() {
				// Uids normally come from the list screen's grouping; only a thread with none is
				// looked up on the server by its thread id.
				if(thread.getMessageuidlist().size()==0){
					try {
						com.melletix.k9.mail.Message[]messages = man.getMessagesFromThreadIds(thread.getThreadid(), GmailActivity.this);
						for(com.melletix.k9.mail.Message message:messages){
							// Recorded so the body callbacks for these uids find this thread.
							uidToThreadIdMap.put(message.getUid(), thread.getThreadid());
							thread.addMessageForThread(message.getUid());
						}
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}

				// Nothing to show when the lookup failed or found no message of the thread.
				if(thread.getMessageuidlist().isEmpty()){
					return;
				}
				String uid = thread.getMessageuidlist().get(0);
				Log.i("tag11",uid+" is from threadid:"+uidToThreadIdMap.get(thread.getMessageuidlist().get(0)));

				// Every uid is mapped, also when the thread is opened again, and its bodies load anew.
				for(String messageUid:thread.getMessageuidlist()){
					uidToThreadIdMap.put(messageUid, thread.getThreadid());
				}
				thread.getLoadedMessages().clear();
				// Set before the fetch so messageFinished treats each result as a body; setStatus
				// posts through the handler, so the dialog itself changes on the UI thread.
				setStatus(STATUS_BODY);
				man.fetchByIdsThreaded(thread.getMessageuidlist(),GmailActivity.this);
			}
		}.start();
	}



	/**
	 * Empties the page's data and shows an empty list; item clicks do nothing until refreshList
	 * installs the listener that opens a thread.
	 */
	public void cleanPage(){

		ListView listView =( ListView)findViewById(R.id.mail_list);
		messageThreadList.clear();
		messageList.clear();
		threadList.clear();
		listView.setAdapter(new GMailAdapter(getApplicationContext(), messageThreadList));
		((GMailAdapter)listView.getAdapter()).notifyDataSetChanged();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index,
					long arg3) {



			}
		});
	}

	/**
	 * Linear search of the static list by id; returns null for a null id or no match, so callers
	 * have to check the result.
	 */
	private EmailThread getThread(String threadid){
		Log.i(TAG, "Loking for thread:"+threadid);
		if(threadid!=null){
			for(EmailThread th:messageThreadList){
				if(th!=null && th.getThreadid().equals(threadid)){
					return th;
				}
			}
		}
		return null;
	}

	/**
	 * Orders threads newest first by the date of their first message; e.g. dates 200 and 100 give
	 * -1, so the thread dated 200 comes first, and a null thread on the left sorts first.
	 */
	class EmailMessageComparator implements Comparator<EmailThread>{
		@Override
		public int compare(EmailThread lhs, EmailThread rhs) {
			if(lhs == null){
				return -1;
			}
			if(rhs == null){
				return 1;
			}

			if(lhs.getDateOfFirstMessage().getTime() > rhs.getDateOfFirstMessage().getTime()){
				return -1;
			}
			return lhs.getDateOfFirstMessage().getTime() < rhs.getDateOfFirstMessage().getTime() ? 1 : 0;
		}
	}

	/**
	 * Removes the matching thread and appends the given one; returning right after remove keeps
	 * the for-each from stepping on the changed list, which could throw
	 * ConcurrentModificationException. A null id always appends.
	 */
	private void replaceOrAddThread(String threadid,EmailThread thread){
		Log.i(TAG,"Loking for thread:"+threadid + " size:"+messageThreadList.size());

		if(threadid!=null){
			for(EmailThread th:messageThreadList){
				if(th!=null && th.getThreadid().equals(threadid)){
					messageThreadList.remove(th);
					messageThreadList.add(thread);
					return;
				}
			}
			messageThreadList.add(thread);
		}else{
			messageThreadList.add(thread);
		}
	}

	/**
	 * Adds the message to its thread, creating the thread when its id is new, then re-sorts and
	 * redraws; messages with a null thread id each get a thread of their own, since getThread
	 * never matches null.
	 */
	public void addMessage(EmailMessage message){
		EmailThread thread = getThread(message.getThreadId());
		EmailThread thread1 = null;
		if(thread == null){
			thread1 = new EmailThread();
			thread1.setThreadid(message.getThreadId());
		}else{
			thread1=getThread(message.getThreadId());
		}
		thread1.addMessage(message);
		// For an existing thread this removes and re-appends the same object, and the sort below
		// puts it back in place.
		replaceOrAddThread(message.getThreadId(),thread1);
		// Sorting after every message keeps the list newest first while messages arrive one at a
		// time.
		Collections.sort(messageThreadList,new EmailMessageComparator());


		Log.i(TAG,"Messagesfor thread :"+thread1.getSubjectThread()+" = "+thread1.getMessagesInThread()+" threadid:"+thread1.getThreadid());

		refreshList();
	}

	/**
	 * Binds a new adapter over the static list each time, so the view shows the list's current
	 * order and size.
	 */
	public void refreshList(){
		Log.i(TAG,"refreshList with n of messages: :"+messageThreadList.size());

		ListView listView =( ListView)findViewById(R.id.mail_list);
		listView.setAdapter(new GMailAdapter(getApplicationContext(), messageThreadList));
		((GMailAdapter)listView.getAdapter()).notifyDataSetChanged();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index,
					long arg3) {
				EmailThread thread = messageThreadList.get(index);
				// Opens a new instance of this activity in thread mode, which finds the thread in
				// the static list by the id passed here.
				Intent intent = new Intent(GmailActivity.this,GmailActivity.class);
				Bundle bld = new Bundle();
				Log.i(TAG,"loading messages for thread:"+thread.getThreadid());
				bld.putString(THREADID, thread.getThreadid());
				intent.putExtras(bld);
				startActivity(intent);
			}
		});

	}

	/**
	 * Returns the first account of type com.google whose name equals the given one exactly, or
	 * null for a null name or no match.
	 */
	public static Account getGoogleAccountByName(Context context, final String name) {
		if(name==null){
			return null;
		}
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			if (account.type.equals("com.google") && name.equals(account.name) ) {
				return account;
			}
		}
		return null;
	}

	@Override
	public void messageStarted(String uid, int number, int ofTotal) {
		Log.i(TAG,"messageStarted number:"+number+" oftotal:"+ofTotal+" status :"+getStatus());
	}

	/**
	 * In the uid round it only collects messages; in the thread round it posts each message's
	 * fields to the handler; in the body round it adds the message to its thread, asks the handler
	 * to show the thread and writes attachment parts to files.
	 */
	@Override
	public void messageFinished(com.melletix.k9.mail.Message message, int number, int ofTotal) {
		Log.i(TAG,"messageFinished:"+message.getSubject()+" number:"+number+" oftotal:"+ofTotal+" status :"+getStatus());

		if(getStatus()==STATUS_LOADING_UIDS){
			messageList.add(message);
			Log.i(TAG,"Done "+message.getUid()+" total :"+messageList.size());
		}else if(getStatus() == STATUS_LOADING_THREADS){
			try {
				Log.i("tag11","subject:"+message.getSubject()+" has attach:"+message.getMimeType().equals("multipart/mixed"));
				Message mess = new Message();
				Bundle bld = new Bundle();
				bld.putString(GmailActivity.SUBJECT,message.getSubject());
				// Only the first sender is kept, so getFrom must hold at least one address.
				bld.putString(GmailActivity.FROM, message.getFrom()[0].getAddress());
				bld.putLong(GmailActivity.DATE, message.getInternalDate().getTime());
				// The cast requires every message in this round to be an ImapMessage.
				bld.putString(GmailActivity.THREADID, ((ImapMessage)message).getThreadid());
				bld.putString(GmailActivity.UID, message.getUid());
				Log.i("tag", "Threadid:"+((ImapMessage)message).getThreadid());
				if(((ImapMessage)message).getThreadid()!=null){
					// Keeps each thread id once.
					if(!threadList.contains(((ImapMessage)message).getThreadid())){
						threadList.add(((ImapMessage)message).getThreadid());
					}
					Log.i(TAG,"ADDING "+message.getUid()+" to "+((ImapMessage)message).getThreadid() +" to thread list");
				}
				mess.setData(bld);
				handler.sendMessage(mess);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}else if(getStatus() == STATUS_LOADING_MESSAGE_PER_THREAD ){
			Log.i("tag11","STATUS_LOADING_MESSAGE_PER_THREAD");
		}else if(getStatus() == STATUS_BODY ){
			Log.i("tag11","body donesubject:"+message.getSubject()+" has attach:");
			Log.i("tag11","uid:"+message.getUid());
			Log.i("tag11","keys:"+uidToThreadIdMap.keySet());
			Log.i("tag11","threadid:"+uidToThreadIdMap.get(message.getUid()));

			// The uid map filled in setViewThreadScreen leads from the message to its thread; an
			// unmapped uid finds no thread, so nothing is added.
			EmailThread thread =getThread(uidToThreadIdMap.get(message.getUid()));
			if(thread!=null){
				thread.addLoadedMesssage(message);
			}
			Message mess = new Message();
			Bundle bld = new Bundle();
			bld.putString(GmailActivity.SHOWTHREAD, uidToThreadIdMap.get(message.getUid()) );
			mess.setData(bld);
			handler.sendMessage(mess);
			try {
				Log.i("tag","uid"+message.getUid());
				Log.i("tag","subject:"+message.getSubject());
				Log.i("tag","getContentId:"+message.getContentId());
				Log.i("tag","getDisposition:"+message.getDisposition());
				Log.i("tag","getMimeType:"+message.getMimeType());
				Log.i("tag","getSize:"+message.getSize());
				// Only multipart/mixed messages are searched for attachments, which go to a done
				// folder at the root of external storage.
				if(message.getMimeType().equals("multipart/mixed")){

					File file = new File(Environment.getExternalStorageDirectory()+"/done");
					// mkdirs creates the folder when missing and leaves an existing one alone.
					file.mkdirs();
					
					if (message.getBody() instanceof MimeMultipart) {
						Log.i("tag","subject:"+message.getSubject());

						MimeMultipart mp = (MimeMultipart)message.getBody();
						for(int i=0;i<mp.getCount();i++){
							Part part =mp.getBodyPart(i);
							// By MIME convention alternative parts hold the text and HTML versions
							// of the body and are skipped; every other part is written as a file.
							if (part.getContentType().contains("multipart/alternative")) {

								Log.i("tag","part type:"+part.getContentType());
							} else {

							    Log.i("tag","-------------------------------------contenttype-->:"+part.getContentType());
						        Log.i("tag","-------------------------------------------size--->:"+part.getSize());
						        Log.i("tag","------------------------------------getMimeType--->:"+part.getMimeType());
						        Log.i("tag","-----------------------------------getContentId--->:"+part.getContentId()); 
						        Log.i("tag","-------------------------------------------name--->:"+part.getHeader("name"));

						        // The uid is the file name unless the content type names one.
						        String name = message.getUid();
						        
						        String typeStr = part.getContentType();
						        // Get the name
						        if (typeStr.contains("name")) {
						            // Example: a content type of application/pdf;
						            // name="report.pdf" yields report.pdf once the text after
						            // name= is taken and the quotes are removed.
						            int index = typeStr.indexOf("name=");
						            name = typeStr.substring(index + 5);
						            name = name.replace("\"", "");
						            // keep only the last path segment so the file stays in the target folder
						            name = new File(name).getName();
						        }
						        Log.i("tag","-------------------------------------------name2--->:"+name);
						        
						        InputStream in = part.getBody().getInputStream();
					            byte[] tmp = new byte[2048];
					            int len;
					            try {
					            	File outputFile = new File(file.getPath()+"/"+name);
					            	FileOutputStream fileout = new FileOutputStream(outputFile);

					                // Copies in 2048-byte chunks; read returns -1 at end of stream
					                // and may fill less than the buffer, so only len bytes are
					                // written each time.
					                while ((len = in.read(tmp)) != -1) {  
					                    fileout.write(tmp, 0, len); 
					                }
				                    Log.i("tag", "File size:"+outputFile.length());
				                    fileout.close();
					            } catch (IOException e) {
					                e.printStackTrace();
					            }        
							}
						}


					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After the uid round it hands the collected messages on for their thread ids and switches to
	 * the thread round; any other round ends the pipeline with STATUS_NONE, which closes the
	 * progress dialog.
	 */
	@Override
	public void messagesFinished(int total) {
		Log.i(TAG,"messagesFinished:"+total+" status:"+getStatus());

		if(getStatus()==STATUS_LOADING_UIDS){
			Log.i(TAG,"done loading.. found uids:"+messageList.size());
			com.melletix.k9.mail.Message[] messages = new com.melletix.k9.mail.Message[messageList.size()];
			for(int i=0;i<messageList.size();i++){
				messages[i] = messageList.get(i);
			}
			// Set before the call so the callbacks of the thread round take the thread branch.
			setStatus(STATUS_LOADING_THREADS);
			man.getThreadsFromMessagesthreaded(messages,this);

		}else{
			setStatus(STATUS_NONE);
			Log.i(TAG,"done loading... THREADS:"+threadList.size());
		}
	}

	/**
	 * Stores the phase and posts its title to the handler, so the progress dialog changes on the
	 * UI thread whichever thread calls this; STATUS_NONE posts null and only closes the dialog.
	 */
	private void setStatus(int status){
		Log.i(TAG,"Changing status from:"+this.status + " to "+status);
		this.status = status;
		String message=null;
		switch(this.status ) {
		case STATUS_NONE: {
			message = null;
			break;
		}
		case STATUS_LOADING_UIDS: {
			message = "Loading messages ids";
			break;
		}
		case STATUS_LOADING_THREADS: {
			message = "Loading threads of messages";
			break;
		}
		case STATUS_LOADING_SUBJECTS: {
			message = "Loading message subjects";
			break;
		}
		case STATUS_LOADING_MESSAGE_PER_THREAD: {
			message = "Loading all messages per threads";
			break;
		}
		case STATUS_BODY: {
			message = "Loading messsage Bodies";
			break;
		}
		case STATUS_LOGIN: {
			message = "lOGIN IN..";
			break;
		}
		default: {
			message = "waiting...,";
			break;
		}
		}
		Message mess = new Message();
		Bundle bld = new Bundle();
		bld.putString(GmailActivity.STATUSCHANGE, message );
		mess.setData(bld);
		handler.sendMessage(mess);
	}

	private int getStatus(){
		return status;
	}

	// Renders the value as 16 lowercase hex digit characters.
	public static byte[] longToHex( long value ) {
	    value= value & 0xFFFFFFFFFFFFFFFFL;
	    long v=value; 
	    byte[] bytes=new byte[2*8];
	    Arrays.fill(bytes,0,bytes.length,(byte)0);

	    // Each pass takes the top byte, writes its high nibble then its low nibble and shifts the
	    // next byte up; e.g. 0x1234 gives 0000000000001234.
	    for( int i=0; i<bytes.length; i+=2 ){
	      byte b=(byte)((v & 0xff00000000000000L)>>56);
	      byte hex1=(byte)(b & 0x0f);
	      // The byte is signed, so the shift can bring in sign bits; the 0x0f mask keeps only the
	      // nibble, e.g. byte 0xab gives a high and b low.
	      byte hex2=(byte)((b>>4) & 0x0f);
	      // Values 0 to 9 become the characters 0 to 9, and 10 to 15 become a to f.
	      hex1 += (hex1>9)?('a'-10):'0';
	      hex2 += (hex2>9)?('a'-10):'0';
	      bytes[i]=(byte)(hex2 & 0xff);
	      bytes[i+1]=(byte)(hex1 & 0xff);
	      v<<=8;
	    }         
	    return bytes;
	  }

	/**
	 * Removes the stored account and its account-prefixed token and secret; does nothing when no
	 * account is stored.
	 */
	private void clearCredentials(){
		SharedPreferences settings = getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
		final String account = settings.getString("gmailaccount", null);

		if(account!=null){
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("gmailaccount");
			editor.remove(account+"oauth_token");
			editor.remove(account+"oauth_token_secret");	
			editor.commit();
		}
	}

	/**
	 * Reads token and secret under keys without an account prefix, unlike onResume and
	 * authenticateUser; true only when both exist.
	 */
	private boolean isOAuthSuccessful() {
		final SharedPreferences settings = getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
		String token =settings.getString("oauth_token", null);
		String secret =settings.getString("oauth_token_secret", null);
		Log.i(TAG,"token :"+(token!=null));
		Log.i(TAG,"secret:"+(secret!=null));

		return (token != null && secret !=null);
	}
	
	/**
	 * Returns the stored account name or null; the thread adapter receives it in the SHOWTHREAD
	 * branch.
	 */
	private String getCurrentAccount() {
		final SharedPreferences settings = getSharedPreferences("simplecloudprint", Context.MODE_PRIVATE);
		String token =settings.getString("oauth_token", null);
		return settings.getString("gmailaccount", null);
	}

	/**
	 * Requests an OAuth2 mail token from AccountManager for one fixed Google account, whose lookup
	 * yields null when that account is not on the device; the callback only logs the token's
	 * length.
	 */
	private void doLogin(){
		Log.e(TAG,"Not logged in, doing it now!");
		AccountManager accountManager = AccountManager.get(getApplicationContext());
		AccountManagerCallback<Bundle> myCallback = new AccountManagerCallback<Bundle>() {

			@Override
			public void run(AccountManagerFuture<Bundle> future)
			{
				try {
					// getResult blocks until the request completes and throws on failure, which
					// the catch below logs.
					String authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					Log.i(TAG,"----------------------Token "+GMAIL_AUTH_SERVICE+" len:"+(authToken!=null ? authToken.length() : 0));
				} catch (Exception e) {
					Log.e(TAG,"---------------------Error in get auth token ",e);
				}
			}
		};
		accountManager.getAuthToken(getGoogleAccountByName(this ,"someone@account.example"), GMAIL_AUTH_SERVICE, null , this, myCallback, null);
	}
	
}
