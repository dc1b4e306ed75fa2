/*
 * Adds an edition choice to the activation panel, using two radio groups built over the same
 * Edition values. createComponents makes both groups, which the main layout and the
 * floating-server panel then place. initValues selects one edition in both groups from the stored
 * floating multi-platform flag. Afterwards the groups are independent: commit and
 * storeFloatingServer read selectedEdition, while fillReplacements reads editionGroup. commit
 * casts the global license to EditionLicense and sets its pending value before the base activation
 * runs.
 */
package com.install4j.config.options;

import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.gui.EnumRadioButtonGroup;
import com.welneria.internal.license.License;
import com.melmedor.config.license.AbstractActivationPanel;
import com.install4j.Install4JApplication;
import com.install4j.config.GlobalSettings;

import java.awt.Component;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.intellij.lang.annotations.Language;

/**
 * Activation panel with an edition choice. editionGroup drives the edition options in the main
 * layout and the "edition" replacement; selectedEdition drives the floating edition buttons,
 * commit and the stored floating setting.
 */
public class EditionSelectionPanel extends AbstractActivationPanel {
    private EnumRadioButtonGroup<Edition> editionGroup;
    private EnumRadioButtonGroup<Edition> selectedEdition;

    public EditionSelectionPanel(Component parent) {
        super(parent, "install4j", Install4JApplication.VERSION);
    }

    @Override
    public License getLicense() {
        // commit casts this same object to EditionLicense, so the license held by global settings
        // must be of that type or commit fails with a ClassCastException.
        return GlobalSettings.getInstance().getLicense();
    }

    @Override
    protected String getSupportEmail() {
        return "support@company.example";
    }

    @Override
    protected String getSupportProduct() {
        return "install4j";
    }

    @Override
    protected boolean isEvaluationSupported() {
        return false;
    }

    /**
     * Sets the pending edition value before super.commit, so applyEdition sees the choice while
     * activation runs.
     */
    @Override
    public boolean commit() {
        ((EditionLicense) getLicense()).setPendingValue(selectedEdition.isSelected(Edition.MULTI_PLATFORM) ? EditionLicense.MULTI_PLATFORM_VALUE : EditionLicense.WINDOWS_VALUE);
        return super.commit();
    }

    @Override
    public void initValues() {
        super.initValues();
        // Both groups start from the same flag, for example false selects WINDOWS in each, but a
        // later click in one group does not change the other.
        Edition edition = GlobalSettings.getInstance().isFloatingMultiPlatform() ? Edition.MULTI_PLATFORM : Edition.WINDOWS;
        selectedEdition.setSelected(edition);
        editionGroup.setSelected(edition);
    }

    @Override
    protected void storeFloatingServer(String idKey, String keyField, String versionKey) {
        // The base settings are stored first, then the edition flag is saved from selectedEdition,
        // the floating group, not from editionGroup.
        super.storeFloatingServer(idKey, keyField, versionKey);
        boolean multiPlatform = selectedEdition.isSelected(Edition.MULTI_PLATFORM);
        GlobalSettings.getInstance().setFloatingMultiPlatform(multiPlatform);
    }

    @Override
    protected void createComponents() {
        // The groups are created after the base components, and must exist before layoutComponents
        // and addFloatingComponents use them.
        super.createComponents();
        editionGroup = new EnumRadioButtonGroup<Edition>(Edition.values());
        selectedEdition = new EnumRadioButtonGroup<Edition>(Edition.values());
    }

    @Override
    protected void layoutComponents(String linkConstraint) {
        super.layoutComponents(linkConstraint);
        // MULTI_PLATFORM's button takes "split" plus the link constraint and its label takes none.
        // WINDOWS's button takes none and its label takes "wrap", so both options share the row
        // that the wrap ends.
        addEditionOption(Edition.MULTI_PLATFORM, "split" + linkConstraint, "",
                "All media file types for all platforms can be built with this edition.<br><br>The install4j IDE and compiler can run on any platform");
        addEditionOption(Edition.WINDOWS, "", "wrap",
                "Only the \"Windows installer\" and the \"Windows archive\" media file types<br>can be generated with the Windows Edition.<br><br>The install4j IDE and compiler can run on any platform.");
    }

    private void addEditionOption(Edition edition, String verticalConstraint, String horizontalConstraint, @Language("HTML") String text) {
        // The button comes from editionGroup, not selectedEdition. The same button instance is
        // both added to the panel and passed to TextLabel along with the text, and each is wrapped
        // by indent.
        JRadioButton radioButton = editionGroup.getButton(edition);
        add(indent(radioButton), verticalConstraint);
        add(indent(new TextLabel(text, new JComponent[]{radioButton})), horizontalConstraint);
    }

    @Override
    protected void addFloatingComponents(final JPanel panel) {
        // The label is added to the given panel with "newline para". The MULTI_PLATFORM button
        // follows with "split" and the WINDOWS button with no constraint.
        panel.add(new JLabel("Edition: "), "newline para");
        panel.add(selectedEdition.getButton(Edition.MULTI_PLATFORM), "split");
        panel.add(selectedEdition.getButton(Edition.WINDOWS));
    }

    @Override
    protected int getProductId() {
        return 90;
    }

    @Override
    protected String getProductKey() {
        return "install4j";
    }

    /**
     * Must match LicenseKeyParser's major version and the 8 in EditionLicense's product code.
     */
    @Override
    protected int getMajorVersion() {
        return 8;
    }

    @Override
    public void fillReplacements(Map<String, String> replacements) {
        super.fillReplacements(replacements);
        // Puts "multi" or "windows" in place of "edition", taken from editionGroup's current
        // selection.
        replacements.put("edition", editionGroup.getSelected().getShortName());
    }

    /**
     * displayName is returned by toString; shortName fills the "edition" replacement.
     */
    private enum Edition {
        /**
         * Declaration order sets the order of values(), which both groups are built from.
         */
        MULTI_PLATFORM("Multi-Platform Edition", "multi"), WINDOWS("Windows Edition", "windows");

        private String displayName;
        private String shortName;

        Edition(String displayName, String shortName) {
            this.displayName = displayName;
            this.shortName = shortName;
        }

        public String getShortName() {
            return shortName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }
}
