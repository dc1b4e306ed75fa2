/*
 * Resolves `${compiler:...}` and `${i18n:...}` placeholders in build-time strings, and publishes
 * the catalogues of compiler, installer and launcher variables together with their HTML help
 * texts. A resolver is built for a project, and `initialize` then loads the compiler variables of
 * included projects, the project itself and optionally one media file into a name map, each later
 * source replacing earlier names. Every lookup goes through `getVariableValue`, which tries
 * declared variables and overrides, then built-in system values, then `env.` and `file(...)`
 * forms. The value it finds is run through `replaceVariables` again, and a stack of names in
 * progress stops cycles. A null build context means project-wide mode, in which media-specific
 * variables raise `ResolveException`.
 */
package com.install4j.config;

import com.welneria.internal.io.StreamCopier;
import com.melmedor.ProgressCallback;
import com.melmedor.config.AbstractVariableResolver;
import com.melmedor.config.ResolveException;
import com.melmedor.config.items.LanguageSettings;
import com.melmedor.launcher.FileContents;
import com.melmedor.errors.LauncherException;
import com.install4j.Install4JApplication;
import com.install4j.JreBundle;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.build.msi.MsiBuildContext;
import com.install4j.config.jre.JreBundleConfig;
import com.install4j.config.jre.JreBundleType;
import com.install4j.config.variables.ContextVariable;
import com.install4j.config.variables.VariableDescriptor;
import com.install4j.config.variables.VariableInfo;
import com.install4j.config.variables.VariablePlatform;
import com.install4j.config.variables.VariableValue;
import com.install4j.runtime.installer.InstallerVariables;
import com.install4j.runtime.installer.frontend.Messages;
import com.install4j.runtime.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

/**
 * Carries mutable per-build state (the context, the reported-string set and the recursion stack),
 * so one instance should serve one build at a time; the copy constructor gives a second build its
 * own sets and an empty stack.
 */
public class VariableResolver extends AbstractVariableResolver {
    /**
     * Names of the built-in compiler variables that `lookupSystemVariable` answers.
     * `SYSTEM_SET_NAME`, `SYSTEM_CURRENT_YEAR` and `SYSTEM_NEW_LINE` are resolved there but are
     * not listed in `VARIABLE_DEFINITIONS`, so they never appear in the published catalogue.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static final String SYSTEM_VERSION = "sys.version";
    public static final String SYSTEM_SHORT_NAME = "sys.shortName";
    public static final String SYSTEM_FULL_NAME = "sys.fullName";
    public static final String SYSTEM_PUBLISHER = "sys.publisher";
    public static final String SYSTEM_PUBLISHER_URL = "sys.publisherUrl";
    public static final String SYSTEM_MEDIA_FILE_NAME = "sys.mediaFileName"; // this is the file name on disk
    /**
     * `lookupSystemVariable` answers this name with the media file's display name, the same value
     * that `SYSTEM_MEDIA_NAME` yields, and it also needs a media context.
     */
    public static final String SYSTEM_SET_NAME = "sys.setName"; // this is the set name
    public static final String SYSTEM_MEDIA_NAME = "sys.mediaName";
    public static final String SYSTEM_MEDIA_ID = "sys.mediaId";
    public static final String SYSTEM_PLATFORM = "sys.platform";
    public static final String SYSTEM_LANGUAGE_ID = "sys.languageId";
    public static final String SYSTEM_WITH_JRE = "sys.withJre";
    public static final String SYSTEM_JRE_BUNDLE_VERSION = "sys.jreBundleVersion";
    public static final String SYSTEM_JRE_BUNDLE_ARCH = "sys.jreBundleArch";
    public static final String SYSTEM_DATE = "sys.date";
    public static final String SYSTEM_TIME = "sys.time";
    public static final String SYSTEM_TIMESTAMP = "sys.timestamp";
    public static final String SYSTEM_JAVA_MIN_VERSION = "sys.javaMinVersion";
    public static final String SYSTEM_JAVA_MAX_VERSION = "sys.javaMaxVersion";
    public static final String SYSTEM_INSTALL4J_HOME = "sys.install4jHome";
    public static final String SYSTEM_INSTALL4J_VERSION = "sys.install4jVersion";
    public static final String SYSTEM_APPLICATION_ID = "sys.applicationId";
    public static final String SYSTEM_UPDATES_URL = "sys.updatesUrl";
    /**
     * Unlike `sys.date`, which is captured once per build, this is read from `Calendar` each time
     * it is resolved.
     */
    public static final String SYSTEM_CURRENT_YEAR = "sys.currentYear";
    public static final String SYSTEM_FILE_SEPARATOR = "sys.fileSeparator";
    public static final String SYSTEM_PATHLIST_SEPARATOR = "sys.pathlistSeparator";
    public static final String SYSTEM_MEDIA_FILE_SEPARATOR = "sys.mediaFileSeparator";
    public static final String SYSTEM_MEDIA_PATHLIST_SEPARATOR = "sys.mediaPathlistSeparator";
    /**
     * Always resolves to a single `\n`, whatever the build machine or the target media platform.
     */
    public static final String SYSTEM_NEW_LINE = "sys.newLine";

    /**
     * Each of the three time descriptions ends with a space, so a build-time or run-time note can
     * be appended directly, as the catalogue entries below do.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Language("HTML")
    private static final String EPOCH_DESCRIPTION = "The current time as the Unix epoch. This is a long value with the milliseconds since January 1st, 1970 (UTC). ";
    @SuppressWarnings("SpellCheckingInspection")
    @Language("HTML")
    private static final String DATE_DESCRIPTION = "The current date in the format <tt>YYYYMMDD</tt> (e.g. \"20090910\"). ";
    @SuppressWarnings("SpellCheckingInspection")
    @Language("HTML")
    private static final String TIME_DESCRIPTION = "The current time in the format <tt>HHMMSS</tt> (e.g. \"153012\") where HH is the hour in 24-hour format, MM is the minute and SS is the second. ";

    /**
     * Built with the `File.separator` of the JVM that loads this class, so the example path shows
     * backslashes when built on Windows and forward slashes elsewhere.
     */
    @Language("HTML")
    public static final String HOME_DIRECTORY_DESCRIPTION = "To reference the user home directory in a cross-platform way, start the file name with <tt>~" + File.separator + "</tt>, " +
            "for example <tt>~" + File.separator + "path" + File.separator + "to" + File.separator + "file</tt>.";

    /**
     * Appended to the compiler-variable descriptions of date, time and timestamp; `initBuildTimes`
     * is what keeps that promise by capturing all three once.
     */
    @Language("HTML")
    private static final String BUILD_TIME_NOTE = "The value is set at the start of a build and will not change during a single build.";

    /**
     * Appended to the installer-variable versions of date, time and timestamp in the installer
     * catalogue.
     */
    @Language("HTML")
    private static final String RUN_TIME_NOTE = "The value is set when the installer is started and will not change for the current process.";

