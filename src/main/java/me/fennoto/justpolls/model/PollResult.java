package me.fennoto.justpolls.model;

import java.util.ArrayList;
import java.util.List;

/** A poll with its tally. */
public record PollResult(Poll poll, int[] counts) {

    public int total() {
        int total = 0;
        for (int c : counts) {
            total += c;
        }
        return total;
    }

    public double percent(int index) {
        int total = total();
        // With counts [3, 1] this gives 75.0 and 25.0. A zero total gives 0.0 instead of dividing
        // by zero.
        return total == 0 ? 0.0 : counts[index] * 100.0 / total;
    }

    /** Indices of the best-voted options — more than one on a tie, none on zero votes. */
    public List<Integer> winners() {
        List<Integer> winners = new ArrayList<>();
        // Starting at 0 means an all-zero tally yields no winners.
        int max = 0;
        for (int c : counts) {
            max = Math.max(max, c);
        }
        if (max == 0) {
            return winners;
        }
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == max) {
                winners.add(i);
            }
        }
        return winners;
    }

    public boolean isWinner(int index) {
        // Recomputes the winners on every call.
        return winners().contains(index);
    }
}
