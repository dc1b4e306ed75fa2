package com.install4j.jrebundle.script;

import com.install4j.config.launcher.LauncherVariant;
import com.melmedor.errors.CompileException;

import java.io.IOException;
import java.util.List;

/**
 * Writes the script of a self-extracting installer, the part of the installer that runs first.
 */
public abstract class ScriptBuilder {
    /**
     * The script for the installer's own launcher.
     *
     * @param tarSize      the length of the compressed installation at the end of the installer
     * @param appendedSize the length of everything that follows the script
     */
    public abstract String build(LauncherVariant installer, long tarSize, long appendedSize) throws IOException, CompileException;

    /**
     * A word for a POSIX shell that stands for text exactly.
     */
    public static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * Lines of a POSIX shell script joined with line breaks; the result ends with one.
     */
    protected static String lines(List<String> lines) {
        return String.join("\n", lines) + "\n";
    }
}
