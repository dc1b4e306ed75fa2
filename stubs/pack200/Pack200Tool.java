/*
 * A small stand-in for the pack200 tool that JDKs before version 14 shipped, written from its
 * callers (com.install4j.jre.archive.JreCopier). The script "pack200" beside this file starts it.
 * Command line: [-g|--no-gzip] OUTPUT.pack INPUT.jar; without -g the output is gzip-compressed,
 * like the original tool. Packing is done by the Pack200 packer of commons-compress.
 */
package pack200;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.apache.commons.compress.harmony.pack200.Archive;
import org.apache.commons.compress.harmony.pack200.PackingOptions;

public class Pack200Tool {

    public static void main(String[] args) {
        boolean gzip = true;
        List<String> files = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("-g") || arg.equals("--no-gzip")) {
                gzip = false;
            } else if (arg.startsWith("-J")) {
                // JVM options are taken by the script; they are ignored when this class is run
                // directly.
            } else if (arg.startsWith("-")) {
                System.err.println("pack200: unsupported option " + arg);
                System.exit(2);
            } else {
                files.add(arg);
            }
        }
        if (files.size() != 2) {
            System.err.println("Usage: pack200 [-g] OUTPUT.pack INPUT.jar");
            System.exit(2);
        }
        try {
            pack(files.get(1), files.get(0), gzip);
        } catch (IOException | RuntimeException e) {
            System.err.println("pack200: " + files.get(1) + ": " + e);
            System.exit(1);
        }
    }

    private static void pack(String jarPath, String packPath, boolean gzip) throws IOException {
        PackingOptions options = new PackingOptions();
        options.setGzip(gzip);
        try (JarFile jarFile = new JarFile(jarPath);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(packPath))) {
            new Archive(jarFile, out, options).pack();
        }
    }
}
