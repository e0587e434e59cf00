// Stand-in for Bukkit's YamlConfiguration: YAML through SnakeYAML, keeping key order and comments.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /** Builds plain values from nodes; timestamps stay text, so "2026-12-24 18:00:00" reads back as written. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.TIMESTAMP, yamlConstructors.get(Tag.STR));
        }

        Object build(Node node) {
            return constructObject(node);
        }
    }

    private final MemorySection defaults = new MemorySection();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** The file's content; a missing file gives an empty configuration, an unreadable one too, after a message. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** A value read where the path is not set; written into the file when options().copyDefaults(true). */
    public void addDefault(String path, Object value) {
        defaults.set(path, value);
    }

    /** Set in this configuration itself, not only among its defaults. */
    public boolean isSet(String path) {
        return contains(path);
    }

    @Override
    public Object get(String path) {
        Object value = super.get(path);
        return value != null ? value : defaults.get(path);
    }

    @Override
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        for (String key : getKeys(false)) set(key, null);
        try {
            Node root = new Yaml(options).compose(reader);
            if (root == null) return;
            if (!(root instanceof MappingNode map)) throw new InvalidConfigurationException("Top level is not a map", null);
            read(this, map, new Values(options));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private static void read(ConfigurationSection section, MappingNode map, Values values)
            throws InvalidConfigurationException {
        for (NodeTuple t : map.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode k)) {
                throw new InvalidConfigurationException("Key is not a scalar " + t.getKeyNode().getStartMark(), null);
            }
            String key = k.getValue();
            Node v = t.getValueNode();
            if (v instanceof MappingNode sub) read(section.createSection(key), sub, values);
            else section.set(key, values.build(v));
            section.setComments(key, text(k.getBlockComments()));
            List<String> inline = text(k.getInLineComments());
            inline.addAll(text(v.getInLineComments()));
            section.setInlineComments(key, inline);
        }
    }

    private static List<String> text(List<CommentLine> lines) {
        List<String> out = new ArrayList<>();
        if (lines != null) for (CommentLine c : lines) {
            String s = c.getValue();
            out.add(c.getCommentType() == CommentType.BLANK_LINE ? null : s.startsWith(" ") ? s.substring(1) : s);
        }
        return out;
    }

    @Override
    public String saveToString() {
        // Defaults reach this section only at this point. So before a save, isSet and getKeys do
        // not see them even with copyDefaults on, while Bukkit's copyDefaults makes them count at
        // once.
        if (options.copyDefaults) for (String key : defaults.getKeys(true)) if (!contains(key)) set(key, defaults.get(key));
        String header = options.header == null ? "" : options.header.replaceAll("(?m)^", "# ") + "\n\n";
        if (getKeys(false).isEmpty()) return header;
        DumperOptions options = new DumperOptions();
        options.setProcessComments(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setSplitLines(false);
        Representer representer = new Representer(options);
        StringWriter out = new StringWriter();
        new Yaml(representer, options).serialize(node(this, representer), out);
        // The emitter indents the blank lines of nested keys; those spaces are dropped.
        return header + out.toString().replaceAll("(?m)^ +$", "");
    }

    private static MappingNode node(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node k = representer.represent(key);
            Node v = value instanceof ConfigurationSection s ? node(s, representer) : representer.represent(value);
            k.setBlockComments(lines(section.getComments(key), CommentType.BLOCK));
            // The emitter takes the inline comment of a section or list only from its key.
            (v instanceof ScalarNode ? v : k).setInLineComments(lines(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(k, v));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> lines(List<String> comments, CommentType type) {
        if (comments.isEmpty()) return null;
        List<CommentLine> out = new ArrayList<>();
        for (String c : comments) {
            out.add(c == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, " " + c, type));
        }
        return out;
    }
}
