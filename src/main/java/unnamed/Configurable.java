package unnamed;

/**
 * A utility view that UtilityLauncher reconfigures when a preference changes.
 */
public interface Configurable {
	/** Reads the view's settings from the default shared preferences. */
	void loadPreferences();

	/** Rebuilds the view's buffers for the recorder's current buffer length. */
	void reset();
}
