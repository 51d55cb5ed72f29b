/*
 * Reacts to any broadcast by initialising the shared BackgroundManager with the application
 * context, then starting its receiver and then its alarm manager.
 */
package com.mitator.flashalerts.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitator.flashalerts.BackgroundManager;
import com.mitator.flashalerts.MyApplication;

public class Bootreciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the application context instead of the context passed in.
        BackgroundManager.getInstance().init(MyApplication.getAppContext()).startReciver();
        BackgroundManager.getInstance().init(MyApplication.getAppContext()).startAlarmManager();
    }

}
