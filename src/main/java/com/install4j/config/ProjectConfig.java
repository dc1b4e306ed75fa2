/*
 * Represents an install4j project file, reading and writing it through six settings groups and
 * linking it to the child projects it references. The static loaders build an instance, optionally
 * apply variable overrides and a config path, and then read either a given file or the bundled
 * template. A thread can replace the default settings with its own through setCurrentSettings;
 * those settings supply the overrides and variables used when child projects are loaded.
 * loadApplication resolves references, preferring projects open in the application and otherwise
 * caching loads by path until the file's modification time changes. The recursive helpers walk
 * these children to check for modifications, find items, run bundle processing and collect
 * variables.
 */
package com.install4j.config;

import com.melmedor.core.ProcessingException;
import com.melmedor.config.AbstractProject;
import com.melmedor.config.AbstractProjectSettings;
import com.melmedor.config.format.ConfigFormat;
import com.install4j.Install4JApplication;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.options.ProjectRef;
import com.install4j.config.variables.VariableValue;
import com.install4j.gui.GuiContext;
import com.install4j.gui.SummaryContext;
import com.install4j.jrebundle.BundleProcessor;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;

public class ProjectConfig extends Project {
    public static final String PRODUCT_NAME = "install4j";
    /**
     * Current format version; upgrade applies its filter only to documents already at this
     * version.
     */
    private static final int FORMAT_VERSION = 8;
    private static final String DEFAULT_NAME = "install4j";
    private static final String TEMPLATES_KEY = "applicationTemplates";
    private static final String TEMPLATE_FILE = "template.install4j";
    private static final String TEMPLATES_FILE = "application_templates.install4j";
    /**
     * Templates project loaded on first use by getTemplates.
     */
    private static ProjectConfig instance;
    private ApplicationsSettings applicationsSettings;
    private FormSettings formSettings;
    private BeanSettings beanSettings;
    private ActionSettings actionSettings;
    private MenuSettings menuSettings;
    private StylesSettings stylesSettings;
    private ProjectSettings defaultSettings;
    /**
     * Per-thread replacement for defaultSettings; threads that never set one fall back to
     * defaultSettings.
     */
    private ThreadLocal<ProjectSettings> currentSettings = new ThreadLocal<>();
    private boolean applicationTemplates = false;
    /**
     * Child projects loaded by loadApplication, keyed by the reference path.
     */
    private Map<String, CacheEntry> cache = new HashMap<>();
    /**
     * Passed down to child loads and applied to the applications settings after each load.
     */
    private String configPath;

    public static ProjectConfig load() throws IOException, JDOMException {
        // A null path loads the bundled template.
        return loadFromPath(null);
    }

    public static ProjectConfig loadFromPath(String path) throws IOException, JDOMException {
        return loadWithOverrides(path, null, null);
    }

    public static ProjectConfig loadWithOverrides(String path, Map<String, Map<String, VariableValue>> overrides, String configPath) throws IOException, JDOMException {
        ProjectConfig project = new ProjectConfig();
        boolean isTemplate = false;
        File file;
        // A null path reads the template file from the resource directory and marks the load as
        // template-based, which makes loadFile initialize new action settings.
        if (path == null) {
            file = new File(Install4JApplication.getInstance().getResourceDirectory(), TEMPLATE_FILE);
            isTemplate = true;
        } else {
            file = new File(path);

            try {
                // Canonicalizing lets the same file reached through different paths compare equal;
                // if it fails, the path is kept as given.
                file = file.getCanonicalFile();
            } catch (IOException e) {
            }
        }

        if (overrides != null) {
            // Overrides are applied before loadFile; on a fresh instance with no thread-local
            // settings this changes defaultSettings.
            project.getCurrentSettings().applyOverrides(overrides);
        }

        project.configPath = configPath;
        project.loadFile(file, isTemplate);
        if (configPath != null) {
            // Set after loadFile, so it applies to the applications settings as read from the
            // file.
            project.getApplicationsSettings().setConfigPath(configPath);
        }

        return project;
    }

