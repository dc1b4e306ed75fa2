/*
 * Parses the command line of a bundle tool, checks the given Java home and output directory, then
 * hands itself to JreBundler, which reads its settings through the BundleEnvironment and
 * LocalJdkInfo getters and reports progress and results through the callbacks. Every check runs in
 * the constructor, so once main reaches createBundle, jreHome and outputDir hold existing
 * directories. The inner CommandLineOptions parser fills its fields once in parseArguments, and
 * the outer getters read them from there. errorOccurred only prints and returns control, while
 * writeFailed, fatalError and a missing release in getSourceName end the run.
 */
package com.install4j;

import com.welneria.internal.util.StartupHelper;
import com.melmedor.config.ConfigBean;
import com.install4j.config.options.ModuleSet;
import com.install4j.config.options.ModuleSettings;
import com.install4j.jdk.ConsoleProgressDisplay;
import com.install4j.jdk.JdkHomeKt;
import com.install4j.jdk.JdkInfo;
import com.install4j.jdk.LocalJdkInfo;
import com.install4j.jdk.ProgressReporter;
import com.install4j.jrebundle.BundleEnvironment;
import com.install4j.jrebundle.JreBundler;
import com.install4j.runtime.installer.helper.InstallerUtil;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command-line tool that builds a JRE bundle from one Java home directory. It serves as both the
 * environment and the local JDK info for JreBundler. Invalid input and fatal errors print to
 * stderr and end the VM with exit code 1.
 */
public class CreateBundleApplication implements BundleEnvironment, LocalJdkInfo {
    private static final String PROGRAM_NAME = "createbundle";

    /**
     * Optional --jdk-provider-id value; when it is set, the constructor also requires a non-empty
     * jdkRelease.
     */
    private final String jdkProviderId;

    /**
     * Release string from --jdk-release; getSourceName ends the run if it is still null when asked
     * for.
     */
    private final String jdkRelease;

    /**
     * Parsed once in the constructor; getBundleEntries and isPacked read from it later.
     */
    private CommandLineOptions options;

    /**
     * Canonical path of the Java home, possibly moved down to its nested jre directory;
     * getLocalDirectory and getJdkPlatform build on it.
     */
    private String jreHome;

    private String bundleVersion;
    private String bundleId;
    private String outputDir;
    /**
     * Console progress output, handed to JreBundler through getProgressReporter.
     */
    private ProgressReporter progressReporter = new ConsoleProgressDisplay();

    /**
     * Runs the checks in order: help, exactly one positional argument, canonical path, nested jre,
     * existence, platform, output directory, then the provider and release pairing. Each failed
     * check exits, so a constructed object always has an existing jreHome and outputDir.
     */
    public CreateBundleApplication(String[] args) {
        this.options = new CommandLineOptions();
        options.parseArguments(args);
        // --help prints the option list and exits with 0 before any positional argument is
        // required.
        if (options.isHelp()) {
            printHelp();
            System.exit(0);
        }
        String[] remainingArgs = options.getRemainingArgs();
        // Zero or several positional arguments are both rejected; for example "createbundle a b"
        // prints the usage and exits with 1.
        if (remainingArgs.length != 1) {
            printUsage();
            System.exit(1);
        }
        try {
            // Canonicalizing resolves relative paths and ".." against the working directory, so
            // later messages and the bundle source use the full path.
            jreHome = new File(remainingArgs[0]).getCanonicalPath();
        } catch (IOException e) {
            System.err.println("The directory \"" + remainingArgs[0] + "\" is invalid: " + e.getMessage());
            System.exit(1);
        }

        // A JDK may contain its JRE in a nested "jre" directory
        File potentialChildJreDir = new File(jreHome, "jre");
        // The nested directory is taken only if it is itself a Java home, e.g. /opt/jdk8 becomes
        // /opt/jdk8/jre; a plain folder named jre is ignored.
        if (potentialChildJreDir.exists() && potentialChildJreDir.isDirectory() && JdkHomeKt.isJavaHome(potentialChildJreDir)) {
            jreHome = potentialChildJreDir.getPath();
        }

        validateDirectory(jreHome, "java home");

        // A false result from isUsableJava is reported as a JRE for a platform other than the
        // running one.
        if (!JdkHomeKt.isUsableJava(new File(jreHome))) {
            System.err.println("The JRE bundle wizard can only create JRE bundles for the platform you're currently running on.");
            System.err.println("The java home directory " + jreHome + " contains a JRE for a different platform.");
            System.exit(1);
        }

        outputDir = options.getOutputDir();
        // Without --output the bundle goes to the current working directory.
        if (outputDir == null) {
            outputDir = System.getProperty("user.dir");
        }
        validateDirectory(outputDir, "output");
        bundleVersion = options.getVersion();
        bundleId = options.getId();
        jdkProviderId = options.getJdkProviderId();
        jdkRelease = options.getJdkRelease();
        // An empty release counts as missing, so "-p X -r ''" is rejected just like "-p X" alone.
        // Giving only --jdk-release is allowed; getSourceUrl then uses its default provider.
        if (jdkProviderId != null && (jdkRelease == null || jdkRelease.isEmpty())) {
            System.err.println("If you specify --jdk-provider-id, you also have to specify --jdk-release");
            System.exit(1);
        }
    }

