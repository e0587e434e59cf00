// Stand-in for Bukkit's ConfigurationSection: a map of '.'-separated paths to values, with comments.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Object get(String path);

    /** A Map or section value becomes a (copied) section; null removes the key. */
    void set(String path, Object value);

    boolean contains(String path);

    /** Defaults are not consulted, so both forms mean "present". */
    boolean contains(String path, boolean ignoreDefault);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    boolean isList(String path);

    boolean isString(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    int getInt(String path);

    int getInt(String path, int def);

    List<String> getStringList(String path);

    /** Comment lines above the key, without "# "; a null entry stands for a blank line. */
    List<String> getComments(String path);

    void setComments(String path, List<String> comments);

    List<String> getInlineComments(String path);

    void setInlineComments(String path, List<String> comments);
}
