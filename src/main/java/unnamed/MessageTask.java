/*
 * Every second, while the plugin is enabled and notificationSent is set, shows the connection
 * count gathered since the last tick in the action bar. It goes to each verified player who holds
 * a set permission. Then it zeroes connectionRate so the next tick counts afresh. decode is also
 * called by other classes to turn stored strings into their runtime text.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public final class MessageTask implements Runnable {

    // Walks the string from the end, XOR-ing characters alternately with two keys.
    public static String decode(String pString) {
        int key1 = 1;
        char[] array = pString.toCharArray();
        char[] cArr = new char[array.length];
        // Shifts bind tighter than XOR, so this evaluates to 64 ^ 4 = 68.
        int key2 = 4 << 4 ^ 2 << 1;
        for (int i = cArr.length - 1; i >= 0; i--) {
            cArr[i] = (char) (array[i] ^ key1);
            i--;
            // Odd-length input ends here once index 0 has taken key1. For example, length 3 uses
            // key1, key2, key1 counting from the end. Empty input skips the loop and returns an
            // empty string.
            if (i < 0) {
                return new String(cArr);
            }
            cArr[i] = (char) (array[i] ^ key2);
        }
        return new String(cArr);
    }

    public static void schedule(Plugin plugin) {
        ProxyServer.getInstance().getScheduler().schedule(plugin, new MessageTask(), 0L, 1L, TimeUnit.SECONDS);
    }

    private MessageTask() {
    }

    @Override
    public void run() {
        if (!PluginConfig.enabled) {
            return;
        }

        if (PluginConfig.notificationSent) {
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                if (!player.hasPermission(decode(""))) {
                    continue;
                }
                if (PluginConfig.verifiedUuids.contains(player.getUniqueId())) {
                    Messages.sendActionBar(player, MessageKeys.connectionRateMessage.replace(PendingBlacklistTask.unscramble(""), String.valueOf(PluginConfig.connectionRate)));
                }
            }
        }
        // The reset runs even when notificationSent is false, so the count never spans more than
        // one tick.
        PluginConfig.connectionRate = 0;
    }

}
