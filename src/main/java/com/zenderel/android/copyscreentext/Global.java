package com.zenderel.android.copyscreentext;

/**
 * Settings of this build.
 */
public class Global {
	/**
	 * The screenshot method of this build: 0 or more captures the screen itself (this free root
	 * build is 0); a negative method copies the text of the screenshots that the system takes.
	 */
	public static int METHOD = 0;

	/** The files that together make one installed OCR language, each named language code + extension. */
	public static final String[] LANGUAGE_FILE_EXTS = { ".traineddata" };
}
