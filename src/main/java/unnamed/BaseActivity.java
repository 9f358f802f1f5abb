package unnamed;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends Activity {
	/**
	 * The platform action bar of this activity's window.
	 */
	public ActionBar actionBar() {
		return getActionBar();
	}
}
