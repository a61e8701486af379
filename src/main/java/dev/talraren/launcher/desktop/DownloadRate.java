/*
 * Estimates download speed from a queue of timestamped cumulative byte counts. receive adds a
 * sample when the count grows and restarts the queue when the count falls. bytesPerSecond trims
 * old samples and divides the bytes gained by the time since the oldest kept sample.
 */
package dev.talraren.launcher.desktop;

import java.util.ArrayDeque;
import java.util.Locale;

final class DownloadRate {
    private record Sample(long time, long bytes) {}
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private long lastBytes;

    void reset(long now) { samples.clear(); samples.add(new Sample(now, 0)); lastBytes = 0; }

    void receive(long bytes, long now) {
        if (samples.isEmpty() || bytes < lastBytes) reset(now);
        if (bytes == lastBytes) return;
        samples.add(new Sample(now, bytes));
        lastBytes = bytes;
    }

    double bytesPerSecond(long now) {
        // Drops samples older than 1.5 s, but puts one back when the next sample is under 1 s old,
        // so the measured window stays near one second.
        while (samples.size() > 1 && now - samples.peekFirst().time() > 1_500_000_000L) {
            Sample first = samples.removeFirst();
            if (now - samples.peekFirst().time() < 1_000_000_000L) { samples.addFirst(first); break; }
        }
        Sample first = samples.peekFirst();
        // With less than 100 ms measured, returns 0 instead of dividing by a very short interval.
        if (first == null || now - first.time() < 100_000_000L) return 0;
        return Math.max(0, (lastBytes - first.bytes()) * 1_000_000_000.0 / (now - first.time()));
    }

    static String format(double bytesPerSecond) {
        // From 1 MiB/s upward the speed is shown in megabytes with one decimal, and below that in
        // whole kilobytes.
        return bytesPerSecond >= 1_048_576
                ? String.format(Locale.forLanguageTag("ru"), "%.1f МБ/с", bytesPerSecond / 1_048_576)
                : String.format(Locale.forLanguageTag("ru"), "%.0f КБ/с", bytesPerSecond / 1_024);
    }
}
