// Starts the app under Robolectric as Android does, outside the test run (mvn -B -q -Pstart test):
// BaseApplication from the manifest, the launcher activity, then the activity it opens. Only the
// device's part is done here: normal permissions granted at install, mounted storage, a connection
// (Robolectric's default) and media that the player can open for every song link.
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.android.faltu_music.johan_bach.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // These are the normal permissions a real install grants without asking.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every data source reports a 180,000 ms (three minute) duration and a 0 ms preparation delay,
    // so any song link the player is given prepares at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));

    // The intent comes from the manifest's launcher activity, and its class is loaded by name
    // below, so the class name is written nowhere in this code.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("Application: " + app.getClass().getName());
    System.out.println("Launcher: " + launch.getComponent().getClassName());
    // setup() drives the activity through create, start and resume, as the system would on launch.
    Activity splash = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    // Runs the tasks already posted to the main looper, such as the consent stub's answer, so any
    // consent dialog is showing before it is looked up.
    shadowOf(Looper.getMainLooper()).idle();
    // getLatestDialog gives the last dialog shown or null. The OK click stands in for a user
    // accepting.
    Dialog consent = ShadowDialog.getLatestDialog();
    if (consent != null && consent.isShowing()) {
      System.out.println("Consent dialog: " + ((TextView) consent.findViewById(R.id.dialogText)).getText());
      consent.findViewById(R.id.dialogButtonOk).performClick();
    }
    // Moves the main looper's clock on two seconds so that delayed posts run, which lets the
    // splash start its next activity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Intent next = shadowOf(splash).getNextStartedActivity();
    System.out.println("Splash opened: " + next.getComponent().getClassName());
    // The second activity is built from the exact intent the splash started, so any extras it set
    // reach it.
    Activity main = Robolectric.buildActivity(
        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("Header: " + ((TextView) main.findViewById(R.id.listHeader)).getText());
    ListView list = main.findViewById(R.id.mainList);
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // A null convertView makes the adapter build each row fresh. Rows with no song_name view
      // print their class name instead.
      View row = adapter.getView(i, null, list);
      TextView name = row.findViewById(R.id.song_name);
      View download = row.findViewById(R.id.song_download);
      System.out.println("  row " + i + ": " + (name != null ? name.getText() : row.getClass().getSimpleName())
          + (download != null && download.getVisibility() == View.VISIBLE ? "  [download]" : ""));
    }
    StringBuilder controls = new StringBuilder("Controls:");
    for (int id : new int[] {R.id.btnShuffle, R.id.btnPrevious, R.id.btnPlay, R.id.btnNext, R.id.btnRepeat,
        R.id.volumeToggle, R.id.btnShare}) {
      View control = main.findViewById(id);
      // The resource entry name is printed, so the output reads like "btnPlay(enabled)".
      controls.append(' ').append(main.getResources().getResourceEntryName(id))
          .append(control.isEnabled() ? "(enabled)" : "(disabled)");
    }
    System.out.println(controls);
    ViewGroup ads = main.findViewById(R.id.adViewContainer);
    System.out.println("Banner container holds: " + ads.getChildAt(0).getClass().getName());
  }
}
