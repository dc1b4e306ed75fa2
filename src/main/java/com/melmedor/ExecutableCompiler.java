/*
 * Turns a project config into a runnable launcher script. compile() checks the required settings,
 * sets outputDirectory and jarInExe, then builds one value per template placeholder; pathList,
 * splashImage and the native library loop go through runtimePath, which in JAR-in-executable mode
 * also records each referenced file in embeddedFiles. fill() then substitutes the values into the
 * template read from disk, and the script is written with the recorded files appended as a tar.gz.
 * Because runtimePath depends on both fields and fills embeddedFiles, every value must be computed
 * after those fields are set and before the payload check.
 */
package com.melmedor;

import com.melmedor.config.ClasspathEntryType;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ProjectConfig;
import com.melmedor.config.classpath.FailOnErrorEntry;
import com.melmedor.config.classpath.entries.ArchiveEntry;
import com.melmedor.config.classpath.entries.EnvVarEntry;
import com.melmedor.config.classpath.entries.ScanDirectoryEntry;
import com.melmedor.config.items.FileLocation;
import com.melmedor.config.splash.TextLineSettings;
import com.melmedor.errors.CompileException;
import com.melmedor.util.PathResolver;
import com.install4j.runtime.launcher.UnixLauncher;
import com.welneria.internal.gui.GuiUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static com.melmedor.config.ProjectConfig.*;

/**
 * Compiles a config into an executable: fills the launcher template with the config's values and
 * writes it, executable, into the output directory. In JAR-in-executable mode the files the
 * executable refers to are appended to it as a tar.gz.
 */
public class ExecutableCompiler {
    /**
     * System property with the path of the launcher template. Without it the template is taken
     * from stubs/com/melmedor/launcher-template.sh in the installation directory.
     */
    public static final String TEMPLATE_PROPERTY = "melmedor.launcherTemplate";
    private static final Pattern PLACEHOLDER = Pattern.compile("@([A-Z0-9_]+)@");
    /**
     * Ten characters wide, like the %010d offset that replaces it, so the patch in compile()
     * leaves the script's byte length unchanged.
     */
    private static final String NO_PAYLOAD = "0000000000";

    private final ProjectConfig config;
    private final Consumer<String> log;
    /**
     * Filled by runtimePath in JAR-in-executable mode; a file's index here is also the name of its
     * directory in the payload.
     */
    private final List<File> embeddedFiles = new ArrayList<>();
    private File outputDirectory;
    private boolean jarInExe;

    /**
     * @param log receives the progress and warning messages
     */
    public ExecutableCompiler(ProjectConfig config, Consumer<String> log) {
        this.config = config;
        this.log = log;
    }

