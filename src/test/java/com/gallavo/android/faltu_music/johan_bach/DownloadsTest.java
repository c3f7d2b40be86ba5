/*
 * Serves media from an HTTP server on the loopback address and points songs' links at it, so
 * downloads run for real on the app's worker thread. The first part of each path picks the reply.
 * /slow waits on a latch, /missing answers 404, and any other path returns fixed bytes. Tests tap
 * download buttons and wait until the status leaves IN_PROGRESS. They then check the file, the
 * Downloads tab, deletion and the rate dialog that follows downloads.
 */
package com.gallavo.android.faltu_music.johan_bach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: downloads, the Downloads tab, deleting, and the rate prompt that follows. */
public class DownloadsTest extends AppTestBase {

  /**
   * The expected file contents, compared byte for byte.
   */
  private static final byte[] MEDIA = "placeholder media bytes".getBytes();
  /**
   * Holds back the /slow reply until the test counts down or 10 seconds pass.
   */
  private final CountDownLatch slowRelease = new CountDownLatch(1);
  private HttpServer server;

  @Before
  public void startMediaServer() throws Exception {
    // Port 0 lets the system pick a free port; backlog 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // Without an executor the server handles exchanges on its dispatcher thread, so while /slow
      // waits, later requests wait behind it.
      if (exchange.getRequestURI().getPath().startsWith("/slow")) {
        try {
          slowRelease.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
      // 404 with length -1 sends no body; 200 declares exactly MEDIA's length.
      exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : MEDIA.length);
      if (!missing) {
        exchange.getResponseBody().write(MEDIA);
      }
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopMediaServer() {
    // Releasing the latch first lets a blocked /slow handler finish instead of holding the server
    // up; stop(0) then closes it at once.
    slowRelease.countDown();
    server.stop(0);
  }

  /** The song's link, pointed at the test's server, is the input. */
  private void pointLink(int songId, String path) {
    // Writes the Songs table directly; every test calls this before launch, so the app reads the
    // new link. Song ids 1, 6 and 7 are rows 0, 2 and 3 of the song list.
    db().getWritableDatabase().execSQL("UPDATE Songs SET Link = ? WHERE ID = ?",
        new Object[] {"http://127.0.0.1:" + server.getAddress().getPort() + path, songId});
  }

  private File songFile(int songId) {
    // The same path DownloaderViewModel writes to.
    return new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), songId + ".mp3");
  }

  private void tapDownload(int position) {
    row(position).findViewById(R.id.song_download).performClick();
    idle();
  }

  private void awaitDownload() throws InterruptedException {
    // Status is posted from the worker thread, so the loop sleeps and idles to let the main looper
    // deliver it. A null status or a status other than IN_PROGRESS ends the loop at once. After 10
    // seconds it returns without failing, leaving the later assertions to catch it.
    DownloaderViewModel downloads = field(main, "downloaderViewModel");
    long end = System.currentTimeMillis() + 10_000;
    while (downloads.getDownloadStatus().getValue() == DownloaderViewModel.DownloadStatus.IN_PROGRESS
        && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      idle();
    }
  }

  private void download(int position) throws InterruptedException {
    // Clears older dialogs so rateDialog sees only one opened after this download.
    ShadowDialog.reset();
    tapDownload(position);
    awaitDownload();
    // Lets anything the app schedules after the download finishes run.
    idleFor(3000);
  }

  private Dialog rateDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private int rated() {
    // The rated flag in the "userRate" preferences, 0 when never stored.
    return AppPreferences.INSTANCE.getStoredInt(app, AppPreferences.INSTANCE.getAppRatedKey(), 0, "userRate");
  }

  @Test
  public void downloadedSongIsListedPlaysOfflineAndCanBeDeleted() throws Exception {
    pointLink(1, "/air.mp3");
    launch();
    tapDownload(0);
    // The toast appears as soon as the download starts.
    assertTrue(ShadowToast.showedToast(main.getString(R.string.downloading) + "..."));
    awaitDownload();
    assertEquals(main.getString(R.string.complete), toast());
          // The file holds exactly the bytes the server sent.
          assertArrayEquals(MEDIA, Files.readAllBytes(songFile(1).toPath()));
    // A downloaded song no longer offers the download button.
    assertEquals(View.GONE, row(0).findViewById(R.id.song_download).getVisibility());

    tab(R.id.navigationDownloads);
    assertEquals("Downloads", text(R.id.listHeader));
    assertEquals(Arrays.asList("Air on the G String"), rows());
    offline();
    // Played offline from the stored file, not from the link.
    tapRow(0);
    assertTrue(player().isPlaying());
    assertEquals("Air on the G String", text(R.id.songTitle));

    // On the Downloads tab the same button deletes the file, and the row goes at once.
    tapDownload(0);
    assertFalse(songFile(1).exists());
    assertEquals(0, list().getAdapter().getCount());
    assertEquals(main.getString(R.string.no_song_download), text(R.id.emptyView));
  }

