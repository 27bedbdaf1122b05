/*
 * Records the lower-cased names of players whose client has sent a settings change.
 * PluginConfig.trustedNames holds these names. Players whitelisted through BotSentryAPI are taken
 * out of it instead of added.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.SettingsChangedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class SettingsListener implements Listener {
    /**
     * The priority value -128 is below the proxy's named priorities, and handlers run in ascending
     * order, so this one runs before most others.
     */
    @EventHandler(priority = -128)
    public void onPlayerSettingsChanged(final SettingsChangedEvent event) {
        // With the client check turned off, settings events leave trustedNames unchanged.
        if (!(PluginConfig.clientCheckEnabled)) {
            return;
        }
        final ProxiedPlayer player = event.getPlayer();
        // Names are lower-cased everywhere, so changes in the case of a name do not create
        // separate entries.
        if (BotSentryAPI.isWhitelisted(player)) {
            PluginConfig.trustedNames.remove(player.getName().toLowerCase());
            return;
        }
        // The membership check means repeated settings changes from one player add the name only
        // once.
        if (PluginConfig.trustedNames.contains(player.getName().toLowerCase())) {
            return;
        }
        PluginConfig.trustedNames.add(player.getName().toLowerCase());
    }

    private SettingsListener() {}

    public static void register(final Plugin plugin) {
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, new SettingsListener());
    }
}
