/*
 * Implements the plugin's administrative proxy command. execute matches the first argument,
 * ignoring case, against decoded subcommand names and picks one branch: help, stats, notification
 * toggle, blacklist, unblacklist, paged listing, clear, enable, disable or info. Each branch
 * checks its own permission nodes before acting and replies through Messages, filling placeholders
 * in MessageKeys texts with String.replace. Blacklist changes, enabling and dropping logs go
 * through BotSentryAPI. The notification opt-in edits PluginConfig.verifiedUuids, and clearing the
 * whitelist empties IpWhitelist.whitelist, both directly. The constructor is private, so register
 * is the only way the command is added to the proxy.
 */
package unnamed;

import dev.zalderel.bot_sentry.api.BotSentryAPI;
import dev.zalderel.bot_sentry.api.BotSentryCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

public final class AntiBotCommand extends Command {
    // Number of entries shown on one page of a list.
    private static final int PAGE_SIZE = 10;

    /**
     * The permission argument is null, so the proxy itself gates nothing. Every permission check
     * is made inside execute, per subcommand. One decoded alias is registered next to the decoded
     * name.
     */
    private AntiBotCommand() {
        super(StringDecoder.decodeString(""),
                null,
                new String[] { Triple.decodeString("") });
    }

    @Override
    public void execute(
            CommandSender sender,
            String[] args
    ) {
        // With no arguments, the help text is shown only to senders holding the help permission.
        // Everyone else gets the no-permission message.
        if (args.length == 0) {
            if (!(sender.hasPermission(StringDecoder.decodeString("")))) {
                Messages.sendText(sender, MessageKeys.noPermission);
                return;
            }
            Messages.sendText(sender, MessageKeys.helpMessage);
            return;
        }
        // This branch is selected by either of two decoded names and allowed by either of two
        // permissions. Each stats line gets the current blacklist and whitelist sizes substituted
        // in.
        if (args[0].equalsIgnoreCase(Triple.decodeString("")) ||
                args[0].equalsIgnoreCase(StringDecoder.decodeString(""))) {
            if (!(sender.hasPermission(Triple.decodeString(""))) &&
                    !(sender.hasPermission(StringDecoder.decodeString("")))) {
                Messages.sendText(sender, MessageKeys.noPermission);
                return;
            }
            for (final String line : MessageKeys.statsLines) {
                Messages.sendText(
                        sender,
                        line
                                .replace(
                                        Triple.decodeString(""),
                                        String.valueOf(IpBlacklist.blacklist.size())
                                )
                                .replace(
                                        StringDecoder.decodeString(""),
                                        String.valueOf(IpWhitelist.whitelist.size())
                                )
                );
            }
            return;
        }
        // The opt-in is stored by UUID, so a console sender is refused. AlertTask and
        // IpBlacklist.blacklist read that UUID set before sending any alert.
        if (args[0].equalsIgnoreCase(Triple.decodeString(""))) {
            if (!(sender instanceof ProxiedPlayer)) {
                Messages.sendText(sender, MessageKeys.playersOnly);
                return;
            }
            final ProxiedPlayer player = (ProxiedPlayer) sender;
            if (!(player.hasPermission(StringDecoder.decodeString(""))) &&
                    !(player.hasPermission(Triple.decodeString("")))) {
                Messages.sendText(player, MessageKeys.noPermission);
                return;
            }
            // With no on/off argument, the usage text goes to the action bar rather than chat, as
            // it also does for an unrecognised value.
            if (args.length < 2) {
                Messages.sendActionBar(player, MessageKeys.notificationsUsage);
                return;
            }
            if (args[1].equalsIgnoreCase(StringDecoder.decodeString(""))) {
                // The contains check stops one player's UUID being added a second time when they
                // run the enable form again.
                if (!(PluginConfig.verifiedUuids.contains(player.getUniqueId()))) {
                    PluginConfig.verifiedUuids.add(player.getUniqueId());
                }
                Messages.sendText(player, MessageKeys.notificationsEnabled);
                return;
            }
            if (args[1].equalsIgnoreCase(Triple.decodeString(""))) {
                // Removing a UUID that is not present leaves the collection unchanged, and the
                // disabled confirmation is still sent.
                PluginConfig.verifiedUuids.remove(player.getUniqueId());
                Messages.sendText(player, MessageKeys.notificationsDisabled);
                return;
            }
            Messages.sendActionBar(player, MessageKeys.notificationsUsage);
            return;
        }
        // The address in args[1] is used as given. It is first checked against
        // IpBlacklist.blacklist so duplicates get a message, and otherwise handed to
        // BotSentryAPI.blacklist tagged with the COMMAND check.
        if (args[0].equalsIgnoreCase(StringDecoder.decodeString("")) ||
                args[0].equalsIgnoreCase(Triple.decodeString(""))) {
            if (!(sender.hasPermission(StringDecoder.decodeString("")))) {
                Messages.sendText(sender, MessageKeys.noPermission);
                return;
            }
            if (args.length < 2) {
                Messages.sendText(sender, MessageKeys.blacklistUsage);
                return;
            }
            if (IpBlacklist.blacklist.contains(args[1])) {
                Messages.sendText(sender, MessageKeys.alreadyBlacklisted);
                return;
            }
            BotSentryAPI.blacklist(
                    args[1],
                    BotSentryCheck.COMMAND
            );
            Messages.sendText(
                    sender,
                    MessageKeys.blacklistedMessage.replace(
                            Triple.decodeString(""),
                            args[1]
                    )
            );
            return;
        }
        // This mirrors the blacklist branch. Addresses not currently listed are refused with a
        // message, and the rest are passed to BotSentryAPI.unblacklist.
        if (args[0].equalsIgnoreCase(StringDecoder.decodeString("")) ||
                args[0].equalsIgnoreCase(Triple.decodeString(""))) {
            if (!(sender.hasPermission(StringDecoder.decodeString("")))) {
                Messages.sendText(sender, MessageKeys.noPermission);
                return;
            }
            if (args.length < 2) {
                Messages.sendText(sender, MessageKeys.unblacklistUsage);
                return;
            }
            if (!(IpBlacklist.blacklist.contains(args[1]))) {
                Messages.sendText(sender, MessageKeys.notBlacklisted);
                return;
            }
            BotSentryAPI.unblacklist(args[1]);
            Messages.sendText(
                    sender,
                    MessageKeys.unblacklistedMessage.replace(
                            Triple.decodeString(""),
                            args[1]
                    )
            );
            return;
        }
        // Listing needs both a list type and a page number, so fewer than three arguments only
        // produces the usage text.
        if (args[0].equalsIgnoreCase(StringDecoder.decodeString(""))) {
            if (!(sender.hasPermission(Triple.decodeString(""))) &&
                    !(sender.hasPermission(StringDecoder.decodeString("")))) {
                Messages.sendText(sender, MessageKeys.noPermission);
                return;
            }
            if (args.length < 3) {
                Messages.sendText(sender, MessageKeys.listUsage);
                return;
            }
            if (args[1].equalsIgnoreCase(Triple.decodeString("")) ||
                    args[1].equalsIgnoreCase(StringDecoder.decodeString(""))) {
                // The list is copied so the indices used for paging refer to one fixed order while
                // the page is printed.
                final List<String> list = new ArrayList<>(IpBlacklist.blacklist);
                int page;
                int start;
                int end;
                try {
                    // Text that is not a number is refused here. Numbers outside the page range
                    // are refused further down.
                    page = Integer.parseInt(args[2]);
                }
                catch (final NumberFormatException exception) {
                    Messages.sendText(sender, MessageKeys.invalidPageNumber);
                    return;
                }
                // Worked example: 23 entries give ceil(2.3) = 3 pages. An empty list gives 0
                // pages, so every page number fails the range check and nothing is listed.
                final int pages = (int) Math.ceil((double) list.size() / (double) PAGE_SIZE);
                if (page < 1 ||
                        page > pages) {
                    Messages.sendText(sender, MessageKeys.blacklistListPageOutOfRange);
                    return;
                }
                // For page 3 of 23 entries, start is 20 and end is 30, clipped to 23, so entries
                // 21 to 23 are shown.
                start = (page - 1) * PAGE_SIZE;
                end = start + PAGE_SIZE;
                if (end >= list.size()) {
                    end = list.size();
                }
                for (final String header : MessageKeys.blacklistListHeader) {
                    Messages.sendText(
                            sender,
                            header
                                    .replace(
                                            Triple.decodeString(""),
                                            String.valueOf(list.size())
                                    )
                                    .replace(
                                            StringDecoder.decodeString(""),
                                            String.valueOf(page)
                                    )
                                    .replace(
                                            Triple.decodeString(""),
                                            String.valueOf(pages)
                                    )
                    );
                }
                // index + 1 gives one-based positions that continue across pages, so page 2 starts
                // at entry 11.
                IntStream
                        .range(start, end)
                        .boxed()
                        .forEach(index -> {
                            final String address = list.get(index);
                            Messages.sendText(
                                    sender,
                                    MessageKeys.blacklistListEntry
                                            .replace(
                                                    StringDecoder.decodeString(""),
                                                    String.valueOf(index + 1)
                                            )
                                            .replace(
                                                    Triple.decodeString(""),
                                                    address
                                            )
                            );
                        });
                for (final String footer : MessageKeys.blacklistListFooter) {
                    Messages.sendText(
                            sender,
                            footer
                                    .replace(
                                            StringDecoder.decodeString(""),
                                            String.valueOf(list.size())
                                    )
                                    .replace(
                                            Triple.decodeString(""),
                                            String.valueOf(page)
                                    )
                                    .replace(
                                            StringDecoder.decodeString(""),
                                            String.valueOf(pages)
                                    )
                    );
                }
                return;
            }
            if (args[1].equalsIgnoreCase(Triple.decodeString("")) ||
                    args[1].equalsIgnoreCase(StringDecoder.decodeString(""))) {
                // This is the whitelist counterpart of the branch above, with the same paging
                // arithmetic and the same empty-list behaviour, but its own message keys.
                final List<String> list = new ArrayList<>(IpWhitelist.whitelist);
                int page;
                int start;
                int end;
                try {
                    page = Integer.parseInt(args[2]);
                }
                catch (final NumberFormatException exception) {
                    Messages.sendText(sender, MessageKeys.invalidPageNumber);
                    return;
                }
                final int pages = (int) Math.ceil((double) list.size() / (double) PAGE_SIZE);
                if (page < 1 ||
                        page > pages) {
                    Messages.sendText(sender, MessageKeys.addressListPageOutOfRange);
                    return;
                }
                start = (page - 1) * PAGE_SIZE;
                end = start + PAGE_SIZE;
                if (end >= list.size()) {
                    end = list.size();
                }
                for (final String header : MessageKeys.addressListHeader) {
                    Messages.sendText(
                            sender,
                            header
                                    .replace(
                                            Triple.decodeString(""),
                                            String.valueOf(list.size())
                                    )
                                    .replace(
                                            StringDecoder.decodeString(""),
                                            String.valueOf(page)
                                    )
                                    .replace(
                                            Triple.decodeString(""),
                                            String.valueOf(pages)
                                    )
                    );
                }
                IntStream
                        .range(start, end)
                        .boxed()
                        .forEach(index -> {
                            final String address = list.get(index);
                            Messages.sendText(
                                    sender,
                                    MessageKeys.addressListEntry
                                            .replace(
                                                    StringDecoder.decodeString(""),
                                                    String.valueOf(index + 1)
                                            )
                                            .replace(
                                                    Triple.decodeString(""),
                                                    address
                                            )
                            );
                        });
                for (final String footer : MessageKeys.addressListFooter) {
                    Messages.sendText(
                            sender,
                            footer
                                    .replace(
                                            StringDecoder.decodeString(""),
                                            String.valueOf(list.size())
                                    )
                                    .replace(
                                            Triple.decodeString(""),
                                            String.valueOf(page)
                                    )
                                    .replace(
                                            StringDecoder.decodeString(""),
                                            String.valueOf(pages)
                                    )
                    );
                }
                return;
            }
            Messages.sendText(sender, MessageKeys.listUsage);
            return;
        }
        // Clearing takes a target in args[1] and is allowed by a single permission.
        if (args[0].equalsIgnoreCase(Triple.decodeString(""))) {
            if (!(sender.hasPermission(StringDecoder.decodeString("")))) {
                Messages.sendText(sender, MessageKeys.noPermission);
                return;
            }
            if (args.length < 2) {
                Messages.sendText(sender, MessageKeys.clearUsage);
                return;
            }
            if (args[1].equalsIgnoreCase(Triple.decodeString("")) ||
                    args[1].equalsIgnoreCase(StringDecoder.decodeString(""))) {
                // The confirmation is built before BotSentryAPI.unblacklistAll runs, so the count
                // it reports is the number of entries that were removed.
                Messages.sendText(
                        sender,
                        MessageKeys.blacklistCleared.replace(
                                Triple.decodeString(""),
                                String.valueOf(IpBlacklist.blacklist.size())
                        )
                );
                BotSentryAPI.unblacklistAll();
                return;
            }
            if (args[1]
                    .equalsIgnoreCase(StringDecoder.decodeString("")) ||
                    args[1]
                            .equalsIgnoreCase(Triple.decodeString(""))) {
                // As above, the size is read before clearing. Here the whitelist is emptied
                // directly instead of through BotSentryAPI.
                Messages.sendText(
                        sender,
                        MessageKeys.addressesCleared.replace(
                                StringDecoder.decodeString(""),
                                String.valueOf(IpWhitelist.whitelist.size())
                        )
                );
                IpWhitelist.whitelist.clear();
                return;
            }
            // Unlike every other subcommand match, this one uses equals, so it is case-sensitive.
            if (args[1].equals(Triple.decodeString(""))) {
                BotSentryAPI.dropAllLogs();
                Messages.sendText(sender, MessageKeys.logsDropped);
                return;
            }
            Messages.sendText(sender, MessageKeys.clearUsage);
            return;
        }
        if (args[0].equalsIgnoreCase(StringDecoder.decodeString(""))) {
            if (!(sender.hasPermission(Triple.decodeString("")))) {
                Messages.sendText(sender, MessageKeys.noPermission);
                return;
            }
            // When protection is already on, only a message is sent. Otherwise this branch sends
            // no reply of its own after calling BotSentryAPI.enableAntiBot.
            if (PluginConfig.enabled) {
                Messages.sendText(sender, MessageKeys.alreadyEnabled);
                return;
            }
            BotSentryAPI.enableAntiBot(false);
            return;
        }
        if (args[0].equalsIgnoreCase(StringDecoder.decodeString(""))) {
            if (!(sender.hasPermission(Triple.decodeString("")))) {
                Messages.sendText(sender, MessageKeys.noPermission);
                return;
            }
            // Disabling calls BotSentryAPI.disableAntiBot only when protection is on, and
            // otherwise reports that it is already disabled.
            if (PluginConfig.enabled) {
                BotSentryAPI.disableAntiBot(false);
                return;
            }
            Messages.sendText(sender, MessageKeys.alreadyDisabled);
            return;
        }
        if (args[0].equalsIgnoreCase(StringDecoder.decodeString(""))) {
            if (!(sender.hasPermission(Triple.decodeString("")))) {
                Messages.sendText(sender, MessageKeys.noPermission);
                return;
            }
            Messages.sendText(sender, MessageKeys.infoMessage);
            return;
        }
        // An unrecognised first argument falls back to the help text, behind the same permission
        // check as the no-argument case.
        if (!(sender.hasPermission(StringDecoder.decodeString("")))) {
            Messages.sendText(sender, MessageKeys.noPermission);
            return;
        }
        Messages.sendText(sender, MessageKeys.helpMessage);
    }

    public static void register(final Plugin plugin) {
        ProxyServer.getInstance().getPluginManager().registerCommand(plugin, new AntiBotCommand());
    }
}
