/*
 * Stand-in for the app store licensing client and its licence server, which can't be had here.
 * The server is not rebuilt: every check is refused.
 */
package unnamed;

import android.content.Context;

public class LicenseManager {
	/** The reason given with every refusal. */
	public static final int NOT_LICENSED = 1;

	public LicenseManager(Context context, LicensePolicy policy, String publicKey) {
	}

	/**
	 * Answers dontAllow, as a licence server answers a user without a licence.
	 */
	public void checkAccess(LicenseCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}

	/**
	 * Ends the check; the stand-in holds no connection to close.
	 */
	public void destroy() {
	}
}
