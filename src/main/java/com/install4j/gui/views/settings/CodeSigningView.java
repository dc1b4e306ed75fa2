/*
 * Builds and drives the settings step for signing Windows and macOS media files. createComponents
 * makes the widgets, layoutComponents places them in a Windows panel and a macOS panel, and
 * addListeners reports edits. loadSettings copies the project's CodeSigningConfig into the
 * widgets, and saveSettings copies them back with text trimmed. validateSettings then checks the
 * stored config rather than the widgets and points the user at the first missing value.
 * Certificate and pattern choices bypass saveSettings: their dialogs write straight into config
 * objects, and the read-only fields are then redrawn from the config.
 */
package com.install4j.gui.views.settings;

import com.welneria.internal.gui.ButtonFactory;
import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.EnumRadioButtonGroup;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.LayoutUnits;
import com.welneria.internal.gui.PopupMenuButton;
import com.welneria.internal.gui.DialogOption;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.util.StringUtil;
import com.melmedor.errors.LauncherException;
import com.install4j.api.Util;
import com.install4j.launcher.Platform;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.config.options.CertificateIdentifier;
import com.install4j.config.options.CodeSigningConfig;
import com.install4j.config.options.KeyStoreType;
import com.install4j.config.VariableResolver;
import com.install4j.signing.KeystoreException;
import com.install4j.signing.Pkcs11Keystore;
import com.install4j.keystore.certificates.CertificateInfo;
import com.install4j.DialogUtil;
import com.install4j.gui.views.settings.dialogs.CertificateSelection;
import com.install4j.gui.views.settings.dialogs.ConfigureCertificateDialog;
import com.install4j.gui.views.settings.dialogs.PatternChooser;
import com.install4j.gui.views.components.ValueKeyListener;
import com.install4j.gui.views.WelcomeView;
import com.install4j.gui.views.SettingsStepView;
import com.install4j.signing.WindowsKeystore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Nullable;

public class CodeSigningView extends SettingsStepView {
    public static final String CONCEPT_CODE_SIGNING = "install4j.concepts.codeSigning";

    public static final String TITLE = "Code Signing";
    public static final String SIGN_MACOS = "signMacos";
    public static final String MACOS_PKCS12 = "macosPkcs12";
    public static final String MACOS_BINARIES = "macosBinaries";
    public static final String MACOS_JARS = "macosJars";
    public static final String MACOS_NOTARIZE = "macosNotarize";
    public static final String APPLE_ID = "appleId";
    public static final String USE_ASK_PROVIDER = "useAskProvider";
    public static final String ASK_PROVIDER = "askProvider";
    public static final String SIGN_WINDOWS = "signWindows";
    public static final String WINDOWS_PKCS12 = "windowsPkcs12";
    public static final String WINDOWS_CERTIFICATE = "windowsCertificate";
    public static final String PKCS11_LIBRARY = "pkcs11Library";
    public static final String PKCS11_CERTIFICATE = "pkcs11Certificate";
    public static final String SLOT_SPINNER = "slotSpinner";
    /**
     * Suffix appended to a text field's name to name its browse button; for example
     * "windowsPkcs12" gives "windowsPkcs12ChooserButton".
     */
    public static final String CHOOSER_BUTTON = "ChooserButton";
    /**
     * Offered by both PKCS #12 file choosers, the Windows one and the macOS one.
     */
    public static final String[] PKCS12_EXTENSIONS = {"p12", "pfx"};
    public static final String PKCS12_DESCRIPTION = "PKCS #12 files";
    @Nullable
    public static final String[] NATIVE_LIBRARY_EXTENSIONS = getNativeLibraryExtensions();
    public static final String NATIVE_LIBRARIES_DESCRIPTION = "Native libraries";
    private JCheckBox macosSignCheckBox;
    private JTextField macosPkcs12Field;
    private JCheckBox windowsSignCheckBox;
    private EnumRadioButtonGroup<KeyStoreType> signingTypeGroup;
    private JTextField windowsPkcs12Field;
    private JTextField windowsCertificateField;
    private JTextField pkcs11LibraryField;
    private JSpinner slotSpinner;
    private JTextField pkcs11CertificateField;
    private JTextField macosBinariesField;
    private JTextField macosJarsField;
    private JCheckBox macosNotarizeCheckBox;
    private JTextField appleIdField;
    private JCheckBox useAskProviderCheckBox;
    private JTextField askProviderField;
    /**
     * Created on the first pattern chooser click and then shared by both macOS pattern fields.
     */
    private PatternChooser patternChooser;

