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
    private long tarSize;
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
                script = ((InstallerBuilder) context).createInstallerScript(variant, tarSize, appendedSize);
            } catch (CompileException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else {
            script = createLauncherScript();
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("The directory " + directory + " cannot be created.");
        }
        File file = File.createTempFile("launcher", ".sh", directory);
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        file.setExecutable(true, false);
        return file;
    }

    private String createLauncherScript() {
        LauncherConfig config = variant.getLauncherConfig();
        JavaInvocation java = config.getJavaInvocation();
        String relativePath = LauncherUtil.getRelativeLauncherPath(variant, context);
        int depth = relativePath.split("/").length - 1;
        List<String> s = new ArrayList<>();
        s.add("#!/bin/sh");
        s.add("# Launcher of " + config.getApplication().getName(true).replace('\n', ' '));
        s.add("LAUNCHER_ID=" + ScriptBuilder.quote(variant.getDisplayedId()));
        s.add("LAUNCHER_TYPE=" + config.getExecutable().getType());
        s.add("MAIN_CLASS=" + ScriptBuilder.quote(java.getMainClass(true)));
        s.add("CLASS_PATH=" + ScriptBuilder.quote(String.join("\n", java.getClassPath(true))));
        s.add("MODULE_PATH=" + ScriptBuilder.quote(String.join("\n", java.getModulePath(true))));
        s.add("ARGUMENTS=" + ScriptBuilder.quote(java.getArguments(true)));
        s.add("SPLASH_IMAGE=" + ScriptBuilder.quote(splashImage(config)));
        s.add("MIN_VERSION=" + ScriptBuilder.quote(context.getProject().getInstallerSettings().getJavaMinVersion(true)));
        s.add("SERVICE_NAME=" + ScriptBuilder.quote(variant.getName(true)));
        s.add("");
        s.add("prg=$0");
        s.add("while [ -h \"$prg\" ]; do");
        s.add("    link=$(readlink \"$prg\")");
        s.add("    case \"$link\" in /*) prg=$link ;; *) prg=$(dirname \"$prg\")/$link ;; esac");
        s.add("done");
        s.add("INSTALL_DIR=$(cd \"$(dirname \"$prg\")\" && pwd)");
        for (int i = 0; i < depth; i++) {
            s.add("INSTALL_DIR=$(dirname \"$INSTALL_DIR\")");
        }
        s.add("VMOPTIONS_FILE=\"$(cd \"$(dirname \"$prg\")\" && pwd)/$(basename \"$prg\").vmoptions\"");
        s.add("");
        s.add("fail() {");
        s.add("    echo \"$1\" >&2");
        s.add("    exit 1");
        s.add("}");
        s.add("");
        s.add("JAVA=");
        s.add("for home in \"$INSTALL_DIR/jre\" \"$INSTALL4J_JAVA_HOME\" \"$JAVA_HOME\"; do");
        s.add("    if [ -n \"$home\" ] && [ -x \"$home/bin/java\" ]; then");
        s.add("        JAVA=$home/bin/java");
        s.add("        break");
        s.add("    fi");
        s.add("done");
        s.add("[ -n \"$JAVA\" ] || JAVA=$(command -v java) || fail \"No Java runtime was found. Please set INSTALL4J_JAVA_HOME or JAVA_HOME.\"");
        s.add("if [ -n \"$MIN_VERSION\" ]; then");
        s.add("    version=$(\"$JAVA\" -version 2>&1 | awk -F'\"' '/version/ { print $2; exit }')");
        s.add("    too_old=$(awk -v a=\"$version\" -v b=\"$MIN_VERSION\" 'BEGIN { n = split(a, x, /[._+-]/); m = split(b, y, /[._+-]/);");
        s.add("        if (x[1] == 1 && y[1] != 1) { print 1; exit } for (i = 1; i <= m; i++) { if (x[i] + 0 < y[i] + 0) { print 1; exit } if (x[i] + 0 > y[i] + 0) { print 0; exit } } print 0 }')");
        s.add("    [ \"$too_old\" = 0 ] || fail \"Java $MIN_VERSION or later is required, $JAVA is version $version.\"");
        s.add("fi");
        s.add("");
        s.add("path_list() {");
        s.add("    result=");
        s.add("    while IFS= read -r entry; do");
        s.add("        [ -z \"$entry\" ] && continue");
        s.add("        case \"$entry\" in /*) ;; *) entry=\"$INSTALL_DIR/$entry\" ;; esac");
        s.add("        result=\"$result${result:+:}$entry\"");
        s.add("    done <<EOF");
        s.add("$1");
        s.add("EOF");
        s.add("    printf %s \"$result\"");
        s.add("}");
        s.add("");
        s.add("quote() {");
        s.add("    printf \"'%s'\" \"$(printf '%s' \"$1\" | sed \"s/'/'\\\\\\\\''/g\")\"");
        s.add("}");
        s.add("");
        s.add("start_java() {");
        s.add("    args=");
        s.add("    for arg in \"$@\"; do");
        s.add("        args=\"$args $(quote \"$arg\")\"");
        s.add("    done");
        s.add("    options=");
        s.add("    if [ -f \"$VMOPTIONS_FILE\" ]; then");
        s.add("        while IFS= read -r option || [ -n \"$option\" ]; do");
        s.add("            case \"$option\" in \"#\"*|\"\") ;; *) options=\"$options $(quote \"$option\")\" ;; esac");
        s.add("        done < \"$VMOPTIONS_FILE\"");
        s.add("    fi");
        s.add("    CP=$(path_list \"$CLASS_PATH\")");
        s.add("    MP=$(path_list \"$MODULE_PATH\")");
        s.add("    eval \"set -- $options\"");
        s.add("    [ -n \"$SPLASH_IMAGE\" ] && set -- \"$@\" \"-splash:$INSTALL_DIR/$SPLASH_IMAGE\"");
        s.add("    set -- \"$@\" \"-Dinstall4j.launcherId=$LAUNCHER_ID\" \"-Dinstall4j.installationDir=$INSTALL_DIR\"");
        s.add("    [ -n \"$MP\" ] && set -- \"$@\" --module-path \"$MP\" --add-modules ALL-MODULE-PATH");
        s.add("    [ -n \"$CP\" ] && set -- \"$@\" -cp \"$CP\"");
        s.add("    eval \"set -- \\\"\\$@\\\" \\\"\\$MAIN_CLASS\\\" $ARGUMENTS $args\"");
        s.add("    cd \"$INSTALL_DIR\" || exit 1");
        s.add("    exec \"$JAVA\" \"$@\"");
        s.add("}");
        s.add("");
        if (config.getExecutable().getType() == ExecutableType.SERVICE) {
            s.add("PID_FILE=\"$INSTALL_DIR/.install4j/$SERVICE_NAME.pid\"");
            s.add("case \"$1\" in");
            s.add("    start)");
            s.add("        shift");
            s.add("        nohup \"$prg\" run \"$@\" > /dev/null 2>&1 &");
            s.add("        echo $! > \"$PID_FILE\"");
            s.add("        exit 0 ;;");
            s.add("    stop)");
            s.add("        [ -f \"$PID_FILE\" ] && kill \"$(cat \"$PID_FILE\")\" 2> /dev/null");
            s.add("        rm -f \"$PID_FILE\"");
            s.add("        exit 0 ;;");
            s.add("    status)");
            s.add("        if [ -f \"$PID_FILE\" ] && kill -0 \"$(cat \"$PID_FILE\")\" 2> /dev/null; then");
            s.add("            echo \"$SERVICE_NAME is running\"");
            s.add("            exit 0");
            s.add("        fi");
            s.add("        echo \"$SERVICE_NAME is not running\"");
            s.add("        exit 3 ;;");
            s.add("    run)");
            s.add("        shift");
            s.add("        start_java \"$@\" ;;");
            s.add("    *)");
            s.add("        echo \"Usage: $0 start|stop|status|run [arguments]\" >&2");
            s.add("        exit 2 ;;");
            s.add("esac");
        } else {
            s.add("start_java \"$@\"");
        }
        return String.join("\n", s) + "\n";
    }

    /**
     * The splash image's path in the installation, when the launcher shows one.
     */
    private static String splashImage(LauncherConfig config) {
        if (!config.getStartupSettings().isEnabled()) {
            return "";
        }
        String image = config.getStartupSettings().getSplashImage(true);
        int dot = image.lastIndexOf('.');
        return image.isEmpty() ? "" : ".install4j/" + config.getExecutable().getName(true) + "_splash" + (dot >= 0 ? image.substring(dot) : "");
    }
}
