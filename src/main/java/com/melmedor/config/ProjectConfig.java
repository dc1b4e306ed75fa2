/*
 * Holds the config of one executable and lets it be written to and read from XML. Single values
 * live in the ConfigModel and fall back to DEFAULTS, then to "", when unset. Class path, module
 * path, messages and the two splash text lines are ConfigBean items kept in their own lists and
 * fields. The constructor seeds a search sequence and the default messages. writeXml puts a
 * settings element and four item elements under the given root, and readXml reads them back,
 * tolerating missing elements. As the ConfigRoot of its items, it resolves relative paths against
 * the config file's directory and leaves variables unchanged.
 */
package com.melmedor.config;

import com.melmedor.config.classpath.entries.ArchiveEntry;
import com.melmedor.config.classpath.entries.DirectoryEntry;
import com.melmedor.config.classpath.entries.EnvVarEntry;
import com.melmedor.config.classpath.entries.ScanDirectoryEntry;
import com.melmedor.config.classpath.entries.VariableEntry;
import com.melmedor.config.items.Message;
import com.melmedor.config.splash.TextLineSettings;
import com.melmedor.launcher.ExecutableType;

import org.jdom2.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The config of one executable, as the wizard edits it and the compiler reads it. Single values
 * are kept in the ConfigModel under the keys below; path entries, messages and the splash text
 * lines are items of their own. Relative paths are relative to the directory of the config file.
 */
public class ProjectConfig implements ConfigRoot {
    /**
     * Each key is "group.name": ConfigModel writes the part before the first dot as an element
     * inside settings and the rest as an attribute of it, so MODE becomes attribute mode of
     * element project.
     */
    public static final String MODE = "project.mode";
    public static final String APPLICATION_NAME = "application.name";
    public static final String DISTRIBUTION_DIRECTORY = "application.distributionDirectory";
    public static final String OUTPUT_DIRECTORY = "application.outputDirectory";
    public static final String EXECUTABLE_NAME = "executable.name";
    public static final String EXECUTABLE_TYPE = "executable.type";
    public static final String WORKING_DIRECTORY = "executable.workingDirectory";
    public static final String WIN64 = "executable.win64";
    public static final String REDIRECT_STDERR = "redirection.stderr";
    public static final String STDERR_FILE = "redirection.stderrFile";
    public static final String REDIRECT_STDOUT = "redirection.stdout";
    public static final String STDOUT_FILE = "redirection.stdoutFile";
    public static final String SERVICE_NAME = "service.name";
    public static final String SERVICE_DESCRIPTION = "service.description";
    public static final String VERSION_INFO = "versionInfo.enabled";
    public static final String VERSION = "versionInfo.version";
    public static final String PRODUCT_NAME = "versionInfo.productName";
    public static final String COMPANY_NAME = "versionInfo.companyName";
    public static final String FILE_DESCRIPTION = "versionInfo.description";
    public static final String COPYRIGHT = "versionInfo.copyright";
    public static final String EXECUTION_LEVEL = "manifest.executionLevel";
    public static final String DPI_AWARE = "manifest.dpiAware";
    public static final String MAIN_CLASS = "java.mainClass";
    public static final String VM_PARAMETERS = "java.vmParameters";
    public static final String ARGUMENTS = "java.arguments";
    /**
     * A list of directories.
     */
    public static final String NATIVE_LIBRARY_DIRECTORIES = "java.nativeLibraryDirectories";
    public static final String MIN_VERSION = "jre.minVersion";
    public static final String MAX_VERSION = "jre.maxVersion";
    public static final String PREFERRED_VM = "jre.preferredVm";
    /**
     * A list of the places searched for a Java runtime, in order, each as a SearchEntry kind
     * followed by ':' and its value.
     */
    public static final String SEARCH_SEQUENCE = "jre.searchSequence";
    public static final String SPLASH = "splash.enabled";
    public static final String SPLASH_IMAGE = "splash.image";

    /**
     * These are Message ids matched by getMessage, not ConfigModel keys.
     */
    public static final String MESSAGE_JRE_NOT_FOUND = "jreNotFound";
    public static final String MESSAGE_JRE_VERSION = "jreVersion";
    public static final String MESSAGE_JRE_64 = "jre64";
    public static final String MESSAGE_ADMIN = "admin";

    private static final String SETTINGS = "settings";
    private static final String CLASS_PATH = "classPath";
    private static final String MODULE_PATH = "modulePath";
    private static final String SPLASH_ELEMENT = "splash";
    private static final String MESSAGES = "messages";

