/*
 * Calls BotSentryAPI.dropAllLogs on a fixed repeating schedule and reports each drop on the
 * console. The period is PluginConfig.logDropPeriod in minutes, read once when scheduled, so
 * readValues must run first. The first drop comes one full period after scheduling.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public final class LogDropTask implements Runnable {

  public static void scheduleLogDrop(Plugin plugin) {
    ProxyServer.getInstance().getScheduler().schedule(
        plugin,
        new LogDropTask(),
        PluginConfig.logDropPeriod,
        PluginConfig.logDropPeriod,
        TimeUnit.MINUTES
    );
  }

  private LogDropTask() {
    super();
  }

  @Override
  public void run() {
    BotSentryAPI.dropAllLogs();
    ProxyServer.getInstance().getConsole().sendMessage(ChatFormatter.toChat(MessageKeys.consoleLogsDropped));
  }

}