    /**
     * Returns a sentence that begins with a space, so it can follow a description directly. The
     * argument names the media-based variable to use instead, e.g. `sys.mediaFileSeparator` for
     * `sys.fileSeparator`.
     */
    @Language("HTML")
    private static String unavailableAtRuntimeNote(String alternative) {
        return " The value of this variable is intended to refer to files on the build machine. " +
                "For a value that is valid at runtime, use <tt>" + alternative + "</tt> instead.";
    }

    /**
     * HTML prefix shared by the language-id description; callers append the rest of the sentence.
     */
    @SuppressWarnings({"SpellCheckingInspection", "HttpUrlsUsage"})
    @Language("HTML")
    private static final String LANGUAGE_DESCRIPTION = "The 2-letter ISO 639 code (see <a href=\"https://www.loc.gov/standards/iso639-2/php/code_list.php\">" +
            "https://www.loc.gov/standards/iso639-2/php/code_list.php</a>)";

    /**
     * Public because the installer catalogue below reuses the same text for its runtime
     * `sys.pathlistSeparator` entry.
     */
    @Language("HTML")
    public static final String PATHLIST_SEPARATOR_DESCRIPTION = "The platform-dependent separator for lists of directories. " +
            "On Windows, this is a semicolon (\";\"), on Unix a colon (\":\").";
    @Language("HTML")
    private static final String PATH_SEPARATOR_DESCRIPTION = "The platform-dependent separator for directories in a file path. " +
            "On Windows, this is a backslash (\"\\\"), on Unix a forward slash (\"/\").";

    /**
     * Group labels passed to `VariableDescriptor`; entries with the same label are presumably
     * shown together in the variable catalogue.
     */
    public static final String SYSTEM_GROUP = "System variables";
    public static final String MACHINE_GROUP = "Machine-specific variables";
    public static final String PROJECT_GROUP = "Project-specific variables";
    public static final String MEDIA_GROUP = "Media-specific variables";

    /**
     * Catalogue of compiler variables, built once in the static block below and wrapped
     * unmodifiable.
     */
    public static final List<VariableInfo> VARIABLE_DEFINITIONS;
    /**
     * Names taken from `VARIABLE_DEFINITIONS` in the same order.
     */
    public static final List<String> VARIABLE_NAMES;
    /**
     * System variables whose built-in value may be replaced by an override in `getVariableValue`.
     */
    public static final List<String> OVERRIDABLE_VARIABLE_NAMES;

    static {
        // `Arrays.asList` yields a fixed-size list; the unmodifiable wrapper below keeps callers
        // from replacing entries through it.
        List<VariableDescriptor> variableDefinitions = Arrays.asList(
                new VariableDescriptor(SYSTEM_DATE, DATE_DESCRIPTION + BUILD_TIME_NOTE, MACHINE_GROUP),
                new VariableDescriptor(SYSTEM_TIME, TIME_DESCRIPTION + BUILD_TIME_NOTE, MACHINE_GROUP),
                new VariableDescriptor(SYSTEM_TIMESTAMP, EPOCH_DESCRIPTION + BUILD_TIME_NOTE, MACHINE_GROUP),
                new VariableDescriptor(SYSTEM_INSTALL4J_HOME, "The installation directory of install4j that is used for compiling the media files.", MACHINE_GROUP),
                new VariableDescriptor(SYSTEM_INSTALL4J_VERSION, "The version of install4j that is used for compiling the media files.", MACHINE_GROUP),
                new VariableDescriptor(SYSTEM_FILE_SEPARATOR, PATH_SEPARATOR_DESCRIPTION + unavailableAtRuntimeNote(SYSTEM_MEDIA_FILE_SEPARATOR), MACHINE_GROUP),
                new VariableDescriptor(SYSTEM_PATHLIST_SEPARATOR, PATHLIST_SEPARATOR_DESCRIPTION + unavailableAtRuntimeNote(SYSTEM_MEDIA_PATHLIST_SEPARATOR), MACHINE_GROUP),
                new VariableDescriptor(SYSTEM_VERSION, "The version of your application as configured under General Settings->Application Info.", PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_SHORT_NAME, "The short name of your application as configured under General Settings->Application Info.", PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_FULL_NAME, "The full name of your application as configured under General Settings->Application Info.", PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_PUBLISHER, "The publisher of your application as configured under General Settings->Application Info.", PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_PUBLISHER_URL, "The publisher URL of your application as configured under General Settings->Application Info.", PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_LANGUAGE_ID, LANGUAGE_DESCRIPTION + " for the principal language of the installer. " +
                        "This variable can be overridden on the command line or the ant task which is useful if you build different installers for different languages.", PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_JAVA_MIN_VERSION, "The minimum Java version as configured under General Settings->Java Version", PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_JAVA_MAX_VERSION, "The maximum Java version as configured under General Settings->Java Version", PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_APPLICATION_ID, "The application ID as configured under Installer->Update Options", PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_UPDATES_URL,
                        "The URL where auto updaters can download the update descriptor file <tt>updates.xml</tt> as configured under Installer->Auto-Update Options. " +
                                "This variable is usually used in the \"Update descriptor URL\" property of a \"Check for update\" action.",
                        PROJECT_GROUP),
                new VariableDescriptor(SYSTEM_MEDIA_FILE_NAME, "The file name of the currently compiled media file as configured in the Media section and possibly overridden in " +
                        "\"Customize project defaults->Media file name\" step of the media wizard.", MEDIA_GROUP),
                new VariableDescriptor(SYSTEM_MEDIA_NAME, "The display name in the install4j IDE of the currently compiled media file as configured in the Media section. " +
                        "If the default name of the media file is not suitable, you can rename the media file.", MEDIA_GROUP),
                new VariableDescriptor(SYSTEM_MEDIA_ID, "The ID of the currently compiled media file as configured in the Media section. " +
                        "This corresponds to the return value of <tt>context.getMediaFileId()</tt>.", MEDIA_GROUP),
                new VariableDescriptor(SYSTEM_PLATFORM, "The platform descriptor of the currently compiled media file. One of <tt>windows-x64</tt>, <tt>windows-x32</tt>, <tt>linux</tt>, <tt>unix</tt> or <tt>macos</tt>. " +
                        "The value of this variable depends on your choice in the platform step of the media file wizard.", MEDIA_GROUP),
                new VariableDescriptor(SYSTEM_WITH_JRE, "A variable that contains \"_with_jre\" if a JRE is statically bundled with a media file and the empty string if not. " +
                        "This is useful if media files with and without JRE are built.", MEDIA_GROUP),
                new VariableDescriptor(SYSTEM_JRE_BUNDLE_VERSION, "The Java version of the JRE bundle if a JRE bundle is configured for a media file and the empty string if not.", MEDIA_GROUP),
                new VariableDescriptor(SYSTEM_JRE_BUNDLE_ARCH, "The architecture of the JRE bundle if a JRE bundle is configured for a media file and the empty string if not.", MEDIA_GROUP),
                new VariableDescriptor(SYSTEM_MEDIA_FILE_SEPARATOR, "The platform-dependent separator for directories in a file path based on the current media set. " +
                        "For Windows media sets, this is a backslash (\"\\\"), for all others a forward slash (\"/\").", MEDIA_GROUP),
                new VariableDescriptor(SYSTEM_MEDIA_PATHLIST_SEPARATOR, "The platform-dependent separator for lists of directories based on the current media set. " +
                        "For Windows media sets, this is a semicolon (\";\"), for all others a colon (\":\").", MEDIA_GROUP),
                new VariableDescriptor("sys.msiProductId", "The product GUID if a Windows installer is wrapped in an MSI package, otherwise an empty string.", MEDIA_GROUP)
        );
        VARIABLE_DEFINITIONS = Collections.unmodifiableList(variableDefinitions);
        // `namesOf` wraps its result as unmodifiable, so this name list is read-only like the
        // definitions.
        VARIABLE_NAMES = namesOf(variableDefinitions);
        // Only the language id qualifies, which lets a build for another language substitute its
        // id while every other `sys.*` value stays fixed.
        OVERRIDABLE_VARIABLE_NAMES = Collections.unmodifiableList(Arrays.asList(
                SYSTEM_LANGUAGE_ID
        ));
    }

