public final class TimeUtil {
    /**
     * Milliseconds elapsed for a clock difference; a negative one (clock set back) counts as 0.
     */
    public static final long elapsed(long ms) {
        // Example: -500 gives 0 and 300 gives 300.
        return ms < 0 ? 0 : ms;
    }
}
