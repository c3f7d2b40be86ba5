// Stand-in for Firebase Crashlytics (not served by the registry): reports go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

  private static final String TAG = "Crashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  private FirebaseCrashlytics() {
  }

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void recordException(Throwable throwable) {
    Log.e(TAG, "recorded", throwable);
  }

  public void setCustomKey(String key, String value) {
    Log.d(TAG, key + " = " + value);
  }
}
