/*
 * Stand-in for AdMob (play-services-ads), an ad service that cannot be reached here: no ad ever
 * loads, so the banner stays hidden. See README.md.
 */
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {

	private final Set<String> testDevices;

	private AdRequest(Builder builder) {
		testDevices = builder.testDevices;
	}

	public static final class Builder {

		private final Set<String> testDevices = new HashSet<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
