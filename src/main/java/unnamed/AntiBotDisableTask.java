/*
 * Once a second, while the plugin is enabled, switches BotSentry's anti-bot mode off when the
 * blacklist duration has run out since the last toggle.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public final class AntiBotDisableTask implements Runnable {

    private AntiBotDisableTask() {
    }

    @Override
    public void run() {
        if (!PluginConfig.enabled) {
            return;
        }
        // The disable call repeats every tick once the time is reached. For example, a toggle at
        // 1000 ms with a duration of 5000 ms disables from 6000 ms on.
        if (PluginConfig.lastToggleTime + PluginConfig.blacklistDuration <= System.currentTimeMillis()) {
            BotSentryAPI.disableAntiBot(true);
        }
    }

    public static void schedule(Plugin plugin) {
        ProxyServer.getInstance().getScheduler().schedule(plugin, new AntiBotDisableTask(), 0L, 1L, TimeUnit.SECONDS);
    }

}
