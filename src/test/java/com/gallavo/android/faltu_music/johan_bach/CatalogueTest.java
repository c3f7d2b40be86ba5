/*
 * Checks the lists the app builds from its catalogue and the layout they sit in. The tests cover
 * the four top-level songs, the composer list shown after an offline start, the composer tab, a
 * collection's parts and localised texts. Locale.setDefault changes the whole JVM, so every test
 * ends by restoring the locale captured at class load.
 */
package com.gallavo.android.faltu_music.johan_bach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** Jobs 5, 6, 7, 17 and 18: the song list, the composer tab, collections, localised texts, the composer list. */
public class CatalogueTest extends AppTestBase {

  /**
   * Captured once, before any test changes the default.
   */
  private static final Locale DEVICE_LOCALE = Locale.getDefault();

  @After
  public void restoreLocale() {
    Locale.setDefault(DEVICE_LOCALE);
  }

  @Test
  public void allMusicListsTheTopLevelSongs() {
    launch();
    assertEquals("Songs", text(R.id.listHeader));
    // Only top-level songs are listed here: the collection shows as one row, not as its parts.
    assertEquals(Arrays.asList("Air on the G String", "Brandenburg Concerto No. 3",
        "Toccata and Fugue in D minor", "Jesu, Joy of Man's Desiring"), rows());
    assertEquals(R.id.navigationAllMusic,
        ((BottomNavigationView) main.findViewById(R.id.navigationBar)).getSelectedItemId());
    // Each view must have height and end inside the window, so neither is pushed off screen.
    int screenHeight = main.getWindow().getDecorView().getHeight();
    for (int id : new int[] {R.id.mainList, R.id.navigationBar}) {
      View view = main.findViewById(id);
      int[] at = new int[2];
      view.getLocationInWindow(at);
      // at[1] is the view's top edge in window coordinates.
      assertTrue(view.getHeight() > 0 && at[1] + view.getHeight() <= screenHeight);
    }
  }

  /** Started without a connection; with it back, All music chosen from another tab lists the composers. */
  private View composerRowAfterReconnect() {
    offline();
    launch();
    online();
    // Leaving All music and choosing it again, now online, is what makes it show the composer
    // list.
    tab(R.id.navigationMyPlayList);
    tab(R.id.navigationAllMusic);
    assertEquals("Johann Sebastian Bach", text(R.id.listHeader));
    // The catalogue has one composer.
    assertEquals(1, list().getAdapter().getCount());
    return row(0);
  }

  @Test
  public void composerListAfterAnOfflineStartOpensDetailsSongsOrCloses() {
    // Each call of composerRowAfterReconnect launches afresh, so each branch starts from its own
    // MainActivity.
    composerRowAfterReconnect().findViewById(R.id.composer_info).performClick();
    assertEquals("Johann Sebastian Bach", text(R.id.listHeader));
    // Info opens the details row for that composer.
    assertTrue(((TextView) row(0).findViewById(R.id.details_text)).getText().toString().contains("Baroque"));

    composerRowAfterReconnect().findViewById(R.id.composer_songs).performClick();
    assertEquals("Songs", text(R.id.listHeader));
    // Songs lists the four top-level songs.
    assertEquals(4, list().getAdapter().getCount());

    composerRowAfterReconnect();
    main.onBackPressed();
    // Back from the composer list closes the activity instead of returning to a song list.
    assertTrue(main.isFinishing());

    launch();
    tab(R.id.navigationMyPlayList);
    tab(R.id.navigationAllMusic);
    // After an online launch, the same tab round trip gives the song list, not the composers.
    assertEquals("Songs", text(R.id.listHeader));
  }

  @Test
  public void composerTabShowsNameDetailsAndPicture() {
    launch();
    tab(R.id.navigationComposerInfo);
    assertEquals("Johann Sebastian Bach", text(R.id.listHeader));
    TextView details = row(0).findViewById(R.id.details_text);
    assertEquals("Johann Sebastian Bach (1685-1750) was a German composer and organist of the Baroque period.",
        details.getText().toString());
    assertNotNull(((ImageView) row(0).findViewById(R.id.details_pic)).getDrawable());

    main.onBackPressed();
    // Back from the composer tab returns to the song list rather than closing.
    idle();
    assertEquals("Songs", text(R.id.listHeader));
  }

  @Test
  public void tappingACollectionListsItsPartsAndPlaysTheFirstUntilBack() {
    launch();
    // Row 1 is the Brandenburg collection; tapping it lists its parts and starts the first.
    tapRow(1);
    assertEquals("Brandenburg Concerto No. 3", text(R.id.listHeader));
    assertEquals(Arrays.asList("Brandenburg Concerto No. 3: I. Allegro", "Brandenburg Concerto No. 3: II. Adagio",
        "Brandenburg Concerto No. 3: III. Allegro"), rows());
    assertEquals("Brandenburg Concerto No. 3: I. Allegro", text(R.id.songTitle));

    main.onBackPressed();
    idle();
    assertEquals("Songs", text(R.id.listHeader));
    assertEquals(4, list().getAdapter().getCount());
    // Back shows the top-level list again, and the collection's row keeps animating while one of
    // its parts plays.
    assertTrue(((EqualizerView) row(1).findViewById(R.id.equalizer_view)).isAnimating());
  }

  @Test
  public void namesAndDetailsFollowTheDeviceLanguageWithFallback() {
    // German has its own details text.
    Locale.setDefault(Locale.GERMAN);
    launch();
    tab(R.id.navigationComposerInfo);
    assertEquals("Johann Sebastian Bach (1685-1750) war ein deutscher Komponist und Organist des Barock.",
        ((TextView) row(0).findViewById(R.id.details_text)).getText().toString());

    Locale.setDefault(Locale.FRENCH);
    // The new default takes effect when the list is built again, hence the round trip through
    // another tab.
    tab(R.id.navigationAllMusic);
    tab(R.id.navigationComposerInfo);
    assertEquals("Johann Sebastian Bach", text(R.id.listHeader));
    // French has no details text, so the English one is shown.
    assertEquals("Johann Sebastian Bach (1685-1750) was a German composer and organist of the Baroque period.",
        ((TextView) row(0).findViewById(R.id.details_text)).getText().toString());

    Locale.setDefault(new Locale("ru"));
    // Read straight from the database helper, with no relaunch, so the name follows the default
    // locale each time it is asked for.
    assertEquals("Иоганн Себастьян Бах", db().getComposerName(1));
  }
}
