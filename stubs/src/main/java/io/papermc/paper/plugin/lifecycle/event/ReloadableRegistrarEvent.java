// Stand-in for Paper's ReloadableRegistrarEvent: an event carrying a registrar.
package io.papermc.paper.plugin.lifecycle.event;

public interface ReloadableRegistrarEvent<R> {
    R registrar();
}