    /**
     * Copies each definition's name in list order into a new list and returns it unmodifiable;
     * duplicates are kept as they occur.
     */
    private static List<String> namesOf(List<? extends VariableInfo> definitions) {
        List<String> names = new ArrayList<>(definitions.size());
        for (VariableInfo variableDefinition : definitions) {
            names.add(variableDefinition.getName());
        }
        return Collections.unmodifiableList(names);
    }

    /**
     * Installer runtime variables, kept here only as names and help texts; nothing in this class
     * resolves their values.
     */
    public static final List<ContextVariable> INSTALLER_VARIABLE_DEFINITIONS;
    public static final List<String> INSTALLER_VARIABLE_NAMES;
    /**
     * Group labels used only by the installer catalogue; the program-group label nests under the
     * installer-state label through its slash-separated form.
     */
    private static final String PLATFORM_GROUP = "Platform-specific variables";
    private static final String CROSS_PLATFORM_GROUP = "Cross-platform variables";
    private static final String SOURCE_TARGET_GROUP = "Source and Target";
    private static final String INSTALLER_STATE_GROUP = "Installer application state";
    private static final String PROGRAM_GROUP_GROUP = "Installer application state/Program group";

    /**
     * Platform sets passed to `withPlatforms` so that Windows-only or Windows-and-macOS variables
     * are tagged as such.
     */
    private static final EnumSet<VariablePlatform> WINDOWS_PLATFORMS = EnumSet.of(VariablePlatform.WINDOWS);
    private static final EnumSet<VariablePlatform> WINDOWS_AND_MACOS_PLATFORMS = EnumSet.of(VariablePlatform.WINDOWS, VariablePlatform.MACOS);

