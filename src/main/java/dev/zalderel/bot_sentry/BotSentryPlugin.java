/*
 * Drives the plugin's lifecycle. onLoad loads the IP blacklist, settings, messages and IP
 * whitelist, and sets up the log helpers. When blacklisting mode is BOTH, it also tries a chain of
 * configured shell commands and falls back to FILE mode on failure. onEnable registers the command
 * and listeners, schedules the periodic tasks chosen by the loaded settings, may install a proxy
 * log filter, adds a JVM shutdown hook and registers metrics. enableAntiBot and disableAntiBot
 * flip PluginConfig.enabled, reset shared counters and collections held as static fields of
 * PluginConfig, and notify permitted players.
 */
package dev.zalderel.bot_sentry;

import dev.zalderel.bot_sentry.api.BotSentryAPI;
import dev.zalderel.bot_sentry.api.blacklist.BotSentryBlacklistDroppingMode;
import dev.zalderel.bot_sentry.api.blacklist.BotSentryBlacklistingMode;
import dev.zalderel.bot_sentry.api.logs.BotSentryLogsDroppingMode;
import dev.zalderel.bot_sentry.metrics.Metrics;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

import unnamed.LogDropTask;
import unnamed.LoginListener;
import unnamed.PendingBlacklistTask;
import unnamed.UnblacklistTask;
import unnamed.PluginConfig;
import unnamed.FlagToggleTask;
import unnamed.IpWhitelist;
import unnamed.ConnectionSpoofLog;
import unnamed.DisconnectListener;
import unnamed.PendingNameCleanupTask;
import unnamed.PostLoginListener;
import unnamed.Triple;
import unnamed.AntiBotListener;
import unnamed.ChatFormatter;
import unnamed.BlockLog;
import unnamed.FlagResetTask;
import unnamed.ConsoleLogger;
import unnamed.AntiBotCommand;
import unnamed.AlertTask;
import unnamed.LineReader;
import unnamed.SettingsListener;
import unnamed.AttackCounterTask;
import unnamed.IpBlacklist;
import unnamed.PingLimitLog;
import unnamed.ConnectionTimeoutTask;
import unnamed.EventLog;
import unnamed.SamePlayerLog;
import unnamed.ServerConnectListener;
import unnamed.WhitelistExpiryTask;
import unnamed.MessageTask;
import unnamed.AntiBotDisableTask;
import unnamed.MessageKeys;
import unnamed.ProcessRunner;
import unnamed.PluginMessageListener;
import unnamed.ChatCacheClearTask;
import unnamed.ChatSpamListener;
import unnamed.AttackLog;
import unnamed.Messages;
import unnamed.PingListener;

/**
 * The proxy calls onLoad, then onEnable, and onDisable when the plugin is disabled; the settings
 * read in onLoad decide what onEnable schedules.
 */
public final class BotSentryPlugin extends Plugin {

  /**
   * Set in onLoad and handed out by getInstance.
   */
  private static BotSentryPlugin instance;

