/*
 * Drives the BotSentryAPI calls the way another plugin would, in one sequence. Blacklisting a
 * connected player disconnects them, unblacklist and unblacklistAll empty the list, whitelisting
 * an address also covers a player joining from it, and the anti-bot toggles set and clear the
 * enabled setting.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.jupiter.api.Test;

class ApiTest extends ProxyHarness {

    @Test
    void anotherPluginBlacklistsWhitelistsAndTogglesAntiBot() throws Exception {
        start();
        ProxiedPlayer alice = PROXY.join("alice", "127.0.0.2", "lobby");
        api("blacklist", alice, constant("BotSentryCheck", "COMMAND"));
        // Blacklisting a player also disconnects them at once.
        assertFalse(alice.isConnected());
        assertTrue((boolean) api("isBlacklisted", "127.0.0.2") && (boolean) api("isBlacklisted", alice));
        api("unblacklist", "127.0.0.2");
        assertFalse((boolean) api("isBlacklisted", "127.0.0.2"));
        api("blacklist", "127.0.0.3", constant("BotSentryCheck", "PING_LIMIT"));
        api("unblacklistAll");
        assertTrue(blacklist().isEmpty());

        api("whitelist", "127.0.0.5");
        assertTrue((boolean) api("isWhitelisted", "127.0.0.5") && (boolean) api("isWhitelisted", PROXY.join("bob", "127.0.0.5", "lobby")));
        api("enableAntiBot", false);
        assertTrue((boolean) config("enabled"));
        api("disableAntiBot", false);
        assertFalse((boolean) config("enabled"));
        api("incrementAbortedConnections");
        // Expects 1 and not a leftover count, because disableAntiBot zeroed abortedConnections
        // before this increment.
        assertEquals(1, config("abortedConnections"), "after the reset of disableAntiBot");
    }
}
