// Stand-in for the mobile ads SDK's banner view (not served by the registry): an empty view that
// keeps its unit id and size and shows no ad, so it measures to the width it is given and no height.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Extends View, where the SDK's AdView is a ViewGroup, so this one can hold no child views.
 */
public final class AdView extends View {

  private String adUnitId;
  private AdSize adSize;

  public AdView(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public AdSize getAdSize() {
    return adSize;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void loadAd(AdRequest request) {
    Log.i("AdView", "banner " + adUnitId + " (" + adSize + "): the stand-in shows no ad");
  }
}
