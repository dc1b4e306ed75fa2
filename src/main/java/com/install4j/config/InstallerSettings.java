/*
 * Holds the project's general installer settings as plain fields. Each scalar field has a setter
 * that fires a property change while the field still holds the old value, then stores the new one.
 * writeXml gathers every field, the two lists and the nested code signing and JRE bundle configs
 * into one generalSettings element, and readXml reads that element back, keeping the current value
 * wherever an attribute is missing. Text getters take a resolve flag and pass the raw value
 * through resolveText, or through resolveFilePath for the two path fields, which are also the only
 * own fields that replaceFileRoots rewrites. The ValueEditor selected value is the bundled JRE
 * requirements setting.
 */
package com.install4j.config;

import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.ApplicationKind;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.jdk.JreBundlesConfig;
import com.install4j.config.jre.JavaVersionKey;
import com.install4j.config.options.CodeSigningConfig;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.items.ProjectLanguages;
import com.welneria.common.selection.model.SelectedValue;
import com.welneria.common.selection.model.ValueEditor;

import org.jdom2.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The general settings of a project: application info, Java version requirements and JRE search
 * sequence, languages, media file options, code signing and the JRE bundle defaults. Stored as one
 * "generalSettings" element; values are kept raw and the getters with a resolve flag replace
 * compiler variables.
 */
public class InstallerSettings extends ConfigBean implements ValueEditor<JavaVersionKey> {
    /**
     * The single child element holding everything this class stores; readXml does nothing when the
     * parent lacks it.
     */
    private static final String ELEMENT = "generalSettings";
    /**
     * Attribute names inside generalSettings. SEARCH_SEQUENCE and ADDITIONAL_LANGUAGES instead
     * name lists, written with writeList and read with readList.
     */
    private static final String FULL_NAME = "fullName";
    private static final String SHORT_NAME = "shortName";
    private static final String VERSION = "version";
    private static final String PUBLISHER = "publisher";
    private static final String PUBLISHER_URL = "publisherUrl";
    private static final String APPLICATION_ID = "applicationId";
    private static final String LAUNCH_MODE = "launchMode";
    private static final String VM_PARAMETERS = "vmParameters";
    private static final String MODULAR_RUNTIME_DEFAULT = "modularRuntimeDefault";
    private static final String JAVA_MIN_VERSION = "javaMinVersion";
    private static final String JAVA_MAX_VERSION = "javaMaxVersion";
    private static final String ALLOW_BETA = "allowBeta";
    /**
     * Stores the SelectedValue edited through getSelectedValue and setSelectedValue, not a Java
     * version.
     */
    private static final String BUNDLED_JRE_REQUIREMENTS = "bundledJreRequirements";
    private static final String SEARCH_SEQUENCE = "searchSequence";
    private static final String PRINCIPAL_LANGUAGE_ID = "principalLanguageId";
    private static final String LOCALIZATION_FILE = "localizationFile";
    private static final String ADDITIONAL_LANGUAGES = "additionalLanguages";
    private static final String SKIP_LANGUAGE_SELECTION = "skipLanguageSelection";
    private static final String LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE = "languageSelectionInPrincipalLanguage";
    private static final String MEDIA_DIR = "mediaDir";
    private static final String MEDIA_FILE_PATTERN = "mediaFilePattern";
    private static final String CONVERT_DOTS = "convertDots";
    private static final String CONVERT_SPACES = "convertSpaces";
    private static final String COMPRESSION_LEVEL = "compressionLevel";
    private static final String USE_LZMA = "useLzma";
    private static final String PACK200 = "pack200";
    private static final String EXCLUDE_SIGNED = "excludeSigned";
    private static final String COMMON_EXTERNAL_FILES = "commonExternalFiles";
    private static final String CREATE_CHECKSUMS = "createChecksums";
    private static final String SHRINK_RUNTIME = "shrinkRuntime";

