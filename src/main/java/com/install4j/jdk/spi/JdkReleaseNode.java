package com.install4j.jdk.spi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * One release with a download per platform. Platforms are ids like "linux-amd64" (see {@link CommonPlatforms}).
 */
public interface JdkReleaseNode extends JdkNode {
    /**
     * The key that is stored in the project and passed to {@link JdkProvider#getByConfigKey(String)}.
     */
    @NotNull
    String getConfigKey();

    @NotNull
    List<String> getPlatforms();

    @Nullable
    String getFileName(@NotNull String platform);

    @Nullable
    String getDownloadUrl(@NotNull String platform);
}
