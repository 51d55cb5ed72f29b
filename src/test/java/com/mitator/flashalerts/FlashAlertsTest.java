/*
 * Robolectric tests that run the app's flows from start to end. setUp gives the fake device a
 * camera with a flash and moves AsyncTask work onto a single real thread. Each test then sends
 * broadcasts or builds activities and services, and checks the results through shadows: started
 * and stopped services, stored preferences, the torch state and notification 1. Robolectric
 * records startService calls but does not run them, so the tests that need a flash service running
 * build it themselves.
 */
package com.mitator.flashalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mitator.flashalerts.reciver.Callreciver;
import com.mitator.flashalerts.reciver.RepeatetReciver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FlashAlertsTest {
    private Application app;
    private SharedPreferences prefs;
    private CameraManager cameras;
    private NotificationManager notices;
    // Owns the blink task's thread, so that every test ends it.
    private final ExecutorService blinker = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        // The cast works because the application that Robolectric creates from the manifest is the
        // one that stored this context in onCreate.
        app = (Application) MyApplication.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the flash feature present the services keep running.
        // withoutAFlashBothServicesStopAtOnce turns the feature off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera "0" is the one that torch() reads back.
        shadowOf(cameras).addCamera("0", cc);
        // The torch starts off, so a later torch() that returns true shows a service turned it on.
        cameras.setTorchMode("0", false);
        // The blink task then runs on blinker's real thread instead of the paused main looper.
        // That is why the tests can wait on the torch changing while the test thread sleeps.
        ShadowPausedAsyncTask.overrideExecutor(blinker);
    }

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts the blink thread. The assertion fails the test if the thread does
        // not end within five seconds, instead of letting it run on into the next test.
        blinker.shutdownNow();
        assertTrue(blinker.awaitTermination(5, TimeUnit.SECONDS));
    }

    private ShadowApplication shadowApp() {
        return shadowOf(app);
    }

    private void idle() {
        // Runs the tasks posted to the main looper, including the delivery of broadcasts to
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls with real sleeps, because the blink thread changes the torch outside the main looper.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // The idle call makes sure the receivers have run before the caller's assertions.
        idle();
    }

    private String nextStarted() {
        // Only the first started service is returned and the rest are dropped, so each call sees
        // only what the steps since the last call started. Returns null if none started.
        Intent intent = shadowApp().getNextStartedService();
        shadowApp().clearStartedServices();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private boolean torch() {
        return shadowOf(cameras).getTorchMode("0");
    }

    /**
     * Checks three effects of RepeatetReciver: Callreciver is registered for phone-state changes,
     * an alarm aims at RepeatetReciver, and the rebind request count has risen above
     * rebindsBefore.
     */
    private void assertBackgroundStarted(int rebindsBefore) {
        idle();
        boolean callReceiver = false;
        for (ShadowApplication.Wrapper w : shadowApp().getRegisteredReceivers()) {
            callReceiver |= w.getBroadcastReceiver() instanceof Callreciver
                    && w.getIntentFilter().hasAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        }
        assertTrue("Callreciver registered for PHONE_STATE", callReceiver);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent's shadow gives back the intent that was wrapped in it, which names the
        // target component.
        assertEquals(RepeatetReciver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowNotificationListenerService.getRebindRequestCount() > rebindsBefore);
    }

    @Test
    public void launcherStartsMainAndTheBackgroundPart() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry in the manifest has to point at Main.
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        // isShown is true only if the view is attached to a window and is visible along with all
        // its parents.
        assertTrue(main.findViewById(R.id.enablef).isShown());
        assertBackgroundStarted(0);
    }

    // After a reboot, and on SensorReceiver's broadcasts
    @Test
    public void bootAndSensorBroadcastsStartTheBackgroundPartAgain() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertBackgroundStarted(0);
        // Records the counts, so the second check needs a new rebind and can compare the number of
        // receivers.
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        int receivers = shadowApp().getRegisteredReceivers().size();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertBackgroundStarted(rebinds);
        // Each run of RepeatetReciver registers the receivers only once.
        assertEquals(receivers, shadowApp().getRegisteredReceivers().size());
    }

    @Test
    public void ringingCallStartsFlashAndClosesMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(flash.class.getName(), nextStarted());
        // 1 is what a ringing call stores, while an other app's notification stores 2.
        assertEquals(1, prefs.getInt("call", 0));
        assertTrue(main.isFinishing());
    }

    /**
     * Trace for i = 0: in the normal ringer mode with "ring" off, no flash starts. Then "vib" is
     * turned off and "ring" back on, and a flash starts. This shows that only the key for the
     * current mode decides. The loop does the same for vibrate with "vib" and "silent", and for
     * silent with "silent" and "ring".
     */
    @Test
    public void ringingCallHonoursTheSwitchesAndTheRingerMode() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        String[] keys = {"ring", "vib", "silent"};
        for (int i = 0; i < modes.length; i++) {
            audio.setRingerMode(modes[i]);
            prefs.edit().putBoolean(keys[i], false).commit();
            phone(TelephonyManager.EXTRA_STATE_RINGING);
            assertNull(keys[i], nextStarted());
            prefs.edit().putBoolean(keys[(i + 1) % 3], false).putBoolean(keys[i], true).commit();
            phone(TelephonyManager.EXTRA_STATE_RINGING);
            assertEquals(keys[i], flash.class.getName(), nextStarted());
        }
        for (String key : new String[]{"enablef", "incomingcall"}) {
            // clear resets every other switch to its default true, so only the named switch is
            // off.
            prefs.edit().clear().putBoolean(key, false).commit();
            phone(TelephonyManager.EXTRA_STATE_RINGING);
            assertNull(key, nextStarted());
        }
    }

    @Test
    public void flashPostsItsNoticeAndBlinksTheTorch() throws Exception {
        prefs.edit().putInt("off", 1000).commit();
        Robolectric.buildService(flash.class).create();
        // Notification 1 is the notice that the flash service posts.
        assertNotNull(shadowOf(notices).getNotification(1));
        assertTrue(torch());
        // The two awaits need the torch to go dark and then light again, which is one full blink.
        await(() -> !torch());
        await(this::torch);
    }

    @Test
    public void answerAndHangUpStopFlash() {
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            phone(state);
            // Both going off the hook and going back to idle have to stop flash.
            assertEquals(state, flash.class.getName(), shadowApp().getNextStoppedService().getComponent().getClassName());
            shadowApp().clearStartedServices();
        }
    }

    @Test
    public void otherAppsNotificationStartsFlashInModeTwo() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onNotificationPosted(posted(app.getPackageName()));
        assertNull(nextStarted());
        service.onNotificationPosted(posted("com.example.chat"));
        assertEquals(flash.class.getName(), nextStarted());
        assertEquals(2, prefs.getInt("call", 0));
        // For either switch turned off, another app's notification starts nothing.
        for (String key : new String[]{"enablef", "notification"}) {
            prefs.edit().clear().putBoolean(key, false).commit();
            service.onNotificationPosted(posted("com.example.chat"));
            assertNull(key, nextStarted());
        }
    }

    /**
     * NotificationService reads only the package name from this notification.
     */
    private StatusBarNotification posted(String pkg) {
        return new StatusBarNotification(pkg, pkg, 7, null, 10001, 0, 0,
                new Notification(), Process.myUserHandle(), System.currentTimeMillis());
    }

    @Test
    public void flashInModeTwoBlinksThenStopsItself() throws Exception {
        // With on and off at 1, the blinks finish quickly and the test does not wait long.
        prefs.edit().putInt("call", 2).putInt("on", 1).putInt("off", 1).commit();
        Robolectric.buildService(flash.class).create();
        // Waits until the service has asked to be stopped.
        await(() -> shadowApp().getNextStoppedService() != null);
        // shutdown, unlike the shutdownNow in tearDown, does not interrupt. So termination here
        // proves the blink task returned on its own.
        blinker.shutdown();
        assertTrue("mode 2 ends by itself", blinker.awaitTermination(5, TimeUnit.SECONDS));
        assertFalse(torch());
    }

    @Test
    public void withoutAFlashBothServicesStopAtOnce() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // Each service has to stop itself in onCreate once the flash feature is missing.
        assertTrue(shadowOf(Robolectric.buildService(flash.class).create().get()).isStoppedBySelf());
        assertTrue(shadowOf(Robolectric.buildService(flashTest.class).create().get()).isStoppedBySelf());
        assertFalse(torch());
    }

    @Test
    public void mainStoresEachSettingUnderItsKey() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The click turns the switch from its default on to off, and the switch's listener stores
        // false under "silent".
        main.findViewById(R.id.silent).performClick();
        assertFalse(prefs.getBoolean("silent", true));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(nextStarted());

        TextView onText = main.findViewById(R.id.ontext);
        assertEquals(main.getString(R.string.on, 200), onText.getText().toString());
        ((SeekBar) main.findViewById(R.id.on)).setProgress(650);
        assertEquals(650, prefs.getInt("on", 0));
        assertEquals(main.getString(R.string.on, 650), onText.getText().toString());
        // The count of blinks starts at one.
        ((SeekBar) main.findViewById(R.id.no)).setProgress(0);
        assertEquals(1, prefs.getInt("no", 0));
    }

    @Test
    public void testButtonStartsAndStopsFlashTest() throws Exception {
        prefs.edit().putInt("off", 5000).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.test).performClick();
        // peek leaves the intent in the queue, unlike nextStarted.
        assertEquals(flashTest.class.getName(), shadowApp().peekNextStartedService().getComponent().getClassName());
        ServiceController<flashTest> test = Robolectric.buildService(flashTest.class).create();
        assertNotNull(shadowOf(notices).getNotification(1));
        assertTrue(torch());

        main.findViewById(R.id.test).performClick();
        assertEquals(flashTest.class.getName(), shadowApp().getNextStoppedService().getComponent().getClassName());
        // destroy runs onDestroy, which has to turn the torch off and remove notification 1.
        test.destroy();
        assertFalse(torch());
        assertNull(shadowOf(notices).getNotification(1));

        // Stopped in the middle of a blink, the torch stays off once the worker has ended.
        prefs.edit().putInt("on", 0).putInt("off", 0).commit();
        for (int i = 0; i < 20; i++) {
            test = Robolectric.buildService(flashTest.class).create();
            Thread.sleep(2);
            test.destroy();
            // The executor has one thread and runs tasks in order. Waiting on an empty task
            // therefore waits until the previous blink task has finished.
            blinker.submit(() -> { }).get();
            assertFalse(torch());
        }
    }

    @Test
    public void accessButtonOpensNotificationListenerSettings() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.access).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void privacyButtonShowsThePolicyThatAPinchZooms() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.privacy).performClick();
        idle();
        // "pp" is the tag that Main uses when it shows the dialog.
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("pp");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(main.getString(R.string.pp), shadowOf(dialog.getDialog()).getTitle().toString());
        ZoomTextView text = dialog.getDialog().findViewById(R.id.pp);
        assertEquals(main.getString(R.string.pptext), text.getText().toString());
        // Checks the family name of the typeface that the policy text uses.
        assertEquals("a.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());

        // Worked numbers: 200 to 300 scales by about 1.5, which lies between the start size and
        // three times it. 200 to 5000 would scale by 25 and is clamped at 3×. 2000 to 200 scales
        // by 0.1 and is clamped back at the start size.
        float start = text.getTextSize();
        pinch(text, 200, 300);
        assertTrue(text.getTextSize() > start);
        assertTrue(text.getTextSize() < start * 3);
        pinch(text, 200, 5000);
        assertEquals(start * 3, text.getTextSize(), 0.01);
        pinch(text, 2000, 200);
        assertEquals(start, text.getTextSize(), 0.01);
    }

    // Two fingers on a line, their distance going from one span to the other in steps.
    private static void pinch(TextView view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 0));
        // The shifted 1 marks pointer index 1 as the second finger that goes down.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        for (int step = 1; step <= 10; step++) {
            // For a pinch from 200 to 300, step 5 puts the fingers 250 apart.
            view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, from + (to - from) * step / 10));
        }
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 0));
    }

    private static MotionEvent touch(long down, int action, float span) {
        // A span of 0 gives a single finger, which the first DOWN and last UP events need.
        int count = span == 0 ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The second finger is placed span to the right of the first, so span is the distance
            // between them.
            coords[i].x = 100 + i * span;
            coords[i].y = 100;
        }
        // The values after coords are metaState, buttonState, xPrecision, yPrecision, deviceId,
        // edgeFlags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }
}
