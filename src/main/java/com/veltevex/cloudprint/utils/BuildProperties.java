/*
 * Answers build-flavor questions from fixed values: getBuildType always returns BUILDTYPEGOOGLE,
 * and supportsCalendar, supportsStore and getEmailAppSuggestion branch on it, so all three take
 * their first branch.
 */
package com.veltevex.cloudprint.utils;

public class BuildProperties {

    public static final String BUILDTYPEGOOGLE = "google";
    public static final String BUILDTYPEAMAZON = "amazon";
    public static final String BUILDTYPEPAYPAL = "paypal";
    public static final String STORECLASS = "com.veltevex.cloudprint.CloudPrintStore";

    /**
     * Unconditional, so ads are on for every build type.
     */
    public static boolean showAds(){
        return true;
    }

    public static boolean supportsCalendar(){
        if ( BUILDTYPEGOOGLE.equals(getBuildType())){
            return true;
        }else{
            return false;
        }
    }

    public static boolean supportsStore(){
        if ( BUILDTYPEGOOGLE.equals(getBuildType())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns a store link for the email app; any build type other than BUILDTYPEGOOGLE, including
     * BUILDTYPEAMAZON and BUILDTYPEPAYPAL, gets the second, web link.
     */
    public static String getEmailAppSuggestion(){
        if ( BUILDTYPEGOOGLE.equals(getBuildType())){
            return "market://details?id=com.melletix.k9";
        }else{
            return "http://www.amazon.com/gp/mas/dl/android?p=com.melletix.k9";
        }
    }

    public static String getBuildDate() {
        return "2013";
    }

    public static String getBuildType() {
        return BUILDTYPEGOOGLE;
    }

    public static String getStoreClass(){
        return STORECLASS;
    }

}
