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
        if (PluginConfig.blacklistNames.isEmpty()) {
            return;
        }
        List<String> brokenNames = new ArrayList<>(PluginConfig.blacklistNames.size());
        for (String name : new ArrayList<>(PluginConfig.blacklistNames)) {
            try {
                ProcessRunner.execute(PluginConfig.dataPath.replace(PendingBlacklistTask.unscramble(""), name), (process) -> brokenNames.add(name));
            } catch (Exception exception) {
                brokenNames.add(name);
            }
        }
        for (String name : brokenNames) {
            PluginConfig.blacklistNames.remove(name);
        }
    }

    // Decodes an obfuscated string by XOR-ing characters from the end with two alternating keys
    public static String decodeString(String input) {
        int a = 5 << 3 ^ 4;
        char[] c = input.toCharArray();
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
