/*
 * Exercises the language list, the language downloads and the OCR language choice. setUp removes
 * the German data, starts the activity and waits for the download list. One test downloads German
 * through the preference, chooses it and reads German text. Another runs its own local HTTP server
 * that holds back part of a zip, so a cancel lands mid-download, then checks that nothing is left.
 * The last points the manager at a closed port.
 */
package com.zenderel.android.copyscreentext;

import static com.zenderel.android.copyscreentext.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentextfree.R;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Languages: the server's list, downloads and the OCR language. Needs stubs/langserver.sh running. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
	private static final File GERMAN = new File("/sdcard/tessdata/deu.traineddata");

	private CopyScreenText mActivity;
	private ListPreference mDownload;

	@Before
	public void startAppWithoutGerman() throws Exception {
		GERMAN.delete();
		mActivity = startApp();
		mDownload = (ListPreference)mActivity.findPreference(CopyScreenText.KEY_DOWNLOAD_NEW_LANGUAGE);
		// Polls up to a minute for the download preference to become enabled before any test picks
		// from its list.
		waitFor("the language list", mDownload::isEnabled);
	}

	/** Chooses German in the download list. */
	private void downloadGerman() {
		// Entries and entry values are parallel arrays, so the index of the first entry starting
		// "German - " selects German's value.
		int german = Arrays.asList(mDownload.getEntries()).indexOf(
				Arrays.stream(mDownload.getEntries()).filter(e -> e.toString().startsWith("German - ")).findFirst().get());
		choose(mActivity, CopyScreenText.KEY_DOWNLOAD_NEW_LANGUAGE, mDownload.getEntryValues()[german].toString());
		assertSame(mActivity.getProgressDialog(), ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadedLanguageCanBeChosenAndReadsItsText() throws Exception {
		// An installed language is listed as name, size and then the reinstall string, e.g.
		// "English - 1,024KB - " followed by that string.
		assertTrue(Arrays.toString(mDownload.getEntries()), Arrays.asList(mDownload.getEntries()).stream()
				.anyMatch(e -> e.toString().matches("English - [0-9,.]+KB - " + mActivity.getString(R.string.reinstall))));
		downloadGerman();
		waitFor("the download", () -> mActivity.getString(R.string.language_download_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mActivity.getProgressDialog().isShowing());
		assertTrue(GERMAN.length() > 0);

		choose(mActivity, CopyScreenText.KEY_SET_LANGUAGE, "deu");
		assertEquals("German", mActivity.findPreference(CopyScreenText.KEY_SET_LANGUAGE).getSummary());
		String text = "Größere Übungen für Straßen";
		write(screen(text), "/sdcard/tessdata/temp/german.png");
		ScreenShotService.copyImageText(app(), "/sdcard/tessdata/temp/german.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text, clipboard());
	}

	@Test
	public void cancelledDownloadLeavesNoPartOfTheLanguage() throws Exception {
		// A server that sends the start of a whole German zip, and the rest once the download is cancelled.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(zip);
		zipOut.putNextEntry(new ZipEntry(GERMAN.getName()));
		// The 50000 bytes come from a fixed seed, so the zip is the same on every run. Random
		// bytes barely compress, so the zip stays well above the 20000 bytes sent first.
		byte[] data = new byte[50000];
		new Random(1).nextBytes(data);
		zipOut.write(data);
		zipOut.close();
		CountDownLatch cancelled = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The list request gets one tab-separated line of code, name and zip size. Any other
			// path gets the zip.
			boolean list = exchange.getRequestURI().getPath().endsWith("languages.txt");
			// A length of 0 makes HttpServer send a chunked body, so the client learns no total
			// length up front.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(list ? ("deu\tGerman\t" + zip.size() + "\n").getBytes() : Arrays.copyOf(zip.toByteArray(), 20000));
			exchange.getResponseBody().flush();
			try {
				// Holds the rest back until the test cancels, for up to 10 s. If no cancel comes,
				// the response ends after only 20000 bytes.
				if (!list && cancelled.await(10, TimeUnit.SECONDS)) {
					exchange.getResponseBody().write(zip.toByteArray(), 20000, zip.size() - 20000);
				}
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		server.start();
		try {
			DownloadManager downloadManager = new DownloadManager();
			downloadManager.SetMessageHandler(new CopyScreenTextHandler(mActivity));
			assertTrue(downloadManager.DownloadLanguageBrief("http://127.0.0.1:" + server.getAddress().getPort() + "/", "languages.txt"));
			// The dialog must exist before DownloadLanguage, since the wait below reads its
			// progress.
			mActivity.createProgressDialog("German");
			downloadManager.DownloadLanguage(0);
			waitFor("progress", () -> mActivity.getProgressDialog().getProgress() > 0);
			downloadManager.CancelDownload();
			// Released only after the cancel, so the download still receives data once cancelled
			// and must drop it.
			cancelled.countDown();
			waitFor("the download to stop", () -> !new File("/sdcard/tessdata/temp/deu").exists());
			assertFalse(GERMAN.exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void serverDownTellsTheUser() {
		// Nothing is expected to listen on local port 9, so the connection fails and the list
		// fetch returns false.
		assertFalse(new DownloadManager().DownloadLanguageBrief("http://127.0.0.1:9/android/copyscreentext/", "languages.txt"));
		// The test posts message 5 to the handler itself and expects the server-problem toast from
		// it.
		new CopyScreenTextHandler(mActivity).sendEmptyMessage(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mActivity.getString(R.string.language_server_problem), ShadowToast.getTextOfLatestToast());
	}
}
