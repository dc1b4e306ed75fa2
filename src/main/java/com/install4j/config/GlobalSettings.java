/*
 * Holds the application-wide user preferences as a singleton and maps them to and from an XML
 * settings element. getInstance creates it on first use through load, which builds the object,
 * checks whether a settings file already exists, runs loadSettings and registers the instance.
 * readSettings and writeSettings handle the same fields in the same order: the base-class values
 * first, then child sections for code completion, JDKs and bean selector state, then the simple
 * flags. Listeners added through addListener hear only about show-ids changes. migrateSettings
 * also copies JRE archives from the previous version's settings directory.
 */
package com.install4j.config;

import com.welneria.common.editor.settings.CommonSettings;
import com.welneria.common.editor.settings.ProblemsLevel;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.license.License;
import com.welneria.internal.gui.laf.LookAndFeels;
import com.welneria.internal.gui.laf.LookAndFeelType;
import com.welneria.internal.util.ListenerList;
import com.welneria.internal.util.IconMode;
import com.melmedor.config.format.ConfigFormat;
import com.melmedor.config.AbstractGlobalSettings;
import com.install4j.Install4JApplication;
import com.install4j.api.Util;
import com.install4j.config.jdk.JdkEntry;
import com.install4j.config.options.SettingsFormat;
import com.install4j.config.options.EditionLicense;
import com.install4j.config.options.SectionSettings;
import com.install4j.runtime.util.VersionCheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;

