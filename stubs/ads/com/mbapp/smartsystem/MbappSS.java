// Stand-in for the MbappSS promotion SDK, which can't be had here. Its configs answer "off", it has
// nothing to show on the gift button, and its quit dialog simply quits.
package com.mbapp.smartsystem;

import android.app.Activity;
import android.content.Context;

public class MbappSS {
	private static final MbappSS INSTANCE = new MbappSS();

	public static MbappSS getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
	}

	public String getConfig(Context context, String key) {
		return "off";
	}

	public void clickSpriteButton(Activity activity) {
	}

	public void spriteButtonResume(SpriteButtonListener listener) {
		listener.onChange(false, 0);
	}

	public void spriteButtonPause() {
	}

	public void showQuitRate(Activity activity) {
		activity.finish();
	}
}
