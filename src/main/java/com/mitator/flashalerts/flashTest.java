/*
 * Runs a torch-blinking service that is started, configured and stopped the same way as the alert
 * service: it posts an ongoing notification, reads mode, on, off and no from default shared
 * preferences, lights the torch in init, then runs a FlashlightSwitch task that toggles it. API 23
 * and later use CameraManager torch mode on a selected id; older levels switch the flash mode of a
 * legacy Camera in preview. onDestroy cancels the task, waits for it to leave its synchronized
 * run, turns the torch off and removes notification 1, leaving the process running.
 */
package com.mitator.flashalerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

public class flashTest extends Service {
    /**
     * Blink pattern from the "call" preference: 1 repeats until cancelled, 2 stops after counting
     * cycles, and other values leave the task with nothing to do.
     */
    private int mode = -1;
    private FlashlightSwitch flashlightSwitch;
    /**
     * Torch camera id for API 23 and later, chosen by init and shared with the task and onDestroy.
     */
    private String flashCameraId;
    /**
     * Legacy camera, set only below API 23, so on newer levels the release in onDestroy is
     * skipped.
     */
    private Camera camera;
    private CameraManager manager;
    /**
     * Shared with the task, which changes its flash mode and reapplies it on each toggle.
     */
    private Camera.Parameters parameters;
    private SharedPreferences sp;
    /**
     * Millisecond sleep lengths; off is waited before each light-on step and on before each
     * light-off step in the API 23 branch.
     */
    private int off, on;
    /**
     * Cycle limit for mode 2, default 2.
     */
    private int no;

    public flashTest() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The torch cleanup must stay after the task is cancelled and has left doInBackground.
     * Otherwise the worker could switch the light back on once it has been turned off.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("Call", "Destroy");
        try {
            if (flashlightSwitch != null) {
                flashlightSwitch.cancel(true);
                // doInBackground holds this lock, so this waits until the worker has left it.
                synchronized (flashlightSwitch) {
                }
            }
                // Safe to release here only because the wait above guarantees the worker has
                // stopped touching the camera.
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                if (manager != null) {
                    try {
                        // Leaves the torch off even if the worker was interrupted while it was
                        // lit.
                        manager.setTorchMode(flashCameraId, false);
                    } catch (CameraAccessException e) {
                    }
                }


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Same id as the notification posted in startInForeground.
            notificationManager.cancel(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // The notification is posted before the flash check, so an early stopSelf still has one
        // for onDestroy to cancel.
        stopForeground(true);
        startInForeground();
        sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Without a flash feature the service stops before reading preferences or starting a task.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            stopSelf();
            return;
        } else {
            if (flashlightSwitch != null) {
                flashlightSwitch.cancel(true);
            }
            // Missing keys fall back to mode 1, 200 ms on, 200 ms off and 2 cycles.
            mode = sp.getInt("call", 1);
            on = sp.getInt("on", 200);
            off = sp.getInt("off", 200);
            no = sp.getInt("no", 2);

            Log.e("Call", "mode" + mode+"on"+on+"off"+off+"no"+no);
            // Must precede the task, which depends on the manager, camera id, camera and
            // parameters set here.
            init();
            flashlightSwitch = new FlashlightSwitch();
            flashlightSwitch.execute(mode);
        }
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system may recreate the service after a kill, rerunning onCreate with fresh
        // preference values.
        return Service.START_STICKY;
    }


