package com.install4j.jdk.spi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * A source of downloadable JDK releases. Implementations are registered in
 * {@code META-INF/services/com.install4j.jdk.spi.JdkProvider} and loaded with {@link java.util.ServiceLoader}.
 */
public interface JdkProvider {
    @NotNull
    String getId();

    @NotNull
    default String getDisplayName() {
        return getId();
    }

    /**
     * The release tree. This may block while the releases are fetched over the network.
     */
    @NotNull
    Collection<JdkNode> getReleases();

    @Nullable
    JdkReleaseNode getByConfigKey(@NotNull String configKey);

    /**
     * The newest release of the category that has a download for the platform.
     */
    @Nullable
    JdkReleaseNode getLatestByCategoryKey(@NotNull String categoryKey, @NotNull String platform);

    @Nullable
    List<String> getPlatformsByCategoryKey(@NotNull String categoryKey);

    /**
     * Maps the path of an archive entry to its path in the extracted JDK.
     */
    @NotNull
    File removeArchivePrefix(@NotNull File relativeFile, @NotNull String release, @NotNull String platform);

    /**
     * The directory, relative to the paths returned by {@link #removeArchivePrefix}, that holds the JDK home in
     * the downloaded bundle file, e.g. "Contents/Home/", or an empty string to leave the choice to the extractor.
     */
    @NotNull
    default String detectDirectoryLayoutPrefix(@NotNull String platform, @NotNull String release, @NotNull File bundleFile) throws IOException {
        return "";
    }
}
