/*
 * Each second, scans the players who were recorded on entering a checked server and treats any who
 * stay past loginTimeout as suspected bots. When the plugin is enabled, one stale entry is enough
 * to turn anti-bot mode on and kick that player if the address is not whitelisted. Otherwise only
 * every maxTimeouts-th stale entry does so, counted in the shared timeoutCount.
 * ServerConnectListener fills connectionTimes and this task drains it.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public final class ConnectionTimeoutTask implements Runnable {

    private ConnectionTimeoutTask() {
    }

    @Override
    public void run() {
        // Stale keys are gathered here and removed after the loop, so the map is not changed while
        // its entry set is being iterated.
        Collection<UUID> uuidRemovalList = new ArrayList<>(PluginConfig.connectionTimes.size());
        for (Map.Entry<UUID, Long> uuidLongEntry : PluginConfig.connectionTimes.entrySet()) {
            // Entries younger than loginTimeout stay. For example, an entry recorded at 10000 with
            // a timeout of 3000 survives until the clock reaches 13000.
            if ((uuidLongEntry.getValue() + PluginConfig.loginTimeout) > System.currentTimeMillis()) {
                continue;
            }
            UUID uuid = uuidLongEntry.getKey();

            if (PluginConfig.enabled) {
                ProxiedPlayer proxiedPlayer;
                BotSentryAPI.enableAntiBot(true);
                // The player may have left already, so getPlayer can return null. The kick and the
                // aborted-connection counter only run for an online, non-whitelisted player.
                if ((proxiedPlayer = ProxyServer.getInstance().getPlayer(uuid)) != null && !BotSentryAPI.isWhitelisted(proxiedPlayer.getAddress().getAddress().getHostAddress())) {
                    proxiedPlayer.disconnect(ChatFormatter.toChat(MessageKeys.botKickMessage));
                    BotSentryAPI.incrementAbortedConnections();
                }
            }
            else {
                PluginConfig.timeoutCount++;
                // With maxTimeouts of 3, the first two stale entries only count, and the third one
                // triggers and resets the counter to zero.
                if ((PluginConfig.timeoutCount >= PluginConfig.maxTimeouts)) {
                    PluginConfig.timeoutCount = 0;
                    ProxiedPlayer proxiedPlayer;
                    BotSentryAPI.enableAntiBot(true);
                    if ((proxiedPlayer = ProxyServer.getInstance().getPlayer(uuid)) != null && !BotSentryAPI.isWhitelisted(proxiedPlayer.getAddress().getAddress().getHostAddress())) {
                        proxiedPlayer.disconnect(ChatFormatter.toChat(MessageKeys.botKickMessage));
                        BotSentryAPI.incrementAbortedConnections();
                    }
                }
            }

            // Every stale entry is dropped whether or not it caused a kick, so each one is acted
            // on once.
            uuidRemovalList.add(uuid);
        }

        uuidRemovalList.iterator().forEachRemaining(PluginConfig.connectionTimes::remove);
    }

    public static void schedule(Plugin plugin) {
        ProxyServer.getInstance().getScheduler().schedule(plugin, new ConnectionTimeoutTask(), 0L, 1L, TimeUnit.SECONDS);
    }

}
