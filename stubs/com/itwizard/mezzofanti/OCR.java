// Stand-in for the Mezzofanti OCR engine wrapper (outside code with a native engine): it hands the
// reading on to Debian's tesseract command, with its language data in /sdcard/tessdata.
package com.itwizard.mezzofanti;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class OCR {
	public static final String TESSDATA = "/sdcard/tessdata/";
	private static final String DATA_EXT = ".traineddata";

	public static final OCRConfig mConfig = new OCRConfig();

	public static class OCRConfig {
		/** Codes of the installed languages, as read by ReadAvailableLanguages. */
		public String[] m_asLanguages = new String[0];
		private String[] m_asFullLanguages = new String[0];
		private SharedPreferences mPreferences;

		/** Reads the OCR settings, the chosen language among them, from these preferences from now on. */
		public void GetSettings(SharedPreferences preferences) {
			mPreferences = preferences;
		}

		/** @return The chosen language's code, "eng" when none is chosen. */
		public String GetLanguage() {
			return mPreferences == null ? "eng" : mPreferences.getString("set_language", "eng");
		}

		/** @return The full names of the installed languages, in the order of m_asLanguages. */
		public String[] GetvLanguages() {
			return m_asFullLanguages;
		}

		public boolean IsLanguageInstalled(String language) {
			return Arrays.asList(m_asLanguages).contains(language);
		}

		/** @return The English name of a tesseract language code, such as "German" for "deu". */
		public static String LanguageMore(String language) {
			String iso3 = language.split("_")[0];
			for (String iso2 : Locale.getISOLanguages()) {
				Locale locale = new Locale(iso2);
				if (locale.getISO3Language().equals(iso3)) {
					return locale.getDisplayLanguage(Locale.ENGLISH) + (language.equals(iso3) ? "" : " (" + language.substring(iso3.length() + 1) + ")");
				}
			}
			return language;
		}
	}

	/** Scans the language folder into mConfig. */
	public static void ReadAvailableLanguages() {
		String[] languages = getLanguagesNative();
		String[] full = new String[languages.length];
		for (int i = 0; i < languages.length; i++) {
			full[i] = OCRConfig.LanguageMore(languages[i]);
		}
		mConfig.m_asLanguages = languages;
		mConfig.m_asFullLanguages = full;
	}

	/** @return The codes of the languages whose data is in the language folder, sorted. */
	public static String[] getLanguagesNative() {
		List<String> languages = new ArrayList<String>();
		String[] names = new File(TESSDATA).list();
		for (String name : names == null ? new String[0] : names) {
			if (name.endsWith(DATA_EXT)) {
				languages.add(name.substring(0, name.length() - DATA_EXT.length()));
			}
		}
		String[] result = languages.toArray(new String[0]);
		Arrays.sort(result);
		return result;
	}

	/**
	 * Reads the text of an image in the chosen language. When the active character table
	 * (eng.pffmtable) lists characters, only those are read.
	 * 
	 * @param pixels The image's ARGB pixels, row by row.
	 * @return The text, trimmed; null when the engine fails.
	 */
	public static String ReadText(int[] pixels, int width, int height) {
		File image = null;
		try {
			image = File.createTempFile("ocr", ".ppm");
			OutputStream out = new FileOutputStream(image);
			out.write(("P6\n" + width + " " + height + "\n255\n").getBytes("US-ASCII"));
			byte[] rgb = new byte[pixels.length * 3];
			for (int i = 0; i < pixels.length; i++) {
				rgb[3 * i] = (byte)(pixels[i] >> 16);
				rgb[3 * i + 1] = (byte)(pixels[i] >> 8);
				rgb[3 * i + 2] = (byte)pixels[i];
			}
			out.write(rgb);
			out.close();

			List<String> command = new ArrayList<String>(Arrays.asList("tesseract", image.getPath(), "stdout",
					"--tessdata-dir", TESSDATA, "-l", mConfig.GetLanguage()));
			File table = new File(TESSDATA + "eng.pffmtable");
			String characters = table.exists() ? new String(Files.readAllBytes(table.toPath()), "UTF-8").replaceAll("\\s", "") : "";
			if (characters.length() > 0) {
				command.addAll(Arrays.asList("-c", "tessedit_char_whitelist=" + characters));
			}
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			InputStream in = process.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				text.write(buffer, 0, n);
			}
			return process.waitFor() == 0 ? text.toString("UTF-8").trim() : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (image != null) {
				image.delete();
			}
		}
	}
}
