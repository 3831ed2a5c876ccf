/*
 * Stand-in for the AdMob (GoogleAdMobAds) mediation ad request handed to a custom event. It carries
 * nothing: no ad service is reached.
 */
package com.google.ads.mediation;

public class MediationAdRequest {
}
