/*
 * Hosts one audio utility view that draws from a shared AudioRecorder. onCreate copies the stored
 * sample rate and buffer size into the engine, then builds the view chosen by the "load_util"
 * extra inside utilFrame. The engine records between onResume and onPause and is released in
 * onDestroy. A registered preference listener pushes rate and buffer changes into the engine and
 * makes the view reload its preferences and reset. The menu offers settings, bitmap export and a
 * pause toggle.
 */
package org.soltelio.audiotools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import unnamed.AppConfig;
import unnamed.AudioRecorder;
import unnamed.BaseActivity;
import unnamed.Configurable;
import unnamed.LevelMeterView;
import unnamed.ScopeView;
import unnamed.SpectrogramView;
import unnamed.SpectrumView;
import unnamed.SpectrumView2;
import unnamed.WaveformUtil;

public class UtilityLauncher extends BaseActivity {
	static {
		AppConfig.init(true);
	}

	/**
	 * The one engine is handed to whichever view is built, so the view and the menu's pause toggle
	 * act on the same recorder.
	 */
	public final AudioRecorder audioEngine = new AudioRecorder();
	SharedPreferences prefs;
	/**
	 * The listener is kept in a field because SharedPreferences holds registered listeners only
	 * weakly, and an unreferenced one could be collected.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			onPreferenceChanged(prefs, key);
		}
	};

	/**
	 * utilView is set by createUtilView. onPreferenceChanged and onResume cast it to Configurable,
	 * so each view built there must implement that interface.
	 */
	View utilView = null;

	private void createUtilView() {
		// A missing extra yields 0, the oscilloscope; MainActivity's FFT button sends 2, which
		// builds a SpectrumView titled "FFT".
		int utilId = getIntent().getIntExtra("load_util", 0);
		String title = "";

		switch (utilId) {
		case 2:
			utilView = new SpectrumView(this, audioEngine);
			title = "FFT";
			break;
		case 1:
			utilView = new LevelMeterView(this, audioEngine);
			title = "Meter";
			break;
		case 3:
			utilView = new SpectrogramView(this, audioEngine);
			title = "Spectrogram";
			break;
		case 4:
			utilView = new SpectrumView2(this, audioEngine);
			title = "Spectrum";
			break;
		case 0:
			utilView = new ScopeView(this, audioEngine);
			title = "Oscilloscope";
			break;
		}
		setTitle(title);
		FrameLayout utilFrame = findViewById(R.id.utilFrame);
		utilFrame.addView(utilView);
	}

	public void onPreferenceChanged(SharedPreferences prefs, String key) {
		// Only these two keys update the engine. Any other key skips the switch but still makes
		// the view reload its preferences and reset.
		switch (key) {
		case "generalSamplerateV2":
			// Values are stored as strings and parsed, so "48000" becomes 48000. A non-numeric
			// string throws NumberFormatException, and the listener falls back to fixed defaults,
			// unlike onCreate.
			String srString = prefs.getString(key, "44100");
			audioEngine.setSampleRate(Integer.parseInt(srString));
			break;
		case "generalBufferSizeV2":
			String bufferSizeString = prefs.getString(key, "2048");
			audioEngine.setBufferSize(Integer.parseInt(bufferSizeString));
			break;
		}

		((Configurable) utilView).loadPreferences();
		((Configurable) utilView).reset();
	}

	/**
	 * Same reflective menu-key override as in MainActivity.
	 */
	public void disablePermanentMenuKey() {
		try {
			ViewConfiguration c = ViewConfiguration.get(this);
			Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (f != null) {
				f.setAccessible(true);
				f.setBoolean(c, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disablePermanentMenuKey();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is registered before the view exists, so a change arriving before
		// createUtilView reaches a null utilView.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);

		// The layout must be set before createUtilView, which looks up utilFrame in it.
		setContentView(R.layout.activity_launcher);

		// Enable the drawing cache on the root view
		getWindow().getDecorView().getRootView().setDrawingCacheEnabled(true);

		// Apply the stored sample rate and buffer size to the audio engine
		audioEngine.setSampleRate(Integer.parseInt(prefs.getString("generalSamplerateV2",
				Integer.toString(AudioRecorder.sampleRate))));
		// When nothing is stored yet, the defaults are AudioRecorder's static sampleRate and
		// bufferSize turned into strings, so parsing gives back the engine's own values.
		audioEngine
				.setBufferSize(Integer.parseInt(prefs.getString("generalBufferSizeV2", Integer.toString(AudioRecorder.bufferSize))));
		// The view is built after the engine is configured, so it is constructed against the
		// stored rate and buffer size.
		createUtilView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.launcher_menu, menu);
		// Returns true whatever the superclass returned, so the launcher menu is always shown.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The engine and the preference listener are released only here. onPause only stops
		// recording.
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		// The listener is removed first, so no preference change can reach the engine after
		// release.
		audioEngine.release();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, Settings.class));
			break;
		case R.id.action_export:
			WaveformUtil.exportBitmap(this);
			break;
		case R.id.action_pause:
			// The icon is chosen from isPaused after the stop request has been updated.
			audioEngine.updateStopRequest();
			// The icon shows what the next tap does: play while paused, pause while running.
			if (audioEngine.isPaused()) {
				item.setIcon(R.drawable.play);
			} else {
				item.setIcon(R.drawable.pause);
			}
			break;
		}
		// Each item, handled or not, is still passed to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		audioEngine.stopRecording();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recording starts on every resume, including the first after onCreate, and the view then
		// reloads its preferences.
		audioEngine.startRecording();

		((Configurable) utilView).loadPreferences();
	}
}
