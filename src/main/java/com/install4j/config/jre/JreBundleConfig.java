package com.install4j.config.jre;

import com.install4j.config.ProjectConfig;
import com.install4j.config.bundles.BaseProvider;
import com.install4j.config.options.ModuleSettings;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;
import com.melmedor.config.entry.FileEntry;

import org.jdom2.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JRE bundle of one media file: where it comes from (a pre-created bundle file or a JRE
 * generated from a JDK, which may override the project's default JDK), which modules it adds, and
 * how the installer installs it. Stored as one "jreBundle" element of the media file.
 */
public class JreBundleConfig extends BaseProvider {
    private static final String ELEMENT = "jreBundle";
    private static final String SOURCE = "source";
    private static final String BUNDLE_NAME = "bundleName";
    private static final String MANUAL = "manual";
    private static final String USE_PACK200 = "usePack200";
    private static final String OVERRIDE_JDK = "overrideJdk";
    private static final String ADD_XDK = "addXdk";
    private static final String PLATFORM = "platform";
    private static final String BUNDLE_TYPE = "bundleType";
    private static final String DOWNLOAD_URL = "downloadUrl";
    private static final String SHARED = "shared";
    private static final String DIRECT_DOWNLOAD = "directDownload";
    private static final String INSTALL_ONLY_IF_NECESSARY = "installOnlyIfNecessary";
    private static final Pattern VERSION_PATTERN = Pattern.compile("(?:^|[-/_ ])(1\\.(\\d+)|(\\d+))[._]");

    private final ModuleSettings modulesConfig;
    private JreBundleSource source = JreBundleSource.NONE;
    private String jreBundleName = "";
    private boolean manualJreBundle;
    private boolean usePack200;
    private boolean overrideJdk;
    private boolean addXdk;
    private String platform = "";
    private JreBundleType bundleType = JreBundleType.STATIC;
    private String downloadUrl = "";
    private boolean shared;
    private boolean directDownload;
    private boolean installOnlyIfNecessary;

    public JreBundleConfig(ConfigRoot projectContext) {
        super(projectContext);
        modulesConfig = new ModuleSettings(projectContext);
    }

    public JreBundleSource getSource() {
        return source;
    }

    public void setSource(JreBundleSource source) {
        firePropertyChange(SOURCE, this.source, source);
        this.source = source;
    }

    public boolean isBundleEnabled() {
        return source != JreBundleSource.NONE;
    }

    /**
     * The file name of a bundle in the JRE bundle store, or with isManualJreBundle the path of a
     * bundle file.
     */
    public String getJreBundleName(boolean resolve) {
        return manualJreBundle ? resolveFilePath(jreBundleName, resolve) : resolveText(jreBundleName, resolve);
    }

    public void setJreBundleName(String jreBundleName) {
        fireStringPropertyChange(BUNDLE_NAME, this.jreBundleName, jreBundleName);
        this.jreBundleName = jreBundleName;
    }

    public boolean isManualJreBundle() {
        return manualJreBundle;
    }

    public void setManualJreBundle(boolean manualJreBundle) {
        firePropertyChange(MANUAL, this.manualJreBundle, manualJreBundle);
        this.manualJreBundle = manualJreBundle;
    }

    /**
     * Whether Pack200 is used for bundles of Java 8 and lower.
     */
    public boolean isUsePack200() {
        return usePack200;
    }

    public void setUsePack200(boolean usePack200) {
        firePropertyChange(USE_PACK200, this.usePack200, usePack200);
        this.usePack200 = usePack200;
    }

    /**
     * Whether a generated bundle is linked from the JDK configured here instead of the project's
     * default JDK.
     */
    public boolean isOverrideJdk() {
        return overrideJdk;
    }

    public void setOverrideJdk(boolean overrideJdk) {
        firePropertyChange(OVERRIDE_JDK, this.overrideJdk, overrideJdk);
        this.overrideJdk = overrideJdk;
    }

    /**
     * Whether the JDK tools are added to a generated bundle.
     */
    public boolean isAddXdk() {
        return addXdk;
    }

    public void setAddXdk(boolean addXdk) {
        firePropertyChange(ADD_XDK, this.addXdk, addXdk);
        this.addXdk = addXdk;
    }

    /**
     * The modules added to a generated bundle besides the project-wide ones.
     */
    public ModuleSettings getModulesConfig() {
        return modulesConfig;
    }

    /**
     * The added modules for display, for example "java.sql, -java.desktop, Modules of a typical JRE".
     */
    public String getAdditionalModulesDescription() {
        List<String> parts = new ArrayList<>();
        for (ConfigBean element : modulesConfig.getElements()) {
            if (element instanceof ModuleSettings.ModuleEntry) {
                ModuleSettings.ModuleEntry module = (ModuleSettings.ModuleEntry) element;
                parts.add((module.isExcluded() ? "-" : "") + module.getName(false));
            } else if (element instanceof ModuleSettings.DefaultModuleSet) {
                parts.add(((ModuleSettings.DefaultModuleSet) element).getModuleSet().toString());
            } else if (element instanceof FileEntry) {
                parts.add(((FileEntry) element).getLocation(false));
            }
        }
        return String.join(", ", parts);
    }

    /**
     * The target platform of the bundle, for example "linux-amd64"; empty for the media file's
     * own platform.
     */
    public String getPlatform(boolean resolve) {
        return resolveText(platform, resolve);
    }

    public void setPlatform(String platform) {
        fireStringPropertyChange(PLATFORM, this.platform, platform);
        this.platform = platform;
    }

    public JreBundleType getBundleType() {
        return bundleType;
    }

    public void setBundleType(JreBundleType bundleType) {
        firePropertyChange(BUNDLE_TYPE, this.bundleType, bundleType);
        this.bundleType = bundleType;
    }

    /**
     * The HTTP URL a dynamic bundle is downloaded from.
     */
    public String getDownloadUrl(boolean resolve) {
        return resolveText(downloadUrl, resolve);
    }

    public void setDownloadUrl(String downloadUrl) {
        fireStringPropertyChange(DOWNLOAD_URL, this.downloadUrl, downloadUrl);
        this.downloadUrl = downloadUrl;
    }

    /**
     * Whether the JRE is installed as a shared JRE that other installations can use.
     */
    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        firePropertyChange(SHARED, this.shared, shared);
        this.shared = shared;
    }

    /**
     * Whether a download starts without asking the user.
     */
    public boolean isDirectDownload() {
        return directDownload;
    }

    public void setDirectDownload(boolean directDownload) {
        firePropertyChange(DIRECT_DOWNLOAD, this.directDownload, directDownload);
        this.directDownload = directDownload;
    }

    /**
     * Whether the bundle is only installed if no suitable JRE is found on the target machine.
     */
    public boolean isInstallOnlyIfNecessary() {
        return installOnlyIfNecessary;
    }

    public void setInstallOnlyIfNecessary(boolean installOnlyIfNecessary) {
        firePropertyChange(INSTALL_ONLY_IF_NECESSARY, this.installOnlyIfNecessary, installOnlyIfNecessary);
        this.installOnlyIfNecessary = installOnlyIfNecessary;
    }

    /**
     * Whether the bundle holds Java 9 or higher, judged by the JDK release of a generated bundle or
     * the file name of a pre-created one, for example "windows-x64-1.8.0_191.tar.gz" (Java 8) or
     * "11/11.0.2" (Java 11). False when no version can be found.
     */
    public boolean isJava9Plus() {
        String versionSource = source == JreBundleSource.GENERATED ? getJdkRelease(true) : new File(jreBundleName).getName();
        Matcher matcher = VERSION_PATTERN.matcher(versionSource + ".");
        if (!matcher.find()) {
            return false;
        }
        String major = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
        return Integer.parseInt(major) >= 9;
    }

    @Override
    public void writeXml(Element element) {
        Element bundleElement = new Element(ELEMENT);
        writeAttribute(bundleElement, SOURCE, source, JreBundleSource.NONE);
        if (manualJreBundle) {
            writeFileAttribute(bundleElement, BUNDLE_NAME, jreBundleName, "");
        } else {
            writeAttribute(bundleElement, BUNDLE_NAME, jreBundleName, "");
        }
        writeAttribute(bundleElement, MANUAL, manualJreBundle, false);
        writeAttribute(bundleElement, USE_PACK200, usePack200, false);
        writeAttribute(bundleElement, OVERRIDE_JDK, overrideJdk, false);
        writeAttribute(bundleElement, ADD_XDK, addXdk, false);
        writeAttribute(bundleElement, PLATFORM, platform, "");
        writeAttribute(bundleElement, BUNDLE_TYPE, bundleType, JreBundleType.STATIC);
        writeAttribute(bundleElement, DOWNLOAD_URL, downloadUrl, "");
        writeAttribute(bundleElement, SHARED, shared, false);
        writeAttribute(bundleElement, DIRECT_DOWNLOAD, directDownload, false);
        writeAttribute(bundleElement, INSTALL_ONLY_IF_NECESSARY, installOnlyIfNecessary, false);
        writeProviderAttributes(bundleElement);
        modulesConfig.writeXml(bundleElement);
        addChildIfNotEmpty(bundleElement, element);
    }

    @Override
    public void readXml(Element element) {
        Element bundleElement = element.getChild(ELEMENT);
        if (bundleElement == null) {
            return;
        }
        source = (JreBundleSource) readEnum(bundleElement, SOURCE, source);
        manualJreBundle = readBoolean(bundleElement, MANUAL, manualJreBundle);
        jreBundleName = manualJreBundle ? readFileAttribute(bundleElement, BUNDLE_NAME, jreBundleName) : readString(bundleElement, BUNDLE_NAME, jreBundleName);
        usePack200 = readBoolean(bundleElement, USE_PACK200, usePack200);
        overrideJdk = readBoolean(bundleElement, OVERRIDE_JDK, overrideJdk);
        addXdk = readBoolean(bundleElement, ADD_XDK, addXdk);
        platform = readString(bundleElement, PLATFORM, platform);
        bundleType = (JreBundleType) readEnum(bundleElement, BUNDLE_TYPE, bundleType);
        downloadUrl = readString(bundleElement, DOWNLOAD_URL, downloadUrl);
        shared = readBoolean(bundleElement, SHARED, shared);
        directDownload = readBoolean(bundleElement, DIRECT_DOWNLOAD, directDownload);
        installOnlyIfNecessary = readBoolean(bundleElement, INSTALL_ONLY_IF_NECESSARY, installOnlyIfNecessary);
        readProviderAttributes(bundleElement);
        modulesConfig.readXml(bundleElement);
    }

    @Override
    public void replaceFileRoots(File newFile, File oldFile) {
        if (manualJreBundle) {
            jreBundleName = ProjectConfig.relativizePath(jreBundleName, newFile, oldFile);
        }
        modulesConfig.replaceFileRoots(newFile, oldFile);
    }
}
