/*
 * Starts the plug-in with the shipped data file and checks the lines printed at load and enable,
 * the values it read, the empty address lists, its registered command and listener count, and that
 * a ping is counted per address.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.google.common.collect.Multimap;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

import org.junit.jupiter.api.Test;

class StartTest extends ProxyHarness {

    @Test
    @SuppressWarnings("unchecked")
    void loadsFromJarReadsDataFileAndRegistersEverything() throws Exception {
        start();

        assertTrue(output().contains("Error loading plugin BotSentry: java.lang.IllegalArgumentException: key can't be empty"), "the warning at load");
        assertTrue(output().contains("Enabled plugin BotSentry version 1.0.0"));
        assertEquals(3, config("maxPlayersPerAddress"));
        assertEquals(3L, config("joinWindow"));
        assertTrue(blacklist().isEmpty() && whitelist().isEmpty());
        PluginManager manager = PROXY.getPluginManager();
        Plugin plugin = manager.getPlugin("BotSentry");
        assertEquals("unnamed.AntiBotCommand", manager.getCommands().iterator().next().getValue().getClass().getName());
        // PluginManager keeps listeners per plugin in a private Multimap, which is read by
        // reflection; 9 is the count expected for this plug-in.
        java.lang.reflect.Field listeners = PluginManager.class.getDeclaredField("listenersByPlugin");
        listeners.setAccessible(true);
        assertEquals(9, ((Multimap<Plugin, ?>) listeners.get(manager)).get(plugin).size());

        // One ping from a fresh address should give a count of 1 under that address string.
        PROXY.ping("127.0.0.4");
        assertEquals(1, ((Map<?, ?>) config("recentAddresses")).get("127.0.0.4"));
    }
}
