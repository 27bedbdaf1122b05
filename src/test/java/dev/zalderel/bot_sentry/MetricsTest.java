/*
 * Checks that with metrics on, the charts report the list sizes: two blacklisted addresses and one
 * whitelisted address, added before enable, appear as 2 and 1 in the log.
 */
package dev.zalderel.bot_sentry;

import org.junit.jupiter.api.Test;

class MetricsTest extends ProxyHarness {

    @Test
    void chartsReportTheSizesOfBothLists() throws Exception {
        load();
        configure("metricsEnabled", true);
        api("blacklist", "127.0.0.2", constant("BotSentryCheck", "COMMAND"));
        api("blacklist", "127.0.0.3", constant("BotSentryCheck", "COMMAND"));
        api("whitelist", "127.0.0.4");
        PROXY.enable();

        await("both charts are read", () -> output().contains("INFO [BotSentry] : 2") && output().contains("INFO [BotSentry] : 1"));
    }
}