    /**
     * Selects the torch source for the platform level and leaves the light on, so the first off
     * wait in the task is spent lit.
     */
    void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            // Kept when no camera reports a flash or when listing cameras fails.
            flashCameraId = "0";
            try {

                String[] list = manager.getCameraIdList();
                // The last camera whose FLASH_INFO_AVAILABLE is true is chosen; for ids "0" and
                // "1", both with flash, the result is "1". A null value is skipped.
                for (String id : list) {
                    CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
                    if (cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null) {
                        if (cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                            flashCameraId = id;
                        }
                    }

                }
            } catch (CameraAccessException e) {
            }
            try {
                manager.setTorchMode(flashCameraId, true);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        else {
            // The legacy path needs an opened camera with a preview target and running preview,
            // with torch flash mode applied before preview starts.
            camera = Camera.open();
            parameters = camera.getParameters();
            SurfaceTexture mPreviewTexture = new SurfaceTexture(1);
            try {
                camera.setPreviewTexture(mPreviewTexture);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();

        }
    }

    // Mode 1 blinks until cancelled, mode 2 blinks "no" times and then stops the service.
    public class FlashlightSwitch extends AsyncTask<Integer, Void, Void> {
        /**
         * Branches on platform level and on the outer mode field and returns null in all paths; on
         * API 23 and later a CameraAccessException stops the service.
         */
        @Override
        protected synchronized Void doInBackground(Integer... mode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    switch (flashTest.this.mode) {
                        case 1:

                                try {
                                    // Exited only by the interruption that cancel(true) delivers
                                    // during a sleep; one cycle lasts off plus on milliseconds,
                                    // 400 ms with defaults.
                                    while (true) {
                                        Thread.sleep(off);

                                        manager.setTorchMode(flashCameraId, true);
                                        Thread.sleep(on);
                                        manager.setTorchMode(flashCameraId, false);
                                    }
                                } catch (InterruptedException ignored) {
                                }
                            break;
                        case 2:
                            try {

                                int c=0;
                                // c counts completed cycles; with no = 2 the stop request first
                                // fires when c becomes 2, and the loop continues until onDestroy's
                                // interruption ends it or c goes past no.
                                while (no >= c) {
                                    Log.e("notification", "domn"+no);

                                    Thread.sleep(off);
                                    manager.setTorchMode(flashCameraId, true);
                                    Thread.sleep(on);
                                    manager.setTorchMode(flashCameraId, false);
                                    c++;
                                    // stopService triggers onDestroy on the main thread, and its
                                    // cancel(true) interrupts this worker's next sleep.
                                    if (c >= no) {
                                        try {
                                            stopService(new Intent(getApplicationContext(), flashTest.class));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }  catch (InterruptedException ignored) {
                            }
                            break;
                    }
                } catch (CameraAccessException e) {
                    // Any camera access failure ends the service, and onDestroy then switches the
                    // torch off.
                    stopService(new Intent(getApplicationContext(), flashTest.class));
                }
            } else {
                switch (flashTest.this.mode) {
                    case 1:
                        try {
                            // Checking isCancelled here ends the legacy loop at the next pass when
                            // a cancel arrives between sleeps.
                            while (!isCancelled()) {
                                if (camera != null) {
                                    Thread.sleep(off);
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    camera.setParameters(parameters);
                                    Thread.sleep(on);
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    camera.setParameters(parameters);
                                }
                            }
                        }  catch (InterruptedException ignored) {
                        }
                        break;

                    case 2:
                        try {
                            int c= 0;
                            // Ends when c passes no or the task is cancelled; cycles only count
                            // while camera is non-null.
                            while (no >=  c && !isCancelled()) {
                                if (camera != null) {
                                    Thread.sleep(off);
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    camera.setParameters(parameters);
                                    Thread.sleep(on);
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    camera.setParameters(parameters);
                                    c++;
                                    if (c >= no) {
                                        try {
                                            stopService(new Intent(getApplicationContext(), flashTest.class));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                        }  catch (InterruptedException ignored) {
                        }
                        break;
                }
            }
            return null;

        }

    }

    /**
     * On API 26 and later, sets up a minimum-importance channel and posts ongoing,
     * non-auto-cancelling notification 1; below that level nothing is shown.
     */
    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel with an existing id is permitted, so repeated onCreate calls
            // share CHANNEL_1.
            String CHANNEL_ID = "CHANNEL_1";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_MIN);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

            Notification notification = builder.setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.noti)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .build();

            notificationManager.notify(1, notification);
        }
    }
}
