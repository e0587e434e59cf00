// Stand-in for Paper's PluginClasspathBuilder: collects the libraries a loader adds.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(MavenLibraryResolver library);
}
