/*
 * Shows a repeating on-screen alert about the aborted-connection count to staff who have opted in.
 * scheduleAlerts registers one instance with the proxy scheduler, which calls run every five
 * seconds starting at once. run reads the shared flags and counters in PluginConfig but changes
 * none of them.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public final class AlertTask implements Runnable {
    public static void scheduleAlerts(final Plugin plugin) {
        // The zero initial delay makes the first check happen as soon as the plugin schedules it.
        // The instance is created here because the constructor is private.
        ProxyServer.getInstance().getScheduler().schedule(plugin, new AlertTask(), 0L, 5L, TimeUnit.SECONDS);
    }

    private AlertTask() {}

    @Override
    public void run() {
        // While protection is disabled, no player gets a title, even one who has opted in.
        if (!(PluginConfig.enabled)) {
            return;
        }
        for (final ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
            // A player must both hold the decoded permission and have opted in through the
            // notifications subcommand, which puts their UUID in PluginConfig.verifiedUuids.
            if (!(player.hasPermission(PendingNameCleanupTask.decodeString("")))) {
                continue;
            }
            if (!(PluginConfig.verifiedUuids.contains(player.getUniqueId()))) {
                continue;
            }
            // Titles are suppressed while PluginConfig.notificationSent is set. Both title and
            // subtitle get the same aborted-connection count substituted in.
            if (!(PluginConfig.notificationSent)) {
                Messages.sendTitle(
                        player,
                        MessageKeys.attackTitle.replace(
                                PendingNameCleanupTask.decodeString(""),
                                String.valueOf(PluginConfig.abortedConnections)
                        ),
                        MessageKeys.attackSubtitle.replace(
                                PendingNameCleanupTask.decodeString(""),
                                String.valueOf(PluginConfig.abortedConnections)
                        ),
                        5,
                        60,
                        15
                );
            }
        }
    }
}
