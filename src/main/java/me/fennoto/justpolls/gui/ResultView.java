package me.fennoto.justpolls.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fennoto.justpolls.config.Messages;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollResult;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;

/** Renders poll results as component lines. */
public final class ResultView {

    /**
     * Every bar is 24 cells long in total, whatever the percentage.
     */
    private static final int BAR_WIDTH = 24;

    private ResultView() {}

    /** e.g. {@code 33.3}. */
    public static String percent(double value) {
        // Locale.ROOT keeps the decimal point a '.' under any default locale. For example, 2 of 3
        // votes gives "66.7".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * One line per option (plus a bar line when {@code bars}). With {@code highlightWinner},
     * lines for the winning option(s) use the winner message.
     */
    public static List<Component> lines(Messages m, PollResult r, boolean highlightWinner, boolean bars) {
        List<Component> out = new ArrayList<>();
        // Options are indexed by the counts position, so counts and options must have the same
        // length.
        for (int i = 0; i < r.counts().length; i++) {
            // Ties can make several options winners, and each of them is highlighted.
            boolean winner = highlightWinner && r.isWinner(i);
            out.add(m.get(winner ? "poll.results-line-winner" : "poll.results-line",
                    Messages.text("option", r.poll().options.get(i)),
                    Messages.text("percent", percent(r.percent(i))),
                    Messages.text("count", Integer.toString(r.counts()[i]))));
            if (bars) {
                out.add(bar(r.percent(i), winner));
            }
        }
        return out;
    }

    /** A proportional bar: {@code ████░░░░}. */
    public static Component bar(double percent, boolean winner) {
        // 33.3% gives 0.333 × 24 = 7.99, which rounds to 8 cells. 50% gives 12.
        int filled = (int) Math.round(percent / 100.0 * BAR_WIDTH);
        // The value is clamped so percentages outside 0–100 cannot make repeat() negative. NaN
        // already rounds to 0.
        filled = Math.max(0, Math.min(BAR_WIDTH, filled));
        return Component.text("  " + "█".repeat(filled), winner ? NamedTextColor.GOLD : NamedTextColor.GREEN)
                .append(Component.text("░".repeat(BAR_WIDTH - filled), NamedTextColor.DARK_GRAY));
    }

    /** All result lines, with bars, joined in one multiline component. */
    public static Component block(Messages m, PollResult r, boolean highlightWinner) {
        return Component.join(JoinConfiguration.newlines(), lines(m, r, highlightWinner, true));
    }

    /** The translated status word for {@code poll}. */
    public static Component status(Messages m, Poll poll) {
        // The key comes from the status name, for example ENDED becomes poll.status.ended.
        return m.get("poll.status." + poll.status().name().toLowerCase(Locale.ROOT));
    }
}
