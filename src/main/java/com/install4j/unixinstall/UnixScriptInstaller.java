/*
 * Collects three shell scripts for Linux packages in shared StringBuffers. Launcher hooks append
 * symlink, service and desktop-menu commands, usually pairing each with an undo step in
 * uninstallScript. writeOutputs then adds the JRE unpack block and the configured user scripts,
 * appends the uninstall commands to the end of the post script and lets appendTrailer close any
 * block a subclass opened. It hands both scripts and any non-empty messages to the package writer
 * before the base class writes the outputs. All paths build on $I4J_INSTALL_LOCATION, which must
 * already be set, as RpmInstaller does.
 */
package com.install4j.unixinstall;

import com.melmedor.errors.CompileException;
import com.melmedor.launcher.ExecutableSettings;
import com.melmedor.launcher.ExecutableType;
import com.install4j.archive.FileEntry;
import com.install4j.archive.PackageArchiveWriter;
import com.install4j.config.launcher.LauncherVariant;
import com.install4j.config.media.LinuxPackageConfig;
import com.install4j.jrebundle.JarConfig;
import com.install4j.jrebundle.ScriptHelper;
import com.install4j.jrebundle.build.LauncherIcons;
import com.install4j.jrebundle.build.LauncherUtil;
import com.install4j.media.components.MediaComponent;
import com.install4j.runtime.installer.helper.MenuHelper;
import com.install4j.runtime.installer.platform.unix.DesktopFile;
import com.install4j.runtime.installer.platform.unix.ServiceFile;
import com.install4j.runtime.installer.platform.unix.UnixConfigFile;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;

abstract public class UnixScriptInstaller extends UnixInstallerBase {
    private static final String PLATFORM_NAME = "linux";
    protected StringBuffer installScript = new StringBuffer();
    protected StringBuffer postScript = new StringBuffer();
    /**
     * Uninstall commands never become a package script of their own; writeOutputs appends them to
     * the post script.
     */
    protected StringBuffer uninstallScript = new StringBuffer();

    abstract protected boolean isSelfContained();

    public UnixScriptInstaller(LinuxPackageConfig unixScriptConfig, JarConfig jarConfig) {
        super(unixScriptConfig, jarConfig);
    }

    /**
     * Removes at most one trailing slash: "/opt/app/" becomes "/opt/app", and "/" becomes the
     * empty string.
     */
    protected static String stripTrailingSlash(String path) {
        if (path.endsWith("/")) {
            return path.substring(0, path.length()-1);
        } else {
            return path;
        }
    }

    /**
     * The JRE unpack block is appended before the user's install script, so that script runs after
     * the jars are unpacked. The uninstall commands follow the user's post script after a newline.
     * appendTrailer runs last, so it can close blocks opened at the start. The cast throws
     * ClassCastException unless the archive writer is a PackageArchiveWriter.
     */
    @Override
    protected void writeOutputs() throws IOException, CompileException, InterruptedException {
        PackageArchiveWriter builder = (PackageArchiveWriter)getArchiveWriter();

        appendJreUnpackCommands();
        LinuxPackageConfig unixScriptConfig = (LinuxPackageConfig)getMediaConfig();
        final String pre = ScriptHelper.prepareScript(unixScriptConfig.getInstallScript());
        installScript.append(pre);
        final String post = ScriptHelper.prepareScript(unixScriptConfig.getPostScript());
        postScript.append(post);
        postScript.append("\n").append(uninstallScript);
        appendTrailer();

        builder.setInstallScript(installScript.toString());
        builder.setPostScript(postScript.toString());

        final String preInstallMsg = ScriptHelper.prepareScript(unixScriptConfig.getPreInstallMessage());
        if (preInstallMsg.length() > 0)
            builder.setPreInstallMessage(preInstallMsg);
        final String postInstallMsg = ScriptHelper.prepareScript(unixScriptConfig.getPostInstallMessage());
        if (postInstallMsg.length() > 0)
            builder.setPostInstallMessage(postInstallMsg);

        super.writeOutputs();
    }

    protected void appendTrailer() {
    }

