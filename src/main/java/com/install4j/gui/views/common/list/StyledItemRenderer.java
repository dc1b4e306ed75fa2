package com.install4j.gui.views.common.list;

import com.install4j.gui.views.DistributionView;
import com.jidesoft.list.StyledListCellRenderer;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * List cell renderer for the item lists of the distribution view. Subclasses set the styled text and
 * icon in customizeStyledLabel and end with finishCustomization.
 */
public class StyledItemRenderer extends StyledListCellRenderer {
    private static final Border PADDING = BorderFactory.createEmptyBorder(3, 4, 3, 4);

    /**
     * The distribution view is the one whose lists use this renderer.
     */
    public StyledItemRenderer(DistributionView distributionView) {
    }

    /**
     * Styled-label markup appended to an item's text. Items get none unless a subclass adds it.
     */
    protected String getSuffixText(Object value) {
        return "";
    }

    /**
     * Adds padding inside the selection and focus border the superclass has set, and a fixed gap
     * between icon and text.
     */
    protected void finishCustomization() {
        setIconTextGap(8);
        setBorder(BorderFactory.createCompoundBorder(getBorder(), PADDING));
    }
}
