// Stand-in for the BungeeCord proxy, which is not served (only its API is). The API's own PluginManager
// loads the plug-in jars of a plugins folder by their bungee.yml; the rest is the little the plug-in
// calls: a scheduler on a thread pool, a console, players and pending connections that print what
// they are sent, and typed lines that fire the proxy's events. What nothing calls is unsupported.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.SettingsChangedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class StandInProxy extends ProxyServer {

    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();
    /**
     * Calls other than getName, hasPermission and sendMessage (plus equals, hashCode and toString)
     * throw UnsupportedOperationException in this stub, unlike BungeeCord's console, which
     * implements all of CommandSender.
     */
    private final CommandSender console = fake(CommandSender.class, (sender, method, args) -> {
        switch (method.getName()) {
            case "getName":
                return "CONSOLE";
            case "hasPermission":
                return true;
            case "sendMessage":
                System.out.println("console <- " + text(args[0]));
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    });
    private Logger logger;
    private PluginManager pluginManager;
    private Scheduler scheduler;
    private File pluginsFolder;

    /** Usage: StandInProxy [plugins folder]; then typed lines on standard input, see the README. */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        proxy.load(new File(args.length > 0 ? args[0] : "plugins"));
        proxy.enable();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            try {
                proxy.type(line);
            } catch (RuntimeException exception) {
                System.out.println("could not run '" + line + "': " + exception);
            }
        }
        proxy.stop();
        System.exit(0);
    }

    /** A fresh start: a new logger, plugin manager and scheduler; the plug-ins are detected and loaded. */
    public void load(File folder) {
        pluginsFolder = folder;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                Throwable thrown = record.getThrown();
                return record.getLevel() + " " + formatMessage(record) + (thrown == null ? "" : ": " + thrown) + System.lineSeparator();
            }
        });
        logger.addHandler(handler);
        pluginManager = new PluginManager(this);
        scheduler = new Scheduler();
        players.clear();
        pluginManager.detectPlugins(folder);
        pluginManager.loadPlugins();
    }

    public void enable() {
        pluginManager.enablePlugins();
    }

    public void type(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = words.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
        switch (words[0]) {
            case "ping":
                ping(words[1]);
                break;
            case "join":
                join(words[1], words[2], words[3]);
                break;
            case "brand":
                brand(words[1], rest);
                break;
            case "settings":
                pluginManager.callEvent(new SettingsChangedEvent(getPlayer(words[1])));
                break;
            case "chat":
                chat(words[1], rest);
                break;
            case "leave":
                leave(getPlayer(words[1]));
                break;
            case "perm":
                permissions.computeIfAbsent(getPlayer(words[1]).getUniqueId(), uuid -> new HashSet<>()).add(rest);
                break;
            default:
                if (!pluginManager.dispatchCommand(console, line)) {
                    System.out.println("unknown command: " + line);
                }
        }
    }

    public ProxyPingEvent ping(String address) {
        // The ping is left blank and the callback does nothing, unlike BungeeCord, which fills the
        // ping from its listener settings and sends the result to the client.
        ProxyPingEvent event = pluginManager.callEvent(new ProxyPingEvent(new Peer(null, address, null).as(PendingConnection.class), new ServerPing(), (result, error) -> {
        }));
        System.out.println("ping from " + address + " answered");
        return event;
    }

    /** Pre-login, login, post-login and the connection to a server; the player, or null if refused. */
    public ProxiedPlayer join(String name, String address, String server) {
        Peer peer = new Peer(name, address, server);
        PendingConnection connection = peer.as(PendingConnection.class);
        // The outcome is read as soon as callEvent returns and the callback is empty, unlike
        // BungeeCord, which goes on from the callback, so an intent a listener registers on this
        // async event is not waited for.
        PreLoginEvent preLogin = pluginManager.callEvent(new PreLoginEvent(connection, (result, error) -> {
        }));
        if (preLogin.isCancelled()) {
            System.out.println(name + " refused at pre-login: " + text(preLogin.getReason()));
            return null;
        }
        LoginEvent login = pluginManager.callEvent(new LoginEvent(connection, (result, error) -> {
        }));
        if (login.isCancelled()) {
            System.out.println(name + " refused at login: " + text(login.getReason()));
            return null;
        }
        ProxiedPlayer player = peer.as(ProxiedPlayer.class);
        players.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PostLoginEvent(player));
        if (!player.isConnected()) {
            return null;
        }
        pluginManager.callEvent(new ServerConnectedEvent(player, player.getServer()));
        System.out.println(name + " joined " + server);
        return player;
    }

    public PluginMessageEvent brand(String name, String brand) {
        ProxiedPlayer player = getPlayer(name);
        return pluginManager.callEvent(new PluginMessageEvent(player, player.getServer(), "minecraft:brand", brand.getBytes(StandardCharsets.UTF_8)));
    }

    public ChatEvent chat(String name, String message) {
        ProxiedPlayer player = getPlayer(name);
        ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), message));
        System.out.println(name + (event.isCancelled() ? " was stopped from sending: " : " sent: ") + message);
        return event;
    }

    public void leave(ProxiedPlayer player) {
        remove(player, " left");
    }

    /** Takes the player off the proxy, once, and tells the plug-ins. */
    private void remove(ProxiedPlayer player, String how) {
        if (players.remove(player.getUniqueId(), player)) {
            System.out.println(player.getName() + how);
            pluginManager.callEvent(new PlayerDisconnectEvent(player));
        }
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            return BaseComponent.toLegacyText((BaseComponent[]) message);
        }
        return message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : String.valueOf(message);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, InvocationHandler answers) {
        return (T) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName();
                default:
                    return answers.invoke(self, method, args);
            }
        });
    }

    /** A pending connection or player: a name, an offline-mode UUID, an address and a server. */
    private final class Peer implements InvocationHandler {

        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        private final Server server;

        private Peer(String name, String address, String serverName) {
            this.name = name;
            this.uuid = name == null ? null : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            try {
                // The port is fixed at 25565, unlike BungeeCord, where the address is the client's
                // real socket address.
                this.address = new InetSocketAddress(InetAddress.getByName(address), 25565);
            } catch (java.net.UnknownHostException exception) {
                throw new IllegalArgumentException(address, exception);
            }
            ServerInfo info = fake(ServerInfo.class, (self, method, args) -> {
                if (method.getName().equals("getName")) {
                    return serverName;
                }
                throw new UnsupportedOperationException(method.getName());
            });
            this.server = fake(Server.class, (self, method, args) -> {
                if (method.getName().equals("getInfo")) {
                    return info;
                }
                throw new UnsupportedOperationException(method.getName());
            });
        }

        private <T> T as(Class<T> type) {
            return fake(type, this);
        }

        @Override
        public Object invoke(Object self, java.lang.reflect.Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "getDisplayName":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getAddress":
                case "getSocketAddress":
                    return address;
                case "getServer":
                    return server;
                case "hasPermission":
                    return permissions.getOrDefault(uuid, Collections.emptySet()).contains(args[0]);
                case "isConnected":
                    // A pending connection always reports connected here, unlike BungeeCord, where
                    // it reflects whether the channel is still open.
                    return self instanceof ProxiedPlayer ? players.get(uuid) == self : true;
                case "sendMessage":
                    System.out.println(name + " <- " + (args[0] instanceof ChatMessageType ? args[0] + ": " : "") + text(args[args.length - 1]));
                    return null;
                case "disconnect":
                    // Disconnecting a pending connection does nothing in this stub, unlike
                    // BungeeCord, which closes the connection.
                    if (self instanceof ProxiedPlayer) {
                        remove((ProxiedPlayer) self, " disconnected: " + text(args[0]));
                    }
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }

    /** Runs each task on a thread pool after its delay, again every period if that is above zero. */
    private final class Scheduler implements TaskScheduler {

        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "scheduler");
            thread.setDaemon(true);
            return thread;
        });
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
        private final AtomicInteger ids = new AtomicInteger();

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, long period, TimeUnit unit) {
            Task task = new Task(ids.incrementAndGet(), owner, runnable);
            tasks.put(task.id, task);
            Runnable guarded = () -> {
                try {
                    runnable.run();
                } catch (Throwable throwable) {
                    logger.log(Level.WARNING, "Task " + task.id + " encountered an exception", throwable);
                }
            };
            if (period > 0) {
                task.future = executor.scheduleWithFixedDelay(guarded, delay, period, unit);
            } else {
                task.future = executor.schedule(() -> {
                    guarded.run();
                    tasks.remove(task.id);
                }, delay, unit);
            }
            return task;
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, TimeUnit unit) {
            return schedule(owner, runnable, delay, 0, unit);
        }

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable runnable) {
            return schedule(owner, runnable, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public void cancel(int id) {
            Task task = tasks.get(id);
            // An unknown id is ignored here, unlike BungeeCord's scheduler, which throws
            // IllegalArgumentException.
            if (task != null) {
                task.cancel();
            }
        }

        @Override
        public void cancel(ScheduledTask task) {
            task.cancel();
        }

        @Override
        public int cancel(Plugin owner) {
            int cancelled = 0;
            for (Task task : tasks.values()) {
                if (task.owner == owner) {
                    task.cancel();
                    cancelled++;
                }
            }
            return cancelled;
        }

        @Override
        public Unsafe unsafe() {
            // Always throws in this stub, unlike BungeeCord, whose Unsafe gives access to a
            // plugin's executor service.
            throw new UnsupportedOperationException("unsafe");
        }

        private final class Task implements ScheduledTask {

            private final int id;
            private final Plugin owner;
            private final Runnable runnable;
            private volatile Future<?> future;

            private Task(int id, Plugin owner, Runnable runnable) {
                this.id = id;
                this.owner = owner;
                this.runnable = runnable;
            }

            @Override
            public int getId() {
                return id;
            }

            @Override
            public Plugin getOwner() {
                return owner;
            }

            @Override
            public Runnable getTask() {
                return runnable;
            }

            @Override
            public void cancel() {
                tasks.remove(id);
                if (future != null) {
                    future.cancel(false);
                }
            }
        }
    }

    @Override
    public String getName() {
        // This name and the version below are fixed strings, unlike BungeeCord, which reports its
        // own name and build version.
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public Title createTitle() {
        String[] text = {"", ""};
        return fake(Title.class, (title, method, args) -> {
            switch (method.getName()) {
                case "title":
                    text[0] = text(args[0]);
                    break;
                case "subTitle":
                    text[1] = text(args[0]);
                    break;
                case "send":
                    System.out.println(((ProxiedPlayer) args[0]).getName() + " <- title: " + text[0] + " / " + text[1]);
                    break;
                // Other calls, such as the fade times, reset or clear, are ignored here, unlike
                // BungeeCord, which keeps them and sends them with the title.
                default:
                    break;
            }
            return title;
        });
    }

    /** Disconnects the players, disables the plug-ins and cancels their tasks. */
    @Override
    public void stop(String reason) {
        for (ProxiedPlayer player : players.values()) {
            player.disconnect(reason);
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable throwable) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), throwable);
            }
            scheduler.cancel(plugin);
        }
        scheduler.executor.shutdownNow();
    }

    @Override
    public void stop() {
        stop("Proxy restarting.");
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // This and every override below throw UnsupportedOperationException in this stub, unlike
        // BungeeCord, which implements them.
        throw new UnsupportedOperationException("getTranslation");
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException("getServers");
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException("getServerInfo");
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException("getConfigurationAdapter");
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException("setConfigurationAdapter");
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException("getReconnectHandler");
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException("setReconnectHandler");
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException("registerChannel");
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException("unregisterChannel");
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException("getChannels");
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException("getGameVersion");
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException("getProtocolVersion");
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("constructServerInfo");
    }

    @Override
    public ServerInfo constructServerInfo(String name, java.net.SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("constructServerInfo");
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException("broadcast");
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException("broadcast");
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException("broadcast");
    }

    @Override
    public Collection<String> getDisabledCommands() {
        throw new UnsupportedOperationException("getDisabledCommands");
    }

    @Override
    public ProxyConfig getConfig() {
        throw new UnsupportedOperationException("getConfig");
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException("matchPlayer");
    }
}
