package com.install4j.gui.views.installer.editor;

import com.install4j.config.beans.BeanConfig;
import com.install4j.gui.views.common.ViewFactory;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

/**
 * Builds the label of a bean config, either as a styled label or as text.
 */
public abstract class BeanLabelProvider {
    private final boolean html;
    private final ViewFactory viewFactory;

    /**
     * With html set, getText returns the label as an HTML string.
     */
    protected BeanLabelProvider(boolean html, ViewFactory viewFactory) {
        this.html = html;
        this.viewFactory = viewFactory;
    }

    protected abstract void buildLabel(StyledLabelBuilder builder, BeanConfig bean);

    /**
     * A label from the view factory showing the built text.
     */
    public StyledLabel createLabel(BeanConfig bean) {
        StyledLabelBuilder builder = new StyledLabelBuilder();
        buildLabel(builder, bean);
        return builder.configure(viewFactory.createStyledLabel());
    }

    public String getText(BeanConfig bean) {
        String text = createLabel(bean).getText();
        if (html) {
            return "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</html>";
        }
        return text;
    }
}
