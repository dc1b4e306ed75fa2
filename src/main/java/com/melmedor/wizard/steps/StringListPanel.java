/*
 * Swing panel that keeps an ordered list of strings in a DefaultListModel, shows them through a
 * display function and puts a column of buttons on the right. The model is the only store of
 * entries; each change made through a button passes a new list of all entries to the change
 * handler, while setEntries refills the model without calling it.
 */
package com.melmedor.wizard.steps;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * An ordered list of strings with buttons to add, remove and move them. After every change the
 * change handler gets the new contents.
 */
class StringListPanel extends JPanel {
    private final DefaultListModel<String> model = new DefaultListModel<>();
    private final JList<String> list = new JList<>(model);
    /**
     * The constructor adds Remove, Up and Down last, and addAddButton relies on them being the
     * final three components.
     */
    private final JPanel buttonPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
    private final Consumer<List<String>> changeHandler;

    /**
     * @param display the text shown for an entry
     */
    StringListPanel(Function<String, String> display, Consumer<List<String>> changeHandler) {
        super(new MigLayout("insets 0", "[grow][]", "[grow]"));
        this.changeHandler = changeHandler;
        DefaultListCellRenderer renderer = new DefaultListCellRenderer();
        // Only the shown text changes: each value goes through display before the default renderer
        // draws it, while the model keeps the raw entries.
        list.setCellRenderer((l, value, index, selected, focus) -> renderer.getListCellRendererComponent(l, display.apply(value), index, selected, focus));
        add(new JScrollPane(list), "grow, push");
        add(buttonPanel, "top");
        addButton("Remove", () -> {
            int index = list.getSelectedIndex();
            if (index >= 0) {
                model.remove(index);
                changeHandler.accept(getEntries());
            }
        });
        addButton("Up", () -> move(-1));
        addButton("Down", () -> move(1));
    }

    /**
     * Adds a button that appends the string the supplier returns; a null string adds nothing.
     * Such buttons come before the remove and move buttons.
     */
    void addAddButton(String text, Supplier<String> supplier) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            String entry = supplier.get();
            if (entry != null) {
                model.addElement(entry);
                changeHandler.accept(getEntries());
            }
        });
        // Inserting at count minus 3 puts the new button just ahead of the three fixed ones; with
        // [Add1, Remove, Up, Down] the count is 4, so the next button goes to index 1, after Add1.
        buttonPanel.add(button, buttonPanel.getComponentCount() - 3);
    }

    /**
     * Unlike the buttons, this does not call the change handler.
     */
    void setEntries(List<String> entries) {
        model.clear();
        entries.forEach(model::addElement);
    }

    List<String> getEntries() {
        return Collections.list(model.elements());
    }

    private void addButton(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        buttonPanel.add(button);
    }

    private void move(int offset) {
        int index = list.getSelectedIndex();
        int target = index + offset;
        // Moves only when something is selected and the target stays in the list, so Up on the
        // first entry or Down on the last does nothing; the selection follows the moved entry.
        if (index >= 0 && target >= 0 && target < model.size()) {
            model.add(target, model.remove(index));
            list.setSelectedIndex(target);
            changeHandler.accept(getEntries());
        }
    }
}
