package me.fennoto.justpolls.model;

/** Result of a vote attempt; {@code VOTED} and {@code CHANGED} persist and count, the rest don't. */
public enum VoteOutcome {
    VOTED,
    CHANGED,
    /**
     * These and INVALID_OPTION come from the store; the service itself only produces CLOSED.
     */
    ALREADY_VOTED,
    CLOSED,
    INVALID_OPTION
}
