// Stand-in: Paper's lifecycle event handing handlers a registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public record ReloadableRegistrarEvent<R>(R registrar) {
}