public class GlobalSettings extends AbstractGlobalSettings implements CommonSettings {
    /**
     * Directory under the user home that holds this version's settings, returned by
     * getSettingsDirName; the same name is written out literally in the path that loadSettings
     * deletes.
     */
    public static final String SETTINGS_DIR_NAME = ".install4j8";
    /**
     * Settings directory of the preceding version, used only by migrateSettings to find JRE
     * archives to copy.
     */
    public static final String PREVIOUS_SETTINGS_DIR_NAME = ".install4j7";
    public static final String JRES_DIR = "jres";
    /**
     * The constants below are the element and attribute names used by readSettings and
     * writeSettings; renaming one means an existing settings file no longer supplies that value.
     */
    private static final String COMMON_SECTION = "install4JCommon";
    private static final String BROWSER_COMMAND = "browserCommand";
    private static final String OPEN_LAST_PROJECT_ON_STARTUP = "openLastProjectOnStartup";
    private static final String MAIN_FRAME_ICON_MODE = "mainFrameIconMode";
    private static final String REMEMBER_WINDOW_SIZES = "rememberWindowSizes";
    private static final String SHOW_MULTIPLE_TABS_NOTICE = "showMultipleTabsNotice";
    private static final String floatingMultiPlatform2 = "floatingMultiPlatform";
    private static final String PRINT_IDS_FOR_EXPORT = "printIdsForExport";
    private static final String SHOW_IDS = "showIds";
    private static final String CODE_COMPLETION_SETTINGS = "codeCompletionSettings";
    private static final String CODE_COMPLETION_AUTO_IMPORT = "codeCompletionAutoImport";
    private static final String CODE_COMPLETION_AUTO_POPUP = "codeCompletionAutoPopup";
    private static final String CODE_COMPLETION_AUTO_POPUP_DELAY = "codeCompletionAutoPopupDelay";
    private static final String CODE_COMPLETION_LOOKUP_HEIGHT = "codeCompletionLookupHeight";
    private static final String PROBLEMS_LEVEL = "problemsLevel";
    private static final String EDITOR_ICON_MODE = "editorIconMode";
    private static final String JDKS = "jdks";
    private static final String BEAN_SELECTOR_SETTINGS = "beanSelectorSettings";
    private static final String FORM_COMPONENTS = "formComponents";
    private static final String APPLICATIONS = "applications";
    private static final String ACTION_LIST = "actionList";
    private static final String STYLES = "styles";
    /**
     * Each default serves both as the initial field value and as the default argument passed to
     * writeValue, so the two stay consistent.
     */
    private static final IconMode DEFAULT_MAIN_ICON_MODE = IconMode.LARGE_WITH_TEXT;
    private static final IconMode DEFAULT_EDITOR_ICON_MODE = IconMode.LARGE_WITH_TEXT;
    private static final boolean DEFAULT_REMEMBER_WINDOW_SIZES = true;
    private static final boolean DEFAULT_SHOW_MULTIPLE_TABS_NOTICE = true;
    private static final String EMPTY_BROWSER_COMMAND = "";
    private static final boolean DEFAULT_OPEN_LAST_PROJECT_ON_STARTUP = true;
    private static final boolean DEFAULT_TRUE_4 = true;
    private static final boolean DEFAULT_CODE_COMPLETION_AUTO_IMPORT = true;
    private static final boolean DEFAULT_CODE_COMPLETION_AUTO_POPUP = true;
    private static final int DEFAULT_AUTO_POPUP_DELAY = 1000;
    private static final int DEFAULT_LOOKUP_HEIGHT = 10;
    private static final ProblemsLevel DEFAULT_PROBLEMS_LEVEL = ProblemsLevel.ALL;
    private static final boolean DEFAULT_SHOW_IDS = false;
    private static final boolean DEFAULT_PRINT_IDS_FOR_EXPORT = false;
    /**
     * Set by load; getInstance calls load only while this is still null.
     */
    private static GlobalSettings instance;
    private LookAndFeelType lookAndFeel = LookAndFeels.DEFAULT;
    private boolean useCustomFont = false;
    private String fontName = "Dialog";
    private int fontSize = 12;
    private IconMode mainFrameIconMode = DEFAULT_MAIN_ICON_MODE;
    private IconMode editorIconMode = DEFAULT_EDITOR_ICON_MODE;
    private boolean rememberWindowSizes = DEFAULT_REMEMBER_WINDOW_SIZES;
    private boolean showMultipleTabsNotice = DEFAULT_SHOW_MULTIPLE_TABS_NOTICE;
    private String browserCommand = EMPTY_BROWSER_COMMAND;
    private boolean openLastProjectOnStartup = DEFAULT_OPEN_LAST_PROJECT_ON_STARTUP;
    private boolean floatingMultiPlatform = DEFAULT_TRUE_4;
    private boolean codeCompletionAutoImport = DEFAULT_CODE_COMPLETION_AUTO_IMPORT;
    private boolean codeCompletionAutoPopup = DEFAULT_CODE_COMPLETION_AUTO_POPUP;
    private int codeCompletionAutoPopupDelay = DEFAULT_AUTO_POPUP_DELAY;
    private int codeCompletionLookupHeight = DEFAULT_LOOKUP_HEIGHT;
    private ProblemsLevel problemsLevel = DEFAULT_PROBLEMS_LEVEL;
    /**
     * Live list handed out by getJdks and refilled in place by readJdks; setJdks swaps in a
     * different list object.
     */
    private List<JdkEntry> jdkList;
    private SectionSettings formComponentsSettings;
    private SectionSettings applicationsSettings;
    private SectionSettings actionListSettings;
    private SectionSettings stylesSettings;
    /**
     * Notified only by setShowIds.
     */
    private ListenerList<ChangeListener> listeners = new ListenerList<>();
    private boolean showIds = DEFAULT_SHOW_IDS;
    private boolean printIdsForExport = DEFAULT_PRINT_IDS_FOR_EXPORT;