    @Nullable
    private static String[] getNativeLibraryExtensions() {
        if (Util.isWindows()) {
            return new String[]{".dll"};
        } else if (Util.isMacOS()) {
            return new String[]{".dylib", ".so"};
        } else {
            return null;
        }
    }

    /**
     * Reads the current list from the config each time a chooser opens, so the dialog always
     * starts from the stored patterns.
     */
    private interface PatternListSupplier {
        List<String> getPatterns();
    }

    /**
     * Receives the edited list only when the pattern chooser returns a non-null result.
     */
    private interface PatternListSetter {
        void setPatterns(List<String> patterns);
    }

    /**
     * Fetches the identifier at click time, so menu actions mutate the identifier object of the
     * project that is currently open.
     */
    private interface CertificateIdentifierSupplier {
        CertificateIdentifier getIdentifier();
    }

    public CodeSigningView(WelcomeView view) {
        super(view);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you can configure code signing for Windows and macOS. Code signing options apply to all configured media files.";
    }

    @Override
    public void loadSettings(boolean firstTime) {
        super.loadSettings(firstTime);
        CodeSigningConfig config = getSigningConfig();
        windowsSignCheckBox.setSelected(config.isWindowsEnabled());
        signingTypeGroup.setSelected(config.getWindowsKeySource());
        windowsPkcs12Field.setText(config.getWindowsPkcs12File(false));
        pkcs11LibraryField.setText(config.getWindowsPkcs11Library(false));
        // The read-only certificate fields are derived from the stored identifiers instead of
        // being loaded as text, because the user cannot type into them.
        refreshWindowsCertificateField();
        refreshPkcs11CertificateField();
        // The Windows keystore option is shown on Windows hosts, and elsewhere only when the
        // project already selects it, so an existing choice is never hidden; the panel's hidemode
        // 3 removes the space of a hidden button.
        signingTypeGroup.getButton(KeyStoreType.WINDOWS).setVisible(Util.isWindows() || signingTypeGroup.isSelected(KeyStoreType.WINDOWS));
        macosSignCheckBox.setSelected(config.isMacEnabled());
        macosPkcs12Field.setText(config.getMacPkcs12File(false));
        // The pattern fields are read-only summaries that are redrawn from the config lists.
        refreshBinaryPatterns();
        refreshJarPatterns();
        macosNotarizeCheckBox.setSelected(config.isMacNotarize());
        appleIdField.setText(config.getAppleId(false));
        useAskProviderCheckBox.setSelected(config.isUseAscProvider());
        askProviderField.setText(config.getAscProvider(false));
        // Last, because a changed slot saves all widgets: they must hold this project's values.
        slotSpinner.setValue(config.getWindowsPkcs11Slot());
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        // Only editable widgets and toggles are written back here; certificate identifiers and
        // pattern lists are left alone because their dialogs already changed the config directly.
        CodeSigningConfig config = getSigningConfig();
        config.setWindowsEnabled(windowsSignCheckBox.isSelected());
        config.setWindowsKeySource(signingTypeGroup.getSelected());
        // Trimming makes a whitespace-only entry count as empty, which validateSettings then
        // reports as missing.
        config.setWindowsPkcs12File(windowsPkcs12Field.getText().trim());
        config.setWindowsPkcs11Library(pkcs11LibraryField.getText().trim());
        // The cast holds because the spinner uses an integer SpinnerNumberModel.
        config.setWindowsPkcs11Slot((Integer) slotSpinner.getValue());
        config.setMacEnabled(macosSignCheckBox.isSelected());
        config.setMacPkcs12File(macosPkcs12Field.getText().trim());
        config.setMacNotarize(macosNotarizeCheckBox.isSelected());
        config.setAppleId(appleIdField.getText().trim());
        config.setUseAscProvider(useAskProviderCheckBox.isSelected());
        config.setAscProvider(askProviderField.getText().trim());
    }

