package com.install4j.jdkdownload.layout;

import com.install4j.api.context.OverwriteMode;
import com.install4j.build.common.PathResolver;
import com.install4j.config.Project;
import com.install4j.config.files.FileSetEntry;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.jdkdownload.InstallerMediaBuilder;
import com.install4j.jdkdownload.BuildContext;
import com.melmedor.errors.LauncherException;
import com.welneria.internal.util.XmlUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * A layout described by hooks: the installation files go below getContentRoot, and the files
 * that addMediaFiles adds are described with their mode and overwrite behaviour.
 */
public abstract class AbstractMediaLayout implements MediaLayout {
    private final InstallerMediaBuilder context;

    protected AbstractMediaLayout(BuildContext context) {
        this.context = (InstallerMediaBuilder) context;
    }

    protected InstallerMediaBuilder getContext() {
        return context;
    }

    protected Project getProject() {
        return context.getProject();
    }

    @Override
    public String getFilesRoot() {
        return getContentRoot();
    }

    @Override
    public String resolve(String path) throws LauncherException {
        return resolvePath(path);
    }

    @Override
    public Element createDescription() throws LauncherException {
        Element layout = new Element("layout");
        XmlUtil.setAttribute(layout, "installDir", getInstallDirectory(context.getMediaConfig()));
        XmlUtil.setAttribute(layout, "bundle", String.valueOf(isBundle()));
        if (isBundle()) {
            addBundleAttributes(layout);
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        addMediaFiles(properties);
        for (Object value : properties.values()) {
            if (value instanceof FileSetEntry) {
                FileSetEntry entry = (FileSetEntry) value;
                Element file = new Element("file");
                XmlUtil.setAttribute(file, "path", entry.getPath());
                XmlUtil.setAttribute(file, "mode", entry.getMode());
                XmlUtil.setAttribute(file, "overwrite", entry.getOverwriteMode().name());
                XmlUtil.setAttribute(file, "executable", String.valueOf(entry.isExecutable()));
                XmlUtil.setAttribute(file, "launcher", String.valueOf(entry.isLauncher()));
                layout.addContent(file);
            }
        }
        return layout;
    }

    /**
     * The entry for a file of the installation, which is always overwritten.
     */
    protected FileSetEntry createFileEntry(Map<String, Object> properties, String path) {
        FileSetEntry entry = new FileSetEntry(path);
        entry.setOverwriteMode(OverwriteMode.ALWAYS);
        return entry;
    }

    /**
     * Records the entry for the file in directory, which is a path relative to the
     * installation ending with '/'.
     */
    protected void addFileEntry(Map<String, Object> properties, FileSetEntry entry, String directory) {
        properties.put(entry.getPath(), entry);
    }

    /**
     * Adds the entries of files that need special treatment: by default the launchers'
     * executables.
     */
    protected void addMediaFiles(Map<String, Object> properties) throws LauncherException {
        for (LauncherConfig launcher : getProject().getLaunchersConfig().getItems()) {
            if (!launcher.isDisabled()) {
                String path = resolvePath(PathResolver.getLauncherFileName(launcher, context));
                FileSetEntry entry = createFileEntry(properties, path);
                entry.setMode("755");
                entry.setExecutable(true);
                entry.setLauncher(true);
                addFileEntry(properties, entry, "");
            }
        }
    }

    /**
     * Where the installation's files go in the payload; the payload's root by default.
     */
    protected String getContentRoot() {
        return "";
    }

    /**
     * A path relative to the installation, as it is installed.
     */
    protected String resolvePath(String varValue) throws LauncherException {
        return getContentRoot() + varValue;
    }

    protected String getInstallDirectory(MediaFile mediaFile) {
        return mediaFile.getInstallDir(true);
    }

    /**
     * Whether the installation is one application bundle.
     */
    protected boolean isBundle() {
        return false;
    }

    /**
     * Adds the attributes that describe the bundle of a bundle layout.
     */
    protected void addBundleAttributes(Element parent) throws LauncherException {
        XmlUtil.setAttribute(parent, "singleBundleName", getContentRoot());
    }
}
