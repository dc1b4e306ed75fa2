/*
 * Shows the config's messages in a two-column table of key and text. The model reads the list from
 * the config on every call rather than keeping a copy, so a refresh only has to fire
 * fireTableDataChanged. Editing the text column sets the message's value and marks the config
 * modified.
 */
package com.melmedor.wizard.steps;

import com.melmedor.config.items.Message;
import com.melmedor.wizard.ConfigWizard;

import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The texts of the messages the executable shows when it cannot start the application.
 */
public class MessagesStep extends ConfigStep {

    public MessagesStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.MESSAGES_ID, "The executable shows these messages when it cannot start the application. Double-click "
                + "a text to change it.");
        MessageTableModel model = new MessageTableModel();
        add(new JScrollPane(new JTable(model)), "spanx, grow, push");
        // Without this loader, a list changed by another step or a replaced config would show
        // stale rows.
        addLoader(model::fireTableDataChanged);
    }

    private class MessageTableModel extends AbstractTableModel {
        private List<Message> messages() {
            // Fetched on each call, so a config set later in the wizard is picked up at once.
            return getConfig().getMessages();
        }

        @Override
        public int getRowCount() {
            return messages().size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Message" : "Text";
        }

        @Override
        public Object getValueAt(int row, int column) {
            Message message = messages().get(row);
            return column == 0 ? message.getKey() : message.getValue();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the text column can be edited; the keys stay fixed.
            return column == 1;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Message message = messages().get(row);
            // An unchanged text, such as leaving the cell without typing, does nothing, so the
            // config is not marked modified.
            if (!message.getValue().equals(value)) {
                message.setValue((String)value);
                modified();
            }
        }
    }
}
