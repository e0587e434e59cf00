package me.fennoto.justpolls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/** The stand-in server started in-process with JustPolls from the test class path, as the host joins it. */
final class TestServer implements AutoCloseable {
    final Path data;
    final StandInServer server;
    private int mark;

    /** Starts with the bundled config.yml, the given path/value pairs set. */
    static TestServer start(Path folder, Object... settings) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.load(new InputStreamReader(TestServer.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        config.set("update-check", false);
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(folder.resolve("plugins/JustPolls/config.yml").toFile());
        return new TestServer(folder);
    }

    /** Starts on whatever the folder holds, and waits until the database is open. */
    TestServer(Path folder) throws Exception {
        data = folder.resolve("plugins/JustPolls");
        server = StandInServer.start(folder, getClass().getClassLoader());
        for (int i = 0; i < 200 && plugin().context() == null; i++) Thread.sleep(50);
        if (plugin().context() == null) fail("not started: " + server.output());
    }

    JustPolls plugin() {
        return (JustPolls) server.plugin();
    }

    Context ctx() {
        return plugin().context();
    }

    /** Runs console lines; await and absent look at what is printed from here on. */
    TestServer run(String... lines) {
        mark = server.output().size();
        for (String line : lines) server.command(line);
        return this;
    }

    private List<String> since() {
        synchronized (server.output()) {
            return List.copyOf(server.output().subList(mark, server.output().size()));
        }
    }

    private String find(String... fragments) {
        for (String line : since()) if (List.of(fragments).stream().allMatch(line::contains)) return line;
        return null;
    }

    /** The first line since the last run that contains every fragment, waiting up to 10 s. */
    String await(String... fragments) throws InterruptedException {
        for (int i = 0; i < 200 && find(fragments) == null; i++) Thread.sleep(50);
        String found = find(fragments);
        return found != null ? found : fail("no line with " + List.of(fragments) + " in " + since());
    }

    /** Runs the line until it prints a line with every fragment, for work that lands off the main thread. */
    String retry(String line, String... fragments) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            run(line);
            Thread.sleep(250);
            if (find(fragments) != null) break;
        }
        return await(fragments);
    }

    void absent(String fragment) {
        assertFalse(since().stream().anyMatch(l -> l.contains(fragment)), fragment + " in " + since());
    }

    @Override
    public void close() {
        server.stop();
    }
}