    /**
     * Initial field values. On a fresh instance readXml also falls back to them, because it passes
     * the current field values as fallbacks.
     */
    private static final String DEFAULT_VERSION = "1.0";
    private static final String DEFAULT_JAVA_MIN_VERSION = "1.8";
    private static final String DEFAULT_PRINCIPAL_LANGUAGE = "en";
    private static final String DEFAULT_MEDIA_DIR = "media";
    /**
     * Kept unresolved in the field; only getMediaFilePattern(true) replaces its compiler
     * variables.
     */
    private static final String DEFAULT_MEDIA_FILE_PATTERN = "${compiler:sys.shortName}_${compiler:sys.platform}_${compiler:sys.version}";
    /**
     * Lies inside the 0 to 9 range that readXml clamps stored levels to.
     */
    private static final int DEFAULT_COMPRESSION_LEVEL = 6;
    /**
     * Entries are "registry", "envVar:NAME" or "directory:PATH", tried in order.
     */
    private static final List<String> DEFAULT_SEARCH_SEQUENCE = Collections.unmodifiableList(Arrays.asList("registry", "envVar:JAVA_HOME", "envVar:JDK_HOME"));

    /**
     * Used by getApplication to look up the installer applications through ConfigSettings.of, and
     * handed to both nested configs.
     */
    private final Project project;
    /**
     * Reads and writes its own content inside generalSettings and takes part in replaceFileRoots.
     */
    private final CodeSigningConfig codeSigningConfig;
    private final JreBundlesConfig jreBundlesDefaultConfig;
    /**
     * Built during field initialization with this instance as its argument.
     */
    private final ProjectLanguages projectLanguages = new ProjectLanguages(this);

    private String fullName = "";
    private String shortName = "";
    private String version = DEFAULT_VERSION;
    private String publisher = "";
    private String publisherUrl = "";
    private String applicationId = "";
    /**
     * writeXml passes REGULAR as the default argument for this attribute.
     */
    private LaunchMode launchMode = LaunchMode.REGULAR;
    private String vmParameters = "";
    private boolean modularRuntimeDefault;
    private String javaMinVersion = DEFAULT_JAVA_MIN_VERSION;
    private String javaMaxVersion = "";
    private boolean allowBeta;
    /**
     * Read and changed only through the ValueEditor methods getSelectedValue and setSelectedValue.
     */
    private SelectedValue bundledJreRequirements = SelectedValue.DEFAULT;
    /**
     * Final, so readXml fills the same instance that getSearchSequence hands out.
     */
    private final SearchSequence searchSequence = new SearchSequence();
    private String principalLanguageId = DEFAULT_PRINCIPAL_LANGUAGE;
    private String localizationFile = "";
    /**
     * Final. readXml clears it and refills it in place, so earlier references to it stay current.
     */
    private final List<String> additionalLanguageIds = new ArrayList<>();
    private boolean skipLanguageSelection;
    private boolean languageSelectionInPrincipalLanguage;
    private String mediaDir = DEFAULT_MEDIA_DIR;
    private String mediaFilePattern = DEFAULT_MEDIA_FILE_PATTERN;
    private boolean convertDots;
    private boolean convertSpaces;
    private int compressionLevel = DEFAULT_COMPRESSION_LEVEL;
    private boolean useLzma;
    private boolean pack200;
    private boolean excludeSigned;
    private boolean commonExternalFiles;
    /**
     * These two flags start true, and writeXml passes true as their default argument.
     */
    private boolean createChecksums = true;
    private boolean shrinkRuntime = true;

    /**
     * Both nested configs are created with the same project that getApplication searches.
     */
    public InstallerSettings(Project project) {
        super(project);
        this.project = project;
        codeSigningConfig = new CodeSigningConfig(project);
        jreBundlesDefaultConfig = new JreBundlesConfig(project);
    }

    public CodeSigningConfig getCodeSigningConfig() {
        return codeSigningConfig;
    }

    /**
     * The JDK and modules used for all generated JRE bundles unless a media file overrides them.
     */
    public JreBundlesConfig getJreBundlesDefaultConfig() {
        return jreBundlesDefaultConfig;
    }

