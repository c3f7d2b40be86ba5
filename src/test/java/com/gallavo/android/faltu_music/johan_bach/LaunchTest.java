/*
 * Drives the splash on first and later launches and reads what it leaves behind. The tests inspect
 * log lines from the consent and ads libraries, stored preferences, dialogs and the next activity
 * started. Two tests also cover what MainActivity does with an interstitial held for it and the
 * banner it adds.
 */
package com.gallavo.android.faltu_music.johan_bach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 to 4 and 16: launch, consent, the interstitial and the banner. */
public class LaunchTest extends AppTestBase {

  private static String lastGdpr() {
    // The last message under the consent library's tag, or null when none was logged.
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("InMobiConsent");
    return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
  }

  private Dialog consentDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  @Test
  public void firstLaunchAsksConsentThenOpensMainAndResetsTheRateCount() {
    AppPreferences prefs = AppPreferences.INSTANCE;
    // Seeds a non-zero rate count so the test can see the first launch reset it.
    prefs.putStoredInt(app, prefs.getRateCountKey(), 2, "userRate");
    Activity splash = startSplash();

    assertTrue(ShadowLog.getLogsForTag("MobileAds").size() > 0);
    assertEquals(0, prefs.getStoredInt(app, prefs.getRateCountKey(), -1, "userRate"));
    assertEquals(1, prefs.getStoredInt(app, prefs.getStoreKey(), 0, "SETTING"));
    Dialog consent = consentDialog();
    assertNotNull(consent);
    assertTrue(((TextView) consent.findViewById(R.id.dialogText)).getText().toString().contains("privacy policy"));
    // Nothing starts until the consent dialog is answered.
    assertNull(shadowOf(splash).getNextStartedActivity());

    consent.findViewById(R.id.dialogButtonOk).performClick();
    // OK passes consent "1" to the consent library.
    assertTrue(lastGdpr().contains("\"gdpr\":\"1\""));
    // isFirstRun is cleared, so later launches skip the dialog.
    assertFalse(app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));
    idleFor(2000);
    // Main follows 2000 ms after OK, and the splash finishes.
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void secondLaunchGoesStraightThroughWithStoredConsent() {
    launch();
    // Clears the first launch's logs, so lastGdpr reads only this splash.
    ShadowLog.clear();
    Activity splash = startSplash();

    // Stored consent skips the dialog and is passed on as available.
    assertNull(consentDialog());
    assertTrue(lastGdpr().contains("\"gdpr_consent_available\":true"));
    idleFor(2000);
    assertNotNull(shadowOf(splash).getNextStartedActivity());
  }

  @Test
  public void offlineFirstLaunchAsksConsentOnlyWhenThePermissionsAreHeld() {
    offline();
    Activity splash = startSplash();
    // Offline alone does not suppress the dialog when both permissions are held.
    assertNotNull(consentDialog());
    consentDialog().dismiss();

    shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
    splash = startSplash();
    // With ACCESS_NETWORK_STATE denied, no dialog shows and consent "0" is passed on.
    assertNull(consentDialog());
    assertTrue(lastGdpr().contains("\"gdpr\":\"0\""));
    // The ad can't load offline, which never blocks the way on.
    idleFor(2000);
    assertNotNull(shadowOf(splash).getNextStartedActivity());
    assertNull(BaseApplication.adLoader.getInterstitialAd());
  }

  @Test
  public void mainShowsTheHeldInterstitialOnceAndTheBanner() {
    int[] shown = {0};
    BaseApplication.adLoader.setInterstitialAd(new InterstitialAd() {
      @Override
      public void show(Activity activity) {
        shown[0]++;
      }
    });
    // While an ad is held no other load starts, so the splash hands this one on.
    launch();

    // Main shows the held ad once and clears it.
    assertEquals(1, shown[0]);
    assertNull(BaseApplication.adLoader.getInterstitialAd());
    controller.recreate();
    // Recreating main does not show it again, because nothing is held any more.
    assertEquals(1, shown[0]);
    AdView banner = (AdView) ((ViewGroup) main.findViewById(R.id.adViewContainer)).getChildAt(0);
    // The banner's unit id comes from the banner_ad_id string.
    assertEquals(main.getString(R.string.banner_ad_id), banner.getAdUnitId());
  }

  @Test
  public void splashKeepsTheLoadedAdForMain() {
    Activity splash = startSplash();
    consentDialog().findViewById(R.id.dialogButtonOk).performClick();
    idle();
    // After OK the splash has loaded an interstitial and keeps it for main.
    assertNotNull(BaseApplication.adLoader.getInterstitialAd());
    openMain(splash);
    // Only one line is logged under the interstitial tag across splash and main.
    assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
  }
}
