/*
 * Sets up each test. load copies standard output into a buffer, builds a plugins folder in a fresh
 * temporary directory from the jar named by the plugin.jar system property and a data file, and
 * has the shared proxy load it. The test may then change static fields before calling
 * PROXY.enable(), or start() runs both steps. Static helpers read and write the plug-in's public
 * static fields, build its enum constants and call BotSentryAPI methods by reflection. After each
 * test the proxy is stopped and System.out restored, and await polls a condition for up to 15
 * seconds.
 */
package dev.zalderel.bot_sentry;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

/**
 * Each test starts the stand-in proxy on a plugins folder holding the packaged jar and a data file. The
 * plug-in's classes come from the jar alone, so its state is reached through its own class loader.
 */
abstract class ProxyHarness {

    static final String CONFIG = "unnamed.PluginConfig";
    static final String MESSAGES = "unnamed.MessageKeys";
    static final StandInProxy PROXY = new StandInProxy();

    static {
        // Installed as the ProxyServer instance once, when the class is first used; every test
        // reuses it, and each load gives it a new plugin manager and scheduler.
        ProxyServer.setInstance(PROXY);
    }

    @TempDir
    Path folder;
    Path plugins;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PrintStream console = System.out;

    /** Loads the plug-in with the shipped data file; the test may set fields, then calls PROXY.enable(). */
    void load() throws IOException {
        // A relative path, resolved against the working directory, which holds the shipped data
        // file.
        load(new String(Files.readAllBytes(Paths.get("plugins/BotSentry")), StandardCharsets.UTF_8));
    }

    void load(String data) throws IOException {
        // Replaced before PROXY.load because the proxy's log handler takes System.out when load
        // builds it, so log lines reach the buffer as well as the real console.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                output.write(b);
                console.write(b);
            }
        }, true));
        plugins = Files.createDirectories(folder.resolve("plugins"));
        // Files.copy throws FileAlreadyExistsException if the jar is already there, so load can
        // run only once per test.
        Files.copy(Paths.get(System.getProperty("plugin.jar")), plugins.resolve("BotSentry.jar"));
        // Written before PROXY.load, so the file exists before the plug-in is loaded.
        writeDataFile(data);
        PROXY.load(plugins.toFile());
    }

    void start() throws IOException {
        load();
        PROXY.enable();
    }

    @AfterEach
    void stop() {
        PROXY.stop();
        System.setOut(console);
    }

    String output() {
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    String dataFile() throws IOException {
        return new String(Files.readAllBytes(plugins.resolve("BotSentry")), StandardCharsets.UTF_8);
    }

    void writeDataFile(String text) throws IOException {
        Files.write(plugins.resolve("BotSentry"), text.getBytes(StandardCharsets.UTF_8));
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        // Initialises the class in the plug-in's loader; if the plug-in did not load, getPlugin
        // gives null and this throws NullPointerException.
        return Class.forName(name, true, PROXY.getPluginManager().getPlugin("BotSentry").getClass().getClassLoader());
    }

    static Object get(String owner, String field) throws Exception {
        // getField finds only public fields, and the null receiver means the field must be static.
        return type(owner).getField(field).get(null);
    }

    static void set(String owner, String field, Object value) throws Exception {
        type(owner).getField(field).set(null, value);
    }

    static Object config(String field) throws Exception {
        return get(CONFIG, field);
    }

    static void configure(String field, Object value) throws Exception {
        set(CONFIG, field, value);
    }

    static List<?> blacklist() throws Exception {
        return (List<?>) get("unnamed.IpBlacklist", "blacklist");
    }

    static List<?> whitelist() throws Exception {
        return (List<?>) get("unnamed.IpWhitelist", "whitelist");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object constant(String type, String name) throws Exception {
        // type is relative to the api package: for example,
        // blacklist.BotSentryBlacklistDroppingMode resolves to
        // dev.zalderel.bot_sentry.api.blacklist.BotSentryBlacklistDroppingMode.
        return Enum.valueOf((Class) type("dev.zalderel.bot_sentry.api." + type), name);
    }

    /** Calls BotSentryAPI as another plug-in would. */
    static Object api(String method, Object... args) throws Exception {
        search:
        for (Method candidate : type("dev.zalderel.bot_sentry.api.BotSentryAPI").getMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) {
                continue;
            }
            for (int index = 0; index < args.length; index++) {
                Class<?> parameter = candidate.getParameterTypes()[index];
                // A primitive parameter accepts only a Boolean argument, and a reference parameter
                // only an instance of its type, so a null argument never matches; the first method
                // from getMethods that passes is invoked statically.
                if (parameter.isPrimitive() ? !(args[index] instanceof Boolean) : !parameter.isInstance(args[index])) {
                    continue search;
                }
            }
            return candidate.invoke(null, args);
        }
        throw new NoSuchMethodException(method);
    }

    /** Another plug-in that blacklists each connection once the plug-in's checks of one event passed it. */
    public static final class LateBlacklist implements Listener {

        private final Class<?> event;

        LateBlacklist(Class<?> event) {
            this.event = event;
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void onPreLogin(PreLoginEvent preLogin) throws Exception {
            blacklist(preLogin, preLogin.getConnection());
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void onLogin(LoginEvent login) throws Exception {
            blacklist(login, login.getConnection());
        }

        private void blacklist(Object fired, PendingConnection connection) throws Exception {
            if (event.isInstance(fired)) {
                api("blacklist", connection.getAddress().getAddress().getHostAddress(), constant("BotSentryCheck", "COMMAND"));
            }
        }
    }

    /** Polls the condition; one that reads a file the plug-in is rewriting just now is asked again. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each deadline test, polling every 20 ms until it holds
        // or 15 s have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    private static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (IOException exception) {
            return false;
        }
    }
}
