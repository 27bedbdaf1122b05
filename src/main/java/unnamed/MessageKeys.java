/*
 * Holds the plugin's message texts and list settings as public static fields mirrored from a YAML
 * file in the plugin data folder. init must run first: it sets the file, copies the bundled
 * default from the plugin's class loader when the file is absent, and parses it into config.
 * loadValues then copies each key into its field, and saveValues writes every field back under the
 * same key and saves the file. reload re-parses the file before doing both. All state is static
 * and shared, so every caller sees the latest load.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class MessageKeys {
    // String fields are filled by config.getString in loadValues. They stay null until loadValues
    // or reload first runs, because init only parses the file and sets no field.
    public static String lockdownMessage;
    public static String kickMessage;
    public static String whitelistMessage;
    public static String restrictedServer;
    public static String antiBotMode;
    public static String autoEnabledMessage;
    // Typed lists, like statsLines and the header and footer lists further down, come from
    // getStringList, which collects only the String elements found under the key.
    public static List<String> consoleEnabledLines;
    public static String fallbackServer;
    // Declared as a raw List but assigned the List<String> returned by getStringList in
    // loadValues. saveValues writes it back as it stands.
    public static List trustedServers;
    public static List bannedAddresses;
    public static String lockdownDelayMessage;
    public static List ignoredPlayers;
    public static List allowedServers;
    public static String joinMessage;
    public static String consoleLogsDropped;
    public static String broadcastMessage;
    public static String logFormat;
    public static List exemptPlayers;
    public static List whitelistNames;
    public static String pingCheckMessage;
    public static String mojangUrl;
    public static String disabledBar;
    // Set only by init. loadValues and saveValues dereference it at once, so calling either before
    // init throws NullPointerException.
    private static File configFile;
    public static String blacklistedReason;
    public static String kickReason;
    public static String blacklistMessage;
    public static String disabledMessage;
    public static String chatCooldown;
    public static String autoEnabledBar;
    public static String warnMessage;
    public static String motd;
    public static String ipPattern;
    public static String enabledBar;
    public static List<String> consoleDisabledLines;
    public static String updateUrl;
    public static String connectionRateMessage;
    public static String autoDisabledMessage;
    public static String joinLimitText;
    // Parsed YAML tree shared by loadValues and saveValues. Only init and reload replace it, so
    // edits to the file on disk are seen only after one of them re-parses it.
    private static Configuration config;
    public static String footer;
    public static String permission;
    // Further raw lists loaded through getStringList, with the same behaviour as the raw lists
    // above.
    public static List whitelistedCommands;
    public static List spamCommands;
    public static String zoneName;
    public static String autoDisabledBar;
    public static String owner;
    public static String groupName;
    public static String notifyMessage;
    public static String botKickMessage;
    public static String reportChannel;
    public static String version;
    public static List bypassPlayers;
    public static String description;
    public static String noPermission;
    public static String helpMessage;
    public static String playersOnly;
    public static String notificationsUsage;
    public static String notificationsEnabled;
    public static String notificationsDisabled;
    public static String blacklistUsage;
    public static String alreadyBlacklisted;
    public static String blacklistedMessage;
    public static String unblacklistUsage;
    public static String notBlacklisted;
    public static String unblacklistedMessage;
    public static String listUsage;
    public static String invalidPageNumber;
    public static String blacklistListPageOutOfRange;
    public static String blacklistListEntry;
    public static String addressListPageOutOfRange;
    public static String addressListEntry;
    public static String clearUsage;
    public static String blacklistCleared;
    public static String addressesCleared;
    public static String logsDropped;
    public static String alreadyEnabled;
    public static String alreadyDisabled;
    public static String infoMessage;
    public static String attackTitle;
    public static String attackSubtitle;
    public static String blacklistAlert;
    public static String blacklistKickMessage;
    public static String consoleBlacklistRate;
    public static String enabledMessage;
    public static String whitelistAlert;
    public static List<String> statsLines;
    public static List<String> blacklistListHeader;
    public static List<String> blacklistListFooter;
    public static List<String> addressListHeader;
    public static List<String> addressListFooter;

    private MessageKeys() {
    }

    // Copies the bundled default file into the data folder if missing, then loads it.
    public static void init(Plugin plugin) {
        // The file sits directly inside the plugin data folder, so its parent is that folder.
        configFile = new File(plugin.getDataFolder(), ChatStringDecoder.decodeString(""));
        if (!configFile.exists()) {
            // Creates the data folder on first run. If mkdirs fails and the folder is still
            // absent, the copy cannot succeed, so the method stops with an unchecked exception.
            if (!configFile.getParentFile().exists() && !configFile.getParentFile().mkdirs()) {
                throw new RuntimeException(StringDecoder.decodeString(""));
            }
            try {
                // The default file is read from the plugin's own class path. try-with-resources
                // closes the stream even when the copy fails.
                try (InputStream in = plugin.getClass().getClassLoader().getResourceAsStream(ChatStringDecoder.decodeString(""))) {
                    if (in == null) {
                        // A null stream means the resource is not packaged, and this is treated as
                        // fatal rather than going on with no file.
                        throw new RuntimeException(StringDecoder.decodeString(""));
                    }
                    // Files.copy writes the stream byte for byte, so the first file on disk is an
                    // exact copy of the bundled default, including any YAML comments it holds.
                    Files.copy(in, Paths.get(configFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ex) {
                // Any IOException from opening, copying or closing is wrapped, so callers of init
                // need not handle checked exceptions.
                throw new RuntimeException(ChatStringDecoder.decodeString(""), ex);
            }
        }
        try {
            // Parses the file whether it was just copied or already existed. init does not call
            // loadValues, so the fields stay unset until a later loadValues or reload.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (Exception ex) {
            // Any parse failure, including malformed YAML, is rethrown unchecked with the cause
            // attached.
            throw new RuntimeException(StringDecoder.decodeString(""), ex);
        }
    }

    // Re-parses the file, copies the values into the fields, then writes them straight back. A key
    // missing from the file is therefore saved with whatever loadValues got for it.
    public static void reload() {
        try {
            // If parsing fails, the exception leaves the method before the assignment. config
            // keeps its previous tree, and neither loadValues nor saveValues runs.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (Exception ex) {
            throw new RuntimeException(ChatStringDecoder.decodeString(""), ex);
        }
        // Loading before saving means the save reflects the file just read, not stale field
        // values.
        loadValues();
        saveValues();
    }

    // Copies each key of config into its field. It reads the in-memory tree, not the disk, so it
    // only sees current file contents after init or reload.
    public static void loadValues() {
        // If the file has disappeared since it was parsed, every field keeps its previous value
        // rather than being cleared.
        if (!configFile.exists()) {
            return;
        }
        // Each field is paired with a key from one of two decoder classes, and saveValues uses the
        // same decoder call for the same field. The two methods must stay in step, or a value read
        // from one key would be saved under another.
        chatCooldown = config.getString(StringDecoder.decodeString(""));
        restrictedServer = config.getString(ChatStringDecoder.decodeString(""));
        warnMessage = config.getString(StringDecoder.decodeString(""));
        // getStringList builds a new list, so changes to these fields do not reach config until
        // saveValues sets them back.
        trustedServers = config.getStringList(ChatStringDecoder.decodeString(""));
        spamCommands = config.getStringList(StringDecoder.decodeString(""));
        allowedServers = config.getStringList(ChatStringDecoder.decodeString(""));
        whitelistNames = config.getStringList(StringDecoder.decodeString(""));
        logFormat = config.getString(ChatStringDecoder.decodeString(""));
        ignoredPlayers = config.getStringList(StringDecoder.decodeString(""));
        blacklistMessage = config.getString(ChatStringDecoder.decodeString(""));
        bypassPlayers = config.getStringList(StringDecoder.decodeString(""));
        footer = config.getString(ChatStringDecoder.decodeString(""));
        whitelistedCommands = config.getStringList(StringDecoder.decodeString(""));
        permission = config.getString(ChatStringDecoder.decodeString(""));
        exemptPlayers = config.getStringList(StringDecoder.decodeString(""));
        motd = config.getString(ChatStringDecoder.decodeString(""));
        joinMessage = config.getString(StringDecoder.decodeString(""));
        reportChannel = config.getString(ChatStringDecoder.decodeString(""));
        version = config.getString(StringDecoder.decodeString(""));
        whitelistMessage = config.getString(ChatStringDecoder.decodeString(""));
        kickReason = config.getString(StringDecoder.decodeString(""));
        description = config.getString(ChatStringDecoder.decodeString(""));
        kickMessage = config.getString(StringDecoder.decodeString(""));
        consoleLogsDropped = config.getString(ChatStringDecoder.decodeString(""));
        broadcastMessage = config.getString(StringDecoder.decodeString(""));
        autoEnabledBar = config.getString(ChatStringDecoder.decodeString(""));
        joinLimitText = config.getString(StringDecoder.decodeString(""));
        disabledMessage = config.getString(ChatStringDecoder.decodeString(""));
        mojangUrl = config.getString(StringDecoder.decodeString(""));
        bannedAddresses = config.getStringList(ChatStringDecoder.decodeString(""));
        updateUrl = config.getString(StringDecoder.decodeString(""));
        zoneName = config.getString(ChatStringDecoder.decodeString(""));
        enabledBar = config.getString(StringDecoder.decodeString(""));
        disabledBar = config.getString(ChatStringDecoder.decodeString(""));
        owner = config.getString(StringDecoder.decodeString(""));
        autoDisabledBar = config.getString(ChatStringDecoder.decodeString(""));
        connectionRateMessage = config.getString(StringDecoder.decodeString(""));
        fallbackServer = config.getString(ChatStringDecoder.decodeString(""));
        ipPattern = config.getString(StringDecoder.decodeString(""));
        autoEnabledMessage = config.getString(ChatStringDecoder.decodeString(""));
        autoDisabledMessage = config.getString(StringDecoder.decodeString(""));
        lockdownMessage = config.getString(ChatStringDecoder.decodeString(""));
        botKickMessage = config.getString(StringDecoder.decodeString(""));
        lockdownDelayMessage = config.getString(ChatStringDecoder.decodeString(""));
        blacklistedReason = config.getString(StringDecoder.decodeString(""));
        // These two fields are read as lists of strings, one element per YAML list entry.
        consoleEnabledLines = config.getStringList(ChatStringDecoder.decodeString(""));
        consoleDisabledLines = config.getStringList(StringDecoder.decodeString(""));
        groupName = config.getString(ChatStringDecoder.decodeString(""));
        pingCheckMessage = config.getString(StringDecoder.decodeString(""));
        antiBotMode = config.getString(ChatStringDecoder.decodeString(""));
        notifyMessage = config.getString(StringDecoder.decodeString(""));
        noPermission = config.getString(ChatStringDecoder.decodeString(""));
        helpMessage = config.getString(StringDecoder.decodeString(""));
        playersOnly = config.getString(ChatStringDecoder.decodeString(""));
        notificationsUsage = config.getString(StringDecoder.decodeString(""));
        notificationsEnabled = config.getString(ChatStringDecoder.decodeString(""));
        notificationsDisabled = config.getString(StringDecoder.decodeString(""));
        blacklistUsage = config.getString(ChatStringDecoder.decodeString(""));
        alreadyBlacklisted = config.getString(StringDecoder.decodeString(""));
        blacklistedMessage = config.getString(ChatStringDecoder.decodeString(""));
        unblacklistUsage = config.getString(StringDecoder.decodeString(""));
        notBlacklisted = config.getString(ChatStringDecoder.decodeString(""));
        unblacklistedMessage = config.getString(StringDecoder.decodeString(""));
        listUsage = config.getString(ChatStringDecoder.decodeString(""));
        invalidPageNumber = config.getString(StringDecoder.decodeString(""));
        blacklistListPageOutOfRange = config.getString(ChatStringDecoder.decodeString(""));
        blacklistListEntry = config.getString(StringDecoder.decodeString(""));
        addressListPageOutOfRange = config.getString(ChatStringDecoder.decodeString(""));
        addressListEntry = config.getString(StringDecoder.decodeString(""));
        clearUsage = config.getString(ChatStringDecoder.decodeString(""));
        blacklistCleared = config.getString(StringDecoder.decodeString(""));
        addressesCleared = config.getString(ChatStringDecoder.decodeString(""));
        logsDropped = config.getString(StringDecoder.decodeString(""));
        alreadyEnabled = config.getString(ChatStringDecoder.decodeString(""));
        alreadyDisabled = config.getString(StringDecoder.decodeString(""));
        infoMessage = config.getString(ChatStringDecoder.decodeString(""));
        attackTitle = config.getString(StringDecoder.decodeString(""));
        attackSubtitle = config.getString(ChatStringDecoder.decodeString(""));
        blacklistAlert = config.getString(StringDecoder.decodeString(""));
        blacklistKickMessage = config.getString(ChatStringDecoder.decodeString(""));
        consoleBlacklistRate = config.getString(StringDecoder.decodeString(""));
        enabledMessage = config.getString(ChatStringDecoder.decodeString(""));
        whitelistAlert = config.getString(StringDecoder.decodeString(""));
        // The last five keys are read as lists. An absent key gives an empty list here rather than
        // null.
        statsLines = config.getStringList(ChatStringDecoder.decodeString(""));
        blacklistListHeader = config.getStringList(StringDecoder.decodeString(""));
        blacklistListFooter = config.getStringList(ChatStringDecoder.decodeString(""));
        addressListHeader = config.getStringList(StringDecoder.decodeString(""));
        addressListFooter = config.getStringList(ChatStringDecoder.decodeString(""));
    }

    // Writes every field back into config under its key, then saves the whole tree to the file in
    // a single write.
    public static void saveValues() {
        // Returns without creating the file when it is missing, so the current field values are
        // not written to disk.
        if (!configFile.exists()) {
            return;
        }
        // Same field-to-key pairing as loadValues. List fields are stored as YAML lists and
        // strings as scalar values.
        config.set(StringDecoder.decodeString(""), chatCooldown);
        config.set(ChatStringDecoder.decodeString(""), restrictedServer);
        config.set(StringDecoder.decodeString(""), warnMessage);
        config.set(ChatStringDecoder.decodeString(""), trustedServers);
        config.set(StringDecoder.decodeString(""), spamCommands);
        config.set(ChatStringDecoder.decodeString(""), allowedServers);
        config.set(StringDecoder.decodeString(""), whitelistNames);
        config.set(ChatStringDecoder.decodeString(""), logFormat);
        config.set(StringDecoder.decodeString(""), ignoredPlayers);
        config.set(ChatStringDecoder.decodeString(""), blacklistMessage);
        config.set(StringDecoder.decodeString(""), bypassPlayers);
        config.set(ChatStringDecoder.decodeString(""), footer);
        config.set(StringDecoder.decodeString(""), whitelistedCommands);
        config.set(ChatStringDecoder.decodeString(""), permission);
        config.set(StringDecoder.decodeString(""), exemptPlayers);
        config.set(ChatStringDecoder.decodeString(""), motd);
        config.set(StringDecoder.decodeString(""), joinMessage);
        config.set(ChatStringDecoder.decodeString(""), reportChannel);
        config.set(StringDecoder.decodeString(""), version);
        config.set(ChatStringDecoder.decodeString(""), whitelistMessage);
        config.set(StringDecoder.decodeString(""), kickReason);
        config.set(ChatStringDecoder.decodeString(""), description);
        config.set(StringDecoder.decodeString(""), kickMessage);
        config.set(ChatStringDecoder.decodeString(""), consoleLogsDropped);
        config.set(StringDecoder.decodeString(""), broadcastMessage);
        config.set(ChatStringDecoder.decodeString(""), autoEnabledBar);
        config.set(StringDecoder.decodeString(""), joinLimitText);
        config.set(ChatStringDecoder.decodeString(""), disabledMessage);
        config.set(StringDecoder.decodeString(""), mojangUrl);
        config.set(ChatStringDecoder.decodeString(""), bannedAddresses);
        config.set(StringDecoder.decodeString(""), updateUrl);
        config.set(ChatStringDecoder.decodeString(""), zoneName);
        config.set(StringDecoder.decodeString(""), enabledBar);
        config.set(ChatStringDecoder.decodeString(""), disabledBar);
        config.set(StringDecoder.decodeString(""), owner);
        config.set(ChatStringDecoder.decodeString(""), autoDisabledBar);
        config.set(StringDecoder.decodeString(""), connectionRateMessage);
        config.set(ChatStringDecoder.decodeString(""), fallbackServer);
        config.set(StringDecoder.decodeString(""), ipPattern);
        config.set(ChatStringDecoder.decodeString(""), autoEnabledMessage);
        config.set(StringDecoder.decodeString(""), autoDisabledMessage);
        config.set(ChatStringDecoder.decodeString(""), lockdownMessage);
        config.set(StringDecoder.decodeString(""), botKickMessage);
        config.set(ChatStringDecoder.decodeString(""), lockdownDelayMessage);
        config.set(StringDecoder.decodeString(""), blacklistedReason);
        config.set(ChatStringDecoder.decodeString(""), consoleEnabledLines);
        config.set(StringDecoder.decodeString(""), consoleDisabledLines);
        config.set(ChatStringDecoder.decodeString(""), groupName);
        config.set(StringDecoder.decodeString(""), pingCheckMessage);
        config.set(ChatStringDecoder.decodeString(""), antiBotMode);
        config.set(StringDecoder.decodeString(""), notifyMessage);
        config.set(ChatStringDecoder.decodeString(""), noPermission);
        config.set(StringDecoder.decodeString(""), helpMessage);
        config.set(ChatStringDecoder.decodeString(""), playersOnly);
        config.set(StringDecoder.decodeString(""), notificationsUsage);
        config.set(ChatStringDecoder.decodeString(""), notificationsEnabled);
        config.set(StringDecoder.decodeString(""), notificationsDisabled);
        config.set(ChatStringDecoder.decodeString(""), blacklistUsage);
        config.set(StringDecoder.decodeString(""), alreadyBlacklisted);
        config.set(ChatStringDecoder.decodeString(""), blacklistedMessage);
        config.set(StringDecoder.decodeString(""), unblacklistUsage);
        config.set(ChatStringDecoder.decodeString(""), notBlacklisted);
        config.set(StringDecoder.decodeString(""), unblacklistedMessage);
        config.set(ChatStringDecoder.decodeString(""), listUsage);
        config.set(StringDecoder.decodeString(""), invalidPageNumber);
        config.set(ChatStringDecoder.decodeString(""), blacklistListPageOutOfRange);
        config.set(StringDecoder.decodeString(""), blacklistListEntry);
        config.set(ChatStringDecoder.decodeString(""), addressListPageOutOfRange);
        config.set(StringDecoder.decodeString(""), addressListEntry);
        config.set(ChatStringDecoder.decodeString(""), clearUsage);
        config.set(StringDecoder.decodeString(""), blacklistCleared);
        config.set(ChatStringDecoder.decodeString(""), addressesCleared);
        config.set(StringDecoder.decodeString(""), logsDropped);
        config.set(ChatStringDecoder.decodeString(""), alreadyEnabled);
        config.set(StringDecoder.decodeString(""), alreadyDisabled);
        config.set(ChatStringDecoder.decodeString(""), infoMessage);
        config.set(StringDecoder.decodeString(""), attackTitle);
        config.set(ChatStringDecoder.decodeString(""), attackSubtitle);
        config.set(StringDecoder.decodeString(""), blacklistAlert);
        config.set(ChatStringDecoder.decodeString(""), blacklistKickMessage);
        config.set(StringDecoder.decodeString(""), consoleBlacklistRate);
        config.set(ChatStringDecoder.decodeString(""), enabledMessage);
        config.set(StringDecoder.decodeString(""), whitelistAlert);
        config.set(ChatStringDecoder.decodeString(""), statsLines);
        config.set(StringDecoder.decodeString(""), blacklistListHeader);
        config.set(ChatStringDecoder.decodeString(""), blacklistListFooter);
        config.set(StringDecoder.decodeString(""), addressListHeader);
        config.set(ChatStringDecoder.decodeString(""), addressListFooter);
        try {
            // The tree reaches the disk only after all set calls. If this save fails, the
            // exception is rethrown unchecked, and config already holds the new values.
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
        } catch (Exception ex) {
            throw new RuntimeException(ChatStringDecoder.decodeString(""), ex);
        }
    }
}