    /**
     * Keys without an entry here read as "" through get, so a flag such as REDIRECT_STDERR reads
     * false until set.
     */
    private static final Map<String, String> DEFAULTS = Map.of(
            MODE, Mode.REGULAR.name(),
            EXECUTABLE_TYPE, ExecutableType.GUI.name(),
            WIN64, "true",
            STDERR_FILE, "error.log",
            STDOUT_FILE, "output.log",
            VERSION, "1.0",
            EXECUTION_LEVEL, ExecutionLevel.AS_INVOKER.name(),
            DPI_AWARE, "true",
            MIN_VERSION, "1.8",
            PREFERRED_VM, PreferredVm.DEFAULT.name());

    /**
     * Insertion order fixes the order in which the constructor adds the default messages to the
     * list.
     */
    private static final Map<String, String> DEFAULT_MESSAGES = new LinkedHashMap<>();

    static {
        DEFAULT_MESSAGES.put(MESSAGE_JRE_NOT_FOUND, "No Java runtime environment was found. Please install one or set JAVA_HOME.");
        DEFAULT_MESSAGES.put(MESSAGE_JRE_VERSION, "No Java runtime environment with a suitable version was found.");
        DEFAULT_MESSAGES.put(MESSAGE_JRE_64, "This application needs a 64-bit Java runtime environment.");
        DEFAULT_MESSAGES.put(MESSAGE_ADMIN, "This application must be started by the administrator (root).");
    }

    private final ConfigModel model;
    private File file;
    private final List<ConfigBean> classPath = new ArrayList<>();
    private final List<ConfigBean> modulePath = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    /**
     * Each line's element name is used on reading to find its child of the splash element.
     */
    private final TextLineSettings statusLine = new TextLineSettings(this, "statusLine", 20, 20);
    private final TextLineSettings versionLine = new TextLineSettings(this, "versionLine", 20, 40);

    /**
     * A new config with default values; a config file is read into it with readXml.
     */
    public ProjectConfig(ConfigModel model) {
        this.model = model;
        // Appends three search entries, "envVar:JAVA_HOME", "envVar:JDK_HOME" and "path", built
        // from the enum prefixes. The list is the model's live list, so any entries the passed
        // model already holds stay before them.
        model.getList(SEARCH_SEQUENCE).addAll(List.of(SearchEntry.ENV_VAR + ":JAVA_HOME", SearchEntry.ENV_VAR + ":JDK_HOME", SearchEntry.PATH.toString()));
        // One editable Message per default, so the wizard shows the default texts and writeXml
        // stores them.
        DEFAULT_MESSAGES.forEach((id, text) -> {
            Message message = new Message(this);
            message.setId(id);
            message.setText(text);
            messages.add(message);
        });
    }

    public enum Mode {
        REGULAR("Regular mode: the executable starts the JAR files of a distribution directory"),
        JAR_IN_EXE("JAR in executable mode: the JAR files are stored inside the executable");

        private final String text;

