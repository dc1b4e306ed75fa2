package com.welneria.internal.gui.list;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * List cell renderer that shows styled text. Subclasses either add segments to a builder in
 * customizeLabel, or take over customizeStyledLabel and set the styled text themselves.
 */
public class StyledListRenderer extends StyledLabel implements ListItemRenderer {
    private static final Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

    private JList<?> currentList;
    private boolean currentSelected;

    public StyledListRenderer() {
        setOpaque(true);
        setBorder(NO_FOCUS_BORDER);
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        currentList = list;
        currentSelected = isSelected;
        setComponentOrientation(list.getComponentOrientation());
        setFont(list.getFont());
        setEnabled(list.isEnabled());
        setIcon(null);
        setOpaque(true);
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        Border focusBorder = cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : null;
        setBorder(focusBorder != null ? focusBorder : NO_FOCUS_BORDER);
        customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
        return this;
    }

    /**
     * Sets text, style ranges and icon for one cell. This implementation builds the text from the
     * segments that customizeLabel adds.
     */
    protected void customizeStyledLabel(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The renderer is reused for every cell, so the ranges of the previous cell are dropped.
        clearStyleRanges();
        StyledLabelBuilder builder = new StyledLabelBuilder();
        customizeLabel(builder, list, value, index, isSelected, cellHasFocus);
        builder.configure(this);
    }

    /**
     * Adds the text segments of one cell. The default shows the value's string, or nothing for
     * null.
     */
    protected void customizeLabel(StyledLabelBuilder builder, JList<?> list, Object value, int index, boolean selected, boolean cellHasFocus) {
        if (value != null) {
            builder.add(value.toString());
        }
    }

    /**
     * Returns the colour for a text segment of the cell being rendered. On a selected row the
     * list's selection foreground is used instead, so coloured text stays readable on the
     * selection background.
     */
    protected Color resolveColor(Color color) {
        if (currentSelected && currentList != null) {
            return currentList.getSelectionForeground();
        }
        return color;
    }
}
