/*
 * Pairs a public icon resource id with its menu text.
 */
package com.veltevex.cloudprint.adapter;

public class MainMenuItemPair {
	public int resource;
	public String text;
	
	public MainMenuItemPair (int res, String txt){
		resource = res;
		text = txt;
	}

}