    /**
     * The installer application of the given kind from the project's installer configuration,
     * null if the project has none.
     */
    public ApplicationConfig getApplication(ApplicationKind kind) {
        // Scans the applications in the order ConfigSettings returns them and compares the kind
        // derived from each ID by identity.
        for (ApplicationConfig application : ConfigSettings.of(project).getApplications()) {
            if (ApplicationKind.forId(application.getId()) == kind) {
                // The first match wins if several IDs map to the same kind.
                return application;
            }
        }
        // Also reached when applications exist but none of their IDs maps to the requested kind.
        return null;
    }

    public String getFullName(boolean resolve) {
        // With resolve false the text comes back exactly as entered, compiler variables included.
        // With resolve true it goes through resolveText. The other text getters follow the same
        // pattern.
        return resolveText(fullName, resolve);
    }

    public void setFullName(String fullName) {
        // The event is fired while the field still holds the old value, which is passed as the
        // first value. Assigning first would report the new value as both old and new. Every
        // setter here keeps this order.
        fireStringPropertyChange(FULL_NAME, this.fullName, fullName);
        this.fullName = fullName;
    }

    public String getShortName(boolean resolve) {
        return resolveText(shortName, resolve);
    }

    public void setShortName(String shortName) {
        fireStringPropertyChange(SHORT_NAME, this.shortName, shortName);
        this.shortName = shortName;
    }

    public String getVersion(boolean resolve) {
        return resolveText(version, resolve);
    }

    public void setVersion(String version) {
        fireStringPropertyChange(VERSION, this.version, version);
        this.version = version;
    }

    public String getPublisher(boolean resolve) {
        return resolveText(publisher, resolve);
    }

    public void setPublisher(String publisher) {
        fireStringPropertyChange(PUBLISHER, this.publisher, publisher);
        this.publisher = publisher;
    }

    public String getPublisherUrl(boolean resolve) {
        return resolveText(publisherUrl, resolve);
    }

    public void setPublisherUrl(String publisherUrl) {
        fireStringPropertyChange(PUBLISHER_URL, this.publisherUrl, publisherUrl);
        this.publisherUrl = publisherUrl;
    }

    /**
     * The ID that identifies installations of this application, for example for updates.
     */
    public String getApplicationId(boolean resolve) {
        return resolveText(applicationId, resolve);
    }

    public void setApplicationId(String applicationId) {
        fireStringPropertyChange(APPLICATION_ID, this.applicationId, applicationId);
        this.applicationId = applicationId;
    }

    public LaunchMode getLaunchMode() {
        return launchMode;
    }

    public void setLaunchMode(LaunchMode launchMode) {
        // Enum and boolean properties use firePropertyChange instead of the string variant, with
        // the same fire-then-assign order.
        firePropertyChange(LAUNCH_MODE, this.launchMode, launchMode);
        this.launchMode = launchMode;
    }

    /**
     * VM parameters for the installer and uninstaller.
     */
    public String getVmParameters(boolean resolve) {
        return resolveText(vmParameters, resolve);
    }

    public void setVmParameters(String vmParameters) {
        fireStringPropertyChange(VM_PARAMETERS, this.vmParameters, vmParameters);
        this.vmParameters = vmParameters;
    }

    /**
     * Whether launchers run on the module path unless configured otherwise.
     */
    public boolean isModularRuntimeDefault() {
        return modularRuntimeDefault;
    }

    public void setModularRuntimeDefault(boolean modularRuntimeDefault) {
        firePropertyChange(MODULAR_RUNTIME_DEFAULT, this.modularRuntimeDefault, modularRuntimeDefault);
        this.modularRuntimeDefault = modularRuntimeDefault;
    }

    public String getJavaMinVersion(boolean resolve) {
        return resolveText(javaMinVersion, resolve);
    }

    public void setJavaMinVersion(String javaMinVersion) {
        fireStringPropertyChange(JAVA_MIN_VERSION, this.javaMinVersion, javaMinVersion);
        this.javaMinVersion = javaMinVersion;
    }

    /**
     * Empty if there is no maximum.
     */
    public String getJavaMaxVersion(boolean resolve) {
        return resolveText(javaMaxVersion, resolve);
    }

