/*
 * Stand-in for the app store licensing client's policy, which can't be had here. The licence
 * server's stand-in refuses every check, so there is no answer for a policy to keep.
 */
package unnamed;

import android.content.Context;

public class LicensePolicy {
	public LicensePolicy(Context context, LicenseCrypter crypter) {
	}
}
