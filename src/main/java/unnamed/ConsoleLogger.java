/*
 * Keeps a second text log file in the plugin's data folder, where AntiBotListener records each
 * step of its checks with a timestamp. As with BlockLog, initLog must run first, since logFile is
 * null until then. resetLog deletes the file and copies the bundled template back.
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

public final class ConsoleLogger {
    private static File logFile;

    private ConsoleLogger() {
    }

    /**
     * A missing file is not an error, but a file that exists and cannot be deleted throws.
     */
    public static void deleteLog() {
        if (!logFile.exists()) {
            return;
        }

        if (!logFile.delete()) {
            throw new RuntimeException(ChatStringDecoder.decode(""));
        }
    }

    public static void resetLog() {
        ConsoleLogger.deleteLog();
        ConsoleLogger.initLog(BotSentryPlugin.getInstance());
    }

    /**
     * Each message becomes one line: a prefix, the timestamp, a separator and the message. Calls
     * made after the file has been deleted are dropped silently.
     */
    public static void appendLog(String message) {
        if (!logFile.exists()) {
            return;
        }

        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(logFile.toURI()), StandardOpenOption.APPEND)) {
            writer.write(ChatStringDecoder.decode("") + DateFormatter.format2(System.currentTimeMillis()) + ChatStringDecoder.decode("") + message);
            writer.newLine();
        } catch (IOException exception) {
            throw new RuntimeException(ChatStringDecoder.decode(""), exception);
        }
    }

    /**
     * Creates the file only when it is absent, so content from earlier runs stays until resetLog
     * is called.
     */
    public static void initLog(Plugin plugin) {
        logFile = new File(plugin.getDataFolder(),
                ChatStringDecoder.decode("") + File.separator + ChatStringDecoder.decode(""));

        if (!logFile.exists()) {
            if (!logFile.getParentFile().exists() && !logFile.getParentFile().mkdirs()) {
                throw new RuntimeException(ChatStringDecoder.decode(""));
            }

            try (InputStream stream = plugin.getClass().getClassLoader().getResourceAsStream(ChatStringDecoder.decode(""))) {
                if (stream == null) {
                    throw new RuntimeException(ChatStringDecoder.decode(""));
                }

                Files.copy(stream, Paths.get(logFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                throw new RuntimeException(ChatStringDecoder.decode(""), exception);
            }
        }
    }
}