  @Test
  public void oneDownloadAtATimeAndFailuresLeaveNoFile() throws Exception {
    pointLink(1, "/slow.mp3");
    pointLink(6, "/missing.mp3");
    launch();
    // Starts the /slow download, which stays IN_PROGRESS until the latch opens.
    tapDownload(0);
    tab(R.id.navigationAllMusic);
    View running = row(0).findViewById(R.id.song_download);
    // A rebuilt list shows the running song's button disabled.
    assertFalse(running.isEnabled());
    tapDownload(2);
    // A second download is refused while the first runs.
    assertEquals("Please wait for the current download to complete", toast());
    slowRelease.countDown();
    awaitDownload();
    assertTrue(songFile(1).exists());

    // The 404 makes the copy fail, so no file remains and the button is enabled again.
    tapDownload(2);
    awaitDownload();
    assertEquals(main.getString(R.string.error_msg) + ". " + main.getString(R.string.unable_to_dl), toast());
    assertFalse(songFile(6).exists());
    assertTrue(row(2).findViewById(R.id.song_download).isEnabled());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // Unmounted storage ends with the same toast as a failed download, and no request is made.
    tapDownload(3);
    assertEquals(main.getString(R.string.error_msg) + ". " + main.getString(R.string.unable_to_dl), toast());
  }

  @Test
  public void ratePromptFollowsTheFirstDownloadThenEveryThird() throws Exception {
    pointLink(1, "/air.mp3");
    pointLink(6, "/toccata.mp3");
    pointLink(7, "/jesu.mp3");
    launch();
    // The first download prompts; Not now closes the dialog and keeps the app unrated.
    download(0);
    Dialog dialog = rateDialog();
    assertNotNull(dialog);
    assertEquals(main.getString(R.string.rate_title),
        ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
    dialog.findViewById(R.id.btnNotNow).performClick();
    assertFalse(dialog.isShowing());
    assertEquals(0, rated());

    download(2);
    download(3);
    // The second and third downloads do not prompt.
    assertEquals(null, rateDialog());
    tab(R.id.navigationDownloads);
    // Deleting song 1 from Downloads makes it downloadable again.
    tapDownload(0);
    tab(R.id.navigationAllMusic);
    download(0);
    // The fourth download prompts again: first, then every third.
    assertNotNull(rateDialog());
  }

  @Test
  public void eachLaunchPromptsAgainUntilYesOpensTheStore() throws Exception {
    pointLink(1, "/air.mp3");
    pointLink(6, "/toccata.mp3");
    pointLink(7, "/jesu.mp3");
    launch();
    download(0);
    rateDialog().findViewById(R.id.btnNotNow).performClick();

    // A new launch makes the next download prompt again, though it is only the second in total.
    launch();
    download(2);
    rateDialog().findViewById(R.id.btnYes).performClick();
    // Yes opens the secondary store's app link for this package.
    assertEquals("amzn://apps/android?p=" + app.getPackageName(),
        org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getDataString());
    assertEquals(1, rated());

    launch();
    download(3);
    // Once rated, later downloads never prompt, even after another launch.
    assertEquals(null, rateDialog());
  }

  @Test
  public void noMarksTheAppRated() throws Exception {
    pointLink(1, "/air.mp3");
    launch();
    download(0);
    Dialog dialog = rateDialog();
    dialog.findViewById(R.id.btnNo).performClick();
    assertFalse(dialog.isShowing());
    assertEquals(1, rated());
    // No sets the rated flag but leaves the "AD" value in the same preferences at 0.
    assertEquals(0, app.getSharedPreferences("userRate", Context.MODE_PRIVATE).getInt("AD", 0));
  }
}