    /**
     * When the install location has jre/lib, the generated block unpacks the packed jars in lib
     * and lib/ext and runs java -Xshare:dump with its output discarded. It then returns to the
     * previous directory. The uninstall side deletes all of jre/lib, including the jars unpacked
     * at install time.
     */
    private void appendJreUnpackCommands() {
        installScript.append("\n");
        installScript.append("if [ -d \"$I4J_INSTALL_LOCATION/jre/lib\" ]; then\n");
        installScript.append("  old_pwd200=`pwd`\n");
        installScript.append("  cd \"$I4J_INSTALL_LOCATION/jre\"\n");
        appendUnpackLoop(installScript, "lib");
        appendUnpackLoop(installScript, "lib/ext");
        installScript.append("  bin/java -Xshare:dump >/dev/null 2>&1\n");
        installScript.append("  cd \"$old_pwd200\"\n");
        installScript.append("fi\n");

        // uninstall
        uninstallScript.append("rm -Rf \"$I4J_INSTALL_LOCATION/jre/lib\"\n");
    }

    /**
     * The -f test skips the literal pattern the shell leaves when nothing matches. awk drops the
     * last five characters, so lib/rt.jar.pack becomes lib/rt.jar, and unpack200 -r deletes the
     * pack file after unpacking it.
     */
    private static void appendUnpackLoop(StringBuffer buffer, String lib) {
        buffer.append("  for pack_file in " + lib + "/*.jar.pack\n");
        buffer.append("  do\n");
        buffer.append("    if [ -f \"$pack_file\" ]; then\n");
        buffer.append("      jar_file=`echo \"$pack_file\" | awk '{ print substr($0,1,length($0)-5) }'`\n");
        buffer.append("      bin/unpack200 -r \"$pack_file\" \"$jar_file\" > /dev/null 2>&1\n");
        buffer.append("    fi\n");
        buffer.append("  done\n");
    }

    /**
     * Backslashes become slashes and one trailing slash is dropped. The uninstall path uses only
     * the last segment, because ln -sf into a directory names the link after the target's base
     * name. Example: "bin\myapp" links "$I4J_INSTALL_LOCATION/bin/myapp" and later removes
     * "/usr/local/bin/myapp".
     */
    @Override
    protected void appendSymlinkCommands(LauncherVariant variant) {
        super.appendSymlinkCommands(variant);

        String normalizedName = variant.getExecutablePath(true).replace('\\', '/');
        String file = normalizedName;
        if (file.endsWith("/")) {
            file = file.substring(0, file.length()-1);
        }

        int separatorPos = file.lastIndexOf('/');
        String link;
        if (separatorPos > -1) {
            link = file.substring(separatorPos + 1);
        } else {
            link = file;
        }

        installScript.append("ln -sf \"$I4J_INSTALL_LOCATION/" + file + "\" /usr/local/bin/\n");
        uninstallScript.append("rm \"/usr/local/bin/" + link + "\"\n");
    }

