/*
 * Static entry points that let other proxy plugins act on BotSentry. Blacklist and whitelist calls
 * go to IpBlacklist and IpWhitelist, the anti-bot toggles go to the running plugin instance, and
 * log resets go to each log class in turn. The class keeps no state of its own, so every call
 * changes the same static lists and counters the plugin's own checks use.
 */
package dev.zalderel.bot_sentry.api;

import dev.zalderel.bot_sentry.BotSentryPlugin;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import unnamed.AttackLog;
import unnamed.BlockLog;
import unnamed.ConnectionSpoofLog;
import unnamed.ConsoleLogger;
import unnamed.EventLog;
import unnamed.IpBlacklist;
import unnamed.IpWhitelist;
import unnamed.PingLimitLog;
import unnamed.PluginConfig;
import unnamed.SamePlayerLog;

public final class BotSentryAPI {

  private BotSentryAPI() {
  }

  public static void blacklist(String address, BotSentryCheck check) {
    IpBlacklist.blacklist(address, check);
  }

  public static void blacklist(ProxiedPlayer player, BotSentryCheck check) {
    IpBlacklist.blacklistPlayer(player, check);
  }

  public static void unblacklist(String address) {
    IpBlacklist.unblacklist(address);
  }

  public static void unblacklistAll() {
    IpBlacklist.unblacklistAll();
  }

  public static boolean isBlacklisted(String address) {
    return IpBlacklist.isBlacklisted(address);
  }

  public static boolean isBlacklisted(ProxiedPlayer player) {
    return IpBlacklist.isPlayerBlacklisted(player);
  }

  public static void whitelist(String address) {
    IpWhitelist.addAddress(address);
  }

  public static boolean isWhitelisted(String address) {
    return IpWhitelist.isWhitelisted(address);
  }

  public static boolean isWhitelisted(ProxiedPlayer player) {
    return IpWhitelist.isPlayerWhitelisted(player);
  }

  public static void enableAntiBot(boolean automatic) {
    // The automatic flag is passed through unchanged to the plugin instance.
    BotSentryPlugin.getInstance().enableAntiBot(automatic);
  }

  public static void disableAntiBot(boolean automatic) {
    BotSentryPlugin.getInstance().disableAntiBot(automatic);
  }

  public static void incrementAbortedConnections() {
    // Changes the shared counter directly; ApiTest shows it counts from zero again after
    // disableAntiBot resets it.
    PluginConfig.abortedConnections++;
  }

  public static void dropAllLogs() {
    // Resets each log one after another; ConnectionSpoofLog.reload, for example, deletes its file
    // and then recreates it from the bundled default.
    EventLog.reload();
    ConnectionSpoofLog.reload();
    BlockLog.startLog();
    ConsoleLogger.resetLog();
    PingLimitLog.reload();
    SamePlayerLog.reload();
    AttackLog.reset();
  }
}
