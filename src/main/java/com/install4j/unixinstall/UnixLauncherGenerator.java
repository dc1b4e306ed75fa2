/*
 * Produces one executable shell script on each call of generate: either a launcher built here or,
 * when setTarSize gave a positive size, an installer header from the InstallerBuilder context. The
 * setters must be called before generate, which reads tarSize and appendedSize at that moment.
 * createLauncherScript emits variable assignments taken from the launcher configuration, then
 * shell functions that locate the installation and Java. It ends either by starting Java or, for a
 * service, by dispatching on the first argument.
 */
package com.install4j.unixinstall;

import com.install4j.config.launcher.LauncherVariant;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jrebundle.InstallerBuilder;
import com.install4j.jrebundle.build.LauncherUtil;
import com.install4j.jrebundle.script.ScriptBuilder;
import com.melmedor.errors.CompileException;
import com.melmedor.launcher.ExecutableType;
import com.melmedor.launcher.JavaInvocation;
import com.melmedor.launcher.LauncherConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the shell script of a Unix launcher. The script finds its installation directory from
 * its own location (following links, e.g. from /usr/local/bin), looks for Java in the bundled
 * "jre", INSTALL4J_JAVA_HOME, JAVA_HOME and the PATH, adds the VM options from the launcher's
 * ".vmoptions" file and starts the main class. Service launchers take "start", "stop", "status"
 * and "run". With a tar size set, the script is the header of a self-extracting installer
 * instead; see InstallerBuilder.
 */
public class UnixLauncherGenerator {
    private final LauncherVariant variant;
    private final BuildContext context;
    /**
     * Zero, the default, selects the launcher script; any positive value selects the installer
     * header.
     */
    private long tarSize;
    /**
     * Passed on to the installer script only; the launcher script ignores it.
     */
    private long appendedSize;

    public UnixLauncherGenerator(LauncherVariant variant, BuildContext context) {
        this.variant = variant;
        this.context = context;
    }

    public void setTarSize(long tarSize) {
        this.tarSize = tarSize;
    }

    public void setAppendedSize(long appendedSize) {
        this.appendedSize = appendedSize;
    }

