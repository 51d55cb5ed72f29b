/*
 * The settings screen. Each switch and seek bar loads its value from the default SharedPreferences
 * and writes it back on every change, so receivers and services can read the current settings
 * while this screen is closed. onCreate also wires the test, access and privacy buttons, starts
 * the background part through BackgroundManager and asks for the phone-state permission.
 */
package com.mitator.flashalerts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class Main extends Activity {
    // Callreciver finishes this screen when a call rings.
    public static Main instance;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.main);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Each control is stored under the key its id is named after.
        for (int id : new int[]{R.id.enablef, R.id.incomingcall, R.id.notification, R.id.ring, R.id.vib, R.id.silent}) {
            // For example, R.id.notification gives the key "notification", which
            // NotificationService reads.
            final String key = getResources().getResourceEntryName(id);
            Switch s = findViewById(id);
            // The default true matches the default the readers use, so an unset switch shows as on
            // and also acts as on.
            s.setChecked(sp.getBoolean(key, true));
            // key is final in each pass of the loop, so every listener keeps its own key. apply
            // writes to disk in the background, while the in-memory value changes at once.
            s.setOnCheckedChangeListener((button, checked) -> sp.edit().putBoolean(key, checked).apply());
        }
        // The on and off times start at 200 and may go down to 0.
        seekBar(R.id.on, R.id.ontext, R.string.on, 200, 0);
        seekBar(R.id.off, R.id.offtext, R.string.off, 200, 0);
        // With min 1, a bar at progress 0 stores 1, so the blink count can never be zero. The
        // default 2 appears as progress 1.
        seekBar(R.id.no, R.id.notext, R.string.no, 2, 1);

        findViewById(R.id.test).setOnClickListener(v -> {
            Intent test = new Intent(this, flashTest.class);
            // stopService tells whether the test was running; only then is it stopped.
            if (!stopService(test)) {
                startService(test);
            }
        });
        findViewById(R.id.access).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        findViewById(R.id.privacy).setOnClickListener(v -> new pp().show(getFragmentManager(), "pp"));

        // init has to come before the start calls, because they use the context that init stores.
        BackgroundManager background = BackgroundManager.getInstance().init(this);
        background.startReciver();
        background.startAlarmManager();
        // Without this permission no PHONE_STATE broadcast reaches Callreciver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is a runtime request, which exists only from Android 6.0 on. Older systems
            // grant the permission at install time.
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }

    // The bar's progress plus min is the stored value, shown in the text with the given format.
    private void seekBar(int id, int textId, int format, int def, int min) {
        // Worked example for "no": a stored 3 sets progress 3 - 1 = 2, and the text then shows 2 +
        // 1 = 3.
        final String key = getResources().getResourceEntryName(id);
        final TextView text = findViewById(textId);
        SeekBar bar = findViewById(id);
        bar.setProgress(sp.getInt(key, def) - min);
        text.setText(getString(format, bar.getProgress() + min));
        // The listener is attached after the initial setProgress, so loading the screen does not
        // write the stored value back. onProgressChanged also fires for a setProgress made in
        // code, not only for the user's drags.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sp.edit().putInt(key, progress + min).apply();
                text.setText(getString(format, progress + min));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
