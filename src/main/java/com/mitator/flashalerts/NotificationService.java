package com.mitator.flashalerts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Flashes on other apps' notifications; it only gets them once notification access is granted,
 * which the access button in Main opens.
 */
public class NotificationService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The app's own notices (the flash notice among them) start no flash.
        if (getPackageName().equals(sbn.getPackageName())) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both default to on, as Main shows them.
        if (pref.getBoolean("enablef", true) && pref.getBoolean("notification", true)) {
            // Mode 2: flash blinks "no" times and stops itself.
            pref.edit().putInt("call", 2).commit();
            startService(new Intent(this, flash.class));
        }
    }
}
