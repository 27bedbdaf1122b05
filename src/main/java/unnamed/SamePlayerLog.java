/*
 * Manages a third log file under the plugin's data folder, with lines of a timestamp and the
 * lower-cased message. Only initLogFile assigns the static logFile, so it must be called before
 * log, deleteLogFile or reload. A missing file is seeded from a resource bundled in the plugin
 * jar, while an existing one is left untouched. reload deletes the file first so the seed is
 * copied afresh.
 */
package unnamed;

import dev.zalderel.bot_sentry.BotSentryPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import net.md_5.bungee.api.plugin.Plugin;

public final class SamePlayerLog {

    /**
     * This is null until initLogFile assigns it, and every other method dereferences it.
     */
    private static File logFile;

    public static void initLogFile(Plugin plugin) {
        logFile = new File(plugin.getDataFolder(), PendingNameCleanupTask.decodeString("") + File.separator + PendingBlacklistTask.unscramble(""));
        // Returning early here lets an existing log keep its entries across restarts.
        if (logFile.exists()) {
            return;
        }
        if (!logFile.getParentFile().exists()) {
            if (!logFile.getParentFile().mkdirs()) {
                throw new RuntimeException(PendingNameCleanupTask.decodeString(""));
            }
        }
        try (InputStream inputStream = plugin.getClass().getClassLoader().getResourceAsStream(PendingBlacklistTask.unscramble(""))) {
            if (inputStream == null) {
                throw new RuntimeException(PendingNameCleanupTask.decodeString(""));
            }
            // REPLACE_EXISTING covers a file that appears after the exists check above.
            Files.copy(inputStream, Paths.get(logFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException exception) {
            throw new RuntimeException(PendingBlacklistTask.unscramble(""), exception);
        }
    }

    public static void deleteLogFile() {
        if (!logFile.exists()) {
            return;
        }
        // Throwing here stops reload, which would otherwise keep the undeleted file because
        // initLogFile returns early when the file exists.
        if (!logFile.delete()) {
            throw new RuntimeException(PendingNameCleanupTask.decodeString(""));
        }
    }

    private SamePlayerLog() {
    }

    /**
     * The order matters: deleting first means initLogFile finds no file and copies the template
     * again.
     */
    public static void reload() {
        deleteLogFile();
        initLogFile(BotSentryPlugin.getInstance());
    }

    public static void log(String message) {
        // If the file is deleted from outside, logging stays off until the next initLogFile or
        // reload.
        if (!logFile.exists()) {
            return;
        }
        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(Paths.get(logFile.toURI()), StandardOpenOption.APPEND)) {
            bufferedWriter.write(PendingBlacklistTask.unscramble("") + DateFormatter.format2(System.currentTimeMillis()) + PendingNameCleanupTask.decodeString("") + message.toLowerCase() + PendingBlacklistTask.unscramble(""));
            bufferedWriter.newLine();
        }
        catch (IOException exception) {
            throw new RuntimeException(PendingNameCleanupTask.decodeString(""), exception);
        }
    }

}
