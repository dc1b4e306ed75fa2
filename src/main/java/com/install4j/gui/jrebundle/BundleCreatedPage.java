/*
 * Final wizard page that tells the user where the finished JRE bundle archive was written, shows
 * that path in bold and offers a button that opens it. createPanel builds the label that
 * onPageShow later fills from the wizard context, so the panel must exist before the page is
 * shown.
 */
package com.install4j.gui.jrebundle;

import com.welneria.internal.gui.ActionButton;
import com.welneria.internal.gui.BoldLabel;
import com.welneria.internal.gui.TextLabel;
import com.install4j.api.Util;
import com.install4j.gui.wizard.WizardContext;
import com.install4j.gui.wizard.WizardPage;

import java.awt.Font;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BundleCreatedPage extends WizardPage {

    private static final String CLASS_NAME = BundleCreatedPage.class.getName();

    private BoldLabel pathLabel;

    public BundleCreatedPage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        init();
    }

    @Override
    public void onPageShow() {
        // The path is read from the context on every show, so a bundle path set after construction
        // is still displayed.
        pathLabel.getLabel().setText(getContext().getBundleFilePath());
        super.onPageShow();
    }

    @Override
    protected String getTitle() {
        return "JRE bundle has been created";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        hideNavigationButtons();
    }

    @Override
    protected JPanel createPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", ""));

        mainPanel.add(new TextLabel("The JRE bundle has been created and the .tar.gz file has been saved to"), "growx, wrap para");
        pathLabel = new BoldLabel(false);
        pathLabel.getLabel().setFont(pathLabel.getFont().deriveFont(Font.BOLD));
        mainPanel.add(pathLabel, "growx");

        // The button reads the path from the context when it is clicked, not when the panel is
        // built.
        mainPanel.add(new ActionButton("Show file", e -> Util.showPath(getContext().getBundleFilePath())));

        mainPanel.add(new TextLabel("You can now select this JRE in the \"Bundled JRE\" step in the media file wizard."), "newline para, growx");
        return mainPanel;
    }
}
