// Stand-in for Skript's Timespan: a duration kept in milliseconds.
package ch.njol.skript.util;

public class Timespan {
    public enum TimePeriod {
        MILLISECOND(1), TICK(50), SECOND(1000), MINUTE(60_000), HOUR(3_600_000), DAY(86_400_000);

        private final long millis;

        TimePeriod(long millis) { this.millis = millis; }
    }

    private final long millis;

    public Timespan(TimePeriod period, long amount) { millis = period.millis * amount; }

    /**
     * This always prints decimal seconds, so 2 minutes gives 120.0 seconds, whereas Skript's
     * Timespan names larger units.
     */
    @Override
    public String toString() { return millis / 1000.0 + " seconds"; }
}
