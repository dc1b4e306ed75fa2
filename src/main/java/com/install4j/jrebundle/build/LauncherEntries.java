package com.install4j.jrebundle.build;

import com.install4j.config.launcher.LauncherVariant;
import com.install4j.jrebundle.InstallerBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launchers an installer installs, including its own, in the order they were added.
 */
public class LauncherEntries {
    private final InstallerBuilder builder;
    private final List<LauncherVariant> variants;

    public LauncherEntries(InstallerBuilder builder, List<LauncherVariant> variants) {
        this.builder = builder;
        this.variants = new ArrayList<>(variants);
    }

    public void add(LauncherVariant variant) {
        variants.add(variant);
    }

    public List<LauncherVariant> getVariants() {
        return Collections.unmodifiableList(variants);
    }

    /**
     * One line per launcher: its ID and its path in the installation, tab-separated.
     */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (LauncherVariant variant : variants) {
            lines.add(variant.getDisplayedId() + "\t" + LauncherUtil.getRelativeLauncherPath(variant, builder));
        }
        return lines;
    }
}
