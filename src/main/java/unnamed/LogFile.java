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

public final class LogFile {
    private static File dataFile;

    private LogFile() {
    }

    public static void init() {
        LogFile.deleteDataFile();
        LogFile.prepareDataFile(BotSentryPlugin.getInstance());
    }

    public static void writeLog(String title) {
        if (!LogFile.dataFile.exists()) {
            return;
        }
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(LogFile.dataFile.toURI()), StandardOpenOption.APPEND)) {
            writer.write(MessageTask.decode("") + DateFormatter.format2(System.currentTimeMillis()) + MessageTask.decode("") + title + MessageTask.decode(""));
            writer.newLine();
        } catch (IOException exception) {
            throw new RuntimeException(MessageTask.decode(""), exception);
        }
    }

    public static void deleteDataFile() {
        if (!LogFile.dataFile.exists()) {
            return;
        }
        if (!LogFile.dataFile.delete()) {
            throw new RuntimeException(MessageTask.decode(""));
        }
    }

    public static void prepareDataFile(Plugin plugin) {
        LogFile.dataFile = new File(plugin.getDataFolder(), MessageTask.decode("") + File.separator + MessageTask.decode(""));
        if (!LogFile.dataFile.exists()) {
            if (!LogFile.dataFile.getParentFile().exists() && !LogFile.dataFile.getParentFile().mkdirs()) {
                throw new RuntimeException(MessageTask.decode(""));
            }
            // Copies the bundled default resource into the data folder
            try (InputStream inputStream = plugin.getClass().getClassLoader().getResourceAsStream(MessageTask.decode(""))) {
                if (inputStream == null) {
                    throw new RuntimeException(MessageTask.decode(""));
                }
                Files.copy(inputStream, Paths.get(LogFile.dataFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                throw new RuntimeException(MessageTask.decode(""), exception);
            }
        }
    }
}
