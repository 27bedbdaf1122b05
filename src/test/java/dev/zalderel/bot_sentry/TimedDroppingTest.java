/*
 * Checks the timed dropping tasks: fields are set between load and enable, so the tasks the
 * plug-in schedules at enable use a zero interval or period, and each test waits until the
 * blacklist empties or the data file's text changes.
 */
package dev.zalderel.bot_sentry;

import org.junit.jupiter.api.Test;

class TimedDroppingTest extends ProxyHarness {

    @Test
    void unblacklistTaskEmptiesTheBlacklist() throws Exception {
        load();
        configure("blacklistDroppingEnabled", true);
        configure("blacklistDroppingMode", constant("blacklist.BotSentryBlacklistDroppingMode", "TIME"));
        configure("unblacklistInterval", 0L);
        api("blacklist", "127.0.0.9", constant("BotSentryCheck", "COMMAND"));
        PROXY.enable();

        await("the blacklist is empty", () -> blacklist().isEmpty());
    }

    @Test
    void logDropTaskDropsTheLogs() throws Exception {
        load();
        configure("logsEnabled", true);
        configure("logsDroppingMode", constant("logs.BotSentryLogsDroppingMode", "TIME"));
        configure("logDropPeriod", 0L);
        writeDataFile("logged");
        PROXY.enable();

        await("the logs are reset", () -> !dataFile().equals("logged"));
    }
}
