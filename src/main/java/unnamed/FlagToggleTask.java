/*
 * Flips the shared PluginConfig.notificationSent flag every five seconds on the proxy scheduler,
 * starting at once, so code that reads it sees alternating five-second windows.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public final class FlagToggleTask implements Runnable {

  public static void schedule(Plugin plugin) {
    ProxyServer.getInstance().getScheduler().schedule(
        plugin,
        new FlagToggleTask(),
        0,
        5,
        TimeUnit.SECONDS
    );
  }

  private FlagToggleTask() {
    super();
  }

  @Override
  public void run() {
    PluginConfig.notificationSent = !PluginConfig.notificationSent;
  }

}
