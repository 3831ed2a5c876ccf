/*
 * Holds one option's names, value and default flag, plus a map of scored properties filled one
 * pair at a time.
 */
package com.veltevex.cloudprint.printercapabilities;

import java.util.HashMap;

/**
 * One option of a capability, with its scored properties.
 */
public class CapabilityOption {

    private String capabilityID = null;
    /**
     * False unless setDefaultValue(true) is called.
     */
    private boolean defaultValue = false;
    private String name = null;
    private String value = null;
    private String displayName = null;
    /**
     * A HashMap keeps no particular order of properties.
     */
    private HashMap<String, String> scoreproperties = new HashMap<String, String>();

    public String getCapabilityID() {
        return capabilityID;
    }

    public void setCapabilityID(String capabilityID) {
        this.capabilityID = capabilityID;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public void addScoreproperty(String key, String value) {
        scoreproperties.put(key, value);
    }
}