    /**
     * @return the executable
     */
    public File compile() throws CompileException {
        String mainClass = config.get(MAIN_CLASS).trim();
        if (mainClass.isEmpty()) {
            throw new CompileException("No main class has been specified.");
        }
        String executableName = config.get(EXECUTABLE_NAME).trim();
        if (executableName.isEmpty()) {
            throw new CompileException("No executable name has been specified.");
        }
        // The output directory is set before any path values are built, because runtimePath
        // relativizes against it; a blank setting means the distribution directory.
        File distributionDirectory = resolve(config.get(DISTRIBUTION_DIRECTORY));
        outputDirectory = config.get(OUTPUT_DIRECTORY).trim().isEmpty() ? distributionDirectory : resolve(config.get(OUTPUT_DIRECTORY));
        // Must be set before the first runtimePath call, which decides from it whether to embed or
        // relativize.
        jarInExe = config.getEnum(MODE, Mode.class) == Mode.JAR_IN_EXE;

        Map<String, String> values = new HashMap<>();
        values.put("VERSION_INFO", versionInfo());
        values.put("LAUNCHER_TYPE", config.get(EXECUTABLE_TYPE));
        values.put("MAIN_CLASS", mainClass);
        values.put("CLASS_PATH", pathList(config.getPath(ClasspathEntryType.CLASSPATH)));
        values.put("MODULE_PATH", pathList(config.getPath(ClasspathEntryType.MODULE)));
        // Checked after both lists are built; in JAR-in-executable mode missing files are dropped,
        // so a path list can end up empty here.
        if (values.get("CLASS_PATH").isEmpty() && values.get("MODULE_PATH").isEmpty()) {
            throw new CompileException("The class path is empty.");
        }
        List<String> libraryDirectories = new ArrayList<>();
        for (String directory : config.getList(NATIVE_LIBRARY_DIRECTORIES)) {
            libraryDirectories.add(runtimePath(resolve(directory)));
        }
        values.put("NATIVE_LIBRARY_DIRECTORIES", String.join("\n", libraryDirectories));
        values.put("SPLASH_IMAGE", splashImage());
        values.put("SPLASH_TEXT", splashText());
        // The launcher classes are only needed to draw splash text, so without text lines no
        // launcher class path is put in.
        values.put("LAUNCHER_CLASS_PATH", values.get("SPLASH_TEXT").isEmpty() ? "" : launcherClassPath());
        values.put("VM_PARAMETERS", oneLine(config.get(VM_PARAMETERS)));
        values.put("ARGUMENTS", oneLine(config.get(ARGUMENTS)));
        values.put("WORKING_DIRECTORY", config.get(WORKING_DIRECTORY).trim());
        values.put("STDERR_FILE", config.getBoolean(REDIRECT_STDERR) ? config.get(STDERR_FILE).trim() : "");
        values.put("STDOUT_FILE", config.getBoolean(REDIRECT_STDOUT) ? config.get(STDOUT_FILE).trim() : "");
        values.put("SEARCH_SEQUENCE", String.join("\n", config.getList(SEARCH_SEQUENCE)));
        values.put("MIN_VERSION", config.get(MIN_VERSION).trim());
        values.put("MAX_VERSION", config.get(MAX_VERSION).trim());
        values.put("REQUIRE_64BIT", config.get(WIN64));
        values.put("PREFERRED_VM", config.get(PREFERRED_VM));
        values.put("REQUIRE_ADMIN", String.valueOf(config.getEnum(EXECUTION_LEVEL, ExecutionLevel.class) == ExecutionLevel.REQUIRE_ADMINISTRATOR));
        values.put("DPI_AWARE", config.get(DPI_AWARE));
        String serviceName = config.get(SERVICE_NAME).trim();
        // A blank service name falls back to the executable name.
        values.put("SERVICE_NAME", serviceName.isEmpty() ? executableName : serviceName);
        values.put("SERVICE_DESCRIPTION", oneLine(config.get(SERVICE_DESCRIPTION)));
        values.put("MESSAGE_JRE_NOT_FOUND", config.getMessage(MESSAGE_JRE_NOT_FOUND));
        values.put("MESSAGE_JRE_VERSION", config.getMessage(MESSAGE_JRE_VERSION));
        values.put("MESSAGE_JRE_64", config.getMessage(MESSAGE_JRE_64));
        values.put("MESSAGE_ADMIN", config.getMessage(MESSAGE_ADMIN));
        // The script length is unknown until the template is filled, so the offset starts as zeros
        // and is patched below.
        values.put("PAYLOAD_OFFSET", NO_PAYLOAD);

        byte[] script = fill(readTemplate(), values).getBytes(StandardCharsets.UTF_8);
        File executable = new File(outputDirectory, executableName);
        log.accept("Writing " + executable);
        try {
            if (!embeddedFiles.isEmpty()) {
                // The offset is the UTF-8 byte length of the filled script, where the tar.gz
                // starts; for 5321 bytes it is "0000005321". The replaced text is the quoted form
                // fill() produces for PAYLOAD_OFFSET=@PAYLOAD_OFFSET@, and the equal width keeps
                // the offset true after patching.
                String offset = String.format("%010d", script.length);
                script = new String(script, StandardCharsets.UTF_8).replace("PAYLOAD_OFFSET='" + NO_PAYLOAD + "'", "PAYLOAD_OFFSET='" + offset + "'")
                        .getBytes(StandardCharsets.UTF_8);
            }
            Files.createDirectories(outputDirectory.toPath());
            try (OutputStream out = new FileOutputStream(executable)) {
                out.write(script);
                if (!embeddedFiles.isEmpty()) {
                    writePayload(out);
                }
            }
        } catch (IOException e) {
            throw new CompileException("Cannot write " + executable + ": " + e.getMessage(), e);
        }
        // Sets the execute bit for all users, not only the owner; a failure only logs a warning
        // and the executable is still returned.
        if (!executable.setExecutable(true, false)) {
            log.accept("Warning: cannot make " + executable + " executable");
        }
        log.accept("Compilation finished");
        return executable;
    }