    /**
     * Writes the script into a new file in directory and returns the file.
     */
    public File generate(File directory) throws IOException {
        String script;
        if (tarSize > 0) {
            try {
                // Requires the context to be an InstallerBuilder whenever a tar size is set; its
                // CompileException is rethrown as IOException so generate has one failure type.
                script = ((InstallerBuilder) context).createInstallerScript(variant, tarSize, appendedSize);
            } catch (CompileException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else {
            script = createLauncherScript();
        }
        // mkdirs also creates missing parents; an existing directory is used as it is.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("The directory " + directory + " cannot be created.");
        }
        // Gives a unique name such as launcher123.sh, so scripts for several launchers in one
        // directory never overwrite each other; callers take the name from the returned file.
        File file = File.createTempFile("launcher", ".sh", directory);
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        // Executable for all users, not just the owner; the returned flag is not checked.
        file.setExecutable(true, false);
        return file;
    }

    private String createLauncherScript() {
        LauncherConfig config = variant.getLauncherConfig();
        JavaInvocation java = config.getJavaInvocation();
        String relativePath = LauncherUtil.getRelativeLauncherPath(variant, context);
        // Counts the directories between the installation and the launcher: "bin/myapp" splits
        // into two parts, giving depth 1, so the script steps up once from bin; "myapp" gives 0.
        int depth = relativePath.split("/").length - 1;
        List<String> script = new ArrayList<>();
        script.add("#!/bin/sh");
        // A newline in the name would end the comment line and turn the rest into a command.
        script.add("# Launcher of " + config.getApplication().getName(true).replace('\n', ' '));
        script.add("LAUNCHER_ID=" + ScriptBuilder.quote(variant.getDisplayedId()));
        script.add("LAUNCHER_TYPE=" + config.getExecutable().getType());
        script.add("MAIN_CLASS=" + ScriptBuilder.quote(java.getMainClass(true)));
        // One entry per line so path_list in the script can read them; relative entries are
        // resolved there.
        script.add("CLASS_PATH=" + ScriptBuilder.quote(String.join("\n", java.getClassPath(true))));
        script.add("MODULE_PATH=" + ScriptBuilder.quote(String.join("\n", java.getModulePath(true))));
        script.add("ARGUMENTS=" + ScriptBuilder.quote(java.getArguments(true)));
        script.add("SPLASH_IMAGE=" + ScriptBuilder.quote(splashImage(config)));
        script.add("MIN_VERSION=" + ScriptBuilder.quote(context.getProject().getInstallerSettings().getJavaMinVersion(true)));
        script.add("SERVICE_NAME=" + ScriptBuilder.quote(variant.getName(true)));
        script.add("");
        // Follows a chain of symbolic links to the real script; a relative target is resolved
        // against the directory of the link, not the current directory.
        script.add("prg=$0");
        script.add("while [ -h \"$prg\" ]; do");
        script.add("    link=$(readlink \"$prg\")");
        script.add("    case \"$link\" in /*) prg=$link ;; *) prg=$(dirname \"$prg\")/$link ;; esac");
        script.add("done");
        // cd and pwd turn a relative location into an absolute one.
        script.add("INSTALL_DIR=$(cd \"$(dirname \"$prg\")\" && pwd)");
        for (int i = 0; i < depth; i++) {
            script.add("INSTALL_DIR=$(dirname \"$INSTALL_DIR\")");
        }
        // The options file lies beside the resolved script and is named after it, e.g.
        // bin/myapp.vmoptions.
        script.add("VMOPTIONS_FILE=\"$(cd \"$(dirname \"$prg\")\" && pwd)/$(basename \"$prg\").vmoptions\"");
        script.add("");
        script.add("fail() {");
        script.add("    echo \"$1\" >&2");
        script.add("    exit 1");
        script.add("}");
        script.add("");
        script.add("JAVA=");
        // Bundled runtime first, then the two variables; unset or empty ones fail the -n test, and
        // only an executable bin/java is accepted.
        script.add("for home in \"$INSTALL_DIR/jre\" \"$INSTALL4J_JAVA_HOME\" \"$JAVA_HOME\"; do");
        script.add("    if [ -n \"$home\" ] && [ -x \"$home/bin/java\" ]; then");
        script.add("        JAVA=$home/bin/java");
        script.add("        break");
        script.add("    fi");
        script.add("done");
        // PATH is the last fallback; without any Java the script stops with exit status 1.
        script.add("[ -n \"$JAVA\" ] || JAVA=$(command -v java) || fail \"No Java runtime was found. Please set INSTALL4J_JAVA_HOME or JAVA_HOME.\"");
        script.add("if [ -n \"$MIN_VERSION\" ]; then");
        // Takes the quoted text of the first line containing "version", e.g. 17.0.2 from: openjdk
        // version "17.0.2".
        script.add("    version=$(\"$JAVA\" -version 2>&1 | awk -F'\"' '/version/ { print $2; exit }')");
        // Compares numeric parts split at '.', '_', '+' and '-', only as many as MIN_VERSION has,
        // and prints 1 when too old. A 1.x version is too old for any minimum not starting with 1:
        // 1.8.0_292 against 11 prints 1, 17.0.2 against 11 prints 0, and an equal version prints
        // 0.
        script.add("    too_old=$(awk -v a=\"$version\" -v b=\"$MIN_VERSION\" 'BEGIN { n = split(a, x, /[._+-]/); m = split(b, y, /[._+-]/);");
        script.add("        if (x[1] == 1 && y[1] != 1) { print 1; exit } for (i = 1; i <= m; i++) { if (x[i] + 0 < y[i] + 0) { print 1; exit } if (x[i] + 0 > y[i] + 0) { print 0; exit } } print 0 }')");
        script.add("    [ \"$too_old\" = 0 ] || fail \"Java $MIN_VERSION or later is required, $JAVA is version $version.\"");
        script.add("fi");
        script.add("");
        // Turns the newline-separated list into a colon-separated one and makes relative entries
        // absolute: with INSTALL_DIR /opt/app, "lib/a.jar" and "/opt/x.jar" give
        // /opt/app/lib/a.jar:/opt/x.jar, since ${result:+:} puts a colon only between entries.
        script.add("path_list() {");
        script.add("    result=");
        script.add("    while IFS= read -r entry; do");
        script.add("        [ -z \"$entry\" ] && continue");
        script.add("        case \"$entry\" in /*) ;; *) entry=\"$INSTALL_DIR/$entry\" ;; esac");
        script.add("        result=\"$result${result:+:}$entry\"");
        script.add("    done <<EOF");
        script.add("$1");
        script.add("EOF");
        script.add("    printf %s \"$result\"");
        script.add("}");
        script.add("");
        script.add("quote() {");
        // Wraps the text in single quotes and turns each quote inside it into '\'' so the evals
        // below read it back unchanged.
        script.add("    printf \"'%s'\" \"$(printf '%s' \"$1\" | sed \"s/'/'\\\\\\\\''/g\")\"");
        script.add("}");
        script.add("");
        script.add("start_java() {");
        script.add("    args=");
        // The caller's arguments are saved quoted first, because set -- below replaces the
        // positional parameters.
        script.add("    for arg in \"$@\"; do");
        script.add("        args=\"$args $(quote \"$arg\")\"");
        script.add("    done");
        script.add("    options=");
        script.add("    if [ -f \"$VMOPTIONS_FILE\" ]; then");
        // The second test keeps a last line that has no trailing newline; blank lines and lines
        // starting with '#' are skipped.
        script.add("        while IFS= read -r option || [ -n \"$option\" ]; do");
        script.add("            case \"$option\" in \"#\"*|\"\") ;; *) options=\"$options $(quote \"$option\")\" ;; esac");
        script.add("        done < \"$VMOPTIONS_FILE\"");
        script.add("    fi");
        script.add("    CP=$(path_list \"$CLASS_PATH\")");
        script.add("    MP=$(path_list \"$MODULE_PATH\")");
        // VM options come first, then splash, properties and paths, so all precede the main class;
        // anything after MAIN_CLASS goes to the application.
        script.add("    eval \"set -- $options\"");
        script.add("    [ -n \"$SPLASH_IMAGE\" ] && set -- \"$@\" \"-splash:$INSTALL_DIR/$SPLASH_IMAGE\"");
        script.add("    set -- \"$@\" \"-Dinstall4j.launcherId=$LAUNCHER_ID\" \"-Dinstall4j.installationDir=$INSTALL_DIR\"");
        script.add("    [ -n \"$MP\" ] && set -- \"$@\" --module-path \"$MP\" --add-modules ALL-MODULE-PATH");
        script.add("    [ -n \"$CP\" ] && set -- \"$@\" -cp \"$CP\"");
        // ARGUMENTS is expanded inside eval, so quoting within it is parsed by the shell, followed
        // by the caller's own arguments.
        script.add("    eval \"set -- \\\"\\$@\\\" \\\"\\$MAIN_CLASS\\\" $ARGUMENTS $args\"");
        // Relative paths used by the application then resolve against the installation; exec hands
        // the process, its signals and its exit status to Java.
        script.add("    cd \"$INSTALL_DIR\" || exit 1");
        script.add("    exec \"$JAVA\" \"$@\"");
        script.add("}");
        script.add("");
        if (config.getExecutable().getType() == ExecutableType.SERVICE) {
            // The PID file lies in the installation's .install4j directory, named after the
            // service.
            script.add("PID_FILE=\"$INSTALL_DIR/.install4j/$SERVICE_NAME.pid\"");
            script.add("case \"$1\" in");
            script.add("    start)");
            script.add("        shift");
            // Re-runs the resolved script with "run" in the background, detached from the
            // terminal; since nohup and the script both exec, the PID recorded from $! ends up
            // being Java's.
            script.add("        nohup \"$prg\" run \"$@\" > /dev/null 2>&1 &");
            script.add("        echo $! > \"$PID_FILE\"");
            script.add("        exit 0 ;;");
            script.add("    stop)");
            // Removes the PID file even when no process was running or kill failed.
            script.add("        [ -f \"$PID_FILE\" ] && kill \"$(cat \"$PID_FILE\")\" 2> /dev/null");
            script.add("        rm -f \"$PID_FILE\"");
            script.add("        exit 0 ;;");
            script.add("    status)");
            // kill -0 only tests whether the process exists; exit 3 reports a stopped service as
            // init scripts do.
            script.add("        if [ -f \"$PID_FILE\" ] && kill -0 \"$(cat \"$PID_FILE\")\" 2> /dev/null; then");
            script.add("            echo \"$SERVICE_NAME is running\"");
            script.add("            exit 0");
            script.add("        fi");
            script.add("        echo \"$SERVICE_NAME is not running\"");
            script.add("        exit 3 ;;");
            script.add("    run)");
            script.add("        shift");
            script.add("        start_java \"$@\" ;;");
            script.add("    *)");
            // An unknown or missing command prints the usage and exits with 2.
            script.add("        echo \"Usage: $0 start|stop|status|run [arguments]\" >&2");
            script.add("        exit 2 ;;");
            script.add("esac");
        } else {
            script.add("start_java \"$@\"");
        }
        return String.join("\n", script) + "\n";
    }

    /**
     * The splash image's path in the installation, when the launcher shows one.
     */
    private static String splashImage(LauncherConfig config) {
        // An empty string makes the script skip the -splash option.
        if (!config.getStartupSettings().isEnabled()) {
            return "";
        }
        String image = config.getStartupSettings().getSplashImage(true);
        int dot = image.lastIndexOf('.');
        // The path is named after the executable and keeps the image's extension, e.g. image
        // "images/logo.png" for executable "myapp" gives ".install4j/myapp_splash.png"; the script
        // prefixes INSTALL_DIR.
        return image.isEmpty() ? "" : ".install4j/" + config.getExecutable().getName(true) + "_splash" + (dot >= 0 ? image.substring(dot) : "");
    }
}
