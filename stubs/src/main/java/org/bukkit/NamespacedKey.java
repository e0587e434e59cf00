// Stand-in for Bukkit's NamespacedKey: a namespace and a key, compared by value.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
}
