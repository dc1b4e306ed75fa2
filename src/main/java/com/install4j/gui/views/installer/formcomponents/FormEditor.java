package com.install4j.gui.views.installer.formcomponents;

import com.install4j.api.beans.VisualContainerBean;
import com.install4j.config.beans.BeanConfig;

import java.util.List;

/**
 * An editor of the form components of one form container.
 */
public interface FormEditor {
    /**
     * The selected form component or group, or null if none is selected.
     */
    FormNode getCurrentNode();

    /**
     * Ends a running cell edit so that its value is stored.
     */
    void stopEditing();

    /**
     * The children of the given config that are instances of the given class. The root config's
     * children are the top-level form components.
     */
    <T> List<T> getChildConfigs(BeanConfig<?> parent, Class<T> configClass);

    FormConfig getConfig();

    interface FormConfig {
        /**
         * The config of the screen or style whose form is edited.
         */
        BeanConfig<?> getRootConfig();
    }

    interface FormNode {
        NodeDescriptor getNodeDescriptor();

        /**
         * The config of the screen or style the node is on.
         */
        BeanConfig<? extends VisualContainerBean> getVisualContainer();
    }

    interface NodeDescriptor {
        /**
         * Null if the container offers no design-time support.
         */
        DesignHelper getDesignHelper();
    }
}
