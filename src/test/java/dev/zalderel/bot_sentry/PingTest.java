/*
 * Checks two ping rules. With timeLimit set, a third ping turns anti-bot on. Once anti-bot is on,
 * ipBlacklistCounts blacklists an address that pings too often.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PingTest extends ProxyHarness {

    @Test
    void pingBurstTurnsAntiBotOn() throws Exception {
        load();
        configure("timeLimit", 60000L);
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        PROXY.ping("127.0.0.2");
        PROXY.ping("127.0.0.3");
        assertFalse((boolean) config("enabled"));

        // Two pings leave anti-bot off; the third within timeLimit turns it on.
        PROXY.ping("127.0.0.4");
        assertTrue((boolean) config("enabled"));
    }

    @Test
    void inAntiBotModeTooManyPingsWithinTheirSecondsBlacklist() throws Exception {
        load();
        Map<Integer, Integer> counts = new HashMap<>();
        counts.put(3, 10);
        configure("ipBlacklistCounts", counts);
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        api("enableAntiBot", true);
        PROXY.ping("127.0.0.2");
        PROXY.ping("127.0.0.2");
        assertFalse(blacklist().contains("127.0.0.2"));

        PROXY.ping("127.0.0.2");
        assertTrue(blacklist().contains("127.0.0.2"));
    }
}
