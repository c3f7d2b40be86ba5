// Stand-in for the mobile ads SDK's LoadAdError (not served by the registry).
package com.google.android.gms.ads;

public final class LoadAdError {

  private final String message;

  public LoadAdError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
