package com.veltevex.cloudprint.utils;

/**
 * Interface common for the process of purchasing items.
 */
public interface PurchaseStateChanged {

	/**
	 * Called when a purchase is done.
	 */
	void purchaseDone();

}
