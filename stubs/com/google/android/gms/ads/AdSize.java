// Stand-in for the mobile ads SDK's AdSize (not served by the registry): a banner width in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

  private final int width;

  private AdSize(int width) {
    this.width = width;
  }

  /**
   * Keeps only the width, where the SDK also works out a banner height for that width.
   */
  public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
    return new AdSize(width);
  }

  @Override
  public String toString() {
    return width + "dp adaptive";
  }
}
