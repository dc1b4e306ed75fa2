/*
 * Keeps the project's ordered list of module entries and maps it to a modules XML element. readXml
 * rebuilds the list from the child elements: createEntry turns each element name into a
 * default-set, named-module, jmod-file or jmod-directory entry, which then reads itself from that
 * element. writeXml asks each entry to write itself back in list order. All nested entry types
 * share ModuleItem, whose getKey builds a string from the element name plus the set id, module
 * name or file fingerprint.
 */
package com.install4j.config.options;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;
import com.melmedor.config.entry.FileEntry;
import com.melmedor.config.entry.NamedEntry;
import com.install4j.config.ProjectConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleSettings extends ConfigBean {
    public static final String MODULES_ELEMENT = "modules";
    private static final String DEFAULT_MODULES_ELEMENT = "defaultModules";
    private static final String MODULE_ELEMENT = "module";
    private static final String JMOD_ELEMENT = "jmod";
    private static final String JMOD_DIRECTORY_ELEMENT = "jmodDirectory";

    /**
     * Holds a mix of the four entry types. getElements returns this list live, so callers edit it
     * directly, and its order is kept through writing and reading.
     */
    private List<ConfigBean> modules = new ArrayList<>();
    /**
     * Neither saved to XML nor compared in equals.
     */
    private boolean appendDirectly;

    public ModuleSettings(ConfigRoot melmeDorProjectView) {
        super(melmeDorProjectView);
    }

    public List<ConfigBean> getElements() {
        return modules;
    }

    public void setAppendDirectly(boolean appendDirectly) {
        this.appendDirectly = appendDirectly;
    }

    @Override
    public void writeXml(Element element) {
        Element modulesElement = new Element(MODULES_ELEMENT);
        for (ConfigBean entry : modules) {
            entry.writeXml(modulesElement);
        }

        if (appendDirectly) {
            element.addContent(modulesElement);
        } else {
            addChildIfNotEmpty(modulesElement, element);
        }
    }

    @Override
    public void readXml(Element element) {
        Element modulesElement = element.getChild(MODULES_ELEMENT);
        if (modulesElement != null) {
            // The list is cleared only when a modules element exists, so reading XML without one
            // keeps the current entries.
            modules.clear();
            for (Element child : modulesElement.getChildren()) {
                ConfigBean childModuleEntry = createEntry(child.getName());
                // Children whose names createEntry does not know are skipped, so they are lost on
                // the next write.
                if (childModuleEntry != null) {
                    childModuleEntry.readXml(child);
                    modules.add(childModuleEntry);
                }
            }
        }
    }

    @Nullable
    private ConfigBean createEntry(String name) {
        switch (name) {
            case DEFAULT_MODULES_ELEMENT:
                return new DefaultModuleSet(getProjectContext());
            case MODULE_ELEMENT:
                return new ModuleEntry(getProjectContext());
            case JMOD_ELEMENT:
                return new JmodEntry(getProjectContext());
            case JMOD_DIRECTORY_ELEMENT:
                return new JmodDirectoryEntry(getProjectContext());
            default:
                return null;
        }
    }

    /**
     * Rebases every file-based entry from oldFile's directory to newFile's, using the raw stored
     * path. Name-based and default-set entries are left unchanged.
     */
    public void replaceFileRoots(File newFile, File oldFile) {
        for (ConfigBean module : modules) {
            if (module instanceof FileEntry) {
                FileEntry fileEntry = (FileEntry) module;
                // getLocation(false) supplies the stored path, so rebasing works on what was
                // saved; here the file-based kinds are JmodEntry and JmodDirectoryEntry, through
                // FileModuleEntry.
                fileEntry.setLocation(ProjectConfig.relativizePath(fileEntry.getLocation(false), newFile, oldFile));
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ModuleSettings that = (ModuleSettings) obj;
        // List equality is order-sensitive, so the same entries in a different order make two
        // settings unequal.
        return Objects.equals(modules, that.modules);
    }

    public static class DefaultModuleSet extends ConfigBean implements ModuleItem {
        private static final String SET_ATTRIBUTE = "set";
        public static final ModuleSet DEFAULT_MODULE_SET = ModuleSet.JRE;
        private ModuleSet moduleSet = DEFAULT_MODULE_SET;

        public DefaultModuleSet(ConfigRoot melmeDorProjectView) {
            super(melmeDorProjectView);
        }

        public ModuleSet getModuleSet() {
            return moduleSet;
        }

        /**
         * Returns the same value as getModuleSet under another name.
         */
        public ModuleSet getFilter() {
            return moduleSet;
        }

        public void setModuleSet(ModuleSet moduleSet) {
            firePropertyChange(SET_ATTRIBUTE, this.moduleSet, moduleSet);
            this.moduleSet = moduleSet;
        }

        @Override
        public String getKey() {
            return DEFAULT_MODULES_ELEMENT + moduleSet.getId();
        }

        @Override
        public void writeXml(Element element) {
            Element moduleElement = new Element(DEFAULT_MODULES_ELEMENT);
            writeAttribute(moduleElement, SET_ATTRIBUTE, moduleSet);
            addChildIfNotEmpty(moduleElement, element);
        }

        @Override
        public void readXml(Element element) {
            // Reads from the element it is given, because ModuleSettings.readXml passes each
            // defaultModules child itself; the current set is the fallback.
            moduleSet = (ModuleSet) readEnum(element, SET_ATTRIBUTE, moduleSet);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            DefaultModuleSet that = (DefaultModuleSet) obj;
            return moduleSet == that.moduleSet;
        }
    }

    public static class ModuleEntry extends NamedEntry implements ModuleItem {
        private static final String EXCLUDED_ATTRIBUTE = "excluded";
        private boolean excluded;

        public ModuleEntry(ConfigRoot melmeDorProjectView) {
            super(melmeDorProjectView, MODULE_ELEMENT);
        }

        /**
         * An excluded module is left out of the bundle even if another entry adds it.
         */
        public boolean isExcluded() {
            return excluded;
        }

        public void setExcluded(boolean excluded) {
            firePropertyChange(EXCLUDED_ATTRIBUTE, this.excluded, excluded);
            this.excluded = excluded;
        }

        @Override
        protected void writeAttributes(Element entryElement) {
            // Only the excluded flag is added here, with false as its default; readAttributes
            // reads the same key back.
            writeAttribute(entryElement, EXCLUDED_ATTRIBUTE, excluded, false);
        }

        @Override
        protected void readAttributes(Element entryElement) {
            excluded = readBoolean(entryElement, EXCLUDED_ATTRIBUTE, excluded);
        }

        @Override
        public String getKey() {
            // getKey uses getName(true) while equals compares getName(false), so the key and
            // equality rely on different forms of the name.
            return MODULE_ELEMENT + getName(true);
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ModuleEntry that = (ModuleEntry) obj;
            // The excluded flag is not compared, so an included entry and an excluded entry with
            // the same name are equal.
            return Objects.equals(getName(false), that.getName(false));
        }
    }

    public static abstract class FileModuleEntry extends FileEntry implements ModuleItem {
        public FileModuleEntry(ConfigRoot melmeDorProjectView, String nodeName) {
            super(melmeDorProjectView, nodeName);
        }

        @NotNull
        protected String fileFingerprint() {
            // Appends the length that File reports for the resolved path, which is 0 when the file
            // is missing. For example, a 1024-byte file at /opt/a.jmod gives /opt/a.jmod1024, so
            // the key changes whenever the file's size changes.
            String filePath = resolvePath(".");
            return filePath + new File(filePath).length();
        }
    }

    public static class JmodEntry extends FileModuleEntry {
        public JmodEntry(ConfigRoot melmeDorProjectView) {
            super(melmeDorProjectView, JMOD_ELEMENT);
        }

        @Override
        public String getKey() {
            // The jmod prefix keeps file keys apart from directory keys for the same path.
            return JMOD_ELEMENT + fileFingerprint();
        }
    }

    public static class JmodDirectoryEntry extends FileModuleEntry {
        public JmodDirectoryEntry(ConfigRoot melmeDorProjectView) {
            super(melmeDorProjectView, JMOD_DIRECTORY_ELEMENT);
        }

        public File getDirectory() {
            // Uses the resolved location, unlike replaceFileRoots, which rebases the stored one.
            return new File(getLocation(true));
        }

        @Override
        public String getKey() {
            // For a directory, the length part is whatever File.length reports, which Java does
            // not define for directories.
            return JMOD_DIRECTORY_ELEMENT + fileFingerprint();
        }
    }

    public interface ModuleItem {
        /**
         * All four entry types implement this, so callers can key any entry in the same way.
         */
        String getKey();
    }
}
