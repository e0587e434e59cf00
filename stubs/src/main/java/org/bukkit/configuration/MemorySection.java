// Stand-in for Bukkit's MemorySection: an in-memory section keeping keys in insertion order with comments.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Bukkit's MemorySection, this stub has no root, parent, defaults or configurable path
 * separator: '.' always splits paths, and a value missing here is simply absent.
 */
public class MemorySection implements ConfigurationSection {
    private static final class Entry {
        Object value;
        List<String> comments = List.of();
        List<String> inline = List.of();

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();

    /** The section holding the last element of path; with create, missing or non-section steps become sections. */
    private MemorySection parent(String path, boolean create) {
        int dot = path.indexOf('.');
        if (dot < 0) return this;
        Entry e = map.get(path.substring(0, dot));
        if (e == null || !(e.value instanceof MemorySection)) {
            if (!create) return null;
            if (e == null) map.put(path.substring(0, dot), e = new Entry(null));
            e.value = new MemorySection();
        }
        return ((MemorySection) e.value).parent(path.substring(dot + 1), create);
    }

    private Entry entry(String path) {
        MemorySection p = parent(path, false);
        return p == null ? null : p.map.get(path.substring(path.lastIndexOf('.') + 1));
    }

    private static boolean scalar(Object o) {
        return o instanceof String || o instanceof Number || o instanceof Boolean;
    }

    private static List<String> copy(List<String> lines) {
        return lines == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(lines));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, e) -> {
            keys.add(k);
            if (deep && e.value instanceof MemorySection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    @Override
    public Object get(String path) {
        // An empty path looks up the entry under the empty key, usually giving null, whereas
        // Bukkit returns the section itself.
        Entry e = entry(path);
        return e == null ? null : e.value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection p = parent(path, value != null);
        if (p == null) return;
        String key = path.substring(path.lastIndexOf('.') + 1);
        if (value == null) {
            p.map.remove(key);
            return;
        }
        if (value instanceof Map<?, ?> m) {
            MemorySection s = new MemorySection();
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
            value = s;
        } else if (value instanceof ConfigurationSection src) {
            MemorySection s = new MemorySection();
            for (String k : src.getKeys(false)) {
                s.set(k, src.get(k));
                s.setComments(k, src.getComments(k));
                s.setInlineComments(k, src.getInlineComments(k));
            }
            value = s;
        }
        // An existing key keeps its comments and its place.
        Entry e = p.map.get(key);
        if (e == null) p.map.put(key, new Entry(value));
        else e.value = value;
    }

    @Override
    public boolean contains(String path) {
        return entry(path) != null;
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        // The flag is ignored; in Bukkit, with ignoreDefault false, a value found only in the
        // defaults also counts, and this stub has no defaults.
        return contains(path);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, Map.of());
        return getConfigurationSection(path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return scalar(v) ? v.toString() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Characters are dropped here, unlike Bukkit, which keeps them as strings.
        if (get(path) instanceof List<?> list) for (Object o : list) if (scalar(o)) out.add(o.toString());
        return out;
    }

    @Override
    public List<String> getComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.comments;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.comments = copy(comments);
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.inline;
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.inline = copy(comments);
    }
}
