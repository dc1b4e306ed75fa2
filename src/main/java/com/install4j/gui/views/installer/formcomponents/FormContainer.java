/*
 * Implemented by editor views that host a form container; the default methods connect the root
 * bean to the FormComponentsCustomizerPanel. The panel is added, and a clipboard forwarded to the
 * form editor, only when the root bean's instance is a FormPanelContainer.
 */
package com.install4j.gui.views.installer.formcomponents;

import com.install4j.api.screens.FormPanelContainer;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ContainerConfig;
import com.install4j.config.beans.FormContainerConfig;
import com.install4j.gui.views.common.editing.tree.clipboard.ClipboardEntry;
import com.install4j.gui.views.installer.configtree.InstallerEditor;

import java.util.List;

import javax.swing.JComponent;

public interface FormContainer {
    FormComponentsCustomizerPanel getCustomizerPanel();
    BeanConfig<?> getRootBean();
    void addCustomizerPanel(JComponent customizerPanel);
    InstallerEditor getInstallerEditor();
    DesignHelper getDesignHelper();
    ContainerConfig getContainerConfig();

    default void initBean(BeanConfig rootBean) {
        final FormComponentsCustomizerPanel customizerPanel = getCustomizerPanel();
        if (customizerPanel != null) {
            FormContainerConfig containerConfig = (FormContainerConfig) rootBean;
            // Compared by reference, so setConfig, which resets the cached editor dialogs, runs
            // only when a different config object arrives.
            if (containerConfig != customizerPanel.getContainerConfig()) {
                customizerPanel.setConfig(containerConfig, getInstallerEditor().getConfig().getConfigSettings());
            }
        }
    }

    default boolean navigateTo(List<ClipboardEntry> clipboard) {
        if (clipboard.size() > 0 && isFormComponentContainer()) {
            getCustomizerPanel().editComponents(clipboard);
        }
        // Returns true whether or not the editor was opened, including for an empty clipboard.
        return true;
    }

    default boolean isFormComponentContainer() {
        return getRootBean().getOrInstantiateBean() instanceof FormPanelContainer;
    }

    default void addFormComponentCustomizer() {
        if (isFormComponentContainer()) {
            addCustomizerPanel(getCustomizerPanel());
        }
    }
}
