// Stand-in: the server console; every message and log line goes through it and is captured for StandInServer.run.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Console {

    private static final StringBuilder CAPTURE = new StringBuilder();

    private Console() {}

    /** Prints one line and keeps it for the caller of StandInServer.run. */
    public static synchronized void print(String line) {
        System.out.println(line);
        CAPTURE.append(line).append('\n');
    }

    public static void print(Component component) {
        print(PlainTextComponentSerializer.plainText().serialize(component));
    }

    /** A throwable with its stack, for log lines. */
    public static String trace(Throwable thrown) {
        java.io.StringWriter out = new java.io.StringWriter();
        thrown.printStackTrace(new java.io.PrintWriter(out));
        return out.toString().stripTrailing();
    }

    /** Everything printed since the last call. */
    static synchronized String take() {
        String text = CAPTURE.toString();
        CAPTURE.setLength(0);
        return text;
    }
}