    /**
     * Launchers inside the meta folder get nothing. Services get systemd or init.d setup unless
     * archiveDaemonInstallation is off globally or for this variant, and every other type gets a
     * /usr/local/bin link. Visible GUI launchers also get a desktop file and a menu entry.
     */
    @Override
    protected void appendLinkAndServiceCommands(LauncherVariant variant) throws IOException, CompileException, InterruptedException {
        super.appendLinkAndServiceCommands(variant);

        final ExecutableSettings app = variant.getLauncherConfig().getExecutable();
        final String relativeLauncherPath = LauncherUtil.getRelativeLauncherPath(variant, null);

        if (relativeLauncherPath.startsWith(".install4j")) {
            return;
        }

        if (app.getType() == ExecutableType.SERVICE) {
            // systemd handling requires both the global and the per-variant useSystemd properties,
            // each true when unset.
            final boolean useSystemd = getJarConfig().getBoolean("useSystemd", true) && getJarConfig().getBoolean("useSystemd." + variant.getDisplayedId(), true);
            if (!getJarConfig().getBoolean("archiveDaemonInstallation", true) || !getJarConfig().getBoolean("archiveDaemonInstallation." + variant.getDisplayedId(), true)) {
                return;
            }

            final String serviceName = getJarConfig().getString("archiveDaemonName." + variant.getDisplayedId(), app.getName(true));
            final String systemDPrefix = "if [ -f /bin/systemctl ] && [ -d /etc/systemd/system ]; then\n";
            final String initdLauncherPath = "\"$I4J_INSTALL_LOCATION/" + relativeLauncherPath + "\"";
            final String linkInitdCommand = "ln -sf " + initdLauncherPath + " \"/etc/init.d/" + serviceName + "\" 2>/dev/null\n";
            final String initdURL = "\"/etc/init.d/" + serviceName + "\"";
            final String removeInitCommand = "rm " + initdURL + " 2>/dev/null\n";
            final String serviceURL = "\"/etc/systemd/system/" + serviceName + ".service\"";
            final String localServiceFile = "\"$I4J_INSTALL_LOCATION/.install4j/" + serviceName + ".service\"";
            final String noLinksMarker = "\"$I4J_INSTALL_LOCATION/.install4j/systemd_nolinks\"";

            // The generated code checks at install time for /bin/systemctl and
            // /etc/systemd/system, and without them falls back to the init.d link in the else
            // branch. With systemd it first stops the service and removes /etc/init.d/<name>, but
            // only if that link points at this launcher.
            if (useSystemd) {
                installScript.append(systemDPrefix);
                installScript.append("initdLinkDest=`readlink " + initdURL + "`\n");
                installScript.append("if [ \"$initdLinkDest\" = " + initdLauncherPath + " ]; then\n");
                installScript.append("/bin/systemctl --no-ask-password stop --quiet \"" + serviceName + "\" 2>/dev/null\n");
                installScript.append(removeInitCommand);
                installScript.append("fi\n\n");
                installScript.append("systemdVersionOutput=`/bin/systemctl --version`\n");
                // expr captures the first digit run after "systemd ", so "systemd 245 (245.4-4)"
                // gives 245. Empty output becomes 0, so the numeric -gt tests below always get a
                // number.
                installScript.append("systemdVersion=`expr \"$systemdVersionOutput\" : '.*systemd \\([0-9][0-9]*\\).*'`\n");
                installScript.append("if [ \"W$systemdVersion\" = \"W\" ]; then\n");
                installScript.append("  systemdVersion=\"0\"\n");
                installScript.append("fi\n\n");
                installScript.append("if [ \"$systemdVersion\" -gt 239 ]; then\n");
                appendServiceFile(variant, initdLauncherPath, localServiceFile, true);
                installScript.append("else\n");
                appendServiceFile(variant, initdLauncherPath, localServiceFile, false);
                installScript.append("fi\n\n");
                // Above version 230 the unit is a symlink to the copy kept in the meta folder.
                // Older versions get a plain copy plus the systemd_nolinks marker, which the
                // uninstall script checks.
                installScript.append("if [ \"$systemdVersion\" -gt 230 ]; then\n");
                installScript.append("  ln -sf " + localServiceFile + " " + serviceURL + " 2>/dev/null\n");
                installScript.append("else\n");
                installScript.append("  rm " + serviceURL + " 2>/dev/null\n");
                installScript.append("  cp " + localServiceFile + " " + serviceURL + " 2>/dev/null\n");
                installScript.append("  touch " + noLinksMarker + " 2>/dev/null\n");
                installScript.append("fi\n\n");
                installScript.append("/bin/systemctl --no-ask-password daemon-reload 2>/dev/null\n");
                if (variant.isStartService()) {
                    installScript.append("/bin/systemctl --no-ask-password enable --quiet \"" + serviceName + "\" 2>/dev/null\n");
                    installScript.append("/bin/systemctl --no-ask-password start --quiet \"" + serviceName + "\" 2>/dev/null\n");
                }
                installScript.append("else\n");
            }
            installScript.append(linkInitdCommand);

            if (useSystemd) {
                installScript.append("fi\n");

                // Uninstall stops, disables and deletes the unit only when the marker exists or
                // the unit path links to this install's service file, so a unit owned by a
                // different install is left in place.
                uninstallScript.append(systemDPrefix);
                uninstallScript.append("serviceLinkDest=`readlink " + serviceURL + "`\n");
                uninstallScript.append("if [ -f " + noLinksMarker + " ] || [ \"$serviceLinkDest\" = " + localServiceFile + " ]; then\n");
                uninstallScript.append("/bin/systemctl --no-ask-password stop --quiet \"" + serviceName + "\" 2>/dev/null\n");
                uninstallScript.append("/bin/systemctl --no-ask-password disable --quiet \"" + serviceName + "\" 2>/dev/null\n");
                uninstallScript.append("rm " + serviceURL + " 2>/dev/null\n");
                uninstallScript.append("fi\n");
                uninstallScript.append("rm " + localServiceFile + " 2>/dev/null\n");
                uninstallScript.append("else\n");
                uninstallScript.append(removeInitCommand);
                uninstallScript.append("fi\n");
                uninstallScript.append("rm " + noLinksMarker + " 2>/dev/null\n");
            }

            // The launcher's stop command runs in every service case, after the unit or link
            // removal. Then either systemd reloads its units or the init.d link is removed.
            uninstallScript.append("\"$I4J_INSTALL_LOCATION/" + relativeLauncherPath + "\" stop 1>/dev/null 2>/dev/null\n");
            if (useSystemd) {
                uninstallScript.append(systemDPrefix);
                uninstallScript.append("/bin/systemctl --no-ask-password daemon-reload 2>/dev/null\n");
                uninstallScript.append("fi\n");
            } else {
                uninstallScript.append(removeInitCommand);
            }
        } else {
            installScript.append("ln -sf \"$I4J_INSTALL_LOCATION/" + relativeLauncherPath + "\" /usr/local/bin/\n");
            // With no slash, lastIndexOf returns -1, so the substring starts at 0 and the whole
            // path is kept.
            uninstallScript.append("rm \"/usr/local/bin/" + relativeLauncherPath.substring(relativeLauncherPath.lastIndexOf('/') + 1) + "\" 2>/dev/null\n");
        }

        if (app.getType() == ExecutableType.GUI && !variant.isHidden()) {
            String shortcutName = variant.getMenuName(true);

            if (shortcutName.length() == 0) {
                shortcutName = variant.getName(true);
            }

            // The Exec line runs the launcher through /bin/sh, with %U for the URLs or files
            // passed in.
            DesktopFile desktopFile = new DesktopFile(shortcutName, "/bin/sh \"$I4J_INSTALL_LOCATION/" + relativeLauncherPath + "\" %U");
            desktopFile.addToMain("StartupWMClass", getLauncherHelper().getWmClass(variant));

            File png = LauncherIcons.getPngIcon(variant);
            if (png != null) {
                String iconPath = ".install4j/" + app.getName(true) + ".png";
                // The PNG goes into the archive directly under the meta folder, and the Icon key
                // refers to it through $I4J_INSTALL_LOCATION.
                getArchiveWriter().addEntry(new FileEntry(toArchivePath(iconPath), MediaComponent.FILE_MODE, png));
                desktopFile.addToMain("Icon", "$I4J_INSTALL_LOCATION/" + iconPath);
            }

            String desktopPath = "\"$I4J_INSTALL_LOCATION/.install4j/" + MenuHelper.getRelativeDesktopFileName(getMediaConfig().getInstallDir(true), app.getName(true)) + ".desktop\"";

            desktopFile.addContent(variant.getDesktopFileSettings().getContent(true));

            writeConfigFile(installScript, desktopFile, desktopPath);
            installScript.append(xdgMenuCommand("install", desktopPath));
            uninstallScript.append(xdgMenuCommand("uninstall", desktopPath));
            uninstallScript.append("rm " + desktopPath + "\n");

            // Unless topLevelDesktopFiles is false, an executable copy named after the executable
            // is also placed at the install root and removed on uninstall.
            if (getJarConfig().getBoolean("topLevelDesktopFiles", true)) {
                final String linkURL = "\"$I4J_INSTALL_LOCATION/" + app.getName(true) + ".desktop" + "\"";
                installScript.append("cp " + desktopPath + " " + linkURL + "\n");
                installScript.append("chmod +x " + linkURL + "\n");
                uninstallScript.append("rm " + linkURL + "\n");
            }
        }
    }

