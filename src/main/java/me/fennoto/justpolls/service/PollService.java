package me.fennoto.justpolls.service;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.fennoto.justpolls.model.NewPoll;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollResult;
import me.fennoto.justpolls.model.PollStatus;
import me.fennoto.justpolls.model.VoteOutcome;
import me.fennoto.justpolls.storage.PollStore;
import me.fennoto.justpolls.util.Voters;

import org.jspecify.annotations.Nullable;

/**
 * Owns the open polls and the poll lifecycle.
 *
 * <h3>Threading</h3>
 * {@link #open} is a concurrent map that may be mutated from several threads, including async
 * store callbacks. It is only changed through {@link ConcurrentHashMap} atomic operations, and
 * the poll's {@link Poll#claim() busy lock} serializes concurrent transitions on the same poll
 * (tick vs admin "end now").
 */
public final class PollService {

    /**
     * Notifications about poll transitions. Invoked from whatever thread performed the
     * transition, so implementations must be safe to call off-thread.
     */
    public interface Events {
        void started(Poll poll);

        void ended(PollResult result);

        void cancelled(Poll poll);
    }

    /** A config-defined poll: the config key plus the full entry spec. */
    public record ConfigPoll(String key, NewPoll template) {
    }

    private final PollStore store;
    private final LongSupplier clock;
    private final Events events;
    private final Logger log;

    private final Map<Long, Poll> open = new ConcurrentHashMap<>();
    /**
     * Set by init(); hashes made before init() don't match hashes made after it.
     */
    private volatile String salt = "";

    public PollService(PollStore store, LongSupplier clock, Events events, Logger log) {
        this.store = store;
        this.clock = clock;
        this.events = events;
        this.log = log;
    }

    /** Loads the voter-hash salt and the open polls. Blocks until ready. */
    public void init() throws SQLException {
        this.salt = store.salt();
        // Blocks the calling thread until the open polls are loaded.
        refresh().join();
    }

    /**
     * Reloads open polls from the store while preserving the identity of in-memory polls:
     * existing {@link Poll} objects are updated in place, so other systems holding a reference
     * to a poll observe status/time changes as well.
     */
    public CompletableFuture<Void> refresh() {
        // Polls created while the store loads may be missing from its answer, so only polls held
        // before the load can be dropped.
        Set<Long> held = new HashSet<>(open.keySet());
        return store.loadOpen().thenAccept(fresh -> {
            Set<Long> seen = new HashSet<>();
            for (Poll p : fresh) {
                seen.add(p.id);
                Poll cached = open.get(p.id);
                if (cached == null) {
                    open.put(p.id, p);
                    continue;
                }
                cached.status(p.status());
                cached.startAt(p.startAt());
                cached.endAt(p.endAt());
                cached.replaceVotes(p.votes());
            }
            // Runs after the loop so that seen holds every id the store still reports as open.
            open.keySet().removeIf(id -> held.contains(id) && !seen.contains(id));
        });
    }

    public List<Poll> activePolls() {
        // Sorted by id for a stable order; the returned list is unmodifiable.
        return open.values().stream().filter(Poll::isActive).sorted(Comparator.comparingLong(p -> p.id)).toList();
    }

    public List<Poll> openPolls() {
        return open.values().stream().sorted(Comparator.comparingLong(p -> p.id)).toList();
    }

    public int openCount() {
        return open.size();
    }

    public Optional<Poll> openPoll(long id) {
        return Optional.ofNullable(open.get(id));
    }

    /** Finds a poll by id — from memory if open, otherwise from the store. */
    public CompletableFuture<Optional<Poll>> find(long id) {
        Poll cached = open.get(id);
        return cached != null ? CompletableFuture.completedFuture(Optional.of(cached)) : store.find(id);
    }

    public CompletableFuture<List<Poll>> recent(int limit) {
        return store.recent(limit);
    }

    /** Tally for a poll — from memory when open, otherwise from the store. */
    public CompletableFuture<PollResult> result(Poll poll) {
        // Open polls are tallied from in-memory votes, other polls from the store.
        if (open.containsKey(poll.id)) {
            return CompletableFuture.completedFuture(new PollResult(poll, poll.counts()));
        }
        return store.tally(poll.id, poll.options.size()).thenApply(c -> new PollResult(poll, c));
    }

    public boolean hasVoted(Poll poll, UUID player) {
        // The hash includes the poll id, so one player gets a different hash in each poll.
        return poll.votes().containsKey(Voters.hash(salt, poll.id, player));
    }

    /** The option a player voted for in this poll, or -1 when they didn't vote. */
    public int votedOption(Poll poll, UUID player) {
        Integer option = poll.votes().get(Voters.hash(salt, poll.id, player));
        return option == null ? -1 : option;
    }

