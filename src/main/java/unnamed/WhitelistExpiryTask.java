/*
 * Each second, checks the addresses whose whitelistDelay has passed since their last server
 * connect. An address still used by an online player is passed to BotSentryAPI.whitelist. Entries
 * with no online player are collected in addedAddresses and then removed from addressTimes.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public final class WhitelistExpiryTask implements Runnable {

    private WhitelistExpiryTask() {
    }

    @Override
    public void run() {
        A:
        for (Iterator<Map.Entry<String, Long>> entryIterator = IpWhitelist.addressTimes.entrySet().iterator(); entryIterator.hasNext(); ) {
            Map.Entry<String, Long> addressEntry = entryIterator.next();

            // With a delay of 60000, an address recorded at 0 ms is first considered at 60000 ms.
            if (addressEntry.getValue() + PluginConfig.whitelistDelay > System.currentTimeMillis()) {
                continue;
            }

            String address = addressEntry.getKey();

            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                String connectedAddress = player.getAddress().getAddress().getHostAddress();

                if (connectedAddress.equals(address)) {
                    BotSentryAPI.whitelist(address);
                    // This jumps to the next address, so a matched one is not queued for removal
                    // and stays in addressTimes.
                    continue A;
                }
            }

            // Removal is deferred because removing from the map directly, rather than through the
            // iterator, would break the ongoing iteration.
            IpWhitelist.addedAddresses.add(address);
        }

        if (!IpWhitelist.addedAddresses.isEmpty()) {

            for (String address : IpWhitelist.addedAddresses) {

                IpWhitelist.addressTimes.remove(address);

            }

            // Clearing leaves the shared set empty for the next tick.
            IpWhitelist.addedAddresses.clear();
        }
    }

    public static void schedule(Plugin plugin) {
        ProxyServer.getInstance().getScheduler().schedule(plugin, new WhitelistExpiryTask(), 0L, 1L, TimeUnit.SECONDS);
    }

}
