// Stand-in: the typed verbs of the stand-in server (lines that don't start with /).
package standin;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.entity.Player;

public final class Verbs {

    /** Runs a verb for the acting player with the words after it. */
    public interface Handler {
        void handle(Player player, String[] args) throws Exception;
    }

    private record Verb(String usage, Handler handler) {}

    private static final Map<String, Verb> VERBS = new TreeMap<>();

    private Verbs() {}

    public static void register(String verb, String usage, Handler h) {
        VERBS.put(verb, new Verb(usage, h));
    }

    static void clear() {
        VERBS.clear();
    }

    /** Runs one line as a verb; unknown verbs and failures are printed. */
    static void run(Player player, String line) {
        String[] words = line.trim().split("\\s+");
        Verb verb = VERBS.get(words[0]);
        if (verb == null) {
            Console.print("Unknown verb " + words[0] + " (try help)");
            return;
        }
        try {
            verb.handler().handle(player, Arrays.copyOfRange(words, 1, words.length));
        } catch (Exception e) {
            Console.print("Usage: " + words[0] + " " + verb.usage() + " (" + e + ")");
        }
    }

    static void help() {
        VERBS.forEach((name, verb) -> Console.print(name + " " + verb.usage()));
        Console.print("/<command> runs a command as the player");
    }
}
