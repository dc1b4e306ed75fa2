package com.install4j.config.files;

import com.install4j.api.context.OverwriteMode;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files a project installs, stored as one "files" element. Each entry copies a file or a
 * whole directory from the build machine into a directory below the installation directory.
 */
public class DistributionFiles extends ConfigBean {
    private static final String ELEMENT = "files";
    private static final String ENTRY = "entry";
    private static final String SOURCE = "source";
    private static final String TARGET = "target";
    private static final String MODE = "mode";
    private static final String OVERWRITE = "overwrite";

    private final List<Entry> entries = new ArrayList<>();

    public DistributionFiles(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * The live list of entries in project order.
     */
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public void writeXml(Element element) {
        Element filesElement = new Element(ELEMENT);
        for (Entry entry : entries) {
            Element entryElement = new Element(ENTRY);
            writeFileAttribute(entryElement, SOURCE, entry.source, null);
            writeAttribute(entryElement, TARGET, entry.target, "");
            writeAttribute(entryElement, MODE, entry.mode, Entry.DEFAULT_MODE);
            writeAttribute(entryElement, OVERWRITE, entry.overwriteMode, OverwriteMode.ALWAYS);
            filesElement.addContent(entryElement);
        }
        addChildIfNotEmpty(filesElement, element);
    }

    @Override
    public void readXml(Element element) {
        entries.clear();
        Element filesElement = element.getChild(ELEMENT);
        if (filesElement != null) {
            for (Element entryElement : filesElement.getChildren(ENTRY)) {
                Entry entry = new Entry(readFileAttribute(entryElement, SOURCE, ""), readString(entryElement, TARGET, ""));
                entry.mode = readString(entryElement, MODE, Entry.DEFAULT_MODE);
                entry.overwriteMode = (OverwriteMode) readEnum(entryElement, OVERWRITE, OverwriteMode.ALWAYS);
                entries.add(entry);
            }
        }
    }

    /**
     * A file or directory on the build machine and where it goes.
     */
    public class Entry {
        static final String DEFAULT_MODE = "644";

        private final String source;
        private final String target;
        private String mode = DEFAULT_MODE;
        private OverwriteMode overwriteMode = OverwriteMode.ALWAYS;

        /**
         * target is the directory below the installation directory, "" for the installation
         * directory itself, with '/' separators.
         */
        public Entry(String source, String target) {
            this.source = source;
            this.target = target;
        }

        /**
         * The file or directory, with variables replaced and made absolute against the project
         * directory.
         */
        public File getSource() {
            return resolveFile(resolveText(source, true));
        }

        public String getTarget(boolean resolve) {
            return resolveText(target, resolve);
        }

        /**
         * The Unix mode of the installed files in octal, for example "755"; directories get 755.
         */
        public int getMode() {
            return Integer.parseInt(mode, 8);
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public OverwriteMode getOverwriteMode() {
            return overwriteMode;
        }

        public void setOverwriteMode(OverwriteMode overwriteMode) {
            this.overwriteMode = overwriteMode;
        }
    }
}
