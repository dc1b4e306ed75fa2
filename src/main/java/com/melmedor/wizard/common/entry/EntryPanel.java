package com.melmedor.wizard.common.entry;

import com.melmedor.config.ConfigRoot;
import com.melmedor.config.ConfigBean;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the entries of one {@link EntryTypeDescriptor} inside an {@link EntryDialog}. The dialog
 * creates the panel, calls {@link #setupComponents} once, then {@link #reset} or
 * {@link #loadFrom} before each showing, and on OK {@link #checkInput} and {@link #saveTo}.
 */
public abstract class EntryPanel extends JPanel {
    private EntryDialog dialog;

    /**
     * A new, empty entry of this panel's kind.
     */
    public abstract ConfigBean createConfigComponent(ConfigRoot root);

    /**
     * Creates and lays out the components; the dialog gives access to the field decorator.
     */
    public abstract void setupComponents(EntryDialog entryDialog);

    public abstract void loadFrom(ConfigBean configComponent);

    public abstract void saveTo(ConfigBean configComponent);

    /**
     * Clears the components for a new entry.
     */
    public abstract void reset();

    /**
     * Tells the user what is missing and returns false if the input cannot be saved.
     */
    public abstract boolean checkInput();

    /**
     * The dialog that holds this panel; set before {@link #setupComponents} is called.
     */
    public EntryDialog getDialog() {
        return dialog;
    }

    void install(EntryDialog entryDialog) {
        dialog = entryDialog;
        setupComponents(entryDialog);
    }

    /**
     * An empty or blank field shows "Please enter WHAT." and gets the focus.
     */
    protected boolean checkNotEmpty(JTextField field, String what) {
        if (field.getText().trim().isEmpty()) {
            showMissing(what);
            field.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Same as {@link #checkNotEmpty} for a path that is not taken from a field.
     */
    protected boolean checkPath(String path, String what) {
        if (path == null || path.trim().isEmpty()) {
            showMissing(what);
            return false;
        }
        return true;
    }

    private void showMissing(String what) {
        JOptionPane.showMessageDialog(this, "Please enter " + what + ".", dialog != null ? dialog.getTitle() : null, JOptionPane.WARNING_MESSAGE);
    }
}
