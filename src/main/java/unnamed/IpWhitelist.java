/*
 * Keeps a list of whitelisted IP address strings backed by a YAML file in the plugin's data
 * folder. init must run first, then load: init copies a bundled resource into place when the file
 * is absent and parses it, and load fills whitelist from the parsed config. Without that order
 * configFile, config or whitelist are null and the other methods throw. addAddress appends new
 * addresses and records them, optionally alerting players; save writes the list back, and reload
 * rereads the file and then saves.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class IpWhitelist {

  /**
   * Raw list taken from the file by load; each lookup is a linear contains scan, and the list has
   * no synchronized wrapper.
   */
  public static List whitelist;
  /**
   * Collects each address that addAddress adds during this run, kept apart from the entries that
   * came from the file.
   */
  public static final Set<String> addedAddresses;
  public static final Map addressTimes;
  private static File configFile;
  private static Configuration config;

  static {
    addressTimes = new HashMap<>(100, 0.85f);
    addedAddresses = new HashSet<>(100, 0.85f);
  }

  /**
   * Returns silently if the file has been deleted since init; any save failure is rethrown
   * unchecked.
   */
  public static void save() {
    if(!configFile.exists()) {
      return;
    }
    config.set(PendingBlacklistTask.unscramble(""), whitelist);
    try {
      ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
    } catch(Exception exception) {
      throw new RuntimeException(PendingBlacklistTask.unscramble(""), exception);
    }
  }

  private IpWhitelist() {
    super();
  }

  /**
   * Replaces the list reference wholesale with what the parsed config holds, so in-memory
   * additions not yet saved are dropped.
   */
  public static void load() {
    if(!configFile.exists()) {
      return;
    }
    whitelist = config.getStringList(PendingBlacklistTask.unscramble(""));
  }

  public static void whitelistPlayer(ProxiedPlayer player) {
    // Keys on the host address of the player's current connection, so the same player joining from
    // another IP is not covered.
    addAddress(player.getAddress().getAddress().getHostAddress());
  }

  public static boolean isPlayerWhitelisted(ProxiedPlayer player) {
    return whitelist.contains(player.getAddress().getAddress().getHostAddress());
  }

  public static void init(Plugin plugin) {
    configFile = new File(plugin.getDataFolder(), PendingBlacklistTask.unscramble(""));
    if(!configFile.exists()) {
      // Throws only when the parent folder is missing and mkdirs also fails to create it.
      if(!configFile.getParentFile().exists() && !configFile.getParentFile().mkdirs()) {
        throw new RuntimeException(PendingBlacklistTask.unscramble(""));
      }
      try(final InputStream resource = plugin.getClass().getClassLoader().getResourceAsStream(PendingBlacklistTask.unscramble(""))) {
        if(resource == null) {
          throw new RuntimeException(PendingBlacklistTask.unscramble(""));
        }
        // REPLACE_EXISTING lets the copy succeed even if the file appears between the exists check
        // and this call.
        Files.copy(resource, Paths.get(configFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
      } catch(IOException exception) {
        throw new RuntimeException(PendingBlacklistTask.unscramble(""), exception);
      }
    }
    try {
      config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
    } catch(Exception exception) {
      throw new RuntimeException(PendingBlacklistTask.unscramble(""), exception);
    }
  }

  public static boolean isWhitelisted(String address) {
    return whitelist.contains(address);
  }

  public static void addAddress(String address) {
    // An address already present is ignored entirely: no log line, no second list entry and no
    // alert.
    if(!whitelist.contains(address)) {
      ConsoleLogger.appendLog(address + PendingBlacklistTask.unscramble(""));
      whitelist.add(address);
      addedAddresses.add(address);
      // Alerts go only to online players who hold the permission and whose UUID is in
      // verifiedUuids, and only while notificationSent is false. Because FlagToggleTask flips that
      // flag every five seconds, an address added during a window where it is true produces no
      // alert at all.
      if(PluginConfig.notifyEnabled) {
        for(ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
          if(player.hasPermission(PendingBlacklistTask.unscramble(""))) {
            if(PluginConfig.verifiedUuids.contains(player.getUniqueId())) {
              if(!PluginConfig.notificationSent) {
                Messages.sendActionBar(player, MessageKeys.whitelistAlert.replace(PendingBlacklistTask.unscramble(""), address));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Parses the file again, replaces the list from it, then writes it straight back, so additions
   * made since the last save are lost.
   */
  public static void reload() {
    try {
      config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
    } catch(Exception exception) {
      throw new RuntimeException(PendingBlacklistTask.unscramble(""), exception);
    }
    load();
    save();
  }

}
