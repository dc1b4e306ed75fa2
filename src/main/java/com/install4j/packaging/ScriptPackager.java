package com.install4j.packaging;

import com.install4j.config.media.LinuxPackageConfig;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.jrebundle.JarConfig;
import com.install4j.unixinstall.UnixScriptInstaller;

/**
 * A Linux package whose install and uninstall commands run as the package's maintainer scripts:
 * postinst after the files are in place, prerm before they are removed. The commands are those of
 * the Unix script installers.
 */
public abstract class ScriptPackager extends UnixScriptInstaller {
    /**
     * The script that runs after installation; the install script of the Unix installers.
     */
    protected final StringBuffer postinstScript = installScript;
    /**
     * The script that runs before removal; the post script of the Unix installers.
     */
    protected final StringBuffer prermScript = postScript;

    protected ScriptPackager(LinuxPackageConfig mediaFile, MediaFileBuilder mediaFileBuilder) {
        super(mediaFile, new JarConfig(mediaFileBuilder));
    }

    /**
     * Whether the uninstall commands also run when the package is upgraded.
     */
    protected abstract boolean isUninstallUpgrade();

    /**
     * Whether the package manager runs the scripts; otherwise they are shipped in the package.
     */
    protected abstract boolean usesMaintainerScripts();

    /**
     * Closes what the script headers opened.
     */
    protected abstract void writeScriptFooter();

    @Override
    protected abstract String getFileName();

    @Override
    protected String getOutputFileName() {
        return getFileName();
    }

    @Override
    protected boolean isSelfContained() {
        return !usesMaintainerScripts();
    }

    @Override
    protected void appendTrailer() {
        writeScriptFooter();
    }
}
