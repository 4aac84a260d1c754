// Stand-in: Paper's per-plugin lifecycle handler registry; fireCommands runs every commands handler.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleEventManager<O> {

    /** The commands handlers of every manager, in registration order. */
    private static final List<LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>>> COMMANDS =
            new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> void registerEventHandler(LifecycleEventType<? super O, E> type, LifecycleEventHandler<? super E> handler) {
        if (type == LifecycleEvents.COMMANDS) {
            COMMANDS.add((LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>>) handler);
        }
    }

    /** Forgets the registered commands and has every commands handler register its commands anew. */
    public static void fireCommands() {
        Commands.clear();
        ReloadableRegistrarEvent<Commands> event = new ReloadableRegistrarEvent<>(Commands.registrar());
        COMMANDS.forEach(handler -> handler.run(event));
    }
}
