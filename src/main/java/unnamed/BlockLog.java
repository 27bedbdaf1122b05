/*
 * Keeps a block log file in the plugin's data folder, created from a bundled resource and appended
 * with one timestamped line per call. initLog must run before appendLog or deleteLog, because both
 * read logFile, which stays null until then. startLog wipes an existing file and recreates it from
 * the resource.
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

public final class BlockLog {
    /**
     * Set by initLog and shared by every static method.
     */
    private static File logFile;

    public static void startLog() {
        BlockLog.deleteLog();
        BlockLog.initLog(BotSentryPlugin.getInstance());
    }

    private BlockLog() {
    }

    /**
     * Opens the file in append mode for each message and closes it again. Nothing is written if
     * the file is missing, and write failures surface as a RuntimeException.
     */
    public static void appendLog(String message) {
        if (!logFile.exists()) {
            return;
        }

        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(logFile.toURI()), StandardOpenOption.APPEND)) {
            writer.write(Triple.decodeString("") + DateFormatter.format2(System.currentTimeMillis()) + StringDecoder.decode("") + message + Triple.decodeString(""));
            writer.newLine();
        } catch (IOException exception) {
            throw new RuntimeException(StringDecoder.decode(""), exception);
        }
    }

    public static void deleteLog() {
        if (!logFile.exists()) {
            return;
        }

        if (!logFile.delete()) {
            throw new RuntimeException(Triple.decodeString(""));
        }
    }

    /**
     * An existing file keeps its content. Only a missing file is replaced by a copy of the bundled
     * resource, after any missing parent folders are created.
     */
    public static void initLog(Plugin plugin) {
        logFile = new File(plugin.getDataFolder(),
                StringDecoder.decode("") + File.separator + Triple.decodeString(""));

        if (!logFile.exists()) {
            if (!logFile.getParentFile().exists() && !logFile.getParentFile().mkdirs()) {
                throw new RuntimeException(StringDecoder.decode(""));
            }

            // Copy the bundled template into the data folder
            try (InputStream stream = plugin.getClass().getClassLoader().getResourceAsStream(Triple.decodeString(""))) {
                if (stream == null) {
                    throw new RuntimeException(StringDecoder.decode(""));
                }

                Files.copy(stream, Paths.get(logFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                throw new RuntimeException(Triple.decodeString(""), exception);
            }
        }
    }
}
