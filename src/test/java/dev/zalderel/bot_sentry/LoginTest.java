package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.junit.jupiter.api.Test;

class LoginTest extends ProxyHarness {

    /** Another plug-in that blacklists a connection after the pre-login checks passed it. */
    public static final class LateBlacklist implements Listener {
        @EventHandler(priority = EventPriority.HIGHEST)
        public void onPreLogin(PreLoginEvent event) throws Exception {
            api("blacklist", event.getConnection().getAddress().getAddress().getHostAddress(), constant("BotSentryCheck", "COMMAND"));
        }
    }

    @Test
    void refusesAddressBlacklistedBeforeLogin() throws Exception {
        start();
        PROXY.getPluginManager().registerListener(PROXY.getPluginManager().getPlugin("BotSentry"), new LateBlacklist());

        assertNull(PROXY.join("alice", "127.0.0.2", "lobby"));
        assertTrue(output().contains("alice refused at login"));
    }
}
