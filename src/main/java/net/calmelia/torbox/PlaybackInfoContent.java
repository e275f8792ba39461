/*
 * Builds the player's info text, a heading and an "up next" label from loosely filled metadata
 * strings. Every string goes through clean, which strips tags and a few entities, collapses
 * whitespace and caps the length, so null or literal "null" values become empty and are then left
 * out or replaced by an "unavailable" line. format also passes the release value through
 * releaseDate, which rewrites a strict yyyy-MM-dd value for the given locale. The series flag,
 * fixed at construction, chooses between episode and movie wording.
 */
package net.calmelia.torbox;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats title and episode details into the player's info text.
 * Missing optional fields are omitted or explicitly identified instead of showing "null".
 */
final class PlaybackInfoContent {

	/**
	 * series picks episode wording throughout; index is the zero-based position behind the
	 * "Episode N" fallback used when season or episode numbers are missing.
	 */
	final boolean series;
	final int index;
	String name = "";
	String released = "";
	String synopsis = "";
	String titleSynopsis = "";
	String actors = "";
	String director = "";
	int season;
	int episode;

	PlaybackInfoContent(boolean series, int index) {
		this.series = series;
		// A negative index clamps to 0, so the fallback label is at least "Episode 1".
		this.index = Math.max(0, index);
	}

	String heading(String titleFallback) {
		String title = clean(titleFallback, 300);
		if (title.isEmpty()) title = "dkTV";
		if (!series) return title;
		String episodeName = clean(name, 300);
		// Example: title "Show", season 2, episode 5, name "Pilot" gives "Show\nSeason 2 · Episode
		// 5 · Pilot".
		return title + "\n" + episodeLabel() + (episodeName.isEmpty() ? "" : " · " + episodeName);
	}

	String upNextLabel(String fallback) {
		String episodeName = clean(name, 300);
		// Both numbers must be positive; season 0 with episode 3 falls back to index + 1.
		String label = season > 0 && episode > 0
				? "S" + season + "E" + episode
				: "Episode " + (index + 1);
		if (!episodeName.isEmpty()) return label + " — " + episodeName;
		String cleanFallback = clean(fallback, 300);
		return cleanFallback.isEmpty() ? label : label + " — " + cleanFallback;
	}

	private String episodeLabel() {
		return season > 0 && episode > 0
				? "Season " + season + " · Episode " + episode
				: "Episode " + (index + 1);
	}

	String format(Locale locale) {
		StringBuilder text = new StringBuilder();
		if (series) {
			text.append(episodeLabel());
			String episodeName = clean(name, 300);
			if (!episodeName.isEmpty()) text.append('\n').append(episodeName);
		} else {
			text.append("Movie");
		}

		String date = releaseDate(released, locale);
		text.append("\n\n").append(date.isEmpty()
				? series ? "Episode release date unavailable" : "Release date unavailable"
				: (series ? "Aired · " : "Released · ") + date);

		// A series shows the episode synopsis and a movie shows titleSynopsis.
		String description = clean(series ? synopsis : titleSynopsis, 5000);
		if (!description.isEmpty()) text.append("\n\n").append(description);
		else {
			text.append("\n\n").append(series
					? "Episode synopsis unavailable."
					: "Synopsis unavailable.");
			String title = clean(titleSynopsis, 5000);
			// A series with no episode synopsis still shows the series-level text, under its own
			// heading.
			if (series && !title.isEmpty()) {
				text.append("\n\nAbout the series\n").append(title);
			}
		}

		String cast = clean(actors, 800);
		if (!cast.isEmpty()) text.append(series ? "\n\nSeries cast\n" : "\n\nCast\n").append(cast);
		String directedBy = clean(director, 300);
		if (!directedBy.isEmpty()) text.append("\n\nDirector\n").append(directedBy);
		return text.toString();
	}

	private static String clean(String value, int maximum) {
		if (value == null || "null".equalsIgnoreCase(value.trim())) return "";
		// Example: "<b>A&amp;B</b>\n" becomes " A&amp;B  \n", then " A&B  \n", then " A&B ", and
		// after trimming, "A&B".
		String text = value.replaceAll("(?s)<[^>]*>", " ")
				.replace("&amp;", "&").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&nbsp;", " ")
				.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
		// The cut text is trimmed and gets an ellipsis, so the result can be maximum + 1
		// characters long.
		return text.length() > maximum
				? text.substring(0, maximum).trim() + "…"
				: text;
	}

	private static String releaseDate(String value, Locale locale) {
		String normalised = clean(value, 80);
		// Text that is not in ISO form is returned already cleaned, so free-form dates still
		// appear.
		if (!normalised.matches("\\d{4}-\\d{2}-\\d{2}")) return normalised;
		SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Non-lenient parsing returns null for impossible values such as month 13, and that case
		// yields "".
		source.setLenient(false);
		TimeZone utc = TimeZone.getTimeZone("UTC");
		// Parsing and output both use UTC, so the parsed midnight is not moved to the previous day
		// in a zone behind UTC.
		source.setTimeZone(utc);
		ParsePosition position = new ParsePosition(0);
		Date date = source.parse(normalised, position);
		if (date == null || position.getIndex() != normalised.length()) return "";
		DateFormat output = DateFormat.getDateInstance(DateFormat.LONG, locale);
		output.setTimeZone(utc);
		return output.format(date);
	}

	static boolean matchesTitle(int activeTitleId, int callbackTitleId) {
		// Only positive ids can match, so an unset active id of 0 never accepts a callback.
		return activeTitleId > 0 && activeTitleId == callbackTitleId;
	}
}
