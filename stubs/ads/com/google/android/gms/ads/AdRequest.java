// Stand-in for the Google Mobile Ads SDK, which can't be had here: a request for an ad.
package com.google.android.gms.ads;

public class AdRequest {
	/** No ad network answers here, so every load fails with this code. **/
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
