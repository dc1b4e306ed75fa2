package com.install4j.gui.views.components;

import com.melmedor.util.InstallerLanguages;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Chooses the principal language among all languages. A language this program does not list is
 * added when it is selected, so that a project keeps it.
 */
public class PrincipalLanguageCombo extends JComboBox<InstallerLanguages.Entry> {

    public PrincipalLanguageCombo() {
        super(new DefaultComboBoxModel<>(InstallerLanguages.getInstance().getLanguages().toArray(new InstallerLanguages.Entry[0])));
        setMaximumRowCount(20);
    }

    /**
     * Selects the listed language with the ID of the given one.
     */
    @Override
    public void setSelectedItem(Object item) {
        if (item instanceof InstallerLanguages.Entry) {
            InstallerLanguages.Entry language = (InstallerLanguages.Entry) item;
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

    public InstallerLanguages.Entry getSelectedLanguage() {
        return (InstallerLanguages.Entry) getSelectedItem();
    }
}