    @Override
    public boolean validateSettings() {
        // The checks run on the stored config in a fixed order, macOS first, and stop at the first
        // gap found. For example, with macOS signing on and both the PKCS12 path and the Apple ID
        // empty, only the PKCS12 error is shown.
        CodeSigningConfig config = getSigningConfig();
        if (config.isMacEnabled() && config.getMacPkcs12File(false).isEmpty()) {
            showError("Please choose the macOS PKCS12 file first.",
                macosPkcs12Field);
            return false;
        }
        // The provider name and the Apple ID are required only when the checkboxes that enable
        // them are selected.
        if (config.isMacEnabled() && config.isUseAscProvider() && config.getAscProvider(false).isEmpty()) {
            showError("Please enter the provider short name.",
                askProviderField);
            return false;
        }
        if (config.isMacEnabled() && config.isMacNotarize() && config.getAppleId(false).isEmpty()) {
            showError("Please enter the Apple ID.",
                appleIdField);
            return false;
        }
        if (config.isWindowsEnabled()) {
            // Only the selected Windows key source is checked; the settings of the other sources
            // may stay empty.
            switch (config.getWindowsKeySource()) {
                case PKCS12:
                    if (config.getWindowsPkcs12File(false).isEmpty()) {
                        showError("Please choose the Windows PKCS12 file first.",
                            windowsPkcs12Field);
                        return false;
                    }
                    break;
                case WINDOWS:
                    if (config.getWindowsKeystoreIdentifier().getSubject(false).isEmpty()) {
                        showError("Please choose a certificate first.",
                            (JComponent) windowsCertificateField.getClientProperty(CHOOSER_BUTTON_PROPERTY));
                        return false;
                    }
                    break;
                case PKCS11:
                    // The library is checked before the certificate, because the certificates of a
                    // PKCS #11 keystore are listed through that library.
                    if (config.getWindowsPkcs11Library(false).isEmpty()) {
                        showError("Please choose a PKCS #11 library first.",
                            pkcs11LibraryField);
                        return false;
                    }
                    if (config.getPkcs11Identifier().getSubject(false).isEmpty()) {
                        showError("Please choose a certificate first.",
                            (JComponent) pkcs11CertificateField.getClientProperty(CHOOSER_BUTTON_PROPERTY));
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    private CodeSigningConfig getSigningConfig() {
        // Fetched on every call rather than cached, so the view always follows the project that is
        // open in the main window.
        return getMainWindow().getProject().getBuildSettings().getCodeSigningConfig();
    }

    @Override
    public String getHelpId() {
        return CONCEPT_CODE_SIGNING;
    }

    @Override
    protected boolean isStepOptional() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        windowsSignCheckBox = new JCheckBox("Sign Windows media files");
        windowsSignCheckBox.setName(SIGN_WINDOWS);
        // Creates one radio button for each KeyStoreType value; the whole group is disabled while
        // the Windows signing checkbox is off.
        signingTypeGroup = new EnumRadioButtonGroup<>(KeyStoreType.values());
        signingTypeGroup.setEnabledBy(windowsSignCheckBox);
        windowsPkcs12Field = createEditableField(WINDOWS_PKCS12);
        pkcs11LibraryField = createEditableField(PKCS11_LIBRARY);
        windowsCertificateField = createReadOnlyField(WINDOWS_CERTIFICATE);
        pkcs11CertificateField = createReadOnlyField(PKCS11_CERTIFICATE);
        // The slot index ranges from 0 to 99 in steps of 1 and starts at 0.
        slotSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
        ((JSpinner.DefaultEditor) slotSpinner.getEditor()).getTextField().setColumns(2);
        slotSpinner.setName(SLOT_SPINNER);

        macosSignCheckBox = new JCheckBox("Sign macOS media files");
        macosSignCheckBox.setName(SIGN_MACOS);
        macosPkcs12Field = createEditableField(MACOS_PKCS12);
        // The pattern and certificate fields are read-only and change only through their chooser
        // dialogs.
        macosBinariesField = createReadOnlyField(MACOS_BINARIES);
        macosJarsField = createReadOnlyField(MACOS_JARS);
        macosNotarizeCheckBox = new JCheckBox("Notarize with Apple ID:");
        macosNotarizeCheckBox.setName(MACOS_NOTARIZE);
        appleIdField = createEditableField(APPLE_ID);
        useAskProviderCheckBox = new JCheckBox("Provider short name");
        useAskProviderCheckBox.setName(USE_ASK_PROVIDER);
        askProviderField = createEditableField(ASK_PROVIDER);
    }

    private JTextField createEditableField(String name) {
        // addLabeledField wraps editable fields with wrapTextField and places read-only fields
        // directly next to their browse button.
        JTextField field = new com.welneria.internal.gui.text.PlainTextField();
        field.setName(name);
        return field;
    }

    private JTextField createReadOnlyField(String name) {
        JTextField field = new JTextField();
        field.setName(name);
        // Besides blocking typing, this flag changes the layout, because addLabeledField uses
        // isEditable to decide whether to wrap the field.
        field.setEditable(false);
        return field;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setupPanelLayout();

        add(createWindowsPanel());
        add(createMacPanel());
    }

    private JPanel createWindowsPanel() {
        JPanel windowsPanel = createTitledPanel("Windows");
        // A two-column grid with automatic wrapping; hidemode 3 lets a hidden Windows keystore
        // button take no space.
        windowsPanel.setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));

        windowsPanel.add(new TextLabel("In order to sign Windows executables, you need a Microsoft Authenticode code signing certificate together with its private key."), "spanx, growx");

        windowsPanel.add(windowsSignCheckBox, "spanx, newline para");

        // Fields are indented further than the radio buttons, which use GAP alone, so each field
        // sits beneath its own option.
        int signingTypeGapLeft = LayoutUnits.GAP + LayoutUnits.EXTRA_INDENT;

        JRadioButton pkcs12Button = signingTypeGroup.getButton(KeyStoreType.PKCS12);
        windowsPanel.add(pkcs12Button, "spanx, newline unrel, gapleft " + LayoutUnits.GAP);
        // The field, label and button are bound to the PKCS12 radio button, so they are enabled
        // only while that key source is selected.
        addFileChooserField(
            "PKCS #12 file",
            windowsPkcs12Field, pkcs12Button,
            windowsPanel,
            signingTypeGapLeft,
            PKCS12_EXTENSIONS,
            PKCS12_DESCRIPTION,
            "A PKCS #12 file is a keystore in text file format. For code signing, it must contain a certificate as well as the private key.",
            false
        );

        JRadioButton windowsButton = signingTypeGroup.getButton(KeyStoreType.WINDOWS);
        windowsPanel.add(windowsButton, "spanx, newline unrel, gapleft " + LayoutUnits.GAP);
        // The supplier lambda re-reads the identifier from the config each time a menu item is
        // used.
        addCertificateField(
            "Certificate",
            windowsCertificateField,
            () -> getSigningConfig().getWindowsKeystoreIdentifier(),
            windowsButton,
            windowsPanel,
            signingTypeGapLeft,
            "The certificate chooser shows all personal certificates in the Windows keystore. Double-click on certificate files in the Windows explorer to import them into the Windows keystore. By typing \"certmgr.msc\" in the start menu, you can open the Windows certificate manager.",
            listener -> showWindowsCertificates()
        );

        JRadioButton pkcs11Button = signingTypeGroup.getButton(KeyStoreType.PKCS11);
        windowsPanel.add(pkcs11Button, "spanx, newline unrel, gapleft " + LayoutUnits.GAP);
        // split is true here so that the slot label and spinner continue the library row. A null
        // help text means the field gets no help panel of its own; the HSM help is attached to the
        // spinner instead.
        addFileChooserField(
            "PKCS #11 library",
            pkcs11LibraryField, pkcs11Button,
            windowsPanel,
            signingTypeGapLeft,
            NATIVE_LIBRARY_EXTENSIONS,
            NATIVE_LIBRARIES_DESCRIPTION,
            null,
            true
        );
        windowsPanel.add(ComponentLayout.bindEnabled(new JLabel("Slot index:"), pkcs11Button));
        HelpTextPanel.addWithHelp(
            ComponentLayout.bindEnabled(slotSpinner, pkcs11Button),
            "|wrap",
            windowsPanel,
            "A hardware security module (HSM) is accessible through its native driver library. Select the library that was delivered together with your HSM." +
                "<p>If a single driver is used to access multiple HSMs, you can select the HSM by changing the slot index. The default slot index is 0, this is the correct setting if you only have one HSM."
        );
        addCertificateField(
            "Certificate",
            pkcs11CertificateField,
            () -> getSigningConfig().getPkcs11Identifier(),
            pkcs11Button,
            windowsPanel,
            signingTypeGapLeft,
            "Each hardware security module (HSM) can store multiple certificates. When you extend the validity of a certificate, a new certificate will typically be added to the same HSM.",
            listener -> showPkcs11Certificates()
        );

        return windowsPanel;
    }

    private void showWindowsCertificates() {
        // The Windows keystore can only be read on a Windows host; on any other host a warning is
        // shown instead.
        if (Util.isWindows()) {
            try {
                chooseCertificate(getSigningConfig().getWindowsKeystoreIdentifier(),
                    windowsCertificateField,
                    "Code-signing certificates in the Windows keystore:",
                    new WindowsKeystore("", "").getCertificates()
                );
            } catch (KeystoreException e) {
                e.printStackTrace();
            }
        } else {
            DialogUtil.showMessage(
                this,
                "Only supported on Windows",
                "Certificates from the Windows keystore can only be selected and used on Windows machines.\n" +
                    "For cross-platform compilation, the Windows keystore option cannot be used.",
                JOptionPane.WARNING_MESSAGE
            );
        }
    }

    private void showPkcs11Certificates() {
        final CodeSigningConfig codeSigningConfig = getSigningConfig();
        // The path is trimmed, so a whitespace-only library counts as missing, and focus then
        // moves to the library field.
        String library = codeSigningConfig.getWindowsPkcs11Library(true).trim();
        if (!library.isEmpty()) {
            try {
                // The slot comes from the config, not the spinner; this works because the
                // spinner's change listener saves on every change.
                Pkcs11Keystore keystore = new Pkcs11Keystore(null, new File(library), codeSigningConfig.getWindowsPkcs11Slot(), "", "");
                // The keystore is unlocked before its certificates are listed. A LauncherException
                // that reports isCanceled means the user dismissed the prompt, so it is dropped
                // without an error dialog.
                MediaFileBuilder.unlockCertificate(Platform.WINDOWS, keystore);
                chooseCertificate(getSigningConfig().getPkcs11Identifier(),
                    pkcs11CertificateField,
                    "Certificates in the PKCS #11 keystore:",
                    keystore.getCertificates()
                );
            } catch (KeystoreException e) {
                showKeystoreError(e);
            } catch (LauncherException e) {
                if (!e.isCanceled()) {
                    showKeystoreError(e);
                }
            }
        } else {
            pkcs11LibraryField.requestFocus();
            DialogUtil.showMessage(
                this,
                "The PKCS #11 library has to be configured first.",
                null,
                JOptionPane.WARNING_MESSAGE
            );
        }
    }

    private void showKeystoreError(Throwable throwable) {
        // Walk to the root cause, stopping if the cause chain loops
        Set<Throwable> throwables = Collections.newSetFromMap(new IdentityHashMap<>());
        // Example: if A is caused by B and B by A, the loop adds A, moves to B, adds B, moves back
        // to A, fails to add A again and stops at A. Without a loop it stops at the throwable
        // whose cause is null.
        while (throwables.add(throwable) && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        throwable.printStackTrace();
        // String.valueOf turns a null message into the text "null".
        StringBuilder message = new StringBuilder(String.valueOf(throwable.getMessage()));
        // Include stack frames up to and including the first one outside of sun.* packages
        for (StackTraceElement element : throwable.getStackTrace()) {
            message.append("\n");
            message.append(element.toString());
            String className = element.getClassName();
            if (!className.startsWith("sun.")) {
                break;
            }
        }
        DialogUtil.showMessage(
            this,
            "Error",
            "(?raw)An error occurred while accessing the hardware security module.\n\n" +
                "The error message is: " + message,
            JOptionPane.ERROR_MESSAGE
        );
    }

    private void chooseCertificate(CertificateIdentifier certificate, JTextField textField, String title, List<CertificateInfo> certificates) {
        CertificateKeystoreDialog dialog = new CertificateKeystoreDialog(getMainWindow(), CertificateSelection.fromCertificates(certificates), "Select a Certificate", title);
        dialog.setVisible(true);
        // When the dialog closes without being canceled, the selected certificate is copied into
        // the identifier and the field is redrawn.
        if (!dialog.isCanceled()) {
            // setFrom writes into the config's own identifier object, so no saveSettings call is
            // needed.
            certificate.setFrom(dialog.getSelectedValue().getCertificate());
            displayCertificate(textField, certificate);
        }
    }

    private void refreshWindowsCertificateField() {
        displayCertificate(windowsCertificateField, getSigningConfig().getWindowsKeystoreIdentifier());
    }

    private void refreshPkcs11CertificateField() {
        displayCertificate(pkcs11CertificateField, getSigningConfig().getPkcs11Identifier());
    }

    private void displayCertificate(JTextField textField, CertificateIdentifier identifier) {
        StringBuilder certificateDisplay = new StringBuilder();
        // An empty subject leaves the field blank; validateSettings treats that same empty subject
        // as "no certificate".
        String subject = identifier.getSubject(false);
        if (!subject.isEmpty()) {
            // Example: subject CN=Foo, issuer CN=CA and serial 01 display as Subject="CN=Foo",
            // Issuer="CN=CA", Serial="01"; the Serial part is left out when the serial is empty.
            certificateDisplay.append("Subject=\"").append(subject).append("\"");
            certificateDisplay.append(", Issuer=\"").append(identifier.getIssuer(false)).append("\"");
            String serial = identifier.getSerialNumber(false);
            if (!serial.isEmpty()) {
                certificateDisplay.append(", Serial=\"").append(serial).append("\"");
            }
        }
        textField.setText(certificateDisplay.toString());
    }

    private JPanel createMacPanel() {
        JPanel macPanel = createTitledPanel("macOS");
        macPanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));

        macPanel.add(new TextLabel("In order to sign macOS application bundles, you need a \"Developer ID Application\" code signing certificate from Apple together with its private key."), "spanx, growx, wrap para");

        macPanel.add(macosSignCheckBox, "spanx, wrap unrel");
        // The empty help string still yields a help panel, holding only the home-directory
        // description added by addFileChooserField.
        addFileChooserField("PKCS #12 file", macosPkcs12Field, macosSignCheckBox, macPanel, LayoutUnits.GAP, PKCS12_EXTENSIONS, PKCS12_DESCRIPTION, "", false);

        addPatternField(
            "Additional binaries to be signed",
            macosBinariesField,
            () -> getSigningConfig().getMacAdditionalBinaries(),
            codePaths -> {
                getSigningConfig().setMacAdditionalBinaries(codePaths);
                refreshBinaryPatterns();
            },
            macosSignCheckBox,
            macPanel,
            LayoutUnits.GAP,
            "If you plan to notarize media files, all native binaries in the distribution tree have to be signed, including binaries in JAR files." +
                " Binaries are identified with patterns that can contain the wildcards * and ?.<p>All files in the distribution tree are compared to these pattern." +
                " If a file matches one of the name patterns, install4j will try to determine if it is really a <a href=\"https://en.wikipedia.org/wiki/Mach-O\">MACH-O binary</a>" +
                "  and then sign it.",
            false
        );
        addPatternField(
            "JAR files to be scanned for binaries",
            macosJarsField,
            () -> getSigningConfig().getMacSearchedJars(),
            codePaths -> {
                getSigningConfig().setMacSearchedJars(codePaths);
                refreshJarPatterns();
            },
            macosSignCheckBox,
            macPanel,
            LayoutUnits.GAP,
            "The notarization process looks into JAR files and fails if they contain unsigned binaries." +
                "<p>install4j will inspect all JAR files that match a configured name pattern and scan their contents for binaries with the binary name patterns configured above.",
            false
        );
        // The enablement chain runs like this: Notarize depends on Sign, the Apple ID field on
        // Notarize, the provider checkbox on Notarize, and the provider field on the provider
        // checkbox.
        macPanel.add(ComponentLayout.bindEnabled(macosNotarizeCheckBox, macosSignCheckBox), "gapleft " + LayoutUnits.GAP);
        JComponent appleIdPanel = wrapTextField(ComponentLayout.bindEnabled(appleIdField, macosNotarizeCheckBox));
        HelpTextPanel.addWithHelp(
            appleIdPanel,
            "growx",
            macPanel,
            "During notarization, the generated media files are uploaded to Apple, checked for compliance and added to Apple's database of authorized media files. A certificate for offline use is returned and stapled to the media file." +
                "<p>Note that <b>notarization can only performed when building on macOS</b>, because Xcode command line tools are required to perform the upload." +
                "<p>See the <a href=\"" + CONCEPT_CODE_SIGNING + "\">the documentation on code signing</a> for more information."
        );
        // The double gap indents the provider option one level deeper, beneath the notarization
        // option.
        macPanel.add(ComponentLayout.bindEnabled(useAskProviderCheckBox, macosNotarizeCheckBox), "gapleft 2*" + LayoutUnits.GAP);
        JComponent askPanel = wrapTextField(ComponentLayout.bindEnabled(askProviderField, useAskProviderCheckBox));
        HelpTextPanel.addWithHelp(
            askPanel,
            "growx",
            macPanel,
            "If your credentials are associated with multiple teams, you can specify the short name of the appropriate team for the notarization call." +
                "<p>This corresponds to the <tt>--asc-provider</tt> flag of the <tt>altool</tt> command line executable."
        );

        return macPanel;
    }

