/*
 * Holds the in-memory list of blacklisted address strings and keeps it in step with a YAML file in
 * the plugin's data folder. loadConfig must run first, because it sets dataFile and config, which
 * every other method uses. loadBlacklist then fills the list. blacklist and unblacklist update the
 * list, PluginConfig.blacklistRate and, in BOTH mode, the pending queues. saveBlacklist writes the
 * list back to the file.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;
import dev.zalderel.bot_sentry.api.BotSentryCheck;
import dev.zalderel.bot_sentry.api.blacklist.BotSentryBlacklistingMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class IpBlacklist {
    private static File dataFile;
    private static Configuration config;
    public static List<String> blacklist;

    /**
     * If the file is missing, the bundled resource is copied out first. Any failure in creating
     * folders, finding the resource, copying or parsing becomes a RuntimeException, so plugin
     * start-up stops rather than running without a config.
     */
    public static void loadConfig(final Plugin plugin) {
        dataFile = new File(plugin.getDataFolder(), StringDecoder.decodeString(""));
        if (!(dataFile.exists())) {
            if (!(dataFile.getParentFile().exists()) &&
                    !(dataFile.getParentFile().mkdirs())) {
                throw new RuntimeException(StringDecoder.decodeString(""));
            }
            try (final InputStream inputStream = plugin.getClass().getClassLoader().getResourceAsStream(StringDecoder.decodeString(""))) {
                if (inputStream == null) {
                    throw new RuntimeException(StringDecoder.decodeString(""));
                }
                Files.copy(inputStream, Paths.get(dataFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (final IOException exception) {
                throw new RuntimeException(StringDecoder.decodeString(""), exception);
            }
        }
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(dataFile);
        }
        catch (final Exception exception) {
            throw new RuntimeException(StringDecoder.decodeString(""), exception);
        }
    }

    /**
     * Unknown addresses are ignored. The rate is decremented but kept at zero or above, so
     * removing entries blacklisted before the last reset cannot make it negative.
     */
    public static void unblacklist(final String address) {
        if (!(blacklist.contains(address))) {
            return;
        }
        if (PluginConfig.blacklistingMode == BotSentryBlacklistingMode.BOTH) {
            PluginConfig.pendingAddresses.add(address);
        }
        PluginConfig.blacklistRate--;
        if (PluginConfig.blacklistRate < 0) {
            PluginConfig.blacklistRate = 0;
        }
        blacklist.remove(address);
    }

    public static boolean isBlacklisted(final String address) {
        return blacklist.contains(address);
    }

    public static boolean isPlayerBlacklisted(final ProxiedPlayer player) {
        return blacklist.contains(player.getAddress().getAddress().getHostAddress());
    }

    private IpBlacklist() {}

    /**
     * The list is read only when the file exists. If it is missing, blacklist keeps its previous
     * value.
     */
    public static void loadBlacklist() {
        if (!(dataFile.exists())) {
            return;
        }
        blacklist = config.getStringList(StringDecoder.decodeString(""));
    }

    public static void blacklistPlayer(
            final ProxiedPlayer player,
            final BotSentryCheck check
    ) {
        blacklist(
                player.getAddress().getAddress().getHostAddress(),
                check
        );
    }

    /**
     * The loop goes over a copy because unblacklist removes entries from blacklist, and removing
     * from the list being iterated would break the loop.
     */
    public static void unblacklistAll() {
        final List<String> tempBlacklist = new ArrayList<>(blacklist);
        for (final String address : tempBlacklist) {
            unblacklist(address);
        }
    }

    /**
     * A duplicate returns before anything else. It is not logged, not counted and causes no kick.
     */
    public static void blacklist(
            final String address,
            final BotSentryCheck check
    ) {
        if (blacklist.contains(address)) {
            return;
        }
        ConsoleLogger.appendLog(
                address +
                        StringDecoder.decodeString("")
        );
        if (PluginConfig.blacklistingMode == BotSentryBlacklistingMode.BOTH) {
            PluginConfig.pendingBlacklistAddresses.add(address);
        }
        PluginConfig.blacklistRate++;
        blacklist.add(address);
        // Every online player at the address is disconnected, and each one adds one aborted
        // connection. This happens even while protection is disabled, because the enabled check
        // comes later.
        for (final ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
            if (player.getAddress().getAddress().getHostAddress().equals(address)) {
                player.disconnect(ChatFormatter.toChat(MessageKeys.blacklistKickMessage));
                BotSentryAPI.incrementAbortedConnections();
            }
        }
        // The staff alert is sent only when protection is enabled. It goes only to players who
        // hold the permission and have opted in, and only while PluginConfig.notificationSent is
        // not set.
        if (!(PluginConfig.enabled)) {
            return;
        }
        for (final ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
            if (!(player.hasPermission(StringDecoder.decodeString("")))) {
                continue;
            }
            if (!(PluginConfig.verifiedUuids.contains(player.getUniqueId()))) {
                continue;
            }
            if (PluginConfig.notificationSent) {
                continue;
            }
            Messages.sendActionBar(
                    player,
                    MessageKeys.blacklistAlert.replace(
                            StringDecoder.decodeString(""),
                            address
                    ).replace(
                            StringDecoder.decodeString(""),
                            check.getName()
                    )
            );
        }
    }

    /**
     * This reads the file, replaces the in-memory list with its contents, then writes it back, so
     * anything added in memory but not yet saved is lost.
     */
    public static void reload() {
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(dataFile);
        }
        catch (final Exception exception) {
            throw new RuntimeException(StringDecoder.decodeString(""), exception);
        }
        loadBlacklist();
        saveBlacklist();
    }

    /**
     * The whole list is written under one decoded key, overwriting whatever the file held. Nothing
     * is written when the file is missing.
     */
    public static void saveBlacklist() {
        if (!(dataFile.exists())) {
            return;
        }
        config.set(StringDecoder.decodeString(""), blacklist);
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, dataFile);
        }
        catch (final Exception exception) {
            throw new RuntimeException(StringDecoder.decodeString(""), exception);
        }
    }
}
