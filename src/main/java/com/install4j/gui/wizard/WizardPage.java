package com.install4j.gui.wizard;

import com.install4j.DialogUtil;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * One page of a wizard: a title, the page's own panel and the Back, Next and Cancel buttons. A
 * subclass calls {@link #init()} at the end of its constructor; init creates the components,
 * registers the listeners and lays the page out.
 */
public abstract class WizardPage extends JPanel implements ActionListener {
    private final WizardContext context;
    protected JButton nextButton;
    protected JButton backButton;
    private JButton cancelButton;

    protected WizardPage(WizardContext context, String name) {
        this.context = context;
        setName(name);
    }

    public WizardContext getContext() {
        return context;
    }

    protected abstract String getTitle();

    /**
     * The content of the page, between the title and the buttons. Called once, by init.
     */
    protected abstract JPanel createPanel();

    protected void init() {
        initComponents();
        addListeners();
        setLayout(new MigLayout("wrap", "[grow]", "[]para[grow]para[]"));
        JLabel titleLabel = new JLabel(getTitle());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2));
        add(titleLabel);
        add(createPanel(), "grow");
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "push[][][]"));
        buttonPanel.add(backButton, "sg buttons");
        buttonPanel.add(nextButton, "sg buttons");
        buttonPanel.add(cancelButton, "sg buttons, gapleft unrel");
        add(buttonPanel, "growx");
    }

    protected void initComponents() {
        backButton = new JButton("< Back");
        nextButton = new JButton("Next >");
        cancelButton = new JButton("Cancel");
    }

    protected void addListeners() {
        backButton.addActionListener(this);
        nextButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }

    /**
     * Called each time the page is shown.
     */
    public void onPageShow() {
        backButton.setEnabled(!context.isFirstPage(this));
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == nextButton) {
            context.showNextPage();
        } else if (source == backButton) {
            context.showPreviousPage();
        } else if (source == cancelButton) {
            context.cancel();
        }
    }

    /**
     * For the last page: only a Close button is left.
     */
    protected void hideNavigationButtons() {
        nextButton.setVisible(false);
        backButton.setVisible(false);
        cancelButton.setText("Close");
    }

    /**
     * An enabled field that is empty shows the message and gets the focus. A disabled field is not
     * checked.
     *
     * @param pageName the name of the page that checks; the message is titled with the page title
     */
    protected boolean validateRequired(String pageName, JTextField field, String message) {
        if (field.isEnabled() && field.getText().trim().isEmpty()) {
            DialogUtil.showMessage(getOwnerWindow(), getTitle(), message, JOptionPane.WARNING_MESSAGE);
            field.requestFocus();
            return false;
        }
        return true;
    }

    protected Window getOwnerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }
}