    // ---- Creation ----

    public CompletableFuture<Poll> create(NewPoll spec) {
        long now = clock.getAsLong();
        // A startAt equal to now starts the poll as ACTIVE.
        PollStatus status = spec.startAt() > now ? PollStatus.SCHEDULED : PollStatus.ACTIVE;
        return store.create(spec, now, status).thenApply(poll -> {
            open.put(poll.id, poll);
            if (poll.isActive()) {
                events.started(poll);
            }
            return poll;
        });
    }

    // ---- Voting ----

    /**
     * Records a vote. Closed or expired polls are rejected right away; otherwise the store
     * decides the outcome, and accepted votes are then recorded in memory.
     */
    public CompletableFuture<VoteOutcome> vote(Poll poll, UUID player, int option, boolean allowChange) {
        // An endAt equal to now already counts as closed. This check avoids a store round trip.
        if (!poll.isActive() || poll.endAt() <= clock.getAsLong()) {
            return CompletableFuture.completedFuture(VoteOutcome.CLOSED);
        }
        String hash = Voters.hash(salt, poll.id, player);
        // The store checks the option against the option count.
        return store.vote(poll.id, hash, option, poll.options.size(), allowChange, clock.getAsLong())
                .thenApply(outcome -> {
                    if (outcome == VoteOutcome.VOTED || outcome == VoteOutcome.CHANGED) {
                        // Memory is updated only after the store accepts the vote.
                        poll.recordVote(hash, option);
                    }
                    return outcome;
                });
    }

    // ---- Lifecycle transitions ----

    /** Advances due transitions. */
    public void tick() {
        long now = clock.getAsLong();
        for (Poll p : open.values()) {
            // claim() comes last, so the lock is taken only when a transition is due. It is
            // released whatever the outcome, and each poll gets at most one transition per tick.
            if (p.status() == PollStatus.SCHEDULED && p.startAt() <= now && p.claim()) {
                activate(p).whenComplete((v, t) -> p.release());
            } else if (p.isActive() && p.endAt() <= now && p.claim()) {
                finish(p).whenComplete((v, t) -> p.release());
            }
        }
    }

    private CompletableFuture<Void> activate(Poll p) {
        // changed is false when the stored row wasn't SCHEDULED; the in-memory status is then left
        // as it is.
        return store.transition(p.id, PollStatus.SCHEDULED, PollStatus.ACTIVE, false)
                .handle((changed, t) -> {
                    if (t != null) {
                        log.log(Level.WARNING, "Cannot start poll #" + p.id, t);
                    } else if (changed) {
                        p.status(PollStatus.ACTIVE);
                        events.started(p);
                    }
                    return null;
                });
    }

    private CompletableFuture<Void> finish(Poll p) {
        // The tally is read only when this call actually moved the poll to ENDED.
        return store.transition(p.id, PollStatus.ACTIVE, PollStatus.ENDED, p.discord)
                .thenCompose(changed -> changed
                        ? store.tally(p.id, p.options.size())
                        : CompletableFuture.completedFuture(null))
                .handle((counts, t) -> {
                    if (t != null) {
                        log.log(Level.WARNING, "Cannot end poll #" + p.id, t);
                        // Fails the returned future too, so endNow reports that the poll wasn't ended.
                        throw new CompletionException(t);
                    } else {
                        // After a successful store call the poll leaves the open map even if
                        // changed was false, but the ended event fires only for the call that made
                        // the change.
                        open.remove(p.id);
                        if (counts != null) {
                            p.status(PollStatus.ENDED);
                            p.webhookPending(p.discord);
                            events.ended(new PollResult(p, counts));
                        }
                    }
                    return null;
                });
    }

    /**
     * Ends an active poll immediately. Completes with false when the poll isn't active, is busy
     * with another transition, or the store fails.
     */
    public CompletableFuture<Boolean> endNow(long id) {
        Poll p = open.get(id);
        // This holds the same lock that tick() uses, so tick can't finish this poll at the same
        // time.
        if (p == null || !p.isActive() || !p.claim()) {
            return CompletableFuture.completedFuture(false);
        }
        long now = clock.getAsLong();
        // min() ensures endNow never moves the end later.
        p.endAt(Math.min(p.endAt(), now));
        return store.setTimes(p.id, p.startAt(), p.endAt())
                .thenCompose(v -> finish(p))
                .handle((v, t) -> {
                    // The lock is released on success and on failure alike.
                    p.release();
                    return t == null;
                });
    }

