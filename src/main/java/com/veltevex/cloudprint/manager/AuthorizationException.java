/*
 * Checked exception carrying only a message; GDocsManager throws it when the Docs feed answers
 * HTTP 401.
 */
package com.veltevex.cloudprint.manager;

public class AuthorizationException extends Exception{
	public AuthorizationException(String detailMessage) {
		super(detailMessage);
	}

	private static final long serialVersionUID = 1L;

}
