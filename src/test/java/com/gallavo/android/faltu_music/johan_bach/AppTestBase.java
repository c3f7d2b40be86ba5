/*
 * Gives every Robolectric test a fresh device state and a set of helpers that drive the app
 * through its views. prepareDevice runs before each test. launch, or startSplash followed by
 * openMain, fills main and controller, which most helpers read. The other helpers pump the main
 * looper, read the main list, the tabs and the texts, and read private fields by reflection.
 */
package com.gallavo.android.faltu_music.johan_bach;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.android.faltu_music.johan_bach.database.SqliteDatabaseHelper;
import com.gallavo.android.faltu_music.johan_bach.models.Song;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does (launcher activity, then the activity it opens) after doing the
 * device's part: permissions granted at install, mounted storage, a connection and media for every
 * link. The app's singletons live as long as the process, so each test starts a fresh one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  protected Application app;
  protected ActivityController<MainActivity> controller;
  protected MainActivity main;

  @Before
  public void prepareDevice() throws Exception {
    // Robolectric's application for this test.
    app = RuntimeEnvironment.getApplication();
    // The same two permissions PermissionChecker requires.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    // Without this, downloads end at once with ERROR_MEDIA_NOT_MOUNTED.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every media source reports 180000 ms, shown as 3:00, and no preparation delay, so tests can
    // compute positions and progress.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    // These statics outlive a test, so they are nulled through reflection. Otherwise the next test
    // would reuse the last database helper or a factory bound to the old application. The field
    // names must match the declarations exactly.
    for (Field singleton : new Field[] {SqliteDatabaseHelper.class.getDeclaredField("instance"),
        ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance")}) {
      singleton.setAccessible(true);
      singleton.set(null, null);
    }
    // No interstitial carried over from the previous test.
    BaseApplication.setInterstitialAd(null);
    // No song shows as downloading at the start.
    Song.setDownloadingId(-1);
  }

  /** Launches the app and answers the consent dialog with OK if it shows. */
  protected MainActivity launch() {
    Activity splash = startSplash();
    // startSplash reset the dialog record, so any dialog found here was opened by this splash.
    Dialog consent = ShadowDialog.getLatestDialog();
    // A launch with consent already stored shows no dialog, so the click is skipped.
    if (consent != null && consent.isShowing()) {
      consent.findViewById(R.id.dialogButtonOk).performClick();
    }
    return openMain(splash);
  }

  protected Activity startSplash() {
    // Clears older dialogs so getLatestDialog reflects only this launch.
    ShadowDialog.reset();
    // The launcher intent, so Splash starts as it would from the home screen.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup takes the activity through create, start and resume.
    return Robolectric.buildActivity(Splash.class, launch).setup().get();
  }

  /** Lets the splash animation and the ad load finish, then starts what the splash opened. */
  protected MainActivity openMain(Activity splash) {
    // Moves the main looper's clock 2000 ms and runs everything due by then.
    idleFor(2000);
    // The intent Splash itself started, so MainActivity receives its extras.
    Intent next = shadowOf(splash).getNextStartedActivity();
    controller = Robolectric.buildActivity(MainActivity.class, next).setup();
    main = controller.get();
    // Runs work MainActivity posted during setup.
    idle();
    return main;
  }

  protected void offline() {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // No active network, which the app reads as offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
  }

  protected void online() {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A connected Wi-Fi network.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  }

  protected static void idle() {
    // Runs tasks already due without moving the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static void idleFor(long millis) {
    // Moves the clock, so delayed posts and timers fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  protected ListView list() {
    return main.findViewById(R.id.mainList);
  }

  protected View row(int position) {
    // Built fresh from the adapter rather than taken from the ListView, so it shows the item's
    // present state even before the list lays itself out again.
    return list().getAdapter().getView(position, null, list());
  }

  protected List<String> rows() {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list().getAdapter().getCount(); i++) {
      // Needs every row to have a song_name view; used only on song lists.
      names.add(((TextView) row(i).findViewById(R.id.song_name)).getText().toString());
    }
    return names;
  }

  protected void tapRow(int position) {
    // The id passed is the position, matching getItemId.
    list().performItemClick(row(position), position, position);
    idle();
  }

  protected void tab(int itemId) {
    ((BottomNavigationView) main.findViewById(R.id.navigationBar)).setSelectedItemId(itemId);
    idle();
  }

  protected String text(int viewId) {
    return ((TextView) main.findViewById(viewId)).getText().toString();
  }

  protected MediaPlayer player() {
    // Read on each call, because MainActivity may replace its player after an error.
    return field(main, "mediaPlayer");
  }

  protected static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  protected SqliteDatabaseHelper db() {
    // The singleton the app uses, rebuilt for each test after prepareDevice.
    return SqliteDatabaseHelper.Companion.getInstance(app);
  }

  @SuppressWarnings("unchecked")
  protected static <T> T field(Object owner, String name) {
    try {
      // getDeclaredField looks only at the owner's own class, not its superclasses.
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(owner);
    } catch (ReflectiveOperationException e) {
      // A missing or unreadable field fails the test at this point.
      throw new AssertionError(e);
    }
  }
}
