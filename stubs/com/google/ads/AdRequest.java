/*
 * Stand-in for the AdMob (GoogleAdMobAds) ad request. It carries nothing: no ad service is reached.
 */
package com.google.ads;

public class AdRequest {
}
