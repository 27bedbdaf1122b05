/*
 * Covers the timers started when a player joins. The check-server timeout counts players who join
 * a configured check server and whose timer runs out, and turns anti-bot on once enough have. The
 * whitelist timer whitelists an address after its player has stayed connected. Leaving the proxy
 * cancels both timers.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.jupiter.api.Test;

class CheckServerTest extends ProxyHarness {

    @Test
    void timeoutsOnCheckServerTurnAntiBotOnAndDisconnect() throws Exception {
        load();
        configure("checkServers", Collections.singletonList("lobby"));
        configure("checkServerTimeoutsEnabled", true);
        configure("whitelistDelay", 60000L);
        configure("blacklistDuration", 60000L);
        configure("timeWindow", -1L);
        PROXY.enable();
        ProxiedPlayer alice = PROXY.join("alice", "127.0.0.2", "lobby");
        ProxiedPlayer bob = PROXY.join("bob", "127.0.0.3", "hub");
        ProxiedPlayer carol = PROXY.join("carol", "127.0.0.4", "lobby");
        // connectionTimes empties once each timer has fired, which is when the count can be read.
        await("two timeouts are counted", () -> ((Map<?, ?>) config("connectionTimes")).isEmpty());
        // Only alice and carol joined lobby, so two timeouts are counted, and two alone leave
        // anti-bot off.
        assertEquals(2, config("timeoutCount"), "bob is on no check server");
        assertFalse((boolean) config("enabled"));

        // A third check-server timeout turns anti-bot on and disconnects only dave.
        ProxiedPlayer dave = PROXY.join("dave", "127.0.0.5", "lobby");
        await("anti-bot is on", () -> (boolean) config("enabled"));
        assertFalse(dave.isConnected());
        assertTrue(alice.isConnected() && bob.isConnected() && carol.isConnected());
    }

    @Test
    void playerConnectedLongEnoughIsWhitelisted() throws Exception {
        start();
        PROXY.join("alice", "127.0.0.2", "lobby");

        await("alice is whitelisted", () -> whitelist().contains("127.0.0.2"));
        // Once whitelisted, the address leaves addressTimes, so the pending timer and the list
        // never both hold it.
        assertTrue(((Map<?, ?>) get("unnamed.IpWhitelist", "addressTimes")).isEmpty());
    }

    @Test
    void leavingClearsTheTimers() throws Exception {
        load();
        configure("checkServers", Collections.singletonList("lobby"));
        configure("whitelistDelay", 60000L);
        PROXY.enable();
        ProxiedPlayer alice = PROXY.join("alice", "127.0.0.2", "lobby");
        assertTrue(((Map<?, ?>) get("unnamed.IpWhitelist", "addressTimes")).containsKey("127.0.0.2"));

        // Leaving before whitelistDelay clears both pending timers, and the address is never
        // whitelisted.
        PROXY.leave(alice);
        assertTrue(((Map<?, ?>) get("unnamed.IpWhitelist", "addressTimes")).isEmpty());
        assertTrue(((Map<?, ?>) config("connectionTimes")).isEmpty());
        assertFalse(whitelist().contains("127.0.0.2"));
    }
}
