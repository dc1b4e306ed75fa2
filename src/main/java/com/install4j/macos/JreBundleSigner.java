/*
 * Signs a macOS JRE bundle while it is being written into an archive, passing state between
 * archive callbacks through the instance fields. createSigningProcessor sets up the signing helper
 * and registers each regular file below the bundle's Contents folder with it. The listener from
 * createListener reads Info.plist for the bundle identifier and JVMVersion, copies libjli into the
 * work directory and records symlinks. The filter from createFilter drops libjli and CodeResources
 * so that writeBundle can add regenerated ones. writeBundle first writes the version file, then
 * signs, so the signer is set up before the other steps and writeBundle comes last.
 */
package com.install4j.macos;

import com.welneria.internal.io.StreamCopier;
import com.melmedor.ProgressCallback;
import com.melmedor.errors.LauncherException;
import com.install4j.archive.ArchiveVisitor;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.FileEntry;
import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.SignatureProvider;
import com.install4j.codesign.SigningException;
import com.install4j.codesign.macos.MachoCodeSigner;
import com.install4j.signing.KeystoreException;
import com.install4j.signing.macos.BundleSigningHelper;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.launcher.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import xmlwise.Plist;

public class JreBundleSigner {
    private final BuildContext context;
    private final String bundlePath;
    /**
     * Stays null until createSigningProcessor gets a JRE processor; while null, the listener, the
     * filter, writeJreVersion and signJreBundle all skip their signing work.
     */
    private BundleSigningHelper signer;
    /**
     * Work-directory copy of the bundle's libjli, made in visit and then signed in place by
     * signJreBundle; each later match overwrites the same file.
     */
    private volatile File signedLibjli;
    private volatile File infoPlistFile;
    private volatile String jvmVersion;
    /**
     * Kept as the code-signing identifier when Info.plist has no string CFBundleIdentifier.
     */
    private volatile String bundleId = "net.java.openjdk";

    /**
     * File name used both in the work directory and under Contents/Home in the archive.
     */
    private static final String jreVersionFile = "install4j_jre_version";

    public JreBundleSigner(BuildContext context, String bundlePath) {
        this.context = context;
        this.bundlePath = bundlePath;
    }

    public ArchiveWriter.Processor createSigningProcessor() throws LauncherException, IOException {
        ArchiveWriter.Processor processor = MacBundleUtil.createJreProcessor(context, s -> false, MacBundleUtil.getJreExecutableMatcher());
        // With no JRE processor there is no signer, and null is returned so signing stays off.
        if (processor != null) {
            signer = new BundleSigningHelper(getWorkDir(), MacBundleUtil.getSigningDigest(context));
            return (srcEntry, originalFile) -> {
                processor.process(srcEntry, originalFile);
                if (srcEntry.getFile().isFile()) {
                    String contentsDirName = bundlePath + "Contents/";
                    // Cuts the entry path down to its part below Contents, e.g. bundlePath
                    // "jre.bundle/" and path "app/jre.bundle/Contents/Home/lib/libjava.dylib" give
                    // "Home/lib/libjava.dylib".
                    String name = srcEntry.getPath().substring(srcEntry.getPath().indexOf(contentsDirName) + contentsDirName.length());
                    // Info.plist is not registered as a resource; signJreBundle hands it to the
                    // code signer through setInfoPlist.
                    if (!name.equals("Info.plist")) {
                        // Files under Resources are registered with SignMode.BOTH, all others with
                        // V2.
                        signer.addFile(srcEntry.getFile(), name, name.startsWith("Resources") ? BundleSigningHelper.SignMode.BOTH : BundleSigningHelper.SignMode.V2);
                    }
                }
            };
        }
        return null;
    }

    /**
     * The same as createSigningProcessor, under the name the media files use.
     */
    public ArchiveWriter.Processor createProcessor() throws LauncherException, IOException {
        return createSigningProcessor();
    }

