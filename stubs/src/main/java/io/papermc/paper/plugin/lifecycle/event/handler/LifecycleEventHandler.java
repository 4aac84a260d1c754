// Stand-in: Paper's handler of a lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {

    void run(E event);
}