    /** Cancels an open poll. Completes with false when the poll isn't open. */
    public CompletableFuture<Boolean> cancel(long id) {
        Poll p = open.get(id);
        if (p == null) {
            return CompletableFuture.completedFuture(false);
        }
        return store.cancel(id).thenApply(changed -> {
            // The poll leaves the open map even when the store reports no change.
            open.remove(id);
            if (changed) {
                p.status(PollStatus.CANCELLED);
                events.cancelled(p);
            }
            return changed;
        });
    }

    public CompletableFuture<Boolean> delete(long id) {
        // The poll is removed from memory before the store call, so it is gone from the open map
        // whatever the store returns.
        Poll cached = open.remove(id);
        return store.delete(id).thenApply(deleted -> {
            if (deleted && cached != null) {
                cached.status(PollStatus.CANCELLED);
            }
            return deleted;
        });
    }

    /** Extends an open poll's end time. Completes with false when closed or the shift is invalid. */
    public CompletableFuture<Boolean> extend(long id, long deltaMs) {
        Poll p = open.get(id);
        if (p == null) {
            return CompletableFuture.completedFuture(false);
        }
        // A negative deltaMs shortens the poll. Example: endAt = now + 60000 and deltaMs = -90000
        // give now - 30000, which is rejected.
        long newEnd = p.endAt() + deltaMs;
        if (newEnd <= clock.getAsLong()) {
            return CompletableFuture.completedFuture(false);
        }
        return store.setTimes(id, p.startAt(), newEnd).thenApply(v -> {
            // The in-memory end changes only after the store write succeeds.
            p.endAt(newEnd);
            return true;
        });
    }

    // ---- Discord webhook status ----

    public CompletableFuture<Void> markWebhookSent(Poll poll) {
        poll.webhookPending(false);
        return store.setWebhookPending(poll.id, false);
    }

    /** Marks a poll for a fresh webhook delivery attempt. */
    public CompletableFuture<Void> requestWebhook(Poll poll) {
        poll.webhookPending(true);
        return store.setWebhookPending(poll.id, true);
    }

    /** Polls whose Discord delivery is still outstanding, with their tallies. */
    public CompletableFuture<List<PollResult>> pendingWebhooks() {
        return store.loadWebhookPending().thenCompose(polls -> {
            @SuppressWarnings("unchecked")
            CompletableFuture<PollResult>[] all = polls.stream()
                    .map(this::result)
                    .toArray(CompletableFuture[]::new);
            // Tallies run concurrently; join() can't block here because allOf has completed. The
            // result order follows the store's order.
            return CompletableFuture.allOf(all).thenApply(v -> Arrays.stream(all)
                    .map(CompletableFuture::join)
                    .toList());
        });
    }

    // ---- Recurring polls ----

    /**
     * Applies the configured polls one after another. A failure on one entry is logged and
     * doesn't stop the remaining entries.
     */
    public CompletableFuture<Void> applyConfigPolls(List<ConfigPoll> configured) {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (ConfigPoll cp : configured) {
            // Entries are chained so each one sees polls created by earlier entries.
            // exceptionally() turns a failure into a normal completion so the chain continues.
            chain = chain
                    .thenCompose(v -> applyConfigPoll(cp))
                    .exceptionally(t -> {
                        log.log(Level.WARNING, "Cannot apply polls." + cp.key(), t);
                        return null;
                    });
        }
        return chain;
    }

    private CompletableFuture<Void> applyConfigPoll(ConfigPoll cp) {
        // a config poll that is still open needs no new occurrence
        boolean running = open.values().stream().anyMatch(p -> cp.key().equals(p.configKey));
        if (running) {
            return CompletableFuture.completedFuture(null);
        }
        return store.latestByConfigKey(cp.key()).thenCompose(latest -> {
            long now = clock.getAsLong();
            NewPoll t = cp.template();
            if (latest.isEmpty()) {
                // The first occurrence uses the template unchanged, including its startAt.
                return create(t).thenApply(p -> null);
            }
            if (t.repeatMs() <= 0) {
                return CompletableFuture.completedFuture(null);
            }
            // Example: previous start 1000 with repeatMs 3600000 gives due 3601000. A due time in
            // the past yields a poll that is ACTIVE at once, and only one occurrence is created
            // per call even if several intervals were missed.
            long due = latest.get().startAt() + t.repeatMs();
            if (due > now) {
                return CompletableFuture.completedFuture(null);
            }
            // This is the template with startAt replaced by due.
            NewPoll next = new NewPoll(t.title(), t.description(), t.options(), t.durationMs(),
                    due, t.discord(), t.autoOpen(), t.openDelayMs(), t.permission(), t.configKey(),
                    t.repeatMs(), t.createdBy());
            return create(next).thenApply(p -> null);
        });
    }

    public @Nullable Poll cached(long id) {
        return open.get(id);
    }

}
