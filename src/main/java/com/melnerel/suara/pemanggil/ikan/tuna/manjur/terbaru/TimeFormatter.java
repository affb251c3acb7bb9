package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import java.util.Locale;

/**
 * Formats a track time for the player bar: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(final int milliseconds) {
        // Negative times show as 0:00. Milliseconds are cut, not rounded: 65,999 gives 65 s,
        // "1:05".
        final int totalSeconds = Math.max(0, milliseconds) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        // 3,725,000 ms is 3725 s, shown as "1:02:05". Locale.US keeps the digits ASCII on every
        // device.
        return hours > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
