/*
 * Builds the CodeResources property list of a macOS bundle from files and links registered
 * beforehand. addFile, addTree and addSymlink fill sorted maps keyed by path. writeCodeResources
 * must come after all of them and after the files have their final content, because it hashes them
 * at that moment. Each file gets a SHA-1 digest plus, unless the options are SHA1, a second digest
 * with their algorithm, and the result goes to a fresh directory under workDir.
 */
package com.install4j.signing.macos;

import com.install4j.build.common.ResourceTree;
import com.install4j.codesign.CodeSigningOptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import xmlwise.Plist;

/**
 * Collects the files and symbolic links of an application bundle and writes its
 * _CodeSignature/CodeResources, whose hash the code signature of the main executable carries.
 * Paths are relative to the bundle's Contents directory.
 */
public class BundleSigningHelper {
    /**
     * V2 records a file only in the "files2" list; BOTH also in the older "files" list, which
     * covers the Resources directory.
     */
    public enum SignMode {
        V2, BOTH
    }

    private final File workDir;
    /**
     * Chooses the algorithm of the second "hash2" digest; with SHA1 only "hash" is written.
     */
    private final CodeSigningOptions digest;
    /**
     * TreeMaps keep paths sorted; adding a path a second time replaces its file and its mode.
     */
    private final Map<String, File> files = new TreeMap<>();
    private final Map<String, SignMode> modes = new TreeMap<>();
    /**
     * Maps a path to its link target text, written as it is into the "symlink" entry.
     */
    private final Map<String, String> symlinks = new TreeMap<>();

    public BundleSigningHelper(File workDir, CodeSigningOptions digest) {
        this.workDir = workDir;
        this.digest = digest;
    }

    public void addFile(File file, String path, SignMode mode) {
        files.put(path, file);
        modes.put(path, mode);
    }

    public void addSymlink(String path, String target) {
        symlinks.put(path, target);
    }

    /**
     * Adds every file below tree, under path.
     */
    public void addTree(ResourceTree tree, String path, SignMode mode) {
        // Only a child whose file exists as a regular file is added; any other child, such as a
        // directory, is descended into, so an empty directory adds nothing. With path "Resources",
        // child "lib" and grandchild "a.jar" the key is "Resources/lib/a.jar".
        for (ResourceTree child : tree.getChildren()) {
            String childPath = path + "/" + child.getName();
            if (child.getFile() != null && child.getFile().isFile()) {
                addFile(child.getFile(), childPath, mode);
            } else {
                addTree(child, childPath, mode);
            }
        }
    }

    /**
     * Hashes the files as they are now and writes CodeResources into a new directory
     * _CodeSignature below the work directory.
     */
    public File writeCodeResources() throws IOException {
        Map<String, Object> filesV1 = new TreeMap<>();
        Map<String, Object> filesV2 = new TreeMap<>();
        for (Map.Entry<String, File> entry : files.entrySet()) {
            // The whole file is read into memory; a missing file throws before anything is
            // written.
            byte[] content = Files.readAllBytes(entry.getValue().toPath());
            byte[] sha1 = hash("SHA-1", content);
            Map<String, Object> hashes = new TreeMap<>();
            hashes.put("hash", sha1);
            // With any option other than SHA1 the entry holds both keys, "hash" and "hash2".
            if (digest != CodeSigningOptions.SHA1) {
                hashes.put("hash2", hash(digest.getAlgorithm(), content));
            }
            filesV2.put(entry.getKey(), hashes);
            // The older list holds the bare SHA-1 bytes, not a dictionary of hashes.
            if (modes.get(entry.getKey()) == SignMode.BOTH) {
                filesV1.put(entry.getKey(), sha1);
            }
        }
        // Links are put after files, so a path registered as both ends up as a link in files2,
        // while files may still hold its hash.
        for (Map.Entry<String, String> entry : symlinks.entrySet()) {
            Map<String, Object> link = new TreeMap<>();
            link.put("symlink", entry.getValue());
            filesV2.put(entry.getKey(), link);
        }

        Map<String, Object> codeResources = new TreeMap<>();
        codeResources.put("files", filesV1);
        codeResources.put("files2", filesV2);
        codeResources.put("rules", createRules());
        codeResources.put("rules2", createRules2());

        // createTempDirectory gives a new, unique directory on each call, so repeated calls never
        // write over an earlier CodeResources; a false from mkdir becomes an IOException.
        File signatureDir = new File(Files.createTempDirectory(workDir.toPath(), "bundle").toFile(), "_CodeSignature");
        if (!signatureDir.mkdir()) {
            throw new IOException("Could not create " + signatureDir);
        }
        File file = new File(signatureDir, "CodeResources");
        Files.write(file.toPath(), Plist.toPlist(codeResources).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static byte[] hash(String algorithm, byte[] content) throws IOException {
        try {
            return MessageDigest.getInstance(algorithm).digest(content);
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers handle only IOException; an algorithm the JDK lacks surfaces
            // here.
            throw new IOException(e);
        }
    }

    /**
     * The rules codesign writes for bundles: they tell macOS which files the lists cover.
     */
    private static Map<String, Object> createRules() {
        // A value of true includes matching paths with default settings; the maps from rule carry
        // a weight and at most one flag such as "optional" or "omit".
        Map<String, Object> rules = new TreeMap<>();
        rules.put("^Resources/", true);
        rules.put("^Resources/.*\\.lproj/", rule("optional", 1000));
        rules.put("^Resources/.*\\.lproj/locversion.plist$", rule("omit", 1100));
        rules.put("^Resources/Base\\.lproj/", rule(null, 1010));
        rules.put("^version.plist$", true);
        return rules;
    }

    private static Map<String, Object> createRules2() {
        // Repeats the Resources patterns of the older rules with the same weights and flags, and
        // adds rules for nested code, omitted files and the catch-all "^.*".
        Map<String, Object> rules = new TreeMap<>();
        rules.put(".*\\.dSYM($|/)", rule(null, 11));
        rules.put("^(.*/)?\\.DS_Store$", rule("omit", 2000));
        rules.put("^(Frameworks|SharedFrameworks|PlugIns|Plug-ins|XPCServices|Helpers|MacOS|Library/(Automator|Spotlight|LoginItems))/", rule("nested", 10));
        rules.put("^.*", true);
        rules.put("^Info\\.plist$", rule("omit", 20));
        rules.put("^PkgInfo$", rule("omit", 20));
        rules.put("^Resources/", rule(null, 20));
        rules.put("^Resources/.*\\.lproj/", rule("optional", 1000));
        rules.put("^Resources/.*\\.lproj/locversion.plist$", rule("omit", 1100));
        rules.put("^Resources/Base\\.lproj/", rule(null, 1010));
        rules.put("^[^/]+$", rule("nested", 10));
        rules.put("^embedded\\.provisionprofile$", rule(null, 20));
        rules.put("^version\\.plist$", rule(null, 20));
        return rules;
    }

    private static Map<String, Object> rule(String flag, int weight) {
        // LinkedHashMap keeps the flag ahead of the weight; a null flag gives a rule with only its
        // weight, e.g. rule("omit", 20) yields {omit: true, weight: 20.0}.
        Map<String, Object> rule = new LinkedHashMap<>();
        if (flag != null) {
            rule.put(flag, true);
        }
        rule.put("weight", (double) weight);
        return rule;
    }
}
