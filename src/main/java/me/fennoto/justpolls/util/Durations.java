package me.fennoto.justpolls.util;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing and formatting of human-friendly time segments. Formats: {@code "45"} (minutes),
 * {@code "5m"}, {@code "2h"}, {@code "1d"}, {@code "1w"}; multiple parts allowed:
 * {@code "1d12h"}, {@code "2h30m"}.
 */
public final class Durations {

    /**
     * Each part allows at most 9 digits, so one part is at most 999,999,999 × 604,800,000 ≈
     * 6.0e17. That fits in a long, and the check after every part keeps the sum from overflowing.
     */
    private static final Pattern WHOLE = Pattern.compile("(?:\\d{1,9}[smhdw])+", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])", Pattern.CASE_INSENSITIVE);
    /**
     * 3650 days × 86,400,000 ms, which is 10 years with no leap days.
     */
    private static final long MAX_MS = 315_360_000_000L;

    private Durations() {
    }

    /**
     * Parses a duration into the number of milliseconds.
     *
     * @return empty when it doesn't match the pattern or exceeds 10 years.
     */
    public static OptionalLong parse(String text) {
        // Spaces are removed anywhere, so "2h 30m" parses the same as "2h30m".
        String s = text.strip().replace(" ", "").toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return OptionalLong.empty();
        }

        long total = 0;
        // A bare number means minutes: "45" → 2,700,000 ms.
        if (s.matches("\\d{1,9}")) {
            total = Long.parseLong(s) * 60_000L; // no unit: minutes
        } else if (WHOLE.matcher(s).matches()) {
            Matcher m = PART.matcher(s);
            while (m.find()) {
                total += Long.parseLong(m.group(1)) * unit(m.group(2).charAt(0));
                if (total > MAX_MS) {
                    return OptionalLong.empty();
                }
            }
        } else {
            return OptionalLong.empty();
        }

        // Zero totals such as "0" or "0m0s" are rejected.
        return total > 0 && total <= MAX_MS ? OptionalLong.of(total) : OptionalLong.empty();
    }

    private static long unit(char c) {
        return switch (c) {
            case 's' -> 1_000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            // Only 'w' can reach here, because WHOLE admits just s, m, h, d and w.
            default -> 604_800_000L; // 'w'
        };
    }

    /**
     * Formats milliseconds (rounded up to full seconds) in a compact form: "5h 30m", "1d 2h",
     * "45s". Shows at most two units.
     */
    public static String format(long ms) {
        // Rounds up: 1 ms → "1s", 1001 ms → "2s". Negative input gives "0s".
        long seconds = Math.max(0, (ms + 999) / 1000);
        if (seconds == 0) {
            return "0s";
        }

        long d = seconds / 86_400;
        long h = seconds % 86_400 / 3_600;
        long m = seconds % 3_600 / 60;
        long s = seconds % 60;

        var out = new StringBuilder();
        int parts = 0;
        long[] values = {d, h, m, s};
        String[] names = {"d", "h", "m", "s"};
        for (int i = 0; i < values.length && parts < 2; i++) {
            // Once output has started, a zero unit ends it: 1d 0h 5m prints "1d", and 90,061 s
            // prints "1d 1h".
            if (values[i] != 0 || parts != 0) { // leading zero units are skipped
                if (values[i] == 0) {
                    break;
                }
                if (parts > 0) {
                    out.append(' ');
                }
                out.append(values[i]).append(names[i]);
                parts++;
            }
        }
        return out.toString();
    }
}
