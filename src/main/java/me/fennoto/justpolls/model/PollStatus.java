package me.fennoto.justpolls.model;

/** Lifecycle: SCHEDULED (created, not open yet) → ACTIVE (voting) → ENDED (or CANCELLED). */
public enum PollStatus {
    SCHEDULED,
    ACTIVE,
    ENDED,
    CANCELLED;

    public boolean isOpen() {
        // SCHEDULED counts as open even though voting hasn't begun.
        return this == SCHEDULED || this == ACTIVE;
    }
}
