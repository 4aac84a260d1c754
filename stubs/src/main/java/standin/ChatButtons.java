// Stand-in: Paper's chat click callbacks: each callback is kept under a number its button runs as /paper:callback NUMBER.
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public final class ChatButtons implements ClickCallback.Provider {

    private static final String COMMAND = "/paper:callback ";
    private static final Map<Integer, Kept> KEPT = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();

    private record Kept(ClickCallback<Audience> callback, int uses, Instant until) {}

    @Override
    public ClickEvent create(ClickCallback<Audience> callback, ClickCallback.Options options) {
        int id = NEXT.incrementAndGet();
        KEPT.put(id, new Kept(callback, options.uses(), Instant.now().plus(options.lifetime())));
        return ClickEvent.runCommand(COMMAND + id);
    }

    /** The callback numbers of a message's buttons, in reading order. */
    public static List<Integer> buttons(Component message) {
        List<Integer> ids = new ArrayList<>();
        ClickEvent click = message.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND && click.value().startsWith(COMMAND)) {
            ids.add(Integer.parseInt(click.value().substring(COMMAND.length())));
        }
        for (Component child : message.children()) ids.addAll(buttons(child));
        return ids;
    }

    /** Runs a button's callback for whoever clicked it while it has uses left and has not expired. */
    public static void click(Audience clicker, int id) {
        Kept kept = KEPT.get(id);
        if (kept == null || Instant.now().isAfter(kept.until())) {
            KEPT.remove(id);
            Console.print("(that button no longer works)");
            return;
        }
        if (kept.uses() == 1) KEPT.remove(id);
        else if (kept.uses() != ClickCallback.UNLIMITED_USES) KEPT.put(id, new Kept(kept.callback(), kept.uses() - 1, kept.until()));
        kept.callback().accept(clicker);
    }
}
