/*
 * Callbacks that Clock calls on the main thread, once each second and again for each new minute.
 */
package com.app.beconn_stb;

import android.text.format.Time;

/**
 * Ascoltatore dell'orologio dei player (Clock).
 */
public interface OnClockTickListner {
	void OnSecondTick(Time currentTime);

	void OnMinuteTick(Time currentTime);
}
