/*
 * Removes a departing player's entries from the shared address, join-time, connection-time and
 * name collections, so data from a closed connection is not used in later checks.
 */
package unnamed;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class DisconnectListener implements Listener {
    private DisconnectListener() {
    }

    public static void register(Plugin plugin) {
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, new DisconnectListener());
    }

    /**
     * Byte.MIN_VALUE is below every named BungeeCord priority, so this handler runs before other
     * disconnect listeners.
     */
    @EventHandler(priority = Byte.MIN_VALUE)
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        IpWhitelist.addressTimes.remove(player.getAddress().getAddress().getHostAddress());
        PluginConfig.recentAddresses.remove(player.getAddress().getAddress().getHostAddress());
        // recentJoins can hold several entries for one player, so every entry with this id is
        // removed.
        PluginConfig.recentJoins.removeIf((entry) -> entry.getKey().equals(player.getUniqueId()));
        PluginConfig.connectionTimes.remove(player.getUniqueId());
        // Name-keyed sets use lower-cased names, matching the lookups in PostLoginListener.
        PluginConfig.brandNames.remove(player.getName().toLowerCase());
        PluginConfig.trustedNames.remove(player.getName().toLowerCase());
    }
}
