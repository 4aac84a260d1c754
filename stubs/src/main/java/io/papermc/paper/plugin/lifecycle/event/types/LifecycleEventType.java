// Stand-in: Paper's kind of lifecycle event, for owners of type O, delivering events of type E.
package io.papermc.paper.plugin.lifecycle.event.types;

public record LifecycleEventType<O, E>(String name) {
}
