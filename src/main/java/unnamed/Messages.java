/*
 * Formats text through ChatFormatter and delivers it to senders or players as chat lines, titles
 * or action-bar text.
 */
package unnamed;

import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class Messages {

	public static void sendText(CommandSender sender, String text) {
		sender.sendMessage(ChatFormatter.toChat(text));
	}

	/**
	 * The fade and stay durations are handed to the proxy's title builder unchanged.
	 */
	public static void sendTitle(ProxiedPlayer player, String title, String subTitle, int fadeIn, int stay, int fadeOut) {
		ProxyServer.getInstance().createTitle()
				.title(ChatFormatter.toChat(title))
				.subTitle(ChatFormatter.toChat(subTitle))
				.fadeIn(fadeIn).stay(stay).fadeOut(fadeOut)
				.send(player);
	}

	public static void sendActionBar(ProxiedPlayer player, String text) {
		player.sendMessage(ChatMessageType.ACTION_BAR, ChatFormatter.toChat(text));
	}

	/**
	 * Each line goes out as its own chat message, in list order.
	 */
	public static void sendLines(CommandSender sender, List<String> lines) {
		for (String line : lines) {
			sendText(sender, line);
		}
	}

	/**
	 * Throws if called, so this holder of static helpers cannot be instantiated.
	 */
	private Messages() {
		throw new UnsupportedOperationException(PendingBlacklistTask.unscramble(""));
	}

}
