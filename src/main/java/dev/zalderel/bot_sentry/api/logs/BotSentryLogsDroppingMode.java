package dev.zalderel.bot_sentry.api.logs;

/**
 * Chooses when logs are dropped, by time or after an attack; get matches ignoring case and returns
 * null for unknown names.
 */
public enum BotSentryLogsDroppingMode {
  TIME,
  AFTER_ATTACK;

  public static BotSentryLogsDroppingMode get(String name) {
    for (BotSentryLogsDroppingMode mode : values()) {
      if (mode.name().equalsIgnoreCase(name)) {
        return mode;
      }
    }
    return null;
  }
}
