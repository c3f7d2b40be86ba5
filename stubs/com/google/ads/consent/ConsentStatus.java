// Stand-in for the consent SDK's ConsentStatus (not served by the registry).
package com.google.ads.consent;

public enum ConsentStatus {
  PERSONALIZED,
  NON_PERSONALIZED,
  UNKNOWN
}
