package com.install4j.config.jre;

import com.install4j.config.GlobalSettings;
import com.install4j.config.media.Architecture;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The per-user store of pre-created JRE bundles, the "jres" directory in the settings directory.
 * Bundle files are named "platform-arch-version.tar.gz", for example
 * "windows-x64-1.8.0_191.tar.gz".
 */
public class JreBundleManager {
    public static final String NO_BUNDLE = "[No JRE bundle selected]";
    public static final String MANUAL_ENTRY = "[Manual entry]";
    private static final String BUNDLE_SUFFIX = ".tar.gz";
    private static final JreBundleManager INSTANCE = new JreBundleManager();

    public static JreBundleManager getInstance() {
        return INSTANCE;
    }

    public File getStoreDirectory() {
        return new File(GlobalSettings.getInstance().getSettingsDirectory(), GlobalSettings.JRES_DIR);
    }

    /**
     * The file of a bundle in the store.
     */
    public File getBundleFile(String name) {
        return new File(getStoreDirectory(), name);
    }

    /**
     * The choices for a bundle combo box: NO_BUNDLE, MANUAL_ENTRY, then a JreBundleEntry for each
     * bundle of the platform prefix that fits the architecture, sorted by name. Bundles from the
     * JDK source's directory follow those of the store.
     */
    public Object[] getComboBoxItems(String platformPrefix, Architecture architecture, JdkSource jdkSource) {
        List<Object> items = new ArrayList<>();
        items.add(NO_BUNDLE);
        items.add(MANUAL_ENTRY);
        addBundles(items, getStoreDirectory(), platformPrefix, architecture);
        if (jdkSource != null) {
            addBundles(items, jdkSource.getBundleDirectory(), platformPrefix, architecture);
        }
        return items.toArray();
    }

    private static void addBundles(List<Object> items, File directory, String platformPrefix, Architecture architecture) {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(BUNDLE_SUFFIX) && (platformPrefix == null || name.startsWith(platformPrefix + "-")));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (fitsArchitecture(file.getName(), architecture)) {
                items.add(new JreBundleEntry(file));
            }
        }
    }

    /**
     * A 32-bit only architecture accepts only x86 bundles, a 64-bit only one only 64-bit bundles;
     * any other accepts all.
     */
    private static boolean fitsArchitecture(String name, Architecture architecture) {
        if (architecture == null) {
            return true;
        }
        String archName = architecture.name();
        boolean is32Bit = name.toLowerCase(Locale.ROOT).matches(".*-(x86|x32|i386|i586|i686)-.*");
        if (archName.contains("32")) {
            return is32Bit;
        } else if (archName.contains("64")) {
            return !is32Bit;
        }
        return true;
    }

    /**
     * A further place bundles can be taken from, besides the store.
     */
    public interface JdkSource {
        File getBundleDirectory();
    }
}
