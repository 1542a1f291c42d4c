/*
 * Stand-in for AdMob (play-services-ads), an ad service that cannot be reached here: no ad ever
 * loads, so the banner stays hidden. See README.md.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class AdView extends View {

	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** With no ad service there is no ad to load, so the listener never hears onAdLoaded. */
	public void loadAd(AdRequest adRequest) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}
}
