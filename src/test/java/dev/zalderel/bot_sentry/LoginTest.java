/*
 * Checks that an address blacklisted by a listener during PreLoginEvent is refused at the later
 * login stage, so the join returns null.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.md_5.bungee.api.event.PreLoginEvent;

import org.junit.jupiter.api.Test;

class LoginTest extends ProxyHarness {

    @Test
    void refusesAddressBlacklistedBeforeLogin() throws Exception {
        start();
        PROXY.getPluginManager().registerListener(PROXY.getPluginManager().getPlugin("BotSentry"), new LateBlacklist(PreLoginEvent.class));

        assertNull(PROXY.join("alice", "127.0.0.2", "lobby"));
        assertTrue(output().contains("alice refused at login"));
    }
}
