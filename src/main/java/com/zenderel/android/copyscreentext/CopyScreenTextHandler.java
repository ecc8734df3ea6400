/*
 * Turns messages from a language download, and from the listing of the server's languages, into
 * changes on the settings screen. Before a download starts, the activity must have made the
 * progress dialog, because every download message updates or closes that dialog. When a download
 * finishes, both language lists are rebuilt. When a listing arrives, the download preference is
 * filled in and enabled. Picking an entry in that preference starts the next download through the
 * activity's DownloadManager.
 */
package com.zenderel.android.copyscreentext;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.widget.Toast;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentextfree.R;

/**
 * The settings screen's side of the language list and the language downloads. Messages 5 and 6
 * end the listing, the DownloadManager's messages a download.
 */
public class CopyScreenTextHandler extends Handler {
	private final CopyScreenText mActivity;

	public CopyScreenTextHandler(CopyScreenText activity) {
		// Bound to the main looper, so every message is handled on the UI thread. The download
		// thread can therefore send messages while the dialog and preferences are only touched
		// here.
		super(Looper.getMainLooper());
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Read on every message. The dialog for a new download is made just before that download
		// starts, so a new dialog replaces the old one between downloads.
		ProgressDialog progressDialog = mActivity.getProgressDialog();
		switch (msg.what) {
		case DownloadManager.MSG_PROGRESS:
			// arg1 is already a percent from 0 to 100, so it is passed on unchanged.
			progressDialog.setProgress(msg.arg1);
			break;
		case DownloadManager.MSG_UNZIPPING:
			progressDialog.setMessage(mActivity.getString(R.string.unzipping));
			break;
		case DownloadManager.MSG_DONE:
			progressDialog.dismiss();
			Toast.makeText(mActivity, R.string.language_download_success, Toast.LENGTH_SHORT).show();
			// Both lists are rebuilt, so the new language appears as installed and is no longer
			// offered for download.
			mActivity.createValidLangsSubMenu();
			mActivity.createDownloadableLangsSubMenu();
			break;
		case DownloadManager.MSG_ERROR:
			progressDialog.dismiss();
			Toast.makeText(mActivity, R.string.language_download_error, Toast.LENGTH_LONG).show();
			break;
		case 5:
			Toast.makeText(mActivity, R.string.language_server_problem, Toast.LENGTH_LONG).show();
			break;
		case 6:
			ListPreference downloadPreference = mActivity.getDownloadLanguagePreferece();
			// The entries are the names shown to the user. Each value must parse as an int,
			// because it is used below as an index into m_ServerLanguages.
			downloadPreference.setEntries(msg.getData().getStringArray("language_entries"));
			downloadPreference.setEntryValues(msg.getData().getStringArray("language_values"));
			downloadPreference.setEnabled(true);
			downloadPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					DownloadManager downloadManager = mActivity.getDownloadManager();
					// For example, the value "2" selects m_ServerLanguages[2]. Its full name
					// titles the dialog, and that same index is passed to the download.
					int index = Integer.parseInt(newValue.toString());
					// The dialog is made before the download thread starts, so the first progress
					// message always finds it.
					mActivity.createProgressDialog(downloadManager.m_ServerLanguages[index].sFullName);
					downloadManager.DownloadLanguage(index);
					// The choice starts a download and is not stored.
					return false;
				}
			});
			break;
		}
	}
}
