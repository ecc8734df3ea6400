// Stand-in for the licence server's client (outside code): it always refuses.
// Nothing in this build creates one.
package com.androidlicenser.android.licenser;

public class Licenser {
	/** @return false: no licence is ever granted. */
	public boolean license() {
		return false;
	}

	/** @return false: no activation code is ever accepted. */
	public boolean createLicense(String activationCode) {
		return false;
	}
}
