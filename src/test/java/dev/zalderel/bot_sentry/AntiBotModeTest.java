/*
 * Checks the anti-bot mode's lifecycle: what enabling resets and whom it notifies, how long the
 * mode stays on, what the after-attack dropping modes clear when it ends, what admins and the
 * console see while it is on, and when a flag expires. Each test loads the plugin, changes
 * settings, then enables the proxy before acting.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.jupiter.api.Test;

class AntiBotModeTest extends ProxyHarness {

    @SuppressWarnings("unchecked")
    @Test
    void enablingResetsAndNotifiesAndEndsAfterItsDuration() throws Exception {
        load();
        set(MESSAGES, "consoleEnabledLines", Collections.singletonList("attack begins"));
        set(MESSAGES, "consoleDisabledLines", Collections.singletonList("attack ends"));
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        PROXY.join("admin", "127.0.0.2", "lobby");
        PROXY.type("perm admin");
        // A nonzero counter and one address name are seeded so the test can see enabling clear
        // them.
        configure("abortedConnections", 5);
        ((Map<String, String>) config("addressNames")).put("127.0.0.9", "bot");

        // Enabling with automatic set to false zeroes abortedConnections, empties addressNames and
        // sends the enabled lines to the console and the admin.
        api("enableAntiBot", false);
        assertTrue((boolean) config("enabled"));
        assertEquals(0, config("abortedConnections"));
        assertTrue(((Map<?, ?>) config("addressNames")).isEmpty());
        assertTrue(output().contains("console <- §fattack begins"));
        assertTrue(output().contains("admin <- §f"), "the admin is told");
        // Sleeping just over a second shows the mode survives past at least one check while
        // blacklistDuration is long.
        Thread.sleep(1100);
        assertTrue((boolean) config("enabled"), "still within blacklistDuration");

        // Shortening blacklistDuration to 3 lets the running mode end, which prints the disabled
        // lines.
        configure("blacklistDuration", 3L);
        await("anti-bot ends", () -> !(boolean) config("enabled"));
        assertTrue(output().contains("console <- §fattack ends"));
    }

    @Test
    void afterAttackDropsTheBlacklistAndTheLogs() throws Exception {
        load();
        configure("blacklistDroppingEnabled", true);
        configure("blacklistDroppingMode", constant("blacklist.BotSentryBlacklistDroppingMode", "AFTER_ATTACK"));
        configure("logsEnabled", true);
        configure("logsDroppingMode", constant("logs.BotSentryLogsDroppingMode", "AFTER_ATTACK"));
        PROXY.enable();
        api("blacklist", "127.0.0.9", constant("BotSentryCheck", "COMMAND"));
        writeDataFile("logged");

        // With both dropping modes set to AFTER_ATTACK, the end of this attack must empty the
        // blacklist and replace the data file written above.
        api("enableAntiBot", true);
        await("anti-bot ends", () -> !(boolean) config("enabled"));
        assertTrue(blacklist().isEmpty());
        assertNotEquals("logged", dataFile(), "the logs are reset");
    }

    @SuppressWarnings("unchecked")
    @Test
    void whileOnAdminsGetTitlesAndActionBarsAndTheConsoleTheRate() throws Exception {
        load();
        configure("blacklistDuration", 60000L);
        PROXY.enable();
        ProxiedPlayer admin = PROXY.join("admin", "127.0.0.2", "lobby");
        PROXY.type("perm admin");
        ((Collection<Object>) config("verifiedUuids")).add(admin.getUniqueId());
        api("enableAntiBot", true);
        // Output before this mark is ignored, so only messages sent while the mode is on are
        // counted.
        int from = output().length();

        await("a title", () -> output().substring(from).contains("admin <- title: §f0 / §f0"));
        await("an action bar", () -> output().substring(from).contains("admin <- ACTION_BAR: §f0"));
        assertTrue(output().substring(from).contains("console <- §f0"), "blacklistings per second");
    }

    @Test
    void flagIsClearedAfterItsDuration() throws Exception {
        load();
        configure("flagged", true);
        // flagTime is set 10 ms in the past; the awaited result is flagged false and flagTime back
        // to 0.
        configure("flagTime", System.currentTimeMillis() - 10);
        PROXY.enable();

        await("the flag is cleared", () -> !(boolean) config("flagged"));
        assertEquals(0L, config("flagTime"));
    }
}
