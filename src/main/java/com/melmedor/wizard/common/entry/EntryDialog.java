package com.melmedor.wizard.common.entry;

import com.welneria.internal.gui.BaseDialog;
import com.melmedor.config.ConfigProvider;
import com.melmedor.config.ConfigBean;
import com.melmedor.wizard.components.TextFieldWrapper;

import java.awt.CardLayout;
import java.awt.LayoutManager;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nullable;

/**
 * Dialog that adds or edits one entry of a list: the user picks the kind of entry (only when
 * adding) and fills in the panel of that kind. Subclasses name the kinds and the title and call
 * {@link #setupDialog()} at the end of their constructor.
 */
public abstract class EntryDialog extends BaseDialog {
    private final TextFieldWrapper fieldDecorator;
    private final ConfigProvider configProvider;
    private final Map<EntryTypeDescriptor, EntryPanel> panels = new LinkedHashMap<>();
    private final Map<EntryTypeDescriptor, JRadioButton> typeButtons = new LinkedHashMap<>();
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private EntryTypeDescriptor selectedType;

    protected EntryDialog(Window owner, TextFieldWrapper fieldDecorator, ConfigProvider configProvider) {
        super(owner);
        this.fieldDecorator = fieldDecorator;
        this.configProvider = configProvider;
    }

    /**
     * The kinds of entries in the order they are offered.
     */
    protected abstract List<? extends EntryTypeDescriptor> getEntryTypes();

    @Override
    protected abstract String getDialogTitle();

    /**
     * The width of the dialog: positive fixes it, -w makes it at least w.
     */
    protected int getDialogWidth() {
        return -1;
    }

    /**
     * Kinds for which this returns false are not offered.
     */
    protected boolean isEntryTypeAvailable(EntryTypeDescriptor entryTypeDescriptor) {
        return true;
    }

    public TextFieldWrapper getFieldDecorator() {
        return fieldDecorator;
    }

    public ConfigProvider getConfigProvider() {
        return configProvider;
    }

    /**
     * Creates the panels of the offered kinds and sets the dialog up.
     */
    protected void setupDialog() {
        ButtonGroup group = new ButtonGroup();
        for (EntryTypeDescriptor type : getEntryTypes()) {
            if (!isEntryTypeAvailable(type)) {
                continue;
            }
            EntryPanel panel = createPanel(type);
            panel.install(this);
            panels.put(type, panel);
            cardPanel.add(panel, type.getKey());
            JRadioButton button = new JRadioButton(type.toString());
            button.addActionListener(e -> showType(type));
            group.add(button);
            typeButtons.put(type, button);
        }
        if (!panels.isEmpty()) {
            selectEntryType(panels.keySet().iterator().next());
        }
        initDialog();
    }

    @Override
    protected JComponent createContentComponent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        addComponents(panel);
        return panel;
    }

    /**
     * Adds the kind selection and the panel of the selected kind; subclasses may add more below.
     */
    protected void addComponents(JPanel panel) {
        JPanel typePanel = createTitledPanel("Entry Type", new MigLayout("insets 0, wrap"));
        for (JRadioButton button : typeButtons.values()) {
            typePanel.add(button);
        }
        panel.add(typePanel, "growx");
        JPanel detailPanel = createTitledPanel("Entry Details", new MigLayout("insets 0", "[grow]", "[grow]"));
        detailPanel.add(cardPanel, "grow");
        panel.add(detailPanel, "grow");
    }

    protected JPanel createTitledPanel(String title, LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        return panel;
    }

    @Override
    protected int getPreferredWidth() {
        return getDialogWidth();
    }

    @Nullable
    public EntryTypeDescriptor getSelectedEntryType() {
        return selectedType;
    }

    public void selectEntryType(EntryTypeDescriptor entryTypeDescriptor) {
        JRadioButton button = typeButtons.get(entryTypeDescriptor);
        if (button != null) {
            button.setSelected(true);
            showType(entryTypeDescriptor);
        }
    }

    public void setEntryTypeEnabled(EntryTypeDescriptor entryTypeDescriptor, boolean enabled) {
        JRadioButton button = typeButtons.get(entryTypeDescriptor);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Selects the kind of the entry and loads it into that kind's panel.
     */
    public void readEntry(ConfigBean configComponent) {
        EntryTypeDescriptor type = findType(configComponent);
        if (type != null) {
            selectEntryType(type);
            panels.get(type).loadFrom(configComponent);
        }
    }

    /**
     * Saves the selected panel into the entry.
     */
    public void writeEntry(ConfigBean configComponent) {
        panels.get(selectedType).saveTo(configComponent);
    }

    /**
     * Shows the dialog for a new entry. Returns the entry, or null if the dialog was canceled.
     */
    @Nullable
    public ConfigBean createEntry() {
        for (EntryPanel panel : panels.values()) {
            panel.reset();
        }
        for (JRadioButton button : typeButtons.values()) {
            button.setVisible(true);
        }
        if (selectedType == null || !typeButtons.get(selectedType).isEnabled()) {
            for (Map.Entry<EntryTypeDescriptor, JRadioButton> entry : typeButtons.entrySet()) {
                if (entry.getValue().isEnabled()) {
                    selectEntryType(entry.getKey());
                    break;
                }
            }
        }
        setVisible(true);
        if (isCanceled() || selectedType == null) {
            return null;
        }
        ConfigBean configComponent = panels.get(selectedType).createConfigComponent(configProvider.getBaseConfig());
        writeEntry(configComponent);
        return configComponent;
    }

    /**
     * Shows the dialog for an existing entry; its kind cannot be changed. Returns whether the
     * entry was changed.
     */
    public boolean editEntry(ConfigBean configComponent) {
        EntryTypeDescriptor type = findType(configComponent);
        if (type == null) {
            return false;
        }
        readEntry(configComponent);
        for (Map.Entry<EntryTypeDescriptor, JRadioButton> entry : typeButtons.entrySet()) {
            entry.getValue().setVisible(entry.getKey() == type);
        }
        setVisible(true);
        if (isCanceled()) {
            return false;
        }
        writeEntry(configComponent);
        return true;
    }

    @Override
    protected void performOk() {
        if (selectedType != null && panels.get(selectedType).checkInput()) {
            super.performOk();
        }
    }

    @Nullable
    private EntryTypeDescriptor findType(ConfigBean configComponent) {
        for (EntryTypeDescriptor type : panels.keySet()) {
            if (type.getConfigClass() == configComponent.getClass()) {
                return type;
            }
        }
        for (EntryTypeDescriptor type : panels.keySet()) {
            if (type.getConfigClass().isInstance(configComponent)) {
                return type;
            }
        }
        return null;
    }

    private void showType(EntryTypeDescriptor type) {
        selectedType = type;
        cardLayout.show(cardPanel, type.getKey());
    }

    private EntryPanel createPanel(EntryTypeDescriptor type) {
        Class<? extends EntryPanel> panelClass = type.getEntryPanelClass();
        try {
            for (Constructor<?> constructor : panelClass.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 1 && parameters[0].isInstance(configProvider)) {
                    return (EntryPanel) constructor.newInstance(configProvider);
                }
            }
            return panelClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + panelClass.getName(), e);
        }
    }
}