    /**
     * Adds the version file, and with a signer the signature files, of the JRE bundle that was
     * archived at bundlePath below rootPath.
     */
    public void writeBundle(ArchiveWriter archiveWriter, String rootPath) throws IOException, LauncherException, InterruptedException {
        writeJreVersion(archiveWriter, rootPath + bundlePath);
        signJreBundle(archiveWriter, rootPath + bundlePath);
    }

    /**
     * The same as createFilter, under the name the media files use.
     */
    public ArchiveVisitor.Filter wrapFilter(ArchiveVisitor.Filter existingFilter) {
        return createFilter(existingFilter);
    }

    public ArchiveVisitor.Listener createListener() {
        return new ArchiveVisitor.Listener() {
            @Override
            public boolean accepts(String name) {
                // While signing, every entry is visited; otherwise only Info.plist is, so the JVM
                // version is still read for the version file.
                return signer != null || isInfoPlist(name);
            }

            private boolean isInfoPlist(String name) {
                return name.equals("Contents/Info.plist");
            }

            private boolean isLibjli(String name) {
                return name.contains("libjli.dylib") || name.contains("libjli.so") || name.contains("libjli.jnilib");
            }

            @Override
            public void visit(String path, File file, String linkTarget) throws IOException {
                if (isInfoPlist(path)) {
                    infoPlistFile = file;
                    parseInfoPlist(StreamCopier.readFile(file, "UTF-8"));
                } else if (signer != null) {
                    // Only a regular libjli file is copied; a symlink with a libjli name goes to
                    // the symlink branch instead.
                    if (isLibjli(path) && linkTarget == null && file != null && file.isFile()) {
                        signedLibjli = new File(getWorkDir(), "signed_libjli.dylib");
                        StreamCopier.copyFile(file, signedLibjli);
                    } else if (signer != null && linkTarget != null) {
                        // Normalizes the link path to be relative to Contents, e.g.
                        // "./Contents/Home/lib/x" becomes "Home/lib/x".
                        if (path.startsWith("./")) {
                            path = path.substring(2);
                        }
                        if (path.startsWith("/")) {
                            path = path.substring(1);
                        }
                        final String cs = "Contents/";
                        if (path.startsWith(cs)) {
                            path = path.substring(cs.length());
                        }
                        // Links under MacOS/libjli are not recorded, because the filter leaves out
                        // the bundle's libjli and signJreBundle adds its own copy.
                        if (!path.startsWith("MacOS/libjli")) {
                            signer.addSymlink(path, linkTarget);
                        }
                    }
                }
            }

            // Any parse failure is only logged, so bundleId and jvmVersion keep their earlier
            // values.
            public void parseInfoPlist(String xmlContent) {
                try {
                    Map<String, Object> content = Plist.fromXml(xmlContent);
                    Object value = content.get("CFBundleIdentifier");
                    if (value instanceof String) {
                        bundleId = (String) value;
                    }
                    Object javaVm = content.get("JavaVM");
                    if (javaVm instanceof Map) {
                        Object jvmVersionValue = ((Map) javaVm).get("JVMVersion");
                        if (jvmVersionValue instanceof String) {
                            JreBundleSigner.this.jvmVersion = (String) jvmVersionValue;
                        } else {
                            context.getProgressCallback().logMessage("error reading Info.plist: did not find JVMVersion", false);
                        }
                    } else {
                        getLog().logMessage("error reading Info.plist: did not find JavaVM", false);
                    }
                } catch (Exception e) {
                    context.getProgressCallback().logMessage("error reading Info.plist: " + e, false);
                }
            }
        };
    }

