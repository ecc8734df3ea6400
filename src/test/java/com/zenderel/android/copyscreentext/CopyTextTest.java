/*
 * Drives the whole copy path under Robolectric. Each test draws text into the display image, binds
 * the capture and button services, starts the settings activity, triggers a copy and waits for the
 * toast that ends it. The clipboard is then compared with the drawn lines. Preferences steer the
 * delay, the capture path, image preprocessing and the character set. Tests share nothing but the
 * image and data files on disk, which each test rewrites or deletes before use.
 */
package com.zenderel.android.copyscreentext;

import static com.zenderel.android.copyscreentext.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenderel.android.copyscreentext.activities.CopyCountdown;
import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.services.CopyTextButtonService;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentextfree.R;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Copy text: capture, preprocessing, OCR and clipboard. */
@RunWith(RobolectricTestRunner.class)
public class CopyTextTest {
	private static final String LINE_1 = "The quick brown fox";
	private static final String LINE_2 = "jumps over the lazy dog";

	private CopyScreenText mActivity;
	/**
	 * Both fields are fresh for each test. mService is the instance the activity's bind reaches,
	 * so tests can call takeScreenShot on it directly.
	 */
	private ScreenShotService mService;

	@Before
	public void startApp() throws Exception {
		write(screen(LINE_1, LINE_2), DISPLAY);
		mService = bind(ScreenShotService.class);
		bind(CopyTextButtonService.class);
		mActivity = Host.startApp();
	}

	/** Presses Copy text and runs the countdown screen that it opens. */
	private CopyCountdown copyText() {
		click(mActivity, CopyScreenText.KEY_COPY_TEXT);
		// Robolectric only records started activities, so the countdown is built here from the
		// recorded intent, keeping any extras the activity put on it.
		Intent countdown = next(shadowOf(mActivity)::getNextStartedActivity, CopyCountdown.class);
		return Robolectric.buildActivity(CopyCountdown.class, countdown).setup().get();
	}

	private void waitForToast(int message) throws InterruptedException {
		waitFor("toast", () -> mActivity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void copyTextPutsTheScreenTextOnTheClipboardAfterTheDelay() throws Exception {
		// The delay is stored as a string, as list preferences store values. With "2" the
		// countdown activity must finish at once and the copy must land no sooner than 2000 ms
		// after the click.
		prefs().edit().putString(CopyScreenText.KEY_DELAY, "2").commit();
		long start = System.currentTimeMillis();
		CopyCountdown countdown = copyText();
		assertTrue(countdown.isFinishing());
		assertEquals(mActivity.getString(R.string.copy_text_delayed, 2), ShadowToast.getTextOfLatestToast());

		waitForToast(R.string.text_copied);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(LINE_1 + "\n" + LINE_2, clipboard());
		assertFalse(prefs().getBoolean(CopyScreenText.KEY_NATIVE_SS, false));
	}

	@Test
	public void turnedMirroredAndInvertedScreensAreReadOnceSetUpSo() throws Exception {
		BufferedImage text = screen(LINE_1);
		int w = text.getWidth(), h = text.getHeight();
		// Maps (x, y) to (y, w − x): a quarter turn counterclockwise, shifted back into positive
		// coordinates. The 800×150 one-line image becomes 150×800.
		AffineTransform counterClockwise = new AffineTransform(0, -1, 1, 0, 0, w);
		// Maps (x, y) to (w − x, y), a left-right mirror of the same size.
		AffineTransform mirror = new AffineTransform(-1, 0, 0, 1, w, 0);
		BufferedImage inverted = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// ~ flips every bit, so opaque white 0xFFFFFFFF becomes 0 and reads as black,
				// since TYPE_INT_RGB drops alpha. Black text 0xFF000000 turns white.
				inverted.setRGB(x, y, ~text.getRGB(x, y));
			}
		}
		String turned = "/sdcard/tessdata/temp/turned.png", mirrored = "/sdcard/tessdata/temp/mirrored.png", dark = "/sdcard/tessdata/temp/dark.png";
		// With a null destination, filter creates an image sized to the transformed bounds.
		// Nearest neighbour keeps pixels pure black or white.
		write(new AffineTransformOp(counterClockwise, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(text, null), turned);
		write(new AffineTransformOp(mirror, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(text, null), mirrored);
		write(inverted, dark);

		assertEquals(LINE_1, copyImage(turned, CopyScreenText.KEY_ROTATE_IMAGE, "90"));
		assertEquals(LINE_1, copyImage(mirrored, CopyScreenText.KEY_FLIP_IMAGE, true));
		assertEquals(LINE_1, copyImage(dark, CopyScreenText.KEY_INVERT_COLORS, true));
	}

	/** Copies the text of the image with this one preprocessing setting, the others off. */
	private String copyImage(String path, String key, Object value) {
		// Clearing first drops the previous call's setting. Without it, the rotation of "90" would
		// still apply to the mirrored image.
		prefs().edit().clear().commit();
		if (value instanceof String) {
			prefs().edit().putString(key, (String)value).commit();
		} else {
			prefs().edit().putBoolean(key, (Boolean)value).commit();
		}
		ScreenShotService.copyImageText(app(), path);
		shadowOf(Looper.getMainLooper()).idle();
		return clipboard();
	}

	@Test
	public void withoutTheFirstCaptureProgramTheSecondIsUsedFromThenOn() throws Exception {
		// With this file gone, the copy must still succeed and must leave true under
		// KEY_NATIVE_SS, which the first test expects to stay false.
		new File("/data/data/com.example.android.copyscreentextfree/screenshot").delete();
		prefs().edit().putString(CopyScreenText.KEY_DELAY, "0").commit();
		copyText();
		waitForToast(R.string.text_copied);
		assertEquals(LINE_1 + "\n" + LINE_2, clipboard());
		assertTrue(prefs().getBoolean(CopyScreenText.KEY_NATIVE_SS, false));
	}

	@Test
	public void aScreenWithoutTextTellsTheUser() throws Exception {
		write(screen(), DISPLAY);
		mService.takeScreenShot(0);
		waitForToast(R.string.low_confidence);
		// Host.clipboard gives null only when no clip was ever set, so nothing from the blank
		// screen reached it.
		assertNull(clipboard());
	}

	@Test
	public void aFailedCaptureTellsTheUser() throws Exception {
		new File(DISPLAY).delete();
		mService.takeScreenShot(0);
		waitForToast(R.string.no_access_error_alert);
	}

	@Test
	public void theDigitsCharacterSetReadsOnlyDigitsAfterARestart() throws Exception {
		choose(mActivity, CopyScreenText.KEY_CHARACTER_SET, "digits");
		assertEquals("digits", mActivity.findPreference(CopyScreenText.KEY_CHARACTER_SET).getSummary());
		assertTrue(shadowOf(mService).isStoppedBySelf());
		assertEquals(mActivity.getString(R.string.restart_required_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		write(screen("Room 42 on floor 7"), DISPLAY);
		mService.takeScreenShot(0);
		waitForToast(R.string.text_copied);
		// Digits and spaces may surround the numbers, so "42 7" or "427" pass while "Room 42 on
		// floor 7" fails. The clipboard text doubles as the failure message.
		assertTrue(clipboard(), clipboard().matches("[0-9 ]*42[0-9 ]*7"));
		// Puts the character set back to default so the digit-only reading does not carry into
		// later tests.
		choose(mActivity, CopyScreenText.KEY_CHARACTER_SET, "default");
	}
}
