package com.install4j.gui.views.components;

import com.melmedor.util.OsArchFormatter;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Chooses the principal language among all languages. A language this program does not list is
 * added when it is selected, so that a project keeps it.
 */
public class PrincipalLanguageCombo extends JComboBox<OsArchFormatter.Entry> {

    public PrincipalLanguageCombo() {
        super(new DefaultComboBoxModel<>(OsArchFormatter.getInstance().getLanguages().toArray(new OsArchFormatter.Entry[0])));
        setMaximumRowCount(20);
    }

    /**
     * Selects the listed language with the ID of the given one.
     */
    @Override
    public void setSelectedItem(Object item) {
        if (item instanceof OsArchFormatter.Entry) {
            OsArchFormatter.Entry language = (OsArchFormatter.Entry) item;
            for (int i = 0; i < getItemCount(); i++) {
                if (getItemAt(i).getId().equals(language.getId())) {
                    super.setSelectedItem(getItemAt(i));
                    return;
                }
            }
            addItem(language);
        }
        super.setSelectedItem(item);
    }

    public OsArchFormatter.Entry getSelectedLanguage() {
        return (OsArchFormatter.Entry) getSelectedItem();
    }
}
