/*
 * Holds the project's code-signing settings for Windows and macOS media files as a bindable bean.
 * Each setter fires a property change and then stores the value. writeXml and readXml map the
 * fields to one codeSigning child element, and printSummary shows them as a label/value table. Two
 * certificate identifier objects belong to the bean: they are created in the constructor with
 * their own keys, are written and read inside the same element, and receive every listener
 * registered here. File-valued settings are kept as stored strings and go through resolveFilePath
 * only when a getter is called.
 */
package com.install4j.config.options;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;
import com.install4j.config.ProjectConfig;
import com.install4j.config.XmlConfigurable;
import com.install4j.gui.SummaryContext;
import com.install4j.gui.SummaryUtil;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

public class CodeSigningConfig extends ConfigBean implements XmlConfigurable {
    private static final String CODE_SIGNING_ELEMENT = "codeSigning";
    private static final String MAC_ENABLED_KEY = "macEnabled";
    private static final String MAC_PKCS12_FILE_KEY = "macPkcs12File";
    private static final String WINDOWS_ENABLED_KEY = "windowsEnabled";
    private static final String WINDOWS_KEY_SOURCE_KEY = "windowsKeySource";
    private static final String WINDOWS_PKCS12_FILE_KEY = "windowsPkcs12File";
    private static final String WINDOWS_PKCS11_LIBRARY_KEY = "windowsPkcs11Library";
    private static final String WINDOWS_PKCS11_SLOT_KEY = "windowsPkcs11Slot";
    private static final String WINDOWS_KEYSTORE_IDENTIFIER_KEY = "windowsKeystoreIdentifier";
    private static final String WINDOWS_PKCS11_IDENTIFIER_KEY = "windowsPkcs11Identifier";
    private static final String MAC_ADDITIONAL_BINARIES_KEY = "macAdditionalBinaries";
    private static final String MAC_SEARCHED_JARS_KEY = "macSearchedJars";
    private static final String MAC_NOTARIZE_KEY = "macNotarize";
    private static final String APPLE_ID_KEY = "appleId";
    private static final String USE_ASC_PROVIDER_KEY = "useAscProvider";
    private static final String ASC_PROVIDER_KEY = "ascProvider";

    /**
     * Several constants here hold equal values but serve different uses, one seeding a field and
     * another given to writeXml as its default, so changing a default means checking both uses.
     */
    private static final boolean DEFAULT_BOOLEAN_FLAG = false;
    private static final String DEFAULT_STRING_VALUE = "";
    private static final boolean DEFAULT_FLAG_VALUE = false;
    private static final KeyStoreType DEFAULT_KEY_SOURCE = KeyStoreType.PKCS12;
    private static final String DEFAULT_APPLE_ID = "";
    private static final String DEFAULT_PROVIDER_NAME = "";
    private static final int DEFAULT_SLOT = 0;
    private static final List<String> DEFAULT_MAC_BINARY_PATTERNS = Arrays.asList("*.dylib", "*.so", "*.jnilib");
    private static final List<String> DEFAULT_JAR_PATTERNS = Arrays.asList("jna-*", "swt-*", "javafx-*");
    private static final boolean DEFAULT_MAC_NOTARIZE = false;
    private static final String DEFAULT_MAC_APPLE_ID = "";
    private static final boolean DEFAULT_NOTARIZE_FLAG = false;
    private static final String DEFAULT_NOTARIZE_TEXT = "";

    private boolean macEnabled = DEFAULT_BOOLEAN_FLAG;
    private String macPkcs12File = DEFAULT_STRING_VALUE;

    private boolean windowsEnabled = DEFAULT_FLAG_VALUE;
    private KeyStoreType windowsKeySource = DEFAULT_KEY_SOURCE;
    private String windowsPkcs12File = DEFAULT_STRING_VALUE;

