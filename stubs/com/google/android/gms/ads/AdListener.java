/*
 * Stand-in for AdMob (play-services-ads), an ad service that cannot be reached here: no ad ever
 * loads, so the banner stays hidden. See README.md.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
