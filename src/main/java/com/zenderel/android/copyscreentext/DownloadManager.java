/*
 * Reads the server's tab-separated language list, then downloads a chosen language's zip and
 * unpacks it into the OCR folder. DownloadLanguageBrief must succeed before DownloadLanguage is
 * called, because only that success sets the server folder and the array that the index refers to.
 * The download runs on its own thread and reports through the Handler set with SetMessageHandler.
 * It first writes into a per-language temp folder, and the files move into place only after the
 * whole zip has been unpacked. CancelDownload sets a flag that both the copy loop and the unzip
 * loop check.
 */
package com.zenderel.android.copyscreentext;

import android.os.Handler;

import com.itwizard.mezzofanti.OCR;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lists the languages on the language server and downloads them into the OCR language folder,
 * telling its handler how a download goes.
 */
public class DownloadManager {
	/** arg1 holds the percent downloaded. */
	public static final int MSG_PROGRESS = 1;
	public static final int MSG_UNZIPPING = 2;
	public static final int MSG_DONE = 3;
	public static final int MSG_ERROR = 4;

	public static class ServerLanguage {
		/** The language's code, which names its zip and its files. */
		public String sExtName;
		public String sFullName;
		/** The size of its zip in bytes. */
		public long lDownloadSz;
	}

	/**
	 * Starts empty, not null, so an index lookup or loop before the first listing sees no
	 * languages instead of failing.
	 */
	public ServerLanguage[] m_ServerLanguages = new ServerLanguage[0];

	private Handler mHandler;
	private String mServerUrl;
	/**
	 * Volatile, because the UI thread sets it while the download thread polls it between buffers
	 * and zip entries.
	 */
	private volatile boolean mCancel;

	public void SetMessageHandler(Handler handler) {
		mHandler = handler;
	}

	public void CancelDownload() {
		// Takes effect at the next buffer or zip entry. After a cancel, the thread sends neither
		// MSG_DONE nor MSG_ERROR.
		mCancel = true;
	}

	/**
	 * Reads the server's list of languages into m_ServerLanguages. Each line of the list is the
	 * code, the full name and the zip's size in bytes, separated by tabs.
	 * 
	 * @param url The server's folder, ending in a slash.
	 * @param file The list's name in that folder.
	 * @return Whether the list was read.
	 */
	public boolean DownloadLanguageBrief(String url, String file) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url + file).openStream(), "UTF-8"));
			List<ServerLanguage> languages = new ArrayList<ServerLanguage>();
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				// Lines without exactly three fields are skipped. A size that is not a number
				// throws, and the whole listing then returns false.
				if (fields.length == 3) {
					ServerLanguage language = new ServerLanguage();
					language.sExtName = fields[0];
					language.sFullName = fields[1];
					language.lDownloadSz = Long.parseLong(fields[2].trim());
					languages.add(language);
				}
			}
			reader.close();
			// The server folder and the list are stored only after every line has been read, so a
			// failed listing keeps the previous ones.
			mServerUrl = url;
			m_ServerLanguages = languages.toArray(new ServerLanguage[0]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Downloads the language m_ServerLanguages[index] on its own thread and unzips it into the
	 * language folder. The files are moved in only when all are unzipped, so a cancelled or failed
	 * download leaves no part of the language behind.
	 */
	public void DownloadLanguage(final int index) {
		// Reset before the thread starts, so a cancel of an earlier download does not stop this
		// one.
		mCancel = false;
		final ServerLanguage language = m_ServerLanguages[index];
		new Thread() {
			@Override
			public void run() {
				File temp = new File(OCR.TESSDATA + "temp/" + language.sExtName);
				// Named after the language, so the cleanup in finally removes only this language's
				// temp files.
				temp.mkdirs();
				try {
					File zip = new File(temp, language.sExtName + ".zip");
					InputStream in = new URL(mServerUrl + language.sExtName + ".zip").openStream();
					OutputStream out = new FileOutputStream(zip);
					byte[] buffer = new byte[8192];
					long done = 0;
					int n;
					while (!mCancel && (n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						// Dividing by the larger of the listed size and the bytes read keeps the
						// value at or below 100. For example, 250 of 1000 bytes gives 25. If 1200
						// bytes arrive for a listed 1000, the result is 100.
						mHandler.obtainMessage(MSG_PROGRESS, (int)(100 * done / Math.max(language.lDownloadSz, done)), 0).sendToTarget();
					}
					in.close();
					out.close();
					if (mCancel) {
						return;
					}

					// This message changes the dialog's text before unzipping starts, which can
					// take a while and reports no progress.
					mHandler.sendEmptyMessage(MSG_UNZIPPING);
					List<File> files = new ArrayList<File>();
					ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
					ZipEntry entry;
					while (!mCancel && (entry = zin.getNextEntry()) != null) {
						// Only the last part of each entry's name is kept, so every file lands
						// directly in temp. For example, "tessdata/eng.traineddata" becomes
						// "eng.traineddata".
						File file = new File(temp, new File(entry.getName()).getName());
						out = new FileOutputStream(file);
						while ((n = zin.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
						out.close();
						files.add(file);
					}
					zin.close();
					if (!mCancel) {
						for (File file : files) {
							// Files are moved only after the whole zip is unpacked without a
							// cancel. A partly unzipped language never reaches the OCR folder.
							file.renameTo(new File(OCR.TESSDATA, file.getName()));
						}
						mHandler.sendEmptyMessage(MSG_DONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_ERROR);
				} finally {
					// Runs on success, on failure and on cancel alike. It removes the zip and any
					// files that were not moved, then the folder itself.
					for (File file : temp.listFiles()) {
						file.delete();
					}
					temp.delete();
				}
			}
		}.start();
	}
}