    public void setJavaMaxVersion(String javaMaxVersion) {
        fireStringPropertyChange(JAVA_MAX_VERSION, this.javaMaxVersion, javaMaxVersion);
        this.javaMaxVersion = javaMaxVersion;
    }

    public boolean isAllowBeta() {
        return allowBeta;
    }

    public void setAllowBeta(boolean allowBeta) {
        firePropertyChange(ALLOW_BETA, this.allowBeta, allowBeta);
        this.allowBeta = allowBeta;
    }

    /**
     * Whether bundled JREs follow the Java version requirements of these settings (DEFAULT) or
     * the settings each media file makes in the media wizard (CUSTOM).
     */
    @Override
    public SelectedValue getSelectedValue() {
        return bundledJreRequirements;
    }

    @Override
    public void setSelectedValue(SelectedValue bundledJreRequirements) {
        // Fires under the BUNDLED_JRE_REQUIREMENTS name, which is also the attribute that writeXml
        // stores this value under.
        firePropertyChange(BUNDLED_JRE_REQUIREMENTS, this.bundledJreRequirements, bundledJreRequirements);
        this.bundledJreRequirements = bundledJreRequirements;
    }

    public SearchSequence getSearchSequence() {
        // Returns the holder, whose entry list is edited in place; there is no setter.
        return searchSequence;
    }

    /**
     * The language settings as the Languages step edits them.
     */
    public ProjectLanguages getProjectLanguages() {
        return projectLanguages;
    }

    /**
     * Returned raw: language IDs, the launch mode and the flags have no resolve flag.
     */
    public String getPrincipalLanguageId() {
        return principalLanguageId;
    }

    public void setPrincipalLanguageId(String principalLanguageId) {
        fireStringPropertyChange(PRINCIPAL_LANGUAGE_ID, this.principalLanguageId, principalLanguageId);
        this.principalLanguageId = principalLanguageId;
    }

    /**
     * The custom localization file; empty if there is none.
     */
    public String getLocalizationFile(boolean resolve) {
        // Path fields go through resolveFilePath rather than resolveText. Only this field and
        // mediaDir are written and read with the file attribute helpers and rewritten by
        // replaceFileRoots.
        return resolveFilePath(localizationFile, resolve);
    }

    public void setLocalizationFile(String localizationFile) {
        fireStringPropertyChange(LOCALIZATION_FILE, this.localizationFile, localizationFile);
        this.localizationFile = localizationFile;
    }

    /**
     * The live list of language IDs the installer offers besides the principal language.
     */
    public List<String> getAdditionalLanguageIds() {
        // Callers edit this list directly, and such edits fire no property change.
        return additionalLanguageIds;
    }

    public boolean isSkipLanguageSelection() {
        return skipLanguageSelection;
    }

    public void setSkipLanguageSelection(boolean skipLanguageSelection) {
        firePropertyChange(SKIP_LANGUAGE_SELECTION, this.skipLanguageSelection, skipLanguageSelection);
        this.skipLanguageSelection = skipLanguageSelection;
    }

    public boolean isLanguageSelectionInPrincipalLanguage() {
        return languageSelectionInPrincipalLanguage;
    }

    public void setLanguageSelectionInPrincipalLanguage(boolean languageSelectionInPrincipalLanguage) {
        firePropertyChange(LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE, this.languageSelectionInPrincipalLanguage, languageSelectionInPrincipalLanguage);
        this.languageSelectionInPrincipalLanguage = languageSelectionInPrincipalLanguage;
    }

    /**
     * The output directory of the media files.
     */
    public String getMediaDir(boolean resolve) {
        // Stored as entered and rewritten by replaceFileRoots together with localizationFile.
        return resolveFilePath(mediaDir, resolve);
    }

    public void setMediaDir(String mediaDir) {
        fireStringPropertyChange(MEDIA_DIR, this.mediaDir, mediaDir);
        this.mediaDir = mediaDir;
    }