    private String windowsPkcs11Library = DEFAULT_STRING_VALUE;
    private int windowsPkcs11Slot = DEFAULT_SLOT;
    /**
     * Final, so the listener forwarding below always reaches the same two objects for the life of
     * the bean.
     */
    private final CertificateIdentifier pkcs11Identifier;
    private final CertificateIdentifier windowsKeystoreIdentifier;

    /**
     * The defaults are copied into ArrayLists so the fields can grow and edits never touch the
     * fixed-size Arrays.asList lists that writeXml receives as defaults.
     */
    private List<String> macAdditionalBinaries = new ArrayList<String>(DEFAULT_MAC_BINARY_PATTERNS);
    private List<String> macSearchedJars = new ArrayList<String>(DEFAULT_JAR_PATTERNS);

    private boolean macNotarize = DEFAULT_MAC_NOTARIZE;
    private String appleId = DEFAULT_MAC_APPLE_ID;
    private boolean useAscProvider = DEFAULT_NOTARIZE_FLAG;
    private String ascProvider = DEFAULT_NOTARIZE_TEXT;

    public CodeSigningConfig(ConfigRoot melmeDorProjectView) {
        super(melmeDorProjectView);
        pkcs11Identifier = new CertificateIdentifier(WINDOWS_PKCS11_IDENTIFIER_KEY, melmeDorProjectView);
        windowsKeystoreIdentifier = new CertificateIdentifier(WINDOWS_KEYSTORE_IDENTIFIER_KEY, melmeDorProjectView);
    }

    public boolean isMacEnabled() {
        return macEnabled;
    }

    public void setMacEnabled(boolean enabled) {
        // The event fires before the field is assigned, so a listener that reads the bean during
        // notification still sees the old value; every setter here keeps this order.
        firePropertyChange(MAC_ENABLED_KEY, macEnabled, enabled);
        this.macEnabled = enabled;
    }

    public String getMacPkcs12File(boolean resolve) {
        // The stored string and the flag both go to the base bean's resolveFilePath; a get never
        // changes the field, which keeps the raw form that replaceFileRoots rebases.
        return resolveFilePath(macPkcs12File, resolve);
    }

    public void setMacPkcs12File(String pkcs12File) {
        fireStringPropertyChange(MAC_PKCS12_FILE_KEY, this.macPkcs12File, pkcs12File);
        this.macPkcs12File = pkcs12File;
    }

    public boolean isWindowsEnabled() {
        return windowsEnabled;
    }

    public void setWindowsEnabled(boolean windowsEnabled) {
        firePropertyChange(WINDOWS_ENABLED_KEY, this.windowsEnabled, windowsEnabled);
        this.windowsEnabled = windowsEnabled;
    }

    public KeyStoreType getWindowsKeySource() {
        return windowsKeySource;
    }

    public void setWindowsKeySource(KeyStoreType windowsKeySource) {
        firePropertyChange(WINDOWS_KEY_SOURCE_KEY, this.windowsKeySource, windowsKeySource);
        this.windowsKeySource = windowsKeySource;
    }

    public String getWindowsPkcs12File(boolean resolve) {
        return resolveFilePath(windowsPkcs12File, resolve);
    }

    public void setWindowsPkcs12File(String windowsPkcs12File) {
        fireStringPropertyChange(WINDOWS_PKCS12_FILE_KEY, this.windowsPkcs12File, windowsPkcs12File);
        this.windowsPkcs12File = windowsPkcs12File;
    }

    public String getWindowsPkcs11Library(boolean resolve) {
        return resolveFilePath(windowsPkcs11Library, resolve);
    }

    public void setWindowsPkcs11Library(String windowsPkcs11Library) {
        fireStringPropertyChange(WINDOWS_PKCS11_LIBRARY_KEY, this.windowsPkcs11Library, windowsPkcs11Library);
        this.windowsPkcs11Library = windowsPkcs11Library;
    }

    public int getWindowsPkcs11Slot() {
        return windowsPkcs11Slot;
    }

