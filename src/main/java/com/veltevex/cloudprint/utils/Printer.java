/*
 * Holds a Cloud Print printer's fields, its tag list and its capabilities as a raw CDD JSON
 * string. The tag helpers scan the list for exact or key=value entries. Each capability query
 * parses the JSON again and walks printer → capability → option array, so nothing is cached and an
 * unparsable string acts like no capabilities.
 */
package com.veltevex.cloudprint.utils;

import com.veltevex.cloudprint.printercapabilities.Capability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One Cloud Print printer. Capabilities are kept as the CDD JSON of the printer
 * ({"printer":{"color":{"option":[...]}, "page_orientation":{...}, ...}}).
 */
public class Printer implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A printer accessed within this time (ms) counts as recent. */
	private static final long RECENT_TIME = 7L * 24 * 60 * 60 * 1000;

	private String id = null;
	private String printerName = null;
	private String proxy = null;
	private String owner = null;
	private String description = null;
	private String connectionStatus = null;
	private int proxyColor = 0;
	private String status = null;
	private String type = null;
	private String capsHash = null;
	private long createTime = 0;
	private long updateTime = 0;
	/**
	 * 0 means never set, and isRecent treats it as not recent.
	 */
	private long accessTime = 0;
	private int numberOfDocuments = 0;
	private int numberOfPages = 0;
	private ArrayList<String> printerTags = new ArrayList<String>();
	/**
	 * Stored as text and parsed again on every capability call.
	 */
	private String printerJsonCapabilities = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(String connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public int getProxyColor() {
		return proxyColor;
	}

	public void setProxyColor(int proxyColor) {
		this.proxyColor = proxyColor;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCapsHash() {
		return capsHash;
	}

	public void setCapsHash(String capsHash) {
		this.capsHash = capsHash;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public int getNumberOfDocuments() {
		return numberOfDocuments;
	}

	public void setNumberOfDocuments(int numberOfDocuments) {
		this.numberOfDocuments = numberOfDocuments;
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	/**
	 * Returns the live list, so the caller's changes alter the printer's tags.
	 */
	public List<String> getPrinterTags() {
		return printerTags;
	}

	/** Adds one tag. */
	public void addPrinterTag(String tag) {
		printerTags.add(tag);
	}

	public boolean hasTag(String tag) {
		return printerTags.contains(tag);
	}

	/** True when a tag of the form key=value exists for this key. */
	public boolean hasTagValue(String key) {
		return getTagValue(key) != null;
	}

	/** The value of the first tag of the form key=value, or null. */
	public String getTagValue(String key) {
		// For key "a" the prefix is "a=". The tag "a=b=c" yields "b=c", "a=" yields "" (still
		// non-null), and "a" or "ab=x" do not match.
		String prefix = key + "=";
		for (String tag : printerTags) {
			if (tag != null && tag.startsWith(prefix)) {
				return tag.substring(prefix.length());
			}
		}
		return null;
	}

	/** Own printers carry the "^own" tag. */
	public boolean isMine() {
		return hasTag("^own");
	}

	/** True when the printer was accessed within the last week. */
	public boolean isRecent() {
		// Accessed 3 days ago gives 259,200,000 < 604,800,000, so it is recent. An accessTime in
		// the future gives a negative difference and also counts as recent.
		return accessTime > 0 && System.currentTimeMillis() - accessTime < RECENT_TIME;
	}

	public String getPrinterJsonCapabilities() {
		return printerJsonCapabilities;
	}

	public void setPrinterJsonCapabilities(String printerJsonCapabilities) {
		this.printerJsonCapabilities = printerJsonCapabilities;
	}

	/** The capability names of the CDD, ordered by display name. */
	public Set<String> getOrderedCapabilityKeys() {
		ArrayList<Capability> capabilities = new ArrayList<Capability>();
		JSONObject printer = getCddPrinter();
		// Missing or unparsable JSON gives an empty set.
		if (printer != null) {
			Iterator<String> keys = printer.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Capability capability = new Capability();
				capability.setName(key);
				// The raw CDD key serves as both name and display name, and only the name is
				// returned.
				capability.setDisplayName(key);
				capabilities.add(capability);
			}
		}
		Collections.sort(capabilities, new CapabilityComparator());

		// A LinkedHashSet keeps the sorted order for iteration.
		Set<String> ordered = new LinkedHashSet<String>();
		for (Capability capability : capabilities) {
			ordered.add(capability.getName());
		}
		return ordered;
	}

	/** The type of the default color option, e.g. STANDARD_COLOR, or null. */
	public String getDefaultColorType() {
		return getDefaultColorProperty("type");
	}

	/** A property of the default color option, or null. */
	public String getDefaultColorProperty(String property) {
		JSONObject option = getDefaultOption("color");
		// The has check returns null for a missing property, instead of the empty string optString
		// would give.
		if (option == null || !option.has(property)) {
			return null;
		}
		return option.optString(property);
	}

	/** True when the printer offers a CUSTOM_COLOR option. */
	public boolean hasCustomColor() {
		// Matches on the option's "type" field through getOption.
		return getOption("color", "CUSTOM_COLOR") != null;
	}

	/** The type of the default page orientation option, e.g. PORTRAIT, or null. */
	public String getDefaultOrientation() {
		JSONObject option = getDefaultOption("page_orientation");
		if (option == null || !option.has("type")) {
			return null;
		}
		return option.optString("type");
	}

	/** The vendor_id of the color option of this type, or null. */
	public String getPropertyVendorId(String colorType) {
		// colorType "STANDARD_COLOR" with the option {"type":"STANDARD_COLOR","vendor_id":"1"}
		// yields "1".
		JSONObject option = getOption("color", colorType);
		if (option == null || !option.has("vendor_id")) {
			return null;
		}
		return option.optString("vendor_id");
	}

	private JSONObject getCddPrinter() {
		if (printerJsonCapabilities == null) {
			return null;
		}
		try {
			// A JSONException, or a missing or non-object "printer", gives null. Callers treat
			// that the same as no capabilities.
			return new JSONObject(printerJsonCapabilities).optJSONObject("printer");
		} catch (JSONException e) {
			return null;
		}
	}

	private JSONArray getOptions(String capability) {
		JSONObject printer = getCddPrinter();
		// A capability that is absent or not an object gives null. optJSONArray below also gives
		// null when "option" is missing or is not an array.
		if (printer == null || printer.optJSONObject(capability) == null) {
			return null;
		}
		return printer.optJSONObject(capability).optJSONArray("option");
	}

	private JSONObject getDefaultOption(String capability) {
		JSONArray options = getOptions(capability);
		if (options == null) {
			return null;
		}
		// The first entry with is_default true wins. Non-object entries are skipped, and if none
		// is marked default the result is null.
		for (int i = 0; i < options.length(); i++) {
			JSONObject option = options.optJSONObject(i);
			if (option != null && option.optBoolean("is_default")) {
				return option;
			}
		}
		return null;
	}

	private JSONObject getOption(String capability, String type) {
		JSONArray options = getOptions(capability);
		if (options == null) {
			return null;
		}
		for (int i = 0; i < options.length(); i++) {
			JSONObject option = options.optJSONObject(i);
			// Calling equals on the argument means type must not be null. An option without "type"
			// yields "" and matches only an empty type.
			if (option != null && type.equals(option.optString("type"))) {
				return option;
			}
		}
		return null;
	}
}
