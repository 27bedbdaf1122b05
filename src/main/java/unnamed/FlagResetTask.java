/*
 * Every 45 seconds, starting at once, clears PluginConfig.flagged once flagDuration milliseconds
 * have passed since flagTime.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public final class FlagResetTask
        implements Runnable {
    private FlagResetTask() {
    }

    public static void scheduleReset(Plugin plugin) {
        ProxyServer.getInstance().getScheduler().schedule(plugin, new FlagResetTask(), 0L, 45L, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        // With flagTime already 0 this usually holds on every run, and resetting again changes
        // nothing.
        if (PluginConfig.flagTime + PluginConfig.flagDuration <= System.currentTimeMillis()) {
            PluginConfig.flagged = false;
            PluginConfig.flagTime = 0L;
        }
    }
}
