/*
 * Shows capability option labels in a spinner and builds the JSON objects that describe a chosen
 * printer option. The items and options arrays are parallel, so a spinner position selects the
 * matching CapabilityOption. Each builder returns an empty JSONObject instead of throwing when a
 * put fails.
 */
package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.veltevex.cloudprint.printercapabilities.Capability;
import com.veltevex.cloudprint.printercapabilities.CapabilityOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintOptionsAdapter extends ArrayAdapter<String> {

	private CapabilityOption[] capabilityOptionVector;
	private Capability capability;
	
	public PrintOptionsAdapter(Context context, String[] items, CapabilityOption[] options, Capability capability) {
		super(context, android.R.layout.simple_spinner_item, items);
		this.capabilityOptionVector = options;
		this.capability = capability;
	}
	
	public CapabilityOption getCapabilityOptionAtPosition(int pos){
		return capabilityOptionVector[pos];
	}
	
	/**
	 * Builds {"name", "type", "options": [one entry with "name" and "psk:DisplayName"]} for the
	 * option at the given spinner position.
	 */
	public JSONObject getJsonRepresentation(int pos){
		
		try {
			JSONObject result = new JSONObject();
			result.put("name",capability.getName());
			result.put("type",capability.getType());
			
			JSONArray options = new JSONArray();
			
			JSONObject option = new JSONObject();
			option.put("name",capabilityOptionVector[pos].getName());
			option.put("psk:DisplayName",capabilityOptionVector[pos].getDisplayName());
			options.put(option);
			
			result.put("options",options);
			
			return result;
			
		} catch (JSONException e) {
		}
		return new JSONObject();
	}
	
	/**
	 * Does the same as the instance method, but for any option passed in directly, without needing
	 * an adapter.
	 */
	public static JSONObject getJsonRepresentation(String capability, String type, CapabilityOption option){
		
		try {
			JSONObject result = new JSONObject();
			result.put("name",capability);
			result.put("type",type);
			
			JSONArray options = new JSONArray();
			
			JSONObject option_value = new JSONObject();
			option_value.put("name",option.getName());
			option_value.put("psk:DisplayName", option.getDisplayName());
			options.put(option_value);
			
			result.put("options",options);
			
			return result;
			
		} catch (JSONException e) {
		}
		return new JSONObject();
	}
	
	/**
	 * Builds a value-type capability: the "options" array is replaced by a single "value" string.
	 */
	public static JSONObject getJsonRepresentationWithValue(String capability, String type, String value){
		
		try {
			JSONObject result = new JSONObject();
			result.put("name",capability);
			result.put("type",type);
			result.put("value", value);
			
			return result;
			
		} catch (JSONException e) {
		}
		return new JSONObject();
	}
	
}
