package dev.zalderel.bot_sentry.api;

/**
 * Names the check that caused a blacklisting; getName returns the constant's own name.
 */
public enum BotSentryCheck {
  COMMAND,
  STRANGE_PLAYER,
  FAST_CONNECTION,
  ALREADY_CONNECTED,
  CONNECTION_SPOOF,
  PING_LIMIT,
  SAME_PLAYER;

  public String getName() {
    return name();
  }
}