    static {
        // Boolean entries are tagged with `withType(Boolean.class)`; all others keep the default
        // type of `ContextVariable`.
        List<ContextVariable> variableDefinitions = Arrays.asList(
                new ContextVariable("sys.installationDir", "The installation directory for the current installation. The value of this variable can change " +
                        "in the installer as the user selects an installation directory in the \"Installation directory\" screen or " +
                        "the installation directory is set via <tt>context.setInstallationDirectory(File installationDirectory)</tt>." +
                        "<p>Note that for single " +
                        "bundle installers on macOS, the installation directory is usually just <tt>/Applications</tt>, not a separate subdirectory.</p>", SOURCE_TARGET_GROUP),
                new ContextVariable("sys.contentDir", "The directory that holds the installed files. On Windows, Linux and Unix, this is the same as the installation directory. " +
                        "For single bundle installers on macOS, this is <tt>[Bundle name].app/Contents/Resources/app/</tt>. " +
                        "To reference an installed file in a cross-platform way, use this variable and not sys.installationDir.", SOURCE_TARGET_GROUP),
                new ContextVariable("sys.mediaFile", "The path of your media file. Not available for uninstallers." +
                        "<p>On Unix and for non-MSI Windows installers this is the same as " +
                        "sys.installerFile" + ". " +
                        "For MSI installers, this is the MSI file. " +
                        "On macOS, this is the path to the DMG file. " +
                        "If you want to reference the installer file, use " +
                        "sys.installerFile" + " instead." +
                        "</p>", SOURCE_TARGET_GROUP),
                new ContextVariable("sys.mediaDir", "The path of the directory where your installer file is located. Not available for uninstallers." +
                        "<p>On Unix and for non-MSI Windows installers this is the same as " +
                        "sys.installerDir" + ". " +
                        "For MSI installers, this is the directory where the MSI file is located. " +
                        "On macOS, this is the directory where the DMG file is located. " +
                        "If you want to reference files inside the DMG file, use " +
                        "sys.installerDir" + " instead." +
                        "</p>", SOURCE_TARGET_GROUP),
                new ContextVariable("sys.installerFile", "The path of your installer file. Not available for uninstallers." +
                        "<p>On Unix and for non-MSI Windows installers this is the same as " +
                        "sys.mediaFile" + ". " +
                        "For MSI installers, this is the extracted installer executable. " +
                        "On macOS, this is the path to the installer inside the mounted DMG. " +
                        "If you want to reference the DMG file, use " +
                        "sys.mediaFile" + " instead." +
                        "</p>", SOURCE_TARGET_GROUP),
                new ContextVariable("sys.installerDir", "The path of the directory where your installer file is located. Not available for uninstallers." +
                        "<p>On Unix and for non-MSI Windows installers this is the same as " +
                        "sys.mediaDir" + ". " +
                        "For MSI installers, this is the directory the installer was extracted to. " +
                        "On macOS, this is the path into the mounted DMG. " +
                        "If you want to reference files in the same directory as the DMG file, use " +
                        "sys.mediaDir" + " instead." +
                        "</p>", SOURCE_TARGET_GROUP),
                new ContextVariable("sys.resourceDir", "The directory where the resource files are present that have been configured on the Installer->" +
                        "Custom Code &amp; Resources tab.", INSTALLER_STATE_GROUP),
                new ContextVariable("sys.installationTypeId", "The ID of the selected installation type. This is only relevant if the \"Installation Type\" screen has been " +
                        "added to the installer. The value is <tt>null</tt> as long as no installation type has been selected.", INSTALLER_STATE_GROUP),
                new ContextVariable("sys.version", "For installers, the version of your application as configured " +
                        "under General Settings->Application Info. In that case, the variable yields the same value as the compiler variable of the same name. " +
                        "For custom installer applications, the installed version," +
                        "which might not be the same as the version for which the custom installer application was originally compiled.", INSTALLER_STATE_GROUP),
                new ContextVariable("sys.logFile", "The full path to the currently used log file. This is a path in the <tt>TEMP</tt> directory. For installers, " +
                        "this changes after the \"Install Files\" action, when the log file is moved to a path in the installation directory.", INSTALLER_STATE_GROUP),
                new ContextVariable("sys.responseFile", "If a response file is supplied with a <tt>-varfile</tt> command line argument, the full path to the response file. " +
                        "If no response file is used, the variable value is <tt>null</tt>.", INSTALLER_STATE_GROUP),
                new ContextVariable("sys.preferredJre", "The home directory of the JRE that will be used by the installed launchers. This variable will only be set after " +
                        "the \"Install files\" action has run. " +
                        "It will be the same as <tt>System.getProperty(\"java.home\")</tt> or the <tt>" + "sys.javaHome" +
                        "</tt> installer variable unless a bundled JRE (shared or non-shared) has been installed. This variable is not available in the uninstaller or custom installer applications, " +
                        "use the <tt>" + "sys.javaHome" + "</tt> directory there.", INSTALLER_STATE_GROUP),
                new ContextVariable("sys.languageId", "The 2-letter ISO 639 code (see <a href=\"https://www.loc.gov/standards/iso639-2/php/code_list.php\">" +
                        "https://www.loc.gov/standards/iso639-2/php/code_list.php</a>) for the actual language of the installer. For fixed-language installers, this is the " +
                        "same as the compiler variable of the same name. " +
                        "For multi-language installers, the value is determined at runtime.", INSTALLER_STATE_GROUP),
                new ContextVariable("sys.installerApplicationMode", "A string that reports the type of the installer application: " +
                        "\"installer\" for the installer, \"uninstaller\" for the uninstaller and \"custom\" for custom installer applications.", INSTALLER_STATE_GROUP),
                new ContextVariable("sys.programGroupDisabled", "If the user has disabled program group creation on the " +
                        "\"Standard program group\" screen. This applies to both the Windows program group and the Linux/" +
                        "Unix launcher link directory selection. If no \"Standard program group\" screen is present, the variable " +
                        "value will be <tt>null</tt>.", PROGRAM_GROUP_GROUP).withType(Boolean.class),
                new ContextVariable("sys.programGroupName", "The name of the program group that user has selected on the " +
                        "\"Standard program group\" screen. If no program group has been selected, the variable value will be " +
                        "<tt>null</tt>. Only set in Windows installers.", PROGRAM_GROUP_GROUP),
                new ContextVariable("sys.programGroupDir", "The directory that has been selected as the program group. " +
                        "This is the full path to the actual location of the program group, not just the name of the program group. " +
                        "If no program group has been selected, the variable value will be <tt>null</tt>. Only set in Windows installers.", PROGRAM_GROUP_GROUP),
                new ContextVariable("sys.programGroupAllUsers", "If the user has selected to create menu entries for all users " +
                        "on the \"Standard program group\" screen. If no \"Standard program group\" screen is present, " +
                        "the variable value will be <tt>null</tt>. Only set in Windows installers.", PROGRAM_GROUP_GROUP).withType(Boolean.class),
                new ContextVariable("sys.symlinkDir", "The name of the directory for launcher links that user has " +
                        "selected on the \"Standard program group\" screen. If no program group has been selected, the variable " +
                        "value will be <tt>null</tt>. Only set in Linux/Unix installers.", PROGRAM_GROUP_GROUP),
                new ContextVariable("sys.fileSeparator", PATH_SEPARATOR_DESCRIPTION, CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.pathlistSeparator", PATHLIST_SEPARATOR_DESCRIPTION, CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.userHome", "The user home directory, typically something like <tt>C:\\Users\\$USER</tt> on Windows or <tt>/home/$USER</tt> on Unix platforms.", CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.userName", "The user account name.", CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.workingDir", "The working directory. For the installer, this is the temporary directory that the installer was extracted to.", CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.tempDir", "The temporary directory of the operating system. On all supported platforms, this is the value of the <tt>TEMP</tt> environment variable.", CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.javaHome", "The Java home directory of the currently used JRE.", CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.javaVersion", "The Java version of the currently used JRE.", CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.confirmedUpdateInstallation", "If the user has confirmed an update installation " +
                        "on top of a previous installation. If a previous installation is detected, the \"Welcome\" screen asks the user whether to perform an update installation or " +
                        "choose another installation directory. The result of that question is saved to this variable. If the \"Welcome screen is not shown, this variable is not set " +
                        "and <tt>Context#getBooleanVariable(...)</tt> returns false for this variable.", CROSS_PLATFORM_GROUP).withType(Boolean.class),
                new ContextVariable("sys.desktopDir", "The directory used to physically store file objects on the " +
                        "desktop. On Windows, a typical path is <tt>C:\\Users\\[user name]\\Desktop</tt>. On macOS, this is the <tt>" +
                        "~/Desktop" + "</tt> directory and on Unix the freedesktop.org setting for the " +
                        "<tt>" + "XDG_DESKTOP_DIR" + "</tt> directory is returned.", CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.docsDir", "The directory used to physically store a user's common repository " +
                        "of documents. On Windows, a typical path is <tt>C:\\Users\\[user name]\\Documents</tt>. On macOS, this is the <tt>" +
                        "~/Documents" + "</tt> directory and on Unix the freedesktop.org setting for the " +
                        "<tt>" + "XDG_DOCUMENTS_DIR" + "</tt> directory is returned.", CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.downloadsDir", "The directory used to physically store a user's downloads. " +
                        "On Windows, a typical path is <tt>C:\\Users\\[user name]\\Downloads</tt>. On macOS, this is the <tt>" +
                        "~/Downloads" + "</tt> directory and on Unix the freedesktop.org setting for the " +
                        "<tt>" + "XDG_DOWNLOAD_DIR" + "</tt> directory is returned.", CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.appdataDir", "The directory that serves as a common repository for application-specific " +
                        "data. On Windows, a typical path is <tt>C:\\Users\\[user name]\\AppData\\Roaming</tt>. " +
                        "On macOS, this is the <tt>" + "~/Library/Application Support" + "</tt> directory.", PLATFORM_GROUP).withPlatforms(WINDOWS_AND_MACOS_PLATFORMS),
                new ContextVariable("sys.localAppdataDir", "The user-specific directory that serves local applications to " +
                        "store computed data. On Windows, a typical path is <tt>C:\\Users\\[user name]\\AppData\\Local</tt>. " +
                        "On macOS, this is the <tt>" + "~/Library/Caches" + "</tt> directory. " +
                        "On Unix, the value of the <tt>" + "XDG_CACHE_HOME" + "</tt> environment variable or " +
                        "if not defined <tt>" + "~/.cache" + "</tt> is returned.", PLATFORM_GROUP).withPlatforms(WINDOWS_AND_MACOS_PLATFORMS),
                new ContextVariable("sys.windowsDir", "The Windows installation directory, typically <tt>C:\\Windows</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.system32Dir", "The system32 directory of your Windows installation, typically <tt>C:\\Windows\\system32</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.commonDir", "The common files directory of your Windows installation, typically <tt>C:\\Program Files\\Common Files</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.programDataDir", "The directory where applications can save data that is not specific " +
                        "to particular users. A typical path is <tt>C:\\ProgramData</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.startMenuDir", "The directory containing Start menu items. " +
                        "A typical path is <tt>C:\\Users\\[user name]\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.programsDir", "The directory that contains the user's program groups. The groups " +
                        "are themselves file system directories. " +
                        "A typical path is <tt>C:\\Users\\[user name]\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.startupDir", "The directory that corresponds to the user's Startup program group. " +
                        "The system starts these programs whenever any user logs onto Windows. " +
                        "A typical path is <tt>C:\\Users\\[user name]\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.sendToDir", "The directory that contains Send To menu items. " +
                        "A typical path is <tt>C:\\Users\\[user name]\\AppData\\Roaming\\Microsoft\\Windows\\SendTo</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.templatesDir", "The directory that serves as a common repository for document templates. " +
                        "A typical path is <tt>C:\\Users\\[user name]\\AppData\\Roaming\\Microsoft\\Windows\\Templates</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.favoritesDir", "The directory that serves as a common repository for the user's favorite items. " +
                        "A typical path is <tt>C:\\Users\\[user name]\\Favorites</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_PLATFORMS),
                new ContextVariable("sys.fontsDir", "The folder that contains fonts. " +
                        "A typical path is <tt>C:\\Windows\\Fonts</tt>. On macOS, the value is <tt>" +
                        "/Library/Fonts" + "</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_AND_MACOS_PLATFORMS),
                new ContextVariable("sys.programFilesDir", "The directory where programs are installed, typically something like <tt>C:\\Program Files</tt>. On macOS, the value is <tt>" +
                        "/Applications" + "</tt>.", PLATFORM_GROUP).withPlatforms(WINDOWS_AND_MACOS_PLATFORMS),
                new ContextVariable("sys.date", DATE_DESCRIPTION + RUN_TIME_NOTE, CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.time", TIME_DESCRIPTION + RUN_TIME_NOTE, CROSS_PLATFORM_GROUP),
                new ContextVariable("sys.timestamp", EPOCH_DESCRIPTION + RUN_TIME_NOTE, CROSS_PLATFORM_GROUP)
        );
        // Wrapped the same way as the compiler catalogue, with its names derived by `namesOf` on
        // the next line.
        INSTALLER_VARIABLE_DEFINITIONS = Collections.unmodifiableList(variableDefinitions);
        INSTALLER_VARIABLE_NAMES = namesOf(variableDefinitions);
    }

    /**
     * Launcher variables carry no group, since they use the two-argument `VariableDescriptor`
     * constructor.
     */
    public static final List<VariableInfo> LAUNCHER_VARIABLE_DEFINITIONS;
    public static final List<String> LAUNCHER_VARIABLE_NAMES;

    static {
        List<VariableDescriptor> variableDefinitions = Arrays.asList(
                new VariableDescriptor("sys.launcherDirectory", "The directory in which your launcher has been installed at runtime."),
                new VariableDescriptor("sys.jvmHome", "The home directory of the JVM that your launcher is running with. " +
                        "This is useful to put JAR files from the JRE into your boot classpath. The \"home directory\" is the " +
                        "directory that contains the \"bin\" directory of the JRE."),
                new VariableDescriptor("sys.tempDir", "The temporary directory for the current user.")
        );
        LAUNCHER_VARIABLE_DEFINITIONS = Collections.unmodifiableList(variableDefinitions);
        LAUNCHER_VARIABLE_NAMES = namesOf(variableDefinitions);
    }

    /**
     * Fallback form `env.NAME`: when no declared or system variable matches,
     * `${compiler:env.HOME}` yields `System.getenv("HOME")`, and an unset variable ends in "has
     * not been defined".
     */
    public static final String ENV_PREFIX = "env.";
    /**
     * Fallback form `file(path)`, checked after `env.`: the path is resolved for variables first,
     * then the file's text becomes the value.
     */
    public static final String FILE_PREFIX = "file(";
    public static final String CLOSING_PAREN = ")";
    /**
     * Start marker handed to `StringUtil.replaceVariable`; the closing marker passed alongside it
     * is `}`.
     */
    public static final String COMPILER_PREFIX = "${compiler:";
    /**
     * Start marker for message keys, e.g. `${i18n:key}` or `${i18n:key(arg1,arg2)}`.
     */
    private static final String I18N_PREFIX = "${i18n:";

    /**
     * Outer key null holds overrides for every media file; any other key is a media file's
     * displayed id, whose entries win over the global ones in `findOverride`.
     */
    private Map<String, Map<String, VariableValue>> overrides;
    /**
     * Filled by `initialize`; `findVariable` consults it only when a build context is set, and
     * otherwise scans the project directly.
     */
    private Map<String, VariableValue> variablesByName = new HashMap<>();
    /**
     * Input strings whose replacements have already been logged, so each string produces log lines
     * only on its first resolution within an `initialize` cycle.
     */
    private Set<String> reportedStrings = new HashSet<>();

    /**
     * Build-time values captured together by `initBuildTimes` so every reference within one build
     * sees the same instant.
     */
    private String dateString;
    private String timeString;
    private String timestampString;

    private Project project;
    /**
     * Null until `initialize` receives a media build context; null selects project-wide lookups
     * and makes media-only variables fail.
     */
    private BuildContext context;
    /**
     * Names currently being resolved, innermost last; `getVariableValue` pushes before resolving
     * and pops in `finally`, so a repeated name means a cycle.
     */
    private Stack<String> replacementStack = new Stack<>();

    /**
     * Copies share the project, context and `VariableValue` objects, but get their own name map
     * and reported set. For overrides only the outer map is new; the per-media inner maps are the
     * same objects. The recursion stack starts empty.
     */
    public VariableResolver(VariableResolver copy) {
        super(copy);
        overrides = copy.overrides == null ? null : new HashMap<>(copy.overrides);
        project = copy.project;
        context = copy.context;
        variablesByName.putAll(copy.variablesByName);
        reportedStrings.addAll(copy.reportedStrings);
        dateString = copy.dateString;
        timeString = copy.timeString;
        timestampString = copy.timestampString;
    }

    /**
     * Captures build times at construction; the context stays null until `initialize` is called.
     */
    public VariableResolver(Project project) {
        this.project = project;
        initBuildTimes();
    }

    /**
     * Must run before media-specific resolution. It clears previous state, then loads included
     * projects, the main project and, when a context is given, the media file, in that order, so
     * for a name defined in several places the media file wins over the project and the project
     * over its includes.
     */
    public void initialize(BuildContext context) throws LauncherException {
        this.context = context;
        variablesByName.clear();
        // Clearing this makes replacements log again for the new build.
        reportedStrings.clear();
        try {
            // Includes are applied first and in list order, so a later include replaces an earlier
            // one of the same name, which matches the reverse scan in `findInProject`.
            for (Project p : project.getConfig().getIncludes().loadProjects()) {
                putVariables(p.getConfig().getCompilerVariables().getVariables());
            }
        } catch (IOException e) {
            // An include that cannot be loaded aborts initialization, and the names loaded so far
            // stay in the map.
            throw new LauncherException(e);
        }

        putVariables(project.getConfig().getCompilerVariables().getVariables());
        // With a null context only project-level variables are loaded, and `findVariable` will not
        // read this map anyway.
        if (context != null) {
            putVariables(context.getMediaFile().getCompilerVariables().getVariables());
        }
    }


    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, Map<String, VariableValue>> getOverrides() {
        return overrides;
    }

    /**
     * Stores the caller's map by reference, so later changes to it are seen by lookups; null
     * disables every override path.
     */
    public void setOverrides(Map<String, Map<String, VariableValue>> overrides) {
        this.overrides = overrides;
    }

    /**
     * Plain substitution of compiler variables with no backslash escaping; the full result of each
     * variable is itself resolved again by `getVariableValue`.
     */
    @SuppressWarnings({"NullableProblems", "BooleanMethodIsAlwaysInverted"})
    @Override
    public String replaceVariables(String string) throws ResolveException {
        return replaceCompilerVariables(string, false);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public String replaceI18nKeys(String string) throws ResolveException {
        // Resolves message keys against the project's principal language;
        // `replaceI18nKeysForLanguage` does the work.
        return replaceI18nKeysForLanguage(string, project.getConfig().getPrincipalLanguage());
    }

    /**
     * Each `${i18n:...}` key is looked up in the given language's resource bundle and replaced by
     * its pattern, formatted with arguments when the key ends in `(...)`.
     */
    @Override
    public String replaceI18nKeysForLanguage(String string, final LanguageSettings languageSettings) throws ResolveException {
        return StringUtil.replaceVariable(string, I18N_PREFIX, "}", (key, template, prefix) -> {
            String accordingKey;
            String[] accordingArgs;
            // `i > 0` requires a key name before the parenthesis, so a key such as `(x)` is looked
            // up literally as a whole.
            int i = key.indexOf('(');
            if (i > 0 && key.endsWith(CLOSING_PAREN)) {
                // For `welcome(a,b)`, with `i` = 7, this takes the text between index 8 and the
                // closing parenthesis, giving `a,b`, which `getArguments` splits; the key becomes
                // `welcome`.
                String argString = key.substring(i + 1, key.length() - CLOSING_PAREN.length());
                accordingArgs = InstallerVariables.getArguments(argString);
                accordingKey = key.substring(0, i);
            } else {
                accordingKey = key;
                accordingArgs = null;
            }
            // The bundle comes from the language passed in, so the same string can be rendered for
            // each configured language.
            ResourceBundle bundle = languageSettings.getResourceBundle();

            String pattern;
            try {
                pattern = bundle.getString(accordingKey);
            } catch (MissingResourceException e1) {
                // An unknown key aborts resolution instead of leaving the placeholder in the
                // output.
                throw new ResolveException("The i18n key '" + accordingKey + "' has not been defined.");
            }

            if (accordingArgs != null) {
                // Arguments are resolved in place. Compiler variables are replaced first and then
                // i18n keys, and nested keys go through `replaceI18nKeys`, so they use the
                // principal language, not `languageSettings`.
                for (int i1 = 0; i1 < accordingArgs.length; i1++) {
                    String arg = accordingArgs[i1];
                    accordingArgs[i1] = replaceI18nKeys(replaceVariables(arg));
                }
                // `Messages.format` fills the pattern's placeholders with the resolved arguments.
                return Messages.format(pattern, accordingArgs);
            } else {
                // Without arguments the pattern is returned as is, so it is not run through
                // `Messages.format`.
                return pattern;
            }
        });
    }

    /**
     * Same as `replaceVariables`, except that each backslash in a substituted value is doubled,
     * while the surrounding text is left alone.
     */
    @Override
    public String replaceVariablesEscapingBackslashes(String string) throws ResolveException {
        return replaceCompilerVariables(string, true);
    }

    /**
     * Core substitution used by both public variants. The callback receives each key between
     * `${compiler:` and `}`, and the whole input string is passed to `getVariableValue` so that
     * error messages quote it.
     */
    public String replaceCompilerVariables(final String string, final boolean replaceBackslashes) throws ResolveException {
        // Collected separately and merged only after the whole string is processed, so a string
        // with two variables logs both replacements on its first pass instead of stopping after
        // the first.
        final Set<String> newReportedStrings = new HashSet<>();
        String s = StringUtil.replaceVariable(string, COMPILER_PREFIX, "}", (key, template, prefix) -> {
            // When the callback's third argument is set, an undefined key makes the callback
            // return null instead of calling `getVariableValue`, which would throw "has not been
            // defined".
            if (prefix && !isVariableDefined(key)) {
                return null;
            }
            String result = getVariableValue(string, key);
            if (result != null) {
                String value;
                // Escaping applies to the fully resolved value, after nested variables inside it
                // have been expanded.
                if (replaceBackslashes) {
                    value = escapeBackslashes(result);
                } else {
                    value = result;
                }
                ProgressCallback progressCallback = getProgressCallback();
                // Logging happens only during a media build; with a null context, nothing is
                // logged.
                if (context != null) {
                    // each string is logged only once
                    if (!reportedStrings.contains(string)) {
                        progressCallback.log("replaced variable '" + key + "' with '" + value + "' in string '" + string + "'", true);
                        newReportedStrings.add(string);
                    }
                }
                return value;
            } else {
                return null;
            }
        });
        // Recorded after processing, so a string that fails part-way is not marked as logged.
        reportedStrings.addAll(newReportedStrings);
        return s;
    }

    /**
     * Doubles each backslash, e.g. `C:\dir` becomes `C:\\dir`. Input with no backslash is returned
     * as the same object without building a copy.
     */
    public static String escapeBackslashes(String result) {
        if (result.indexOf('\\') == -1) {
            return result;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < result.length(); i++) {
            char ch = result.charAt(i);
            if (ch == '\\') {
                sb.append('\\').append('\\');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Resolves every variable to its final string. The flag only chooses which names are listed:
     * all names loaded by `initialize`, or only those the main project declares. Each value still
     * goes through `getVariableValue` and `findVariable`, and an undefined or cyclic reference
     * throws `ResolveException` out of this method.
     */
    public Map<String, String> getVariableValues(boolean applyOverrides) {
        Map<String, String> vals = new HashMap<>();
        for (VariableValue variable : applyOverrides ? variablesByName.values() : project.getConfig().getCompilerVariables().getVariables()) {
            // The variable's own name doubles as the parse string, so an error reads "When trying
            // to process 'name': ...".
            vals.put(variable.getName(), getVariableValue(variable.getName(), variable.getName()));
        }
        return vals;
    }

    /**
     * True for declared variables, overrides found by `findVariable`, and names that
     * `lookupSystemVariable` answers. `env.` and `file(...)` forms count as undefined here.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean isVariableDefined(String key) {
        VariableValue variableValue = findVariable(key);
        if (variableValue != null) {
            return true;
        }
        // Without a media context, a media-only name makes `lookupSystemVariable` throw through
        // `requireMediaContext`, instead of returning null and giving false.
        return lookupSystemVariable("", key) != null;
    }

    /**
     * Resolution order: a declared or overridden variable, then a system value (an override can
     * still replace the language id), then `env.`, then `file(...)`. The result is passed through
     * `replaceVariables`, so values may contain further `${compiler:...}` references.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public String getVariableValue(final String parseString, final String variableName) throws ResolveException {
        // avoid infinite recursion if a variable is set to itself
        if (replacementStack.contains(variableName)) {
            // For `a = ${compiler:b}` and `b = ${compiler:a}`, resolving `a` pushes `a`, then `b`,
            // then sees `a` again and reports "Replacement stack: a,b".
            StringBuilder sb = new StringBuilder(errorPrefix(parseString) + "recursive replacement of variable '" + variableName +
                    "'. Replacement stack: ");
            Iterator<String> it = replacementStack.iterator();
            while (it.hasNext()) {
                String element = it.next();
                sb.append(element);
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
            throw new ResolveException(sb.toString());
        }
        try {
            // Pushed inside the `try`, so the `finally` pop always matches this push, even when a
            // lookup below throws.
            replacementStack.push(variableName);
            VariableValue variableValue = findVariable(variableName);
            String variableStringValue;
            if (variableValue != null) {
                variableStringValue = variableValue.getValue();
            } else {
                // Reached only when no declared variable or global override exists, so a project
                // variable named like a system variable hides the built-in value.
                variableStringValue = lookupSystemVariable(parseString, variableName);
                // `findVariable` looked at global overrides only, while `findOverride` also checks
                // the current media file's map, whose entry wins. That lets one media file build
                // in a different language.
                if (OVERRIDABLE_VARIABLE_NAMES.contains(variableName)) {
                    VariableValue override = findOverride(variableName);
                    if (override != null) {
                        variableStringValue = override.getValue();
                    }
                }
            }
            if (variableStringValue == null && variableName.startsWith(ENV_PREFIX)) {
                // Strips the four-character `env.` prefix, so `env.JAVA_HOME` reads `JAVA_HOME`.
                variableStringValue = System.getenv(variableName.substring(ENV_PREFIX.length()));
            }
            if (variableStringValue == null && variableName.startsWith(FILE_PREFIX) && variableName.endsWith(CLOSING_PAREN)) {
                // The path inside the parentheses is resolved for variables first, so
                // `file(${compiler:dir}/notes.txt)` reads from the resolved directory.
                String fileName = replaceVariables(variableName.substring(FILE_PREFIX.length(), variableName.length() - CLOSING_PAREN.length()));
                variableStringValue = readFileContents(fileName);
            }
            // Reached when every source failed, including an unset environment variable, so
            // undefined names always raise an error instead of resolving to null.
            if (variableStringValue == null) {
                throw new ResolveException(errorPrefix(parseString) + "the variable '" + variableName + "' has not been defined.");
            }
            // Nested references in the value, including text read from a file, are expanded
            // recursively under the same stack.
            return replaceVariables(variableStringValue);
        } finally {
            // Popping here keeps the stack balanced for the next top-level resolution, even after
            // an error.
            replacementStack.pop();
        }
    }

    /**
     * Accepts a path optionally wrapped in double quotes. The leading and trailing quotes are
     * removed independently, so `"a b.txt"` becomes `a b.txt`, and a quote on one side only is
     * also dropped.
     */
    private String readFileContents(String fileName) {
        if (fileName.startsWith("\"")) {
            fileName = fileName.substring(1);
        }
        if (fileName.endsWith("\"")) {
            fileName = fileName.substring(0, fileName.length() - 1);
        }
        try {
            // The project is passed to `FileContents.resolveFile` along with the name, which turns
            // it into the file to read.
            return StreamCopier.readAsString(FileContents.resolveFile(fileName, project));
        } catch (IOException e) {
            // An I/O failure surfaces as `ResolveException` carrying the path and the underlying
            // message.
            throw new ResolveException("The file " + fileName + " cannot be read: " + e.getMessage());
        }
    }

    /**
     * Finds a declared variable for the name, with overrides applied. Global overrides are
     * consulted last, so they can supply names that no project declares; media-specific overrides
     * only replace names that exist.
     */
    private VariableValue findVariable(String name) {
        VariableValue variableValue;
        // A null context means `initialize` has not loaded a media file, so the project and its
        // includes are scanned directly.
        if (context == null) {
            variableValue = findInProject(name);
        } else {
            variableValue = findInVariables(name);
        }
        if (variableValue == null && overrides != null) {
            Map<String, VariableValue> globalOverrides = overrides.get(null);
            if (globalOverrides != null) {
                variableValue = globalOverrides.get(name);
            }
        }
        return variableValue;
    }

    /**
     * Returns the main project's first matching variable, with overrides applied. Otherwise it
     * scans the included projects from last to first, so the last include wins as it does in
     * `initialize`; a match from an include is returned without `applyOverride`.
     */
    private VariableValue findInProject(String name) {
        for (VariableValue variable : project.getConfig().getCompilerVariables().getVariables()) {
            if (variable.getName().equals(name)) {
                return applyOverride(variable, name);
            }
        }

        try {
            List<Project> includedProjects = project.getConfig().getIncludes().loadProjects();
            for (ListIterator<Project> it = includedProjects.listIterator(includedProjects.size()); it.hasPrevious(); ) {
                Project includedProject = it.previous();
                VariableValue variableValue = includedProject.getCompilerVariables().findVariable(name);
                if (variableValue != null) {
                    return variableValue;
                }
            }
        } catch (IOException e) {
            // A failure to load the includes is only printed, and the name is then treated as
            // undefined.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Map lookup using the precedence `initialize` built; a missing name stays null, and
     * `applyOverride` does not create it.
     */
    private VariableValue findInVariables(String name) {
        return applyOverride(variablesByName.get(name), name);
    }

    /**
     * Replaces an existing value with its override; a null value or a missing override leaves the
     * input as it is.
     */
    private VariableValue applyOverride(VariableValue value, String name) {
        if (value != null && overrides != null) {
            VariableValue override = findOverride(name);
            if (override != null) {
                value = override;
            }
        }
        return value;
    }

    /**
     * Starts from the global map and then lets the current media file's map win. `containsKey` is
     * used, so a key mapped to null in the media map clears a global override, and callers then
     * treat it as no override.
     */
    private VariableValue findOverride(String name) {
        VariableValue override = null;
        if (overrides != null) {
            Map<String, VariableValue> projectIndependentOverrides = overrides.get(null);
            if (projectIndependentOverrides != null && projectIndependentOverrides.containsKey(name)) {
                override = projectIndependentOverrides.get(name);
            }
            if (context != null) {
                // Media-specific overrides are keyed by the media file's displayed id, the same
                // value that `sys.mediaId` resolves to.
                Map<String, VariableValue> projectSpecificOverrides = overrides.get(context.getMediaFile().getDisplayedId());
                if (projectSpecificOverrides != null && projectSpecificOverrides.containsKey(name)) {
                    override = projectSpecificOverrides.get(name);
                }
            }
        }
        // Null when there are no overrides or neither map has the name.
        return override;
    }

    /**
     * Answers built-in compiler variables and returns null for any other name. Names tied to a
     * media file call `requireMediaContext` first, which throws when no context is set, so a
     * project-wide lookup fails instead of hitting a null context.
     */
    private String lookupSystemVariable(String parseString, String variableName) {
        // Read before the switch, even for names such as the separators that don't use it.
        InstallerSettings config = project.getInstallerSettings();
        switch (variableName) {
            case SYSTEM_LANGUAGE_ID:
                // Without a media build, the project's principal language is used; during one, the
                // context's language, so per-language builds report their own id.
                if (context == null) {
                    return project.getConfig().getPrincipalLanguage().getId();
                }
                return context.getLanguage().getId();
            // The project values are read from the installer settings with each getter's boolean
            // argument set to false.
            case SYSTEM_VERSION:
                return config.getVersion(false);
            case SYSTEM_SHORT_NAME:
                return config.getShortName(false);
            case SYSTEM_FULL_NAME:
                return config.getFullName(false);
            case SYSTEM_PUBLISHER:
                return config.getPublisher(false);
            case SYSTEM_PUBLISHER_URL:
                return config.getPublisherUrl(false);
            case SYSTEM_JAVA_MIN_VERSION:
                return config.getJavaMinVersion(false);
            case SYSTEM_JAVA_MAX_VERSION:
                return config.getJavaMaxVersion(false);
            case SYSTEM_APPLICATION_ID:
                return config.getApplicationId(false);
            case SYSTEM_UPDATES_URL:
                return project.getUpdateSettings().getUpdatesUrl(false);
            case SYSTEM_INSTALL4J_VERSION:
                // Comes from a constant on `Install4JApplication`, so it reports the running build
                // tool, not anything set in the project.
                return Install4JApplication.VERSION;
            case SYSTEM_INSTALL4J_HOME:
                return Install4JApplication.getInstance().getInstallationDirectory().getPath();
            // Both names yield the media file's display name.
            case SYSTEM_MEDIA_NAME:
            case SYSTEM_SET_NAME:
                requireMediaContext(parseString, variableName);
                return context.getMediaFile().getDisplayName(false);
            case SYSTEM_MEDIA_ID:
                requireMediaContext(parseString, variableName);
                return context.getMediaFile().getDisplayedId();
            case SYSTEM_MEDIA_FILE_NAME:
                requireMediaContext(parseString, variableName);
                return context.getMediaFile().getMediaFileName();
            case SYSTEM_WITH_JRE:
                requireMediaContext(parseString, variableName);
                return getWithJreSuffix();
            case SYSTEM_JRE_BUNDLE_VERSION:
                requireMediaContext(parseString, variableName);
                return getJreBundleVersion();
            case SYSTEM_JRE_BUNDLE_ARCH:
                requireMediaContext(parseString, variableName);
                return getJreBundleArch();
            case SYSTEM_PLATFORM:
                requireMediaContext(parseString, variableName);
                return context.getPlatformDescriptor();
            // These two come from the JVM running the build, so they describe the build machine;
            // the media-based pair below follows the target media set instead.
            case SYSTEM_FILE_SEPARATOR:
                return File.separator;
            case SYSTEM_PATHLIST_SEPARATOR:
                return File.pathSeparator;
            // Resolved only in a media context. MSI contexts supply their product id, and any
            // other media build gets an empty string, so references to it still resolve.
            case "sys.msiProductId":
                requireMediaContext(parseString, variableName);
                if (context instanceof MsiBuildContext) {
                    return ((MsiBuildContext) context).getMsiProductId();
                } else {
                    return "";
                }
            case SYSTEM_MEDIA_FILE_SEPARATOR:
                requireMediaContext(parseString, variableName);
                return context.getMediaFileSeparator();
            case SYSTEM_MEDIA_PATHLIST_SEPARATOR:
                requireMediaContext(parseString, variableName);
                return context.getMediaPathlistSeparator();
            case SYSTEM_CURRENT_YEAR:
                return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            // These return the strings captured by `initBuildTimes`, so repeated references in one
            // build agree.
            case SYSTEM_DATE:
                return this.dateString;
            case SYSTEM_TIME:
                return this.timeString;
            case SYSTEM_TIMESTAMP:
                return this.timestampString;
            case SYSTEM_NEW_LINE:
                return "\n";
            // Null lets callers fall through to the `env.` and `file(...)` forms, or report an
            // undefined name.
            default:
                return null;
        }
    }

    /**
     * Returns `_with_jre` only when bundling is enabled and the bundle type is `STATIC`; an
     * enabled bundle of another type gives the empty string.
     */
    @NotNull
    private String getWithJreSuffix() {
        final JreBundleConfig jreSettings = context.getMediaFile().getJreBundleConfig();
        return jreSettings.isBundleEnabled() && jreSettings.getBundleType() == JreBundleType.STATIC ? "_with_jre" : "";
    }

    /**
     * Empty string when the context has no JRE bundle, so names built from it still resolve.
     * Called only after `requireMediaContext`, so the context is set.
     */
    @NotNull
    private String getJreBundleVersion() {
        final JreBundle jreBundle = context.getJreBundle();
        return jreBundle != null ? jreBundle.getVersion() : "";
    }

    /**
     * Same rule as `getJreBundleVersion`, applied to the bundle's architecture.
     */
    @NotNull
    private String getJreBundleArch() {
        final JreBundle jreBundle = context.getJreBundle();
        return jreBundle != null ? jreBundle.getArch() : "";
    }

    /**
     * parseString only appears in the error message.
     */
    private void requireMediaContext(String parseString, String variableName) throws ResolveException {
        // Throwing here turns a missing media context into a readable error naming the variable,
        // before the `context.` calls that follow in `lookupSystemVariable`.
        if (context == null) {
            throw new ResolveException(errorPrefix(parseString) + "the variable " + variableName + " can only be used in a media-file specific context.");
        }
    }

    /**
     * Produces text such as `When trying to process 'Setup ${compiler:x}': ` for the start of
     * resolution errors.
     */
    private String errorPrefix(String parseString) {
        return "When trying to process '" + parseString + "': ";
    }

    /**
     * A name already present is replaced, which gives later sources in `initialize` precedence.
     */
    private void putVariables(List<VariableValue> variables) {
        for (VariableValue variableValue : variables) {
            variablesByName.put(variableValue.getName(), variableValue);
        }
    }

    /**
     * Formats the current time, so each build that calls this gets its own start time.
     * The timestamp is the millisecond count since 1970 UTC.
     */
    public void initBuildTimes() {
        // One `Date` feeds all three strings, so date, time and timestamp describe the same
        // instant. Calling this again replaces all three together, and copies made earlier keep
        // the old values.
        Date buildDate = new Date();
        dateString = InstallerVariables.DATE_FORMAT.format(buildDate);
        timeString = InstallerVariables.TIME_FORMAT.format(buildDate);
        // `getTime` gives milliseconds since the epoch as a plain decimal string.
        timestampString = String.valueOf(buildDate.getTime());
    }

    /**
     * With a media context, the context's callback receives the replacement log; otherwise the
     * superclass callback is used, and `replaceCompilerVariables` does not log at all.
     */
    @Override
    public ProgressCallback getProgressCallback() {
        return context != null ? context.getCallback() : super.getProgressCallback();
    }
}
