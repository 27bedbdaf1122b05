/*
 * Holds the plugin's settings and its shared runtime state as static fields, loaded from and
 * written back to a YAML file in the plugin's data folder. init must run first: it creates the
 * folder, copies the bundled default file when none exists and parses it into config, but it sets
 * no fields. readValues then copies each key into its field, save writes the same fields back in
 * the same order, and reload does a fresh parse followed by both. The collections built in the
 * static block are shared by tasks and listeners. For example, PendingBlacklistTask drains
 * pendingAddresses and FlagToggleTask flips notificationSent.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.blacklist.BotSentryBlacklistDroppingMode;
import dev.zalderel.bot_sentry.api.blacklist.BotSentryBlacklistingMode;
import dev.zalderel.bot_sentry.api.logs.BotSentryLogsDroppingMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class PluginConfig {

  public static final Collection ipAddresses;
  public static int maxPlayersPerAddress;
  public static Map nameCounts;
  public static final Collection recentLogins;
  public static long joinDelay;
  public static boolean blacklistEnabled;
  public static long loginDelay;
  public static Map<UUID, Long> connectionTimes;
  public static long loginTimeout;
  public static final List blacklistQueue;
  public static final Map<String, Integer> recentAddresses;
  public static final Collection brandNames;
  private static Configuration config;
  /**
   * Built fresh by readValues rather than in the static block, so it is null until readValues
   * runs, and save dereferences it. Keys and values are Integers parsed from the file.
   */
  public static Map ipBlacklistCounts;
  public static boolean ipLimitEnabled;
  public static final Collection pendingNames;
  public static final Map playerTimes;
  public static BotSentryLogsDroppingMode logsDroppingMode;
  public static final Map playerCounts;
  public static long whitelistDelay;
  /**
   * Command template; PendingBlacklistTask replaces a placeholder in it with each pending address
   * before running it.
   */
  public static String unblacklistCommand;
  public static long statsInterval;
  public static final Collection trustedNames;
  public static List ipWhitelist;
  public static long timeoutDuration;
  public static String blacklistCommand;
  public static final Map addressNames;
  public static int maxAttempts;
  public static final Map playerLogins;
  public static int maxTimeouts;
  private static File configFile;
  public static String primaryCommand;
  public static boolean zeroRateShown;
  public static int maxLoginsPerSecond;
  public static int connectionCount;
  /**
   * Minutes between log drops. LogDropTask reads it once when it is scheduled, so a later reload
   * does not change the running period.
   */
  public static long logDropPeriod;
  public static boolean verboseLogs;
  public static boolean checkServerTimeoutsEnabled;
  public static boolean clientCheckEnabled;
  /**
   * Plain ArrayList with no synchronized wrapper; IpWhitelist.addAddress checks a player's UUID
   * against it with a linear contains.
   */
  public static final Collection verifiedUuids;
  public static long cooldownTime;
  public static boolean blacklistDroppingEnabled;
  public static String logFormat;
  public static long blacklistCooldown;
  public static long addressTimeout;
  /**
   * Minutes between full unblacklist runs. UnblacklistTask reads it once when it is scheduled, so
   * a reload does not reschedule it.
   */
  public static long unblacklistInterval;
  public static int maxSpamCount;
  public static boolean whitelistEnabled;
  /**
   * Addresses waiting for the unblacklist command. PendingBlacklistTask removes each address once
   * it is handled, and leaves the rest for later runs.
   */
  public static final Collection<String> pendingAddresses;
  public static BotSentryBlacklistDroppingMode blacklistDroppingMode;
  public static int loginCounter;
  public static long blacklistDuration;
  public static int maxLoginCount;
  public static BotSentryBlacklistingMode blacklistingMode;
  public static boolean notifyEnabled;
  public static String logPrefix;
  public static String logPath;
  public static long lastSeen;
  public static int blacklistRate;
  public static long adminDelay;
  public static int joinLimit;
  public static int connectionsPerSecond;
  /**
   * Flipped every five seconds by FlagToggleTask. IpWhitelist sends action-bar alerts only while
   * it is false.
   */
  public static boolean notificationSent;
  public static final List pendingLogins;
  public static long maxIdleTime;
  public static int maxAddressCount;
  public static boolean blacklistOnJoin;
  public static int maxPendingConnections;
  public static int maxSpamCountDuplicates;
  public static boolean enabled;
  public static boolean flagged;
  public static long flagTime;
  public static long lastToggleTime;
  public static long lockdownUntil;
  public static int connectionRate;
  public static int abortedConnections;
  public static int timeoutCount;
  public static int streak;
  public static int lastAttemptCount;
  public static int recentStreak;
  public static int lastRecentCount;
  public static final Map<String, Integer> attemptCounts;
  public static final Collection<String> suspectAddresses;
  public static final Collection<String> recentSuspects;
  public static final Map<String, Map.Entry<Long, Integer>> recentConnections;
  public static final List<Map.Entry<UUID, Long>> recentJoins;
  public static final List joinTimes;
  public static final Map pendingPings;
  public static final Map<String, List<AbstractMap.SimpleEntry<String, String>>> commandCache;
  public static final Collection<String> pendingBlacklistAddresses;
  public static int blockedCount;
  public static int pingCount;
  public static int droppedCount;
  public static final Collection connectedAddresses;
  public static final Collection verifiedNames;
  public static boolean enablePending;
  public static String osName;
  public static long antiBotDelay;
  public static long antiBotDuration;
  public static boolean chatCacheEnabled;
  public static long commandCacheClearInterval;
  public static boolean commandSpamCheckEnabled;
  public static List<String> commandSpamCheckServers;
  public static int commandSpamThreshold;
  public static boolean filterLogs;
  public static long flagDuration;
  public static List<String> checkServers;
  public static long joinWindow;
  public static boolean logsEnabled;
  public static boolean metricsEnabled;
  public static String secondaryCommand;
  public static String tertiaryCommand;
  public static long timeLimit;
  public static long timeWindow;

  static {
    // Most collections are wrapped with Collections.synchronized*, which guards single calls only.
    // Iterating one of them still needs a synchronized block on the wrapper. verifiedUuids,
    // playerCounts, brandNames and ipAddresses get no wrapper, so concurrent access to them is not
    // guarded here.
    recentLogins = Collections.synchronizedCollection(new ArrayList<>(5));
    pendingNames = Collections.synchronizedCollection(new ArrayList<>(5));
    trustedNames = Collections.synchronizedCollection(new ArrayList<>(100));
    pendingAddresses = Collections.synchronizedCollection(new ArrayList<>(100));
    verifiedUuids = new ArrayList<>(100);
    connectionTimes = Collections.synchronizedMap(new HashMap<>(100, 0.85f));
    // LinkedHashMap keeps insertion order, so iterating recentAddresses yields the oldest entry
    // first.
    recentAddresses = Collections.synchronizedMap(new LinkedHashMap<>(100, 0.85f));
    addressNames = Collections.synchronizedMap(new HashMap<>(100, 0.85f));
    playerCounts = new HashMap<>(100, 0.85f);
    pendingLogins = Collections.synchronizedList(new ArrayList<>(100));
    blacklistQueue = Collections.synchronizedList(new ArrayList<>(100));
    playerTimes = Collections.synchronizedMap(new HashMap<>(100, 0.85f));
    playerLogins = Collections.synchronizedMap(new HashMap<>(100, 0.85f));
    brandNames = new ArrayList<>(100);
    ipAddresses = new ArrayList<>(100);
    nameCounts = Collections.synchronizedMap(new HashMap<>(100, 0.85f));
    attemptCounts = Collections.synchronizedMap(new HashMap<>(100, 0.85f));
    suspectAddresses = Collections.synchronizedCollection(new ArrayList<>(100));
    recentSuspects = Collections.synchronizedCollection(new ArrayList<>(100));
    recentConnections = Collections.synchronizedMap(new HashMap<>(100, 0.85f));
    recentJoins = Collections.synchronizedList(new ArrayList<>(100));
    joinTimes = Collections.synchronizedList(new ArrayList<>(100));
    pendingPings = Collections.synchronizedMap(new HashMap<>(100, 0.85f));
    commandCache = Collections.synchronizedMap(new HashMap<>(100, 0.85f));
    pendingBlacklistAddresses = Collections.synchronizedCollection(new ArrayList<>(100));
    connectedAddresses = Collections.synchronizedCollection(new ArrayList<>(100));
    verifiedNames = Collections.synchronizedCollection(new ArrayList<>(100));
  }

  /**
   * Returns silently if the file was removed after init. Otherwise it writes every setting back
   * under its key, mirroring readValues line for line. A setting added to one method needs a
   * matching line in the other, or it will be lost on the next reload.
   */
  public static void save() {
    if(!configFile.exists()) {
      return;
    }
    config.set(MessageTask.decode(""), ipWhitelist);
    config.set(MessageTask.decode(""), checkServerTimeoutsEnabled);
    config.set(MessageTask.decode(""), blacklistOnJoin);
    config.set(MessageTask.decode(""), whitelistDelay);
    config.set(MessageTask.decode(""), blacklistCooldown);
    config.set(MessageTask.decode(""), blacklistDuration);
    config.set(MessageTask.decode(""), timeoutDuration);
    config.set(MessageTask.decode(""), maxPlayersPerAddress);
    config.set(MessageTask.decode(""), clientCheckEnabled);
    config.set(MessageTask.decode(""), joinDelay);
    config.set(MessageTask.decode(""), maxLoginCount);
    config.set(MessageTask.decode(""), loginDelay);
    config.set(MessageTask.decode(""), maxPendingConnections);
    config.set(MessageTask.decode(""), addressTimeout);
    config.set(MessageTask.decode(""), maxSpamCount);
    config.set(MessageTask.decode(""), statsInterval);
    config.set(MessageTask.decode(""), blacklistEnabled);
    config.set(MessageTask.decode(""), maxTimeouts);
    config.set(MessageTask.decode(""), loginTimeout);
    config.set(MessageTask.decode(""), whitelistEnabled);
    config.set(MessageTask.decode(""), maxLoginsPerSecond);
    config.set(MessageTask.decode(""), cooldownTime);
    config.set(MessageTask.decode(""), blacklistDroppingEnabled);
    // Enum settings are stored by name(), so blacklistDroppingMode, logsDroppingMode and
    // blacklistingMode must already be set, as readValues does, before save runs.
    config.set(MessageTask.decode(""), blacklistDroppingMode.name());
    config.set(MessageTask.decode(""), unblacklistInterval);
    config.set(MessageTask.decode(""), verboseLogs);
    config.set(MessageTask.decode(""), logsDroppingMode.name());
    config.set(MessageTask.decode(""), logDropPeriod);
    config.set(MessageTask.decode(""), blacklistingMode.name());
    config.set(MessageTask.decode(""), blacklistCommand);
    config.set(MessageTask.decode(""), unblacklistCommand);
    config.set(MessageTask.decode(""), primaryCommand);
    config.set(MessageTask.decode(""), logPath);
    config.set(MessageTask.decode(""), logPrefix);
    config.set(MessageTask.decode(""), antiBotDelay);
    config.set(MessageTask.decode(""), antiBotDuration);
    config.set(MessageTask.decode(""), chatCacheEnabled);
    config.set(MessageTask.decode(""), commandCacheClearInterval);
    config.set(MessageTask.decode(""), commandSpamCheckEnabled);
    config.set(MessageTask.decode(""), commandSpamCheckServers);
    config.set(MessageTask.decode(""), commandSpamThreshold);
    config.set(MessageTask.decode(""), filterLogs);
    config.set(MessageTask.decode(""), flagDuration);
    config.set(MessageTask.decode(""), checkServers);
    config.set(MessageTask.decode(""), joinWindow);
    config.set(MessageTask.decode(""), logsEnabled);
    config.set(MessageTask.decode(""), metricsEnabled);
    config.set(MessageTask.decode(""), secondaryCommand);
    config.set(MessageTask.decode(""), tertiaryCommand);
    config.set(MessageTask.decode(""), timeLimit);
    config.set(MessageTask.decode(""), timeWindow);
    config.set(MessageTask.decode(""), joinLimit);
    config.set(MessageTask.decode(""), notifyEnabled);
    // Flattens the counts map into one string per entry, the key and value joined by a separator
    // string, so the YAML holds a plain string list.
    final List list = new ArrayList<>(ipBlacklistCounts.size());
    for(Object object : ipBlacklistCounts.entrySet()) {
      final Map.Entry entry = (Map.Entry) object;
      list.add(entry.getKey() + MessageTask.decode("") + entry.getValue());
    }
    // readValues reads this list back by splitting each line and parsing the first two parts as
    // integers.
    config.set(MessageTask.decode(""), list);
    try {
      ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
    } catch(Exception exception) {
      // Any failure writing the YAML file is rethrown unchecked with the original exception as its
      // cause.
      throw new RuntimeException(MessageTask.decode(""), exception);
    }
  }

  private PluginConfig() {
    super();
  }

  /**
   * Points configFile at the data folder and, on first start, copies the bundled default file
   * there; then it parses the file into config. No field is filled yet, so readValues must follow.
   * save, readValues and reload all dereference configFile or config, so they throw if called
   * before this.
   */
  public static void init(Plugin plugin) {
    configFile = new File(plugin.getDataFolder(), MessageTask.decode(""));
    if(!configFile.exists()) {
      // Throws only when the parent folder is missing and mkdirs cannot create it.
      if(!configFile.getParentFile().exists() && !configFile.getParentFile().mkdirs()) {
        throw new RuntimeException(MessageTask.decode(""));
      }
      // The resource is looked up through the plugin class's own loader, and try-with-resources
      // closes the stream on success or failure.
      try(final InputStream resource = plugin.getClass().getClassLoader().getResourceAsStream(MessageTask.decode(""))) {
        if(resource == null) {
          throw new RuntimeException(MessageTask.decode(""));
        }
        // REPLACE_EXISTING lets the copy succeed even if the file was created after the exists
        // check.
        Files.copy(resource, Paths.get(configFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
      } catch(IOException exception) {
        throw new RuntimeException(MessageTask.decode(""), exception);
      }
    }
    try {
      config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
    } catch(Exception exception) {
      throw new RuntimeException(MessageTask.decode(""), exception);
    }
  }

  /**
   * Parses the file again, refreshes every field from it, then writes the fields back.
   * BungeeCord's getters return false, 0, an empty string or an empty list for a missing key, so
   * any key absent from the file is written back with that value. A parse failure throws before
   * any field changes.
   */
  public static void reload() {
    try {
      config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
    } catch(Exception exception) {
      throw new RuntimeException(MessageTask.decode(""), exception);
    }
    readValues();
    save();
  }

  /**
   * Overwrites every setting field from the parsed config, and does nothing if the file no longer
   * exists. It reads from config as last parsed, so edits made to the file since then only show up
   * after reload.
   */
  public static void readValues() {
    if(!configFile.exists()) {
      return;
    }
    // A separate list from IpWhitelist.whitelist; this one is read from this plugin's own settings
    // file.
    ipWhitelist = config.getStringList(MessageTask.decode(""));
    checkServerTimeoutsEnabled = config.getBoolean(MessageTask.decode(""));
    blacklistOnJoin = config.getBoolean(MessageTask.decode(""));
    whitelistDelay = config.getLong(MessageTask.decode(""));
    blacklistCooldown = config.getLong(MessageTask.decode(""));
    blacklistDuration = config.getLong(MessageTask.decode(""));
    timeoutDuration = config.getLong(MessageTask.decode(""));
    maxPlayersPerAddress = config.getInt(MessageTask.decode(""));
    clientCheckEnabled = config.getBoolean(MessageTask.decode(""));
    joinDelay = config.getLong(MessageTask.decode(""));
    maxLoginCount = config.getInt(MessageTask.decode(""));
    loginDelay = config.getLong(MessageTask.decode(""));
    maxPendingConnections = config.getInt(MessageTask.decode(""));
    addressTimeout = config.getLong(MessageTask.decode(""));
    maxSpamCount = config.getInt(MessageTask.decode(""));
    statsInterval = config.getLong(MessageTask.decode(""));
    blacklistEnabled = config.getBoolean(MessageTask.decode(""));
    maxTimeouts = config.getInt(MessageTask.decode(""));
    loginTimeout = config.getLong(MessageTask.decode(""));
    whitelistEnabled = config.getBoolean(MessageTask.decode(""));
    maxLoginsPerSecond = config.getInt(MessageTask.decode(""));
    cooldownTime = config.getLong(MessageTask.decode(""));
    blacklistDroppingEnabled = config.getBoolean(MessageTask.decode(""));
    // Each mode string is turned into its enum constant by that enum's get method, and save writes
    // it back with name().
    blacklistDroppingMode = BotSentryBlacklistDroppingMode.get(config.getString(MessageTask.decode("")));
    unblacklistInterval = config.getLong(MessageTask.decode(""));
    verboseLogs = config.getBoolean(MessageTask.decode(""));
    logsDroppingMode = BotSentryLogsDroppingMode.get(config.getString(MessageTask.decode("")));
    logDropPeriod = config.getLong(MessageTask.decode(""));
    blacklistingMode = BotSentryBlacklistingMode.get(config.getString(MessageTask.decode("")));
    blacklistCommand = config.getString(MessageTask.decode(""));
    unblacklistCommand = config.getString(MessageTask.decode(""));
    primaryCommand = config.getString(MessageTask.decode(""));
    logPath = config.getString(MessageTask.decode(""));
    logPrefix = config.getString(MessageTask.decode(""));
    antiBotDelay = config.getLong(MessageTask.decode(""));
    antiBotDuration = config.getLong(MessageTask.decode(""));
    chatCacheEnabled = config.getBoolean(MessageTask.decode(""));
    commandCacheClearInterval = config.getLong(MessageTask.decode(""));
    commandSpamCheckEnabled = config.getBoolean(MessageTask.decode(""));
    commandSpamCheckServers = config.getStringList(MessageTask.decode(""));
    commandSpamThreshold = config.getInt(MessageTask.decode(""));
    filterLogs = config.getBoolean(MessageTask.decode(""));
    flagDuration = config.getLong(MessageTask.decode(""));
    checkServers = config.getStringList(MessageTask.decode(""));
    joinWindow = config.getLong(MessageTask.decode(""));
    logsEnabled = config.getBoolean(MessageTask.decode(""));
    metricsEnabled = config.getBoolean(MessageTask.decode(""));
    secondaryCommand = config.getString(MessageTask.decode(""));
    tertiaryCommand = config.getString(MessageTask.decode(""));
    timeLimit = config.getLong(MessageTask.decode(""));
    timeWindow = config.getLong(MessageTask.decode(""));
    joinLimit = config.getInt(MessageTask.decode(""));
    notifyEnabled = config.getBoolean(MessageTask.decode(""));
    // A new map is made on each call, so earlier counts are replaced, not merged. It is a plain
    // HashMap with no synchronized wrapper.
    ipBlacklistCounts = new HashMap<>(16);
    for(String line : config.getStringList(MessageTask.decode(""))) {
      // Each line must hold two integers joined by the separator save uses: a line for key 7 and
      // value 2 puts 7 → 2. A line without the separator fails at split[1], and a non-numeric part
      // makes parseInt throw. Either failure aborts the remaining lines; fields read above keep
      // their new values.
      final String[] split = line.split(MessageTask.decode(""));
      final int key = Integer.parseInt(split[0]);
      final int value = Integer.parseInt(split[1]);
      ipBlacklistCounts.put(key, value);
    }
  }

}