    /**
     * Exits with 1 when dir does not exist or is a file; name only fills the message, e.g. "The
     * output directory /tmp/x does not exist."
     */
    private void validateDirectory(String dir, String name) {
        File outputDirectory = new File(dir);
        if (!outputDirectory.exists()) {
            System.err.println("The " + name + " directory " + outputDirectory.getPath() + " does not exist.");
            System.exit(1);
        }
        if (!outputDirectory.isDirectory()) {
            System.err.println("The " + name + " directory " + outputDirectory.getPath() + " is not a directory.");
            System.exit(1);
        }
    }

    /**
     * JreBundler receives this object as its environment and calls back into the getters and
     * report methods below while it runs.
     */
    private void createBundle() {
        JreBundler jreBundler = new JreBundler(this);
        jreBundler.run();
    }

    /**
     * Prints the message after the product title, followed by the short usage, but does not exit;
     * the caller in parseArguments exits afterwards.
     */
    public void reportError(String message) {
        System.err.println(Install4JApplication.PRODUCT_TITLE + ": " + message);
        printUsage();
    }

    private void printUsage() {
        System.err.println("Usage: " + PROGRAM_NAME + " [OPTIONS] [JRE home directory]");
        System.err.println("Try '" + PROGRAM_NAME + " --help for more information'");
    }

    private void printHelp() {
        System.err.println("JRE bundle command line creation utility.");
        System.err.println("Usage: " + PROGRAM_NAME + " [OPTIONS] [JRE home directory]");
        System.err.println();
        System.err.println("Options:");
        System.err.println("-h,  --help               Displays this help.");
        System.err.println("-o,  --output             Output directory, default is the current directory.");
        System.err.println("-v,  --version=<VERSION>  JRE version to be used in the bundle file name.");
        System.err.println("                          The default is the version as reported by the JRE.");
        System.err.println("-i,  --id                 Sets custom id for bundle file name.");
        System.err.println("                          The default is the empty string.");
        System.err.println("-u,  --unpacked           Create bundle with unpacked JAR files as required");
        System.err.println("                          for the macOS single bundle archive.");
        System.err.println("-r,  --jdk-release        Release of JDK that provides the JDK tools. Only");
        System.err.println("         =<RELEASE>       required if the JRE does not contain the jlink tool");
        System.err.println("                          and if the JRE version is 9 or higher. This is not a");
        System.err.println("                          version number, but a release string as shown on the ");
        System.err.println("                          \"JRE Bundles\" step in the install4j IDE.");
        System.err.println("-p,  --jdk-provider-id    JDK provider ID for the JDK that is specified with");
        System.err.println("         =<ID>            --jdk-release. By default \"AdoptOpenJDK\" is used.");
        System.err.println("-m,  --add-modules        Add a comma-separated list of modules to the JRE");
        System.err.println("                          bundle. Can be passed more than once.");
        System.err.println("                          Prefix the module name with - to exclude it.");
        System.err.println("-s,  --add-module-set     Add a set of modules to the JRE bundle, either a");
        System.err.println("       =min|jre|all|none  minimum set, a typical JRE, all modules, or none.");
        System.err.println("                          The default is \"jre\".");
        System.err.println("-j,  --add-jmod=<path>    Add a JMOD file to the JRE bundle. Can be passed");
        System.err.println("                          more than once.");
        System.err.println("-d,  --add-jmod-dir       Add a directory with JMOD files to the JRE bundle.");
        System.err.println("         =<path>          Can be passed more than once.");
        System.err.println();
        System.err.println("Mail bug reports and suggestions to support@vendor.example");
    }

    @Override
    @NotNull
    public ProgressReporter getProgressReporter() {
        return progressReporter;
    }

    /**
     * Returns true for any bundle file, so no confirmation is asked of the console user.
     */
    @Override
    public boolean canWrite(@NotNull File bundleFile) {
        return true;
    }

    @Override
    public void bundleCreated(@NotNull File bundleFile) {
        // The empty line on stdout starts the message on a fresh line; the error callbacks below
        // do the same.
        System.out.println();
        System.out.println("The bundle file " + bundleFile.getPath() + " was successfully created.");
    }