    /**
     * The pattern for media file names, usually made of compiler variables.
     */
    public String getMediaFilePattern(boolean resolve) {
        // With the default pattern and resolve true, the three compiler variables are replaced
        // through resolveText.
        return resolveText(mediaFilePattern, resolve);
    }

    public void setMediaFilePattern(String mediaFilePattern) {
        fireStringPropertyChange(MEDIA_FILE_PATTERN, this.mediaFilePattern, mediaFilePattern);
        this.mediaFilePattern = mediaFilePattern;
    }

    public boolean isConvertDots() {
        return convertDots;
    }

    public void setConvertDots(boolean convertDots) {
        firePropertyChange(CONVERT_DOTS, this.convertDots, convertDots);
        this.convertDots = convertDots;
    }

    public boolean isConvertSpaces() {
        return convertSpaces;
    }

    public void setConvertSpaces(boolean convertSpaces) {
        firePropertyChange(CONVERT_SPACES, this.convertSpaces, convertSpaces);
        this.convertSpaces = convertSpaces;
    }

    /**
     * 0 (none) to 9 (best).
     */
    public int getCompressionLevel() {
        return compressionLevel;
    }

    public void setCompressionLevel(int compressionLevel) {
        // Stores any int as given; only readXml clamps the value to 0 through 9.
        firePropertyChange(COMPRESSION_LEVEL, this.compressionLevel, compressionLevel);
        this.compressionLevel = compressionLevel;
    }

    public boolean isUseLzma() {
        return useLzma;
    }

    public void setUseLzma(boolean useLzma) {
        firePropertyChange(USE_LZMA, this.useLzma, useLzma);
        this.useLzma = useLzma;
    }

    public boolean isPack200() {
        return pack200;
    }

    public void setPack200(boolean pack200) {
        firePropertyChange(PACK200, this.pack200, pack200);
        this.pack200 = pack200;
    }

    /**
     * Whether signed JAR files are left out of Pack200 compression.
     */
    public boolean isExcludeSigned() {
        return excludeSigned;
    }

    public void setExcludeSigned(boolean excludeSigned) {
        firePropertyChange(EXCLUDE_SIGNED, this.excludeSigned, excludeSigned);
        this.excludeSigned = excludeSigned;
    }

    public boolean isCommonExternalFiles() {
        return commonExternalFiles;
    }

    public void setCommonExternalFiles(boolean commonExternalFiles) {
        firePropertyChange(COMMON_EXTERNAL_FILES, this.commonExternalFiles, commonExternalFiles);
        this.commonExternalFiles = commonExternalFiles;
    }

    public boolean isCreateChecksums() {
        return createChecksums;
    }

    public void setCreateChecksums(boolean createChecksums) {
        firePropertyChange(CREATE_CHECKSUMS, this.createChecksums, createChecksums);
        this.createChecksums = createChecksums;
    }

    public boolean isShrinkRuntime() {
        return shrinkRuntime;
    }

    public void setShrinkRuntime(boolean shrinkRuntime) {
        firePropertyChange(SHRINK_RUNTIME, this.shrinkRuntime, shrinkRuntime);
        this.shrinkRuntime = shrinkRuntime;
    }

