/*
 * Selection dialog that lists a project's identifiable configuration components in a tree so a
 * script author can pick one and use its ID. selectById remembers the ID to preselect and shows
 * the dialog, returning the result as an IdentifiableConfig. The tree model is built from the
 * current project context each time it is requested.
 */
package com.install4j.gui.views.installer.idselector;

import com.melmedor.config.ConfigItem;
import com.install4j.config.IdentifiableConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.common.selection.SelectionDialog;
import com.install4j.gui.views.common.selection.SelectionTreeModel;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog to select the ID of a configuration component.
 */
public class IdSelectorDialog extends SelectionDialog {

    private Project context;
    private String selectedId;

    public IdSelectorDialog(Window owner, Project context) {
        super(owner);
        setContext(context);
    }

    private void setContext(Project context) {
        this.context = context;
        // Called from the constructor and from applySelection, so both the initial context and any
        // later one trigger a refresh.
        refresh();
    }

    /**
     * Shows the dialog with the given ID preselected and returns the selected component.
     * @param id
     */
    public IdentifiableConfig selectById(String id) {
        this.selectedId = id;
        // The result of showDialog is cast, so whatever item the dialog returns must be an
        // IdentifiableConfig.
        return (IdentifiableConfig)showDialog();
    }

    @Override
    protected String getHelpText() {
        return "IDs are required for certain finder methods in the context object. For example, in the following code<p>"+
                "<tt>context.getFileSetById(\"756\").setSelected(false);</tt><p>" +
                "the ID \"756\" is not readily available in the script. With the ID selector, you type<p>" +
                "<tt>context.getFileSetById(</tt><p>" +
                "and then open the ID selector. You open the \"File sets\" node, and select the desired file set. " +
                "When the dialog is closed with the <tt>OK</tt> button, the ID will be inserted into the edited script " +
                "surrounded by quotes.";
    }

    protected IdTreeModel createTreeModel() {
        return new IdTreeModel(context);
    }

    @Override
    protected boolean isAcceptable(ConfigItem item) {
        // Every non-null item can be chosen; a null item is rejected.
        return item != null;
    }

    @Override
    protected boolean applySelection() {
        // The context is switched to the project's current project before the stored ID is
        // selected in the model now in use.
        setContext(context.getCurrentProject());
        ((IdTreeModel) getCurrentModel()).selectId(selectedId);
        return true;
    }

    @Override
    public boolean isShowIds() {
        return true;
    }

    @Override
    protected String getDialogTitle() {
        return "Select ID of Configuration Component";
    }

    @Override
    protected JComponent createContentPanel() {
        // The layout has one column filling the width, with rows for the caption, the growing
        // tree, the hint (1 pixel below the tree) and the filter line.
        JPanel panel = new JPanel(new MigLayout("insets 3", "[grow]", "[][grow]1[][]"));
        panel.add(new JLabel("Available IDs:"));
        panel.add(getTreeComponent(), "grow, newline");

        final JLabel hintLabel = new JLabel("Type into the tree to start quick search");
        // Disabled so the hint renders greyed out as a passive note.
        hintLabel.setEnabled(false);
        panel.add(hintLabel, "newline");

        panel.add(new JLabel("Filter:"), "split 2, newline");
        panel.add(getFilterField(), "growx");

        return panel;
    }

    @Override
    protected int getDialogWidth() {
        return 400;
    }

    @Override
    protected int getDialogHeight() {
        return 500;
    }

    @Override
    protected SelectionTreeModel getTreeModel() {
        // A new IdTreeModel is created on every call, from whatever context is set at that moment.
        return createTreeModel();
    }
}
