package solrafen.frameworks.util;

/**
 * Formats byte counts with binary units.
 */
public final class ByteSizeSpec {

    private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB"};

    private ByteSizeSpec() {
    }

    /**
     * The exact value in the largest unit that divides it: 4194304 gives "4MiB", 3072 gives "3KiB"
     * and 1536 gives "1536B".
     */
    public static String formatMinimal(long pBytes) {
        long n = pBytes;
        int unit = 0;
        while (unit < UNITS.length - 1 && n != 0 && n % 1024 == 0) {
            n /= 1024;
            unit++;
        }
        return n + UNITS[unit];
    }

    /**
     * The exact byte count, with a rounded value in the largest fitting unit from 1 KiB on:
     * 4194305 gives "4194305 bytes (4.00 MiB)".
     */
    public static String format(long pBytes) {
        int unit = 0;
        double v = pBytes;
        while (unit < UNITS.length - 1 && Math.abs(v) >= 1024) {
            v /= 1024;
            unit++;
        }
        return pBytes + " bytes" + (unit == 0 ? "" : String.format(" (%.2f %s)", v, UNITS[unit]));
    }
}
