/*
 * Keeps the ordered search entries as raw strings in a list model and shows each through describe.
 * The Add popup, Edit (also on double click), Remove and Move buttons change the list.
 * loadSequence fills the model without firing anything, while every user change ends in
 * fireModified, which listeners see as a property change. storeSequence copies the model back into
 * the caller's list. Directory choices start at, and update, the Project's last directory.
 */
package com.melmedor.wizard.jre.search;

import com.welneria.internal.gui.ButtonFactory;
import com.install4j.gui.Project;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Edits the JRE search sequence: the places installers and launchers look for a JRE, in order.
 * Entries are stored as "registry", "envVar:NAME" or "directory:PATH". Every change fires the
 * property "configModified".
 */
public class SearchSequenceEditor extends JPanel {
    /**
     * Property name that listeners register for. fireModified passes false and then true, so the
     * event always fires.
     */
    public static final String CONFIG_MODIFIED = "configModified";
    private static final String REGISTRY = "registry";
    private static final String ENV_VAR_PREFIX = "envVar:";
    private static final String DIRECTORY_PREFIX = "directory:";

    /**
     * Used only to read and remember the last chosen directory.
     */
    private final Project frame;
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final JList<String> list = new JList<>(listModel);

    public SearchSequenceEditor(Project frame) {
        this.frame = frame;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(6);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The model holds the stored form and the renderer shows describe's text instead,
                // so "envVar:JAVA_HOME" is displayed as "Environment variable JAVA_HOME".
                return super.getListCellRendererComponent(list, describe((String) value), index, isSelected, cellHasFocus);
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // editEntry returns at once when nothing is selected, so a double click on
                    // empty space changes nothing.
                    editEntry();
                }
            }
        });

        JButton addButton = new JButton("Add");
        JPopupMenu addMenu = new JPopupMenu();
        // The dialog starts empty. A cancelled or blank answer yields null, which addEntry
        // ignores.
        addMenu.add("Environment variable...").addActionListener(e -> addEntry(askEnvVar("")));
        addMenu.add("Directory...").addActionListener(e -> addEntry(askDirectory(null)));
        addMenu.add("Windows registry").addActionListener(e -> addEntry(REGISTRY));
        // The popup opens just below the button's lower edge.
        addButton.addActionListener(e -> addMenu.show(addButton, 0, addButton.getHeight()));
        JButton editButton = new JButton("Edit");
        editButton.addActionListener(e -> editEntry());
        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> removeEntry());
        JButton upButton = new JButton("Move Up");
        upButton.addActionListener(e -> moveEntry(-1));
        JButton downButton = new JButton("Move Down");
        downButton.addActionListener(e -> moveEntry(1));

        // The scroll pane spans every row of the first column and the buttons stack in the second.
        // The last row row takes the leftover height so the buttons stay at the top, and "sg
        // buttons" gives all five buttons one size.
        setLayout(new MigLayout("insets 0, wrap 2", "[grow, fill][fill]", "[][][][][][grow]"));
        add(new JScrollPane(list), "spany, grow, pushy");
        add(addButton, "sg buttons");
        add(editButton, "sg buttons");
        add(removeButton, "sg buttons");
        add(upButton, "sg buttons");
        add(downButton, "sg buttons");
    }

    /**
     * Loading fires no configModified, so it never counts as an edit.
     */
    public void loadSequence(List<String> entries) {
        listModel.clear();
        for (String entry : entries) {
            listModel.addElement(entry);
        }
    }

    /**
     * The caller's list is cleared first, so it must be mutable. Entries are written in display
     * order.
     */
    public void storeSequence(List<String> entries) {
        entries.clear();
        for (int i = 0; i < listModel.size(); i++) {
            entries.add(listModel.get(i));
        }
    }

    public int getEntryCount() {
        return listModel.size();
    }

    /**
     * Moves the focus into the list, selecting its first entry if there is one.
     */
    public void focusEntry() {
        // Selects the first entry only when nothing is selected, so an existing selection is kept.
        if (!listModel.isEmpty() && list.isSelectionEmpty()) {
            list.setSelectedIndex(0);
        }
        list.requestFocusInWindow();
    }

    private static String describe(String entry) {
        if (entry.equals(REGISTRY)) {
            return "Windows registry";
        } else if (entry.startsWith(ENV_VAR_PREFIX)) {
            return "Environment variable " + entry.substring(ENV_VAR_PREFIX.length());
        } else if (entry.startsWith(DIRECTORY_PREFIX)) {
            return "Directory " + entry.substring(DIRECTORY_PREFIX.length());
        }
        // Strings with none of the known forms are shown unchanged.
        return entry;
    }

    private String askEnvVar(String current) {
        String name = (String) JOptionPane.showInputDialog(this, "Name of the environment variable that points to a JRE or JDK:",
                "Environment Variable", JOptionPane.PLAIN_MESSAGE, null, null, current);
        // The name is trimmed, so "  JAVA_HOME " becomes "envVar:JAVA_HOME". Cancel or blank input
        // gives null.
        return name == null || name.trim().isEmpty() ? null : ENV_VAR_PREFIX + name.trim();
    }

    private String askDirectory(String current) {
        // When editing, the chooser starts at the stored path; when adding, it starts at the last
        // directory.
        File start = current != null ? new File(current) : frame.getLastDirectory();
        File directory = ButtonFactory.chooseDirectory(this, start, "Choose a JRE or JDK directory");
        if (directory == null) {
            return null;
        }
        // The directory is remembered only when the user actually picks one.
        frame.setLastDirectory(directory);
        return DIRECTORY_PREFIX + directory.getPath();
    }

    private void addEntry(String entry) {
        if (entry == null) {
            return;
        }
        // The registry can appear only once. A second add selects and scrolls to the existing
        // entry and fires nothing.
        if (entry.equals(REGISTRY) && listModel.contains(REGISTRY)) {
            list.setSelectedValue(REGISTRY, true);
            return;
        }
        // New entries go right after the selection, or at the end if nothing is selected. With
        // three entries and index 1 selected, the new entry goes in at index 2.
        int index = list.isSelectionEmpty() ? listModel.size() : list.getSelectedIndex() + 1;
        listModel.add(index, entry);
        list.setSelectedIndex(index);
        fireModified();
    }

    private void editEntry() {
        int index = list.getSelectedIndex();
        if (index < 0) {
            return;
        }
        String entry = listModel.get(index);
        // Only environment variable and directory entries can be edited. For the registry, edited
        // is null, so nothing changes.
        String edited = entry.startsWith(ENV_VAR_PREFIX) ? askEnvVar(entry.substring(ENV_VAR_PREFIX.length()))
                : entry.startsWith(DIRECTORY_PREFIX) ? askDirectory(entry.substring(DIRECTORY_PREFIX.length())) : null;
        // Cancelling, or a result equal to the old entry, fires nothing.
        if (edited != null && !edited.equals(entry)) {
            listModel.set(index, edited);
            fireModified();
        }
    }

    private void removeEntry() {
        int index = list.getSelectedIndex();
        if (index >= 0) {
            listModel.remove(index);
            if (!listModel.isEmpty()) {
                // Keeps a selection at the same position, or on the new last entry. Removing index
                // 2 of three entries selects index 1.
                list.setSelectedIndex(Math.min(index, listModel.size() - 1));
            }
            fireModified();
        }
    }

    private void moveEntry(int offset) {
        int index = list.getSelectedIndex();
        int target = index + offset;
        // Moves past either end are ignored, such as Move Up on the first entry.
        if (index >= 0 && target >= 0 && target < listModel.size()) {
            // The removed element is inserted again at the target. Moving b down in [a,b,c]
            // removes it to give [a,c], then inserts it at 2 to give [a,c,b].
            listModel.add(target, listModel.remove(index));
            list.setSelectedIndex(target);
            fireModified();
        }
    }

    private void fireModified() {
        firePropertyChange(CONFIG_MODIFIED, false, true);
    }
}
