/*
 * Static helpers used during setup. They check whether su gives a root shell, check for Samsung
 * devices on API 14 and 15, and copy an asset to a file. The su and copy helpers return false on
 * any exception and never throw.
 */
package com.zenderel.util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * File system helpers: root check, device check and asset copy.
 */
public class FSUtil {
	/**
	 * Asks su for a root shell.
	 * 
	 * @param context The application context.
	 * @return Whether a command run through su runs as root.
	 */
	public static boolean rootPermissions(Context context) {
		try {
			// "id" prints the user of the shell, so running it through su shows whether root was
			// granted.
			Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "id" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Only the first line is read, and it is read before waitFor.
			String line = reader.readLine();
			// All three checks must pass: a zero exit status, some output, and uid 0 in that
			// output.
			return process.waitFor() == 0 && line != null && line.contains("uid=0");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return Whether this is a Samsung device on Ice Cream Sandwich, which takes screenshots with
	 *         other keys.
	 */
	public static boolean isSamsungICS() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
				&& Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 15;
	}

	/**
	 * Copies an asset to a file.
	 * 
	 * @param context The application context.
	 * @param asset The asset's name.
	 * @param path The file to write.
	 * @return Whether the whole asset was written.
	 */
	public static boolean copyAsset(Context context, String asset, String path) {
		try {
			InputStream in = context.getAssets().open(asset);
			OutputStream out = new FileOutputStream(path);
			byte[] buffer = new byte[8192];
			int n;
			// Read returns -1 at the end of the asset, which stops the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
