package com.install4j.macos;

import com.install4j.build.common.ResourceTree;
import com.install4j.build.macos.icons.IconFiles;
import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.SignatureProvider;
import com.install4j.codesign.SigningException;
import com.install4j.codesign.macos.MachoCodeSigner;
import com.install4j.config.InstallerSettings;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.macos.MacMediaFile;
import com.install4j.signing.macos.BundleSigningHelper;
import com.melmedor.launcher.ExecutableSettings;
import com.melmedor.launcher.JavaInvocation;
import com.welneria.internal.io.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.Nullable;

import xmlwise.Plist;

/**
 * Builds the application bundle of a macOS launcher: "NAME.app/Contents" with Info.plist,
 * PkgInfo, the launcher executable in MacOS and the icon in Resources. The executable is the
 * native launcher of the program's "macos" folder; it reads the "Java" dictionary of Info.plist
 * (main class, class path, VM options, arguments, JRE locations), where "$APP_PACKAGE" stands
 * for the bundle directory. A bundle that holds the whole application (single bundle) or an
 * installer keeps the application files in Contents/Resources/app.
 */
public class MacLauncher {
    public static final String APP_DIR = "Contents/Resources/app";
    private static final String ICON_NAME = "app.icns";

    /**
     * Where the bundle sits and what it holds: a launcher in the installation directory, the one
     * bundle that holds the application, or an installer.
     */
    public enum Mode {
        LAUNCHER, SINGLE, INSTALLER
    }

    private final String executableName;
    private final String bundleName;
    private final Mode mode;
    private final String extraOptions;
    private final LauncherConfig launcherConfig;
    private final BuildContext buildContext;
    private final LauncherKind kind;
    private boolean suppressProgressDialog;
    @Nullable
    private String jreVersion;
    private ResourceTree contents;
    private File launcherFile;
    private File infoPlist;
    private String launcherDirectory = "";

    /**
     * @param executableName the file name of the executable in Contents/MacOS
     * @param bundleName     the name of the bundle without ".app"
     * @param extraOptions   VM options added after the launcher's own
     */
    public MacLauncher(String executableName, String bundleName, Mode mode, String extraOptions, LauncherConfig launcherConfig,
                       BuildContext buildContext, LauncherKind kind) {
        this.executableName = executableName;
        this.bundleName = bundleName;
        this.mode = mode;
        this.extraOptions = extraOptions == null ? "" : extraOptions;
        this.launcherConfig = launcherConfig;
        this.buildContext = buildContext;
        this.kind = kind;
    }

    /**
     * A default launcher is the bundle that holds the application; others are launchers in the
     * installation directory.
     */
    public static Mode getMode(boolean defaultLauncher) {
        return defaultLauncher ? Mode.SINGLE : Mode.LAUNCHER;
    }

    /**
     * The icon of bundles without an icon of their own: "app.icns" in the program's macos folder.
     */
    public static File getDefaultIcon() {
        return MacBundleSupport.getMacFile(ICON_NAME);
    }

