// Stand-in for the consent SDK's ConsentInformation (not served by the registry). No consent server
// is reached: with no connection the update fails, otherwise it answers on the main thread with the
// status last stored here (UNKNOWN until then). The location always counts as unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

  private static final String STATUS_KEY = "consent_status";
  private final Context context;
  private final SharedPreferences preferences;

  private ConsentInformation(Context context) {
    this.context = context;
    this.preferences = context.getSharedPreferences("consent_sdk_stand_in", Context.MODE_PRIVATE);
  }

  public static ConsentInformation getInstance(Context context) {
    return new ConsentInformation(context.getApplicationContext());
  }

  /**
   * publisherIds is never read here, whereas the consent SDK sends them to its server to work out
   * the status.
   */
  public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
    ConnectivityManager connectivity =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    boolean online = network != null && network.isConnected();
    ConsentStatus status = ConsentStatus.valueOf(
        preferences.getString(STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    new Handler(Looper.getMainLooper()).post(() -> {
      if (online) {
        listener.onConsentInfoUpdated(status);
      } else {
        listener.onFailedToUpdateConsentInfo("No connection");
      }
    });
  }

  public boolean isRequestLocationInEeaOrUnknown() {
    return true;
  }

  public void setConsentStatus(ConsentStatus status) {
    preferences.edit().putString(STATUS_KEY, status.name()).apply();
  }
}
