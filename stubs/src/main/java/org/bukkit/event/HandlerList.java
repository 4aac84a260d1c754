// Stand-in: an event type's handler list; the stand-in's plugin manager keeps the handlers itself.
package org.bukkit.event;

public class HandlerList {
}
