/*
 * Stores the application context once so the library can read int settings from the app's default
 * SharedPreferences, and init has to run before any read.
 */
package com.ixrilia.zc;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * This class holds the application context that the library reads its
 * preferences from.
 */
public class AndroidLibUtil {

  private static Context context;

  /**
   * This method saves the application context. The app calls it once, before
   * the first connect.
   */
  public static void init(Context c) {
    // The application context outlives any Activity passed in, so this static field keeps no
    // Activity alive.
    context = c.getApplicationContext();
  }

  /**
   * This method returns the int preference of the given key from the
   * application's default SharedPreferences, or defValue if it is not set.
   */
  static int getIntSharedPreference(String key, int defValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
  }
}
