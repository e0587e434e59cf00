package me.fennoto.justpolls.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A poll to be created. A {@code startAt} that isn't in the future makes the poll start as
 * {@code ACTIVE} right away; otherwise it is {@code SCHEDULED}.
 *
 * @param configKey    the config entry this poll was created from, or null for ad-hoc polls
 * @param repeatMs     > 0 makes a config poll recur at this interval (0 = one-shot)
 * @param durationMs   length of the voting window
 */
public record NewPoll(
        String title,
        String description,
        List<String> options,
        long durationMs,
        long startAt,
        boolean discord,
        boolean autoOpen,
        long openDelayMs,
        String permission,
        @Nullable String configKey,
        long repeatMs,
        String createdBy) {
}
