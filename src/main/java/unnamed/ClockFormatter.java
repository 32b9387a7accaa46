/*
 * Turns the current time, shifted by the shared static timeOffset plus a per-call number of
 * seconds, into display strings and calendar fields. setOffsetSeconds moves the one Calendar held
 * by the instance, and every formatter and getter reads that Calendar. The three weekday
 * formatters move it to the requested offset, read it, then call setOffsetSeconds(0), leaving the
 * instance at now plus timeOffset. formatDate, formatTime and the getters never move the clock;
 * they read whatever the last call left.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import calrarel.CalraRel;

public class ClockFormatter {
	private Calendar calendar = Calendar.getInstance();
	private Date now = new Date();
	private String[] dateParts = new String[5];
	public static final int YEAR_INDEX = 0;
	public static final int MONTH_INDEX = 1;
	public static final int DAY_INDEX = 2;
	/**
	 * Epoch milliseconds set by the last setOffsetSeconds call; it stays 0 until the first one,
	 * and getMinuteOfDay is derived from it.
	 */
	private long targetTime;
	/**
	 * Filled once while the object is built, so the cache must already hold these keys then; later
	 * cache changes do not reach the arrays.
	 */
	private String[] monthNames = new String[] {
			this.lookupText("MONTH_0"),
			this.lookupText("MONTH_1"),
			this.lookupText("MONTH_2"),
			this.lookupText("MONTH_3"),
			this.lookupText("MONTH_4"),
			this.lookupText("MONTH_5"),
			this.lookupText("MONTH_6"),
			this.lookupText("MONTH_7"),
			this.lookupText("MONTH_8"),
			this.lookupText("MONTH_9"),
			this.lookupText("MONTH_10"),
			this.lookupText("MONTH_11")
	};
	private String[] shortMonthNames = new String[] {
			this.lookupText("MON_0"),
			this.lookupText("MON_1"),
			this.lookupText("MON_2"),
			this.lookupText("MON_3"),
			this.lookupText("MON_4"),
			this.lookupText("MON_5"),
			this.lookupText("MON_6"),
			this.lookupText("MON_7"),
			this.lookupText("MON_8"),
			this.lookupText("MON_9"),
			this.lookupText("MON_10"),
			this.lookupText("MON_11")
	};
	// Indexed by Calendar.DAY_OF_WEEK (1..7).
	private String[] weekdayNames = new String[] {
			this.lookupText("WEEK_0"),
			this.lookupText("WEEK_1"),
			this.lookupText("WEEK_2"),
			this.lookupText("WEEK_3"),
			this.lookupText("WEEK_4"),
			this.lookupText("WEEK_5"),
			this.lookupText("WEEK_6"),
			this.lookupText("WEEK_0")
	};
	static long timeOffset;

	static {
		CalraRel.classLoaded("hm");
	}

	public ClockFormatter() {}

	public String lookupText(final String key) {
		return (String) ResourceCache.cache.get(key);
	}

	public void setOffsetSeconds(final long seconds) {
		// Example: timeOffset 3600 and seconds 86400 add 90000 seconds, that is 90,000,000 ms, to
		// the system clock.
		final long adjusted = System.currentTimeMillis() + (ClockFormatter.timeOffset + seconds) * 1000L;
		targetTime = adjusted;
		now.setTime(adjusted);
		calendar.setTime(now);
	}

	/**
	 * Each index must be YEAR_INDEX, MONTH_INDEX or DAY_INDEX, the only slots filled here.
	 * Example: DAY_INDEX, MONTH_INDEX, YEAR_INDEX with '.' on day 5 of Calendar.MONTH 2 gives
	 * "05.03." followed by the year.
	 */
	public String formatDate(
			final int firstIndex,
			final int secondIndex,
			final int thirdIndex,
			final char delimiter) {
		String monthText = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		String dayText = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		dateParts[YEAR_INDEX] = String.valueOf(calendar.get(Calendar.YEAR));
		dateParts[MONTH_INDEX] = monthText.length() < 2 ? "0" + monthText : monthText;
		dateParts[DAY_INDEX] = dayText.length() < 2 ? "0" + dayText : dayText;
		return "" + dateParts[firstIndex] + delimiter + dateParts[secondIndex] + delimiter + dateParts[thirdIndex];
	}

	public String formatFullDate(final long seconds) {
		setOffsetSeconds(seconds);
		// DAY_OF_WEEK runs 1 to 7, so slot 0 of weekdayNames is never read here; the day is not
		// padded and the text ends in " -".
		String result = "" + weekdayNames[calendar.get(Calendar.DAY_OF_WEEK)] + " " + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + " " + monthNames[calendar.get(Calendar.MONTH)] + " -";
		setOffsetSeconds(0L);
		return result;
	}

	public String formatShortDate(final long seconds) {
		setOffsetSeconds(seconds);
		String result = "" + weekdayNames[calendar.get(Calendar.DAY_OF_WEEK)] + " " + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + " " + shortMonthNames[calendar.get(Calendar.MONTH)] + " -";
		setOffsetSeconds(0L);
		return result;
	}

	public String formatNumericDate(final long seconds) {
		setOffsetSeconds(seconds);
		String monthText = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		// Unlike formatDate, only the month is padded: day 5 of Calendar.MONTH 2 reads "5.03".
		String result = "" + weekdayNames[calendar.get(Calendar.DAY_OF_WEEK)] + " " + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "." + (monthText.length() < 2 ? "0" + monthText : monthText) + " -";
		setOffsetSeconds(0L);
		return result;
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public String formatTime() {
		String hourText = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String minuteText = String.valueOf(calendar.get(Calendar.MINUTE));
		return "" + (hourText.length() < 2 ? "0" + hourText : hourText) + ":" + (minuteText.length() < 2 ? "0" + minuteText : minuteText);
	}

	public int getMinuteOfDay() {
		// Counts whole epoch days and ignores the Calendar's time zone. Example: 3,723,000 ms
		// gives 3723 s and then 62.
		return (int)(this.targetTime / 1000L % 86400L) / 60;
	}

	public static void staticSuperCleaningRoutine() {
		ClockFormatter.timeOffset = 0L;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("hm");
	}
}
