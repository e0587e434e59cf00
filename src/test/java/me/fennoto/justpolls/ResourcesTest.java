/*
 * Checks that every message key written as a literal in the main sources exists in each bundled
 * locale file, as a string or a list, and that the entries shown in blocks are lists. A second
 * test starts a server in Czech and expects Czech text with no missing-key warning.
 */
package me.fennoto.justpolls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import me.fennoto.justpolls.config.Messages;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled message files hold every key the code asks for, and the chosen locale is used. */
class ResourcesTest {
    /**
     * A quoted string made of one of these top-level sections, a dot, then lowercase letters,
     * digits, dots or dashes; "\"gui.confirm.end\"" yields gui.confirm.end.
     */
    private static final Pattern KEY = Pattern.compile(
            "\"((?:prefix|error|poll|command|autoopen|create|manage|vote|gui|announce|webhook|update)\\.[a-z0-9.-]*)\"");

    @Test
    void everyLocaleHasEveryKeyTheCodeAsksFor() throws Exception {
        // Seeded with keys the scan would not find; bare prefix, for one, has no dot, so KEY
        // cannot match it.
        TreeSet<String> keys = new TreeSet<>(List.of("prefix", "poll.status.scheduled", "poll.status.active",
                "poll.status.ended", "poll.status.cancelled", "gui.confirm.end", "gui.confirm.cancel", "gui.confirm.delete"));
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            // Settings.java reads config.yml keys, not messages.
            for (Path file : files.filter(f -> f.toString().endsWith(".java") && !f.endsWith("Settings.java")).toList()) {
                Matcher m = KEY.matcher(Files.readString(file));
                while (m.find()) if (!m.group(1).endsWith(".")) keys.add(m.group(1));
            }
        }
        // Guards against a scan that silently finds too few keys, such as a wrong source path.
        assertTrue(keys.size() > 140, keys.toString());
        for (String locale : Messages.BUNDLED_LOCALES) {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(new InputStreamReader(getClass().getResourceAsStream("/messages_" + locale + ".yml"), StandardCharsets.UTF_8));
            List<String> missing = new ArrayList<>();
            // A key counts as present if it holds a string or a list.
            for (String key : keys) if (!yaml.isString(key) && !yaml.isList(key)) missing.add(key);
            assertEquals(List.of(), missing, locale);
            // These messages print as several lines, so a single string is not accepted.
            for (String list : List.of("command.info", "command.info-admin", "announce.started", "announce.ended", "gui.admin.info"))
                assertTrue(yaml.isList(list), locale + " " + list);
        }
    }

    @Test
    void czechLocaleIsUsed(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, "locale", "cs")) {
            // The Czech prefix and Czech text show that the cs file was loaded.
            s.run("justpolls list").await("[Ankety] Teď neprobíhá žádná anketa");
            // No key may fall back to the missing-key notice.
            s.absent("Missing message key");
        }
    }
}
