/*
 * Wizard step that edits the ordered search sequence stored under SEARCH_SEQUENCE. Each entry is a
 * string led by a SearchEntry constant: environment variable and directory entries are the
 * constant, a colon and a value, while the search path entry is the constant's text alone. display
 * turns a stored entry back into readable text for the list.
 */
package com.melmedor.wizard.steps;

import com.welneria.internal.gui.ButtonFactory;
import com.melmedor.config.ProjectConfig;
import com.melmedor.config.ProjectConfig.SearchEntry;
import com.melmedor.wizard.ConfigWizard;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * The places searched for a Java runtime, in order.
 */
public class SearchSequenceStep extends ConfigStep {

    public SearchSequenceStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.SEARCH_SEQUENCE_ID, "The executable searches these places in order and starts the first Java runtime "
                + "environment with a suitable version.");
        StringListPanel list = addList(ProjectConfig.SEARCH_SEQUENCE, SearchSequenceStep::display);
        list.addAddButton("Add environment variable...", () -> {
            String name = JOptionPane.showInputDialog(this, "Name of the environment variable with the Java home directory:", "JAVA_HOME");
            // A cancelled dialog or a blank name gives null, so nothing is added; a name typed as
            // " JAVA_HOME " is stored trimmed.
            return name != null && !name.trim().isEmpty() ? SearchEntry.ENV_VAR + ":" + name.trim() : null;
        });
        list.addAddButton("Add directory...", () -> {
            File directory = ButtonFactory.chooseDirectory(this, getConfig().getBaseDirectory(), "Choose a Java home directory");
            return directory != null ? SearchEntry.DIRECTORY + ":" + directory.getPath() : null;
        });
        list.addAddButton("Add search path", () -> SearchEntry.PATH.toString());
        addHelp("A relative directory is relative to the executable's directory, for example <tt>jre</tt> for a bundled Java runtime.");
    }

    /**
     * SearchEntry.of picks the kind and valueIn takes the value after it; any kind other than
     * ENV_VAR and DIRECTORY is shown as the search path.
     */
    private static String display(String entry) {
        SearchEntry kind = SearchEntry.of(entry);
        switch (kind) {
            case ENV_VAR:
                return "Environment variable " + kind.valueIn(entry);
            case DIRECTORY:
                return "Directory " + kind.valueIn(entry);
            default:
                return "java on the search path (PATH)";
        }
    }
}
