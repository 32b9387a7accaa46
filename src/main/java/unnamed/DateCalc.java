/*
 * Counts calendar days between today, taken from a ClockFormatter, and a dd.mm.yyyy date string.
 * It uses a month-length table whose February entry isLeapYear rewrites as a side effect.
 * dateDifference orders the two dates with compareDates, then sums spans from dayOfYearOffset,
 * which calls isLeapYear first so that the table fits the year.
 */
package unnamed;

import calrarel.CalraRel;

public class DateCalc {

    public final int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    ClockFormatter clock = new ClockFormatter();

    public DateCalc() {
    }

    public boolean isLeapYear(int i) {
        if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
            daysInMonth[1] = 29;
            return true;
        } else {
            daysInMonth[1] = 28;
            return false;
        }
    }

    /**
     * Returns the signed day count from today to s: positive when s is later, and negative when it
     * is earlier, after swapping the dates. Across years it adds the days to 31 Dec, one day to
     * reach 1 Jan, each full year, then the days into the last year; 30.12.2023 to 02.01.2024
     * gives 1+1+1 = 3.
     */
    public int dateDifference(String s) {
        clock.setOffsetSeconds(0L);
        int j = clock.getDayOfMonth();
        int k = clock.getMonth();
        int l = clock.getYear();
        int i1 = Integer.parseInt(s.substring(0, 2));
        // The month becomes 0-based to match the clock's month and the table index.
        int j1 = Integer.parseInt(s.substring(3, 5)) - 1;
        int k1 = Integer.parseInt(s.substring(6, 10));
        int l1 = 0;
        byte byte0 = 1;
        if (compareDates(j, k, l, i1, j1, k1) > 0) {
            int i2 = j;
            j = i1;
            i1 = i2;
            i2 = k;
            k = j1;
            j1 = i2;
            i2 = l;
            l = k1;
            k1 = i2;
            byte0 = -1;
        }
        if (l == k1) {
            l1 = dayOfYearOffset(j, k, i1, j1, l);
        } else {
            l1 += dayOfYearOffset(j, k, 31, 11, l);
            l1++;
            for (int j2 = l + 1; j2 < k1; j2++) {
                l1 += 365;
                if (isLeapYear(j2)) {
                    l1++;
                }
            }

            isLeapYear(k1);
            l1 += dayOfYearOffset(1, 0, i1, j1, k1);
        }
        return byte0 * l1;
    }

    /**
     * Counts days from day i of month j to day k of month l within year i1, with the end not
     * before the start; 20 Jan to 5 Mar 2024 gives 12 to 1 Feb, 29 for February, then 4, total 45.
     */
    public int dayOfYearOffset(int i, int j, int k, int l, int i1) {
        isLeapYear(i1);
        int k1 = 0;
        if (j == l) {
            k1 += k - i;
        } else {
            k1 = daysInMonth[j] - i;
            k1++;
            for (int j1 = j + 1; j1 < l; j1++) {
                k1 += daysInMonth[j1];
            }

            k1 += k - 1;
        }
        return k1;
    }

    public int compareDates(int day1, int month1, int year1, int day2, int month2, int year2) {
        if (year1 < year2) {
            return -1;
        }
        if (year1 > year2) {
            return 1;
        }
        if (month1 < month2) {
            return -1;
        }
        if (month1 > month2) {
            return 1;
        }
        if (day1 < day2) {
            return -1;
        }
        return day1 <= day2 ? 0 : 1;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("hq");
    }

    static {
        CalraRel.classLoaded("hq");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
