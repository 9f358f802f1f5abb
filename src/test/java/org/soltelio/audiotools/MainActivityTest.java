/*
 * Robolectric tests of the start screen, the licence dialog, the info dialog and the settings
 * screen. Intents started by clicks are read back from the activity's shadow instead of being
 * launched, and getNextStartedActivity takes each one off the queue, so every check sees only the
 * intent its own click started.
 */
package org.soltelio.audiotools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Takes the activity through create, start and resume, then idles the main looper so the
	 * result of the licence check is showing; the tests below expect it to be a refusal.
	 */
	private static MainActivity open() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void mainScreenShowsLogoAndLaunchesEachUtility() {
		// created, not yet resumed: the licence check has not run
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		// Stopping at create checks the screen before the licence check can block the buttons.
		assertTrue(activity.getActionBar().isShowing());
		int[] buttons = { R.id.scope_btn, R.id.meter_btn, R.id.fft_btn, R.id.spectrogram_btn, R.id.spectrum_btn };
		// Each button must start UtilityLauncher with load_util set to its index in this array:
		// scope 0, meter 1, fft 2, spectrogram 3, spectrum 4.
		for (int util = 0; util < buttons.length; util++) {
			assertTrue(activity.findViewById(buttons[util]).performClick());
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(UtilityLauncher.class.getName(), started.getComponent().getClassName());
			assertEquals(util, started.getIntExtra("load_util", -1));
		}
	}

	@Test
	public void refusedLicenceBlocksUtilitiesAndOffersRetryAndPurchase() {
		MainActivity activity = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Invalid License", shadowOf(dialog).getTitle());

		// While the licence is refused, a utility button starts nothing.
		activity.findViewById(R.id.fft_btn).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The negative button opens a store page by ACTION_VIEW for the app's package id and
		// leaves the dialog showing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("id=org.soltelio.audiotools", store.getData().getQuery());
		assertTrue(dialog.isShowing());

		// The positive button retries the check; after idling, a new dialog has replaced the old
		// one and again refuses.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
		assertEquals("Invalid License", shadowOf(again).getTitle());
	}

	@Test
	public void infoItemShowsNameAndVersion() {
		MainActivity activity = open();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_info));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title joins the app name and version; the body text comes from the infoText view
		// inside the dialog.
		assertEquals("Audio Tools v1.0.1", shadowOf(dialog).getTitle());
		TextView text = dialog.findViewById(R.id.infoText);
		assertTrue(text.getText().toString().startsWith("Five audio utilities"));
	}

	@Test
	public void settingsOpensFromBothMenusAndStoresUnderTheReadKeys() {
		MainActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// UtilityLauncher's menu must offer the same item; its controller is then taken through
		// pause, stop and destroy so it doesn't outlive this step.
		ActivityController<UtilityLauncher> launcher = Robolectric.buildActivity(UtilityLauncher.class).setup();
		shadowOf(launcher.get()).clickMenuItem(R.id.action_settings);
		assertEquals(Settings.class.getName(), shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
		launcher.pause().stop().destroy();

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Every key that the activities and views read must have a preference on the screen;
		// assertNotNull names the missing key when one fails.
		String[] keys = { "generalSamplerateV2", "generalBufferSizeV2", "fftTrackingV2", "fftLogV2",
				"enableCrosshairV2", "fftRangeV2", "fftSmoothingV2", "fftWindowV2", "fftZeroPadV2",
				"fftTrackingCountV2", "spectrumRangeV2", "spectrumSmoothingV2", "spectrumWindowV2",
				"spectrumZeroPadV2", "spectrumThemeV2", "spectrumTopV2", "spectrumBottomV2" };
		for (String key : keys) {
			assertNotNull(key, settings.findPreference(key));
		}
		ListPreference theme = (ListPreference) settings.findPreference("spectrumThemeV2");
		// The theme list offers four values, and setting one stores it as a string in the default
		// shared preferences, where the views look it up.
		assertEquals(4, theme.getEntryValues().length);
		theme.setValue("2");
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(settings).getString("spectrumThemeV2", null));
	}
}