    /**
     * The file named by the system property TEMPLATE_PROPERTY, otherwise the template in the
     * installation directory.
     */
    private static File getTemplateFile() {
        String path = System.getProperty(TEMPLATE_PROPERTY);
        if (path != null) {
            return new File(path);
        }
        // Without an install4j installation directory, the template is looked up relative to the
        // working directory.
        String installationDirectory = System.getProperty("install4j.installationDir", System.getProperty("user.dir"));
        return new File(installationDirectory, "stubs/com/melmedor/launcher-template.sh");
    }

    private static String readTemplate() throws CompileException {
        File template = getTemplateFile();
        try {
            return Files.readString(template.toPath());
        } catch (IOException e) {
            throw new CompileException("Cannot read the launcher template " + template + " (set -D" + TEMPLATE_PROPERTY + "): " + e.getMessage(), e);
        }
    }

    /**
     * Replaces each placeholder by its value as a single-quoted shell word; the version info is
     * put in as comment lines.
     */
    private static String fill(String template, Map<String, String> values) throws CompileException {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // Every placeholder in the template needs a value in the map; an unknown name stops
            // the compile instead of leaving the marker in the script.
            if (value == null) {
                throw new CompileException("The launcher template has an unknown placeholder " + matcher.group());
            }
            // Single-quote escaping for POSIX shells: each ' becomes '\'' (close the quote, an
            // escaped quote, reopen), so it's becomes 'it'\''s'. VERSION_INFO stays unquoted
            // because it is already comment lines.
            String replacement = matcher.group(1).equals("VERSION_INFO") ? value : "'" + value.replace("'", "'\\''") + "'";
            // quoteReplacement keeps $ and \ in values literal instead of treating them as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String versionInfo() {
        if (!config.getBoolean(VERSION_INFO)) {
            return "# No version information";
        }
        StringBuilder info = new StringBuilder();
        // Pairs of comment label and config key; fields with empty values are left out.
        String[][] fields = {{"Product name", PRODUCT_NAME}, {"Version", VERSION}, {"Company", COMPANY_NAME}, {"Description", FILE_DESCRIPTION},
                {"Copyright", COPYRIGHT}};
        for (String[] field : fields) {
            String value = oneLine(config.get(field[1])).trim();
            if (!value.isEmpty()) {
                // A newline goes only between lines, so the result has no trailing newline.
                info.append(info.length() > 0 ? "\n" : "").append("# ").append(field[0]).append(": ").append(value);
            }
        }
        return info.toString();
    }

    /**
     * One line per entry as kind:path, see the launcher template.
     */
    private String pathList(List<ConfigBean> entries) throws CompileException {
        List<String> lines = new ArrayList<>();
        for (ConfigBean entry : entries) {
            boolean failOnError = entry instanceof FailOnErrorEntry && ((FailOnErrorEntry)entry).isFailOnError();
            String kind;
            String value;
            if (entry instanceof EnvVarEntry) {
                kind = "e";
                value = ((EnvVarEntry)entry).getName(true);
            } else if (entry instanceof ArchiveEntry) {
                // The scan-directory check comes inside the archive branch, so a scan directory
                // gets s and any other archive entry gets a.
                kind = entry instanceof ScanDirectoryEntry ? "s" : "a";
                File file = ((FileLocation)entry).getBaseFile();
                // A missing file stops the compile only for a fail-on-error entry. Otherwise it is
                // dropped in JAR-in-executable mode, since it cannot be embedded, and kept as a
                // relative path in the other mode, where it may exist at run time.
                if (!file.exists()) {
                    if (failOnError) {
                        throw new CompileException(file + " was not found.");
                    }
                    log.accept("Warning: " + file + " was not found" + (jarInExe ? " and is left out" : ""));
                    if (jarInExe) {
                        continue;
                    }
                }
                value = runtimePath(file);
            } else {
                // Any other entry kind is rejected.
                throw new CompileException("The entry " + entry + " needs compiler variables, which are not available here.");
            }
            log.accept("Adding " + value);
            // An upper-case kind marks a fail-on-error entry: A:lib/app.jar versus a:lib/app.jar.
            lines.add((failOnError ? kind.toUpperCase() : kind) + ":" + value);
        }
        return String.join("\n", lines);
    }

    private String splashImage() throws CompileException {
        if (!config.getBoolean(SPLASH)) {
            return "";
        }
        File image = resolve(config.get(SPLASH_IMAGE));
        // isFile also rejects a directory given as the image.
        if (!image.isFile()) {
            throw new CompileException("The splash screen image " + image + " was not found.");
        }
        return runtimePath(image);
    }

