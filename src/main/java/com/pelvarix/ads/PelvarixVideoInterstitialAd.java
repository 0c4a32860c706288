/*
 * Interstitial ad that resets the inherited ad controller before each load and otherwise behaves
 * exactly as its parent class.
 */
package com.pelvarix.ads;

import android.app.Activity;

public class PelvarixVideoInterstitialAd extends PelvarixInterstitialAd
{
  public PelvarixVideoInterstitialAd(Activity activity, String unitId)
  {
    super(activity, unitId);
  }

  @Deprecated
  public PelvarixVideoInterstitialAd(Activity activity, String unitId, String platform) {
    super(activity, unitId, platform);
  }

  @Override
  public void loadAd(PelvarixAdRequest request) {
    adController.reset();
    super.loadAd(request);
  }
}
