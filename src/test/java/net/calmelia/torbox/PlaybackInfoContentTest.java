/*
 * Tests pin the text PlaybackInfoContent builds for the info dialog and up-next card. The
 * constructor takes a series flag and a zero-based episode index, and the public fields are
 * cleaned of tags, entities, padding and the word "null". Dates are checked and written per
 * locale, and long text is cut short.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class PlaybackInfoContentTest {
  /**
   * Index 4 is not used in the text because season and episode are set directly; the missing
   * episode synopsis gets a placeholder, followed by the series synopsis under its own heading.
   */
  @Test public void seriesFormatUsesTheEpisodeAndFallsBackToTheSeriesSynopsis() {
    PlaybackInfoContent content = new PlaybackInfoContent(true, 4);
    content.season = 2;
    content.episode = 5;
    content.name = "  The <b>Storm</b>  ";
    content.released = "2021-01-04";
    content.titleSynopsis = "Three nurses.";
    content.actors = "Lena Park";
    content.director = "null";
    assertEquals("Season 2 · Episode 5\nThe Storm\n\nAired · January 4, 2021\n\nEpisode synopsis unavailable."
        + "\n\nAbout the series\nThree nurses.\n\nSeries cast\nLena Park", content.format(Locale.US));
    assertEquals("Night Shift\nSeason 2 · Episode 5 · The Storm", content.heading("Night Shift"));
    assertEquals("S2E5 — The Storm", content.upNextLabel("Night Shift"));
  }

  /**
   * A release value that is not an ISO date is kept as text once tags are stripped, and a title
   * that reads "null" after trimming gives the dkTV heading. A negative index counts as the first
   * episode, and index 2 reads as Episode 3.
   */
  @Test public void movieFormatAndTheLabelsWithoutNumbersOrNames() {
    PlaybackInfoContent movie = new PlaybackInfoContent(false, 0);
    movie.titleSynopsis = "A keeper &amp; a &quot;message&quot;.";
    movie.released = "Spring <i>2019</i>";
    movie.director = "Mina Cole";
    assertEquals("Movie\n\nReleased · Spring 2019\n\nA keeper & a \"message\".\n\nDirector\nMina Cole", movie.format(Locale.US));
    assertEquals("dkTV", movie.heading(" NULL "));
    PlaybackInfoContent episode = new PlaybackInfoContent(true, -3);
    assertEquals("Episode 1", episode.upNextLabel(null));
    assertEquals("Episode 3", new PlaybackInfoContent(true, 2).upNextLabel(""));
    assertEquals("Episode 1 — Night Shift", episode.upNextLabel("Night Shift"));
    assertEquals("Night Shift\nEpisode 1", episode.heading("Night Shift"));
    assertTrue(episode.format(Locale.US).startsWith("Episode 1\n\nEpisode release date unavailable\n\nEpisode synopsis unavailable."));
  }

  /**
   * 5 001 characters are cut to 5 000 followed by an ellipsis, February 30 reads as unavailable,
   * and a title id of 0 never matches, even itself.
   */
  @Test public void cleaningCutsLongTextAndDatesRejectImpossibleDays() {
    PlaybackInfoContent content = new PlaybackInfoContent(false, 0);
    StringBuilder longText = new StringBuilder();
    for (int index = 0; index < 5_001; index++) longText.append('x');
    content.titleSynopsis = longText.toString();
    content.released = "2021-02-30";
    String text = content.format(Locale.US);
    assertTrue(text.contains("Release date unavailable"));
    assertTrue(text.contains(longText.substring(0, 5_000) + "…"));
    assertFalse(text.contains(longText.toString()));
    content.released = "2021-02-28";
    assertTrue(content.format(Locale.UK).contains("Released · 28 February 2021"));
    assertTrue(PlaybackInfoContent.matchesTitle(7, 7));
    assertFalse(PlaybackInfoContent.matchesTitle(7, 8));
    assertFalse(PlaybackInfoContent.matchesTitle(0, 0));
  }
}
