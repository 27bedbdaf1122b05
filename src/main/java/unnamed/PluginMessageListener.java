/*
 * Records the lowercased name of each non-whitelisted player who sends any plugin message while
 * clientCheckEnabled is set, adding it to the shared brandNames collection at most once.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class PluginMessageListener implements Listener {
    private PluginMessageListener() {
    }

    public static void register(Plugin plugin) {
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, new PluginMessageListener());
    }

    @EventHandler(priority = -128)
    public void onPlayerPluginMessage(PluginMessageEvent e) {
        if (e.isCancelled()) {
            return;
        }
        if (!PluginConfig.clientCheckEnabled) {
            return;
        }
        if (!(e.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        ProxiedPlayer pp = (ProxiedPlayer) e.getSender();
        if (BotSentryAPI.isWhitelisted(pp)) {
            // Whitelisted senders are removed instead, so a name recorded before whitelisting does
            // not stay in brandNames.
            PluginConfig.brandNames.remove(pp.getName().toLowerCase());
            return;
        }
        // The contains check stops a name from being added a second time.
        if (PluginConfig.brandNames.contains(pp.getName().toLowerCase())) {
            return;
        }
        PluginConfig.brandNames.add(pp.getName().toLowerCase());
    }
}
