package com.veltevex.cloudprint.utils;

/**
 * A printer another user shared with this account, waiting to be accepted or declined. The
 * sender holds the sender's name, or the e-mail when there is no name.
 */
public class PrinterInvitation {

	private String senderEmail = null;
	private Printer sharedPrinter = null;

	public String getSenderEmail() {
		return senderEmail;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public Printer getSharedPrinter() {
		return sharedPrinter;
	}

	public void setSharedPrinter(Printer sharedPrinter) {
		this.sharedPrinter = sharedPrinter;
	}
}
