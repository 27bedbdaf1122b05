/*
 * Checks that with filterLogs on, proxy log lines are hidden only while anti-bot is on: lines
 * before enableAntiBot and after disableAntiBot appear, and the line between them does not.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LogFilterTest extends ProxyHarness {

    @Test
    void proxyLogIsFilteredWhileAntiBotIsOn() throws Exception {
        load();
        configure("filterLogs", true);
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        PROXY.getLogger().info("before the attack");
        api("enableAntiBot", true);
        PROXY.getLogger().info("during the attack");
        api("disableAntiBot", true);
        PROXY.getLogger().info("after the attack");

        assertTrue(output().contains("before the attack") && output().contains("after the attack"));
        assertFalse(output().contains("during the attack"));
    }
}
