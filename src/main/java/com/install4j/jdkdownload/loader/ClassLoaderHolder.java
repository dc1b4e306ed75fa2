package com.install4j.jdkdownload.loader;

import org.jetbrains.annotations.Nullable;

/**
 * The class loader for the custom code of the project being built, so it is found by code that
 * has no access to the build.
 */
public final class ClassLoaderHolder {
    private static final ClassLoaderHolder instance = new ClassLoaderHolder();

    @Nullable
    private volatile ClassLoader classLoader;

    private ClassLoaderHolder() {
    }

    public static ClassLoaderHolder getInstance() {
        return instance;
    }

    /**
     * The class loader of the running build; this class's loader when none is set.
     */
    public ClassLoader getClassLoader() {
        ClassLoader loader = classLoader;
        return loader != null ? loader : ClassLoaderHolder.class.getClassLoader();
    }

    /**
     * Sets the class loader; null when the build ends.
     */
    public void setClassLoader(@Nullable ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
