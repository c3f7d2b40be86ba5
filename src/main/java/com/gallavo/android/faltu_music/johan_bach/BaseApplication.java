/*
 * Starts the app process by initialising the Mobile Ads SDK and letting AppCompat load vector
 * drawables from resources. It also holds at most one interstitial ad in a static field for the
 * whole process. The nested AdLoader is the shared handle for that field: Splash loads an ad
 * through it and stores the result, or null after a failed load.
 */
package com.gallavo.android.faltu_music.johan_bach;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class BaseApplication extends MultiDexApplication {

  public static final BaseApplication.AdLoader adLoader;
  private static final String TAG;
  /**
   * Static, so a loaded ad outlives the activity that loaded it; it stays null until a load result
   * is stored through setInterstitialAd.
   */
  private static InterstitialAd interstitialAd;

  public static final InterstitialAd getInterstitialAd() {
    return interstitialAd;
  }

  public static final String getTag() {
    return TAG;
  }

  public static final void setInterstitialAd(InterstitialAd interstitialAd) {
    BaseApplication.interstitialAd = interstitialAd;
  }

  public void onCreate() {
    super.onCreate();
    // Must run before any ad is requested through AdLoader.
    MobileAds.initialize(this);
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  static {
    adLoader = new BaseApplication.AdLoader();
    TAG = "BaseApplication";
  }

  public static final class AdLoader {

    public final InterstitialAd getInterstitialAd() {
      return BaseApplication.getInterstitialAd();
    }

    public final String getTag() {
      return BaseApplication.getTag();
    }

    /**
     * Starts a load only when no ad is held. If one is held, it only logs a debug line and the
     * callback is never called. The ad unit id comes from string resources and the request has
     * default settings.
     */
    public final void loadInterstitial(Context context, InterstitialAdLoadCallback callback) {
      if (this.getInterstitialAd() != null) {
        Log.d(this.getTag(), "Interstitial is not null, aborting load...");
      } else {
        InterstitialAd.load(context,
            context.getString(R.string.interstitial_ad_id),
            new AdRequest.Builder().build(),
            callback);
      }
    }

    public final void setInterstitialAd(InterstitialAd interstitialAd) {
      BaseApplication.setInterstitialAd(interstitialAd);
    }

    /**
     * Private, so the static adLoader field holds the only AdLoader.
     */
    private AdLoader() {
    }


  }
}
