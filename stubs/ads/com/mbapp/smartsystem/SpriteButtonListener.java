// Stand-in for the MbappSS promotion SDK, which can't be had here: told whether the gift button shows.
package com.mbapp.smartsystem;

public interface SpriteButtonListener {
	void onChange(boolean isShow, int newNum);
}
