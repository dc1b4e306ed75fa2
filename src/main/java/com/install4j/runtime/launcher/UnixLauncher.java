package com.install4j.runtime.launcher;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Properties;

/**
 * Java side of a Unix launcher: applies the launcher's settings, then runs the application's main
 * class. The settings are keyed by numeric ids:
 * <ul>
 * <li>102/103: redirect stderr (1) to the file 103; 104/105: redirect stdout (1) to the file 105.
 * Relative files are taken from the installation directory (the working directory). A file is
 * created when the first byte is written, so a run without output leaves none.</li>
 * <li>10109-10115 and 10116-10122: two text lines drawn on the splash screen the JVM shows (the
 * status line and the version line), each as x, y (baseline), text, -, font size, colour "r,g,b"
 * and font weight (700 and above is bold).</li>
 * <li>executablePath: the launcher's path relative to the installation directory; published to the
 * application as the system properties "install4j.exePath" (absolute) and "install4j.installationDir".</li>
 * </ul>
 */
public final class UnixLauncher {
    public static final String ACTION_LAUNCH = "launch";

    private static final String REDIRECT_STDERR = "102";
    private static final String STDERR_FILE = "103";
    private static final String REDIRECT_STDOUT = "104";
    private static final String STDOUT_FILE = "105";
    private static final String EXECUTABLE_PATH = "executablePath";
    private static final int STATUS_LINE = 10109;
    private static final int VERSION_LINE = 10116;
    private static final int BOLD_WEIGHT = 700;

    private UnixLauncher() {
    }

    /**
     * Entry point of the executables the second program compiles: args are the launcher id, the
     * main class and its arguments; the settings are taken from the system properties.
     */
    public static void main(String[] args) {
        start(args[1], ACTION_LAUNCH, args[0], System.getProperties(), Arrays.copyOfRange(args, 2, args.length));
    }

    /**
     * Runs mainClass's main with args after applying properties. A main class that cannot be
     * started, or whose main throws, is reported on stderr (after redirection) and exits with 1.
     *
     * @param action     what to do; only "launch" is known
     * @param launcherId the launcher's id, named in error messages
     */
    public static void start(String mainClass, String action, String launcherId, Properties properties, String[] args) {
        if (!ACTION_LAUNCH.equals(action)) {
            throw new IllegalArgumentException("launcher " + launcherId + ": unknown action " + action);
        }
        File installationDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        setUpExecutable(installationDir, properties);
        if (isOn(properties, REDIRECT_STDERR)) {
            System.setErr(redirect(System.err, installationDir, properties.getProperty(STDERR_FILE)));
        }
        if (isOn(properties, REDIRECT_STDOUT)) {
            System.setOut(redirect(System.out, installationDir, properties.getProperty(STDOUT_FILE)));
        }
        drawSplashText(properties);

        Method main;
        try {
            Class<?> type = Class.forName(mainClass, true, UnixLauncher.class.getClassLoader());
            main = type.getMethod("main", String[].class);
            if (!Modifier.isStatic(main.getModifiers())) {
                throw new NoSuchMethodException(mainClass + ".main is not static");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            System.err.println("Launcher " + launcherId + ": cannot start " + mainClass + ": " + e);
            System.exit(1);
            return;
        }
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            System.exit(1);
        } catch (IllegalAccessException e) {
            System.err.println("Launcher " + launcherId + ": cannot start " + mainClass + ": " + e);
            System.exit(1);
        }
    }

    private static void setUpExecutable(File installationDir, Properties properties) {
        System.setProperty("install4j.installationDir", installationDir.getPath());
        String executablePath = properties.getProperty(EXECUTABLE_PATH);
        if (executablePath != null) {
            System.setProperty("install4j.exePath", new File(installationDir, executablePath).getPath());
        }
    }

    private static boolean isOn(Properties properties, String id) {
        return "1".equals(properties.getProperty(id));
    }

    private static PrintStream redirect(PrintStream original, File installationDir, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return original;
        }
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(installationDir, fileName);
        }
        return new PrintStream(new LazyFileOutputStream(file, original), true);
    }

    /**
     * Draws the status and version lines on the splash screen, if the JVM shows one.
     */
    private static void drawSplashText(Properties properties) {
        if (properties.getProperty(String.valueOf(STATUS_LINE + 2)) == null && properties.getProperty(String.valueOf(VERSION_LINE + 2)) == null) {
            return;
        }
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SplashScreen splashScreen;
        try {
            splashScreen = SplashScreen.getSplashScreen();
        } catch (UnsupportedOperationException e) {
            return;
        }
        if (splashScreen == null) {
            return;
        }
        try {
            Graphics2D graphics = splashScreen.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            drawTextLine(graphics, properties, STATUS_LINE);
            drawTextLine(graphics, properties, VERSION_LINE);
            graphics.dispose();
            splashScreen.update();
        } catch (IllegalStateException e) {
            // the splash screen was closed meanwhile
        }
    }

    private static void drawTextLine(Graphics2D graphics, Properties properties, int firstId) {
        String text = properties.getProperty(String.valueOf(firstId + 2));
        if (text == null || text.isEmpty()) {
            return;
        }
        int x = intValue(properties, firstId, 0);
        int y = intValue(properties, firstId + 1, 0);
        int size = intValue(properties, firstId + 4, 12);
        int weight = intValue(properties, firstId + 6, 400);
        graphics.setFont(new Font(Font.DIALOG, weight >= BOLD_WEIGHT ? Font.BOLD : Font.PLAIN, size));
        graphics.setColor(parseColor(properties.getProperty(String.valueOf(firstId + 5))));
        graphics.drawString(text, x, y);
    }

    private static int intValue(Properties properties, int id, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(String.valueOf(id), String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * "r,g,b"; black if missing or unreadable.
     */
    private static Color parseColor(String value) {
        if (value != null) {
            String[] parts = value.split(",");
            if (parts.length == 3) {
                try {
                    return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
                } catch (IllegalArgumentException e) {
                    return Color.BLACK;
                }
            }
        }
        return Color.BLACK;
    }

    /**
     * Opens its file on the first write; if the file cannot be opened, writes to the original
     * stream instead.
     */
    private static final class LazyFileOutputStream extends OutputStream {
        private final File file;
        private final OutputStream fallback;
        private OutputStream out;

        LazyFileOutputStream(File file, OutputStream fallback) {
            this.file = file;
            this.fallback = fallback;
        }

        private synchronized OutputStream stream() {
            if (out == null) {
                try {
                    out = new FileOutputStream(file);
                } catch (IOException e) {
                    out = fallback;
                }
            }
            return out;
        }

        @Override
        public void write(int b) throws IOException {
            stream().write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (len > 0) {
                stream().write(b, off, len);
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            if (out != null) {
                out.flush();
            }
        }

        @Override
        public synchronized void close() throws IOException {
            if (out != null && out != fallback) {
                out.close();
            }
        }
    }
}
