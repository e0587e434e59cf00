// Stand-in for Paper's PluginLoader: runs before the plug-in and adds its libraries.
package io.papermc.paper.plugin.loader;

public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