    /**
     * Synchronized so concurrent first calls share one lazy initialization; any checked load
     * failure is rethrown wrapped in a RuntimeException.
     */
    public static synchronized GlobalSettings getInstance() {
        if (instance == null) {
            try {
                load();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /**
     * Always replaces the current instance. isNew is taken before loadSettings runs, so it
     * reflects whether a settings file existed at the start of this run. The instance is
     * registered only after loading completes.
     */
    public static void load() throws IOException, JDOMException {
        instance = new GlobalSettings();
        boolean isNew = !instance.getSettingsFile().exists();
        instance.loadSettings(isNew);
        com.melmedor.config.SettingsRegistry.register(instance);
    }

    /**
     * Private so instances come only from load; the JDK list and the four sections must exist
     * before loadSettings, because readJdks and readBeanSelectorSettings use them without null
     * checks.
     */
    private GlobalSettings() {
        jdkList = new ArrayList<>();
        applicationsSettings = new SectionSettings(APPLICATIONS);
        formComponentsSettings = new SectionSettings(FORM_COMPONENTS);
        actionListSettings = new SectionSettings(ACTION_LIST);
        stylesSettings = new SectionSettings(STYLES);
    }

    public void setPrintIdsForExport(boolean printIdsForExport) {
        this.printIdsForExport = printIdsForExport;
    }

    public boolean isPrintIdsForExport() {
        return printIdsForExport;
    }

    public boolean isShowIds() {
        return showIds;
    }

    /**
     * Every listener is notified, even when the new value equals the old one.
     */
    public void setShowIds(boolean show) {
        showIds = show;
        for (ChangeListener listener : listeners) {
            listener.showIdsChanged();
        }
    }

    public void toggleShowIds() {
        // Goes through setShowIds so listeners are notified as well.
        setShowIds(!showIds);
    }

    @Override
    public void settingsChanged() {
        // Forwards the change to the running application so it can apply the updated settings.
        Install4JApplication.getInstance().updateSettings();
    }

    public JdkEntry newJdkEntry() {
        return new JdkEntry();
    }

    @Override
    public String getProductName() {
        return Install4JApplication.getInstance().getProductName();
    }

    @Override
    public List<JdkEntry> getJdks() {
        return jdkList;
    }

    @Override
    public void setJdks(List list) {
        // Keeps the caller's list object itself rather than a copy, so a later readJdks clears and
        // refills that same list.
        jdkList = list;
    }

    @Override
    @NotNull
    public LookAndFeelType getLookAndFeel() {
        return lookAndFeel;
    }

    @Override
    public void setLookAndFeel(@NotNull LookAndFeelType laf) {
        lookAndFeel = laf;
    }

    @Override
    public boolean isUseCustomFont() {
        return useCustomFont;
    }

    @Override
    public void setUseCustomFont(boolean useCustomFont) {
        this.useCustomFont = useCustomFont;
    }

    @Override
    @NotNull
    public String getFontName() {
        return fontName;
    }

    @Override
    public void setFontName(@NotNull String name) {
        fontName = name;
    }

    @Override
    public int getFontSize() {
        return fontSize;
    }

    @Override
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public IconMode getMainFrameIconMode() {
        return mainFrameIconMode;
    }

    public void setMainFrameIconMode(IconMode mainFrameIconMode) {
        this.mainFrameIconMode = mainFrameIconMode;
    }

    public IconMode getEditorIconMode() {
        return editorIconMode;
    }

    public void setEditorIconMode(IconMode editorIconMode) {
        this.editorIconMode = editorIconMode;
    }

    public boolean isRememberWindowSizes() {
        // Test mode always yields false here without touching the stored flag, which writeSettings
        // still persists unchanged.
        return !Install4JApplication.isTestMode() && rememberWindowSizes;
    }

    public void setRememberWindowSizes(boolean rememberWindowSizes) {
        this.rememberWindowSizes = rememberWindowSizes;
    }

    public boolean isShowMultipleTabsNotice() {
        return showMultipleTabsNotice;
    }

    public void setShowMultipleTabsNotice(boolean showMultipleTabsNotice) {
        this.showMultipleTabsNotice = showMultipleTabsNotice;
    }

    public String getBrowserCommand() {
        return browserCommand;
    }

    public void setBrowserCommand(String browserCommand) {
        this.browserCommand = browserCommand;
    }

    public boolean isOpenLastProjectOnStartup() {
        return openLastProjectOnStartup;
    }

    public void setOpenLastProjectOnStartup(boolean openLastProjectOnStartup) {
        this.openLastProjectOnStartup = openLastProjectOnStartup;
    }

    public boolean isProjectSettingEnabled() {
        // The cast requires getLicense to return an EditionLicense, which is the type
        // createLicense produces.
        return ((EditionLicense) getLicense()).isMultiPlatform();
    }

    @Override
    protected ConfigFormat createFormat() {
        return new SettingsFormat();
    }

    @Override
    protected String getCommonSectionName() {
        return COMMON_SECTION;
    }

    @Override
    protected String getVersion() {
        return Install4JApplication.VERSION;
    }

    @Override
    protected com.melmedor.AbstractApplication getApplication() {
        return Install4JApplication.getInstance();
    }

    @Override
    protected License createLicense() {
        return new EditionLicense();
    }

    @Override
    protected String getSettingsDirName() {
        return SETTINGS_DIR_NAME;
    }

    public boolean isFloatingMultiPlatform() {
        return floatingMultiPlatform;
    }

    public void setFloatingMultiPlatform(boolean floatingMultiPlatform) {
        this.floatingMultiPlatform = floatingMultiPlatform;
    }

    @Override
    public boolean isCodeCompletionAutoImport() {
        return codeCompletionAutoImport;
    }

    @Override
    public void setCodeCompletionAutoImport(boolean codeCompletionAutoImport) {
        this.codeCompletionAutoImport = codeCompletionAutoImport;
    }

    @Override
    public boolean isCodeCompletionAutoPopup() {
        return codeCompletionAutoPopup;
    }

    @Override
    public void setCodeCompletionAutoPopup(boolean codeCompletionAutoPopup) {
        this.codeCompletionAutoPopup = codeCompletionAutoPopup;
    }

    @Override
    public int getCodeCompletionAutoPopupDelay() {
        return codeCompletionAutoPopupDelay;
    }

    @Override
    public void setCodeCompletionAutoPopupDelay(int codeCompletionAutoPopupDelay) {
        this.codeCompletionAutoPopupDelay = codeCompletionAutoPopupDelay;
    }

    @Override
    public int getCodeCompletionLookupHeight() {
        return codeCompletionLookupHeight;
    }

    @Override
    public void setCodeCompletionLookupHeight(int codeCompletionLookupHeight) {
        this.codeCompletionLookupHeight = codeCompletionLookupHeight;
    }

    @Override
    public ProblemsLevel getProblemsLevel() {
        return problemsLevel;
    }

    @Override
    public void setProblemsLevel(ProblemsLevel level) {
        problemsLevel = level;
    }

    public SectionSettings getFormComponentsSettings() {
        return formComponentsSettings;
    }

    public SectionSettings getApplicationsSettings() {
        return applicationsSettings;
    }

    public SectionSettings getActionListSettings() {
        return actionListSettings;
    }

    public SectionSettings getStylesSettings() {
        return stylesSettings;
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void loadSettings(boolean isNew) throws IOException, JDOMException {
        // no new settings are created when running as installer
        if (isNew && Boolean.getBoolean("install4j.installer")) {
            // Returning before super.loadSettings means an installer run with no settings file
            // reads nothing and keeps every field at its default.
            return;
        }
        // The base load runs first so that getLoadedVersion below reports the version stored in
        // the file.
        super.loadSettings(isNew);
        // May be null; a value starting with @ is excluded from the version comparison that
        // follows.
        String version = getLoadedVersion();
        // on macOS, delete the eclipse directory if the stored version is older than 4.2
        if (Util.isMacOS() && version != null && !version.startsWith("@") && !VersionCheck.checkCompatible("4.2", version)) {
            FileUtil.deleteRecursively(new File(System.getProperty("user.home"), ".install4j8/eclipse"));
        }
    }

    @Override
    protected void writeSettings(Element element) {
        // Base-class values go first; the section writers below run in the same order readSettings
        // reads them back.
        super.writeSettings(element);
        writeCodeCompletionSettings(element);
        writeJdks(element);
        writeBeanSelectorSettings(element);
        saveLafProperties(element);
        // Each simple value is passed together with its default constant.
        writeValue(element, MAIN_FRAME_ICON_MODE, mainFrameIconMode, DEFAULT_MAIN_ICON_MODE);
        writeValue(element, EDITOR_ICON_MODE, editorIconMode, DEFAULT_EDITOR_ICON_MODE);
        writeValue(element, REMEMBER_WINDOW_SIZES, rememberWindowSizes, DEFAULT_REMEMBER_WINDOW_SIZES);
        writeValue(element, SHOW_MULTIPLE_TABS_NOTICE, showMultipleTabsNotice, DEFAULT_SHOW_MULTIPLE_TABS_NOTICE);
        writeValue(element, BROWSER_COMMAND, browserCommand, EMPTY_BROWSER_COMMAND);
        writeValue(element, OPEN_LAST_PROJECT_ON_STARTUP, openLastProjectOnStartup, DEFAULT_OPEN_LAST_PROJECT_ON_STARTUP);
        writeValue(element, floatingMultiPlatform2, floatingMultiPlatform, DEFAULT_TRUE_4);
        writeValue(element, SHOW_IDS, showIds, DEFAULT_SHOW_IDS);
        writeValue(element, PRINT_IDS_FOR_EXPORT, printIdsForExport, DEFAULT_PRINT_IDS_FOR_EXPORT);
    }

    @Override
    protected void readSettings(Element element) {
        // Every read below passes the field's current value as the fallback, so a missing entry
        // leaves that field as it was.
        super.readSettings(element);
        readCodeCompletionSettings(element);
        readJdks(element);
        readBeanSelectorSettings(element);
        readLafProperties(element);
        // readEnum returns a general type, hence the cast to the field's enum type.
        mainFrameIconMode = (IconMode) readEnum(element, MAIN_FRAME_ICON_MODE, mainFrameIconMode);
        editorIconMode = (IconMode) readEnum(element, EDITOR_ICON_MODE, editorIconMode);
        rememberWindowSizes = readBoolean(element, REMEMBER_WINDOW_SIZES, rememberWindowSizes);
        showMultipleTabsNotice = readBoolean(element, SHOW_MULTIPLE_TABS_NOTICE, showMultipleTabsNotice);
        browserCommand = readString(element, BROWSER_COMMAND, browserCommand);
        openLastProjectOnStartup = readBoolean(element, OPEN_LAST_PROJECT_ON_STARTUP, openLastProjectOnStartup);
        floatingMultiPlatform = readBoolean(element, floatingMultiPlatform2, floatingMultiPlatform);
        showIds = readBoolean(element, SHOW_IDS, showIds);
        printIdsForExport = readBoolean(element, PRINT_IDS_FOR_EXPORT, printIdsForExport);
    }

    @Override
    protected boolean migrateSettings(File file) {
        // JRE archives are copied only when the base migration reports success; the base result is
        // returned unchanged either way.
        boolean result = super.migrateSettings(file);
        if (result) {
            // copy the JRE archives from the previous version's settings directory
            File legacyHome = new File(System.getProperty("user.home"), PREVIOUS_SETTINGS_DIR_NAME);
            // file is the new settings directory; copied archives go into its jres subdirectory.
            File jresDir = new File(file, JRES_DIR);
            File legacyJres = new File(legacyHome, JRES_DIR);
            if (legacyJres.exists()) {
                // Only names ending in .tar.gz are taken, and listFiles returns null if the
                // directory can't be listed.
                File[] jresFiles = legacyJres.listFiles((dir, name) -> {
                    return name.endsWith(".tar.gz");
                });
                // mkdirs returns false when the directory already exists, so no archives are
                // copied into a jres directory that is already present.
                if (jresFiles != null && jresDir.mkdirs()) {
                    for (File jresFile : jresFiles) {
                        try {
                            // A failed copy is printed and the loop moves on to the next archive.
                            FileUtil.copyFile(jresFile, new File(jresDir, jresFile.getName()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return result;
    }

    private void writeCodeCompletionSettings(Element element) {
        // Code completion values are grouped under one child element, which
        // readCodeCompletionSettings looks up by the same name.
        Element section = new Element(CODE_COMPLETION_SETTINGS);
        writeValue(section, CODE_COMPLETION_AUTO_IMPORT, codeCompletionAutoImport, DEFAULT_CODE_COMPLETION_AUTO_IMPORT);
        writeValue(section, CODE_COMPLETION_AUTO_POPUP, codeCompletionAutoPopup, DEFAULT_CODE_COMPLETION_AUTO_POPUP);
        writeValue(section, CODE_COMPLETION_AUTO_POPUP_DELAY, codeCompletionAutoPopupDelay, DEFAULT_AUTO_POPUP_DELAY);
        writeValue(section, CODE_COMPLETION_LOOKUP_HEIGHT, codeCompletionLookupHeight, DEFAULT_LOOKUP_HEIGHT);
        writeValue(section, PROBLEMS_LEVEL, problemsLevel, DEFAULT_PROBLEMS_LEVEL);
        addToParent(section, element);
    }

    private void readCodeCompletionSettings(Element element) {
        Element child = element.getChild(CODE_COMPLETION_SETTINGS);
        // A file without this section keeps all five code completion values at their current
        // settings.
        if (child == null) {
            return;
        }
        codeCompletionAutoImport = readBoolean(child, CODE_COMPLETION_AUTO_IMPORT, codeCompletionAutoImport);
        codeCompletionAutoPopup = readBoolean(child, CODE_COMPLETION_AUTO_POPUP, codeCompletionAutoPopup);
        codeCompletionAutoPopupDelay = readInt(child, CODE_COMPLETION_AUTO_POPUP_DELAY, codeCompletionAutoPopupDelay);
        codeCompletionLookupHeight = readInt(child, CODE_COMPLETION_LOOKUP_HEIGHT, codeCompletionLookupHeight);
        problemsLevel = (ProblemsLevel) readEnum(child, PROBLEMS_LEVEL, problemsLevel);
    }

    private void writeJdks(Element element) {
        Element section = new Element(JDKS);
        for (JdkEntry jdk : jdkList) {
            // Each entry writes itself into the section; readJdks reads back only children named
            // jdk.
            jdk.write(section);
        }
        addToParent(section, element);
    }

    private void readJdks(Element element) {
        // Clearing first stops a repeated read from appending duplicates of entries that are
        // already in the list.
        jdkList.clear();
        Element child = element.getChild(JDKS);
        if (child != null) {
            for (Element jdkElement : child.getChildren("jdk")) {
                JdkEntry jdk = new JdkEntry();
                jdk.read(jdkElement);
                jdkList.add(jdk);
            }
        }
    }

    private void writeBeanSelectorSettings(Element element) {
        Element section = new Element(BEAN_SELECTOR_SETTINGS);
        // All four sections are written here and read back in the same order; each SectionSettings
        // was created with its own name.
        applicationsSettings.write(section);
        formComponentsSettings.write(section);
        actionListSettings.write(section);
        stylesSettings.write(section);
        addToParent(section, element);
    }

    private void readBeanSelectorSettings(Element element) {
        Element child = element.getChild(BEAN_SELECTOR_SETTINGS);
        // Without this element all four sections keep their present state.
        if (child == null) {
            return;
        }
        applicationsSettings.read(child);
        formComponentsSettings.read(child);
        actionListSettings.read(child);
        stylesSettings.read(child);
    }

    @Override
    public com.welneria.common.editor.settings.JdkDefinition createJdkDefinition() {
        // Satisfies the shared interface with a fresh JdkEntry, which is not added to the JDK
        // list.
        return newJdkEntry();
    }
}
