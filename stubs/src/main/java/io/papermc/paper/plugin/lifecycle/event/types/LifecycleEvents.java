// Stand-in: Paper's lifecycle event kinds; only the commands event, fired when commands are (re)registered.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {

    public static final LifecycleEventType<Object, ReloadableRegistrarEvent<Commands>> COMMANDS =
            new LifecycleEventType<>("commands");

    private LifecycleEvents() {}
}