    /**
     * Builds the service file from the quoted launcher path (passed in as initdURL), the variant
     * name and the execTypeKnown flag. It adds the variant's extra service settings and writes the
     * result to serviceFile.
     */
    private void appendServiceFile(LauncherVariant variant, String initdURL, String serviceFile, boolean execTypeKnown) {
        ServiceFile systemdServiceFile = new ServiceFile(initdURL, variant.getName(true), execTypeKnown);
        systemdServiceFile.addContent(variant.getServiceFileSettings().getContent(true));
        writeConfigFile(installScript, systemdServiceFile, serviceFile);
    }

    /**
     * The content is printed through EscapingPrintWriter because it is emitted inside a
     * double-quoted echo -e argument; callers pass fileURL already quoted.
     */
    private static void writeConfigFile(StringBuffer buffer, UnixConfigFile linuxConfigFile, String fileURL) {
        final StringWriter writer = new StringWriter();
        try (EscapingPrintWriter escapingWriter = new EscapingPrintWriter(writer)) {
            linuxConfigFile.print(escapingWriter);
        }

        buffer.append("/bin/echo -e \"");
        buffer.append(writer.getBuffer());
        buffer.append("\" > " + fileURL + "\n");
    }

    @NotNull
    private static String xdgMenuCommand(String mode, String desktopPath) {
        return "xdg-desktop-menu " + mode + " " +
                "--mode" + " " +
                "system" + " " +
                desktopPath + "\n";
    }

    @Override
    public String getPlatform() {
        return PLATFORM_NAME;
    }
}
