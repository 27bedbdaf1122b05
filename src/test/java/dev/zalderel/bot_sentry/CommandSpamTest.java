/*
 * Covers how chat commands affect the checks. A command, but not plain chat, cancels the player's
 * check-server timer and zeroes the timeout count. When the command-spam check gets the same
 * command from several addresses, it caches nothing and blacklists no one.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.jupiter.api.Test;

class CommandSpamTest extends ProxyHarness {

    @Test
    void commandClearsTheCheckServerTimer() throws Exception {
        load();
        configure("checkServers", Collections.singletonList("lobby"));
        configure("whitelistDelay", 60000L);
        PROXY.enable();
        ProxiedPlayer alice = PROXY.join("alice", "127.0.0.2", "lobby");
        assertTrue(((Map<?, ?>) config("connectionTimes")).containsKey(alice.getUniqueId()));
        // Seeded so that a command's reset shows up as 0.
        configure("timeoutCount", 2);
        PROXY.chat("alice", "hello");
        assertEquals(2, config("timeoutCount"), "chat is no command");

        PROXY.chat("alice", "/spawn");
        assertFalse(((Map<?, ?>) config("connectionTimes")).containsKey(alice.getUniqueId()));
        assertEquals(0, config("timeoutCount"));
    }

    @Test
    void sameCommandFromManyPlayersNeverMatchesTheHiddenCommandNames() throws Exception {
        load();
        configure("commandSpamCheckEnabled", true);
        configure("commandSpamCheckServers", Collections.singletonList("lobby"));
        configure("timeWindow", -1L);
        PROXY.enable();
        for (int address = 2; address < 6; address++) {
            PROXY.join("player" + address, "127.0.0." + address, "lobby");
            PROXY.chat("player" + address, "/msg admin hi");
        }

        // The empty commandCache shows this command is not one the spam check tracks, so no
        // address is blacklisted.
        assertTrue(((Map<?, ?>) config("commandCache")).isEmpty());
        assertTrue(blacklist().isEmpty());
    }
}