  @Override
  public void onLoad() {
    instance = this;

    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(Triple.decode("")));
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(""));
    String pluginName = this.getDescription().getName();
    String pluginVersion = this.getDescription().getVersion();
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("") + pluginName + Triple.decode("") + pluginVersion));
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(""));

    // The blacklist is loaded and its size reported first; PluginConfig.readValues must run before
    // the blacklistingMode check further down, which depends on it.
    IpBlacklist.loadConfig(this);
    IpBlacklist.loadBlacklist();
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("") + IpBlacklist.blacklist.size() + Triple.decode("")));

    PluginConfig.init(this);
    PluginConfig.readValues();
    MessageKeys.init(this);
    MessageKeys.loadValues();

    IpWhitelist.init(this);
    IpWhitelist.load();
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("") + IpWhitelist.whitelist.size() + Triple.decode("")));

    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(""));
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(Triple.decode("")));
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(""));
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));

    // The log helpers are set up here in onLoad, so they are ready before onEnable registers the
    // listeners and tasks.
    EventLog.initLogFile(this);
    ConnectionSpoofLog.initLogFile(this);
    BlockLog.initLog(this);
    ConsoleLogger.initLog(this);
    PingLimitLog.initLogFile(this);
    SamePlayerLog.initLogFile(this);
    AttackLog.createFile(this);

    // Stores the lowercased value of a system property in PluginConfig.osName; lowercasing lets
    // the contains checks below match regardless of case.
    PluginConfig.osName = System.getProperty(Triple.decode("")).toLowerCase();

    // Only BOTH mode needs the external commands, so in any other mode the whole command chain
    // below is skipped.
    if (PluginConfig.blacklistingMode == BotSentryBlacklistingMode.BOTH) {
      ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(""));
      ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
      // If the stored value contains none of the three strings, two messages are printed and no
      // command runs, and the mode stays BOTH.
      if (!PluginConfig.osName.contains(Triple.decode("")) && !PluginConfig.osName.contains(PendingBlacklistTask.decode("")) && !PluginConfig.osName.contains(Triple.decode(""))) {
        ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
        ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(Triple.decode("")));
      } else {
        ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
        // Runs the configured commands one after another; any error output falls back to file-only blacklisting.
        try {
          // The secondary command is started only from inside the primary's callback, and only
          // when the primary wrote nothing to its error stream; the tertiary depends on the
          // secondary the same way, so the first failure stops the chain.
          ProcessRunner.execute(PluginConfig.primaryCommand, process -> {
            if (!LineReader.readLines(process.getErrorStream()).isEmpty()) {
              ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
              ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(Triple.decode("")));
              ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
              // onEnable reads this shared field, so switching to FILE here also decides whether
              // the pending-name and pending-blacklist tasks get scheduled.
              PluginConfig.blacklistingMode = BotSentryBlacklistingMode.FILE;
              return;
            }
            ProcessRunner.execute(PluginConfig.secondaryCommand, process2 -> {
              if (!LineReader.readLines(process2.getErrorStream()).isEmpty()) {
                ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(Triple.decode("")));
                ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
                ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(Triple.decode("")));
                PluginConfig.blacklistingMode = BotSentryBlacklistingMode.FILE;
                return;
              }
              // The tertiary command's error stream is never read, so its outcome cannot change
              // the mode.
              ProcessRunner.execute(PluginConfig.tertiaryCommand, process3 -> {
                ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(""));
                ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(Triple.decode("")));
                ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
              });
            });
          });
        } catch (Exception exception) {
          // Any exception thrown while starting the chain is printed with its class name and
          // message, and blacklisting then falls back to FILE, just as for error output.
          ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(Triple.decode("")));
          ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("") + exception.getClass().getName() + Triple.decode("") + exception.getMessage()));
          ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
          ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(Triple.decode("")));
          PluginConfig.blacklistingMode = BotSentryBlacklistingMode.FILE;
        }
      }
      // Printed at the end of the BOTH branch, whichever of the paths above was taken.
      ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(PendingBlacklistTask.decode("")));
    }
  }

  @Override
  public void onEnable() {
    // The command and listeners are registered first and the scheduled tasks after them; each
    // helper receives this plugin as its owner.
    AntiBotCommand.register(this);
    ChatSpamListener.register(this);
    DisconnectListener.register(this);
    LoginListener.register(this);
    PluginMessageListener.register(this);
    PostLoginListener.register(this);
    AntiBotListener.register(this);
    PingListener.register(this);
    ServerConnectListener.register(this);
    SettingsListener.register(this);
    AlertTask.scheduleAlerts(this);
    AntiBotDisableTask.schedule(this);
    AttackCounterTask.scheduleCounter(this);
    FlagResetTask.scheduleReset(this);
    // These two tasks are scheduled only while the mode is still BOTH, so a fallback to FILE in
    // onLoad leaves them off.
    if (PluginConfig.blacklistingMode == BotSentryBlacklistingMode.BOTH) {
      PendingNameCleanupTask.schedule(this);
      PendingBlacklistTask.schedule(this);
    }
    // Time-based blacklist dropping needs a recurring task; the AFTER_ATTACK mode is handled in
    // disableAntiBot instead.
    if (PluginConfig.blacklistDroppingEnabled && PluginConfig.blacklistDroppingMode == BotSentryBlacklistDroppingMode.TIME) {
      UnblacklistTask.schedule(this);
    }
    // Likewise, AFTER_ATTACK log dropping happens in disableAntiBot rather than on a timer.
    if (PluginConfig.logsEnabled && PluginConfig.logsDroppingMode == BotSentryLogsDroppingMode.TIME) {
      LogDropTask.scheduleLogDrop(this);
    }
    FlagToggleTask.schedule(this);
    MessageTask.schedule(this);
    if (PluginConfig.chatCacheEnabled) {
      ChatCacheClearTask.schedule(this);
    }
    if (PluginConfig.checkServerTimeoutsEnabled) {
      ConnectionTimeoutTask.schedule(this);
    }
    WhitelistExpiryTask.schedule(this);
    // The proxy log filter is installed only when filterLogs is set and no plugin is found under
    // the looked-up name.
    if (ProxyServer.getInstance().getPluginManager().getPlugin(PendingBlacklistTask.decode("")) == null && PluginConfig.filterLogs) {
      ProxyServer.getInstance().getLogger().setFilter(record -> {
        // While PluginConfig.enabled is false every record passes; while it is true, a record
        // whose message contains any of the four strings is dropped.
        if (!PluginConfig.enabled) {
          return true;
        }
        if (record.getMessage().contains(Triple.decode(""))) {
          return false;
        }
        if (record.getMessage().contains(PendingBlacklistTask.decode(""))) {
          return false;
        }
        if (record.getMessage().contains(Triple.decode(""))) {
          return false;
        }
        if (record.getMessage().contains(PendingBlacklistTask.decode(""))) {
          return false;
        }
        return true;
      });
    }
    try {
      // The hook runs when the JVM shuts down. It saves both lists, then runs the blacklist and
      // unblacklist commands for any addresses still queued.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        IpBlacklist.saveBlacklist();
        IpWhitelist.save();
        if (!PluginConfig.pendingBlacklistAddresses.isEmpty()) {
          List<String> removalNames = new ArrayList<>(PluginConfig.pendingBlacklistAddresses.size());
          // Loops over a copy, so the removals from the shared list, done after the loop, cannot
          // disturb the iteration. An entry is marked for removal when its command's callback runs
          // or when starting the command throws.
          for (String name : new ArrayList<>(PluginConfig.pendingBlacklistAddresses)) {
            try {
              // Builds the command for this entry by replacing a placeholder string in the
              // configured blacklist command.
              String command = PluginConfig.blacklistCommand.replace(Triple.decode(""), name);
              ProcessRunner.execute(command, process -> removalNames.add(name));
            } catch (Exception exception) {
              removalNames.add(name);
            }
          }
          // Only entries collected above are removed; an entry whose callback never ran and whose
          // start threw nothing stays queued.
          for (String name : removalNames) {
            PluginConfig.pendingBlacklistAddresses.remove(name);
          }
        }
        if (!PluginConfig.pendingAddresses.isEmpty()) {
          List<String> removalAddresses = new ArrayList<>(PluginConfig.pendingAddresses.size());
          for (String address : new ArrayList<>(PluginConfig.pendingAddresses)) {
            try {
              // Same pattern for pendingAddresses, using the unblacklist command and its own
              // placeholder.
              String command = PluginConfig.unblacklistCommand.replace(PendingBlacklistTask.decode(""), address);
              ProcessRunner.execute(command, process -> removalAddresses.add(address));
            } catch (Exception exception) {
              removalAddresses.add(address);
            }
          }
          for (String address : removalAddresses) {
            PluginConfig.pendingAddresses.remove(address);
          }
        }
      }));
    } catch (Exception exception) {
      // addShutdownHook can throw, for example when the JVM is already shutting down; the failure
      // is rethrown unchecked, so enabling stops here and metrics are not registered.
      throw new RuntimeException(Triple.decode(""), exception);
    }
    if (PluginConfig.metricsEnabled) {
      Metrics metrics = new Metrics(this);
      // Each chart reads the current list size through its supplier every time metrics are
      // collected, not once at startup.
      metrics.addCustomChart(new Metrics.SingleLineChart(PendingBlacklistTask.decode(""), () -> IpBlacklist.blacklist.size()));
      metrics.addCustomChart(new Metrics.SingleLineChart(Triple.decode(""), () -> IpWhitelist.whitelist.size()));
    }
  }

  @Override
  public void onDisable() {
    // Writes both lists when the proxy disables the plugin; the shutdown hook saves them again at
    // JVM exit.
    IpBlacklist.saveBlacklist();
    IpWhitelist.save();
  }

  /**
   * Resets the counters and tracking collections and notifies players only on an off-to-on change.
   * The flags at the end are set on every call, so calling it while already enabled just clears
   * enablePending and refreshes lastToggleTime. automatic selects the auto-enabled message
   * variants.
   */
  public void enableAntiBot(final boolean automatic) {
    if (!PluginConfig.enabled) {
      for (String message : MessageKeys.consoleEnabledLines) {
        ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(message));
      }
      ConsoleLogger.appendLog(Triple.decode(""));
      PluginConfig.connectionCount = 0;
      PluginConfig.timeoutCount = 0;
      PluginConfig.recentJoins.clear();
      PluginConfig.blockedCount = 0;
      PluginConfig.pingCount = 0;
      PluginConfig.recentConnections.clear();
      PluginConfig.abortedConnections = 0;
      PluginConfig.connectedAddresses.clear();
      PluginConfig.droppedCount = 0;
      PluginConfig.notificationSent = false;
      PluginConfig.zeroRateShown = false;
      PluginConfig.addressNames.clear();
      // Opens the lockdown window from now, with antiBotDuration added to a millisecond clock. For
      // example, a duration of 60000 ends the lockdown 60 seconds after this call.
      PluginConfig.lockdownUntil = System.currentTimeMillis() + PluginConfig.antiBotDuration;
      PluginConfig.pendingNames.clear();
      // Players without the checked permission get nothing. Those whose UUID is in verifiedUuids
      // get an action bar, and all others get a chat text.
      for (ProxiedPlayer recipient : ProxyServer.getInstance().getPlayers()) {
        if (!recipient.hasPermission(PendingBlacklistTask.decode(""))) {
          continue;
        }
        if (PluginConfig.verifiedUuids.contains(recipient.getUniqueId())) {
          if (automatic) {
            Messages.sendActionBar(recipient, MessageKeys.autoEnabledBar);
          } else {
            Messages.sendActionBar(recipient, MessageKeys.enabledBar);
          }
        } else {
          if (automatic) {
            Messages.sendText(recipient, MessageKeys.autoEnabledMessage);
          } else {
            Messages.sendText(recipient, MessageKeys.enabledMessage);
          }
        }
      }
    }
    PluginConfig.enablePending = false;
    PluginConfig.enabled = true;
    PluginConfig.lastToggleTime = System.currentTimeMillis();
  }

  /**
   * Mirrors enableAntiBot, but also clears blacklistRate, recentAddresses and verifiedNames and
   * sets lockdownUntil to 0. All of that, and any dropping, happens only when the flag was on,
   * while enabled and lastToggleTime are cleared on every call.
   */
  public void disableAntiBot(final boolean automatic) {
    if (PluginConfig.enabled) {
      for (String message : MessageKeys.consoleDisabledLines) {
        ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(message));
      }
      ConsoleLogger.appendLog(Triple.decode(""));
      PluginConfig.connectionCount = 0;
      PluginConfig.timeoutCount = 0;
      PluginConfig.recentJoins.clear();
      PluginConfig.blockedCount = 0;
      PluginConfig.pingCount = 0;
      PluginConfig.recentConnections.clear();
      PluginConfig.abortedConnections = 0;
      PluginConfig.connectedAddresses.clear();
      PluginConfig.blacklistRate = 0;
      PluginConfig.droppedCount = 0;
      PluginConfig.notificationSent = false;
      PluginConfig.zeroRateShown = false;
      PluginConfig.recentAddresses.clear();
      PluginConfig.addressNames.clear();
      PluginConfig.verifiedNames.clear();
      PluginConfig.pendingNames.clear();
      PluginConfig.lockdownUntil = 0L;
      for (ProxiedPlayer recipient : ProxyServer.getInstance().getPlayers()) {
        if (!recipient.hasPermission(PendingBlacklistTask.decode(""))) {
          continue;
        }
        if (PluginConfig.verifiedUuids.contains(recipient.getUniqueId())) {
          if (automatic) {
            Messages.sendActionBar(recipient, MessageKeys.autoDisabledBar);
          } else {
            Messages.sendActionBar(recipient, MessageKeys.disabledBar);
          }
        } else {
          if (automatic) {
            Messages.sendText(recipient, MessageKeys.autoDisabledMessage);
          } else {
            Messages.sendText(recipient, MessageKeys.disabledMessage);
          }
        }
      }
      // With AFTER_ATTACK dropping, the console message reports the blacklist size read before
      // unblacklistAll runs, so it shows how many entries were on the list.
      if (PluginConfig.blacklistDroppingEnabled && PluginConfig.blacklistDroppingMode == BotSentryBlacklistDroppingMode.AFTER_ATTACK) {
        ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(MessageKeys.description.replace(Triple.decode(""), String.valueOf(IpBlacklist.blacklist.size()))));
        BotSentryAPI.unblacklistAll();
      }
      if (PluginConfig.logsEnabled && PluginConfig.logsDroppingMode == BotSentryLogsDroppingMode.AFTER_ATTACK) {
        // Logs are dropped first and the confirmation printed afterwards; this message is parsed
        // as legacy text rather than passed through ChatFormatter.
        BotSentryAPI.dropAllLogs();
        ProxyServer.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(MessageKeys.consoleLogsDropped));
      }
    }
    PluginConfig.enabled = false;
    PluginConfig.lastToggleTime = 0L;
  }

  /**
   * Returns the instance stored in onLoad, or null if onLoad has not run yet.
   */
  public static BotSentryPlugin getInstance() {
    return instance;
  }
}
