/*
 * Lets the user print a web page or a file shared with the app. onCreate routes the incoming
 * share: rich or HTML text goes to ClipboardActivity, direct .jpg/.png/.pdf links are downloaded
 * on a worker thread, and other text is split into links by setChooseScreen; with no extras a
 * browser screen opens. A chosen link is checked for reachability by VerifyWebpageExistsTask, then
 * setPrintTypeScreen offers PDF conversion, direct URL printing or loading the page into an in-app
 * WebView. Worker threads post their results to the shared handler, which stores printing info and
 * starts PrintingActivity. In the WebView, pageDownloaded is set when the page finishes or a
 * 15-second WebViewTimeOut ends, and it enables the Print item, which captures the page as a JPEG
 * in the cache dir.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.cloudprint.adapter.UrlTextAdapter;
import com.veltevex.cloudprint.adapter.WebpagePrintTypeAdapter;
import com.veltevex.cloudprint.manager.PDFManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.SharedItem;
import com.veltevex.cloudprint.utils.Utilities;
import com.veltevex.cloudprint.utils.WebPagePrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebPagePrintingActivity extends BaseActivity{
	public static final String TAG = "cloudprint:"+WebPagePrintingActivity.class.getSimpleName();
	/**
	 * Bundle keys carrying the result path and file name from worker threads to the handler.
	 */
	private static String PATH ="convertedpdfpath";
	private static String NAME ="convertedpdfname";
	private static String ENDlOADING ="endloading";
	/**
	 * Progress dialog for PDF conversion, shown by createPdf and cancelled by the handler once a
	 * result arrives.
	 */
	private ProgressDialog loadingDialog = null;
	/**
	 * Decides whether the Print menu item exists; finishedLoadingPage sets it and the Go button
	 * clears it.
	 */
	private boolean pageDownloaded = false;
	/**
	 * Shared progress dialog built in onCreate and reused by VerifyWebpageExistsTask, so it must
	 * exist before any task runs.
	 */
	private ProgressDialog dialog = null;
	/**
	 * JPEG capture of the page; it is set only when compression succeeded, so a null value means
	 * no usable capture yet.
	 */
	private File imageFile = null;
	/**
	 * The running timeout task; startWebViewTimeOut replaces it and the Print action cancels it.
	 */
	private WebViewTimeOut webViewTimeout = null;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before any branch so that VerifyWebpageExistsTask, started from setChooseScreen,
		// always finds it.
		dialog = new ProgressDialog(this);
		dialog.setTitle(getString(R.string.please_wait));
		dialog.setMessage(getString(R.string.loading_printers));
		dialog.setIndeterminate(true);
		
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().size() > 0){
			Bundle extras = getIntent().getExtras();
			String subject = extras.getString(Intent.EXTRA_SUBJECT);
			try{
				Object obj = extras.get(Intent.EXTRA_TEXT);
				// Spanned text, or an HTML extra from any caller other than the Currents package,
				// is handed to ClipboardActivity; for example EXTRA_HTML_TEXT with no
				// calling-package extra goes there, but the same extra from Currents falls through
				// to plain-text handling.
				if(obj instanceof SpannableString ||(extras.containsKey(Intent.EXTRA_HTML_TEXT)  && (!extras.containsKey("android.support.v4.app.EXTRA_CALLING_PACKAGE") || !"com.google.android.apps.currents".equals(extras.getString("android.support.v4.app.EXTRA_CALLING_PACKAGE"))))){
					Log.i(TAG, "HTML message spanabble or extra_html");
					Intent i = new Intent(this, ClipboardActivity.class);
					i.putExtras(getIntent().getExtras());
					startActivity(i);
					// Finishing keeps this activity out of the back stack once the clipboard
					// screen owns the share.
					finish();
				}else{
					String text = extras.getString(Intent.EXTRA_TEXT);
					Log.i(TAG, "HTML message normal: ");
					if(text!=null && text.startsWith("http") && (text.toLowerCase().endsWith(".jpg") || text.toLowerCase().endsWith(".png") || text.toLowerCase().endsWith(".pdf"))){
						Utilities.getNameFromUrl(text);
						downloadFile(text);
					}
					else{
						setChooseScreen(subject,text);
					}
				}
			}catch(Exception e){
				// Failures here are only logged; this catch sets no screen.
				Log.i(TAG, "Error reading text shared with app "+e);
			}
		}else{	
			// With no shared data the activity opens as a plain browser on a start page.
			setWebViewScreen("http://www.google.com");
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setSubtitle(getString(R.string.web_pages));
		// Item id 1 cancels; ids are matched in onOptionsItemSelected.
		menu.add(1, 1, 0, getString(R.string.cancel)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The menu is rebuilt by supportInvalidateOptionsMenu, so Print appears only after a load
		// finishes or times out.
		if(pageDownloaded){
			menu.add(2, 2, 0, getString(R.string.print)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) { 
            finish();
            return true;
        }else if (item.getItemId() == 2) { 
        	WebView wv = (WebView) findViewById(R.id.webview);
        	// The page is captured until a capture is saved; later taps reuse the same imageFile.
        	if(imageFile == null && wv != null){
        		saveWebviewAsPicture(wv);
        	}
        	if(imageFile != null){
        		// cancel(false) does not interrupt the sleeping loop, but a cancelled AsyncTask
        		// runs onCancelled instead of onPostExecute, so finishedLoadingPage is not called
        		// again.
        		if(webViewTimeout != null){
        			Log.i(TAG, "Caled cancel");
        			webViewTimeout.cancel(false);
        		}
        		finish();
        		Intent i = new Intent(this, PrintingActivity.class);
                Bundle e = new Bundle();
                // PrintingActivity reads the captured image path under "filefromapp" together with
                // the webpage print type.
                e.putString("filefromapp", imageFile.getAbsolutePath());
    	  		e.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_WEBPAGE);
    	  		i.putExtras(e);
        		startActivity(i);
        	}else{
        		Toast.makeText(this, "Webpage not loaded yet", Toast.LENGTH_SHORT).show();
        	}
            
        }
		return false;
	}
	
	
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may touch views and dialogs; createPdf and downloadFile post their results
	 * here.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Both senders always put the PATH key, even on failure with a null value, so every
			// result reaches this branch.
			if(bundle.containsKey(WebPagePrintingActivity.PATH)){
				Log.i(TAG, "Activity handler message "+WebPagePrintingActivity.PATH);
				String path = bundle.getString(WebPagePrintingActivity.PATH);
				String name = bundle.getString(WebPagePrintingActivity.NAME);
				// downloadFile sends no NAME, so downloads are named "webpage_" plus the current
				// date string.
				if(name == null)
					name = "webpage_"+Utilities.getStringDate();
				if(path != null){
					// Printing info is stored before PrintingActivity starts so the next screen
					// can read the file and its name.
					CurrentPreferencesUtils.setPrintingInfo(path, name, true, false, false, ItemToPrint.TYPE_WEBPAGE,null, WebPagePrintingActivity.this);
					WebPagePrintingActivity.this.finish();
					Intent i = new Intent(WebPagePrintingActivity.this, PrintingActivity.class);
	  				Bundle e = new Bundle();
	  				e.putString("filefromapp", path);
	  				e.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_WEBPAGE);
	  				i.putExtras(e);
	  				startActivity(i);		
	  			}else{
	  				AlertDialog.Builder builder = new AlertDialog.Builder(WebPagePrintingActivity.this);
	  				builder.setMessage(WebPagePrintingActivity.this.getString(R.string.error_converting_to_pdf))
	  				       .setTitle(R.string.error)
	  				       .setCancelable(false)
	  				       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	  				           public void onClick(DialogInterface dialog, int id) {
	  				                dialog.cancel();
	  				                WebPagePrintingActivity.this.finish();
	  				           }
	  				       });
	  				try{
	  					AlertDialog alert = builder.create();
	  					alert.show();
	  				}catch(WindowManager.BadTokenException e){
	  					Log.i(TAG, "Not showing window since act is off");
	  				}
	  			}
				// This is the conversion dialog field; downloadFile keeps its own local dialog and
				// cancels it itself.
				if(WebPagePrintingActivity.this.loadingDialog != null){
					try{
						WebPagePrintingActivity.this.loadingDialog.cancel();
		  			}catch(Exception e){
		  				Log.i(TAG, "Dialog closed when act is down");
		  			}
				}
			}
		}
	};
	
	
	
	

	
	/**
	 * Shows a progress dialog, converts on a new thread so network work stays off the UI thread,
	 * and posts the result to the handler. service only chooses the name shown in the dialog;
	 * conversion always goes through getPdfMyUrlLink.
	 */
	private void createPdf(int service, final String url, final String filename){
		loadingDialog = ProgressDialog.show(WebPagePrintingActivity.this, "",getString(R.string.converting_to_pdf_using)+" "+PDFManager.getServiceNameByid(service), true);
		loadingDialog.show();
		Thread t = new Thread(){
        public void run() {
        	Message msg = new Message();
        	Bundle b = new Bundle();
        	try{
	        	String path = PDFManager.getPdfMyUrlLink(url, WebPagePrintingActivity.this);
	        	b.putString(WebPagePrintingActivity.PATH, path);
				b.putString(WebPagePrintingActivity.NAME, filename);
        	}catch(Exception e){
        	 	e.printStackTrace();
        		// Null values make the handler show the conversion error dialog.
        		b.putString(WebPagePrintingActivity.PATH, null);
				b.putString(WebPagePrintingActivity.NAME, null);
        	}
        	msg.setData(b);
        	handler.sendMessage(msg);
		}};
 		t.start();
 	}
	
	/**
	 * Checks off the UI thread whether the link can be reached; the result decides whether
	 * setPrintTypeScreen lists print options or shows the not-authorized dialog.
	 */
	private class VerifyWebpageExistsTask extends AsyncTask<Void, Void, Boolean>{
		private String url = null;
		private String name = null;
		public VerifyWebpageExistsTask(String url, String name){
			this.url = url;
			this.name = name;
		}
		@Override
		protected void onPreExecute() {
			Log.i(TAG, "Starting to ProcessingPrinterShareInvite");
			dialog.setTitle(R.string.please_wait);
			// Reuses the shared dialog from onCreate with a new message.
			dialog.setMessage(getString(R.string.pref_advancedwebpagecachingprinttitle));
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(dialog != null){
    			// Cancelling can throw when the window has been detached, so it is only logged.
    			try{
    				dialog.cancel();
    			}catch(Exception e){
    				Log.i(TAG, "window not attacched error", e);
    			}
			}
			// name and url are passed in the order setPrintTypeScreen expects: name, then path.
			setPrintTypeScreen(name,url, result);
			super.onPostExecute(result);
		}
		@Override
		protected Boolean doInBackground(Void... p) {
			return Utilities.isWebPageAccessible(url);
		}
	}
	/**
	 * Utilities.pullLinks splits subject and text into SharedItems; a single item is acted on at
	 * once, and several are listed for the user to pick.
	 */
	public void setChooseScreen(final String subject, final String text){
		Log.i(TAG, "setChooseScreen");
		final ArrayList<SharedItem> printOptions = Utilities.pullLinks(subject,text);
		setContentView(R.layout.url_link_list);
		getSupportActionBar().setSubtitle(R.string.click_correct_option);
		// With exactly one option the list is skipped.
		if(printOptions == null || printOptions.size() == 1){
			SharedItem item = printOptions.get(0);
			// type 1 is a web link, anything else is handled as plain text
			if(1 == item.getType()){
				new VerifyWebpageExistsTask(item.getFullText(), item.getName()).execute();
			}else{
				// Non-link items go to ClipboardActivity as initial text, and this activity
				// finishes.
				Intent i = new Intent(this, ClipboardActivity.class);
				Bundle extras = new Bundle();
				extras.putString("initialclipboardtext", item.getFullText());
				i.putExtras(extras);
				startActivity(i);
				this.finish();
			}
		}else{
			ListView lv = (ListView)findViewById(R.id.select_sms);
			lv.setAdapter(new UrlTextAdapter(WebPagePrintingActivity.this,printOptions));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					SharedItem item = printOptions.get(position);
					if(1 == item.getType()){
						new VerifyWebpageExistsTask(item.getFullText(), item.getName()).execute();
					}else{
						Intent i = new Intent(WebPagePrintingActivity.this, ClipboardActivity.class);
						Bundle extras = new Bundle();
						extras.putString("initialclipboardtext", item.getFullText());
						i.putExtras(extras);
						startActivity(i);
						WebPagePrintingActivity.this.finish();
					}
					
					// The item has already been dispatched above; this only logs the choice.
					Log.i(TAG, "Position is "+position+" item:"+item.getTextrepresentation());
				}
			});
		}
	}
	
	
	/**
	 * With authorized true it lists three print methods; otherwise it warns that the page cannot
	 * be reached and still offers to open it in the WebView.
	 */
	public void setPrintTypeScreen(final String name, final String path, boolean authorized){
		Log.i(TAG, "Showing view setPrintTypeScreen");
			setContentView(R.layout.webpageprinttypelist);
			
			if(authorized){
				getSupportActionBar().setSubtitle(R.string.choose_how_to_print_webpage);
				// Items are added in the order download-then-print, PDF conversion, direct print;
				// a clicked position indexes this list.
				final List<WebPagePrintService> services = new ArrayList<WebPagePrintService>();
				WebPagePrintService ws = new WebPagePrintService();
				ws = new WebPagePrintService();
				ws.setIconId(R.drawable.web);
				ws.setType(WebPagePrintService.WEBPAGEPRINTSERVICECACHE);
				ws.setName(getString(R.string.downloadthenprint));
				ws.setDescription(getString(R.string.downloadthenprintexp));
				services.add(ws);
			
				ws = new WebPagePrintService();
				ws.setIconId(R.drawable.pdf);
				ws.setType(WebPagePrintService.WEBPAGEPRINTSERVICEPDFMYURL);
				ws.setName(getString(R.string.pdfmyurl));
				ws.setDescription(getString(R.string.pdfmyurlexp));
				services.add(ws);
				
				ws = new WebPagePrintService();
				ws.setIconId(R.drawable.web);
				ws.setType(WebPagePrintService.WEBPAGEPRINTSERVICEDIRECT);
				ws.setName(getString(R.string.directprint));
				ws.setDescription(getString(R.string.directprintexp));
				services.add(ws);
				ListView lv = (ListView)findViewById(R.id.select_sms);
	 			lv.setAdapter(new WebpagePrintTypeAdapter(WebPagePrintingActivity.this,services));
	 			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	 				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
	 					WebPagePrintService selected = services.get(position);
	 					// Dispatch is by service type, not list position, so reordering the list
	 					// keeps actions correct.
	 					if(WebPagePrintService.WEBPAGEPRINTSERVICEPDFMYURL == selected.getType()){
	 						createPdf(PDFManager.PDFMYURL,path,name);
	 					}else if(WebPagePrintService.WEBPAGEPRINTSERVICEDIRECT == selected.getType()){
	 						// Direct printing needs confirmation; OK passes the URL under
	 						// "directwebpageprint" and the name under "filenamefromapp".
	 						AlertDialog.Builder builder = new AlertDialog.Builder(WebPagePrintingActivity.this);
	 		  				builder.setMessage(WebPagePrintingActivity.this.getString(R.string.warning_direct_url_message))
	 		  				       .setTitle(R.string.warning)
	 		  				       .setCancelable(false)
	 		  				       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	 		  				           public void onClick(DialogInterface dialog, int id) {
	 		  				                dialog.cancel();
	 		  				           }
	 		  				       })
	 		  				       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	 		  				           public void onClick(DialogInterface dialog, int id) {
	 		  				                dialog.cancel();
	 		  				               	Intent i = new Intent(WebPagePrintingActivity.this, PrintingActivity.class);
		 		  				      		Bundle e = new Bundle();
		 		  				      		e.putString("directwebpageprint", path);
		 		  				      		e.putString("filenamefromapp", name);
		 		  				      		i.putExtras(e);
		 		  				      		startActivity(i);
		 		  				      		WebPagePrintingActivity.this.finish();
	 		  				           }
	 		  				       });
	 		  				try{
	 		  					AlertDialog alert = builder.create();
	 		  					alert.show();
	 		  				}catch(WindowManager.BadTokenException e){
	 		  					Log.i(TAG, "Not showing window since act is off");
	 		  				}
	 						
	 					}else if(WebPagePrintService.WEBPAGEPRINTSERVICECACHE == selected.getType()){
	 						// The download-then-print option loads the page in the WebView so it
	 						// can be captured.
	 						setWebViewScreen(path);
	 					}
	 					Log.i(TAG, "Position is "+position+" item:"+selected.getName());
	 				}
	 			});
			}else{
		    	// OK still opens the WebView on the unreachable link; Cancel closes the activity.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  		builder.setMessage(getString(R.string.not_authorized_web_page))
		  		       .setTitle(R.string.error)
		  		       .setCancelable(false)
		  		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		  		           public void onClick(DialogInterface dialog, int id) {
		  		                setWebViewScreen(path);
		  		           }})
		  		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		  	  		           public void onClick(DialogInterface dialog, int id) {
		  	  		                dialog.cancel();
		  	  		                finish();
		  	  		           }
		  	  		       });
		  		try{
		  			AlertDialog alert = builder.create();
		  			alert.show();
		  		}catch(WindowManager.BadTokenException e){
		  			Log.i(TAG, "Not showing window since act is off");
		  		}
			}
		
	}
	
	/**
	 * Inflates the browser layout, wires the Go button, sets up the WebView, loads path and starts
	 * the timeout that guarantees the Print item appears.
	 */
	public void setWebViewScreen(String path){
		Log.i(TAG, "Showing view setWebViewScreen");
		setContentView(R.layout.webview_saving);
		getSupportActionBar().setSubtitle(null);
		// The bar and label stay visible until finishedLoadingPage hides them.
		ProgressBar webviwprogressbar = (ProgressBar) findViewById(R.id.progress_bar);
		if(webviwprogressbar != null){
			webviwprogressbar.setVisibility(View.VISIBLE);
			webviwprogressbar.setMax(100);
			webviwprogressbar.setIndeterminate(false);
		}
		TextView loadingStr = (TextView) findViewById(R.id.downloading_web_page_str);
		if(loadingStr != null){
			loadingStr.setVisibility(View.VISIBLE);
		}
		
		final EditText urlbar = (EditText)findViewById(R.id.urlbar);
		urlbar.setText(path);
		final Button gourl = (Button)findViewById(R.id.gourl);
		final WebView w = (WebView) findViewById(R.id.webview);
		gourl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String p = urlbar.getText().toString();
				if(p != null && !p.toLowerCase().startsWith("http://") && !p.toLowerCase().startsWith("https://"))
					p = "http://"+p;
				w.loadUrl(p);
				
				// Each load restarts the timer so a slow page still enables Print after about 15
				// seconds.
				startWebViewTimeOut();
				
				// Go stays disabled until finishedLoadingPage turns it back on.
				gourl.setEnabled(false);
				ProgressBar webviwprogressbar = (ProgressBar) findViewById(R.id.progress_bar);
				if(webviwprogressbar != null){
					webviwprogressbar.setVisibility(View.VISIBLE);
					webviwprogressbar.setMax(100);
					webviwprogressbar.setIndeterminate(false);
				}
				TextView loadingStr = (TextView) findViewById(R.id.downloading_web_page_str);
				if(loadingStr != null){
					loadingStr.setVisibility(View.VISIBLE);
				}
				// Hides Print while the new page loads.
				pageDownloaded = false;
				WebPagePrintingActivity.this.supportInvalidateOptionsMenu();
			}
		});
		
		w.getSettings().setUseWideViewPort(true);
		// JavaScript is needed for the HTMLOUT call injected when a page finishes.
		w.getSettings().setJavaScriptEnabled(true);
		w.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.94 Safari/537.4");
		// Exposes MyJavaScriptInterface to page scripts as window.HTMLOUT.
		w.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		w.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url){
				// hands the page html to the HTMLOUT javascript interface
				w.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
				// The timeout task keeps running and later calls finishedLoadingPage again, which
				// repeats the same view updates.
				finishedLoadingPage();
				super.onPageFinished(view, url);
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(urlbar != null)
					urlbar.setText(url);
				Log.i(TAG, "starting url:"+url);
				super.onPageStarted(view, url, favicon);
			}
		});
		if(path != null && !path.toLowerCase().startsWith("http://") && !path.toLowerCase().startsWith("https://")){
			path = "http://"+path;
		}
		w.loadUrl(path);
		w.requestFocus(View.FOCUS_DOWN);
		
		startWebViewTimeOut();
	}
	
	/**
	 * Polls its cancel flag once a second up to 15 times, then onPostExecute marks the page
	 * loaded, so Print becomes available even if onPageFinished never fires; after a cancel,
	 * onCancelled runs instead.
	 */
	class WebViewTimeOut extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			int count = 0;
			while(!this.isCancelled() && count < 15){
				Log.i(TAG, "isCancelled:"+this.isCancelled()+" count:"+count);
				try {
					// cancel(true) interrupts this sleep; the loop then sees isCancelled and
					// exits.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			Log.i(TAG, "Timeout reached ...");
			finishedLoadingPage();
			super.onPostExecute(result);
		}
		@Override
		protected void onCancelled() {
			Log.i(TAG, "Timeout reached onCancelled...");
			super.onCancelled();
		}
		
	}
	
	/**
	 * The earlier timer is cancelled first, so only the newest one can reach onPostExecute.
	 */
	private void startWebViewTimeOut(){
		if(webViewTimeout != null){
			webViewTimeout.cancel(true);
			
		}
		webViewTimeout = new WebViewTimeOut();
		webViewTimeout.execute();
	}
	
	/**
	 * Called from onPageFinished and from the timeout, both on the UI thread; it re-enables Go,
	 * sets pageDownloaded, rebuilds the menu so Print shows, and hides the progress views.
	 */
	private void finishedLoadingPage(){
		Button gourl = (Button)findViewById(R.id.gourl);
		if(gourl != null)
			gourl.setEnabled(true);
		pageDownloaded = true;
		WebPagePrintingActivity.this.supportInvalidateOptionsMenu();
		ProgressBar webviwprogressbar = (ProgressBar) findViewById(R.id.progress_bar);	
		if(webviwprogressbar != null){
			webviwprogressbar.setVisibility(View.GONE);
		}
		
		TextView loadingStr = (TextView) findViewById(R.id.downloading_web_page_str);
		if(loadingStr != null){
			loadingStr.setVisibility(View.GONE);
		}
	}
	
	/**
	 * processHTML is called by page JavaScript with the document's markup; it saves it to the
	 * cache as "webpage_<millis>.html" and records that file as printing info, keeping the name of
	 * the current item to print.
	 */
	class MyJavaScriptInterface{
		@JavascriptInterface
		public void processHTML(String html)  {
			ItemToPrint itemToPrint = CurrentPreferencesUtils.getItemToPrint(WebPagePrintingActivity.this);
			CurrentPreferencesUtils.setPrintingInfo(Utilities.saveStringToFile("webpage_"+System.currentTimeMillis(), "html", html, getCacheDir().getAbsolutePath()), itemToPrint.getName(), true, false, false, ItemToPrint.TYPE_WEBPAGE, null, WebPagePrintingActivity.this);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void saveWebviewAsPicture(WebView wv){
		// Random fallback name from 0 to 999999, used when the URL cannot be turned into a title.
		String filetitle = String.valueOf(new SecureRandom().nextInt(1000000));
		try{
			String title = wv.getUrl().substring(wv.getUrl().indexOf(".")+1,wv.getUrl().lastIndexOf("."));
			// Non-alphanumerics become underscores, so "my-site.example" turns into
			// "my_site_example".
			title = title.replaceAll("[^a-zA-Z0-9]", "_");
			filetitle = title;
		}catch(Exception e ){
			e.printStackTrace();
		}
		
		Log.i(TAG, "saveWebviewAsPicture view: "+(wv == null));
		
	    File file = new File(getCacheDir() +"/webpage_"+filetitle+".jpg");
	    Picture p =  wv.capturePicture();
	    int height = p.getHeight();
	    int width = p.getWidth();
	    // Zero or over-10000 sizes are replaced by 1024 high and 768 wide.
	    if(height == 0 || height > 10000){
	    	height = 1024;
	    }
	    if(width == 0 || width > 10000){
	    	width = 768;
	    }
	    Log.i(TAG, "size: "+height+"x"+width);
	    try {
	    	// ARGB_8888 uses 4 bytes per pixel, so 768x1024 needs about 3 MB; an OutOfMemoryError
	    	// is caught below.
	    	Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
	        Canvas c = new Canvas(b);	        
	        p.draw(c);
			FileOutputStream os;
			try {
				os = new FileOutputStream(file);
				// Taller captures are cropped to their top 1300 pixels before compressing.
				if (height > 1300)
					b = Bitmap.createBitmap(b,0,0,width,1300);
				// imageFile is set only on successful compression, so a failed capture is retried
				// on the next Print tap.
				if (b.compress(Bitmap.CompressFormat.JPEG, 90, os))
					imageFile = file;
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (IllegalArgumentException iae) {
			Log.e(TAG, "Illegal argument exception.");
		} catch (OutOfMemoryError oom) {
			Log.e(TAG, "Out of memory error :(");
		}
	}
	
	/**
	 * Shows a blocking dialog, downloads on a worker thread and posts the path to the handler;
	 * downloadFileFromWeb returns null on failure, so the handler then shows the error dialog.
	 */
	private void downloadFile(final String url){
		Log.i(TAG, "downloading file");
		final ProgressDialog loadingDialog = ProgressDialog.show(WebPagePrintingActivity.this, getString(R.string.downloading_file),getString(R.string.please_wait), true);
		Thread t = new Thread(){
        public void run() {
        	try{
	        	String path = downloadFileFromWeb(url, null);
	        	Message msg = new Message();
	        	Bundle b = new Bundle();
				b.putString(WebPagePrintingActivity.PATH, path);
				msg.setData(b);
				handler.sendMessage(msg);
				loadingDialog.cancel();
        	}catch(Exception e){
        		Log.i(TAG, "Silently logging get log error");
        	}finally{
        		// The finally block also cancels the dialog when an exception skips the normal
        		// path.
        		if(loadingDialog != null)
        			loadingDialog.cancel();
        	}
		}
		
		};
 		t.start();
		
	}
	
	/**
     * Downloads the file at the given url into the cache dir and returns its path, or null on failure.
     * */
    private String downloadFileFromWeb(String url, String title) {
    	try {
    		String filename = null;
    		// The file name comes from the URL ending plus the date; other endings leave it null
    		// unless a Content-Disposition header supplies one.
    		if(url != null && url.toLowerCase().endsWith("jpg")){
				filename = "picture_"+Utilities.getStringDate()+".jpg";		
    		}else if(url != null && url.toLowerCase().endsWith("jpeg")){
				filename = "picture_"+Utilities.getStringDate()+".jpeg";
    		}else if(url != null && url.toLowerCase().endsWith("png")){
				filename = "picture_"+Utilities.getStringDate()+".png";
    		}else if(url != null && url.toLowerCase().endsWith("pdf")){
				filename= "file_"+Utilities.getStringDate()+".pdf";	
    		}
			DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpget);
            Log.i(TAG, "response code on file download "+response.getStatusLine().getStatusCode());
            Header[] headers = response.getAllHeaders();
            for (Header header : headers) {
            	Log.i(TAG, header.getName() + " - " + header.getValue());
            	// Header names match in any case; the value between the first and last double
            	// quote is used, so attachment; filename="report.pdf" gives report.pdf.
            	if(header != null && header.getName() != null && "content-disposition".equals(header.getName().toLowerCase())){
            		if(header.getValue() != null){
            			String hv = header.getValue();
            			try{
            				// keep only the file name so the download stays inside the cache dir
            				filename = new File(hv.substring(hv.indexOf("\"")+1, hv.lastIndexOf("\""))).getName();
            			}catch(Exception e){}
            		}
            	}
            }
            File file= new File(getCacheDir() + "/" + filename);
            Log.i(TAG, "isfile :"+file.exists());
            // A file already at that name is overwritten; otherwise the name is sanitised and an
            // extension appended, so report.pdf becomes report_pdf, a dot, and the extension
            // getExtentionFromName reports.
            if(!file.exists()){
            	String ext = Utilities.getExtentionFromName(filename);
            	Log.i(TAG, "Title is:"+filename);
            	filename = filename.replaceAll("[^a-zA-Z0-9]", "_");
            	Log.i(TAG, "Title  is now :"+filename);
            	file= new File(getCacheDir() + "/" + filename+"."+ext);
            	Log.i(TAG, "isfile :"+file.exists());
            }
            
            InputStream in = response.getEntity().getContent();
            FileOutputStream fos = new FileOutputStream(file);
            // Copies in 4 KB chunks; progress counts the bytes only for the log line.
            byte[] buf = new byte[4096];
            long progress = 0;
            int len = 0;
            while ((len = in.read(buf)) != -1){
                fos.write(buf, 0, len);
                fos.flush();
                progress += len;
            }
            fos.close();
            Log.i(TAG, "saved as :"+file.getPath()+" size:"+progress);
            return file.getPath();
        } catch (HttpResponseException e) {
            // Every failure is logged and falls through to the null return.
            Log.i(TAG, "Error ",e);
        } catch (UnknownHostException e) {
        	Log.i(TAG, "Error ",e);
        } catch (IOException e) {
        	Log.i(TAG, "Error ",e);
        } catch (Exception e) {
        	Log.i(TAG, "Error ",e);
        } 
        return null;
    }
}
