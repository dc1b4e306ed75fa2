/*
 * Builds a bean's styled label from its trimmed fixed name followed by the bean type's display
 * name in brackets. When the fixed name is empty, only the display name is used. For example,
 * fixed name "Email" and display name "Text field" give "Email [Text field]".
 */
package com.install4j.gui.views.installer.formcomponents;

import com.install4j.config.beans.BeanConfig;
import com.install4j.gui.views.common.ViewFactory;
import com.install4j.gui.views.installer.editor.BeanLabelProvider;
import com.jidesoft.swing.StyledLabelBuilder;

public class BeanLabelBuilder extends BeanLabelProvider {

    public BeanLabelBuilder(boolean html, ViewFactory viewFactory) {
        super(html, viewFactory);
    }

    @Override
    protected void buildLabel(StyledLabelBuilder builder, BeanConfig bean) {
        final String fixedName = bean.getFixedName(false).trim();
        if (fixedName.length() > 0) {
            builder.add(fixedName);
            builder.add(" [");
        }

        builder.add(bean.getBeanInfo().getBeanDescriptor().getDisplayName());
        if (fixedName.length() > 0) {
            builder.add("]");
        }

    }

}
