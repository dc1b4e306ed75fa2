/*
 * Builds the installer's shell script as a list of lines that lines() then joins. Values from the
 * launcher, project and media configuration are inserted as single-quoted shell words using
 * quote(). The script locates its payload by reading its own file ($0) from the end, so tarSize
 * must equal the byte length of the gzipped tar appended after the script.
 */
package com.install4j.jrebundle.script;

import com.install4j.config.launcher.LauncherVariant;
import com.install4j.jrebundle.InstallerBuilder;
import com.melmedor.launcher.JavaInvocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The script of a self-extracting Unix installer. It asks for the installation directory (or
 * takes it from "-dir"; "-q" asks nothing), unpacks the gzipped tar at the end of the file there
 * and puts the installer JAR into ".install4j", unpacking it if it was packed. With a main class,
 * it then runs the installer JAR with the first Java it finds, passing the installation directory.
 */
public class UnixScriptBuilder extends ScriptBuilder {
    private final InstallerBuilder builder;

    public UnixScriptBuilder(InstallerBuilder builder) {
        this.builder = builder;
    }

    @Override
    public String build(LauncherVariant installer, long tarSize, long appendedSize) throws IOException {
        JavaInvocation java = installer.getLauncherConfig().getJavaInvocation();
        String name = installer.getLauncherConfig().getApplication().getName(true);
        String shortName = builder.getProject().getInstallerSettings().getShortName(true);
        List<String> script = new ArrayList<>();
        script.add("#!/bin/sh");
        script.add("# Installer of " + name.replace('\n', ' ') + ". Unpacks the installation into a directory.");
        script.add("# Usage: sh " + builder.getInstallerName() + " [-q] [-dir DIRECTORY]");
        script.add("# The installation follows this script: " + appendedSize + " bytes, ending with a gzipped tar of " + tarSize + " bytes.");
        // tail -c uses this count to cut the tar from the end of the script file; a wrong value
        // breaks gzip -dc.
        script.add("TAR_SIZE=" + tarSize);
        script.add("APP_NAME=" + quote(name));
        // The media file's directory is an absolute path or a name below /opt (or the user's home
        // directory without write access there); without one, the short name is used.
        String installDir = builder.getMediaConfig().getInstallDir(true).trim();
        // Examples: installDir "myapp" gives DEFAULT_DIR /opt/myapp and USER_DIR $HOME/myapp;
        // "/srv/app" gives /srv/app and $HOME/<shortName>; "" gives /opt/<shortName>.
        String dirName = installDir.isEmpty() || installDir.startsWith("/") ? shortName : installDir;
        script.add("DEFAULT_DIR=" + quote(installDir.startsWith("/") ? installDir : "/opt/" + dirName));
        // $HOME stays outside the quotes so the shell expands it, while the directory name is
        // taken literally.
        script.add("USER_DIR=\"$HOME\"/" + quote(dirName));
        script.add("INSTALLER_JAR=" + quote(builder.getInstallerJar().getName()));
        script.add("MAIN_CLASS=" + quote(java.getMainClass(true)));
        // Holds the application's and then the launcher's VM parameters as one word; the eval
        // further down splits it into separate shell words.
        script.add("VM_PARAMETERS=" + quote(installer.getApplicationSettings().getVmParameters() + " " + java.getVmParameters(true)));
        script.add("ARGUMENTS=" + quote(java.getArguments(true)));
        script.add("");
        script.add("quiet=false");
        script.add("dir=");
        script.add("while [ $# -gt 0 ]; do");
        script.add("    case \"$1\" in");
        script.add("        -q) quiet=true ;;");
        script.add("        -dir) shift; [ $# -gt 0 ] || { echo \"-dir needs a directory\" >&2; exit 2; }; dir=$1 ;;");
        script.add("        -h|--help) echo \"Usage: sh $0 [-q] [-dir DIRECTORY]\"; exit 0 ;;");
        script.add("        *) echo \"Unknown option $1\" >&2; exit 2 ;;");
        script.add("    esac");
        script.add("    shift");
        script.add("done");
        script.add("if [ -z \"$dir\" ]; then");
        script.add("    dir=$DEFAULT_DIR");
        script.add("    parent=$dir");
        // The chosen directory may not exist yet, so the loop climbs to its nearest existing
        // ancestor and checks write access there; it stops at "/" at the latest.
        script.add("    while [ ! -d \"$parent\" ]; do parent=$(dirname \"$parent\"); done");
        script.add("    [ -w \"$parent\" ] || dir=$USER_DIR");
        script.add("    if [ \"$quiet\" != true ]; then");
        script.add("        printf 'Where should %s be installed? [%s] ' \"$APP_NAME\" \"$dir\"");
        // With no input to read, read fails and the script exits with 1.
        script.add("        read answer || exit 1");
        script.add("        [ -n \"$answer\" ] && dir=$answer");
        script.add("    fi");
        script.add("fi");
        script.add("mkdir -p \"$dir\" || exit 1");
        // Makes dir absolute, so the path passed to Java after -dir does not depend on the current
        // directory.
        script.add("dir=$(cd \"$dir\" && pwd) || exit 1");
        script.add("echo \"Unpacking $APP_NAME into $dir\"");
        script.add("tail -c \"$TAR_SIZE\" \"$0\" | gzip -dc | (cd \"$dir\" && tar xf -) || { echo \"The installation could not be unpacked.\" >&2; exit 1; }");
        script.add("mkdir -p \"$dir/.install4j\" || exit 1");
        script.add("for f in \"$dir/$INSTALLER_JAR\" \"$dir/$INSTALLER_JAR.pack\"; do");
        script.add("    [ -f \"$f\" ] && mv -f \"$f\" \"$dir/.install4j/\"");
        script.add("done");
        // unpack200 runs only when it is on PATH; -r deletes the .pack file after unpacking.
        script.add("if [ -f \"$dir/.install4j/$INSTALLER_JAR.pack\" ] && command -v unpack200 > /dev/null; then");
        script.add("    unpack200 -r \"$dir/.install4j/$INSTALLER_JAR.pack\" \"$dir/.install4j/$INSTALLER_JAR\"");
        script.add("fi");
        script.add("if [ -n \"$MAIN_CLASS\" ]; then");
        script.add("    JAVA=");
        // Tries the bundled JRE, then JAVA_HOME, then PATH. An unset JAVA_HOME or a java missing
        // from PATH gives an empty candidate, which the -n test skips.
        script.add("    for candidate in \"$dir/jre/bin/java\" \"${JAVA_HOME:+$JAVA_HOME/bin/java}\" \"$(command -v java)\"; do");
        script.add("        [ -n \"$candidate\" ] && [ -x \"$candidate\" ] && { JAVA=$candidate; break; }");
        script.add("    done");
        script.add("    [ -n \"$JAVA\" ] || { echo \"No Java runtime was found to run the installer.\" >&2; exit 1; }");
        // The argument list is built back to front: first the arguments and -dir, then the class
        // path and main class are put in front, then the VM parameters. The result is java
        // VM_PARAMETERS -cp JAR MAIN_CLASS ARGUMENTS -dir DIR. The eval calls split the stored
        // strings into words, while "$@" keeps the existing words intact.
        script.add("    eval \"set -- $ARGUMENTS -dir \\\"\\$dir\\\"\"");
        script.add("    set -- -cp \"$dir/.install4j/$INSTALLER_JAR\" \"$MAIN_CLASS\" \"$@\"");
        script.add("    eval \"set -- $VM_PARAMETERS \\\"\\$@\\\"\"");
        // A non-zero exit status from Java becomes the script's exit status.
        script.add("    \"$JAVA\" \"$@\" || exit $?");
        script.add("fi");
        script.add("echo \"$APP_NAME has been installed into $dir\"");
        script.add("exit 0");
        return lines(script);
    }
}