    private void refreshBinaryPatterns() {
        displayPatterns(getSigningConfig().getMacAdditionalBinaries(), macosBinariesField);
    }

    private void refreshJarPatterns() {
        displayPatterns(getSigningConfig().getMacSearchedJars(), macosJarsField);
    }

    private void displayPatterns(List<String> codePaths, JTextField field) {
        StringBuilder binariesTextBuilder = new StringBuilder();
        // An empty list shows a placeholder instead of a blank field.
        if (codePaths.size() == 0) {
            binariesTextBuilder.append("[no patterns defined]");
        } else {
            // Joins the patterns with "; ", so ["*.dylib", "*.jnilib"] becomes "*.dylib;
            // *.jnilib".
            for (String codePath : codePaths) {
                if (binariesTextBuilder.length() > 0) {
                    binariesTextBuilder.append("; ");
                }
                binariesTextBuilder.append(codePath);
            }
        }
        field.setText(binariesTextBuilder.toString());
    }

    private void addPatternField(String label, JTextField textField, PatternListSupplier supplier, PatternListSetter callback, JToggleButton checkBoxOrRadioButton, JPanel panel, int gap, @Language("HTML") String helpText, boolean split) {
        addButtonField(label, textField, checkBoxOrRadioButton, panel, gap, helpText, listener -> {
            if (patternChooser == null) {
                patternChooser = new PatternChooser(getMainWindow());
            }
            // The label is turned into title case for the dialog title. A null result leaves the
            // config unchanged.
            List<String> patterns = patternChooser.choosePatterns(supplier.getPatterns(), StringUtil.toTitle(label));
            if (patterns != null) {
                callback.setPatterns(patterns);
            }
        }, split);
    }

