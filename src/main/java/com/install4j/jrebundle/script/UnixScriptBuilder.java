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
        List<String> s = new ArrayList<>();
        s.add("#!/bin/sh");
        s.add("# Installer of " + name.replace('\n', ' ') + ". Unpacks the installation into a directory.");
        s.add("# Usage: sh " + builder.getInstallerName() + " [-q] [-dir DIRECTORY]");
        s.add("# The installation follows this script: " + appendedSize + " bytes, ending with a gzipped tar of " + tarSize + " bytes.");
        s.add("TAR_SIZE=" + tarSize);
        s.add("APP_NAME=" + quote(name));
        // The media file's directory is an absolute path or a name below /opt (or the user's home
        // directory without write access there); without one, the short name is used.
        String installDir = builder.getMediaConfig().getInstallDir(true).trim();
        String dirName = installDir.isEmpty() || installDir.startsWith("/") ? shortName : installDir;
        s.add("DEFAULT_DIR=" + quote(installDir.startsWith("/") ? installDir : "/opt/" + dirName));
        s.add("USER_DIR=\"$HOME\"/" + quote(dirName));
        s.add("INSTALLER_JAR=" + quote(builder.getInstallerJar().getName()));
        s.add("MAIN_CLASS=" + quote(java.getMainClass(true)));
        s.add("VM_PARAMETERS=" + quote(installer.getApplicationSettings().getVmParameters() + " " + java.getVmParameters(true)));
        s.add("ARGUMENTS=" + quote(java.getArguments(true)));
        s.add("");
        s.add("quiet=false");
        s.add("dir=");
        s.add("while [ $# -gt 0 ]; do");
        s.add("    case \"$1\" in");
        s.add("        -q) quiet=true ;;");
        s.add("        -dir) shift; [ $# -gt 0 ] || { echo \"-dir needs a directory\" >&2; exit 2; }; dir=$1 ;;");
        s.add("        -h|--help) echo \"Usage: sh $0 [-q] [-dir DIRECTORY]\"; exit 0 ;;");
        s.add("        *) echo \"Unknown option $1\" >&2; exit 2 ;;");
        s.add("    esac");
        s.add("    shift");
        s.add("done");
        s.add("if [ -z \"$dir\" ]; then");
        s.add("    dir=$DEFAULT_DIR");
        s.add("    parent=$dir");
        s.add("    while [ ! -d \"$parent\" ]; do parent=$(dirname \"$parent\"); done");
        s.add("    [ -w \"$parent\" ] || dir=$USER_DIR");
        s.add("    if [ \"$quiet\" != true ]; then");
        s.add("        printf 'Where should %s be installed? [%s] ' \"$APP_NAME\" \"$dir\"");
        s.add("        read answer || exit 1");
        s.add("        [ -n \"$answer\" ] && dir=$answer");
        s.add("    fi");
        s.add("fi");
        s.add("mkdir -p \"$dir\" || exit 1");
        s.add("dir=$(cd \"$dir\" && pwd) || exit 1");
        s.add("echo \"Unpacking $APP_NAME into $dir\"");
        s.add("tail -c \"$TAR_SIZE\" \"$0\" | gzip -dc | (cd \"$dir\" && tar xf -) || { echo \"The installation could not be unpacked.\" >&2; exit 1; }");
        s.add("mkdir -p \"$dir/.install4j\" || exit 1");
        s.add("for f in \"$dir/$INSTALLER_JAR\" \"$dir/$INSTALLER_JAR.pack\"; do");
        s.add("    [ -f \"$f\" ] && mv -f \"$f\" \"$dir/.install4j/\"");
        s.add("done");
        s.add("if [ -f \"$dir/.install4j/$INSTALLER_JAR.pack\" ] && command -v unpack200 > /dev/null; then");
        s.add("    unpack200 -r \"$dir/.install4j/$INSTALLER_JAR.pack\" \"$dir/.install4j/$INSTALLER_JAR\"");
        s.add("fi");
        s.add("if [ -n \"$MAIN_CLASS\" ]; then");
        s.add("    JAVA=");
        s.add("    for candidate in \"$dir/jre/bin/java\" \"${JAVA_HOME:+$JAVA_HOME/bin/java}\" \"$(command -v java)\"; do");
        s.add("        [ -n \"$candidate\" ] && [ -x \"$candidate\" ] && { JAVA=$candidate; break; }");
        s.add("    done");
        s.add("    [ -n \"$JAVA\" ] || { echo \"No Java runtime was found to run the installer.\" >&2; exit 1; }");
        s.add("    eval \"set -- $ARGUMENTS -dir \\\"\\$dir\\\"\"");
        s.add("    set -- -cp \"$dir/.install4j/$INSTALLER_JAR\" \"$MAIN_CLASS\" \"$@\"");
        s.add("    eval \"set -- $VM_PARAMETERS \\\"\\$@\\\"\"");
        s.add("    \"$JAVA\" \"$@\" || exit $?");
        s.add("fi");
        s.add("echo \"$APP_NAME has been installed into $dir\"");
        s.add("exit 0");
        return lines(s);
    }
}
