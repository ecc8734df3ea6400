/*
 * Loads the app through the launch intent its package manager gives and builds the activity that
 * intent names. It then prints the settings tree to standard output: a title line, then each
 * preference with its summary, with nested groups indented two more spaces per level.
 */
package com.zenderel.android.copyscreentext;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: Robolectric launches the launcher activity that the manifest names,
 * and this prints what the settings screen shows. Not a test; run it with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The named class must be an Activity and, for the cast below, a PreferenceActivity;
		// anything else throws.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		PreferenceActivity activity = (PreferenceActivity)Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("== " + activity.getTitle());
		print(activity.getPreferenceScreen(), "");
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle() + (preference.getSummary() == null ? "" : " - " + preference.getSummary()));
			if (preference instanceof PreferenceGroup) {
				// Depth first: a group's children print right after the group, one level deeper.
				print((PreferenceGroup)preference, indent + "  ");
			}
		}
	}
}
