/*
 * Carries one stored authorization: the token, its kind, the account and service it belongs to, an
 * expiry time in milliseconds and an optional refresh token. isValid, canRefresh and
 * getStringValidUntil derive state from these fields without changing them.
 */
package com.veltevex.cloudprint.db;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class AuthTokenObject {
	/**
	 * The two token kinds; canRefresh accepts only the web OAuth kind.
	 */
	public static final int AUTH_TOKEN_TYPE_ACCOUNTMANAGER=1;
	public static final int AUTH_TOKEN_TYPE_WEBOAUTH=2;

	private String value = null;
	private int type = 0;
	/**
	 * Expiry as epoch milliseconds; the default 0 makes isValid report the token as expired.
	 */
	private long validUntil = 0;
	private String refreshToken = null;
	private String serviceId = null;
	private String account = null;
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssz");

	public AuthTokenObject() {
	}

	public AuthTokenObject(String serviceId, String value, String account,
			int type, long validUntil, String refreshToken) {
		this.value = value;
		this.type = type;
		this.validUntil = validUntil;
		this.refreshToken = refreshToken;
		setServiceId(serviceId);
		setAccount(account);
 
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Returns 0 rather than failing when no token is set.
	 */
	public int getValueSize(){
		if(value==null){
			return 0;
		}
		return value.length();
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean canRefresh() {
		// All three conditions must hold. For example, a web OAuth token with a refresh token but
		// validUntil 0 still cannot be refreshed.
		return validUntil > 0 && refreshToken != null
				&& AUTH_TOKEN_TYPE_WEBOAUTH == type;
	}

	public boolean isValid() {
		return value != null && System.currentTimeMillis() < validUntil;
	}

	public String getStringValidUntil() {
		return format.format(new Date(validUntil));
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}
	
	@Override
	public String toString() {
		return account+" - "+serviceId+" "+type;
	}
}
