package com.install4j.config.media;

import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A media file with an installer: the installation directory is a name below the platform's
 * standard location or a custom base directory, and the data files can be kept outside the
 * installer.
 */
public abstract class InstallerMedia extends MediaFile {
    private static final String CUSTOM_BASE_DIR = "customBaseDir";
    private static final String DATA_FILE_TYPE = "dataFileType";
    private static final String DOWNLOAD_URL = "downloadUrl";
    private static final String ARGUMENTS = "installerArguments";
    private static final String SELECTED_COMPONENTS = "selectedComponents";
    private static final String EXCLUDED_COMPONENTS = "excludedComponents";

    private String customBaseDir = "";
    private DataFileType dataFileType = DataFileType.INTERNAL;
    private String downloadUrl = "";
    private String arguments = "";
    private final List<String> selectedComponentIds = new ArrayList<>();
    private final List<String> excludedComponentIds = new ArrayList<>();

    protected InstallerMedia(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * The directory the installation directory is appended to; empty for the standard location.
     */
    public String getCustomBaseDir(boolean resolve) {
        return resolveText(customBaseDir, resolve);
    }

    public void setCustomBaseDir(String customBaseDir) {
        fireStringPropertyChange(CUSTOM_BASE_DIR, this.customBaseDir, customBaseDir);
        this.customBaseDir = customBaseDir;
    }

    public DataFileType getDataFileType() {
        return dataFileType;
    }

    public void setDataFileType(DataFileType dataFileType) {
        firePropertyChange(DATA_FILE_TYPE, this.dataFileType, dataFileType);
        this.dataFileType = dataFileType;
    }

    /**
     * The HTTP URL of the directory that downloadable data files are hosted in.
     */
    public String getDownloadUrl(boolean resolve) {
        return resolveText(downloadUrl, resolve);
    }

    public void setDownloadUrl(String downloadUrl) {
        fireStringPropertyChange(DOWNLOAD_URL, this.downloadUrl, downloadUrl);
        this.downloadUrl = downloadUrl;
    }

    /**
     * Arguments passed to the installer when it starts.
     */
    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        fireStringPropertyChange(ARGUMENTS, this.arguments, arguments);
        this.arguments = arguments;
    }

    /**
     * IDs of the installer components that are always included in the media file.
     */
    public List<String> getSelectedComponentIds() {
        return Collections.unmodifiableList(selectedComponentIds);
    }

    public void setSelectedComponentIds(List<String> ids) {
        selectedComponentIds.clear();
        selectedComponentIds.addAll(ids);
        firePropertyChange(SELECTED_COMPONENTS, null, ids);
    }

    /**
     * IDs of the installer components that are left out of the media file.
     */
    public List<String> getExcludedComponentIds() {
        return Collections.unmodifiableList(excludedComponentIds);
    }

    public void setExcludedComponentIds(List<String> ids) {
        excludedComponentIds.clear();
        excludedComponentIds.addAll(ids);
        firePropertyChange(EXCLUDED_COMPONENTS, null, ids);
    }

    @Override
    protected void writeAttributes(Element element) {
        super.writeAttributes(element);
        writeAttribute(element, CUSTOM_BASE_DIR, customBaseDir, "");
        writeAttribute(element, DATA_FILE_TYPE, dataFileType, DataFileType.INTERNAL);
        writeAttribute(element, DOWNLOAD_URL, downloadUrl, "");
        writeAttribute(element, ARGUMENTS, arguments, "");
    }

    @Override
    protected void readAttributes(Element element) {
        super.readAttributes(element);
        customBaseDir = readString(element, CUSTOM_BASE_DIR, customBaseDir);
        dataFileType = (DataFileType) readEnum(element, DATA_FILE_TYPE, dataFileType);
        downloadUrl = readString(element, DOWNLOAD_URL, downloadUrl);
        arguments = readString(element, ARGUMENTS, arguments);
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        writeList(element, SELECTED_COMPONENTS, selectedComponentIds, Collections.emptyList());
        writeList(element, EXCLUDED_COMPONENTS, excludedComponentIds, Collections.emptyList());
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        readList(element, SELECTED_COMPONENTS, selectedComponentIds);
        readList(element, EXCLUDED_COMPONENTS, excludedComponentIds);
    }
}
