package solrafen.frameworks.util.clock;

/**
 * Measures the time elapsed since its creation.
 */
public class Chrono {

    private final long mStart = System.nanoTime();

    public long elapsedMillis() {
        return (System.nanoTime() - mStart) / 1000000L;
    }
}
