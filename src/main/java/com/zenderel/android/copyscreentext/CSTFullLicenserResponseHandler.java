/*
 * Holds the activity it is built with and passes the request to close the licence dialog on to it;
 * the activity owns the dialog itself.
 */
package com.zenderel.android.copyscreentext;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;

/**
 * Handles the licence server's answers for the full version and owns its licence dialog. Nothing
 * in this free build creates it.
 */
public class CSTFullLicenserResponseHandler {
	private final CopyScreenText mActivity;

	public CSTFullLicenserResponseHandler(CopyScreenText activity) {
		mActivity = activity;
	}

	public void dismissLicenseDialog() {
		mActivity.dismissLicenseDialog();
	}
}
