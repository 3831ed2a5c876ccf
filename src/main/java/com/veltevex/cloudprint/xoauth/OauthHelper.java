package com.veltevex.cloudprint.xoauth;

import android.util.Base64;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * OAuth 1.0a (signpost) for the mail screen: request token, authorize page, access token, signed
 * requests and the XOAUTH string that logs in to the IMAP server. The endpoints are those of
 * RequestTokenActivity, each read through a setting.
 */
public class OauthHelper {

	private final OAuthConsumer consumer;
	private final OAuthProvider provider;
	private final String callbackUrl;

	public OauthHelper(String consumerKey, String consumerSecret, String scope, String callbackUrl, String appName)
			throws UnsupportedEncodingException {
		consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		// The scope and the name shown on the authorize page travel in the request-token URL.
		String requestUrl = System.getProperty("cloudprint.oauth.request", RequestTokenActivity.REQUEST_URL)
				+ "?scope=" + URLEncoder.encode(scope, RequestTokenActivity.ENCODING)
				+ "&xoauth_displayname=" + URLEncoder.encode(appName, RequestTokenActivity.ENCODING);
		provider = new DefaultOAuthProvider(requestUrl,
				System.getProperty("cloudprint.oauth.access", RequestTokenActivity.ACCESS_URL),
				System.getProperty("cloudprint.oauth.authorize", RequestTokenActivity.AUTHORIZE_URL));
		this.callbackUrl = callbackUrl;
	}

	/** Gets a request token and returns the authorize page's URL. */
	public String getRequestToken() throws OAuthMessageSignerException, OAuthNotAuthorizedException,
			OAuthExpectationFailedException, OAuthCommunicationException {
		return provider.retrieveRequestToken(consumer, callbackUrl);
	}

	/** Exchanges the authorized request token for the access token: {token, secret}. */
	public String[] getAccessToken(String verifier) throws OAuthMessageSignerException, OAuthNotAuthorizedException,
			OAuthExpectationFailedException, OAuthCommunicationException {
		provider.retrieveAccessToken(consumer, verifier);
		return new String[] { consumer.getToken(), consumer.getTokenSecret() };
	}

	public void setToken(String token, String secret) {
		consumer.setTokenWithSecret(token, secret);
	}

	/** A signed GET; returns the body. */
	public String makeSecuredReq(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		consumer.sign(connection);
		InputStream in = connection.getInputStream();
		try {
			return new String(in.readAllBytes(), RequestTokenActivity.ENCODING);
		} finally {
			in.close();
		}
	}

	/**
	 * Gmail's XOAUTH login string: "GET <url> <signed OAuth parameters>" for the account's IMAP URL,
	 * in Base64.
	 */
	public String buildXOAuth(String email) throws Exception {
		String url = "https://mail.google.com/mail/b/" + email + "/imap/";
		String signed = consumer.sign(url);
		StringBuilder request = new StringBuilder("GET " + url + " ");
		for (String param : signed.substring(signed.indexOf('?') + 1).split("&")) {
			String[] pair = param.split("=", 2);
			request.append(pair[0]).append("=\"").append(pair[1]).append("\",");
		}
		request.setLength(request.length() - 1);
		return Base64.encodeToString(request.toString().getBytes(RequestTokenActivity.ENCODING), Base64.NO_WRAP);
	}
}
