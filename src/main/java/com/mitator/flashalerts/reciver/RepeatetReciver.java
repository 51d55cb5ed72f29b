/*
 * Registers the call, boot and battery receivers at runtime on the application context, once per
 * process, and on every run forces the system to rebind the notification listener. A static field
 * remembers the context already used, so later broadcasts skip registration and go straight to the
 * rebind toggle.
 */
package com.mitator.flashalerts.reciver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mitator.flashalerts.MyApplication;
import com.mitator.flashalerts.NotificationService;

public class RepeatetReciver extends BroadcastReceiver {

	private Callreciver incomingReceiver;

	private Bootreciver bootReceiver;
	private SensorReceiver sensorReceiver;
	// The application context that the receivers below were registered on; they are registered
	// once for it, and later runs only ask for the rebind.
	private static Context registeredOn;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.e("Reciver", "Run");

		// The given context is replaced by the application context so the identity check against
		// registeredOn matches across broadcasts.
		context = MyApplication.getAppContext();
		if (context == registeredOn) {
			tryReconnectService(context);
			return;
		}
		registeredOn = context;

		// Phone state receiver
		incomingReceiver = new Callreciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(TelephonyManager.EXTRA_STATE_RINGING);
		intentFilter.addAction(TelephonyManager.EXTRA_STATE_IDLE);
		intentFilter.addAction(TelephonyManager.EXTRA_STATE_OFFHOOK);
		intentFilter.addDataScheme("package_name");
		// Callreciver acts only on ACTION_PHONE_STATE_CHANGED and reads the call state from its
		// extra; the state strings are also added here as actions.
		context.registerReceiver(incomingReceiver,
				new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		context.registerReceiver(incomingReceiver,
				new IntentFilter(TelephonyManager.EXTRA_STATE_RINGING));
		context.registerReceiver(incomingReceiver,
				new IntentFilter(TelephonyManager.EXTRA_STATE_IDLE));
		context.registerReceiver(incomingReceiver,
				new IntentFilter(TelephonyManager.EXTRA_STATE_OFFHOOK));
		
		context.registerReceiver(incomingReceiver, intentFilter);

		// Boot receiver
		bootReceiver = new Bootreciver();
		// Covers both the standard boot action and the quick boot action.
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction(Intent.ACTION_BOOT_COMPLETED);
		intentFilter1.addAction("android.intent.action.QUICKBOOT_POWERON");
		context.registerReceiver(bootReceiver,
				new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
		context.registerReceiver(bootReceiver, 
				new IntentFilter("android.intent.action.QUICKBOOT_POWERON"));
		
		context.registerReceiver(bootReceiver, intentFilter1);


		// Battery and power receiver
		sensorReceiver = new SensorReceiver();
		IntentFilter intentFilter2 = new IntentFilter();
		// ACTION_BATTERY_CHANGED is sticky and sent on battery updates, so SensorReceiver runs
		// right after registration and then again later.
		intentFilter2.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter2.addAction(Intent.ACTION_POWER_CONNECTED);
		context.registerReceiver(sensorReceiver,intentFilter2);

		tryReconnectService(context);
	}


	public void tryReconnectService(Context context) {
		// Toggle the listener component off and on to force the system to rebind it
		PackageManager pm = context.getPackageManager();
		// Disabling before enabling makes the system drop and rebind the listener; DONT_KILL_APP
		// keeps this process running during the change.
		pm.setComponentEnabledSetting(new ComponentName(context, NotificationService.class),PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName(context, NotificationService.class),PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // requestRebind exists only from API level N, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationService.requestRebind(new ComponentName(context, NotificationService.class));
        }
	}


}
