// The stand-in server: a plain console program that loads the plug-in as Paper does, runs its
// schedulers at 20 ticks a second, and lets a person act as the console and as players.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.Dependency;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, GlobalRegionScheduler, AsyncScheduler, BukkitScheduler {

    /** A task on the main thread; with an owner it follows that player and retires when the player leaves. */
    final class Task implements ScheduledTask, BukkitTask {
        final Consumer<ScheduledTask> body;
        final @Nullable StandInPlayer owner;
        final @Nullable Runnable retired;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Consumer<ScheduledTask> body, @Nullable StandInPlayer owner, @Nullable Runnable retired, long delay, long period) {
            this.body = body;
            this.owner = owner;
            this.retired = retired;
            this.period = period;
            // Delays below one tick are raised to one here, where Paper's global region scheduler
            // rejects them with an IllegalArgumentException.
            this.due = tick + Math.max(1, delay);
            tasks.add(this);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final Path folder;
    private final Map<String, Object> description;
    final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    /** Each player's persistent data, kept across quit and join for as long as the server runs. */
    final Map<UUID, PersistentDataContainer> playerData = new ConcurrentHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Async");
        t.setDaemon(true);
        return t;
    });
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final CommandSender console = new Console();
    private final Thread main = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;
    private JavaPlugin plugin;

    private StandInServer(Path folder, Map<String, Object> description) {
        this.folder = folder;
        this.description = description;
    }

    /**
     * Creates the plug-in's main class from {@code loader} (the jar's loader, or a test's class
     * path), enables it on the main thread and registers its commands.
     */
    public static StandInServer start(Path folder, ClassLoader loader) throws Exception {
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("paper-plugin.yml"));
        StandInServer server = new StandInServer(folder, yml);
        Bukkit.setServer(server);
        String name = (String) yml.get("name");
        Logger log = Logger.getLogger(name);
        log.setUseParentHandlers(false);
        for (Handler old : log.getHandlers()) log.removeHandler(old);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                server.print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()
                        + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server.plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        server.plugin.init(server, new PluginMeta(name, String.valueOf(yml.get("version"))),
                folder.resolve("plugins").resolve(name).toFile(), log);
        server.main.start();
        server.onMain(() -> {
            server.print("[INFO] Enabling " + name + " v" + yml.get("version"));
            server.plugin.setEnabled(true);
            server.plugin.onEnable();
            Commands registrar = (node, text, aliases) -> {
                // Only the literal and its aliases are registered. Paper also registers each one
                // prefixed with the plug-in's name and a colon.
                Set<String> labels = new LinkedHashSet<>();
                labels.add(node.getLiteral());
                labels.addAll(aliases);
                labels.forEach(label -> server.dispatcher.register(label, node));
                return labels;
            };
            server.plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> registrar);
        });
        return server;
    }

    /** {@code java -jar paper-stand-in.jar plugins-jar}: loads the plug-in and reads console lines. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-stand-in.jar <plug-in jar>");
            System.exit(2);
        }
        URL jar = Path.of(args[0]).toUri().toURL();
        ClassLoader parent = StandInServer.class.getClassLoader();
        List<URL> classPath = new ArrayList<>(List.of(jar));
        try (URLClassLoader boot = new URLClassLoader(new URL[]{jar}, parent)) {
            Map<String, Object> yml = new Yaml().load(boot.getResourceAsStream("paper-plugin.yml"));
            if (yml.get("loader") != null) {
                List<MavenLibraryResolver> libraries = new ArrayList<>();
                PluginLoader loader = (PluginLoader) boot.loadClass((String) yml.get("loader")).getConstructor().newInstance();
                loader.classloader(new PluginClasspathBuilder() {
                    @Override
                    public PluginClasspathBuilder addLibrary(MavenLibraryResolver library) {
                        libraries.add(library);
                        return this;
                    }
                });
                for (MavenLibraryResolver library : libraries)
                    for (Dependency dependency : library.dependencies()) classPath.add(resolve(dependency.getArtifact()));
            }
        }
        StandInServer server = start(Path.of("").toAbsolutePath(), new URLClassLoader(classPath.toArray(URL[]::new), parent));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (line.startsWith("wait ")) Thread.sleep((long) (Double.parseDouble(line.substring(5).strip()) * 1000));
            else server.command(line);
        }
        server.stop();
        System.exit(0);
    }

    /** The library's jar in the local Maven repository, where the plug-in's build put it. */
    private static URL resolve(Artifact a) throws Exception {
        Path repo = Path.of(System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"));
        String file = a.getArtifactId() + "-" + a.getVersion() + (a.getClassifier().isEmpty() ? "" : "-" + a.getClassifier())
                + "." + a.getExtension();
        Path path = repo.resolve(a.getGroupId().replace('.', '/')).resolve(a.getArtifactId()).resolve(a.getVersion()).resolve(file);
        if (!Files.isRegularFile(path)) {
            System.err.println("Cannot load the plug-in: library " + a + " is not in " + repo
                    + " (build the plug-in with Maven first, which fetches it)");
            System.exit(1);
        }
        return path.toUri().toURL();
    }

    // ---- console ----------------------------------------------------------------------------

    /** Runs one console line on the main thread and returns when it is done. */
    public void command(String line) {
        onMain(() -> handle(line));
    }

    private void handle(String raw) {
        String line = raw.strip();
        String[] w = line.split(" +", 4);
        StandInPlayer p = w.length > 1 ? players.get(w[1].toLowerCase(Locale.ROOT)) : null;
        switch (w[0]) {
            case "" -> {
            }
            case "join" -> {
                if (p != null) return;
                StandInPlayer joined = new StandInPlayer(this, w[1], w.length > 2 && w[2].equals("op"));
                players.put(w[1].toLowerCase(Locale.ROOT), joined);
                print(w[1] + " joined the game");
                callEvent(new PlayerJoinEvent(joined));
            }
            case "quit", "op", "deop", "perm", "as", "input", "click", "close" -> {
                if (p == null) {
                    print("No player " + (w.length > 1 ? w[1] : "") + " is online");
                    return;
                }
                String[] rest = line.split(" +", 3);
                switch (w[0]) {
                    case "quit" -> {
                        players.remove(w[1].toLowerCase(Locale.ROOT));
                        p.online = false;
                        print(p.getName() + " left the game");
                        callEvent(new PlayerQuitEvent(p));
                    }
                    case "op", "deop" -> p.op = w[0].equals("op");
                    case "perm" -> p.permissions.put(w[2], Boolean.parseBoolean(w[3]));
                    case "as" -> run(p, rest.length > 2 ? rest[2] : "");
                    case "input" -> p.input(w[2], w.length > 3 ? w[3] : "");
                    case "click" -> p.click(Integer.parseInt(w[2]));
                    default -> p.closeDialog();
                }
            }
            case "tab" -> {
                CommandSender sender = w[1].equalsIgnoreCase("console") ? console : p;
                if (sender != null) print("Suggestions: " + dispatcher.suggest(raw.stripLeading().split(" +", 3)[2].replaceFirst("^/", ""), () -> sender));
            }
            default -> run(console, line);
        }
    }

    /** Runs a command line as {@code sender}; errors are told to the sender as a client would show them. */
    private void run(CommandSender sender, String commandLine) {
        String line = commandLine.replaceFirst("^/", "");
        String label = line.split(" ", 2)[0];
        if (!dispatcher.has(label)) {
            sender.sendMessage(Component.text("Unknown command: " + label));
            return;
        }
        try {
            dispatcher.execute(line, () -> sender);
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage()));
        }
    }

    /** Prints a line of what the console or a client would show, and keeps it for tests. */
    void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Everything printed so far. */
    public List<String> output() {
        return output;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Disables the plug-in and stops the threads. */
    public void stop() {
        if (!running) return;
        onMain(() -> disablePlugin(plugin));
        running = false;
        try {
            main.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
    }

    // ---- main thread ------------------------------------------------------------------------

    private void loop() {
        while (running) {
            long started = System.nanoTime();
            tick++;
            for (Task t : tasks) {
                if (t.cancelled) tasks.remove(t);
                else if (t.due > tick) continue;
                else if (t.owner != null && !t.owner.online) {
                    tasks.remove(t);
                    if (t.retired != null) guard(t.retired);
                } else {
                    if (t.period > 0) t.due = tick + t.period;
                    else tasks.remove(t);
                    guard(() -> t.body.accept(t));
                }
            }
            long left = 50 - (System.nanoTime() - started) / 1_000_000;
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void guard(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            print("[SEVERE] A task threw " + e);
            e.printStackTrace();
        }
    }

    /** Runs {@code work} on the main thread, now when called there, and waits for it. */
    private void onMain(Runnable work) {
        if (Thread.currentThread() == main) {
            guard(work);
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        new Task(t -> {
            guard(work);
            done.complete(null);
        }, null, null, 0, 0);
        done.join();
    }

    Task entityTask(StandInPlayer owner, Consumer<ScheduledTask> body, @Nullable Runnable retired) {
        return new Task(body, owner, retired, 1, 0);
    }

    @Override
    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task) {
        return new Task(task, null, null, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return new Task(task, null, null, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // A period below one tick becomes one here, where Paper's global region scheduler throws
        // an IllegalArgumentException for a period or initial delay below one.
        return new Task(task, null, null, initialDelayTicks, Math.max(1, periodTicks));
    }

    // ---- async ------------------------------------------------------------------------------

    @Override
    public ScheduledTask runNow(JavaPlugin plugin, Consumer<ScheduledTask> task) {
        // The body gets a handle whose cancel does nothing rather than the task itself, as Paper
        // gives it, so the body cannot stop its own task.
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> guard(() -> task.accept(() -> { })), async);
        return () -> future.cancel(false);
    }

    @Override
    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        ScheduledTask[] handle = new ScheduledTask[1];
        var future = async.scheduleAtFixedRate(() -> guard(() -> task.accept(handle[0])), initialDelay, period, unit);
        handle[0] = () -> future.cancel(false);
        return handle[0];
    }

    // ---- server -----------------------------------------------------------------------------

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found, while Bukkit also registers non-public @EventHandler
        // methods declared by the listener's class.
        for (Method m : listener.getClass().getMethods())
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(Map.entry(listener, m));
    }

    /** Hands {@code event} to every listener method that takes its type. */
    void callEvent(Object event) {
        // Handlers run in registration order, where Bukkit orders them by their priority.
        for (Map.Entry<Listener, Method> h : handlers) {
            if (!h.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.getValue().invoke(h.getKey(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
            }
        }
    }

    @Override
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.setEnabled(false);
        print("[INFO] Disabling " + plugin.getPluginMeta().getName());
        plugin.onDisable();
        handlers.clear();
        tasks.forEach(Task::cancel);
    }

    @Override
    public String getMinecraftVersion() {
        // A fixed version, where a real server reports the Minecraft version it runs.
        return "1.21.8";
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + getMinecraftVersion() + ")";
    }

    /** Players get offline-mode ids. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return new Task(t -> task.run(), null, null, 1, 0);
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return this;
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        // The name's case must match here, while Bukkit's getPlayerExact ignores case.
        return p != null && p.getName().equals(name) ? p : null;
    }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /** A command this server does not know, such as a reward command, is printed as it would run. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Every line counts as handled here, where Bukkit's dispatchCommand tells the sender of an
        // unknown command and returns false.
        if (dispatcher.has(commandLine.split(" ", 2)[0])) run(sender, commandLine);
        else print("[server] " + sender.getName() + " ran: " + commandLine);
        return true;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    /** paper-plugin.yml's default for a declared permission (true, false, op, not op); undeclared ones are for operators. */
    boolean permitted(String node, boolean op) {
        Object declared = description.get("permissions") instanceof Map<?, ?> all && all.get(node) instanceof Map<?, ?> perm
                ? perm.get("default") : "op";
        // Only true, false and not op are read, in any letter case. Bukkit also takes other
        // spellings such as !op or notop, and those count as op here.
        return switch (String.valueOf(declared).toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** The console: every permission, output printed plainly. */
    private final class Console implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every check passes here. Bukkit's console is an operator, so a permission whose
            // default is false stays denied to it.
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    }
}
