package com.melmedor.wizard.common.entry;

import com.welneria.internal.gui.ButtonFactory;
import com.welneria.internal.gui.TextLabel;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.entry.FileEntry;
import com.melmedor.config.items.FileLocation;
import com.install4j.runtime.filechooser.FileChooser;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Entry panel for a path typed in or chosen with a browse button, stored as the location of the
 * entry, a {@link FileEntry} or a {@link FileLocation}.
 */
public abstract class FileEntryEditor extends EntryPanel {
    private final String label;
    private final String helpText;
    private final JTextField pathField = new JTextField();
    private final JButton browseButton = ButtonFactory.createBrowseButton();

    protected FileEntryEditor(String label, String helpText) {
        this.label = label;
        this.helpText = helpText;
        browseButton.addActionListener(e -> browse());
    }

    public abstract String getChooserTitle();

    /**
     * Suffixes the chooser offers, like "jar"; null offers all files.
     */
    public String[] getFileSuffixes() {
        return null;
    }

    /**
     * Description of the offered suffixes.
     */
    public String getFileTypeDescription() {
        return null;
    }

    /**
     * The chooser to show, or null for a plain one.
     */
    public FileChooser getFileChooser() {
        return null;
    }

    /**
     * Whether the field is decorated as a file path field.
     */
    public boolean isFileBased() {
        return false;
    }

    /**
     * The path as typed, trimmed.
     */
    public String getPathInput() {
        return pathField.getText().trim();
    }

    @Override
    public void setupComponents(EntryDialog entryDialog) {
        setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
        add(new JLabel(label));
        add(ButtonFactory.createBrowsePanel(entryDialog.getFieldDecorator().decorate(pathField, isFileBased()), browseButton), "growx");
        add(new TextLabel(helpText), "newline para, spanx, growx, w 100");
    }

    @Override
    public void loadFrom(ConfigBean configComponent) {
        if (configComponent instanceof FileEntry) {
            pathField.setText(((FileEntry) configComponent).getLocation(false));
        } else {
            pathField.setText(((FileLocation) configComponent).getLocation(false));
        }
    }

    @Override
    public void saveTo(ConfigBean configComponent) {
        if (configComponent instanceof FileEntry) {
            ((FileEntry) configComponent).setLocation(getPathInput());
        } else {
            ((FileLocation) configComponent).setLocation(getPathInput());
        }
    }

    @Override
    public void reset() {
        pathField.setText("");
    }

    @Override
    public boolean checkInput() {
        return checkPath(getPathInput(), "a file");
    }

    /**
     * Shows the chooser for the current path and returns the chosen file, or null.
     */
    protected File choosePath(File current) {
        FileChooser chooser = getFileChooser();
        if (chooser == null) {
            chooser = FileChooser.create();
        }
        chooser.parent(this).title(getChooserTitle()).selectedFile(current);
        String[] suffixes = getFileSuffixes();
        if (suffixes != null && suffixes.length > 0) {
            chooser.fileFilter(getFileTypeDescription(), suffixes);
        }
        return chooser.show();
    }

    private void browse() {
        String path = getPathInput();
        File chosen = choosePath(path.isEmpty() ? null : new File(path));
        if (chosen != null) {
            pathField.setText(chosen.getPath());
        }
    }
}
