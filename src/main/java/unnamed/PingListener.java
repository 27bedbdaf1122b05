/*
 * Watches server-list pings to spot bursts and switch anti-bot mode on. While PluginConfig.enabled
 * is false, it records ping times in a shared list and checks how fast the last few arrived.
 * Otherwise it counts pings per address in a Triple of count, first time and last time, and
 * blacklists addresses that hit a configured count too quickly. It ends by tallying every ping
 * that was not whitelisted or blacklisted in recentAddresses.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;
import dev.zalderel.bot_sentry.api.BotSentryCheck;

import java.util.AbstractMap;
import java.util.Map;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class PingListener implements Listener {

	public static void register(Plugin plugin) {
		ProxyServer.getInstance().getPluginManager().registerListener(plugin, new PingListener());
	}

	/**
	 * The priority value is the lowest a byte allows, so this runs before other handlers.
	 * Synchronizing on the single registered instance serializes updates to the shared
	 * PluginConfig collections.
	 */
	@EventHandler(priority = -128)
	public synchronized void onPlayerProxyPing(ProxyPingEvent event) {
		PendingConnection connection = event.getConnection();
		if (BotSentryAPI.isWhitelisted(connection.getAddress().getAddress().getHostAddress())) {
			return;
		}
		if (!PluginConfig.enabled) {
			PluginConfig.joinTimes.add(new AbstractMap.SimpleEntry<>(connection.getAddress().getAddress().getHostAddress(), System.currentTimeMillis()));
			// Once joinLimit entries exist, the joinLimit-1 gaps between the newest ones are
			// summed. For example, with joinLimit 3 and times 100, 150 and 400, the gaps are 250
			// and 50, for a total of 300. Anti-bot is enabled if 300 is at most timeLimit.
			if (PluginConfig.joinTimes.size() >= PluginConfig.joinLimit) {
				// sum of the gaps between the most recent pings
				long different = 0L;
				for (int index = 1; index <= PluginConfig.joinLimit - 1; index++) {
					long firstTime = (Long) ((Map.Entry) PluginConfig.joinTimes.get(PluginConfig.joinTimes.size() - index)).getValue();
					long secondTime = (Long) ((Map.Entry) PluginConfig.joinTimes.get(PluginConfig.joinTimes.size() - (index + 1))).getValue();
					different += firstTime - secondTime;
				}
				// The list is cleared whether or not the limit was met, so each check uses a fresh
				// window.
				PluginConfig.joinTimes.clear();
				if (different <= PluginConfig.timeLimit) {
					BotSentryAPI.enableAntiBot(true);
				}
			}
		} else {
			if (!BotSentryAPI.isWhitelisted(connection.getAddress().getAddress().getHostAddress())) {
				// A new Triple starts at count 0 with its first time set to now. A stored record,
				// if one exists, replaces it.
				Triple record = new Triple(0, System.currentTimeMillis(), 0L);
				if (PluginConfig.pendingPings.containsKey(connection.getAddress().getAddress().getHostAddress())) {
					record = (Triple) PluginConfig.pendingPings.get(connection.getAddress().getAddress().getHostAddress());
				}
				record.setFirst(((Integer) record.getFirst()) + 1);
				record.setThird(System.currentTimeMillis());
				// ipBlacklistCounts maps a ping count to a number of seconds. For example, if 5
				// maps to 3, a fifth ping within 3000 ms of the first one blacklists the address.
				// A slower fifth ping is stored, and counting goes on.
				if (PluginConfig.ipBlacklistCounts.containsKey(record.getFirst())) {
					ConsoleLogger.appendLog(PendingBlacklistTask.unscramble("") + connection.getAddress().getAddress().getHostAddress() + MessageTask.decode(""));
					if (((Long) record.getThird() - (Long) record.getSecond()) <= (((Integer) PluginConfig.ipBlacklistCounts.get(record.getFirst())) * 1000L)) {
						ConsoleLogger.appendLog(connection.getAddress().getAddress().getHostAddress() + PendingBlacklistTask.unscramble(""));
						PingLimitLog.log(connection.getAddress().getAddress().getHostAddress());
						BotSentryAPI.enableAntiBot(true);
						BotSentryAPI.blacklist(connection.getAddress().getAddress().getHostAddress(), BotSentryCheck.PING_LIMIT);
						return;
					}
					ConsoleLogger.appendLog(connection.getAddress().getAddress().getHostAddress() + MessageTask.decode(""));
					PluginConfig.pendingPings.put(connection.getAddress().getAddress().getHostAddress(), record);
				} else {
					PluginConfig.pendingPings.put(connection.getAddress().getAddress().getHostAddress(), record);
				}
			}
		}
		// Blacklisted addresses returned earlier, so they are not counted here.
		PluginConfig.recentAddresses.merge(connection.getAddress().getAddress().getHostAddress(), 1, Integer::sum);
	}

	private PingListener() {}

}
