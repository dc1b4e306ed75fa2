package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * A modal dialog that shows a message above a list and lets the user pick from it. OK is only
 * enabled while something is selected, and a double click on an entry confirms it. After the
 * dialog has closed, {@link #isCanceled()} and the getters for the selection give the result.
 * <p>
 * A read-only dialog only displays the list: its OK button reads "Close" and needs no selection.
 */
public class ListSelectionDialog<E> extends BaseDialog {
    private final String title;
    private final String message;
    private final int dialogWidth;
    private final int dialogHeight;
    private final DefaultListModel<E> listModel = new DefaultListModel<>();
    private final JList<E> list = new JList<>(listModel);

    /**
     * Width and height follow {@link BaseDialog#getPreferredWidth()}: -400 means "packed, but at
     * least 400 pixels".
     */
    public ListSelectionDialog(Component parent, List<? extends E> elements, String title, String message, int width, int height) {
        super(windowOf(parent));
        this.title = title;
        this.message = message;
        this.dialogWidth = width;
        this.dialogHeight = height;
        for (E element : elements) {
            listModel.addElement(element);
        }
        list.addListSelectionListener(e -> updateOkButton());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && !isReadOnly() && list.locationToIndex(e.getPoint()) >= 0) {
                    performOk();
                }
            }
        });
        initDialog();
    }

    private static Window windowOf(Component parent) {
        if (parent == null || parent instanceof Window) {
            return (Window) parent;
        }
        return SwingUtilities.getWindowAncestor(parent);
    }

    /**
     * A ListSelectionModel mode; single selection by default.
     */
    protected int getSelectionMode() {
        return ListSelectionModel.SINGLE_SELECTION;
    }

    /**
     * Whether entries can be selected at all.
     */
    protected boolean isSelectable() {
        return true;
    }

    protected boolean isReadOnly() {
        return false;
    }

    protected boolean isOkEnabled() {
        return isReadOnly() || !list.isSelectionEmpty();
    }

    protected DefaultListModel<E> getListModel() {
        return listModel;
    }

    /**
     * The first selected entry, or null.
     */
    public E getSelectedValue() {
        return list.getSelectedValue();
    }

    public List<E> getSelectedElements() {
        return list.getSelectedValuesList();
    }

    public Window getParentWindow() {
        return getOwner();
    }

    @Override
    protected String getDialogTitle() {
        return title;
    }

    @Override
    protected int getPreferredWidth() {
        return dialogWidth;
    }

    @Override
    protected int getPreferredHeight() {
        return dialogHeight;
    }

    @Override
    protected void configureButtons() {
        super.configureButtons();
        if (isReadOnly()) {
            getOkButton().setText("Close");
        }
    }

    @Override
    protected JComponent createContentComponent() {
        if (isSelectable()) {
            list.setSelectionMode(getSelectionMode());
        } else {
            list.setSelectionModel(new NoSelectionModel());
        }
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.setOpaque(false);
        panel.add(new JLabel(message));
        panel.add(new ScrollPaneWrapper(list), "grow, push");
        return panel;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            updateOkButton();
        }
        super.setVisible(visible);
    }

    private void updateOkButton() {
        if (getOkButton() != null) {
            getOkButton().setEnabled(isOkEnabled());
        }
    }

    private static class NoSelectionModel extends DefaultListSelectionModel {
        @Override
        public void setSelectionInterval(int index0, int index1) {
        }

        @Override
        public void addSelectionInterval(int index0, int index1) {
        }
    }
}
