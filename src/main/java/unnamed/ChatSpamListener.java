/*
 * Watches player commands on the proxy for the same command with the same arguments sent by many
 * different players. Each qualifying command records the sender's name and IP address in the
 * shared commandCache, under a key built from the lowercased command name and its arguments. Once
 * the count of distinct names reaches commandSpamThreshold, it turns on anti-bot mode and
 * blacklists every recorded address. Later senders are then blacklisted one at a time.
 * ChatCacheClearTask empties the cache on a timer, so counting restarts each interval.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;
import dev.zalderel.bot_sentry.api.BotSentryCheck;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class ChatSpamListener implements Listener {
    private ChatSpamListener() {
    }

    public static void register(Plugin plugin) {
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, new ChatSpamListener());
    }

    /**
     * Priority -128 is the lowest byte value, so this handler runs before handlers with any higher
     * priority for the same event.
     */
    @EventHandler(priority = -128)
    public void onPlayerChat(ChatEvent e) {
        if (e.isCancelled()) {
            return;
        }
        if (!(e.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        ProxiedPlayer pp = (ProxiedPlayer) e.getSender();
        if (BotSentryAPI.isWhitelisted(pp)) {
            return;
        }
        if (!e.isCommand()) {
            return;
        }
        // Any command from a player who still has a connectionTimes entry removes that entry and
        // resets the shared timeoutCount. This happens even when the spam check below is switched
        // off.
        if (PluginConfig.connectionTimes.containsKey(pp.getUniqueId())) {
            PluginConfig.connectionTimes.remove(pp.getUniqueId());
            PluginConfig.timeoutCount = 0;
        }
        if (!PluginConfig.commandSpamCheckEnabled) {
            return;
        }
        if ((PluginConfig.commandSpamCheckServers.isEmpty())) {
            return;
        }
        boolean shouldClearOnlyOn = false;
        // Server names match without regard to case; commands sent on servers outside the list are
        // never counted.
        for (String blm : PluginConfig.commandSpamCheckServers) {
            if (blm.equalsIgnoreCase(pp.getServer().getInfo().getName())) {
                shouldClearOnlyOn = true;
                break;
            }
        }
        if (!shouldClearOnlyOn) {
            return;
        }
        // substring(1) drops the leading command character. split takes a regular expression, so
        // token 0 is the command name and the remaining tokens are rejoined into m.
        String[] commandSplit = e.getMessage().substring(1).split(Triple.decodeString(""));
        String c = commandSplit[0];
        String m = String.join(PendingNameCleanupTask.decodeString(""), Arrays.copyOfRange(commandSplit, 1, commandSplit.length));
        // A command with no arguments is never counted.
        if (commandSplit.length <= 1) {
            return;
        }
        if (!c.equalsIgnoreCase(Triple.decodeString(""))
                && !c.equalsIgnoreCase(PendingNameCleanupTask.decodeString(""))
                && !c.equalsIgnoreCase(Triple.decodeString(""))
                && !c.equalsIgnoreCase(PendingNameCleanupTask.decodeString(""))
                && !c.equalsIgnoreCase(Triple.decodeString(""))) {
            return;
        }
        // Locking the cache makes the lookup, the insert and the list growth for one key atomic
        // across concurrent chat events.
        synchronized (PluginConfig.commandCache) {
            // Tracks which players sent the same command with the same arguments.
            if (!PluginConfig.commandCache.containsKey(c.toLowerCase() + PendingNameCleanupTask.decodeString("") + m)) {
                PluginConfig.commandCache.put(c.toLowerCase() + Triple.decodeString("") + m, new ArrayList<>(Arrays.asList(new AbstractMap.SimpleEntry<>(pp.getName(), pp.getAddress().getAddress().getHostAddress()))));
                return;
            }
            boolean shouldInsert = false;
            List<AbstractMap.SimpleEntry<String, String>> cdc = PluginConfig.commandCache.get(c.toLowerCase() + PendingNameCleanupTask.decodeString("") + m);
            // shouldInsert becomes true when this player's name, ignoring case, is already listed,
            // so repeats by one player add nothing.
            for (AbstractMap.SimpleEntry<String, String> ncm : cdc) {
                if (ncm.getKey().equalsIgnoreCase(pp.getName())) {
                    shouldInsert = true;
                }
            }
            if (shouldInsert) {
                return;
            }
            ConsoleLogger.appendLog(Triple.decodeString("") + pp.getAddress().getAddress().getHostAddress() + PendingNameCleanupTask.decodeString(""));
            // Example with a threshold of 3: the first sender creates the list. The second makes
            // size+1 equal 2 and is only added. The third makes it 3, which blacklists all three.
            // A fourth falls to the else branch.
            if ((cdc.size() + 1) < PluginConfig.commandSpamThreshold) {
                cdc.add(new AbstractMap.SimpleEntry<>(pp.getName(), pp.getAddress().getAddress().getHostAddress()));
                ConsoleLogger.appendLog(pp.getAddress().getAddress().getHostAddress() + Triple.decodeString(""));
            } else if ((cdc.size() + 1) == PluginConfig.commandSpamThreshold) {
                // Threshold reached: blacklist every address that sent this command.
                cdc.add(new AbstractMap.SimpleEntry<>(pp.getName(), pp.getAddress().getAddress().getHostAddress()));
                ConsoleLogger.appendLog(pp.getAddress().getAddress().getHostAddress() + PendingNameCleanupTask.decodeString(""));
                // Anti-bot mode is switched on before the loop, so it is already active while each
                // recorded address is logged and blacklisted.
                BotSentryAPI.enableAntiBot(true);
                for (AbstractMap.SimpleEntry<String, String> cdcc : cdc) {
                    SamePlayerLog.log(cdcc.getValue());
                    BotSentryAPI.blacklist(cdcc.getValue(), BotSentryCheck.SAME_PLAYER);
                }
            } else {
                // Past the threshold the list stops growing; only the new sender is logged and
                // blacklisted.
                ConsoleLogger.appendLog(pp.getAddress().getAddress().getHostAddress() + Triple.decodeString(""));
                SamePlayerLog.log(pp.getAddress().getAddress().getHostAddress());
                BotSentryAPI.enableAntiBot(true);
                BotSentryAPI.blacklist(pp.getAddress().getAddress().getHostAddress(), BotSentryCheck.SAME_PLAYER);
            }
        }
    }
}
