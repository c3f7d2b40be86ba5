// Stand-in for the InMobi mediation adapter's InMobiConsent (not served by the registry): it keeps
// the last GDPR object it was given and logs it.
package com.google.ads.mediation.inmobi;

import android.util.Log;

import org.json.JSONObject;

public final class InMobiConsent {

  private static JSONObject consent;

  private InMobiConsent() {
  }

  public static void updateGDPRConsent(JSONObject consentObject) {
    consent = consentObject;
    Log.i("InMobiConsent", "GDPR consent: " + consent);
  }
}
