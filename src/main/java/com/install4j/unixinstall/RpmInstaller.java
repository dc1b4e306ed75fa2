/*
 * Builds an RPM package by configuring an RpmArchiveWriter from project, media and build-property
 * settings, and by shaping the shell scripts inherited from UnixScriptInstaller for RPM.
 * createArchiveWriter puts code that resolves the install location at the top of both the install
 * and post scripts. It also opens a conditional block in the post script, which appendTrailer
 * closes after writeOutputs has appended the remaining post and uninstall commands.
 */
package com.install4j.unixinstall;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.rpm.RpmArchiveWriter;
import com.install4j.config.InstallerSettings;
import com.install4j.config.media.RpmMedia;
import com.install4j.jrebundle.JarConfig;

import java.io.IOException;
import java.io.OutputStream;

public class RpmInstaller extends UnixScriptInstaller {

    public RpmInstaller(RpmMedia rpmConfig, JarConfig jarConfig) {
        super(rpmConfig, jarConfig);
    }

    /**
     * Emits shell code that keeps $RPM_INSTALL_PREFIX0 when set and otherwise uses the configured
     * install directory with one trailing slash removed. It then copies that value into
     * I4J_INSTALL_LOCATION and changes into it, so it has to come before any command that builds
     * paths on that variable.
     */
    private void appendRpmPrefix(StringBuffer buffer) {
        buffer.append("if [ \"$RPM_INSTALL_PREFIX0\" = \"\" ]\n");
        buffer.append("then\n");
        buffer.append("RPM_INSTALL_PREFIX0=\"" + stripTrailingSlash(getMediaConfig().getInstallDir(true)) + "\"\n");
        buffer.append("fi\n");
        buffer.append("I4J_INSTALL_LOCATION=\"$RPM_INSTALL_PREFIX0\"\n");
        buffer.append("cd \"$I4J_INSTALL_LOCATION\"\n");
    }

    @Override
    protected ArchiveWriter createArchiveWriter(OutputStream out, ProgressRange progress) throws IOException {
        appendRpmPrefix(installScript);
        appendRpmPrefix(postScript);
        // Everything appended to the post script after this point runs only when the script's
        // first argument is 0; the matching fi comes from appendTrailer.
        postScript.append("if [ \"$1\" = \"0\" ] ; then\n");

        final InstallerSettings metaData = getProject().getApplicationInfo();

        final RpmMedia rpmConfig = (RpmMedia)getMediaConfig();

        getBuildLog().info("Writing RPM meta data", true);

        boolean useConfigFiles = getJarConfig().getBoolean("useConfigFiles", rpmConfig.isRegisterConfigFiles());
        RpmArchiveWriter rpmWriter = new RpmArchiveWriter(metaData.getShortName(true), metaData.getVersion(true),
                getJarConfig().getString("rpmRelease", "1"), rpmConfig.getArchitecture(true), rpmConfig.getGroup(true),
                getOutputFileName(), out, useConfigFiles, getJarConfig(), getBuildLog(), progress);

        final String extraOptions = rpmConfig.getExtraOptions(true);
        if (extraOptions != null && extraOptions.length() > 0) {
            // Options are split at each single space, so "--a --b" becomes two separate options.
            rpmWriter.setExtraOptions(extraOptions.split(" "));
        }
        // The dependencies are comma-separated capabilities, each required like a Requires= option.
        for (String dependency : rpmConfig.getDependencies(true).split(",")) {
            // Each non-blank entry is trimmed, so "java, ,libc" yields Requires=java and
            // Requires=libc and the blank middle entry is dropped.
            if (!dependency.trim().isEmpty()) {
                rpmWriter.setExtraOptions(new String[] {"Requires=" + dependency.trim()});
            }
        }

        rpmWriter.setPrefix(getMediaConfig().getInstallDir(true));
        rpmWriter.setVendor(metaData.getPublisher(true));
        rpmWriter.setUrl(metaData.getPublisherUrl(true));
        rpmWriter.setDescription(getJarConfig().getString("rpmDescription", metaData.getFullName(true)));
        final String license = getJarConfig().getString("rpmLicense", null);
        if (license != null) {
            rpmWriter.setLicense(license);
        }
        final String summary = getJarConfig().getString("rpmSummary", null);
        if (summary != null) {
            rpmWriter.setSummary(summary);
        }
        return rpmWriter;
    }

    @Override
    protected boolean isSelfContained() {
        return false;
    }

    @Override
    protected void appendTrailer() {
        postScript.append("fi\n");
    }

    @Override
    protected String getOutputFileName() {
        return getBaseFileName() + ".rpm";
    }
}
