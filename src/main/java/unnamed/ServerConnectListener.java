/*
 * Reacts to each player reaching a backend server by recording timing data for the scheduled tasks
 * to check later. Addresses that are not whitelisted go into IpWhitelist.addressTimes for
 * WhitelistExpiryTask. Players on a server listed in checkServers go into connectionTimes for
 * ConnectionTimeoutTask.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class ServerConnectListener implements Listener {

    private ServerConnectListener() {
    }

    public static void register(Plugin plugin) {
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, new ServerConnectListener());
    }

    /**
     * Byte.MIN_VALUE is the lowest priority value, and BungeeCord runs handlers in ascending
     * priority, so this one runs before the others for the event.
     */
    @EventHandler(priority = Byte.MIN_VALUE)
    public void onPlayerServerConnected(ServerConnectedEvent event) {
        ProxiedPlayer proxiedPlayer = event.getPlayer();

        if (!IpWhitelist.whitelist.contains(proxiedPlayer.getAddress().getAddress().getHostAddress())) {
            // Each connect overwrites the time, so WhitelistExpiryTask's delay restarts on every
            // server switch.
            IpWhitelist.addressTimes.put(proxiedPlayer.getAddress().getAddress().getHostAddress(), System.currentTimeMillis());
        }

        // Whitelisted players are never tracked for timeouts, and any older entry for them is
        // cleared.
        if (BotSentryAPI.isWhitelisted(proxiedPlayer)) {
            PluginConfig.connectionTimes.remove(proxiedPlayer.getUniqueId());
            return;
        }

        boolean requiresData = false;
        for (String serverName : PluginConfig.checkServers) {
            // Names are compared case-insensitively, so "Lobby" in the config matches a server
            // named "lobby".
            if (serverName.equalsIgnoreCase(event.getServer().getInfo().getName())) {
                requiresData = true;
                break;
            }
        }

        if (requiresData) {
            PluginConfig.connectionTimes.put(proxiedPlayer.getUniqueId(), System.currentTimeMillis());
        }
        else {
            // Moving to an unchecked server clears the entry, so leaving a checked server in time
            // avoids the timeout.
            PluginConfig.connectionTimes.remove(proxiedPlayer.getUniqueId());
        }
    }

}