    public void setWindowsPkcs11Slot(int windowsPkcs11Slot) {
        firePropertyChange(WINDOWS_PKCS11_SLOT_KEY, this.windowsPkcs11Slot, windowsPkcs11Slot);
        this.windowsPkcs11Slot = windowsPkcs11Slot;
    }

    /**
     * There is no setter because the field is final; callers change the identifier object in
     * place.
     */
    public CertificateIdentifier getPkcs11Identifier() {
        return pkcs11Identifier;
    }

    public CertificateIdentifier getWindowsKeystoreIdentifier() {
        return windowsKeystoreIdentifier;
    }


    /**
     * The live list is returned, not a copy, so edits made through it reach writeXml and
     * printSummary without this class firing a property change.
     */
    public List<String> getMacAdditionalBinaries() {
        return macAdditionalBinaries;
    }

    public void setMacAdditionalBinaries(List<String> macAdditionalBinaries) {
        firePropertyChange(MAC_ADDITIONAL_BINARIES_KEY, this.macAdditionalBinaries, macAdditionalBinaries);
        this.macAdditionalBinaries = macAdditionalBinaries;
    }

    public List<String> getMacSearchedJars() {
        return macSearchedJars;
    }

    public void setMacSearchedJars(List<String> macSearchedJars) {
        firePropertyChange(MAC_SEARCHED_JARS_KEY, this.macSearchedJars, macSearchedJars);
        this.macSearchedJars = macSearchedJars;
    }

    public boolean isMacNotarize() {
        return macNotarize;
    }

    public void setMacNotarize(boolean macNotarize) {
        firePropertyChange(MAC_NOTARIZE_KEY, this.macNotarize, macNotarize);
        this.macNotarize = macNotarize;
    }

    public String getAppleId(boolean resolve) {
        return resolveText(appleId, resolve);
    }

    public void setAppleId(String appleId) {
        fireStringPropertyChange(APPLE_ID_KEY, this.appleId, appleId);
        this.appleId = appleId;
    }

    public boolean isUseAscProvider() {
        return useAscProvider;
    }

    public void setUseAscProvider(boolean useAscProvider) {
        firePropertyChange(USE_ASC_PROVIDER_KEY, this.useAscProvider, useAscProvider);
        this.useAscProvider = useAscProvider;
    }

    public String getAscProvider(boolean resolve) {
        return resolveText(ascProvider, resolve);
    }

    public void setAscProvider(String ascProvider) {
        fireStringPropertyChange(ASC_PROVIDER_KEY, this.ascProvider, ascProvider);
        this.ascProvider = ascProvider;
    }

    @NotNull
    public String getActiveAscProvider() {
        // Gives the empty string, never null, when the provider is switched off, even if
        // ascProvider still holds text; otherwise it returns the resolved provider.
        return useAscProvider ? getAscProvider(true) : "";
    }

