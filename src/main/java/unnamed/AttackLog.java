/*
 * Keeps a single log file under the plugin's data folder, held in the shared static logFile.
 * createFile has to run before the other methods, because they all read logFile. reset and
 * deleteFile clear the file, and appendLine adds timestamped entries to it.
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

public final class AttackLog {

	private static File logFile;

	public static void createFile(Plugin plugin) {
		// The path is the plugin data folder, then a subdirectory, then a file name. If the file
		// already exists, nothing is copied, so its earlier entries are kept.
		logFile = new File(plugin.getDataFolder(), Triple.decodeString("") + File.separator + Triple.decodeString(""));
		if (logFile.exists()) {
			return;
		}
		// The parent directories are created on demand. The method fails if they are missing and
		// mkdirs cannot create them.
		if (!logFile.getParentFile().exists() && !logFile.getParentFile().mkdirs()) {
			throw new RuntimeException(Triple.decodeString(""));
		}
		// A new log starts as a copy of a resource bundled with the plugin. If that resource is
		// missing, the method throws.
		try (InputStream input = plugin.getClass().getClassLoader().getResourceAsStream(Triple.decodeString(""))) {
			if (input == null) {
				throw new RuntimeException(Triple.decodeString(""));
			}
			Files.copy(input, Paths.get(logFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException exception) {
			throw new RuntimeException(Triple.decodeString(""), exception);
		}
	}

	/**
	 * Deleting first is required. Otherwise createFile would see the existing file and keep its
	 * contents instead of restoring the bundled template.
	 */
	public static void reset() {
		deleteFile();
		createFile(BotSentryPlugin.getInstance());
	}

	public static void appendLine(String text) {
		// A missing file makes the entry drop silently. Opening with APPEND alone does not create
		// the file.
		if (!logFile.exists()) {
			return;
		}
		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(logFile.toURI()), StandardOpenOption.APPEND)) {
			// Each entry is the current time, formatted by DateFormatter, with fixed text pieces
			// around it and the text, followed by a line break.
			writer.write(Triple.decodeString("") + DateFormatter.format2(System.currentTimeMillis()) + Triple.decodeString("") + text + Triple.decodeString(""));
			writer.newLine();
		} catch (IOException exception) {
			throw new RuntimeException(Triple.decodeString(""), exception);
		}
	}

	public static void deleteFile() {
		if (!logFile.exists()) {
			return;
		}
		if (!logFile.delete()) {
			throw new RuntimeException(Triple.decodeString(""));
		}
	}

	private AttackLog() {}

}
