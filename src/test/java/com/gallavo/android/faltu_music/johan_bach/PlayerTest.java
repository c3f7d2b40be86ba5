/*
 * Drives MainActivity's player through list taps and the control buttons. Each test reads the song
 * title, the duration texts, the seek bar, the row equalizers and the private MediaPlayer.
 * AppTestBase reports every source as 180000 ms long, so positions convert to progress and text
 * directly: 90 s is 50 and shows as 1:30.
 */
package com.gallavo.android.faltu_music.johan_bach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.gallavo.android.faltu_music.johan_bach.models.Song;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 8 to 11 and 15: playing, the queue across collections, controls, favourites, errors. */
public class PlayerTest extends AppTestBase {

  private void click(int viewId) {
    main.findViewById(viewId).performClick();
    // Idles after the click so work the handler posts is run.
    idle();
  }

  private CompoundButton toggle(int viewId) {
    // Repeat, shuffle and volume are compound buttons; setChecked runs their listeners as a tap
    // would.
    return main.findViewById(viewId);
  }

  @Test
  public void playShowsTheSongAndPauseResumesWhereItStopped() throws Exception {
    launch();
    tapRow(0);
    assertEquals("Air on the G String", text(R.id.songTitle));
    // 180000 ms shown as minutes and seconds.
    assertEquals("3:00", text(R.id.totalDuration));
    assertTrue(player().isPlaying());
    assertTrue(((EqualizerView) row(0).findViewById(R.id.equalizer_view)).isAnimating());
    // Only the playing row's equalizer animates.
    assertFalse(((EqualizerView) row(3).findViewById(R.id.equalizer_view)).isAnimating());

    // Moves the clock 90 s, so the player's position reaches 90000 ms.
    idleFor(90_000);
    SeekBar bar = main.findViewById(R.id.songProgress);
    // The progress timer ticks on its own thread every 200 ms; a tick during idleFor shows an earlier position.
    for (long end = System.currentTimeMillis() + 5000; bar.getProgress() < 50 && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
      idle();
    }
    // The playing row's equalizer frames move Robolectric's clock too, so the bar is held to the position shown.
    String[] shown = text(R.id.currentDuration).split(":");
    // Converts "m:ss" to seconds, e.g. "1:35" gives 95.
    int seconds = Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]);
    assertTrue(seconds >= 90 && seconds < 100);
    // Progress is the percentage of 180 s, rounded down: 95 s gives 9500 / 180 = 52.
    assertEquals(seconds * 100 / 180, bar.getProgress());

    click(R.id.btnPlay);
    assertFalse(player().isPlaying());
    click(R.id.btnPlay);
    assertTrue(player().isPlaying());
    // Play after pause resumes from the paused position, not from the start.
    assertTrue(player().getCurrentPosition() >= 90_000);
  }

  @Test
  public void nextAndPreviousStepThroughCollectionsInTheParentList() {
    launch();
    // Tapping the collection plays its first part.
    tapRow(1);
    click(R.id.btnNext);
    click(R.id.btnNext);
    assertEquals("Brandenburg Concerto No. 3: III. Allegro", text(R.id.songTitle));
    click(R.id.btnNext);
    // Next after the last part moves to the song after the collection in the parent list.
    assertEquals("Toccata and Fugue in D minor", text(R.id.songTitle));
    click(R.id.btnPrevious);
    // Previous from Toccata reaches the collection and plays its first part, not its last.
    assertEquals("Brandenburg Concerto No. 3: I. Allegro", text(R.id.songTitle));
    click(R.id.btnPrevious);
    // One step more returns to the top-level song before the collection.
    assertEquals("Air on the G String", text(R.id.songTitle));
  }

  @Test
  public void aCollectionReachedOrTappedInMyPlaylistPlaysItsParts() {
    launch();
    tapRow(0);
    ((CheckBox) row(3).findViewById(R.id.song_fav)).setChecked(true);
    tab(R.id.navigationMyPlayList);
    click(R.id.btnNext);
    // The queue stays the list Air was tapped in, so Next reaches the collection's first part even
    // with My playlist shown.
    assertEquals("Brandenburg Concerto No. 3: I. Allegro", text(R.id.songTitle));

    Song collection = db().getSongById(2);
    collection.setFavourite(true);
    // Marks the collection itself a favourite through the database; the tab round trip rebuilds My
    // playlist from it.
    db().updateSong(collection);
    tab(R.id.navigationDownloads);
    tab(R.id.navigationMyPlayList);
    tapRow(1);
    assertEquals("Jesu, Joy of Man's Desiring", text(R.id.songTitle));
    tapRow(0);
    // Row 0 of My playlist is the collection, and tapping it plays its first part.
    assertEquals("Brandenburg Concerto No. 3: I. Allegro", text(R.id.songTitle));
    click(R.id.btnNext);
    // Next then steps through the collection's parts.
    assertEquals("Brandenburg Concerto No. 3: II. Adagio", text(R.id.songTitle));
  }

  @Test
  public void endOfQueueStopsOrWrapsWithRepeatAndCompletionAdvances() {
    launch();
    tapRow(3);
    click(R.id.btnNext);
    // Next past the last song stops playback and clears the title.
    assertFalse(player().isPlaying());
    assertEquals("", text(R.id.songTitle));

    toggle(R.id.btnRepeat).setChecked(true);
    click(R.id.btnNext);
    // With repeat on, Next from the end wraps to the first song.
    assertEquals("Air on the G String", text(R.id.songTitle));
    idleFor(181_000);
    // Completion with repeat on replays the same song.
    assertEquals("Air on the G String", text(R.id.songTitle));

    toggle(R.id.btnShuffle).setChecked(true);
    // Shuffle and repeat exclude each other: turning one on turns the other off.
    assertFalse(toggle(R.id.btnRepeat).isChecked());
    toggle(R.id.btnShuffle).setChecked(false);
    idleFor(181_000);
    // With both off, completion advances to the next song, here the collection's first part.
    assertEquals("Brandenburg Concerto No. 3: I. Allegro", text(R.id.songTitle));
    toggle(R.id.btnRepeat).setChecked(true);
    assertFalse(toggle(R.id.btnShuffle).isChecked());
  }

  @Test
  public void seekMuteAndAudioFocus() {
    launch();
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // A known volume so unmuting can be checked against it.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    tapRow(0);
    SeekBar bar = main.findViewById(R.id.songProgress);
    // Progress 50 of 100 on a 180 s song seeks to 90 s.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
    idle();
    assertEquals(90, player().getCurrentPosition() / 1000);

    toggle(R.id.volumeToggle).setChecked(false);
    // Muting sets the music stream to 0, and unmuting brings back the earlier 7.
    assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    toggle(R.id.volumeToggle).setChecked(true);
    assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    // A transient loss pauses, and a later gain resumes.
    assertFalse(player().isPlaying());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    idle();
    assertTrue(player().isPlaying());

    click(R.id.btnPlay);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    idle();
    // After a pause by the user, a loss and a gain leave the player paused.
    assertFalse(player().isPlaying());
  }

  @Test
  public void favouritesAreStoredAndListedInMyPlaylist() {
    launch();
    Song toccata = db().getSongById(6);
    toccata.setDownloaded(true);
    // Marks Toccata as downloaded in the database; the tab switch rebuilds the list from it.
    db().updateSong(toccata);
    tab(R.id.navigationAllMusic);

    ((CheckBox) row(0).findViewById(R.id.song_fav)).setChecked(true);
    ((CheckBox) row(1).findViewById(R.id.song_fav)).setChecked(true);
    CheckBox downloadedBox = row(2).findViewById(R.id.song_fav);
    assertFalse(downloadedBox.isChecked());
    downloadedBox.setChecked(true);
    // Checking the downloaded song's box leaves the collection's box checked.
    assertTrue(((CheckBox) row(1).findViewById(R.id.song_fav)).isChecked());

    tab(R.id.navigationMyPlayList);
    assertEquals("My playlist", text(R.id.listHeader));
    // My playlist lists the collection as its three parts, between Air and Toccata.
    assertEquals(Arrays.asList("Air on the G String", "Brandenburg Concerto No. 3: I. Allegro",
        "Brandenburg Concerto No. 3: II. Adagio", "Brandenburg Concerto No. 3: III. Allegro",
        "Toccata and Fugue in D minor"), rows());
    ((CheckBox) row(4).findViewById(R.id.song_fav)).setChecked(false);
    // Unchecking a favourite on this tab removes its row at once.
    assertEquals(4, list().getAdapter().getCount());
    tapRow(1);
    // Row 1 is now the collection's first part.
    assertEquals("Brandenburg Concerto No. 3: I. Allegro", text(R.id.songTitle));
  }

  @Test
  public void offlineAndPlayerErrorsToastAndRecover() {
    offline();
    launch();
    // An offline start warns that songs cannot be played.
    assertEquals(main.getString(R.string.not_playable), toast());
    tapRow(0);
    assertEquals(main.getString(R.string.no_internet), toast());
    // A tap while offline plays nothing.
    assertFalse(player().isPlaying());

    online();
    tapRow(0);
    MediaPlayer dead = player();
    // A server-died error shows the error toast, replaces the player and clears the title.
    shadowOf(dead).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
    assertEquals(main.getString(R.string.error_msg), toast());
    assertNotSame(dead, player());
    assertEquals("", text(R.id.songTitle));
    tapRow(0);
    // The replacement player plays the next tapped song.
    assertTrue(player().isPlaying());
  }
}