    @Override
    public void writeXml(Element element) {
        // A new element is built and appended on every call, so writing twice into the same parent
        // adds two generalSettings children.
        Element settingsElement = new Element(ELEMENT);
        // Each call passes the field's initial value as its last argument, except version,
        // javaMinVersion, mediaFilePattern and compressionLevel, which pass null;
        // writeFileAttribute for mediaDir also gets null.
        writeAttribute(settingsElement, FULL_NAME, fullName, "");
        writeAttribute(settingsElement, SHORT_NAME, shortName, "");
        writeAttribute(settingsElement, VERSION, version, null);
        writeAttribute(settingsElement, PUBLISHER, publisher, "");
        writeAttribute(settingsElement, PUBLISHER_URL, publisherUrl, "");
        writeAttribute(settingsElement, APPLICATION_ID, applicationId, "");
        writeAttribute(settingsElement, LAUNCH_MODE, launchMode, LaunchMode.REGULAR);
        writeAttribute(settingsElement, VM_PARAMETERS, vmParameters, "");
        writeAttribute(settingsElement, MODULAR_RUNTIME_DEFAULT, modularRuntimeDefault, false);
        writeAttribute(settingsElement, JAVA_MIN_VERSION, javaMinVersion, null);
        writeAttribute(settingsElement, JAVA_MAX_VERSION, javaMaxVersion, "");
        writeAttribute(settingsElement, ALLOW_BETA, allowBeta, false);
        writeAttribute(settingsElement, BUNDLED_JRE_REQUIREMENTS, bundledJreRequirements, SelectedValue.DEFAULT);
        writeAttribute(settingsElement, PRINCIPAL_LANGUAGE_ID, principalLanguageId, DEFAULT_PRINCIPAL_LANGUAGE);
        // The two path fields use the file attribute helpers, matching readFileAttribute in
        // readXml.
        writeFileAttribute(settingsElement, LOCALIZATION_FILE, localizationFile, "");
        writeAttribute(settingsElement, SKIP_LANGUAGE_SELECTION, skipLanguageSelection, false);
        writeAttribute(settingsElement, LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE, languageSelectionInPrincipalLanguage, false);
        writeFileAttribute(settingsElement, MEDIA_DIR, mediaDir, null);
        writeAttribute(settingsElement, MEDIA_FILE_PATTERN, mediaFilePattern, null);
        writeAttribute(settingsElement, CONVERT_DOTS, convertDots, false);
        writeAttribute(settingsElement, CONVERT_SPACES, convertSpaces, false);
        writeAttribute(settingsElement, COMPRESSION_LEVEL, compressionLevel, null);
        writeAttribute(settingsElement, USE_LZMA, useLzma, false);
        writeAttribute(settingsElement, PACK200, pack200, false);
        writeAttribute(settingsElement, EXCLUDE_SIGNED, excludeSigned, false);
        writeAttribute(settingsElement, COMMON_EXTERNAL_FILES, commonExternalFiles, false);
        writeAttribute(settingsElement, CREATE_CHECKSUMS, createChecksums, true);
        writeAttribute(settingsElement, SHRINK_RUNTIME, shrinkRuntime, true);
        // The lists get an empty list as their default argument and are written after all
        // attributes.
        writeList(settingsElement, SEARCH_SEQUENCE, searchSequence.getEntries(), Collections.emptyList());
        writeList(settingsElement, ADDITIONAL_LANGUAGES, additionalLanguageIds, Collections.emptyList());
        // The nested configs write into settingsElement rather than the parent, so their content
        // sits inside generalSettings, where readXml passes them the same element.
        codeSigningConfig.writeXml(settingsElement);
        jreBundlesDefaultConfig.writeXml(settingsElement);
        // Attached only after all content is in place.
        element.addContent(settingsElement);
    }

