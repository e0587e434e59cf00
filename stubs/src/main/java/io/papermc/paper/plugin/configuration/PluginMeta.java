// Stand-in for Paper's PluginMeta: the name and version from paper-plugin.yml.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String getName, String getVersion) {
}
