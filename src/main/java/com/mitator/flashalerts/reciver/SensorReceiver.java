/*
 * Repeats the boot receiver's BackgroundManager start-up calls whenever a battery or power
 * broadcast arrives, holding a partial wake lock around them.
 */
package com.mitator.flashalerts.reciver;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.mitator.flashalerts.BackgroundManager;
import com.mitator.flashalerts.MyApplication;

class SensorReceiver extends Bootreciver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"YOUR TAG");
		// Keeps the CPU awake until both calls return; the lock is released right after.
		wl.acquire();
		BackgroundManager.getInstance().init(MyApplication.getAppContext()).startReciver();
		BackgroundManager.getInstance().init(MyApplication.getAppContext()).startAlarmManager();
		wl.release();
	}
}
