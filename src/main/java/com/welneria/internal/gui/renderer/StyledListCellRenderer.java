package com.welneria.internal.gui.renderer;

import com.welneria.internal.gui.list.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;

import javax.swing.JList;

/**
 * The styled list renderer under the hook names some renderers use: renderItem or configureLabel
 * add the segments of a cell, getColor or adjustColor give a segment's colour.
 */
public class StyledListCellRenderer extends StyledListRenderer {
    @Override
    protected void customizeLabel(StyledLabelBuilder builder, JList<?> list, Object value, int index, boolean selected, boolean cellHasFocus) {
        renderItem(builder, list, value, index, selected, cellHasFocus);
    }

    protected void renderItem(StyledLabelBuilder builder, JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        configureLabel(builder, list, value, index, isSelected, cellHasFocus);
    }

    protected void configureLabel(StyledLabelBuilder builder, JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.customizeLabel(builder, list, value, index, isSelected, cellHasFocus);
    }

    protected Color getColor(Color color) {
        return resolveColor(color);
    }

    protected Color adjustColor(Color color) {
        return resolveColor(color);
    }
}
