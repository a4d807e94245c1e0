/*
 * Turns a millisecond count into clock text for time labels.
 */
package seven.newage.music.sh;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats a time as "m:ss", or "h:mm:ss" from one hour up.
     */
    public static String formatTime(int milliseconds) {
        // Integer division drops fractions, e.g. 3725999 ms is 3725 s, so 1 h, 2 min, 5 s, printed
        // "1:02:05"; 65000 ms prints "1:05".
        final int totalSeconds = milliseconds / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