    @Override
    public void readXml(Element element) {
        // With no generalSettings child, every field, list and nested config keeps its current
        // value.
        Element settingsElement = element.getChild(ELEMENT);
        if (settingsElement == null) {
            return;
        }
        // Each read passes the current field as its fallback, so a missing attribute leaves that
        // setting unchanged. Fields are assigned directly, so reading fires no property change.
        fullName = readString(settingsElement, FULL_NAME, fullName);
        shortName = readString(settingsElement, SHORT_NAME, shortName);
        version = readString(settingsElement, VERSION, version);
        publisher = readString(settingsElement, PUBLISHER, publisher);
        publisherUrl = readString(settingsElement, PUBLISHER_URL, publisherUrl);
        applicationId = readString(settingsElement, APPLICATION_ID, applicationId);
        // readEnum is given the current value as its fallback, and its result is cast back to the
        // field's enum type.
        launchMode = (LaunchMode) readEnum(settingsElement, LAUNCH_MODE, launchMode);
        vmParameters = readString(settingsElement, VM_PARAMETERS, vmParameters);
        modularRuntimeDefault = readBoolean(settingsElement, MODULAR_RUNTIME_DEFAULT, modularRuntimeDefault);
        javaMinVersion = readString(settingsElement, JAVA_MIN_VERSION, javaMinVersion);
        javaMaxVersion = readString(settingsElement, JAVA_MAX_VERSION, javaMaxVersion);
        allowBeta = readBoolean(settingsElement, ALLOW_BETA, allowBeta);
        bundledJreRequirements = (SelectedValue) readEnum(settingsElement, BUNDLED_JRE_REQUIREMENTS, bundledJreRequirements);
        principalLanguageId = readString(settingsElement, PRINCIPAL_LANGUAGE_ID, principalLanguageId);
        localizationFile = readFileAttribute(settingsElement, LOCALIZATION_FILE, localizationFile);
        skipLanguageSelection = readBoolean(settingsElement, SKIP_LANGUAGE_SELECTION, skipLanguageSelection);
        languageSelectionInPrincipalLanguage = readBoolean(settingsElement, LANGUAGE_SELECTION_IN_PRINCIPAL_LANGUAGE, languageSelectionInPrincipalLanguage);
        mediaDir = readFileAttribute(settingsElement, MEDIA_DIR, mediaDir);
        mediaFilePattern = readString(settingsElement, MEDIA_FILE_PATTERN, mediaFilePattern);
        convertDots = readBoolean(settingsElement, CONVERT_DOTS, convertDots);
        convertSpaces = readBoolean(settingsElement, CONVERT_SPACES, convertSpaces);
        // Out-of-range levels are clamped: a stored 12 gives min(9, 12) = 9, a stored -3 gives
        // max(0, -3) = 0, and 6 stays 6.
        compressionLevel = Math.max(0, Math.min(9, readInt(settingsElement, COMPRESSION_LEVEL, compressionLevel)));
        useLzma = readBoolean(settingsElement, USE_LZMA, useLzma);
        pack200 = readBoolean(settingsElement, PACK200, pack200);
        excludeSigned = readBoolean(settingsElement, EXCLUDE_SIGNED, excludeSigned);
        commonExternalFiles = readBoolean(settingsElement, COMMON_EXTERNAL_FILES, commonExternalFiles);
        createChecksums = readBoolean(settingsElement, CREATE_CHECKSUMS, createChecksums);
        shrinkRuntime = readBoolean(settingsElement, SHRINK_RUNTIME, shrinkRuntime);
        // The list is filled through the live instance that getEntries returns.
        readList(settingsElement, SEARCH_SEQUENCE, searchSequence.getEntries());
        // Clearing first makes the list hold only the stored IDs, and readList then fills the same
        // instance.
        additionalLanguageIds.clear();
        readList(settingsElement, ADDITIONAL_LANGUAGES, additionalLanguageIds);
        // The nested configs read from settingsElement, where writeXml put their content.
        codeSigningConfig.readXml(settingsElement);
        jreBundlesDefaultConfig.readXml(settingsElement);
    }

    @Override
    public void replaceFileRoots(File newFile, File oldFile) {
        // Each path is passed through ProjectConfig.relativizePath with the new and old file.
        // mediaFilePattern and the other text fields are not touched.
        mediaDir = ProjectConfig.relativizePath(mediaDir, newFile, oldFile);
        localizationFile = ProjectConfig.relativizePath(localizationFile, newFile, oldFile);
        // The nested configs adjust their own paths.
        codeSigningConfig.replaceFileRoots(newFile, oldFile);
        jreBundlesDefaultConfig.replaceFileRoots(newFile, oldFile);
    }

    /**
     * The places where installers and launchers look for a JRE, in order.
     */
    public static class SearchSequence {
        /**
         * Starts as a modifiable copy of the three default entries, for example envVar:JAVA_HOME,
         * and readXml fills it through getEntries.
         */
        private final List<String> entries = new ArrayList<>(DEFAULT_SEARCH_SEQUENCE);

        /**
         * The live list of entries.
         */
        public List<String> getEntries() {
            // Returns the list itself, so edits take effect directly and are written by writeXml.
            return entries;
        }
    }
}
