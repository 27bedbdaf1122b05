/*
 * Runs the first registered plugin command directly, from the console and from a player. No
 * arguments prints the help message, and one argument prints the stats lines. A player without
 * permission gets the no-permission message, and the blacklist stays unchanged.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import net.md_5.bungee.api.plugin.Command;

import org.junit.jupiter.api.Test;

class CommandTest extends ProxyHarness {

    @Test
    void registeredCommandAnswersHelpAndStatsOnly() throws Exception {
        start();
        Command command = PROXY.getPluginManager().getCommands().iterator().next().getValue();
        // An empty command name is not dispatched, so the command is called through execute
        // instead.
        assertFalse(PROXY.getPluginManager().dispatchCommand(PROXY.getConsole(), ""), "the proxy never dispatches an empty name");
        set(MESSAGES, "helpMessage", "the help");
        set(MESSAGES, "noPermission", "not allowed");
        set(MESSAGES, "statsLines", Collections.singletonList(""));
        api("blacklist", "127.0.0.2", constant("BotSentryCheck", "COMMAND"));
        api("blacklist", "127.0.0.3", constant("BotSentryCheck", "COMMAND"));
        api("whitelist", "127.0.0.4");

        command.execute(PROXY.getConsole(), new String[0]);
        assertTrue(output().contains("console <- §fthe help"));
        command.execute(PROXY.getConsole(), new String[]{""});
        assertTrue(output().contains("console <- §f121"), "2 blacklisted, 1 whitelisted, through the hidden placeholders");
        command.execute(PROXY.join("alice", "127.0.0.5", "lobby"), new String[]{"blacklist", "127.0.0.6"});
        assertTrue(output().contains("alice <- §fnot allowed"));
        assertFalse(blacklist().contains("127.0.0.6"));
    }
}
