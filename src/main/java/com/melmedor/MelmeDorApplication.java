package com.melmedor;

import com.melmedor.config.ProjectConfig;
import com.melmedor.errors.CompileException;

import java.io.File;
import java.io.IOException;

/**
 * The executable wrapper program. Its main is the command-line compiler: it loads the config file
 * given as its argument and compiles it like the wizard's compile step.
 */
public class MelmeDorApplication extends AbstractApplication {
    private static final MelmeDorApplication INSTANCE = new MelmeDorApplication();

    public static MelmeDorApplication getInstance() {
        return INSTANCE;
    }

    /**
     * Compiler variables come from a host program that embeds the wizard; the standalone program
     * has none, so entries that read them are not offered.
     */
    public boolean isCompilerVariablesEnabled() {
        return false;
    }

    @Override
    public String getProductName() {
        return Project.PRODUCT_NAME;
    }

    /**
     * Exits with 0 when the executable was written, 1 when loading or compiling failed and 2 for
     * wrong arguments.
     */
    public static void main(String[] args) {
        if (args.length == 1 && (args[0].equals("-h") || args[0].equals("--help"))) {
            printUsage();
            return;
        }
        if (args.length != 1 || args[0].startsWith("-")) {
            printUsage();
            System.exit(2);
        }
        try {
            ProjectConfig config = Project.getInstance().load(new File(args[0]));
            new ExecutableCompiler(config, System.out::println).compile();
        } catch (IOException | CompileException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void printUsage() {
        String command = new File(System.getProperty("install4j.exePath", "MelmeDorApplication")).getName();
        System.err.println("Usage: " + command + " CONFIG_FILE");
        System.err.println("Compiles the executable described by the " + Project.PRODUCT_NAME + " config file CONFIG_FILE.");
    }
}
