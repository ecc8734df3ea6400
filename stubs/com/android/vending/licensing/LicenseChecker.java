// Stand-in for the market licensing library's checker (outside code): it always refuses.
// Nothing in this build creates one.
package com.android.vending.licensing;

public class LicenseChecker {
	/**
	 * The callback runs at once on the caller's thread, unlike the library's checker, which asks
	 * the market service and answers later.
	 */
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}
}
