// Stand-in for Paper's LifecycleEventManager: keeps handlers until the server fires their event.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Paper's manager takes a LifecycleEventHandler rather than a plain Consumer, and has no public
 * fire method like this stub.
 */
public final class LifecycleEventManager {
    private record Registered(LifecycleEventType<?> type, Consumer<Object> handler) {
    }

    private final List<Registered> handlers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<? super E> handler) {
        handlers.add(new Registered(type, (Consumer<Object>) handler));
    }

    /** Called by the server. */
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (Registered r : handlers) if (r.type().equals(type)) r.handler().accept(event);
    }
}
