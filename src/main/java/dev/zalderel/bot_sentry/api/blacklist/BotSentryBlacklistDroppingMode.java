package dev.zalderel.bot_sentry.api.blacklist;

/**
 * Chooses when blacklisted addresses are dropped; get matches a constant's name ignoring case and
 * returns null when no name matches.
 */
public enum BotSentryBlacklistDroppingMode {
  TIME,
  AFTER_ATTACK;

  public static BotSentryBlacklistDroppingMode get(String name) {
    for (BotSentryBlacklistDroppingMode mode : values()) {
      if (mode.name().equalsIgnoreCase(name)) {
        return mode;
      }
    }
    return null;
  }
}
