package com.install4j.jdk.spi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A group of releases, usually one major version.
 */
public interface JdkCategoryNode extends JdkNode {
    @NotNull
    Collection<JdkNode> getChildren();

    /**
     * The key under which "key/latest" selects the newest release of this category, or null if the
     * category cannot be selected that way.
     */
    @Nullable
    default String getCategoryKey() {
        return null;
    }
}
