// Stand-in for the market licensing library's callback (outside code). Nothing in this build creates one.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	/**
	 * Only dontAllow is declared; the library's callback also declares allow and applicationError.
	 */
	void dontAllow();
}
