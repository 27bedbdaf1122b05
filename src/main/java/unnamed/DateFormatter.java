/*
 * Formats epoch milliseconds as text for log lines. It keeps one SimpleDateFormat per thread
 * because that class holds mutable state and must not be shared across threads.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatter {

    private static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat(PendingBlacklistTask.unscramble("")));

    private DateFormatter() {
        throw new UnsupportedOperationException(Triple.decodeString(""));
    }

    public static String format2(long ms) {
        return formatter.get().format(new Date(ms));
    }

}
