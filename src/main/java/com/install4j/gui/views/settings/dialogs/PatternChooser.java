/*
 * Edits file name patterns as the lines of a text area in a dialog. choosePatterns sets the title,
 * shows the patterns one per line, and after setVisible returns reads the area back unless the
 * dialog was cancelled.
 */
package com.install4j.gui.views.settings.dialogs;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.TextLabel;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * Edits a list of file name patterns, one per line; the wildcards * and ? are allowed.
 */
public class PatternChooser extends BaseDialog {
    private final JTextArea patternArea = new JTextArea(12, 40);
    /**
     * getDialogTitle returns this value, which stays empty until choosePatterns sets it.
     */
    private String title = "";

    public PatternChooser(Window owner) {
        super(owner);
        initDialog();
    }

    /**
     * Shows the patterns for editing. Returns the edited patterns without blank lines, or null if
     * the dialog was cancelled.
     */
    public List<String> choosePatterns(List<String> patterns, String title) {
        this.title = title;
        setTitle(title);
        patternArea.setText(String.join("\n", patterns));
        // Puts the caret at the start so the area shows the first pattern rather than the end of
        // the text.
        patternArea.setCaretPosition(0);
        setVisible(true);
        if (isCanceled()) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (String line : patternArea.getText().split("\n")) {
            if (!line.trim().isEmpty()) {
                result.add(line.trim());
            }
        }
        return result;
    }

    @Override
    protected String getDialogTitle() {
        return title;
    }

    @Override
    protected JComponent createContentComponent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        panel.add(new TextLabel("Enter one file name pattern per line. The wildcards <tt>*</tt> and <tt>?</tt> can be used."), "wmin 300");
        panel.add(new JScrollPane(patternArea));
        return panel;
    }
}
