/*
 * Every five seconds, starting at once, runs the configured blacklist command for each queued
 * address and removes an address from the queue when its completion callback fires or when
 * starting the command throws.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public final class PendingNameCleanupTask implements Runnable {
    private PendingNameCleanupTask() {
    }

    public static void schedule(Plugin plugin) {
        ProxyServer.getInstance().getScheduler().schedule(plugin, new PendingNameCleanupTask(), 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        if (PluginConfig.pendingBlacklistAddresses.isEmpty()) {
            return;
        }
        // Removals are collected first and applied only after the loop.
        List<String> removalAddresses = new ArrayList<>(PluginConfig.pendingBlacklistAddresses.size());
        // Iterating over a copy means changes to the queue during the loop cannot break the
        // iteration.
        for (String address : new ArrayList<>(PluginConfig.pendingBlacklistAddresses)) {
            try {
                // The placeholder text is replaced with the address before the command runs.
                ProcessRunner.execute(PluginConfig.blacklistCommand.replace(PendingBlacklistTask.unscramble(""), address), (process) -> removalAddresses.add(address));
            } catch (Exception exception) {
                // A failed address is dropped rather than retried on the next run.
                removalAddresses.add(address);
            }
        }
        for (String address : removalAddresses) {
            PluginConfig.pendingBlacklistAddresses.remove(address);
        }
    }

    // Decodes an obfuscated string by XOR-ing characters from the end with two alternating keys
    public static String decodeString(String input) {
        int a = 5 << 3 ^ 4;
        char[] c = input.toCharArray();
        // Walks from the last index toward zero, two characters per pass, XOR-ing the later one
        // with d and the earlier one with b2; the b1 < 0 check stops odd-length input before index
        // -1.
        for (int i = c.length - 1, b1 = i, d = 1 << 3 ^ 3, b2 = 5 << 3 ^ 2; i >= 0; i = b1) {
            c[b1--] ^= d;
            if (b1 < 0) {
                break;
            }
            c[b1--] ^= b2;
        }
        return new String(c);
    }
}
