package me.fennoto.justpolls.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/**
 * Live state of a poll. The {@code votes} map (voter hash → option index) holds the votes
 * known in memory and is used for tallying open polls.
 */
public final class Poll {

    public final long id;
    public final String title;
    public final String description;
    public final List<String> options;
    public final long createdAt;
    public final String createdBy;
    public final boolean discord;
    public final boolean autoOpen;
    public final long openDelayMs;
    public final String permission;

    /** The config entry this poll was created from, or null for ad-hoc polls. */
    public final @Nullable String configKey;

    /** > 0: this poll recurs — this value is the gap between consecutive occurrences. */
    public final long repeatMs;

    /**
     * Volatile because tick, async store callbacks and refresh() read and write these without a
     * lock; refresh() updates them in place on the cached object.
     */
    private volatile PollStatus status;
    private volatile long startAt;
    private volatile long endAt;
    /** True when a finished poll's webhook payload wasn't delivered yet (persisted in the DB). */
    private volatile boolean webhookPending;
    /**
     * Volatile because replaceVotes swaps the whole map; a reader still holding the old map keeps
     * seeing that snapshot. Keys are salted voter hashes, not player ids.
     */
    private volatile Map<String, Integer> votes = new ConcurrentHashMap<>();

    /** Guards against concurrent transitions (tick vs admin action). */
    private final AtomicBoolean busy = new AtomicBoolean();

    public Poll(long id, String title, String description, List<String> options,
                PollStatus status, long startAt, long endAt, long createdAt, String createdBy,
                boolean discord, boolean autoOpen, long openDelayMs, String permission,
                @Nullable String configKey, long repeatMs, boolean webhookPending) {
        this.id = id;
        this.title = title;
        this.description = description;
        // The copy is immutable, so callers can't change the options after a poll exists.
        this.options = List.copyOf(options);
        this.status = status;
        this.startAt = startAt;
        this.endAt = endAt;
        this.createdAt = createdAt;
        this.createdBy = createdBy;
        this.discord = discord;
        this.autoOpen = autoOpen;
        this.openDelayMs = openDelayMs;
        this.permission = permission;
        this.configKey = configKey;
        this.repeatMs = repeatMs;
        this.webhookPending = webhookPending;
    }

    public PollStatus status() {
        return status;
    }

    public void status(PollStatus status) {
        this.status = status;
    }

    public long startAt() {
        return startAt;
    }

    public void startAt(long startAt) {
        this.startAt = startAt;
    }

    public long endAt() {
        return endAt;
    }

    public void endAt(long endAt) {
        this.endAt = endAt;
    }

    public boolean webhookPending() {
        return webhookPending;
    }

    public void webhookPending(boolean webhookPending) {
        this.webhookPending = webhookPending;
    }

    public boolean isActive() {
        return status == PollStatus.ACTIVE;
    }

    public Map<String, Integer> votes() {
        return votes;
    }

    public void replaceVotes(Map<String, Integer> fresh) {
        // Copies into a new map so the caller's map is never shared with this poll.
        this.votes = new ConcurrentHashMap<>(fresh);
    }

    public void recordVote(String voterHash, int option) {
        // A second vote by the same hash overwrites the first, so a changed vote still counts
        // once.
        votes.put(voterHash, option);
    }

    /** Tallies the in-memory votes into per-option counts. */
    public int[] counts() {
        int[] counts = new int[options.size()];
        for (int option : votes.values()) {
            // Indices outside the option range are skipped, not counted. Example: 3 options and
            // votes {a:0, b:2, c:0} give [2, 0, 1].
            if (option >= 0 && option < counts.length) {
                counts[option]++;
            }
        }
        return counts;
    }

    /** Claims exclusive transition rights; returns false if another transition holds the claim. */
    public boolean claim() {
        // Every successful claim must be followed by release(); otherwise no later transition can
        // claim this poll.
        return busy.compareAndSet(false, true);
    }

    public void release() {
        busy.set(false);
    }
}
