/*
 * Starts the flash service when a call rings and stops it when the call is answered or ends, each
 * gated by user preferences. Ringing also checks a switch for the current ringer mode.
 * startFlashOnCall stores a call marker before starting the service.
 */
package com.mitator.flashalerts.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mitator.flashalerts.Main;
import com.mitator.flashalerts.flash;

public class Callreciver extends BroadcastReceiver {
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	/**
	 * Kept so startFlashOnCall can start the service; pref, editor and this field are all reset on
	 * every broadcast.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = pref.edit();
		this.context = context;

		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {

				Log.e("Call", "Ringing");
				// Each preference defaults to true, so a key that was never saved counts as
				// enabled.
				if (pref.getBoolean("enablef", true)) {
					if (pref.getBoolean("incomingcall", true)) {
						try {
							// If no Main instance is held, the exception is caught and logged, and
							// the flash still starts.
							Main.instance.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						// Ringer modes other than these three cases start nothing.
						switch (am.getRingerMode()) {
						case AudioManager.RINGER_MODE_SILENT:
							if (pref.getBoolean("silent", true)) {
								startFlashOnCall();
							}
							break;
						case AudioManager.RINGER_MODE_VIBRATE:
							if (pref.getBoolean("vib", true)) {
								startFlashOnCall();
							}
							break;
						case AudioManager.RINGER_MODE_NORMAL:
							if (pref.getBoolean("ring", true)) {
								startFlashOnCall();
							}
							break;
						}
					}
				}
			}

			// Answering the call (offhook) or ending it (idle) stops the flash service, under the
			// same two switches as ringing.
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				Log.e("Call", "Idle");
				if (pref.getBoolean("enablef", true)) {
					if (pref.getBoolean("incomingcall", true)) {
						try {
							context.stopService(new Intent(context, flash.class));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				Log.e("Call", "offhook");
				if (pref.getBoolean("enablef", true)) {
					if (pref.getBoolean("incomingcall", true)) {
						try {
							context.stopService(new Intent(context, flash.class));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	void startFlashOnCall() {
		// commit writes synchronously, so the marker is stored before the service starts.
		editor.putInt("call", 1);
		editor.commit();
		context.startService(new Intent(context, flash.class));
	}

}
