// Stand-in for the mobile ads SDK's ResponseInfo (not served by the registry).
package com.google.android.gms.ads;

public final class ResponseInfo {

  private final String responseId;

  public ResponseInfo(String responseId) {
    this.responseId = responseId;
  }

  public String getResponseId() {
    return responseId;
  }
}