        Mode(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum ExecutionLevel {
        AS_INVOKER("As invoker"),
        REQUIRE_ADMINISTRATOR("Require administrator");

        private final String text;

        ExecutionLevel(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum PreferredVm {
        DEFAULT("Default VM"),
        CLIENT("Client hotspot VM"),
        SERVER("Server hotspot VM");

        private final String text;

        PreferredVm(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The kinds of entries in the search sequence. The text is the prefix stored in the list.
     */
    public enum SearchEntry {
        ENV_VAR("envVar"),
        DIRECTORY("directory"),
        PATH("path");

        private final String prefix;

        SearchEntry(String prefix) {
            this.prefix = prefix;
        }

        /**
         * An entry matches a kind if it equals the prefix or starts with the prefix and ':'. So
         * "envVar:JAVA_HOME" gives ENV_VAR and "path" gives PATH, but "pathx" matches none and
         * throws.
         */
        public static SearchEntry of(String entry) {
            for (SearchEntry kind : values()) {
                if (entry.equals(kind.prefix) || entry.startsWith(kind.prefix + ":")) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("Unknown search sequence entry " + entry);
        }

        /**
         * The part of entry after the prefix; empty for PATH.
         */
        public String valueIn(String entry) {
            // Expects entry to start with this kind's prefix. For "envVar:JAVA_HOME" the length 16
            // exceeds 6, so the result starts after the ':' at index 7: "JAVA_HOME". For "path"
            // the lengths are equal and the result is "".
            return entry.length() > prefix.length() ? entry.substring(prefix.length() + 1) : "";
        }

        @Override
        public String toString() {
            return prefix;
        }
    }

    public ConfigModel getModel() {
        return model;
    }

    /**
     * The stored value, else the default from DEFAULTS, else "".
     */
    public String get(String key) {
        return model.get(key, DEFAULTS.getOrDefault(key, ""));
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored text is no constant name of
     * type, including "" for a key without a default.
     */
    public <E extends Enum<E>> E getEnum(String key, Class<E> type) {
        return Enum.valueOf(type, get(key));
    }

    /**
     * Stores value (a string, boolean or enum constant) under key; returns true if it changed.
     */
    public boolean set(String key, Object value) {
        // Enums are stored by name(), not toString(), because toString returns display text that
        // getEnum could not parse back. Other values are stored as their string form, so true
        // becomes "true".
        return model.set(key, value instanceof Enum ? ((Enum<?>)value).name() : String.valueOf(value));
    }

    public List<String> getList(String key) {
        return model.getList(key);
    }

    /**
     * The live list of entries of the class or module path.
     */
    public List<ConfigBean> getPath(ClasspathEntryType type) {
        // Any type other than CLASSPATH selects the module path.
        return type == ClasspathEntryType.CLASSPATH ? classPath : modulePath;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public String getMessage(String id) {
        // The first message with a matching id wins. Without one the default text is returned, and
        // for an id with no default the id itself, so "custom" yields "custom".
        for (Message message : messages) {
            if (message.getId().equals(id)) {
                return message.getText();
            }
        }
        return DEFAULT_MESSAGES.getOrDefault(id, id);
    }

    public TextLineSettings getStatusLine() {
        return statusLine;
    }

    public TextLineSettings getVersionLine() {
        return versionLine;
    }

    /**
     * The config file, null for a config that was never saved.
     */
    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isNew() {
        return file == null;
    }

    public String getDisplayName() {
        return file != null ? file.getName() : "new configuration";
    }

    @Override
    public File getBaseDirectory() {
        // Making the file absolute first gives a parent even for a bare name like "app.xml", which
        // then resolves to the working directory. An unsaved config also uses the working
        // directory.
        return file != null ? file.getAbsoluteFile().getParentFile() : new File(System.getProperty("user.dir"));
    }

    /**
     * The program defines no variables, so text is returned as it is.
     */
    @Override
    public String replaceVariables(String text) {
        return text;
    }

    /**
     * The settings element comes first, followed by class path, module path, splash and messages.
     * Each of these elements is added even when its list is empty.
     */
    public void writeXml(Element root) {
        Element settings = new Element(SETTINGS);
        model.write(settings);
        root.addContent(settings);
        writeItems(root, CLASS_PATH, classPath);
        writeItems(root, MODULE_PATH, modulePath);
        writeItems(root, SPLASH_ELEMENT, List.of(statusLine, versionLine));
        writeItems(root, MESSAGES, messages);
    }

    /**
     * A missing settings element leaves the model as it is.
     */
    public void readXml(Element root) {
        Element settings = root.getChild(SETTINGS);
        if (settings != null) {
            model.read(settings);
        }
        // Both paths are cleared even when the file has no path elements, so entries from before
        // the read do not survive.
        readPath(root.getChild(CLASS_PATH), classPath);
        readPath(root.getChild(MODULE_PATH), modulePath);
        Element splash = root.getChild(SPLASH_ELEMENT);
        for (TextLineSettings line : List.of(statusLine, versionLine)) {
            // A line whose element is missing keeps its current settings.
            Element lineElement = splash != null ? splash.getChild(line.getElementName()) : null;
            if (lineElement != null) {
                line.readXml(lineElement);
            }
        }
        Element messagesElement = root.getChild(MESSAGES);
        if (messagesElement != null) {
            // Messages are replaced only if the file has a messages element; otherwise the default
            // messages from the constructor stay.
            messages.clear();
            for (Element messageElement : messagesElement.getChildren()) {
                Message message = new Message(this);
                message.readXml(messageElement);
                messages.add(message);
            }
        }
    }

    /**
     * Each item adds its own child elements to the new element, which is attached to root only
     * after all items have written.
     */
    private static void writeItems(Element root, String name, List<? extends ConfigBean> items) {
        Element element = new Element(name);
        for (ConfigBean item : items) {
            item.writeXml(element);
        }
        root.addContent(element);
    }

    /**
     * Clears entries first, then builds each entry from its element name. An unknown name throws
     * after the earlier entries were already added, so the list is left partly filled.
     */
    private void readPath(Element element, List<ConfigBean> entries) {
        entries.clear();
        if (element == null) {
            return;
        }
        for (Element entryElement : element.getChildren()) {
            ConfigBean entry;
            switch (entryElement.getName()) {
                case "archive": entry = new ArchiveEntry(this); break;
                case "directory": entry = new DirectoryEntry(this); break;
                case "scanDirectory": entry = new ScanDirectoryEntry(this); break;
                case "envVar": entry = new EnvVarEntry(this); break;
                case "compilerVariable": entry = new VariableEntry(this); break;
                default: throw new IllegalArgumentException("Unknown path entry " + entryElement.getName());
            }
            entry.readXml(entryElement);
            entries.add(entry);
        }
    }
}
