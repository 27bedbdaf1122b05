/*
 * Covers the checks run before login. A blacklisted address is refused and counted as aborted. Too
 * many players from one address, or joins too fast from it, blacklist the address and turn
 * anti-bot on. In anti-bot mode a new name is refused, a second name from the same address is
 * blacklisted, and each address must ping a set number of times. A streak of equal expectations
 * raises that number.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PreLoginTest extends ProxyHarness {

    @Test
    void refusesBlacklistedAddress() throws Exception {
        start();
        api("blacklist", "127.0.0.2", constant("BotSentryCheck", "COMMAND"));

        assertNull(PROXY.join("alice", "127.0.0.2", "lobby"));
        assertTrue(output().contains("alice refused at pre-login"));
        // The refused join is the single aborted connection counted.
        assertEquals(1, config("abortedConnections"));
    }

    @Test
    void tooManyPlayersFromOneAddressBlacklistItAndTurnAntiBotOn() throws Exception {
        load();
        configure("joinWindow", -1L);
        configure("timeWindow", -1L);
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        for (String name : new String[]{"alice", "bob", "carol"}) {
            assertNotNull(PROXY.join(name, "127.0.0.3", "lobby"));
        }
        assertFalse((boolean) config("enabled"));

        // The fourth from the same address is refused, the address is blacklisted, and all three
        // earlier players are disconnected.
        assertNull(PROXY.join("dave", "127.0.0.3", "lobby"));
        assertTrue(blacklist().contains("127.0.0.3"));
        assertTrue(PROXY.getPlayers().isEmpty(), "the players from that address are disconnected");
        assertTrue((boolean) config("enabled"));
    }

    @Test
    void fastConnectionsFromOneAddressBlacklistIt() throws Exception {
        load();
        configure("joinWindow", 60000L);
        // Raising maxPlayersPerAddress to 100 leaves joinWindow as the only limit reached; the
        // third join within 60000 ms blacklists the address.
        configure("maxPlayersPerAddress", 100);
        configure("timeWindow", -1L);
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        assertNotNull(PROXY.join("alice", "127.0.0.3", "lobby"));
        assertNotNull(PROXY.join("bob", "127.0.0.3", "lobby"));
        assertFalse(blacklist().contains("127.0.0.3"));

        assertNull(PROXY.join("carol", "127.0.0.3", "lobby"));
        assertTrue(blacklist().contains("127.0.0.3"));
        assertTrue((boolean) config("enabled"));
    }

    @Test
    void inAntiBotModeSecondNameIsBlacklistedAndLockdownRefuses() throws Exception {
        load();
        configure("antiBotDuration", 60000L);
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        api("enableAntiBot", true);

        // In anti-bot mode the first name from an address is refused without blacklisting; a
        // second name from it is blacklisted.
        assertNull(PROXY.join("alice", "127.0.0.5", "lobby"));
        assertFalse(blacklist().contains("127.0.0.5"), "the lockdown refuses the first name");
        assertNull(PROXY.join("bob", "127.0.0.5", "lobby"));
        assertTrue(blacklist().contains("127.0.0.5"), "a second name from one address");
    }

    @Test
    void inAntiBotModeAddressMustPingTheExpectedNumberOfTimes() throws Exception {
        load();
        configure("blacklistDuration", 60000L);
        configure("antiBotDuration", 0L);
        configure("joinWindow", -1L);
        PROXY.enable();
        api("enableAntiBot", true);

        assertNull(PROXY.join("alice", "127.0.0.6", "lobby"));
        assertEquals(3, ((Map<?, ?>) config("attemptCounts")).get("127.0.0.6"));
        PROXY.ping("127.0.0.6");
        PROXY.ping("127.0.0.6");
        // Two pings are not enough; after three more, the join is let in.
        assertNull(PROXY.join("alice", "127.0.0.6", "lobby"), "two pings of three");
        for (int ping = 0; ping < 3; ping++) {
            PROXY.ping("127.0.0.6");
        }
        assertNotNull(PROXY.join("alice", "127.0.0.6", "lobby"));
    }

    @Test
    void streakOfEqualExpectationsRaisesTheExpectedPingsOfTheTenth() throws Exception {
        load();
        configure("blacklistDuration", 60000L);
        configure("antiBotDuration", 0L);
        PROXY.enable();
        api("enableAntiBot", true);
        for (int address = 10; address < 20; address++) {
            assertNull(PROXY.join("player" + address, "127.0.0." + address, "lobby"));
        }

        // The tenth address in a row is expected to ping 5 times instead of 3, and streak goes
        // back to 0.
        assertEquals(3, ((Map<?, ?>) config("attemptCounts")).get("127.0.0.18"));
        assertEquals(5, ((Map<?, ?>) config("attemptCounts")).get("127.0.0.19"));
        assertEquals(0, config("streak"));
    }

    @Test
    void tenRepeatedReconnectsTurnAntiBotOn() throws Exception {
        load();
        configure("timeWindow", -1L);
        configure("timeLimit", -1L);
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        // Each address pings once and then joins; the tenth such ping-then-join turns anti-bot on,
        // and none before it does.
        for (int address = 10; address < 20; address++) {
            assertFalse((boolean) config("enabled"));
            PROXY.ping("127.0.0." + address);
            assertNotNull(PROXY.join("player" + address, "127.0.0." + address, "lobby"));
        }

        assertTrue((boolean) config("enabled"));
    }
}
