package com.install4j.gui.views.common.editing;

import com.install4j.DialogUtil;
import com.install4j.config.Project;
import com.install4j.config.variables.VariableDescriptor;
import com.install4j.config.variables.VariableInfo;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Compiler variables that stand for the contents of a text file, written file(path).
 */
public class TextFileVariables {
    public static final Icon TEXT_FILE_ICON = DialogUtil.loadIcon("text_file_16.png");

    private static final String FILE_PREFIX = "file(";

    private TextFileVariables() {
    }

    /**
     * Lets the user choose a text file and returns the variable for its contents, or null if
     * the chooser was cancelled. The path is absolute and uses forward slashes.
     */
    public static VariableInfo selectTextFile(Project project) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Insert Contents Of Text File");
        chooser.setFileFilter(new FileNameExtensionFilter("Text files", "txt", "html", "xml", "properties"));
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        String path = file.getAbsolutePath().replace('\\', '/');
        return new VariableDescriptor(FILE_PREFIX + path + ")", "The contents of the text file " + path + ".");
    }
}