    /**
     * The status and version lines as the launcher properties UnixLauncher draws them from, one
     * id=value a line; empty without a splash screen or text.
     */
    private String splashText() {
        List<String> lines = new ArrayList<>();
        if (config.getBoolean(SPLASH)) {
            // Each line takes ids from firstId on: 10109 to 10115 for the status line and 10116 to
            // 10122 for the version line, so the two ranges do not overlap.
            textLine(lines, 10109, config.getStatusLine());
            textLine(lines, 10116, config.getVersionLine());
        }
        return String.join("\n", lines);
    }

    private static void textLine(List<String> lines, int firstId, TextLineSettings line) {
        String text = oneLine(line.getText(true));
        // A blank text writes no ids at all, so the launcher gets no settings for that line.
        if (!text.trim().isEmpty()) {
            Color color = GuiUtil.toColor(line.getColorValue());
            // Offsets 0, 1, 2, 4, 5 and 6 are written; for firstId 10109 that is 10109=x, 10110=y,
            // 10111=text, 10113=font size, 10114=r,g,b and 10115=weight.
            lines.add(firstId + "=" + line.getX());
            lines.add((firstId + 1) + "=" + line.getY());
            lines.add((firstId + 2) + "=" + text);
            lines.add((firstId + 4) + "=" + line.getFontSize());
            lines.add((firstId + 5) + "=" + color.getRed() + "," + color.getGreen() + "," + color.getBlue());
            lines.add((firstId + 6) + "=" + (line.isBold() ? 700 : 400));
        }
    }

    /**
     * Where the executable finds UnixLauncher, which draws the text lines.
     */
    private static String launcherClassPath() throws CompileException {
        try {
            // The jar or class directory that holds UnixLauncher on the compiling machine, as an
            // absolute path.
            return new File(UnixLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (URISyntaxException e) {
            throw new CompileException("Cannot locate the launcher classes: " + e.getMessage(), e);
        }
    }

    /**
     * The path the executable uses for file: relative to the executable's directory, or, in
     * JAR-in-executable mode, to the unpacked files, where file is embedded.
     */
    private String runtimePath(File file) {
        if (jarInExe) {
            // The index is taken after adding, so the third embedded lib.jar yields "2/lib.jar"; a
            // file referenced twice is embedded twice under two indices.
            embeddedFiles.add(file);
            return (embeddedFiles.size() - 1) + "/" + file.getName();
        }
        // Both paths are made absolute and normalized so relativize gets comparable paths; output
        // /p/out and file /p/lib/a.jar give ../lib/a.jar.
        Path relative = outputDirectory.toPath().toAbsolutePath().normalize().relativize(file.toPath().toAbsolutePath().normalize());
        return relative.toString().replace(File.separatorChar, '/');
    }

    private File resolve(String path) {
        // Trims the configured path and resolves it against the config's base directory.
        return PathResolver.resolve(path.trim(), config.getBaseDirectory()).toPath().normalize().toFile();
    }

    private static String oneLine(String text) {
        // Each run of CR and LF characters becomes one space, so "a\r\nb" becomes "a b" and cannot
        // break a shell line.
        return text.replaceAll("[\\r\\n]+", " ");
    }

    /**
     * Writes the embedded files as a tar.gz, each under the directory named by its index; closes
     * out.
     */
    private void writePayload(OutputStream out) throws IOException {
        // The gzip stream wraps out, so closing tar finishes the gzip trailer and closes out.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            // POSIX long-name mode allows entry names longer than the 100 characters of a plain
            // tar header.
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (int i = 0; i < embeddedFiles.size(); i++) {
                Path root = embeddedFiles.get(i).toPath().toAbsolutePath();
                try (Stream<Path> paths = Files.walk(root)) {
                    for (Path path : (Iterable<Path>)paths::iterator) {
                        // The name is the index plus the root's own name and the path below it, so
                        // root /p/lib at index 1 yields 1/lib and 1/lib/x.jar, which matches the
                        // "1/lib" that runtimePath returned.
                        String name = i + "/" + root.getParent().relativize(path).toString().replace(File.separatorChar, '/');
                        tar.putArchiveEntry(new TarArchiveEntry(path.toFile(), name));
                        // Directories get an entry with no content; only regular files are copied.
                        if (Files.isRegularFile(path)) {
                            Files.copy(path, tar);
                        }
                        tar.closeArchiveEntry();
                    }
                }
            }
        }
    }
}
