package EJsqFtsNKi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class lJDj2yE3G {
	/**
	 * The package's PackageInfo, as PackageManager.getPackageInfo gives it.
	 */
	public static PackageInfo PiZIXOPc3C(PackageManager packageManager, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return packageManager.getPackageInfo(packageName, flags);
	}
}
