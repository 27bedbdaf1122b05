/*
 * Writes the number of blacklistings made in the last second to the proxy console, once a second,
 * and resets that count. The count lives in PluginConfig.blacklistRate, which IpBlacklist raises
 * and lowers. PluginConfig.zeroRateShown keeps a run of quiet seconds from printing zero over and
 * over.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public final class AttackCounterTask implements Runnable {
    @Override
    public void run() {
        if (!(PluginConfig.enabled)) {
            return;
        }
        // Trace for rates 3, 0, 0, 5: the first 3 prints and resets. The first 0 prints and sets
        // the flag. The second 0 returns silently. Then 5 clears the flag and prints.
        if (PluginConfig.blacklistRate == 0) {
            if (PluginConfig.zeroRateShown) {
                return;
            }
            PluginConfig.zeroRateShown = true;
        }
        else {
            PluginConfig.zeroRateShown = false;
        }
        ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(
                MessageKeys.consoleBlacklistRate.replace(
                        PendingNameCleanupTask.decodeString(""),
                        String.valueOf(PluginConfig.blacklistRate)
                )
        ));
        // The reset sits after printing, so blacklistings counted between two runs land in the
        // next report.
        PluginConfig.blacklistRate = 0;
    }

    public static void scheduleCounter(final Plugin plugin) {
        ProxyServer.getInstance().getScheduler().schedule(plugin, new AttackCounterTask(), 0L, 1L, TimeUnit.SECONDS);
    }

    private AttackCounterTask() {}
}
