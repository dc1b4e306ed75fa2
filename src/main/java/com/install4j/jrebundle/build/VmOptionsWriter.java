package com.install4j.jrebundle.build;

import com.install4j.config.launcher.LauncherVariant;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.media.components.MediaComponent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the VM options file of a launcher: its VM parameters, one per line, which the user can
 * edit after installation. The launcher reads the file each time it starts Java.
 */
public class VmOptionsWriter {
    private final BuildContext context;

    public VmOptionsWriter(BuildContext context) {
        this.context = context;
    }

    /**
     * Adds the VM options file at path to root. Returns false, adding nothing, if the launcher
     * has no VM parameters, unless always is true.
     */
    public boolean write(MediaComponent root, LauncherVariant variant, String path, boolean always) throws IOException {
        List<String> options = splitParameters(variant.getLauncherConfig().getJavaInvocation().getVmParameters(true));
        if (options.isEmpty() && !always) {
            return false;
        }
        File file = File.createTempFile("vmoptions", ".txt", context.getTempDir());
        List<String> lines = new ArrayList<>();
        lines.add("# VM options of " + variant.getName(true) + ", one per line");
        lines.addAll(options);
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        root.addFile(path, file);
        return true;
    }

    /**
     * Splits at spaces outside double quotes; the quotes are removed.
     */
    static List<String> splitParameters(String parameters) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char ch : parameters.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (current.length() > 0) {
                    result.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(ch);
            }
        }
        if (current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }
}