    private void addFileChooserField(String label, JTextField textField, JToggleButton checkBoxOrRadioButton, JPanel panel, int gap, String[] extensions, String description, @Nullable @Language("HTML") String helpText, boolean split) {
        // Help text is built as follows: null stays null, so there is no help panel; "" becomes
        // just the home-directory description; any other text is followed by "<p>" and that
        // description.
        addButtonField(label, textField, checkBoxOrRadioButton, panel, gap, helpText != null ? helpText + (helpText.isEmpty() ? "" : "<p>") + VariableResolver.HOME_DIRECTORY_DESCRIPTION : null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The chooser opens in the main window's last directory, and that directory is
                // updated after a file is picked.
                File file = ButtonFactory.chooseFile(getMainWindow(), getMainWindow().getLastDirectory(), "Choose " + label, extensions, description);
                if (file != null) {
                    textField.setText(file.toString());
                    getMainWindow().setLastDirectory(file);
                    // saveSettings pushes every widget into the config at once, so the chosen path
                    // is stored without waiting for a focus change.
                    saveSettings();
                }
            }
        }, split);
    }

    private void addCertificateField(String label, JTextField certificateField, CertificateIdentifierSupplier supplier, JToggleButton checkBoxOrRadioButton, JPanel panel, int gap, @Nullable @Language("HTML") String helpText, ActionListener selectFromKeystoreListener) {
        // The popup menu behind the button offers three actions: select from a keystore, configure
        // manually, or clear.
        JPopupMenu menu = new JPopupMenu();
        JMenuItem keystoreItem = menu.add("Select From Keystore");
        keystoreItem.addActionListener(selectFromKeystoreListener);
        JMenuItem manualItem = menu.add("Configure Manually");
        manualItem.addActionListener(e -> {
            configureCertificate(certificateField, supplier.getIdentifier());
        });
        JMenuItem clearItem = menu.add("Clear");
        clearItem.addActionListener(e -> {
            CertificateIdentifier identifier = supplier.getIdentifier();
            // Clearing warns when nothing is configured yet. Otherwise it asks for confirmation,
            // then clears the identifier in place and redraws the field.
            if (identifier.isEmpty()) {
                DialogUtil.showMessage(this, "No certificate has been configured yet.", null, JOptionPane.WARNING_MESSAGE);
            } else if (DialogUtil.showOptionDialog(this, "Really clear the certificate configuration?", null, DialogOption.PROCEED, DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE).toBoolean()) {
                identifier.clear();
                displayCertificate(certificateField, identifier);
            }
        });
        addButtonField(label, certificateField, checkBoxOrRadioButton, panel, gap, helpText, new PopupMenuButton(null, Icons.POPUP, menu), false);
    }

    private void configureCertificate(JTextField textField, CertificateIdentifier certificate) {
        ConfigureCertificateDialog configureCertificateDialog = new ConfigureCertificateDialog(getMainWindow(), certificate);
        configureCertificateDialog.setVisible(true);
        // The field is redrawn only after a confirmed dialog.
        if (!configureCertificateDialog.isCanceled()) {
            displayCertificate(textField, certificate);
        }
    }

    private void addButtonField(String label, JTextField textField, JToggleButton checkBoxOrRadioButton, JPanel panel, int gap, @Nullable @Language("HTML") String helpText, ActionListener actionListener, boolean split) {
        JButton chooserButton = ButtonFactory.createBrowseButton();
        // bindEnabled returns the button it was given, and the button is reassigned from its
        // result.
        chooserButton = ComponentLayout.bindEnabled(chooserButton, checkBoxOrRadioButton);
        chooserButton.setName(textField.getName() + CHOOSER_BUTTON);
        chooserButton.addActionListener(actionListener);
        addLabeledField(label, textField, checkBoxOrRadioButton, panel, gap, helpText, chooserButton, split);
    }

    private static final String CHOOSER_BUTTON_PROPERTY = "chooserButton";

    private void addLabeledField(String label, JTextField textField, JToggleButton checkBoxOrRadioButton, JPanel panel, int gap, @Nullable @Language("HTML") String helpText, JButton chooserButton, boolean split) {
        ComponentLayout.linkDependent(chooserButton, checkBoxOrRadioButton);
        ComponentLayout.bindEnabled(chooserButton, checkBoxOrRadioButton);
        // Stored so that validateSettings can point its error at the browse button of a read-only
        // field.
        textField.putClientProperty(CHOOSER_BUTTON_PROPERTY, chooserButton);
        JLabel jLabel = new JLabel(label + ":");
        panel.add(ComponentLayout.bindEnabled(jLabel, checkBoxOrRadioButton), "gapleft " + gap);
        ComponentLayout.bindEnabled(textField, checkBoxOrRadioButton);
        ComponentLayout.linkDependent(jLabel, checkBoxOrRadioButton);
        // Editable fields are wrapped; read-only fields are placed directly beside their browse
        // button.
        JPanel fieldPanel = ButtonFactory.createBrowsePanel(textField.isEditable() ? wrapTextField(textField) : textField, chooserButton);
        ComponentLayout.linkDependent(fieldPanel, checkBoxOrRadioButton);
        // split adds ",split", which gives "growx,split" so that later components share this cell.
        String constraints = "growx" + (split ? ",split" : "");
        // Without help text, the field panel is added directly, with no help panel.
        if (helpText != null) {
            HelpTextPanel.addWithHelp(fieldPanel, constraints, panel, helpText);
        } else {
            panel.add(fieldPanel, constraints);
        }
    }

    /**
     * Checkbox and radio changes are reported through the modification action listener. Each text
     * field gets the focus listener and a ValueKeyListener whose getStoredValue returns what the
     * config currently stores for that field.
     */
    @Override
    protected void addListeners() {
        super.addListeners();
        // Every checkbox and radio button change only calls modified(); those values reach the
        // config later, through saveSettings.
        final ActionListener actionListener = e -> modified();
        windowsSignCheckBox.addActionListener(actionListener);
        signingTypeGroup.addActionListener(actionListener);
        macosSignCheckBox.addActionListener(actionListener);
        macosNotarizeCheckBox.addActionListener(actionListener);
        useAskProviderCheckBox.addActionListener(actionListener);

        final FocusListener focusListener = getFocusListener();
        windowsPkcs12Field.addFocusListener(focusListener);
        windowsPkcs12Field.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue() {
                return getSigningConfig().getWindowsPkcs12File(false);
            }
        });
        pkcs11LibraryField.addFocusListener(focusListener);
        pkcs11LibraryField.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue() {
                return getSigningConfig().getWindowsPkcs11Library(false);
            }
        });
        slotSpinner.addFocusListener(focusListener);
        // Every spinner change saves all widgets, which is why loadSettings sets the slot last.
        slotSpinner.addChangeListener(e -> saveSettings());
        ((JSpinner.DefaultEditor) slotSpinner.getEditor()).getTextField().addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue() {
                // The stored slot is given as text, so slot 0 becomes "0".
                return String.valueOf(getSigningConfig().getWindowsPkcs11Slot());
            }
        });
        macosPkcs12Field.addFocusListener(focusListener);
        macosPkcs12Field.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue() {
                return getSigningConfig().getMacPkcs12File(false);
            }
        });
        appleIdField.addFocusListener(focusListener);
        appleIdField.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue() {
                return getSigningConfig().getAppleId(false);
            }
        });
        askProviderField.addFocusListener(focusListener);
        askProviderField.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue() {
                return getSigningConfig().getAscProvider(false);
            }
        });
    }
}
