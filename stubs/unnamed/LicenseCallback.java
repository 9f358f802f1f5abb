/*
 * Stand-in for the app store licensing client's callback, which can't be had here.
 */
package unnamed;

/**
 * Receives the answer of a licence check.
 */
public interface LicenseCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int reason);
}
