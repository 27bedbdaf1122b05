/*
 * Keeps one append-only log file in the plugin's data folder. initLogFile resolves the file and,
 * if it is absent, copies a bundled resource into place; log appends one timestamped line; reload
 * deletes the file and recreates it. The static file reference is set only by initLogFile, so
 * initLogFile must run before log or deleteLogFile. Every I/O failure is rethrown as an unchecked
 * exception.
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

public final class ConnectionSpoofLog {
    private static File logFile;

    private ConnectionSpoofLog() {
    }

    public static void reload() {
        ConnectionSpoofLog.deleteLogFile();
        ConnectionSpoofLog.initLogFile(BotSentryPlugin.getInstance());
    }

    public static void log(String title) {
        // A missing file means the line is dropped; the file is not created here.
        if (!ConnectionSpoofLog.logFile.exists()) {
            return;
        }
        // APPEND is given without CREATE, so each line goes to the end of a file that must already
        // exist.
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(ConnectionSpoofLog.logFile.toURI()), StandardOpenOption.APPEND)) {
            writer.write(MessageTask.decode("") + DateFormatter.format2(System.currentTimeMillis()) + MessageTask.decode("") + title + MessageTask.decode(""));
            writer.newLine();
        } catch (IOException exception) {
            throw new RuntimeException(MessageTask.decode(""), exception);
        }
    }

    public static void deleteLogFile() {
        if (!ConnectionSpoofLog.logFile.exists()) {
            return;
        }
        // A failed delete throws, so reload stops before it reaches initLogFile.
        if (!ConnectionSpoofLog.logFile.delete()) {
            throw new RuntimeException(MessageTask.decode(""));
        }
    }

    public static void initLogFile(Plugin plugin) {
        ConnectionSpoofLog.logFile = new File(plugin.getDataFolder(), MessageTask.decode("") + File.separator + MessageTask.decode(""));
        if (!ConnectionSpoofLog.logFile.exists()) {
            // Creates the parent directories first, because Files.copy does not create them.
            if (!ConnectionSpoofLog.logFile.getParentFile().exists() && !ConnectionSpoofLog.logFile.getParentFile().mkdirs()) {
                throw new RuntimeException(MessageTask.decode(""));
            }
            // Copies the bundled default resource into the data folder
            try (InputStream inputStream = plugin.getClass().getClassLoader().getResourceAsStream(MessageTask.decode(""))) {
                if (inputStream == null) {
                    throw new RuntimeException(MessageTask.decode(""));
                }
                Files.copy(inputStream, Paths.get(ConnectionSpoofLog.logFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                throw new RuntimeException(MessageTask.decode(""), exception);
            }
        }
    }
}