    /**
     * Writes "installation.properties" with the application ID into the ".install4j" directory
     * dir, so the installed application can be identified.
     */
    public static void writeInstallInfo(ResourceTree dir, String applicationId, File tempDir) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("applicationId", applicationId);
        File file = File.createTempFile("installation", ".properties", tempDir);
        try (java.io.Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.ISO_8859_1)) {
            properties.store(writer, null);
        }
        dir.putFile("installation.properties", file);
    }

    /**
     * The Java version the launcher requires, e.g. "11.0.2"; null for the project's minimum
     * version.
     */
    public void setJreVersion(@Nullable String jreVersion) {
        this.jreVersion = jreVersion;
    }

    public void setSuppressProgressDialog(boolean suppressProgressDialog) {
        this.suppressProgressDialog = suppressProgressDialog;
    }

    public BuildContext getBuildContext() {
        return buildContext;
    }

    /**
     * The same context as getBuildContext, as the macOS media file it is.
     */
    public MacMediaFile getMedia() {
        return (MacMediaFile) buildContext;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * The path of the bundle in the tree it was built into for a launcher; the directory of the
     * application files inside the bundle for a single bundle or an installer.
     */
    public String getBundleName() {
        return mode == Mode.LAUNCHER ? bundleName + ".app" : bundleName + ".app/" + APP_DIR;
    }

    /**
     * The same as getBundleName, under the name the installer media use.
     */
    public String getBundleDirName() {
        return getBundleName();
    }

    public String getBundleId() {
        InstallerSettings settings = buildContext.getProject().getInstallerSettings();
        String base = "com.install4j." + MacBundleUtil.toIdentifier(settings.getApplicationId(true));
        return kind == LauncherKind.INSTALLER ? base + ".installer" : base + "." + MacBundleUtil.toIdentifier(executableName);
    }

    /**
     * The Contents directory of the bundle; null before build.
     */
    public ResourceTree getContents() {
        return contents;
    }

    public ResourceTree getResources() {
        return contents.getDirectory("Resources");
    }

    /**
     * The executable in Contents/MacOS as it is written, a copy of the native launcher; null
     * before build.
     */
    public File getLauncherFile() {
        return launcherFile;
    }

    /**
     * Adds the bundle to dir. For a single bundle, appFiles is the installation, whose files
     * go into Contents/Resources/app when the media file is written. With sign, the executable is
     * a copy of the native launcher that can be signed; sign copies it otherwise.
     */
    public void build(ResourceTree dir, ResourceTree appFiles, boolean sign) throws IOException {
        File stub = MacBundleSupport.getInstall4jFile();
        if (!stub.isFile()) {
            throw new IOException("The macOS launcher " + stub + " is missing.");
        }
        launcherDirectory = dir.getPath();
        contents = dir.getDirectory(bundleName + ".app/Contents");
        launcherFile = sign ? copyLauncher(stub) : stub;
        contents.putFile("MacOS/" + executableName, launcherFile, ResourceTree.EXECUTABLE_MODE);

        File icon = createIcon();
        if (icon != null) {
            getResources().putFile(ICON_NAME, icon);
        }
        File pkgInfo = File.createTempFile("PkgInfo", "", buildContext.getTempDir());
        Files.write(pkgInfo.toPath(), "APPL????".getBytes(StandardCharsets.US_ASCII));
        contents.putFile("PkgInfo", pkgInfo);

        infoPlist = File.createTempFile("Info", ".plist", buildContext.getTempDir());
        Files.write(infoPlist.toPath(), Plist.toPlist(createInfoPlist(icon != null)).getBytes(StandardCharsets.UTF_8));
        contents.putFile("Info.plist", infoPlist);
        if (mode == Mode.SINGLE && appFiles != null) {
            contents.getDirectory("Resources/app");
        }
    }

    /**
     * The same as build, under the name the installer media use.
     */
    public void createBundle(ResourceTree dir, ResourceTree appFiles, boolean sign) throws IOException {
        build(dir, appFiles, sign);
    }

    /**
     * Signs the executable with the key of signatureProvider, or ad hoc without one. The
     * signature binds Info.plist and the CodeResources file that signingHelper writes for the
     * files it holds, which is added as Contents/_CodeSignature/CodeResources.
     */
    public void sign(@Nullable SignatureProvider signatureProvider, BundleSigningHelper signingHelper) throws IOException {
        if (signatureProvider != null && !(signatureProvider instanceof CertificateSource)) {
            throw new IOException("macOS code signing needs a PKCS #12 key store.");
        }
        if (launcherFile.equals(MacBundleSupport.getInstall4jFile())) {
            launcherFile = copyLauncher(launcherFile);
            contents.putFile("MacOS/" + executableName, launcherFile, ResourceTree.EXECUTABLE_MODE);
        }
        try {
            File codeResources = signingHelper.writeCodeResources();
            MachoCodeSigner signer = MacBundleSupport.createMacSigner((CertificateSource) signatureProvider, buildContext);
            signer.setIdentifier(getBundleId());
            signer.setInfoPlist(infoPlist);
            signer.setResourceDir(codeResources);
            signer.sign(launcherFile);
            getMedia().getSignedFiles().add(MacBundleUtil.digest(launcherFile));
            contents.putFile("_CodeSignature/CodeResources", codeResources);
        } catch (SigningException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private File copyLauncher(File stub) throws IOException {
        File copy = File.createTempFile("launcher", "", buildContext.getTempDir());
        FileUtil.copyFile(stub, copy);
        return copy;
    }

    private Map<String, Object> createInfoPlist(boolean hasIcon) {
        InstallerSettings settings = buildContext.getProject().getInstallerSettings();
        Map<String, Object> plist = new LinkedHashMap<>();
        plist.put("CFBundleDevelopmentRegion", "English");
        plist.put("CFBundleExecutable", executableName);
        if (hasIcon) {
            plist.put("CFBundleIconFile", ICON_NAME);
        }
        plist.put("CFBundleIdentifier", getBundleId());
        plist.put("CFBundleInfoDictionaryVersion", "6.0");
        plist.put("CFBundleName", bundleName);
        plist.put("CFBundlePackageType", "APPL");
        plist.put("CFBundleShortVersionString", settings.getVersion(true));
        plist.put("CFBundleSignature", "????");
        plist.put("CFBundleVersion", settings.getVersion(true));
        plist.put("NSHighResolutionCapable", Boolean.TRUE);
        plist.put("NSHumanReadableCopyright", settings.getPublisher(true));
        plist.put("Java", createJavaDictionary());
        return plist;
    }

    private Map<String, Object> createJavaDictionary() {
        JavaInvocation java = launcherConfig.getMelmeDorConfig().getJavaInvocation();
        InstallerSettings settings = buildContext.getProject().getInstallerSettings();
        String appRoot = getApplicationRoot();
        Map<String, Object> dict = new LinkedHashMap<>();
        dict.put("MainClass", java.getMainClass(true));
        List<String> classPath = new ArrayList<>();
        for (String entry : java.getClassPath(true)) {
            classPath.add(appRoot + "/" + entry.replace('\\', '/'));
        }
        dict.put("ClassPath", classPath);
        List<String> modulePath = new ArrayList<>();
        for (String entry : java.getModulePath(true)) {
            modulePath.add(appRoot + "/" + entry.replace('\\', '/'));
        }
        if (!modulePath.isEmpty()) {
            dict.put("ModulePath", modulePath);
        }
        List<String> vmOptions = splitParameters(java.getVmParameters(true));
        vmOptions.addAll(splitParameters(extraOptions));
        dict.put("VMOptions", vmOptions);
        dict.put("Arguments", splitParameters(java.getArguments(true)));
        dict.put("WorkingDirectory", appRoot);
        String minVersion = jreVersion != null ? jreVersion : settings.getJavaMinVersion(true);
        if (minVersion != null && !minVersion.trim().isEmpty()) {
            dict.put("JVMVersion", minVersion.trim() + "+");
        }
        List<String> jrePaths = new ArrayList<>();
        for (String path : getJreSearchPaths()) {
            jrePaths.add(path.startsWith("/") ? path : "$APP_PACKAGE/Contents/MacOS/" + path);
        }
        dict.put("JREPaths", jrePaths);
        if (mode == Mode.INSTALLER) {
            dict.put("SuppressProgressDialog", suppressProgressDialog);
        }
        return dict;
    }

    /**
     * The directory class path entries are relative to: the installation directory above a
     * launcher bundle, or the application directory inside a single bundle or an installer.
     */
    private String getApplicationRoot() {
        if (mode != Mode.LAUNCHER) {
            return "$APP_PACKAGE/" + APP_DIR;
        }
        return "$APP_PACKAGE" + (launcherDirectory.isEmpty() ? "/.." : String.join("", Collections.nCopies(launcherDirectory.split("/").length + 1, "/..")));
    }

    /**
     * Where the bundled JRE is looked for, relative to Contents/MacOS: the "jre.bundle" of the
     * installation for a launcher, as the media file says otherwise.
     */
    private List<String> getJreSearchPaths() {
        if (mode == Mode.LAUNCHER) {
            int depth = launcherDirectory.isEmpty() ? 0 : launcherDirectory.split("/").length;
            String up = String.join("", Collections.nCopies(3 + depth, "../"));
            return Collections.singletonList(up + "jre.bundle/Contents/Home");
        }
        return MacBundleUtil.getJreSearchPaths(buildContext);
    }

    /**
     * The launcher's ICNS icon, an ICNS file made from its PNG icon, or the default icon; null if
     * there is none.
     */
    @Nullable
    private File createIcon() throws IOException {
        ExecutableSettings executable = launcherConfig.getMelmeDorConfig().getExecutable();
        if (executable.isIconEnabled()) {
            File icon = new File(executable.getIconFile(true));
            String name = icon.getName().toLowerCase(Locale.ROOT);
            if (icon.isFile() && name.endsWith(".icns")) {
                return icon;
            }
            if (icon.isFile() && name.endsWith(".png")) {
                BufferedImage image = ImageIO.read(icon);
                if (image != null) {
                    File icns = File.createTempFile("icon", ".icns", buildContext.getTempDir());
                    IconFiles.writeIcns(icns, Collections.singletonList(image));
                    return icns;
                }
            }
        }
        File defaultIcon = getDefaultIcon();
        return defaultIcon.isFile() ? defaultIcon : null;
    }

    /**
     * Splits at spaces outside double quotes; the quotes are removed.
     */
    public static List<String> splitParameters(String parameters) {
        List<String> result = new ArrayList<>();
        if (parameters == null) {
            return result;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char ch : parameters.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (current.length() > 0) {
                    result.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(ch);
            }
        }
        if (current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }
}
