/*
 * Cancels logins from addresses the BotSentry API reports as blacklisted, sets a configured kick
 * reason and counts the aborted connection.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class LoginListener implements Listener {

  public static void register(Plugin plugin) {
    ProxyServer.getInstance().getPluginManager().registerListener(plugin, new LoginListener());
  }

  private LoginListener() {
    super();
  }

  /**
   * Priority -128 is the lowest byte value, so this handler runs ahead of the others on
   * LoginEvent. A login that is already cancelled is skipped, so it is neither rejected nor
   * counted twice.
   */
  @EventHandler(priority = -128)
  public void onPlayerLogin(LoginEvent event) {
    if(event.isCancelled()) {
      return;
    }
    if(BotSentryAPI.isBlacklisted(event.getConnection().getAddress().getAddress().getHostAddress())) {
      event.setCancelled(true);
      event.setCancelReason(ChatFormatter.toChat(MessageKeys.blacklistedReason));
      BotSentryAPI.incrementAbortedConnections();
    }
  }

}
