/*
 * Keeps one process-wide manager that starts the app's background part: startReciver sends one
 * broadcast to RepeatetReciver at once, and startAlarmManager repeats that broadcast about every
 * fifteen minutes. init must run before either start method, because both use the stored context.
 * Only the application context is kept, so the singleton never holds on to an Activity.
 */
package com.mitator.flashalerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mitator.flashalerts.reciver.RepeatetReciver;

public class BackgroundManager {
    private static BackgroundManager instance;
    private Context context;

    /**
     * Synchronized, so two threads calling this for the first time at once still share one
     * instance.
     */
    public static synchronized BackgroundManager getInstance() {
        if (instance == null) {
            instance = new BackgroundManager();
        }
        return instance;
    }

    /**
     * Returns this so that callers can chain it, as in getInstance().init(this). A later call sets
     * the same application context again.
     */
    public BackgroundManager init(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    // RepeatetReciver registers the receivers and rebinds NotificationService.
    public void startReciver() {
        context.sendBroadcast(new Intent(context, RepeatetReciver.class));
    }

    // The alarm fires RepeatetReciver again, so the receivers are registered anew after the
    // system has dropped them.
    public void startAlarmManager() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code 0 and the same intent give the same PendingIntent on every call, and
        // FLAG_UPDATE_CURRENT reuses it. AlarmManager replaces an alarm whose PendingIntent
        // matches, so each launch of Main resets the one alarm instead of adding another.
        // FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, RepeatetReciver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed realtime keeps counting while the device sleeps, and the WAKEUP type wakes the
        // device to deliver the alarm. The first delivery comes one interval from now, because
        // startReciver already covers the present moment.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }
}
