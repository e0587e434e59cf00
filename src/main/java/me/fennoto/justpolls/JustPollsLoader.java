/*
 * Builds the plugin's runtime classpath before the plugin class loads. Each non-blank, non-comment
 * line of the bundled libraries.txt is taken as one artifact coordinate and added as a dependency
 * resolved from the Maven Central mirror. The resolver is registered with the classpath builder
 * only when at least one coordinate is listed.
 */
package me.fennoto.justpolls;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;
import org.jspecify.annotations.NullMarked;

/**
 * Dependency loader: reads libraries.txt from the jar and resolves the listed
 * artifacts from Maven Central through Paper's library loader.
 *
 * <p>slf4j-api is excluded from every dependency.</p>
 */
@NullMarked
public final class JustPollsLoader implements PluginLoader {
    @Override
    public void classloader(PluginClasspathBuilder classpathBuilder) {
        List<String> libraries = readLibraries();
        // An empty or comment-only list adds no resolver, so no repository is contacted.
        if (libraries.isEmpty()) return;

        MavenLibraryResolver resolver = new MavenLibraryResolver();
        resolver.addRepository(new RemoteRepository.Builder(
                "central", "default", MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR).build());
        // The "*" wildcards match any classifier and extension, so every artifact of slf4j-api is
        // kept out of the resolved tree.
        List<Exclusion> excluded =
                List.of(new Exclusion("org.slf4j", "slf4j-api", "*", "*"));
        for (String coordinates : libraries) {
            // Each line must use the DefaultArtifact coordinate format, for example
            // "org.example:lib:1.0"; a malformed line makes the constructor throw and fails
            // loading. Scope and optional are passed as null.
            resolver.addDependency(new Dependency(
                    new DefaultArtifact(coordinates), null, null, excluded));
        }
        classpathBuilder.addLibrary(resolver);
    }

    private static List<String> readLibraries() {
        try (InputStream in = JustPollsLoader.class.getResourceAsStream("/libraries.txt")) {
            // A missing file stops loading instead of starting with no libraries.
            if (in == null) throw new IllegalStateException("libraries.txt missing from the jar");
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // Lines are trimmed before filtering, so "  # note" is skipped as a comment and a
                // line of spaces as blank.
                return reader.lines()
                        .map(String::strip)
                        .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                        .toList();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
