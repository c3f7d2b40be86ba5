// Stand-in for the consent SDK's ConsentInfoUpdateListener (not served by the registry).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

  void onConsentInfoUpdated(ConsentStatus consentStatus);

  void onFailedToUpdateConsentInfo(String errorDescription);
}
