/*
 * Holds one capability's names, type and selection type, plus its options keyed by option name.
 * Options are added one at a time and read back only as the key set.
 */
package com.veltevex.cloudprint.printercapabilities;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One printer capability (e.g. psk:JobDuplexAllDocumentsContiguously) with its options, keyed by
 * option name.
 */
public class Capability {

    private String name = null;
    private String displayName = null;
    private String type = null;
    private String selectionType = null;
    /**
     * A LinkedHashMap keeps options in the order they were added. Adding an option whose name
     * already exists replaces the earlier one but keeps its place.
     */
    private LinkedHashMap<String, CapabilityOption> capOptions = new LinkedHashMap<String, CapabilityOption>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(String selectionType) {
        this.selectionType = selectionType;
    }

    public void addCapOption(CapabilityOption option) {
        // The key is taken from option.getName() at the moment of adding, so renaming the option
        // later does not move it.
        capOptions.put(option.getName(), option);
    }

    /**
     * This is the map's live key view, so removing a key through it drops that option.
     */
    public Set<String> getCapOptionKeys() {
        return capOptions.keySet();
    }
}
