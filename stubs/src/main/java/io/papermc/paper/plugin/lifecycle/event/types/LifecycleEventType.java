// Stand-in for Paper's LifecycleEventType: names an event and the type its handlers receive.
package io.papermc.paper.plugin.lifecycle.event.types;

public record LifecycleEventType<E>(String name) {
}