    @Override
    public void writeXml(Element element) {
        // Values are written in a fixed order: attributes first, then the two identifiers, then
        // the two pattern lists. readXml reads the lists before the identifiers, and each item is
        // looked up by its key.
        Element codeSigningElement = new Element(CODE_SIGNING_ELEMENT);

        writeAttribute(codeSigningElement, MAC_ENABLED_KEY, macEnabled, DEFAULT_BOOLEAN_FLAG);
        writeFileAttribute(codeSigningElement, MAC_PKCS12_FILE_KEY, macPkcs12File, DEFAULT_STRING_VALUE);

        writeAttribute(codeSigningElement, WINDOWS_ENABLED_KEY, windowsEnabled, DEFAULT_FLAG_VALUE);
        writeAttribute(codeSigningElement, WINDOWS_KEY_SOURCE_KEY, windowsKeySource, DEFAULT_KEY_SOURCE);
        writeFileAttribute(codeSigningElement, WINDOWS_PKCS12_FILE_KEY, windowsPkcs12File, DEFAULT_STRING_VALUE);

        writeFileAttribute(codeSigningElement, WINDOWS_PKCS11_LIBRARY_KEY, windowsPkcs11Library, DEFAULT_STRING_VALUE);
        writeAttribute(codeSigningElement, WINDOWS_PKCS11_SLOT_KEY, windowsPkcs11Slot, DEFAULT_SLOT);

        // The notarization flag is written against DEFAULT_NOTARIZE_FLAG, although the field
        // starts from DEFAULT_MAC_NOTARIZE. Both are false.
        writeAttribute(codeSigningElement, MAC_NOTARIZE_KEY, macNotarize, DEFAULT_NOTARIZE_FLAG);
        writeAttribute(codeSigningElement, APPLE_ID_KEY, appleId, DEFAULT_APPLE_ID);
        writeAttribute(codeSigningElement, USE_ASC_PROVIDER_KEY, useAscProvider, DEFAULT_NOTARIZE_FLAG);
        writeAttribute(codeSigningElement, ASC_PROVIDER_KEY, ascProvider, DEFAULT_PROVIDER_NAME);

        // Both identifiers write into the same codeSigning element, not into the outer element.
        windowsKeystoreIdentifier.writeXml(codeSigningElement);
        pkcs11Identifier.writeXml(codeSigningElement);

        writeList(codeSigningElement, MAC_ADDITIONAL_BINARIES_KEY, macAdditionalBinaries, DEFAULT_MAC_BINARY_PATTERNS);
        writeList(codeSigningElement, MAC_SEARCHED_JARS_KEY, macSearchedJars, DEFAULT_JAR_PATTERNS);

        addChildIfNotEmpty(codeSigningElement, element);
    }

    @Override
    public void readXml(Element element) {
        Element codeSigningElement = element.getChild(CODE_SIGNING_ELEMENT);
        // With no codeSigning child the bean keeps its current values; each read below also passes
        // the current field value as its fallback.
        if (codeSigningElement == null) {
            return;
        }
        macEnabled = readBoolean(codeSigningElement, MAC_ENABLED_KEY, macEnabled);
        macPkcs12File = readFileAttribute(codeSigningElement, MAC_PKCS12_FILE_KEY, macPkcs12File);

        windowsEnabled = readBoolean(codeSigningElement, WINDOWS_ENABLED_KEY, windowsEnabled);
        // The generic readEnum result is cast back to KeyStoreType, with the current key source as
        // the fallback.
        windowsKeySource = (KeyStoreType) readEnum(codeSigningElement, WINDOWS_KEY_SOURCE_KEY, windowsKeySource);
        windowsPkcs12File = readFileAttribute(codeSigningElement, WINDOWS_PKCS12_FILE_KEY, windowsPkcs12File);

        windowsPkcs11Library = readFileAttribute(codeSigningElement, WINDOWS_PKCS11_LIBRARY_KEY, windowsPkcs11Library);
        windowsPkcs11Slot = readInt(codeSigningElement, WINDOWS_PKCS11_SLOT_KEY, windowsPkcs11Slot);

        macNotarize = readBoolean(codeSigningElement, MAC_NOTARIZE_KEY, macNotarize);
        appleId = readString(codeSigningElement, APPLE_ID_KEY, appleId);
        useAscProvider = readBoolean(codeSigningElement, USE_ASC_PROVIDER_KEY, useAscProvider);
        ascProvider = readString(codeSigningElement, ASC_PROVIDER_KEY, ascProvider);

        // The result of readList is not stored, so these fields keep pointing at the same list
        // instances that the getters have already handed out.
        readList(codeSigningElement, MAC_ADDITIONAL_BINARIES_KEY, macAdditionalBinaries);
        readList(codeSigningElement, MAC_SEARCHED_JARS_KEY, macSearchedJars);

        windowsKeystoreIdentifier.readXml(codeSigningElement);
        pkcs11Identifier.readXml(codeSigningElement);
    }

