/*
 * Checks that the blacklist and whitelist are written when the proxy stops and read back on the
 * next load. Both lists share one data file, so the last save decides what both lists read back.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ListsTest extends ProxyHarness {

    @Test
    void listsAreSavedOnDisableAndReadOnStartTheLastSaveWinning() throws Exception {
        start();
        api("blacklist", "127.0.0.2", constant("BotSentryCheck", "COMMAND"));
        api("whitelist", "127.0.0.3");
        PROXY.stop();
        // The blacklisted address is missing from the file because the whitelist saved after it.
        assertFalse(dataFile().contains("127.0.0.2"));

        PROXY.load(plugins.toFile());
        assertEquals(Collections.singletonList("127.0.0.3"), blacklist());
        assertEquals(Collections.singletonList("127.0.0.3"), whitelist());
        assertTrue(output().contains("console <- §f1"));
    }
}
