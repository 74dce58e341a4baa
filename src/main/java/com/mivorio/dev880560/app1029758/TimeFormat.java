package com.mivorio.dev880560.app1029758;

/** Formats a play time for the player's time labels. */
final class TimeFormat {
    private TimeFormat() {
    }

    /** @return "m:ss", or "h:mm:ss" from one hour on */
    static String format(int millis) {
        // Integer division drops the remainder: 59999 ms gives "0:59", and 3723000 ms gives
        // "1:02:03".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
