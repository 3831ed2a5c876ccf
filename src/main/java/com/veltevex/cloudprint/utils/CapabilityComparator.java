/*
 * Orders Capability objects by display name using String.compareTo, collapsing its result to -1, 0
 * or 1 for sorting.
 */
package com.veltevex.cloudprint.utils;

import com.veltevex.cloudprint.printercapabilities.Capability;

import java.util.Comparator;

class CapabilityComparator implements Comparator<Capability> {
    @Override
    public int compare(Capability lhs, Capability rhs) {

        // The comparison is case-sensitive, so "Zoom" sorts before "auto".
        if(lhs.getDisplayName().compareTo(rhs.getDisplayName()) > 0){

            return 1;

        }else if(lhs.getDisplayName().compareTo(rhs.getDisplayName()) < 0){

            return -1;
        }

        return 0;
    }
}