    /**
     * Ends the run with exit code 1 after naming the target file and the cause.
     */
    @Override
    public void writeFailed(@NotNull Throwable e, @NotNull File bundleFile) {
        System.out.println();
        System.err.println("There was an error when writing the JRE bundle to " + bundleFile.getPath());
        System.err.println("The error message was: " + e.getMessage());
        System.exit(1);
    }

    @Override
    public void fatalError(@NotNull String message) {
        System.out.println();
        System.err.println(message);
        System.exit(1);
    }

    /**
     * Unlike writeFailed and fatalError this only reports; it does not exit, so control returns to
     * JreBundler.
     */
    @Override
    public void errorOccurred(@NotNull Throwable e) {
        System.out.println();
        System.err.println("There was an error when writing the JRE bundle");
        System.err.println("The error message was: " + e.getMessage());
    }

    @Override
    @Nullable
    public String getBundleVersion() {
        return bundleVersion;
    }

    @Override
    @Nullable
    public String getBundleId() {
        return bundleId;
    }

    @Override
    @Nullable
    public File getOutputDirectory() {
        return new File(outputDir);
    }

    @Override
    public boolean isPacked() {
        // Packed by default; --unpacked turns it off.
        return !options.isUnpacked();
    }

    @NotNull
    public LocalJdkInfo getLocalJdkInfo() {
        // This object serves as its own LocalJdkInfo, so getJdkInfo and JreBundler see the same
        // settings.
        return this;
    }

    @NotNull
    @Override
    public String getSourceUrl() {
        // Falls back to a fixed provider id when --jdk-provider-id was not given.
        return jdkProviderId != null ? jdkProviderId : "AdoptOpenJDK";
    }

    @NotNull
    @Override
    public String getSourceName() {
        // A missing --jdk-release is reported as a JRE without jlink and ends the run with exit 1;
        // the return after System.exit only satisfies the compiler.
        if (jdkRelease == null) {
            System.err.println();
            System.err.println("The selected JRE does not contain a jlink tool.");
            System.err.println("You have to specify the --jdk-release command line option.");
            System.exit(1);
            return "invalid";
        }
        return jdkRelease;
    }

