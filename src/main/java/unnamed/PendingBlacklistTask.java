/*
 * Every five seconds, starting at once, runs the configured unblacklist command for each address
 * in PluginConfig.pendingAddresses and removes the ones that were handled. It also holds the
 * character transform that other classes call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public final class PendingBlacklistTask implements Runnable {

  public static void schedule(Plugin plugin) {
    ProxyServer.getInstance().getScheduler().schedule(
        plugin,
        new PendingBlacklistTask(),
        0,
        5,
        TimeUnit.SECONDS
    );
  }

  private PendingBlacklistTask() {
    super();
  }

  @Override
  public void run() {
    if(PluginConfig.pendingAddresses.isEmpty()) {
      return;
    }
    // Receives addresses from the process callback, or from the catch when execute throws. Only
    // these are removed after the loop, and the rest wait for the next run.
    List<String> busyList = new ArrayList<>(PluginConfig.pendingAddresses.size());
    // Iterates a snapshot, so removals and additions made by other threads never touch the
    // collection being walked.
    new ArrayList<String>(PluginConfig.pendingAddresses).forEach(address -> {
      try {
        ProcessRunner.execute(
            PluginConfig.unblacklistCommand.replace(
                PendingNameCleanupTask.decodeString(""),
                address
            ),
            process -> busyList.add(address)
        );
      } catch(Exception exception) {
        busyList.add(address);
      }
    });
    for(String address : busyList) {
      PluginConfig.pendingAddresses.remove(address);
    }
  }

  /**
   * Applies an XOR to each position, and XOR undoes itself, so the same call both encodes and
   * decodes. The key a character gets depends on its distance from the end: for a three-character
   * input, positions 2 and 0 use firstKey and position 1 uses secondKey. Length is preserved.
   */
  public static String unscramble(String encoded) {
    String text = encoded;
    int length = text.length();
    char[] chars = new char[length];
    // (3 << 3) ^ 1 is 24 ^ 1, which is 25.
    int firstKey = (3 << 3) ^ 1;
    int secondKey = 5;
    // Walks from the last character backwards, alternating between the two keys.
    for(int pos = length - 1; pos >= 0; ) {
      chars[pos] = (char) (text.charAt(pos) ^ firstKey);
      pos--;
      if(pos < 0) {
        break;
      }
      chars[pos] = (char) (text.charAt(pos) ^ secondKey);
      pos--;
    }
    return new String(chars);
  }

  /**
   * Alias with identical behaviour, so both names give the same result for the same input.
   */
  public static String decode(String encoded) {
    return unscramble(encoded);
  }

}
