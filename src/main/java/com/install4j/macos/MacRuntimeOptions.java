/*
 * Adapts the launcher runtime options to macOS. It appends the launcher id, the target
 * architecture and the preserve-shell-environment flag to the base defaults, under fixed option
 * numbers. Paths are turned into Unix form, only a leading slash counts as absolute, and every
 * value is escaped before the base conversion runs.
 */
package com.install4j.macos;

import com.welneria.internal.util.TextEscaper;
import com.melmedor.errors.BuildException;
import com.melmedor.build.RuntimeOptions;
import com.melmedor.config.ArchitectureBean;
import com.melmedor.config.ExecutableFile;
import com.install4j.build.common.ResourceTree;
import com.install4j.config.launcher.LauncherConfig;

/**
 * A {@link RuntimeOptions} subclass for producing macOS specific runtime options.
 */
public class MacRuntimeOptions extends RuntimeOptions {
    private boolean preserveShellEnvironment;
    private LauncherConfig config;

    /**
     * Creates a new {@link MacRuntimeOptions} object.
     */
    public MacRuntimeOptions(LauncherConfig config, ExecutableFile executableFile, String launcherPreferencesId,
                             boolean preserveShellEnvironment, ResourceTree resourceTree) {
        super(config.getMelmeDorConfig(), executableFile, launcherPreferencesId, resourceTree);
        this.preserveShellEnvironment = preserveShellEnvironment;
        this.config = config;
    }

    @Override
    protected void addDefaultOptions() throws BuildException {
        super.addDefaultOptions();

        ArchitectureBean archBean = getExecutableFile().getArchitectureBean();
        // These three options are appended after all base defaults, because
        // super.addDefaultOptions runs first.
        addOption(10001, config.getId());
        addOption(10002, archBean.getArchitecture());
        addOption(10006, toOptionValue(preserveShellEnvironment));
    }

    @Override
    protected String convertPath(String path) {
        // Converts a Windows-style path list into Unix form, so "lib\a.jar;lib\b.jar" becomes
        // "lib/a.jar:lib/b.jar".
        return path.replace('\\', '/').replace(';', ':');
    }

    @Override
    protected boolean isAbsolutePath(String path) {
        return path.startsWith("/");
    }

    @Override
    protected String convertValue(String value) {
        // Escaping happens before the superclass conversion, which therefore sees the already
        // escaped text.
        return super.convertValue(TextEscaper.escape(value));
    }

}