    /**
     * Turns a path stored relative to reference into one relative to file's directory. Blank input
     * returns an empty string, and paths starting with ${ or icon: are returned unchanged. An
     * absolute path is made relative to file's parent. A relative path is first resolved against
     * reference's parent, unless reference is null or equals file, in which case it is returned as
     * is; for example, lib/a.jar with file equal to reference stays lib/a.jar.
     */
    public static String relativizePath(String path, File file, File reference) {
        if (path.trim().length() == 0) {
            return "";
        } else if (!path.startsWith("${") && !path.startsWith("icon:")) {
            if ((new File(path)).isAbsolute()) {
                return com.welneria.internal.io.FileUtil.getRelativeFile(new File(path), file.getParentFile()).getPath();
            } else {
                return reference != null && !file.equals(reference) ? com.welneria.internal.io.FileUtil.getRelativeFile(new File(reference.getParentFile(), path), file.getParentFile()).getPath() : path;
            }
        } else {
            return path;
        }
    }

    /**
     * Loads the templates file on first use. A failure is printed and rethrown unchecked, and the
     * field stays null, so a later call tries to load again.
     */
    public static ProjectConfig getTemplates() {
        if (instance == null) {
            try {
                instance = loadFromPath((new File(Install4JApplication.getInstance().getResourceDirectory(), TEMPLATES_FILE)).getPath());
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        return instance;
    }

    /**
     * Each settings group receives this project as its owner; defaultSettings serves every thread
     * that has no settings of its own.
     */
    public ProjectConfig() {
        this.applicationsSettings = new ApplicationsSettings(this);
        this.formSettings = new FormSettings(this);
        this.beanSettings = new BeanSettings(this);
        this.actionSettings = new ActionSettings(this);
        this.menuSettings = new MenuSettings(this);
        this.stylesSettings = new StylesSettings(this);
        this.defaultSettings = new ProjectSettings(this);
    }

    public String toRelativePath(String path) {
        File file = this.getFile();
        // An untitled or file-less project returns the path unchanged, because there is no
        // directory to make it relative to.
        return !this.isUntitled() && file != null ? com.welneria.internal.io.FileUtil.getRelativeFile(new File(path), file.getParentFile()).getPath() : path;
    }

    public ProjectSettings getCurrentSettings() {
        // A thread-local value set through setCurrentSettings takes precedence; otherwise the
        // shared defaultSettings is used.
        ProjectSettings settings = this.currentSettings.get();
        return settings != null ? settings : this.defaultSettings;
    }

    public ProjectSettings copyCurrentSettings() {
        // Builds a new ProjectSettings from the current one instead of returning the shared
        // object.
        return new ProjectSettings(this.getCurrentSettings());
    }

    public void setCurrentSettings(ProjectSettings settings) {
        // Affects only the calling thread; passing null sends that thread back to defaultSettings.
        this.currentSettings.set(settings);
    }

    public boolean isApplicationTemplates() {
        return this.applicationTemplates;
    }

    public void writeAll(PrintWriter writer, SummaryContext summary, GuiContext guiContext) {
        // The six groups print their summaries to the same writer in a fixed order.
        this.applicationsSettings.printSummary(writer, summary);
        this.formSettings.printSummary(writer, summary, guiContext);
        this.beanSettings.printSummary(writer, summary, guiContext);
        this.actionSettings.printSummary(writer, summary, guiContext);
        this.menuSettings.printSummary(writer, summary, guiContext);
        this.stylesSettings.printSummary(writer, summary);
    }

    public void adjustPaths(File file) {
        // An untitled project passes a null base to each path adjuster.
        File base = this.isUntitled() ? null : this.getFile();
        this.applicationsSettings.adjustPaths(file, base);
        this.formSettings.adjustPaths(file, base);
        this.beanSettings.adjustPaths(file, base);
        this.actionSettings.adjustPaths(file, base);
        this.menuSettings.adjustPaths(file, base);
        ((ProjectFormat)this.getFormat()).adjustPaths(file, base);
    }

    public ApplicationsSettings getApplicationsSettings() {
        return this.applicationsSettings;
    }

    public FormSettings getFormSettings() {
        return this.formSettings;
    }

    public BeanSettings getBeanSettings() {
        return this.beanSettings;
    }

    public ActionSettings getActionSettings() {
        return this.actionSettings;
    }

    public MenuSettings getMenuSettings() {
        return this.menuSettings;
    }

    public StylesSettings getStylesSettings() {
        return this.stylesSettings;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The listener is registered on the project and on each of the six settings groups, so it
        // hears changes from all of them; removal undoes the same registrations.
        super.addPropertyChangeListener(listener);
        this.applicationsSettings.addPropertyChangeListener(listener);
        this.formSettings.addPropertyChangeListener(listener);
        this.beanSettings.addPropertyChangeListener(listener);
        this.actionSettings.addPropertyChangeListener(listener);
        this.menuSettings.addPropertyChangeListener(listener);
        this.stylesSettings.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
        this.applicationsSettings.removePropertyChangeListener(listener);
        this.formSettings.removePropertyChangeListener(listener);
        this.beanSettings.removePropertyChangeListener(listener);
        this.actionSettings.removePropertyChangeListener(listener);
        this.menuSettings.removePropertyChangeListener(listener);
        this.stylesSettings.removePropertyChangeListener(listener);
    }

    @Override
    public AbstractProjectSettings getProjectSettings() {
        // Returns the per-thread settings when present, so base-class code sees the same settings
        // as getCurrentSettings.
        return this.getCurrentSettings();
    }

    @Override
    protected String getProjectName() {
        return this.applicationsSettings.getName();
    }

    @Override
    protected String getRootElementName() {
        return "install4j";
    }

    @Override
    protected void readProject(Element element) {
        // The templates flag is read first so that, once the applications settings are read, their
        // name can be forced to Templates.
        this.applicationTemplates = readBoolean(element, "applicationTemplates", false);
        this.applicationsSettings.read(element);
        if (this.applicationTemplates) {
            this.applicationsSettings.setName("Templates");
        }

        this.formSettings.read(element);
        this.beanSettings.read(element);
        this.actionSettings.read(element);
        this.menuSettings.read(element);
        this.stylesSettings.read(element);
    }

    @Override
    protected void writeHeader(Element element) {
        // Template files are written without the base header.
        if (!this.applicationTemplates) {
            super.writeHeader(element);
        }

    }

    @Override
    protected void loadFile(File file, boolean fromTemplate) throws IOException, JDOMException {
        super.loadFile(file, fromTemplate);
        // Only template-based loads reset the action settings to a new state.
        if (fromTemplate) {
            this.getActionSettings().initializeNew();
        }

    }

    @Override
    protected void upgrade(Document document, int formatVersion) {
        // Only documents at the current format version go through the serialized-bean filter;
        // documents at other versions are left as they are.
        if (formatVersion == FORMAT_VERSION) {
            (new SerializedBeanFilter()).filter(document.getRootElement());
        }

    }

    @Override
    protected void writeProject(Element element) {
        // A templates project writes only its flag and the action settings and skips the other
        // groups.
        if (this.applicationTemplates) {
            writeBoolean(element, "applicationTemplates", true);
            this.actionSettings.write(element);
        } else {
            this.applicationsSettings.write(element);
            this.formSettings.write(element);
            this.beanSettings.write(element);
            this.actionSettings.write(element);
            this.menuSettings.write(element);
            this.stylesSettings.write(element);
        }

    }

    @Override
    protected String getVersion() {
        return Install4JApplication.VERSION;
    }

    @Override
    protected int getFormatVersion() {
        return FORMAT_VERSION;
    }

    @Override
    protected File getDefaultDirectory() {
        return Install4JApplication.getInstance().getResourceDirectory();
    }

    @Override
    protected ConfigFormat createFormat() {
        return new ProjectFormat();
    }

    public void reloadTemplates() {
        this.actionSettings.reload();
    }

    @NotNull
    public synchronized ProjectConfig loadApplication(ProjectRef ref) throws IOException {
        String name = ref.getPath();
        // A project that is open in the application takes precedence over any cached copy.
        ProjectConfig project = Install4JApplication.getInstance().getOpenProject(name);
        if (project == null) {
            CacheEntry entry = this.cache.get(name);
            // A missing entry, or one whose file has a changed modification time, is reloaded with
            // this project's current overrides and config path.
            if (entry == null || entry.isStale()) {
                try {
                    entry = new CacheEntry(loadWithOverrides(name, this.getCurrentSettings().getOverrides(), this.configPath), name);
                } catch (JDOMException e) {
                    // JDOM parse errors are wrapped so that callers handle only IOException.
                    throw new IOException(e);
                }

                this.cache.put(name, entry);
            }

            project = entry.getProject();
        }

        return project;
    }

    /**
     * True when the reference matches an open project or a fresh cache entry; an IOException
     * during the lookup is printed and reported as false.
     */
    public synchronized boolean isLoaded(ProjectRef ref) {
        try {
            String name = ref.getPath();
            if (Install4JApplication.getInstance().getOpenProject(name) != null) {
                return true;
            } else {
                CacheEntry entry = this.cache.get(name);
                return entry != null && !entry.isStale();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True if this project or any referenced project, searched recursively in order, has modified
     * settings; a failure to load the references is printed and counted as no modification.
     */
    public boolean hasModifiedChildren() {
        if (this.hasModifiedSettings()) {
            return true;
        } else {
            try {
                Iterator iterator = this.applicationsSettings.getReferences().loadProjects().iterator();

                ProjectConfig child;
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    child = (ProjectConfig)iterator.next();
                } while(!child.hasModifiedChildren());

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private boolean hasModifiedSettings() {
        if (this.applicationsSettings.isModified()) {
            return true;
        }
        // The project also counts as modified when the owning project of any bean item has
        // modified applications settings.
        return this.beanSettings.getItems().stream().anyMatch((item) -> item.getProject().getApplicationsSettings().isModified());
    }

    /**
     * True only when this project's applications settings are unmodified and every referenced
     * project, recursively, has no changes; a load failure is printed and counted as no changes.
     */
    public boolean hasNoChanges() {
        if (!this.applicationsSettings.isUnmodified()) {
            return false;
        } else {
            try {
                Iterator iterator = this.applicationsSettings.getReferences().loadProjects().iterator();

                ProjectConfig child;
                do {
                    if (!iterator.hasNext()) {
                        return true;
                    }

                    child = (ProjectConfig)iterator.next();
                } while(child.hasNoChanges());

                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Searches this project's action settings first, then each referenced project in order,
     * recursively, and returns the first match; returns null if nothing matches or the references
     * can't be loaded.
     */
    public BeanConfig findItem(BeanConfig.Criteria criteria, boolean includeTemplates) {
        BeanConfig found = this.actionSettings.findItem(criteria, includeTemplates);
        if (found != null) {
            return found;
        } else {
            try {
                Iterator iterator = this.applicationsSettings.getReferences().loadProjects().iterator();

                BeanConfig sub;
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    ProjectConfig child = (ProjectConfig)iterator.next();
                    sub = child.findItem(criteria, includeTemplates);
                } while(sub == null);

                return sub;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Processes this project's current settings, then each reference through loadApplication, so
     * open and cached projects are reused. A reference that fails to load is printed and skipped,
     * while a ProcessingException stops the whole walk.
     */
    public void applyToAll(BundleProcessor processor) throws ProcessingException {
        this.getCurrentSettings().process(processor);
        Iterator iterator = this.getApplicationsSettings().getReferences().getRefs().iterator();

        while(iterator.hasNext()) {
            ProjectRef ref = (ProjectRef)iterator.next();

            try {
                ProjectConfig sub = this.loadApplication(ref);
                sub.applyToAll(processor);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Collects the referenced projects' variables first, without expansion, and then this
     * project's own, so on a key clash this project wins: a child with A=1 and this project with
     * A=2 leave A=2. Among children, later ones overwrite earlier ones, and only this outermost
     * call uses the given expand flag.
     */
    public void collectVariables(Map<String, String> variables, boolean expand) throws IOException {
        Iterator iterator = this.getApplicationsSettings().getReferences().loadProjects().iterator();

        while(iterator.hasNext()) {
            ProjectConfig project = (ProjectConfig)iterator.next();
            project.collectVariables(variables, false);
        }

        variables.putAll(this.getCurrentSettings().getVariables(expand));
    }

    /**
     * Pairs a loaded child project with the modification time its file had when the entry was
     * created.
     */
    private static class CacheEntry {
        private ProjectConfig owner;
        private File file;
        private long lastModified;

        private CacheEntry(@NotNull ProjectConfig project, @NotNull String path) {
            this.owner = project;
            this.file = new File(path);
            // File.lastModified returns 0 for a file that does not exist.
            this.lastModified = this.file.lastModified();
        }

        @NotNull
        public ProjectConfig getProject() {
            return this.owner;
        }

        public boolean isStale() {
            // Any change in the modification time, including deletion of a file that existed,
            // marks the entry stale.
            return this.file.lastModified() != this.lastModified;
        }
    }
}
