package com.melmedor.wizard.steps;

import com.welneria.internal.gui.ButtonFactory;
import com.welneria.internal.gui.EnumRadioButtonGroup;
import com.welneria.internal.gui.TextLabel;
import com.melmedor.Dialogs;
import com.melmedor.wizard.ConfigWizard;
import com.melmedor.wizard.WizardStep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Base of the steps that edit config values. Their fields are bound to config keys: refresh fills
 * them from the config and every edit goes straight back into it and marks it modified.
 */
public abstract class ConfigStep extends WizardStep {
    private final List<Runnable> loaders = new ArrayList<>();
    private boolean loading;

    protected ConfigStep(ConfigWizard wizard, String id, String description) {
        super(wizard, id);
        setLayout(new MigLayout("wrap 2, fillx", "[][grow]", ""));
        add(new TextLabel(description), "spanx, growx, w 100, wrap para");
    }

    /**
     * Shows the current config values, which other steps may have changed.
     */
    public void onShow() {
        refresh();
    }

    @Override
    public void refresh() {
        loading = true;
        try {
            for (Runnable loader : loaders) {
                loader.run();
            }
        } finally {
            loading = false;
        }
    }

    /**
     * Runs loader on every refresh, with changes not counted as edits.
     */
    protected void addLoader(Runnable loader) {
        loaders.add(loader);
    }

    /**
     * True while refresh fills the fields.
     */
    protected boolean isLoading() {
        return loading;
    }

    /**
     * Marks the config modified, unless the change comes from a refresh.
     */
    protected void modified() {
        if (!loading) {
            getWizard().setModified(true);
        }
    }

    protected void store(String key, Object value) {
        if (!loading && getConfig().set(key, value)) {
            getWizard().setModified(true);
        }
    }

    protected void bindText(JTextField field, String key) {
        addLoader(() -> field.setText(getConfig().get(key)));
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                store(key, field.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                store(key, field.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                store(key, field.getText());
            }
        });
    }

    protected JTextField addTextField(String label, String key) {
        return addTextField(label, key, new JTextField());
    }

    protected JTextField addTextField(String label, String key, JTextField field) {
        bindText(field, key);
        add(new JLabel(label));
        add(getWizard().decorate(field), "growx");
        return field;
    }

    /**
     * A text field for a path with a button that opens a chooser; suffixes restrict the files
     * offered, null offers directories.
     */
    protected JTextField addFileField(String label, String key, String title, String[] suffixes, String description) {
        JTextField field = new JTextField();
        bindText(field, key);
        JButton button = ButtonFactory.createBrowseButton();
        button.addActionListener(e -> {
            File start = field.getText().trim().isEmpty() ? getConfig().getBaseDirectory() : new File(field.getText().trim());
            File chosen = suffixes == null ? ButtonFactory.chooseDirectory(this, start, title)
                    : ButtonFactory.chooseFile(this, start, title, suffixes, description);
            if (chosen != null) {
                field.setText(chosen.getPath());
            }
        });
        add(new JLabel(label));
        add(ButtonFactory.createBrowsePanel(getWizard().decorate(field, true), button), "growx");
        return field;
    }

    protected JCheckBox addCheckBox(String text, String key) {
        JCheckBox checkBox = new JCheckBox(text);
        addLoader(() -> checkBox.setSelected(getConfig().getBoolean(key)));
        checkBox.addActionListener(e -> store(key, checkBox.isSelected()));
        add(checkBox, "spanx");
        return checkBox;
    }

    protected <E extends Enum<E>> void addRadioButtons(String key, Class<E> type) {
        EnumRadioButtonGroup<E> group = new EnumRadioButtonGroup<>(type.getEnumConstants());
        addLoader(() -> group.setSelected(getConfig().getEnum(key, type)));
        group.addActionListener(e -> store(key, group.getSelected()));
        group.addTo(this, "spanx");
    }

    protected <E extends Enum<E>> JComboBox<E> addComboBox(String label, String key, Class<E> type) {
        JComboBox<E> comboBox = new JComboBox<>(type.getEnumConstants());
        addLoader(() -> comboBox.setSelectedItem(getConfig().getEnum(key, type)));
        comboBox.addActionListener(e -> store(key, comboBox.getSelectedItem()));
        add(new JLabel(label));
        add(comboBox);
        return comboBox;
    }

    /**
     * A list of strings bound to the string list under key.
     *
     * @param display the text shown for an entry
     */
    protected StringListPanel addList(String key, Function<String, String> display) {
        StringListPanel panel = new StringListPanel(display, entries -> {
            List<String> list = getConfig().getList(key);
            list.clear();
            list.addAll(entries);
            modified();
        });
        addLoader(() -> panel.setEntries(getConfig().getList(key)));
        add(panel, "spanx, grow, push");
        return panel;
    }

    protected void addHelp(String html) {
        add(new TextLabel(html), "spanx, growx, w 100");
    }

    /**
     * Tells the user "Please enter WHAT." and returns false if field is blank.
     */
    protected boolean checkNotEmpty(JTextField field, String what) {
        if (field.getText().trim().isEmpty()) {
            showWarning("Please enter " + what + ".");
            field.requestFocus();
            return false;
        }
        return true;
    }

    protected void showWarning(String message) {
        Dialogs.showMessage(getWizard(), null, message, JOptionPane.WARNING_MESSAGE);
    }
}
