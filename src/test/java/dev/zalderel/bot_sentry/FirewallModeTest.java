/*
 * Checks the BOTH blacklisting mode. There, each blacklist and unblacklist queues an entry in
 * pendingBlacklistAddresses or pendingAddresses, and each queued entry is then run as a command. A
 * shell script that appends a line to a runs file is queued as the address, so runs() counts each
 * execution. The second test runs the plugin's shutdown hook by hand and checks that it empties
 * the queue and saves the lists.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FirewallModeTest extends ProxyHarness {

    /** The queued address is the whole firewall command (see the README): a script that counts its runs. */
    private Path script() throws Exception {
        // Writes the script into the test folder and marks it executable so the queue can run it.
        Path script = folder.resolve("firewall");
        Files.write(script, ("#!/bin/sh\necho ran >> " + folder.resolve("runs") + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(script.toFile().setExecutable(true));
        return script;
    }

    private long runs() throws Exception {
        Path runs = folder.resolve("runs");
        // No runs file means the script has not run, so the count is 0.
        return Files.exists(runs) ? Files.readAllLines(runs).size() : 0;
    }

    @Test
    void queuedCommandsRunOrFailAndLeaveTheQueues() throws Exception {
        load();
        configure("blacklistingMode", constant("blacklist.BotSentryBlacklistingMode", "BOTH"));
        PROXY.enable();
        String script = script().toString();
        api("blacklist", script, constant("BotSentryCheck", "COMMAND"));
        api("blacklist", "127.0.0.9", constant("BotSentryCheck", "COMMAND"));
        api("unblacklistAll");
        // Two blacklists and then unblacklistAll leave two entries in each queue, one per address.
        assertEquals(2, ((Collection<?>) config("pendingBlacklistAddresses")).size());
        assertEquals(2, ((Collection<?>) config("pendingAddresses")).size());

        await("both queues are run", () -> ((Collection<?>) config("pendingBlacklistAddresses")).isEmpty() && ((Collection<?>) config("pendingAddresses")).isEmpty());
        await("the script ran once for each queue", () -> runs() == 2);
    }

    @SuppressWarnings("unchecked")
    @Test
    void shutdownHookRunsWhatIsLeftAndSavesTheLists() throws Exception {
        Field field = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        field.setAccessible(true);
        // Snapshots the JVM's registered shutdown hooks, so the plugin's new hook can be found by
        // difference after enable.
        Set<Thread> before = new HashSet<>(((Map<Thread, Thread>) field.get(null)).keySet());
        load();
        configure("blacklistingMode", constant("blacklist.BotSentryBlacklistingMode", "BOTH"));
        PROXY.enable();
        Set<Thread> hooks = new HashSet<>(((Map<Thread, Thread>) field.get(null)).keySet());
        hooks.removeAll(before);
        Thread hook = hooks.iterator().next();
        // The hook is unregistered so the JVM will not run it again at exit; the test runs it by
        // hand.
        Runtime.getRuntime().removeShutdownHook(hook);
        Thread.sleep(500);
        String script = script().toString();
        api("blacklist", script, constant("BotSentryCheck", "COMMAND"));
        writeDataFile("logged");

        hook.run();
        assertTrue(((Collection<?>) config("pendingBlacklistAddresses")).isEmpty());
        await("the script ran", () -> runs() == 1);
        // The data file ends with the whitelist's save, written after the blacklist's, so the text
        // written above is gone.
        assertEquals("? ''\n: []\n", dataFile(), "the whitelist's save comes last");
    }
}
