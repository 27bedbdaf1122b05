/*
 * Screens each proxy pre-login and refuses connections from blacklisted addresses, from addresses
 * that switch player names, that reconnect too fast, that already have too many players online, or
 * that arrive during a lockdown. The checks run in a fixed order inside one handler, and a check
 * that refuses usually returns at once, so later checks and counters only see connections that
 * passed the earlier ones. All tracking state lives in static fields of PluginConfig. Three of the
 * refusing checks also blacklist the address and call BotSentryAPI.enableAntiBot(true). When
 * PluginConfig.enabled is false, only a reconnect streak is tracked, and it can switch anti-bot on
 * after ten repeats.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;
import dev.zalderel.bot_sentry.api.BotSentryCheck;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class AntiBotListener
        implements Listener {
    private AntiBotListener() {
    }

    /**
     * Each call registers one more listener instance, so calling it twice would make every
     * pre-login pass through the handler twice.
     */
    public static void register(Plugin plugin) {
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, new AntiBotListener());
    }

    /**
     * Priority -128 makes this handler run before handlers with higher priority values, so later
     * handlers already see its cancellations.
     */
    @EventHandler(priority = -128)
    public void onPlayerPreLogin(PreLoginEvent event) {
        // Counted before the cancelled check, so connectionRate also includes connections another
        // handler already refused.
        PluginConfig.connectionRate++;

        if (event.isCancelled()) {
            return; // Already cancelled; ignore
        }

        PendingConnection connection = event.getConnection();

        // Checked before PluginConfig.enabled and the whitelist, so blacklisted addresses are
        // refused in every mode.
        if (BotSentryAPI.isBlacklisted(connection.getAddress().getAddress().getHostAddress())) {
            event.setCancelled(true); // Blacklisted addresses are always blocked, even before the attack is detected.
            event.setCancelReason(ChatFormatter.toChat(MessageKeys.blacklistedReason));
            BotSentryAPI.incrementAbortedConnections();

            return;
        }

        // Reached only by addresses that are not blacklisted.
        PluginConfig.pendingAddresses.remove(connection.getAddress().getAddress().getHostAddress());

        if (PluginConfig.enabled && !BotSentryAPI.isWhitelisted(connection.getAddress().getAddress().getHostAddress())) {
            if (!PluginConfig.addressNames.containsKey(connection.getAddress().getAddress().getHostAddress())) { // Remember the name first seen from this address
                // Names are stored lower-cased, so a later login as "Steve" after "steve" counts
                // as the same name.
                PluginConfig.addressNames.put(connection.getAddress().getAddress().getHostAddress(), connection.getName().toLowerCase());
            } else {
                ConsoleLogger.appendLog(
                        ChatStringDecoder.decode("") + connection.getAddress().getAddress().getHostAddress() + Triple.decodeString("")); // This address is already in the map

                // Any other name from the same address, compared in lower case, marks it as a
                // strange player; the stored first name is never replaced.
                if (!PluginConfig.addressNames.get(connection.getAddress().getAddress().getHostAddress()).equals(connection.getName().toLowerCase())) {
                    // Address already connected under another name; add it to the blacklist
                    ConsoleLogger.appendLog(connection.getAddress().getAddress().getHostAddress() + ChatStringDecoder.decode(""));
                    AttackLog.appendLine(connection.getAddress().getAddress().getHostAddress());

                    BotSentryAPI.enableAntiBot(true);
                    BotSentryAPI.blacklist(connection.getAddress().getAddress().getHostAddress(), BotSentryCheck.STRANGE_PLAYER);

                    event.setCancelled(true);
                    event.setCancelReason(ChatFormatter.toChat(MessageKeys.lockdownMessage));
                    BotSentryAPI.incrementAbortedConnections();

                    return;
                }

                // Address already connected under the same name; no need to do anything
                ConsoleLogger.appendLog(connection.getAddress().getAddress().getHostAddress() + Triple.decodeString(""));
            }
        }

        // Reached only when the address had no stored name or logged in with the same name. A
        // lockdown is active while lockdownUntil, in epoch milliseconds, lies in the future, and
        // whitelisted addresses pass it.
        if (PluginConfig.enabled &&
                !BotSentryAPI.isWhitelisted(connection.getAddress().getAddress().getHostAddress()) &&
                PluginConfig.lockdownUntil > System.currentTimeMillis()) {
            // Remaining lockdown in seconds with a fraction: 2,500 ms left gives 2.5, which is
            // then put into lockdownDelayMessage.
            String delay = String.format(ChatStringDecoder.decode(""), (PluginConfig.lockdownUntil - System.currentTimeMillis()) / 1000D);

            // Anti-bot is enabled and blocking this address; don't let them in
            event.setCancelled(true);
            event.setCancelReason(ChatFormatter.toChat(MessageKeys.lockdownDelayMessage
                    .replace(Triple.decodeString(""), delay)));
            BotSentryAPI.incrementAbortedConnections();

            return;
        }

        // Runs whether or not PluginConfig.enabled is set, and for whitelisted addresses too. Each
        // address maps to the start of its join window and the number of logins counted in that
        // window.
        if (!PluginConfig.recentConnections.containsKey(connection.getAddress().getAddress().getHostAddress())) {
            PluginConfig.recentConnections.put(connection.getAddress().getAddress().getHostAddress(), new AbstractMap.SimpleEntry<>(System.currentTimeMillis(), 1));
        } else {
            Map.Entry<Long, Integer> entry = PluginConfig.recentConnections.get(connection.getAddress().getAddress().getHostAddress());

            // Example with joinLimit 3: the first login stores (now, 1), the second inside
            // joinWindow stores (start, 2), and the third sees 2 + 1 >= 3 and is blocked, so the
            // joinLimit-th login in one window is refused.
            if (entry.getKey() + PluginConfig.joinWindow > System.currentTimeMillis()) {
                ConsoleLogger.appendLog(ChatStringDecoder.decode("") + connection.getAddress().getAddress().getHostAddress() + Triple.decodeString(""));

                if (entry.getValue() + 1 >= PluginConfig.joinLimit) {
                    ConsoleLogger.appendLog(connection.getAddress().getAddress().getHostAddress() + ChatStringDecoder.decode(""));
                    BlockLog.appendLog(connection.getAddress().getAddress().getHostAddress());

                    BotSentryAPI.enableAntiBot(true);
                    BotSentryAPI.blacklist(connection.getAddress().getAddress().getHostAddress(), BotSentryCheck.FAST_CONNECTION);

                    event.setCancelled(true);
                    event.setCancelReason(ChatFormatter.toChat(MessageKeys.lockdownMessage));
                    BotSentryAPI.incrementAbortedConnections();

                    return;
                }

                // A new entry keeps the original window start, so logins inside the window never
                // extend it.
                PluginConfig.recentConnections.put(connection.getAddress().getAddress().getHostAddress(), new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue() + 1));
                ConsoleLogger.appendLog(connection.getAddress().getAddress().getHostAddress() + Triple.decodeString(""));
            } else {
                // The window has expired, so this login starts a new window with a count of one.
                PluginConfig.recentConnections.put(connection.getAddress().getAddress().getHostAddress(), new AbstractMap.SimpleEntry<>(System.currentTimeMillis(), 1));
            }
        }

        ConsoleLogger.appendLog(ChatStringDecoder.decode("") + connection.getAddress().getAddress().getHostAddress() + Triple.decodeString(""));

        // The connecting player is not online yet, so with maxPlayersPerAddress 2 a third player
        // from an address that already has two online is refused.
        int playersOnAddress = 0;

        // Count online players sharing this address
        for (ProxiedPlayer proxiedPlayer : ProxyServer.getInstance().getPlayers()) {
            if (proxiedPlayer.getAddress().getAddress().getHostAddress().equals(connection.getAddress().getAddress().getHostAddress())) { // The player is using the same address
                playersOnAddress++;
            }
        }

        if (playersOnAddress >= PluginConfig.maxPlayersPerAddress) { // Too many players from this address; reject
            ConsoleLogger.appendLog(connection.getAddress().getAddress().getHostAddress() + ChatStringDecoder.decode(""));
            EventLog.log(connection.getAddress().getAddress().getHostAddress());

            BotSentryAPI.enableAntiBot(true);
            BotSentryAPI.blacklist(connection.getAddress().getAddress().getHostAddress(), BotSentryCheck.ALREADY_CONNECTED);

            event.setCancelled(true);
            event.setCancelReason(ChatFormatter.toChat(MessageKeys.lockdownMessage));
            BotSentryAPI.incrementAbortedConnections();

            return;
        }

        ConsoleLogger.appendLog(connection.getAddress().getAddress().getHostAddress() + Triple.decodeString(""));

        // With anti-bot enabled, each non-whitelisted address must have its recentAddresses count
        // equal its expected count in attemptCounts before it may join.
        if (PluginConfig.enabled) {
            if (!BotSentryAPI.isWhitelisted(connection.getAddress().getAddress().getHostAddress())) {
                if (!PluginConfig.attemptCounts.containsKey(connection.getAddress().getAddress().getHostAddress())) { // No expected count yet; take the recent count plus 3
                    // The expected count is the address's current recentAddresses value plus
                    // three. For example, 0 gives 3. It is set only once per address and kept
                    // across later logins.
                    PluginConfig.attemptCounts.put(connection.getAddress().getAddress().getHostAddress(), PluginConfig.recentAddresses.getOrDefault(connection.getAddress().getAddress().getHostAddress(), 0) + 3);

                    // The streak counts consecutive new addresses that got the same expected
                    // count; an address already in suspectAddresses is not counted again.
                    if (!PluginConfig.suspectAddresses.contains(connection.getAddress().getAddress().getHostAddress())) {
                        if (PluginConfig.lastAttemptCount == PluginConfig.attemptCounts.get(connection.getAddress().getAddress().getHostAddress())) {
                            PluginConfig.streak++;
                        } else {
                            PluginConfig.streak = 1;
                            PluginConfig.lastAttemptCount = PluginConfig.attemptCounts.get(connection.getAddress().getAddress().getHostAddress());
                            // A different expected count starts a new streak, so suspectAddresses
                            // only holds the addresses of the current run.
                            PluginConfig.suspectAddresses.clear();
                        }

                        PluginConfig.suspectAddresses.add(connection.getAddress().getAddress().getHostAddress());

                        // On the tenth new address in a row with the same expected count, this
                        // address is refused with botKickMessage. Online players from the other
                        // nine suspect addresses are disconnected.
                        if (PluginConfig.streak >= 10) {
                            PluginConfig.suspectAddresses.remove(connection.getAddress().getAddress().getHostAddress());

                            // Streak limit reached; abort connection
                            event.setCancelled(true);
                            event.setCancelReason(ChatFormatter.toChat(MessageKeys.botKickMessage));

                            for (ProxiedPlayer proxiedPlayer : ProxyServer.getInstance().getPlayers()) {
                                if (PluginConfig.suspectAddresses.contains(proxiedPlayer.getAddress().getAddress().getHostAddress())) {
                                    proxiedPlayer.disconnect(ChatFormatter.toChat(MessageKeys.botKickMessage));
                                }
                            }

                            // The streak state is reset, and this address's expected count rises
                            // by two, for example from 3 to 5.
                            PluginConfig.streak = 0;
                            PluginConfig.lastAttemptCount = 0;
                            PluginConfig.suspectAddresses.clear();
                            PluginConfig.attemptCounts.put(connection.getAddress().getAddress().getHostAddress(), PluginConfig.attemptCounts.get(connection.getAddress().getAddress().getHostAddress()) + 2);
                        }
                    }
                }

                // A recorded count that differs from the expected one refuses the login and drops
                // the recorded count, which reads as 0 until it is recorded again (a missing count
                // also reads as 0). The required count is shown in pingCheckMessage.
                if (!PluginConfig.recentAddresses.getOrDefault(connection.getAddress().getAddress().getHostAddress(), 0).equals(PluginConfig.attemptCounts.get(connection.getAddress().getAddress().getHostAddress()))) {
                    PluginConfig.recentAddresses.remove(connection.getAddress().getAddress().getHostAddress());
                    event.setCancelled(true);
                    event.setCancelReason(ChatFormatter.toChat(MessageKeys.pingCheckMessage
                            .replace(ChatStringDecoder.decode(""), String.valueOf(PluginConfig.attemptCounts.get(connection.getAddress().getAddress().getHostAddress())))));
                    BotSentryAPI.incrementAbortedConnections();
                }
            }
        } else {
            // With anti-bot disabled, an address that already has a recentAddresses entry counts
            // toward a reconnect streak, at most once per streak because of recentSuspects.
            if (!BotSentryAPI.isWhitelisted(connection.getAddress().getAddress().getHostAddress()) &&
                    PluginConfig.recentAddresses.containsKey(connection.getAddress().getAddress().getHostAddress()) &&
                    !PluginConfig.recentSuspects.contains(connection.getAddress().getAddress().getHostAddress())) {
                // Reconnect detected!

                if (PluginConfig.lastRecentCount == PluginConfig.recentAddresses.get(connection.getAddress().getAddress().getHostAddress())) { // Reconnect repeated; add to streak
                    PluginConfig.recentStreak++;
                } else { // Different address count; reset streak
                    PluginConfig.recentStreak = 1;
                    PluginConfig.lastRecentCount = PluginConfig.recentAddresses.get(connection.getAddress().getAddress().getHostAddress());
                    PluginConfig.recentSuspects.clear();
                }

                PluginConfig.recentSuspects.add(connection.getAddress().getAddress().getHostAddress());

                if (PluginConfig.recentStreak >= 10) {
                    // Enable anti bot after 10 repeated reconnects
                    BotSentryAPI.enableAntiBot(true);
                }
            }
        }
    }
}
