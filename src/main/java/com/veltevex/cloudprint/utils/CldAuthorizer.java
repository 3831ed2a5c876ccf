/*
 * Background thread that asks the Android AccountManager for an auth token of a given type for one
 * account, then reports the outcome to a Handler. run blocks on the AccountManager future, which
 * is why the work runs on its own thread. It then posts a Message whose Bundle carries
 * TOKEN_SUCCESS plus either the AccountManager result or a TOKEN_ERROR text. Callers construct it
 * with the activity, account, token type and handler, then call start.
 */
package com.veltevex.cloudprint.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.veltevex.cloudprint.SelectAccountActivity;

import java.io.IOException;

public class CldAuthorizer extends Thread {
	public static final String TAG = "cloudprint:" + SelectAccountActivity.class.getSimpleName();
	
	/**
	 * Bundle keys that the receiving handler reads from the message data.
	 */
	public static String TOKEN_VALUE = "tokenvalue";  
	public static String TOKEN_SUCCESS = "tokensuccess";
	public static String TOKEN_TYPE = "tokentype";
	public static String TOKEN_ERROR = "tokenerror";
	
	private Activity activity = null;    		
	private Account acct    = null;
	private String accountType = null;
    private Handler handler = null;
    
	/**
	 * Only stores what run needs; nothing is requested until the thread is started.
	 */
	public CldAuthorizer(Activity activity, Account acct, String accountType, Handler handler) {
		this.activity = activity;
		this.acct    = acct;
		this.accountType = accountType;
		this.handler = handler;
	}
    @Override
    public void run() {
		AccountManager accountManager = AccountManager.get(activity.getApplicationContext());
		Log.i(TAG, activity.toString() + " asking to authorize " + accountType);
		// Passing the activity lets AccountManager show its own sign-in or consent screen when the
		// token type has not been granted yet. The options bundle, callback and callback handler
		// are null, so the result is collected only through the future.
		AccountManagerFuture<Bundle> accountManagerFuture = 
			accountManager.getAuthToken(acct, accountType, null, activity, null, null);

		Message message = new Message(); 
		Bundle bundle = new Bundle();
		try {
			// getResult blocks until any prompt is answered and the authenticator replies. It
			// throws on cancellation, authenticator failure or an I/O error.
			Bundle authTokenBundle = accountManagerFuture.getResult();
			String authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
			Log.i(TAG, activity.toString() + " auth token is :" + (authToken == null ? "NULL" : authToken.length()));				
			// The AccountManager's own bundle is forwarded, so the handler gets KEY_AUTHTOKEN and
			// the other result keys, with TOKEN_SUCCESS added.
			bundle = authTokenBundle;
			bundle.putBoolean(CldAuthorizer.TOKEN_SUCCESS, true);			
		} catch (OperationCanceledException e) {
			e.printStackTrace();
			bundle.putBoolean(CldAuthorizer.TOKEN_SUCCESS, false);
			bundle.putString(CldAuthorizer.TOKEN_ERROR, e.getMessage());
		} catch (AuthenticatorException e) {
			e.printStackTrace();
			bundle.putBoolean(CldAuthorizer.TOKEN_SUCCESS, false);
			bundle.putString(CldAuthorizer.TOKEN_ERROR, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			bundle.putBoolean(CldAuthorizer.TOKEN_SUCCESS, false);
			bundle.putString(CldAuthorizer.TOKEN_ERROR, e.getMessage());
		}
		message.setData(bundle);
		// The message is handled on the handler's thread, where the caller reacts to success or
		// failure.
		handler.sendMessage(message);
    }
}
