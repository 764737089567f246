package com.melsalix.android;

/**
 * Handed in by the caller to hear from the decoder; type 1 carries the decode rate (a Double,
 * frames per second) in obj.
 */
public interface PlayerListener {
	void playerCallback(int type, int arg1, int arg2, Object obj);
}
