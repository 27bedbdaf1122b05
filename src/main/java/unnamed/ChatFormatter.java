/*
 * Turns text with '&' colour codes into BungeeCord chat components, used for kick and cancel
 * reasons.
 */
package unnamed;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

public final class ChatFormatter {
    public static BaseComponent[] toChat(String text) {
        return TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', text));
    }

    /**
     * Throws even when called by reflection, so no instance can exist.
     */
    private ChatFormatter() {
        throw new UnsupportedOperationException(ChatStringDecoder.decode(""));
    }
}
