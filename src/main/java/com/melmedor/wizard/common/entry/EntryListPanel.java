package com.melmedor.wizard.common.entry;

import com.melmedor.config.ConfigBean;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nullable;

/**
 * A list of typed entries with buttons to add, edit, remove and (when sortable) move them. Adding
 * and editing go through the {@link EntryDialog} of {@link #createEntryDialog()}. Subclasses call
 * {@link #setupList()} at the end of their constructor.
 */
public abstract class EntryListPanel<T extends ConfigBean> extends JPanel {
    private final Component parentComponent;
    private final DefaultListModel<T> listModel = new DefaultListModel<>();
    private final JList<T> list = new JList<>(listModel);
    private final JButton addButton = new JButton("Add");
    private final JButton editButton = new JButton("Edit");
    private final JButton removeButton = new JButton("Remove");
    private final JButton upButton = new JButton("Up");
    private final JButton downButton = new JButton("Down");
    private EntryDialog entryDialog;

    protected EntryListPanel(Component parentComponent) {
        this.parentComponent = parentComponent;
    }

    protected abstract EntryDialog createEntryDialog();

    /**
     * Called after every change of the list or of an entry.
     */
    public abstract void modified();

    /**
     * The dialog for adding and editing, created on first use.
     */
    public EntryDialog getEntryDialog() {
        if (entryDialog == null) {
            entryDialog = createEntryDialog();
        }
        return entryDialog;
    }

    /**
     * The component this list belongs to.
     */
    public Component getParentComponent() {
        return parentComponent;
    }

    /**
     * Whether entries can be moved up and down.
     */
    protected boolean isSortable() {
        return true;
    }

    /**
     * "entry" or, for several, "entries"; used in the button tips.
     */
    public String getItemName(boolean multiple) {
        return multiple ? "entries" : "entry";
    }

    /**
     * Turns an entry from the dialog into the entry that is added.
     */
    protected T convertEntry(T entry) {
        return entry;
    }

    protected ListCellRenderer<Object> getRenderer() {
        return new DefaultListCellRenderer();
    }

    /**
     * Adds a new entry at the end if {@link #isValidEntry} accepts it.
     */
    protected void addEntry(T entry) {
        if (isValidEntry(entry)) {
            listModel.addElement(entry);
        }
    }

    /**
     * Whether the entry may be in the list; entries already in it are checked when edited.
     */
    protected boolean isValidEntry(@Nullable T entry) {
        return entry != null;
    }

    /**
     * Called after an entry was edited in the dialog.
     */
    protected void onEntryChanged(T entry) {
    }

    public List<T> getEntries() {
        return Collections.list(listModel.elements());
    }

    protected void insertEntry(T entry, int index) {
        listModel.add(Math.max(0, Math.min(index, listModel.size())), entry);
    }

    protected void removeEntry(int index) {
        if (index >= 0 && index < listModel.size()) {
            listModel.remove(index);
        }
    }

    /**
     * Shows these entries; the entries themselves are edited in place.
     */
    public void loadEntries(List<? extends T> entries) {
        listModel.clear();
        for (T entry : entries) {
            listModel.addElement(entry);
        }
        updateButtons();
    }

    /**
     * Replaces the contents of the given list with the entries shown.
     */
    public void saveEntries(List<? super T> entries) {
        entries.clear();
        entries.addAll(getEntries());
    }

    /**
     * Builds the list and its buttons.
     */
    protected void setupList() {
        setLayout(new MigLayout("insets 0, hidemode 3", "[grow][]", "[]rel[]rel[]unrel[]rel[]push"));
        list.setCellRenderer(getRenderer());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.addListSelectionListener(e -> updateButtons());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0) {
                    editSelected();
                }
            }
        });
        addButton.setToolTipText("Add " + getItemName(false));
        editButton.setToolTipText("Edit the selected " + getItemName(false));
        removeButton.setToolTipText("Remove the selected " + getItemName(true));
        addButton.addActionListener(e -> addNew());
        editButton.addActionListener(e -> editSelected());
        removeButton.addActionListener(e -> removeSelected());
        upButton.addActionListener(e -> moveSelected(-1));
        downButton.addActionListener(e -> moveSelected(1));
        upButton.setVisible(isSortable());
        downButton.setVisible(isSortable());

        add(new JScrollPane(list), "spany, grow, push");
        add(addButton, "growx, wrap");
        add(editButton, "growx, wrap");
        add(removeButton, "growx, wrap");
        add(upButton, "growx, wrap");
        add(downButton, "growx, wrap");
        updateButtons();
    }

    @SuppressWarnings("unchecked")
    private void addNew() {
        ConfigBean created = getEntryDialog().createEntry();
        if (created != null) {
            addEntry(convertEntry((T) created));
            list.repaint();
            updateButtons();
            modified();
        }
    }

    private void editSelected() {
        T entry = list.getSelectedValue();
        if (entry != null && getEntryDialog().editEntry(entry)) {
            onEntryChanged(entry);
            list.repaint();
            updateButtons();
            modified();
        }
    }

    private void removeSelected() {
        int[] indices = list.getSelectedIndices();
        for (int i = indices.length - 1; i >= 0; i--) {
            listModel.remove(indices[i]);
        }
        if (indices.length > 0) {
            updateButtons();
            modified();
        }
    }

    private void moveSelected(int offset) {
        int index = list.getSelectedIndex();
        int target = index + offset;
        if (index < 0 || target < 0 || target >= listModel.size() || list.getSelectedIndices().length != 1) {
            return;
        }
        T entry = listModel.remove(index);
        listModel.add(target, entry);
        list.setSelectedIndex(target);
        modified();
    }

    private void updateButtons() {
        int[] indices = list.getSelectedIndices();
        editButton.setEnabled(indices.length == 1);
        removeButton.setEnabled(indices.length > 0);
        upButton.setEnabled(indices.length == 1 && indices[0] > 0);
        downButton.setEnabled(indices.length == 1 && indices[0] < listModel.size() - 1);
    }
}