    /**
     * The three setup calls run before any argument is parsed; createBundle runs only if the
     * constructor did not exit.
     */
    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        StartupHelper.initialize();
        Install4JApplication.initApplication(null);
        CreateBundleApplication application = new CreateBundleApplication(args);
        application.createBundle();
    }

    @NotNull
    @Override
    public File getLocalDirectory() {
        return new File(jreHome);
    }

    @NotNull
    @Override
    public List<ConfigBean> getBundleEntries() {
        // Builds the module configuration in a fixed order: the module set first, then each
        // --add-modules name, then --add-jmod files, then --add-jmod-dir directories, each list in
        // the order the parser returns it.
        List<ConfigBean> list = new ArrayList<>();
        ModuleSet moduleSet = options.getModuleSet();
        // Null means "--add-module-set none", so no set entry is added and only the explicit
        // modules and JMODs remain.
        if (moduleSet != null) {
            ModuleSettings.DefaultModuleSet moduleSetEntry = new ModuleSettings.DefaultModuleSet(null);
            moduleSetEntry.setModuleSet(moduleSet);
            list.add(moduleSetEntry);
        }

        List<String> modules = options.getModules();
        for (String modulesString : modules) {
            // One -m value may hold several names; e.g. "-m java.sql,-java.desktop" yields
            // java.sql included and java.desktop excluded.
            for (String module : modulesString.split(",")) {
                ModuleSettings.ModuleEntry moduleEntry = new ModuleSettings.ModuleEntry(null);
                // A leading "-" excludes the module
                if (module.startsWith("-")) {
                    moduleEntry.setName(module.substring(1));
                    moduleEntry.setExcluded(true);
                } else {
                    moduleEntry.setName(module);
                }
                list.add(moduleEntry);
            }
        }

        List<String> jmodFiles = options.getJmodFiles();
        for (String jmodFile : jmodFiles) {
            ModuleSettings.JmodEntry jmodEntry = new ModuleSettings.JmodEntry(null);
            jmodEntry.setLocation(jmodFile);
            list.add(jmodEntry);
        }

        List<String> jmodDirs = options.getJmodDirs();
        for (String jmodDir : jmodDirs) {
            ModuleSettings.JmodDirectoryEntry jmodDirectoryEntry = new ModuleSettings.JmodDirectoryEntry(null);
            jmodDirectoryEntry.setLocation(jmodDir);
            list.add(jmodDirectoryEntry);
        }

        return list;
    }

    @NotNull
    @Override
    public String getHostPlatform() {
        // Both platforms come from JdkHomeKt: this one from the running VM, getJdkPlatform from
        // the directory in jreHome.
        return JdkHomeKt.hostPlatform();
    }

    @NotNull
    @Override
    public String getJdkPlatform() {
        return JdkHomeKt.platformOfJdk(getLocalDirectory());
    }

    @NotNull
    @Override
    public JdkInfo getJdkInfo() {
        return getLocalJdkInfo();
    }

    /**
     * Not static, so a parse failure can reach the enclosing reportError.
     */
    private class CommandLineOptions extends CmdLineParser {
        private boolean help;
        private String output;
        private String version;
        private String id;

        private boolean unpacked;
        private String jdkRelease;
        private String jdkProviderId;
        private List<String> modules;
        private ModuleSet moduleSet;
        private List<String> jmodFiles;
        private List<String> jmodDirs;

        /**
         * Options must be registered before parse runs; the locals shadow the fields of the same
         * names, which is why results are stored through this.
         */
        public void parseArguments(String[] args) {
            Option help = addBooleanOption('h', "help");
            Option output = addStringOption('o', "output");
            Option version = addStringOption('v', "version");
            Option id = addStringOption('i', "id");
            Option unpacked = addBooleanOption('u', "unpacked");

            Option jdkRelease = addStringOption('r', "jdk-release");
            Option jdkProviderId = addStringOption('p', "jdk-provider-id");
            Option modules = addStringOption('m', "add-modules");
            Option moduleSet = addStringOption('s', "add-module-set");
            Option jmodFiles = addStringOption('j', "add-jmod");
            Option jmodDirs = addStringOption('d', "add-jmod-dir");

            try {
                parse(args);
            } catch (Exception e) {
                CreateBundleApplication.this.reportError(e.getMessage());
                System.exit(1);
            }

            // Boolean options give null when absent, which toBoolean maps to false.
            this.help = toBoolean(getOptionValue(help));
            // String options stay null when absent; the constructor relies on that to detect
            // missing values.
            this.output = (String) getOptionValue(output);
            this.version = (String) getOptionValue(version);
            this.id = (String) getOptionValue(id);
            this.unpacked = toBoolean(getOptionValue(unpacked));

            this.jdkRelease = (String) getOptionValue(jdkRelease);
            this.jdkProviderId = (String) getOptionValue(jdkProviderId);

            // Repeatable options are read through getOptionValues, so every occurrence is kept,
            // not only one.
            this.modules = toStringList(modules);

            // If the option is absent, the JRE set is used. "none" leaves it null, so no
            // module-set entry is added. An unknown name prints a message and exits with 1.
            String msAsString = (String) getOptionValue(moduleSet);
            if (msAsString != null) {
                if (msAsString.equals("none")) {
                    this.moduleSet = null;
                } else {
                    this.moduleSet = ModuleSet.fromName(msAsString);
                    if (this.moduleSet == null) {
                        System.err.println("Unknown value for --add-module-set \"" + msAsString + "\"");
                        System.exit(1);
                    }
                }
            } else {
                this.moduleSet = ModuleSet.JRE;
            }

            this.jmodFiles = toStringList(jmodFiles);
            this.jmodDirs = toStringList(jmodDirs);
        }

        public boolean isHelp() {
            return help;
        }

        public String getOutputDir() {
            return output;
        }

        public String getVersion() {
            return version;
        }

        public String getId() {
            return id;
        }

        public boolean isUnpacked() {
            return unpacked;
        }

        public String getJdkRelease() {
            return jdkRelease;
        }

        public String getJdkProviderId() {
            return jdkProviderId;
        }

        public List<String> getModules() {
            return modules;
        }

        public ModuleSet getModuleSet() {
            return moduleSet;
        }

        public List<String> getJmodFiles() {
            return jmodFiles;
        }

        public List<String> getJmodDirs() {
            return jmodDirs;
        }

        /**
         * Null, meaning the option is absent, becomes false; any other value is taken to be a
         * Boolean.
         */
        private boolean toBoolean(Object value) {
            if (value == null) {
                return false;
            } else {
                return (Boolean) value;
            }
        }

        /**
         * Returns a new list, empty when the option was not given, so getBundleEntries can loop
         * over it without null checks.
         */
        private List<String> toStringList(Option option) {
            Vector values = getOptionValues(option);
            List<String> valueList = new ArrayList<>();
            // Each value is converted with toString, e.g. "-j a.jmod -j b.jmod" gives [a.jmod,
            // b.jmod].
            for (Object value : values) {
                valueList.add(value.toString());
            }
            return valueList;
        }

    }
}
