package com.zenderel.android.copyscreentextfree;

/** Automatically generated class. */
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
