package com.veltevex.cloudprint.utils;

/**
 * The success flag and message of a Cloud Print request.
 */
public class CloudPrintResponse {

	private boolean success = false;
	private String message = null;

	public CloudPrintResponse(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