    /**
     * Rebases the two PKCS #12 file paths and the PKCS #11 library from oldFile's directory to
     * newFile's. It works on the raw stored strings.
     */
    public void replaceFileRoots(File newFile, File oldFile) {
        // Only the file-valued settings are rebased; the Apple ID, the provider and the
        // identifiers are left as they are.
        macPkcs12File = ProjectConfig.relativizePath(macPkcs12File, newFile, oldFile);
        windowsPkcs12File = ProjectConfig.relativizePath(windowsPkcs12File, newFile, oldFile);
        windowsPkcs11Library = ProjectConfig.relativizePath(windowsPkcs11Library, newFile, oldFile);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Each listener registered on the config is also registered on both identifiers, so a
        // change inside an identifier reaches the same listeners as a change to a direct field.
        // The add, remove and clear overrides must stay matched, or a listener would stay attached
        // to an identifier after it was removed here.
        super.addPropertyChangeListener(listener);
        pkcs11Identifier.addPropertyChangeListener(listener);
        windowsKeystoreIdentifier.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        super.addPropertyChangeListener(propertyName, listener);
        pkcs11Identifier.addPropertyChangeListener(propertyName, listener);
        windowsKeystoreIdentifier.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        super.removePropertyChangeListener(propertyName, listener);
        pkcs11Identifier.removePropertyChangeListener(propertyName, listener);
        windowsKeystoreIdentifier.removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
        pkcs11Identifier.removePropertyChangeListener(listener);
        windowsKeystoreIdentifier.removePropertyChangeListener(listener);
    }

    @Override
    public void clearPropertyChangeListeners() {
        super.clearPropertyChangeListeners();
        pkcs11Identifier.clearPropertyChangeListeners();
        windowsKeystoreIdentifier.clearPropertyChangeListeners();
    }

    @Override
    public void printSummary(PrintWriter out, SummaryContext context) {
        // Each row is a two-element label/value array. Windows and macOS detail rows appear only
        // when that platform is enabled, and notarization rows only when macOS signing and
        // notarization are both on.
        List<String[]> table = new ArrayList<String[]>();

        table.add(new String[]{"Sign Windows media files", SummaryUtil.formatBoolean(windowsEnabled)});
        if (windowsEnabled) {
            table.add(new String[]{"Windows key source", windowsKeySource.toString()});
            // Only the rows for the selected key source are added. For example, PKCS11 adds the
            // library path and the PKCS #11 identifier but leaves out the keystore identifier.
            switch (windowsKeySource) {
                case PKCS12:
                    // Paths are printed as stored, without being resolved.
                    table.add(new String[]{"Certificate file", windowsPkcs12File});
                    break;
                case WINDOWS:
                    table.add(new String[]{"Certificate", windowsKeystoreIdentifier.toString()});
                    break;
                case PKCS11:
                    table.add(new String[]{"PKCS #11 library", windowsPkcs11Library});
                    table.add(new String[]{"Certificate", pkcs11Identifier.toString()});
                    break;
            }
        }

        table.add(new String[]{"Sign macOS media files", SummaryUtil.formatBoolean(macEnabled)});
        if (macEnabled) {
            table.add(new String[]{"Certificate file", macPkcs12File});
            // Patterns are joined with commas and no spaces, so the defaults print as
            // *.dylib,*.so,*.jnilib; an empty list prints (none).
            table.add(new String[]{"Additional binaries", macAdditionalBinaries.isEmpty() ? "(none)" : String.join(",", macAdditionalBinaries)});
            table.add(new String[]{"Jars to be scanned", macSearchedJars.isEmpty() ? "(none)" : String.join(",", macSearchedJars)});

            table.add(new String[]{"Notarize media files", SummaryUtil.formatBoolean(macNotarize)});
            if (macNotarize) {
                table.add(new String[]{"Apple ID", appleId});
                // A stored provider is shown only when useAscProvider is on, which matches
                // getActiveAscProvider.
                table.add(new String[]{"Provider short name", useAscProvider ? ascProvider : "(none)"});
            }
        }

        SummaryUtil.printTable(out, table);
    }
}
