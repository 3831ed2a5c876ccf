/*
 * Gathers the outcome of a submission: a success flag, error details, the raw response text, a
 * stack trace and the resulting PrintJob. Each is set separately.
 */
package com.veltevex.cloudprint.utils;

import java.io.Serializable;

/**
 * The outcome of a print job submission. The response code stays 1337 until a response is read.
 */
public class PrintJobResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * False until setStatus(true) is called, so a result that was never filled in reads as
	 * unsuccessful.
	 */
	private boolean status = false;
	private String errorType = null;
	private String message = null;
	private int googleResponseCode = 1337;
	private String googleResponseMessage = null;
	/**
	 * True by default. Only an explicit setAuthorized(false) marks the request as unauthorized.
	 */
	private boolean authorized = true;
	private String stackTrace = null;
	private String jsonResponse = null;
	private PrintJob printJob = null;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getGoogleResponseCode() {
		return googleResponseCode;
	}

	public void setGoogleResponseCode(int googleResponseCode) {
		this.googleResponseCode = googleResponseCode;
	}

	public String getGoogleResponseMessage() {
		return googleResponseMessage;
	}

	public void setGoogleResponseMessage(String googleResponseMessage) {
		this.googleResponseMessage = googleResponseMessage;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	/** The trace of the exception, as text. */
	public String getStackTrace() {
		return stackTrace;
	}

	/**
	 * Takes the exception itself and keeps only its text from Utilities, so the getter returns a
	 * String while the setter takes an Exception.
	 */
	public void setStackTrace(Exception e) {
		this.stackTrace = Utilities.getStrackTraceFromException(e);
	}

	public String getJsonResponse() {
		return jsonResponse;
	}

	/**
	 * The raw response body, kept as received.
	 */
	public void setJsonResponse(String jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public PrintJob getPrintJob() {
		return printJob;
	}

	/**
	 * Null until set. A failed submission may leave it null.
	 */
	public void setPrintJob(PrintJob printJob) {
		this.printJob = printJob;
	}
}
