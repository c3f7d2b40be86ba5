/*
 * Checks that Share and "More apps" send the right intents by reading them back from Robolectric's
 * record of started activities, after launch() has brought up the main activity held in main.
 * tab() switches the bottom navigation, and the preferences stored through AppPreferences decide
 * which store link is built and whether the app counts as rated. The last test makes unresolvable
 * intents fail, so the app has to fall back to the store's web page.
 */
package com.gallavo.android.faltu_music.johan_bach;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

/** Job 14: share the store link, More apps, and the store setting. */
public class StoreTest extends AppTestBase {

  /**
   * Reads the rated value back, giving 0 when nothing is stored, so a 1 after More apps shows that
   * the tap wrote it.
   */
  private int rated() {
    return AppPreferences.INSTANCE.getStoredInt(app, AppPreferences.INSTANCE.getAppRatedKey(), 0, "userRate");
  }

  @Test
  public void shareSendsTheAppNameAndStoreLink() {
    launch();
    main.findViewById(R.id.btnShare).performClick();
    // Share starts a chooser, and the SEND intent it offers is wrapped inside it under
    // EXTRA_INTENT.
    Intent chooser = shadowOf(main).getNextStartedActivity();
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Johann Sebastian Bach https://play.google.com/store/apps/details?id=" + app.getPackageName(),
        share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void moreAppsOpensTheStoreThatTheSettingPicksAndMarksRated() {
    launch();
    tab(R.id.navigationMoreApps);
    // With no store setting stored, the link uses the amzn: scheme.
    assertEquals("amzn://apps/android?p=" + app.getPackageName(),
        shadowOf(main).getNextStartedActivity().getDataString());
    assertEquals(1, rated());
    // After handing off to the store, the bar is set back to the All music tab.
    assertEquals(R.id.navigationAllMusic,
        ((BottomNavigationView) main.findViewById(R.id.navigationBar)).getSelectedItemId());

    // Storing 0 under the store key switches the link to Play's market: scheme.
    AppPreferences.INSTANCE.putStoredInt(app, AppPreferences.INSTANCE.getStoreKey(), 0, "SETTING");
    tab(R.id.navigationMoreApps);
    assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
  }

  @Test
  public void withoutAStoreAppTheStoresWebPageOpens() {
    launch();
    // With checks on, startActivity throws when no activity resolves an intent. Only the web URL
    // below is registered, so the amzn: intent fails and the app must open the web page.
    shadowOf(app).checkActivities(true);
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    Uri web = Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + app.getPackageName());
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
    tab(R.id.navigationMoreApps);
    assertEquals(web, shadowOf(main).getNextStartedActivity().getData());
  }
}
