/*
 * Home screen of the audio tools: its buttons open one audio utility, and its options menu opens
 * settings or an info dialog. Each onResume starts a LicenseChecker with two runnables that set or
 * clear clickAllowed. launchUtil reads that flag before it starts UtilityLauncher with a numeric
 * utility id in the "load_util" extra.
 */
package org.soltelio.audiotools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.lang.reflect.Field;

import unnamed.AppConfig;
import unnamed.BaseActivity;
import unnamed.LicenseChecker;

public class MainActivity extends BaseActivity {
	static {
		// Runs once, when the class is first loaded and before any instance is created;
		// UtilityLauncher makes the same call.
		AppConfig.init(true);
	}

	public void showInfoDialog() {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			// The title reads "<app name> v<versionName>.<versionCode>", so versionName "1.2" with
			// versionCode 7 gives "v1.2.7". If the package lookup throws, the catch below skips
			// the whole dialog.
			dialog.setTitle(getString(R.string.app_name) + " v"
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "."
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			dialog.setView(R.layout.info);
			dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			AlertDialog d = dialog.create();
			d.show();
			// findViewById comes after show(), because the custom info layout is installed only
			// when the dialog is first shown.
			TextView text = d.findViewById(R.id.infoText);
			// Without LinkMovementMethod, links in the info text would show but not respond to
			// taps.
			text.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disablePermanentMenuKey() {
		try {
			ViewConfiguration c = ViewConfiguration.get(this);
			// Reflection clears ViewConfiguration's private flag, so hasPermanentMenuKey() on that
			// instance reports false. If the field is absent or inaccessible, the exception is
			// printed and nothing changes.
			Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (f != null) {
				f.setAccessible(true);
				f.setBoolean(c, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// whether the utility buttons accept clicks; set by the callbacks below
	private boolean clickAllowed = true;

	// run by the check started in onResume to allow clicks
	private Runnable enableClicks = new Runnable() {
		public void run() {
			// clickAllowed starts true, so buttons work until the check runs one of these
			// runnables.
			clickAllowed = true;
		}
	};

	// run by the check started in onResume to block clicks
	private Runnable disableClicks = new Runnable() {
		public void run() {
			clickAllowed = false;
		}
	};

	public void launchUtil(View view) {
		// While clickAllowed is false, a click is dropped with no feedback.
		if (clickAllowed) {
			// Meter maps to 1, FFT to 2, spectrogram to 3 and spectrum to 4. Any other view keeps
			// 0, which UtilityLauncher opens as the oscilloscope.
			int id = 0;
			switch (view.getId()) {
			case R.id.fft_btn:
				id = 2;
				break;
			case R.id.meter_btn:
				id = 1;
				break;
			case R.id.spectrogram_btn:
				id = 3;
				break;
			case R.id.spectrum_btn:
				id = 4;
				break;
			}

			Intent startUtil = new Intent(this, UtilityLauncher.class);
			startUtil.putExtra("load_util", id);
			startActivity(startUtil);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disablePermanentMenuKey();
		setContentView(R.layout.activity_main);

		// Show the SVG logo instead of a title in the action bar.
		actionBar().setDisplayHomeAsUpEnabled(true);
		actionBar().setLogo(R.drawable.logosvg);
		actionBar().setDisplayUseLogoEnabled(true);
		actionBar().setTitle("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings and info are handled here and return true; any other item returns the
		// superclass result.
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, Settings.class));
			break;
		case R.id.action_info:
			showInfoDialog();
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new check starts on every resume, so clickAllowed can change each time the activity
		// returns to the foreground.
		new LicenseChecker(this, enableClicks, disableClicks).checkLicense();
	}
}
