// Stand-in for Paper's MavenLibraryResolver: the dependencies and repositories a loader asks for.
// The stand-in server resolves them from the local Maven repository only, so no remote address is used.
package io.papermc.paper.plugin.loader.library.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

public final class MavenLibraryResolver {
    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR = "https://maven-central.invalid/maven2/";

    private final List<Dependency> dependencies = new ArrayList<>();

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    /** Kept for the loader's call; the stand-in resolves from the local repository alone. */
    public void addRepository(RemoteRepository repository) {
    }

    /** Read by the server. */
    public List<Dependency> dependencies() {
        return dependencies;
    }
}
