/*
 * Screens each player after proxy login. Blacklisted players are kicked at once. While
 * PluginConfig.enabled is false, join times are recorded, and a burst of joins inside timeWindow
 * kicks that burst and enables anti-bot. A whitelisted player's address is removed from
 * recentAddresses. Any other player also has the address removed from pendingAddresses, and, if
 * the client check is on, a task runs after antiBotDelay. That task blacklists, raises a flag or
 * enables anti-bot when the name is missing from brandNames or trustedNames.
 */
package unnamed;

import dev.zalderel.bot_sentry.BotSentryPlugin;
import dev.zalderel.bot_sentry.api.BotSentryAPI;
import dev.zalderel.bot_sentry.api.BotSentryCheck;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class PostLoginListener implements Listener {
    private PostLoginListener() {
    }

    public static void register(Plugin plugin) {
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, new PostLoginListener());
    }

    @EventHandler(priority = Byte.MIN_VALUE)
    public void onPlayerPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        if (BotSentryAPI.isBlacklisted(player)) {
            player.disconnect(ChatFormatter.toChat(MessageKeys.blacklistedReason));
            BotSentryAPI.incrementAbortedConnections();
            return;
        }
        if (!PluginConfig.enabled) {
            PluginConfig.recentJoins.add(new AbstractMap.SimpleEntry<>(player.getUniqueId(), System.currentTimeMillis()));
            // The loop below sums size-1 intervals, so delta equals the newest time minus the time
            // of the entry maxPendingConnections back. Example: max 5 with joins at 0, 100, 200,
            // 300 and 400 ms gives delta 400. With a timeWindow of 1000 this kicks the four newest
            // players, including this one, but not the oldest.
            if (PluginConfig.recentJoins.size() >= PluginConfig.maxPendingConnections) {
                List<UUID> validPlayerIds = new ArrayList<>(PluginConfig.maxPendingConnections);
                long delta = 0;
                // Sums the intervals between the most recent joins
                for (int i = 1; i <= PluginConfig.maxPendingConnections - 1; i++) {
                    Map.Entry<UUID, Long> entry = PluginConfig.recentJoins.get(PluginConfig.recentJoins.size() - i);
                    Map.Entry<UUID, Long> previousEntry = PluginConfig.recentJoins.get(PluginConfig.recentJoins.size() - i - 1);
                    validPlayerIds.add(entry.getKey());
                    long attackTime = entry.getValue();
                    long previousAttackTime = previousEntry.getValue();
                    delta += attackTime - previousAttackTime;
                }
                // The list is cleared whether or not a burst is found, so each check starts from
                // an empty list.
                PluginConfig.recentJoins.clear();
                // If delta exceeds the window, execution falls through to the normal checks below.
                if (delta <= PluginConfig.timeWindow) {
                    for (UUID id : validPlayerIds) {
                        ProxiedPlayer validPlayer = ProxyServer.getInstance().getPlayer(id);
                        if (validPlayer == null) {
                            continue;
                        }
                        validPlayer.disconnect(ChatFormatter.toChat(MessageKeys.botKickMessage));
                        BotSentryAPI.incrementAbortedConnections();
                    }
                    BotSentryAPI.enableAntiBot(true);
                    return;
                }
            }
        }
        // Whitelisted players skip all later checks, and their pendingAddresses entry is left in
        // place.
        if (BotSentryAPI.isWhitelisted(player)) {
            PluginConfig.recentAddresses.remove(player.getAddress().getAddress().getHostAddress());
            return;
        }
        PluginConfig.recentAddresses.remove(player.getAddress().getAddress().getHostAddress());
        PluginConfig.pendingAddresses.remove(player.getAddress().getAddress().getHostAddress());
        if (!PluginConfig.clientCheckEnabled) {
            return;
        }
        // Blacklist and whitelist status are checked again here because they can change during the
        // delay, and the player may have left.
        ProxyServer.getInstance().getScheduler().schedule(BotSentryPlugin.getInstance(), () -> {
            if (!player.isConnected()) {
                return;
            }
            if (BotSentryAPI.isBlacklisted(player)) {
                player.disconnect(ChatFormatter.toChat(MessageKeys.lockdownMessage));
                BotSentryAPI.incrementAbortedConnections();
                return;
            }
            if (BotSentryAPI.isWhitelisted(player)) {
                return;
            }
            ConsoleLogger.appendLog(MessageTask.decode("") + player.getName().toLowerCase() + PendingNameCleanupTask.decodeString(""));
            // A player passes only if the name is in both sets; a name missing from either one
            // fails.
            if (!PluginConfig.brandNames.contains(player.getName().toLowerCase()) || !PluginConfig.trustedNames.contains(player.getName().toLowerCase())) {
                ConsoleLogger.appendLog(player.getName().toLowerCase() + MessageTask.decode(""));
                if (PluginConfig.enabled) {
                    ConnectionSpoofLog.log(player.getAddress().getAddress().getHostAddress());
                    BotSentryAPI.enableAntiBot(true);
                    BotSentryAPI.blacklist(player, BotSentryCheck.CONNECTION_SPOOF);
                    return;
                }
                // When PluginConfig.enabled is false, the first failure only sets flagged and
                // records flagTime. A later failure while flagged enables anti-bot instead.
                if (PluginConfig.flagged) {
                    BotSentryAPI.enableAntiBot(true);
                    return;
                }
                PluginConfig.flagged = true;
                PluginConfig.flagTime = System.currentTimeMillis();
                return;
            }
            // Reached only when both sets contain the name.
            ConsoleLogger.appendLog(player.getName().toLowerCase() + PendingNameCleanupTask.decodeString(""));
        }, PluginConfig.antiBotDelay, TimeUnit.MILLISECONDS);
    }
}
