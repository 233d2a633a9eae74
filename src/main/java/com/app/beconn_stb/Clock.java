/*
 * Repeating one-second timer on the main looper that tells every listener the current time and
 * also reports minute changes. The first tick runs one second after construction. Each tick
 * reposts itself until the constructing context is a destroyed Activity.
 */
package com.app.beconn_stb;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;

import java.util.ArrayList;

/**
 * Orologio dei player: ogni secondo, sul thread principale, avvisa gli ascoltatori con l'ora
 * attuale (OnSecondTick) e, quando cambia il minuto, anche con OnMinuteTick.
 * Si ferma quando l'activity che lo ha creato viene distrutta.
 */
public class Clock {
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ArrayList<OnClockTickListner> mListners = new ArrayList<OnClockTickListner>();
	/**
	 * -1 means no tick yet, so the first tick never reports a minute change.
	 */
	private int mLastMinute = -1;

	// il secondo parametro e' il tipo di orologio: i player passano 0 (scatto ogni secondo)
	public Clock(Context context, int tipo) {
		mContext = context;
		mHandler.postDelayed(mTick, 1000);
	}

	public void AddClockTickListner(OnClockTickListner listner) {
		mListners.add(listner);
	}

	private Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mContext instanceof Activity && ((Activity) mContext).isDestroyed()) {
				return;
			}
			Time currentTime = new Time();
			currentTime.setToNow();
			for (OnClockTickListner listner : mListners) {
				listner.OnSecondTick(currentTime);
				// Example: a tick at 10:59:59 stores 59; the next, at 11:00:00, sees 0 and fires
				// OnMinuteTick.
				if (mLastMinute != -1 && currentTime.minute != mLastMinute) {
					listner.OnMinuteTick(currentTime);
				}
			}
			mLastMinute = currentTime.minute;
			mHandler.postDelayed(mTick, 1000);
		}
	};
}
