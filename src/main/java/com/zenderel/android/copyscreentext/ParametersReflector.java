/*
 * Wraps two platform members that older Android versions lack, reaching them only by reflection so
 * the class still loads there. Each wrapper swallows every failure, so a missing member returns a
 * neutral result instead of throwing.
 */
package com.zenderel.android.copyscreentext;

import android.app.Activity;
import android.content.Intent;

/**
 * Looks up by reflection the members that not every Android version has, so the app also runs
 * where they are missing.
 */
public class ParametersReflector {
	/**
	 * @return Intent.FLAG_ACTIVITY_NO_ANIMATION, or 0 where this Android version lacks it.
	 */
	public static int FLAG_ACTIVITY_NO_ANIMATION() {
		try {
			// The field is static, so no object is needed to read it.
			return Intent.class.getField("FLAG_ACTIVITY_NO_ANIMATION").getInt(null);
		} catch (Exception e) {
			// Returning 0 lets the result be OR-ed into intent flags without changing them.
			return 0;
		}
	}

	/**
	 * Calls Activity.overridePendingTransition where this Android version has it.
	 */
	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		try {
			// A missing method or a failed call is ignored, so the activity then uses its default
			// transition.
			Activity.class.getMethod("overridePendingTransition", int.class, int.class).invoke(activity, enterAnim, exitAnim);
		} catch (Exception e) {
		}
	}
}
