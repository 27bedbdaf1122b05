/*
 * Every unblacklistInterval minutes, first after one full interval, prints a message with the
 * current blacklist size to the console, then asks the BotSentry API to clear every blacklist
 * entry. The interval is read once when scheduled.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public final class UnblacklistTask implements Runnable {

  public static void schedule(Plugin plugin) {
    ProxyServer.getInstance().getScheduler().schedule(
        plugin,
        new UnblacklistTask(),
        PluginConfig.unblacklistInterval,
        PluginConfig.unblacklistInterval,
        TimeUnit.MINUTES
    );
  }

  private UnblacklistTask() {
    super();
  }

  @Override
  public void run() {
    // The size is read before unblacklistAll runs, so the message shows how many entries
    // IpBlacklist.blacklist held just before the clear.
    ProxyServer.getInstance().getConsole().sendMessage(
        ChatFormatter.toChat(MessageKeys.description.replace(
            MessageTask.decode(""),
            String.valueOf(IpBlacklist.blacklist.size())
        ))
    );
    BotSentryAPI.unblacklistAll();
  }

}
