/*
 * Builds the file layout for a single macOS application bundle. The main launcher's executable
 * goes under `<bundle>.app/Contents/MacOS/`, and every other file is placed under
 * `<bundle>.app/Contents/Resources/app/`. `resolvePath` rewrites relative paths into that content
 * root, with one exception: the main launcher's own file name resolves to the `.app` directory
 * itself. The bundle name and main launcher ID come from casting the build context to
 * `MacSingleBundle` and its media definition to `SingleBundleLauncherConfig`, so this layout only
 * works with contexts of those types.
 */
package com.install4j.jdkdownload.layout;

import com.welneria.internal.util.XmlUtil;
import com.melmedor.errors.LauncherException;
import com.install4j.api.context.OverwriteMode;
import com.install4j.build.common.PathResolver;
import com.install4j.config.files.FileSetEntry;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.SingleBundleLauncherConfig;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.macos.MacSingleBundle;

import java.util.Map;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

public class MacSingleBundleFiles extends AbstractMediaLayout {
    /**
     * Relative to the `.app` directory; the trailing slash lets file names be appended directly.
     */
    public static final String APP_RESOURCES_PATH = "Contents/Resources/app/";

    public MacSingleBundleFiles(BuildContext context) {
        super(context);
    }

    @Override
    protected void addMediaFiles(Map<String, Object> properties) throws LauncherException {
        // One entry holds the main launcher executable; it is overwritten on every install and
        // marked both executable and a launcher.
        FileSetEntry launcher = createFileEntry(properties, getLauncherPath());
        launcher.setOverwriteMode(OverwriteMode.ALWAYS);
        // POSIX mode string: the owner can read, write and execute, and everyone else can read and
        // execute.
        launcher.setMode("755");
        launcher.setExecutable(true);
        launcher.setLauncher(true);
        // The entry is filed under the bundle's `Contents/` directory, not under the
        // `Resources/app/` content root.
        addFileEntry(properties, launcher, getContentsPath());
    }

    @Override
    protected final String getContentRoot() {
        // For a bundle named `MyApp` this yields `MyApp.app/Contents/Resources/app/`.
        return getBundleName() + ".app/" + APP_RESOURCES_PATH;
    }

    @Override
    protected String resolvePath(String varValue) throws LauncherException {
        // Absolute paths and values still holding `${` placeholders are returned unchanged, so
        // they are never prefixed with the content root.
        if (varValue.startsWith("/") || varValue.contains("${")) {
            return varValue;
        }

        // the main launcher maps to the bundle itself
        if (varValue.equals(PathResolver.getLauncherFileName(getMainLauncher(), getContext()))) {
            return getBundleName() + ".app";
        }

        // For example, `lib/a.jar` with bundle `MyApp` resolves to
        // `MyApp.app/Contents/Resources/app/lib/a.jar`.
        return getContentRoot() + varValue;
    }

    private LauncherConfig getMainLauncher() throws LauncherException {
        LauncherConfig projectItem = getProject().getLaunchersConfig().findLauncher(getMainLauncherId());
        // A null result means the ID stored in the media definition no longer matches any
        // configured launcher.
        if (projectItem == null) {
            throw new LauncherException("The launcher with ID " + getMainLauncherId() + " has been deleted.");
        }
        return projectItem;
    }

    private String getMainLauncherId() {
        return ((SingleBundleLauncherConfig)getContext().getMediaDefinition()).getLauncherId();
    }

    private String getBundleName() {
        // Callers append `.app` to this value, so it is expected without that suffix.
        return ((MacSingleBundle)getContext()).getBundlePath();
    }

    protected String getLauncherPath() throws LauncherException {
        // The result is, for example, `MyApp.app/Contents/MacOS/` followed by the launcher's
        // executable file name.
        return getContentsPath() + "MacOS/" + getMainLauncher().getMelmeDorConfig().getExecutable().getFileName(true);
    }

    @NotNull
    private String getContentsPath() {
        return getBundleName() + ".app/Contents/";
    }

    @Override
    protected String getInstallDirectory(MediaFile mediaFile) {
        String installDir = mediaFile.getInstallDir(true);
        // An empty install directory falls back to the `{appdir}` placeholder.
        if (installDir.length() > 0) {
            return installDir;
        } else {
            return "{appdir}";
        }
    }

    @Override
    protected boolean isBundle() {
        return true;
    }

    @Override
    protected void addBundleAttributes(Element parent) throws LauncherException {
        XmlUtil.setAttribute(parent, "singleBundleName", getBundleName() + ".app");
        // Uses the launcher's stored ID, so a deleted launcher raises the same `LauncherException`
        // as in `getMainLauncher`.
        XmlUtil.setAttribute(parent, "singleBundleLauncherId", getMainLauncher().getId());
    }
}
