package dev.zalderel.bot_sentry.api.blacklist;

/**
 * A setting parsed by get, which matches names ignoring case, so "file" gives FILE, and returns
 * null for an unknown name.
 */
public enum BotSentryBlacklistingMode {
  BOTH,
  FILE;

  public static BotSentryBlacklistingMode get(String name) {
    for (BotSentryBlacklistingMode mode : values()) {
      if (mode.name().equalsIgnoreCase(name)) {
        return mode;
      }
    }
    return null;
  }
}
