/*
 * Robolectric tests of the settings activity, each starting it through the Host helpers. They
 * cover the first-run setup and the tutorial, the run counter's prompt for the other apps, the
 * alert when the full version is installed, a failed setup and a wrong signature. They also check
 * the delay summary, the reset of the capture method and the licence link. Preferences and files
 * set up before startApp decide which branch the activity takes.
 */
package com.zenderel.android.copyscreentext;

import static com.zenderel.android.copyscreentext.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.activities.Tutorial1;
import com.zenderel.android.copyscreentextfree.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen: first run, later runs, its alerts and its own preferences. */
@RunWith(RobolectricTestRunner.class)
public class CopyScreenTextTest {
	private static final String APP_DIR = "/data/data/com.example.android.copyscreentextfree/";

	@Test
	public void firstRunSetsUpShowsTheControlsAndOpensTheTutorial() {
		// Removing the language file makes startup copy it again, which the test checks below.
		new File("/sdcard/tessdata/eng.traineddata").delete();
		CopyScreenText activity = startApp();

		assertTrue(new File("/sdcard/tessdata/eng.traineddata").length() > 0);
		// The fallback capture program must be installed and executable after setup.
		assertTrue(new File(APP_DIR + "screenshot2").canExecute());
		assertTrue(new File(APP_DIR + "temp").isDirectory());
		// The activation category is expected to be removed in this build, while the shake
		// preference stays.
		assertNull(activity.findPreference(CopyScreenText.KEY_ACTIVATE_CATEGORY));
		assertNotNull(activity.findPreference(CopyScreenText.KEY_SHAKE));
		assertFalse(prefs().getBoolean(CopyScreenText.KEY_FIRST_RUN, true));
		// The first start counts as run 1.
		assertEquals(1, prefs().getInt(CopyScreenText.KEY_NUMBER_TIMES_RUN, 0));

		Intent tutorial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Tutorial1.class.getName(), tutorial.getComponent().getClassName());
		Tutorial1 screen = Robolectric.buildActivity(Tutorial1.class, tutorial).setup().get();
		// Started without a negative method, the tutorial shows its usual first text.
		assertEquals(activity.getString(R.string.tutorial_1_0), ((TextView)screen.findViewById(R.id.tutorial_1_0)).getText().toString());
		screen.findViewById(R.id.done).performClick();
		assertTrue(screen.isFinishing());

		click(activity, CopyScreenText.KEY_TUTORIAL);
		assertEquals(Tutorial1.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eighthRunAsksForTheOtherApps() {
		// The counter is set to 7, so this start makes it 8, which is when the other-apps question
		// appears.
		prefs().edit().putBoolean(CopyScreenText.KEY_FIRST_RUN, false).putInt(CopyScreenText.KEY_NUMBER_TIMES_RUN, 7).commit();
		CopyScreenText activity = startApp();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.other_apps_message), shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=pub:Sample%20Publisher", shadowOf(activity).getNextStartedActivity().getDataString());
		// Answering the question stops it from being asked again.
		assertFalse(prefs().getBoolean(CopyScreenText.KEY_ASK_OTHER_APPS, true));
		assertEquals(8, prefs().getInt(CopyScreenText.KEY_NUMBER_TIMES_RUN, 0));
	}

	@Test
	public void fullVersionInstalledAsksToUninstallThisOne() {
		// Installing the full package makes startup offer to uninstall this one. Declining closes
		// the screen.
		PackageInfo full = new PackageInfo();
		full.packageName = "com.example.android.copyscreentextfull";
		shadowOf(app().getPackageManager()).installPackage(full);
		CopyScreenText activity = startApp();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.full_installed), shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedSetupShowsTheFileSystemAlert() throws Exception {
		// "screenshot" becomes a folder holding a file, so setup cannot write the capture program
		// there and fails.
		File blocker = new File(APP_DIR + "screenshot/blocker");
		new File(APP_DIR + "screenshot").delete();
		blocker.getParentFile().mkdirs();
		blocker.createNewFile();
		try {
			CopyScreenText activity = startApp();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.create_filesystem_error_alert), shadowOf(dialog).getMessage().toString());
			press(dialog, DialogInterface.BUTTON_NEGATIVE);
			assertTrue(activity.isFinishing());
			// The first-run flag is not written when setup fails, so the next start tries setup
			// again.
			assertFalse(prefs().contains(CopyScreenText.KEY_FIRST_RUN));
		} finally {
			blocker.delete();
			// The blocker and its folder are removed even if an assertion fails, so later tests
			// can install the program.
			blocker.getParentFile().delete();
		}
	}

	@Test
	public void aSignatureOfNeitherCertificateClosesTheScreen() {
		// Replacing the app's signature with one that matches neither certificate makes startup
		// close the screen.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		assertTrue(startApp().isFinishing());
	}

	@Test
	public void delaySummaryFollowsTheChoice() {
		CopyScreenText activity = startApp();
		// The default delay of 3 seconds is shown as the summary before any choice is made.
		assertEquals("3 seconds", activity.findPreference(CopyScreenText.KEY_DELAY).getSummary());
		choose(activity, CopyScreenText.KEY_DELAY, "0");
		assertEquals(activity.getString(R.string.no_delay), activity.findPreference(CopyScreenText.KEY_DELAY).getSummary());
		assertEquals("0", prefs().getString(CopyScreenText.KEY_DELAY, null));
	}

	@Test
	public void resetMethodClearsNativeScreenshotsAndAsksForARestart() {
		CopyScreenText activity = startApp();
		// Set after startup, so it is the reset itself that must clear the flag.
		prefs().edit().putBoolean(CopyScreenText.KEY_NATIVE_SS, true).commit();
		click(activity, CopyScreenText.KEY_RESET_METHOD);
		assertFalse(prefs().getBoolean(CopyScreenText.KEY_NATIVE_SS, true));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void licensePreferenceOpensTheFullVersionInTheMarket() {
		CopyScreenText activity = startApp();
		// The tutorial's start intent is taken first, so the next intent is the one from the
		// licence preference.
		shadowOf(activity).getNextStartedActivity();
		click(activity, CopyScreenText.KEY_LICENSE);
		assertEquals("market://details?id=com.example.android.copyscreentextfull", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
