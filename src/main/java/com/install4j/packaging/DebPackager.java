/*
 * Builds a Debian package by creating a DebArchiveWriter from the project settings and the Debian
 * media settings. It also opens the postinst and prerm maintainer scripts. createArchiveWriter
 * writes each script's header and opens an if block on the script argument, and writeScriptFooter
 * closes both blocks. Anything appended to the scripts between these two calls therefore runs only
 * inside those conditions.
 */
package com.install4j.packaging;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.deb.DebArchiveWriter;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.config.InstallerSettings;
import com.install4j.config.media.DebianMedia;

import java.io.IOException;
import java.io.OutputStream;

public class DebPackager extends ScriptPackager {
    public DebPackager(DebianMedia debConfig, MediaFileBuilder mediaFileBuilder) {
        super(debConfig, mediaFileBuilder);
    }

    /**
     * Each script stores the shell-escaped install directory in I4J_INSTALL_LOCATION and changes
     * into it, so later commands can use paths relative to it.
     */
    private void writeScriptHeader(StringBuffer script) {
        script.append("#!/bin/sh\n");
        script.append("I4J_INSTALL_LOCATION=\"" + escapeForShell(getInstallDirectory()) + "\"\n");
        script.append("cd \"$I4J_INSTALL_LOCATION\"\n");
    }

    @Override
    protected ArchiveWriter createArchiveWriter(OutputStream outStream, ProgressRange progressRange) throws IOException {
        writeScriptHeader(postinstScript);
        writeScriptHeader(prermScript);
        // The postinst body runs only when dpkg passes "configure".
        postinstScript.append("if [ \"$1\" = \"configure\" ]; then\n");
        // The debUninstallUpgrade variable defaults to true, which makes the prerm body run on
        // "upgrade" as well as on "remove".
        if (isUninstallUpgrade()) {
            prermScript.append("if [ \"$1\" = \"upgrade\" ] || [ \"$1\" = \"remove\" ]; then\n");
        } else {
            prermScript.append("if [ \"$1\" = \"remove\" ]; then\n");
        }

        InstallerSettings commonConfiguration = getProject().getApplicationConfig();
        DebianMedia debianMedia = (DebianMedia) getMediaFile();
        String arch;
        // Without an architecture set on the media, the package is marked "all".
        if (!debianMedia.isArchitectureSet()) {
            arch = "all";
        } else {
            arch = debianMedia.getArchitecture(true);
        }

        // The useConfigFiles variable overrides the media's register-config-files setting, and
        // debRevision defaults to an empty string.
        boolean useConfigFiles = getVariables().getBoolean("useConfigFiles", ((DebianMedia) getMediaFile()).isRegisterConfigFiles());
        String debRevision = getVariables().getString("debRevision", "");

        DebArchiveWriter writer = new DebArchiveWriter(outStream, progressRange, getVariables(), getLogger(), debianMedia.getPackageName(), commonConfiguration.getVersion(true), commonConfiguration.getPublisher(true),
                debRevision, commonConfiguration.getPublisherUrl(true), debianMedia.getMaintainerEmail(true), debianMedia.getSection(true), debianMedia.getDependencies(true), arch, isPosixMode(), useConfigFiles);
        writer.setDescription(debianMedia.getDescription(true));
        writer.setBzip2Compression(debianMedia.isBzip2Compression());
        return writer;
    }

    @Override
    protected boolean isUninstallUpgrade() {
        return getVariables().getBoolean("debUninstallUpgrade", true);
    }

    @Override
    protected boolean usesMaintainerScripts() {
        return true;
    }

    @Override
    protected void writeScriptFooter() {
        postinstScript.append("fi\n");
        // Both scripts end with exit 0, so a failing command that is not the last one does not
        // make the script return an error.
        postinstScript.append("exit 0\n");
        prermScript.append("fi\n");
        prermScript.append("exit 0\n");
    }

    @Override
    protected String getFileName() {
        return getBaseFileName() + ".deb";
    }
}
