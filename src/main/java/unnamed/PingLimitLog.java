/*
 * Keeps a separate append-only log file under the plugin's data folder, writing each message in
 * lower case after a timestamp. initLogFile sets the static logFile and must run before any other
 * method. When the file is absent, it creates the parent folder and copies a bundled template.
 * reload removes the file and seeds a new copy, and log does nothing if the file is missing.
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

public final class PingLimitLog {

    private static File logFile;

    public static void reload() {
        deleteLogFile();
        initLogFile(BotSentryPlugin.getInstance());
    }

    public static void log(String message) {
        if (!logFile.exists()) {
            return;
        }
        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(Paths.get(logFile.toURI()), StandardOpenOption.APPEND)) {
            // toLowerCase without a Locale uses the default locale, so the output can differ
            // between systems, as with the Turkish dotted i.
            bufferedWriter.write(MessageTask.decode("") + DateFormatter.format2(System.currentTimeMillis()) + Triple.decodeString("") + message.toLowerCase() + MessageTask.decode(""));
            bufferedWriter.newLine();
        }
        catch (IOException exception) {
            throw new RuntimeException(Triple.decodeString(""), exception);
        }
    }

    private PingLimitLog() {
    }

    public static void deleteLogFile() {
        if (!logFile.exists()) {
            return;
        }
        // A failed delete throws instead of letting reload go on, where initLogFile would keep the
        // old file because it still exists.
        if (!logFile.delete()) {
            throw new RuntimeException(MessageTask.decode(""));
        }
    }

    public static void initLogFile(Plugin plugin) {
        logFile = new File(plugin.getDataFolder(), Triple.decodeString("") + File.separator + MessageTask.decode(""));
        if (logFile.exists()) {
            return;
        }
        // If mkdirs returns false while the folder is missing, creation failed, and the copy below
        // could not succeed.
        if (!logFile.getParentFile().exists()) {
            if (!logFile.getParentFile().mkdirs()) {
                throw new RuntimeException(Triple.decodeString(""));
            }
        }
        // The template is read from the plugin jar through its class loader, and a null stream
        // means the resource is absent.
        try (InputStream inputStream = plugin.getClass().getClassLoader().getResourceAsStream(MessageTask.decode(""))) {
            if (inputStream == null) {
                throw new RuntimeException(Triple.decodeString(""));
            }
            Files.copy(inputStream, Paths.get(logFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException exception) {
            throw new RuntimeException(MessageTask.decode(""), exception);
        }
    }

}
