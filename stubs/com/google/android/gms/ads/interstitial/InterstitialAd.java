// Stand-in for the mobile ads SDK's InterstitialAd (not served by the registry). load answers on the
// main thread: a failure when the device has no connection, else a blank ad whose show() shows
// nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import java.util.UUID;

public class InterstitialAd {

  /**
   * Each ad object gets a random id, where the SDK reports the id of the server's response.
   */
  private final ResponseInfo responseInfo = new ResponseInfo(UUID.randomUUID().toString());

  /**
   * The request argument is ignored here, unlike in the SDK.
   */
  public static void load(Context context, String adUnitId, AdRequest request,
      InterstitialAdLoadCallback callback) {
    ConnectivityManager connectivity =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    boolean online = network != null && network.isConnected();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (online) {
        callback.onAdLoaded(new InterstitialAd());
      } else {
        callback.onAdFailedToLoad(new LoadAdError("No connection, no ad for " + adUnitId));
      }
    });
  }

  public ResponseInfo getResponseInfo() {
    return responseInfo;
  }

  public void show(Activity activity) {
    Log.i("InterstitialAd", "interstitial shown over " + activity.getLocalClassName());
  }
}
