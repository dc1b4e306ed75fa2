/*
 * Wizard page that lets the user choose the modules placed in the bundle, or forces a fixed module
 * set when no choice is possible. Each time it is shown, it reads from the wizard context whether
 * a JDK is selected and whether that JDK has JMODs. It uses both flags to enable the module list,
 * pick the summary text and, when needed, replace the list contents. The list gets the current JDK
 * through the context on each request and reads the project's base config.
 */
package com.install4j.gui.jrebundle;

import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.TextLabel;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;
import com.install4j.config.options.ModuleSet;
import com.install4j.config.options.ModuleSettings;
import com.install4j.gui.wizard.WizardContext;
import com.install4j.gui.wizard.WizardPage;
import com.install4j.gui.Project;
import com.install4j.gui.views.jdk.JdkSourceConfigProvider;
import com.install4j.gui.views.modules.ModuleListPanel;
import com.install4j.jdk.JdkInfo;

import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

public class ModulesPage extends WizardPage {
    public static final String CLASS_NAME = ModulesPage.class.getName();
    private ModuleListPanel modulesList;
    private TextLabel summaryLabel;

    public ModulesPage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        init();
    }

    @Override
    protected String getTitle() {
        return "Select included modules";
    }

    @Override
    public void onPageShow() {
        boolean jdkSelected = getContext().isJdkSelected();
        boolean hasJmods = getContext().hasJmods();
        // Editing needs both flags to hold; if either is false, the whole list is disabled
        // recursively.
        ComponentLayout.setEnabledRecursively(this.modulesList, jdkSelected && hasJmods);
        summaryLabel.setText(getSummaryText(jdkSelected, hasJmods));
        // Cases: no JDK gives the JRE set, a JDK without JMODs gives ALL, and a JDK with JMODs
        // keeps the current entries. The first two cases overwrite any earlier choice each time
        // the page is shown.
        if (!jdkSelected)
            selectJreOnly();
        else if (!hasJmods)
            setInclusionMode(ModuleSet.ALL);
        super.onPageShow();
    }

    @Language("HTML")
    @NotNull
    private String getSummaryText(boolean jdkSelected, boolean hasJmods) {
        if (jdkSelected) {
            if (hasJmods) {
                return "Modules from the selected JDK as well as external JMODs can be included in the JRE bundle.";
            } else {
                return "The selected JDK has no JMODs in its <tt>jmods</tt> folder, so the <tt>jlink</tt> tool cannot be executed. All modules from the JDK will be included and no external JMODs can be added.";
            }
        } else {
            return "Module selection is only possible for Java 9 and higher.";
        }
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        summaryLabel = new TextLabel();
        final Project project = getProject();
        // The provider asks the context on every call, so it follows later changes to the selected
        // JDK rather than fixing the one present at construction.
        modulesList = new ModuleListPanel(this, project, new JdkSourceConfigProvider() {
            @NotNull
            @Override
            public JdkInfo getJdkSourceConfig() {
                return getContext().getJdkSourceConfig();
            }

            @NotNull
            @Override
            public ConfigRoot getBaseConfig() {
                return project.getBaseConfig();
            }
        });
    }

    @Override
    protected JPanel createPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));
        mainPanel.add(summaryLabel, "growx, wrap unrel");
        mainPanel.add(modulesList, "grow, pushy");
        return mainPanel;
    }

    public void selectJreOnly() {
        setInclusionMode(ModuleSet.JRE);
    }

    /**
     * Replaces all list entries with a single DefaultModuleSet on the project's base config, so
     * any previously added entries are dropped.
     */
    public void setInclusionMode(ModuleSet moduleSet) {
        ModuleSettings.DefaultModuleSet selectionItem = new ModuleSettings.DefaultModuleSet(getProject().getBaseConfig());
        selectionItem.setModuleSet(moduleSet);
        modulesList.loadEntries(Collections.singletonList(selectionItem));
    }

    public List<ConfigBean> getSelectedModules() {
        return modulesList.getEntries();
    }

    private Project getProject() {
        return getContext().getProject();
    }
}
