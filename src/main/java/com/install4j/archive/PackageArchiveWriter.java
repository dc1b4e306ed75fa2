package com.install4j.archive;

import com.welneria.internal.util.ProgressRange;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the Linux package writers (RPM, Debian). Holds the maintainer scripts and the package
 * description. The install script runs after the files are in place, the post script before the
 * package is removed.
 */
public abstract class PackageArchiveWriter extends BaseArchiveWriter {
    private String installScript = "";
    private String postScript = "";
    @Nullable
    private String preInstallMessage;
    @Nullable
    private String postInstallMessage;
    @Nullable
    private String description;
    private final Set<String> configFiles = new LinkedHashSet<>();

    protected PackageArchiveWriter(ProgressRange progress, Config config, Log log) {
        super(progress, config, log, false);
    }

    public void setInstallScript(String installScript) {
        this.installScript = installScript;
    }

    public void setPostScript(String postScript) {
        this.postScript = postScript;
    }

    public void setPreInstallMessage(String preInstallMessage) {
        this.preInstallMessage = preInstallMessage;
    }

    public void setPostInstallMessage(String postInstallMessage) {
        this.postInstallMessage = postInstallMessage;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Marks the entry with this archive path as a configuration file. It is registered as such
     * only when the writer was created with config files enabled.
     */
    public void addConfigFile(String path) {
        configFiles.add(toPackagePath(path));
    }

    protected Set<String> getConfigFiles() {
        return configFiles;
    }

    protected String getInstallScript() {
        return installScript;
    }

    protected String getPostScript() {
        return postScript;
    }

    /**
     * A script that prints the pre-install message, or null if there is none.
     */
    @Nullable
    protected String getPreInstallScript() {
        return preInstallMessage == null ? null : echoCommand(preInstallMessage);
    }

    /**
     * The install script followed by the post-install message. A final "exit 0" stays last.
     */
    protected String getInstallScriptWithMessage() {
        if (postInstallMessage == null) {
            return installScript;
        }
        String script = installScript.endsWith("\n") || installScript.isEmpty() ? installScript : installScript + "\n";
        String exit = "exit 0\n";
        if (script.endsWith(exit)) {
            return script.substring(0, script.length() - exit.length()) + echoCommand(postInstallMessage) + exit;
        }
        return script + echoCommand(postInstallMessage);
    }

    protected String getDescription(String defaultDescription) {
        return description == null || description.trim().isEmpty() ? defaultDescription : description;
    }

    /**
     * Absolute package path of an archive path: "opt/app/a.txt" and "./opt/app/a.txt" give
     * "/opt/app/a.txt"; a trailing slash is dropped.
     */
    protected static String toPackagePath(String path) {
        String result = path.replace('\\', '/');
        if (result.startsWith("./")) {
            result = result.substring(1);
        }
        if (!result.startsWith("/")) {
            result = "/" + result;
        }
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String echoCommand(String message) {
        return "echo '" + message.replace("'", "'\\''") + "'\n";
    }
}
