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

/**
 * Fetches an auth token on its own thread because getResult() blocks until the account manager
 * answers.
 */
public class CldAuthorizer extends Thread {
	public static final String TAG = "cloudprint:" + SelectAccountActivity.class.getSimpleName();
	
	/**
	 * Bundle keys for results sent to the handler.
	 */
	public static String TOKEN_VALUE = "tokenvalue";  
	public static String TOKEN_SUCCESS = "tokensuccess";
	public static String TOKEN_TYPE = "tokentype";
	public static String TOKEN_ERROR = "tokenerror";
	
	private Activity activ  = null;    		
	private Account acct    = null;
	private String accountType = null;
    private Handler hld  = null;
    
	public CldAuthorizer(Activity actv, Account acct, String accountType, Handler hld) {
		this.activ  = actv;
		this.acct    = acct;
		this.accountType = accountType;
		this.hld = hld;
	}
    @Override
    public void run() {
		AccountManager accountManager = AccountManager.get(activ.getApplicationContext());
		// The activity is passed to getAuthToken so the account manager can show its own prompt
		// when the user must grant access.
		Log.i(TAG, activ.toString() + " asking to authorize " + accountType);
		AccountManagerFuture<Bundle> accountManagerFuture = 
			accountManager.getAuthToken(acct, accountType, null, activ, null, null);

		Message mess = new Message(); 
		Bundle bld = new Bundle();
		try {
			Bundle authTokenBundle = accountManagerFuture.getResult();
			String authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
			// Only the token's length is logged, never its value.
			Log.i(TAG, activ.toString() + " auth token is :" + (authToken == null ? "NULL" : authToken.length()));				
			// On success the handler receives the account manager's bundle, holding the token
			// under KEY_AUTHTOKEN.
			bld = authTokenBundle;
			bld.putBoolean(CldAuthorizer.TOKEN_SUCCESS, true);			
		} catch (OperationCanceledException e) {
			e.printStackTrace();
			bld.putBoolean(CldAuthorizer.TOKEN_SUCCESS, false);
			bld.putString(CldAuthorizer.TOKEN_ERROR, e.getMessage());
		} catch (AuthenticatorException e) {
			e.printStackTrace();
			bld.putBoolean(CldAuthorizer.TOKEN_SUCCESS, false);
			bld.putString(CldAuthorizer.TOKEN_ERROR, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			bld.putBoolean(CldAuthorizer.TOKEN_SUCCESS, false);
			bld.putString(CldAuthorizer.TOKEN_ERROR, e.getMessage());
		}
		mess.setData(bld);
		hld.sendMessage(mess);
    }
}
