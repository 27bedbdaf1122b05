/*
 * Clears the whole shared commandCache on a repeating proxy timer, first after
 * commandCacheClearInterval milliseconds and then once every interval, so command counts start
 * over.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public final class ChatCacheClearTask implements Runnable {
    private ChatCacheClearTask() {
    }

    public static void schedule(Plugin plugin) {
        ProxyServer.getInstance().getScheduler().schedule(plugin, new ChatCacheClearTask(), PluginConfig.commandCacheClearInterval, PluginConfig.commandCacheClearInterval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        PluginConfig.commandCache.clear();
    }
}
