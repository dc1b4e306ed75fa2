/*
 * Shows a modal tree of config items and returns the one the user accepts. A subclass supplies the
 * tree model, layout and acceptance rule. refresh installs a fresh model from getTreeModel. Every
 * edit of the filter field pushes the text into that model, which rebuilds its nodes, and then
 * every row is expanded. showDialog lays the dialog out once and lets applySelection prepare the
 * tree. It then selects the model's suggested path and blocks until OK, a double-click on an
 * acceptable item, Cancel or closing the window hides the dialog.
 */
package com.install4j.gui.views.common.selection;

import com.melmedor.config.ConfigItem;
import com.install4j.config.IdentifiableConfig;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that lets the user pick one config item from a tree. Typing into the tree jumps to
 * a matching entry; the filter field narrows the tree. OK is enabled only for an acceptable item.
 */
public abstract class SelectionDialog extends JDialog {
    private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
    private final JScrollPane treeScrollPane = new JScrollPane(tree);
    private final JTextField filterField = new JTextField();
    private final JButton okButton = new JButton("OK");
    /**
     * Null until refresh first runs. applyFilter does nothing while it is null, and
     * selectModelPath needs it set by the time showDialog reaches it.
     */
    private SelectionTreeModel currentModel;
    /**
     * Guards layoutDialog so that a reused dialog does not add its panels and the OK listener a
     * second time.
     */
    private boolean initialized;
    private boolean accepted;

    protected SelectionDialog(Window owner) {
        super(owner, ModalityType.APPLICATION_MODAL);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new ItemRenderer());
        // getSelectedItem can yield null here, so isAcceptable must handle a null item and reject
        // it.
        tree.addTreeSelectionListener(e -> okButton.setEnabled(isAcceptable(getSelectedItem())));
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // accept checks isAcceptable again, so double-clicking a node whose user object is
                // not a ConfigItem leaves the dialog open.
                if (e.getClickCount() == 2) {
                    accept();
                }
            }
        });
        // Each kind of document event refilters, so typing, deleting and pasting all rebuild the
        // tree at once.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
    }

    protected abstract String getHelpText();

    protected abstract boolean isAcceptable(ConfigItem item);

    /**
     * Prepares the tree just before the dialog is shown. Returning false cancels the dialog.
     */
    protected abstract boolean applySelection();

    /**
     * Whether the tree shows the ID of each item after its name.
     */
    public abstract boolean isShowIds();

    protected abstract String getDialogTitle();

    /**
     * Lays out the tree and filter components handed out by getTreeComponent and getFilterField.
     */
    protected abstract JComponent createContentPanel();

    protected abstract int getDialogWidth();

    protected abstract int getDialogHeight();

    /**
     * A model with the current data; called on every refresh.
     */
    protected abstract SelectionTreeModel getTreeModel();

    /**
     * Replaces the tree model with a fresh one and applies the current filter.
     */
    protected void refresh() {
        currentModel = getTreeModel();
        tree.setModel(currentModel);
        applyFilter();
    }

    protected SelectionTreeModel getCurrentModel() {
        return currentModel;
    }

    protected JComponent getTreeComponent() {
        return treeScrollPane;
    }

    protected JTextField getFilterField() {
        return filterField;
    }

    /**
     * Shows the dialog and returns the item chosen with OK, or null when it was cancelled.
     */
    public ConfigItem showDialog() {
        if (!initialized) {
            layoutDialog();
            initialized = true;
        }
        // Reset on every show; otherwise an earlier OK would make a later cancelled show return
        // the selection.
        accepted = false;
        if (!applySelection()) {
            return null;
        }
        // currentModel must be set by now, normally by applySelection calling refresh.
        selectModelPath();
        // Set explicitly because the selection listener fires only when the selection changes.
        // With no suggested path, or the same path as before, OK would otherwise keep an old
        // state.
        okButton.setEnabled(isAcceptable(getSelectedItem()));
        // Blocks here, since the dialog is application-modal, until accept, Cancel or closing the
        // window hides it.
        setVisible(true);
        return accepted ? getSelectedItem() : null;
    }

    private void layoutDialog() {
        setTitle(getDialogTitle());
        JLabel helpLabel = new JLabel("<html>" + getHelpText() + "</html>");
        helpLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Added here rather than in the constructor because this method runs only once.
        okButton.addActionListener(e -> accept());
        JButton cancelButton = new JButton("Cancel");
        // Hides the dialog without setting accepted, so showDialog returns null.
        cancelButton.addActionListener(e -> setVisible(false));
        JPanel buttonPanel = new JPanel(new MigLayout("insets dialog", "push[][]"));
        buttonPanel.add(okButton, "tag ok");
        buttonPanel.add(cancelButton, "tag cancel");

        getContentPane().add(helpLabel, BorderLayout.NORTH);
        getContentPane().add(createContentPanel(), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        setSize(getDialogWidth(), getDialogHeight());
        setLocationRelativeTo(getOwner());
    }

    private void accept() {
        if (isAcceptable(getSelectedItem())) {
            accepted = true;
            setVisible(false);
        }
    }

    private void applyFilter() {
        if (currentModel != null) {
            currentModel.setFilter(filterField.getText());
            // getRowCount is read on each pass, so rows revealed below row i by expanding it are
            // visited and expanded too. A tree of groups with children ends fully expanded.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        }
    }

    private void selectModelPath() {
        TreePath path = currentModel.getSelectionPath();
        if (path != null) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    private ConfigItem getSelectedItem() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            // Every node is cast to DefaultMutableTreeNode, so models must build their trees from
            // that node class.
            Object item = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            if (item instanceof ConfigItem) {
                return (ConfigItem) item;
            }
        }
        return null;
    }

    /**
     * Appends the ID to the items' names when isShowIds says so.
     */
    private class ItemRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            // The superclass has already set the node's text. Only identifiable items get the ID
            // appended, giving text such as "Name [ID 12]".
            Object item = ((DefaultMutableTreeNode) value).getUserObject();
            if (isShowIds() && item instanceof IdentifiableConfig) {
                setText(item + " [ID " + ((IdentifiableConfig) item).getId() + "]");
            }
            return this;
        }
    }
}