    public void signJreBundle(ArchiveWriter archiveWriter, String folderInArchive) throws IOException, LauncherException, InterruptedException {
        // Without a signer or a libjli copy, no signature files and no libjli replacement are
        // added.
        if (signer == null || signedLibjli == null) return;

        // Without Info.plist no certificate is requested, which leads to the else branch that adds
        // the unsigned libjli copy.
        SignatureProvider signatureProvider = infoPlistFile == null ? null : context.getBuilder().getCodeSigningCertificate(Platform.MACOS, context.getProgressCallback());
        if (signatureProvider != null) {
            try {
                ArchiveWriter.Processor prevProcessor = archiveWriter.getProcessor();
                // Clears the writer's processor so the entries added below are not passed through
                // it; the finally block restores it even when signing fails.
                archiveWriter.setProcessor(null);
                try {
                    getLog().logMessage("Signing JRE bundle", false);
                    // Writes the CodeResources file from everything registered with the signer;
                    // its parent folder becomes the _CodeSignature entry below.
                    File signedBundleRoot = signer.writeCodeResources();
                    String contentsDirName = folderInArchive + "Contents/";
                    MachoCodeSigner codeSigner = MacBundleUtil.createCodeSigner((CertificateSource) signatureProvider, context);
                    codeSigner.setIdentifier(bundleId);
                    codeSigner.setResourceDir(signedBundleRoot);
                    codeSigner.setInfoPlist(infoPlistFile);
                    codeSigner.sign(signedLibjli);
                    // Records the signed library's digest in the build context's set of signed
                    // files.
                    context.getSignedFiles().add(MacBundleUtil.digest(signedLibjli));

                    archiveWriter.addEntry(new FileEntry(contentsDirName + "_CodeSignature", 0755, signedBundleRoot.getParentFile()));
                    archiveWriter.addEntry(new FileEntry(contentsDirName + "_CodeSignature/" + "CodeResources", 0644, signedBundleRoot));
                    archiveWriter.addEntry(new FileEntry(contentsDirName + "MacOS/libjli.dylib", 0755, signedLibjli));
                } finally {
                    archiveWriter.setProcessor(prevProcessor);
                }

            } catch (SigningException e) {
                // Signing failures are rethrown as IOException and keystore failures as
                // LauncherException.
                throw new IOException(e);
            } catch (KeystoreException e) {
                throw new LauncherException(e);
            }
        } else {
            // The filter left the bundle's libjli out, so its unsigned copy takes its place.
            archiveWriter.addEntry(new FileEntry(folderInArchive + "Contents/MacOS/libjli.dylib", 0755, signedLibjli));
        }

    }

    /**
     * Has to run before signJreBundle, as writeBundle does, because it registers the version file
     * with the signer before writeCodeResources builds the resource list.
     */
    public void writeJreVersion(ArchiveWriter archiveWriter, String folderInArchive) throws IOException, InterruptedException {
        if (jvmVersion != null) {
            File versionFile = new File(getWorkDir(), jreVersionFile);
            // print adds no line break, so the file holds just the version text.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(versionFile), StandardCharsets.UTF_8))) {
                pw.print(jvmVersion);
            }

            // Without a signer, the version file is only written to the work directory and is not
            // added to the archive.
            if (signer != null) {
                String path = "Home/" + jreVersionFile;
                archiveWriter.addEntry(new FileEntry(folderInArchive + "Contents/" + path, 0644, versionFile));
                signer.addFile(versionFile, path, BundleSigningHelper.SignMode.V2);
            }
        }

    }

    private File getWorkDir() {
        return context.getTempDir();
    }

    private ProgressCallback getLog() {
        return context.getProgressCallback();
    }

    public ArchiveVisitor.Filter createFilter(ArchiveVisitor.Filter existingFilter) {
        // A null result excludes the entry; any other entry is decided by the wrapped filter.
        return s -> {
            // files regenerated by signing are left out
            if (signer != null && (s.equals("Contents/MacOS/libjli.dylib") || s.endsWith("CodeResources"))) {
                return null;
            }

            // AppleDouble metadata files are left out
            if (s.contains("/._") || s.startsWith("._")) {
                return null;
            }

            return existingFilter.check(s);
        };
    }
}
