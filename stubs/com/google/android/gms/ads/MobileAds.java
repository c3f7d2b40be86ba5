// Stand-in for the mobile ads SDK's MobileAds (not served by the registry): initialising only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

  private MobileAds() {
  }

  public static void initialize(Context context) {
    Log.i("MobileAds", "ads SDK stand-in started for " + context.getPackageName());
  }
}
