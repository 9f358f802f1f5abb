/*
 * Checks the app's license through LicenseManager and posts one of two Runnables to the main
 * thread with the result. A LicenseCrypter, built from the package name and the device's Android
 * ID, backs the policy and also decrypts a license kept in default SharedPreferences. checkLicense
 * falls back on that stored license when the check reports an application error. A denial also
 * shows a modal dialog: Try Again runs checkLicense again, and Purchase opens the app's store
 * listing.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

public class LicenseChecker {

	private Context context;
	private Runnable onLicensed;
	private Runnable onUnlicensed;
	private LicenseCrypter crypter;
	private LicenseManager checker;
	/**
	 * Results go through this main-looper handler, so onLicensed, onUnlicensed and the dialog run
	 * on the UI thread whichever thread delivers the callback.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SharedPreferences prefs;

	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public LicenseChecker(Context context, Runnable onLicensed, Runnable onUnlicensed) {
		this.context = context;
		this.onLicensed = onLicensed;
		this.onUnlicensed = onUnlicensed;

		// The device's Android ID is what the stored license encrypts.
		final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		crypter = new LicenseCrypter(salt, context.getPackageName(), deviceId);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private void showInvalidLicenseDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Invalid License");
		// Not cancelable, so the dialog can only be left through Try Again or Purchase.
		builder.setCancelable(false);
		builder.setMessage("A valid license was not found. If you purchased this app, connect to a network and press Try Again. Otherwise, You must purchase this app to be able to use it.");
		builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	checkLicense();
		    }
		});
		builder.setNegativeButton("Purchase", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int id) {}
		});
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The Purchase handler is set on the button after show(), because getButton returns the
		// button only once the dialog is created. A View listener set this way also leaves the
		// dialog open after the click.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+context.getPackageName())));
			}
		});
    }
	
	// Returns true if the locally stored license decrypts to this device's Android ID.
	private boolean hasStoredLicense() {
    	try {
    		// A missing preference gives null here; whatever decrypt then does with a null or
    		// corrupt value, any exception is caught and the method returns false.
    		String encASID = prefs.getString("LICENSE", null);
			String decASID = crypter.decrypt(encASID, "LICENSE");
			if (decASID != null && decASID.equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return false;
	}
	
	public void checkLicense() {
		// Paste the license key below
		checker = new LicenseManager(context,
				new LicensePolicy(context, crypter),
				"YOUR_BASE64_PUBLIC_KEY");
		// Each outcome destroys the checker after posting its result; dontAllow also queues the
		// invalid-license dialog after onUnlicensed on the main thread.
		checker.checkAccess(new LicenseCallback() {
			public void allow(int reason) {
				mainHandler.post(onLicensed);
				checker.destroy();
			}

			@Override
			public void dontAllow(int reason) {
				mainHandler.post(onUnlicensed);
				checker.destroy();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showInvalidLicenseDialog();
					}
				});
			}

			@Override
			public void applicationError(int reason) {
				// Fall back to the locally stored license
				if (hasStoredLicense()) {
					allow(0);
				} else {
					dontAllow(0);
				}
			}

		});
	}

}
