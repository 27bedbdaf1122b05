package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class LogsTest extends ProxyHarness {

    /** Every log's file is the data file with a separator after it: it never exists, so no line lands. */
    @Test
    void checksAppendNothingAndDropAllLogsRecreatesTheDataFile() throws Exception {
        load();
        configure("joinWindow", -1L);
        configure("timeWindow", -1L);
        PROXY.enable();
        writeDataFile("logged");
        // Four joins from one address trigger checks while the log file stays untouched.
        for (String name : new String[]{"alice", "bob", "carol", "dave"}) {
            PROXY.join(name, "127.0.0.3", "lobby");
        }
        assertEquals("logged", dataFile());

        // Dropping the logs replaces the file with the bundled default.
        api("dropAllLogs");
        assertNotEquals("logged", dataFile());
    }
}
