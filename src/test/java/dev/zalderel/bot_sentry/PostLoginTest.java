/*
 * Covers the checks after login. A LateBlacklist on LoginEvent disconnects the player. A burst of
 * joins within timeWindow disconnects the previous player and turns anti-bot on. The client check
 * flags a player who sent no brand, turns anti-bot on at the next such player, and then blacklists
 * a player who has met the ping requirement.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;

import org.junit.jupiter.api.Test;

class PostLoginTest extends ProxyHarness {

    @Test
    void disconnectsBlacklistedPlayer() throws Exception {
        start();
        PROXY.getPluginManager().registerListener(PROXY.getPluginManager().getPlugin("BotSentry"), new LateBlacklist(LoginEvent.class));

        assertNull(PROXY.join("alice", "127.0.0.2", "lobby"));
        assertTrue(output().contains("alice disconnected"));
    }

    @Test
    void joinBurstDisconnectsTheLatestAndTurnsAntiBotOn() throws Exception {
        load();
        configure("timeWindow", 60000L);
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        ProxiedPlayer alice = PROXY.join("alice", "127.0.0.2", "lobby");
        ProxiedPlayer bob = PROXY.join("bob", "127.0.0.3", "lobby");
        assertFalse((boolean) config("enabled"));

        // The third join is refused and bob, the previous join, is disconnected while alice stays.
        assertNull(PROXY.join("carol", "127.0.0.4", "lobby"));
        assertTrue(alice.isConnected());
        assertFalse(bob.isConnected());
        assertTrue((boolean) config("enabled"));
    }

    @Test
    void clientWithoutBrandOrSettingsIsFlaggedThenTurnsAntiBotOnThenIsBlacklisted() throws Exception {
        load();
        configure("clientCheckEnabled", true);
        configure("antiBotDelay", 300L);
        configure("timeWindow", -1L);
        configure("blacklistDuration", 60000L);
        configure("flagDuration", 60000L);
        configure("antiBotDuration", 0L);
        configure("whitelistDelay", 60000L);
        PROXY.enable();
        assertNotNull(PROXY.join("alice", "127.0.0.2", "lobby"));
        // alice sends both a brand and settings, so she passes the client check.
        PROXY.brand("alice", "vanilla");
        PROXY.type("settings alice");
        assertNotNull(PROXY.join("bob", "127.0.0.3", "lobby"));
        // bob sends settings but no brand, which is enough to flag him.
        PROXY.type("settings bob");
        await("bob is flagged", () -> (boolean) config("flagged"));
        assertFalse((boolean) config("enabled"));

        // carol sends neither while the flag is set, which turns anti-bot on without blacklisting
        // anyone yet.
        assertNotNull(PROXY.join("carol", "127.0.0.4", "lobby"));
        await("anti-bot is on", () -> (boolean) config("enabled"));
        assertEquals(0, blacklist().size());

        // In anti-bot mode a new address must ping first; three pings let dave in, and the client
        // check then blacklists only him.
        assertNull(PROXY.join("dave", "127.0.0.5", "lobby"), "not yet pinged");
        for (int ping = 0; ping < 3; ping++) {
            PROXY.ping("127.0.0.5");
        }
        assertNotNull(PROXY.join("dave", "127.0.0.5", "lobby"));
        await("dave is blacklisted", () -> blacklist().contains("127.0.0.5"));
        assertTrue(blacklist().size() == 1 && PROXY.getPlayer("alice") != null);
    }
}
