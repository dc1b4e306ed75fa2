package com.install4j.jdk.spi;

import org.jetbrains.annotations.NotNull;

/**
 * A node in a provider's release tree: either a {@link JdkCategoryNode} or a {@link JdkReleaseNode}.
 */
public interface JdkNode {
    @NotNull
    String getDisplayName();
}
