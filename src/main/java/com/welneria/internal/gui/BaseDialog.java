package com.welneria.internal.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * A modal dialog with a content area and a row of OK, Cancel and (when there is help text) Help
 * buttons. After setVisible(true) returns, {@link #isCanceled()} tells how it was closed. Closing
 * the window or pressing Escape cancels; Enter presses OK.
 * <p>
 * Subclasses supply the title and the content and set the dialog up in stages:
 * {@link #initComponents()} creates the buttons, {@link #initDialog()} configures the window,
 * {@link #buildLayout()} asks for the content and lays everything out, and {@link #finishInit()}
 * sizes and places the dialog. A subclass may call just initDialog() from its constructor; the
 * remaining stages then run when the dialog is first shown, after the subclass has finished
 * constructing. The dialog is hidden, not disposed, when it closes, so it can be shown again.
 */
public abstract class BaseDialog extends JDialog {
    /**
     * STANDARD puts a margin around the content; FULL lets header and content reach the edges.
     */
    public enum Mode {
        STANDARD, FULL
    }

    private static final int MARGIN = 12;

    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private boolean componentsCreated;
    private boolean dialogInitialized;
    private boolean layoutBuilt;
    private boolean finished;
    private boolean canceled = true;

    protected BaseDialog(Window owner) {
        super(owner, ModalityType.APPLICATION_MODAL);
    }

    protected BaseDialog(DialogOwner owner) {
        this(owner.getOwnerWindow());
    }

    protected abstract String getDialogTitle();

    /**
     * The component shown between the header and the buttons. Called once, when the layout is
     * built.
     */
    protected abstract JComponent createContentComponent();

    /**
     * A positive value fixes the width. A negative value -w keeps the packed width but makes it
     * at least w, so -1 simply keeps the packed width.
     */
    protected int getPreferredWidth() {
        return -1;
    }

    /**
     * Same rules as {@link #getPreferredWidth()}.
     */
    protected int getPreferredHeight() {
        return -1;
    }

    /**
     * Text (HTML allowed) shown by the Help button. Without help text there is no Help button.
     */
    protected String getHelpText() {
        return null;
    }

    protected boolean isHelpEnabled() {
        return true;
    }

    protected boolean isHeaderVisible() {
        return false;
    }

    /**
     * The header shown above the content when {@link #isHeaderVisible()}; by default the dialog
     * title in a large bold font.
     */
    protected JPanel createHeader() {
        JPanel header = new JPanel(new MigLayout("insets " + MARGIN, "[grow]"));
        header.setOpaque(false);
        JLabel label = new JLabel(getDialogTitle());
        label.setFont(label.getFont().deriveFont(Font.BOLD, label.getFont().getSize2D() + 4));
        header.add(label);
        return header;
    }

    /**
     * A background for the whole dialog, or null for the look and feel's default.
     */
    protected Color getBackgroundColor() {
        return null;
    }

    protected boolean isUserResizable() {
        return true;
    }

    protected Mode getLayoutMode() {
        return Mode.STANDARD;
    }

    /**
     * Called before the content is created, for subclasses that build link actions the content
     * refers to. There are none by default.
     */
    protected void createLinks() {
    }

    /**
     * Sets the button texts, the default button and whether Help is shown.
     */
    protected void configureButtons() {
        okButton.setText("OK");
        cancelButton.setText("Cancel");
        helpButton.setText("Help");
        helpButton.setVisible(isHelpEnabled() && getHelpText() != null);
        getRootPane().setDefaultButton(okButton);
    }

    protected void initComponents() {
        okButton = new JButton("OK");
        okButton.addActionListener(e -> performOk());
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> onCancel());
        helpButton = new JButton("Help");
        helpButton.addActionListener(e -> showHelp());
        buttonPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "[]push[][]"));
        buttonPanel.setOpaque(false);
        buttonPanel.add(helpButton);
        buttonPanel.add(okButton, "sg buttons");
        buttonPanel.add(cancelButton, "sg buttons");
        componentsCreated = true;
    }

    protected void initDialog() {
        if (!componentsCreated) {
            initComponents();
        }
        setTitle(getDialogTitle());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                handleClose();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeDialog");
        getRootPane().getActionMap().put("closeDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleClose();
            }
        });
        setResizable(isUserResizable());
        dialogInitialized = true;
    }

    protected void buildLayout() {
        if (!dialogInitialized) {
            initDialog();
        }
        createLinks();
        configureButtons();

        JPanel root = (JPanel) getContentPane();
        root.removeAll();
        root.setLayout(new BorderLayout());
        Color background = getBackgroundColor();
        if (background != null) {
            root.setBackground(background);
        }
        if (isHeaderVisible()) {
            JComponent header = createHeader();
            if (header != null) {
                root.add(header, BorderLayout.NORTH);
            }
        }
        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        if (getLayoutMode() == Mode.STANDARD) {
            center.setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
        }
        center.add(createContentComponent(), BorderLayout.CENTER);
        root.add(center, BorderLayout.CENTER);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, MARGIN, MARGIN, MARGIN));
        root.add(buttonPanel, BorderLayout.SOUTH);
        layoutBuilt = true;
    }

    protected void finishInit() {
        if (!layoutBuilt) {
            buildLayout();
        }
        pack();
        setSize(size(getPreferredWidth(), getWidth()), size(getPreferredHeight(), getHeight()));
        setLocationRelativeTo(getOwner());
        finished = true;
    }

    private static int size(int preferred, int packed) {
        return preferred > 0 ? preferred : Math.max(packed, -preferred);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            if (!layoutBuilt) {
                buildLayout();
            }
            if (!finished) {
                finishInit();
            }
            canceled = true;
        }
        super.setVisible(visible);
    }

    /**
     * What OK does: the OK button, Enter and subclasses (for example on a double click) come
     * here. Ignored while the OK button is disabled.
     */
    protected void performOk() {
        if (okButton == null || okButton.isEnabled()) {
            onOk();
        }
    }

    /**
     * Closes the dialog as confirmed.
     */
    protected void onOk() {
        canceled = false;
        setVisible(false);
    }

    /**
     * Closes the dialog as canceled.
     */
    protected void onCancel() {
        canceled = true;
        setVisible(false);
    }

    /**
     * Closing the window or pressing Escape; cancels by default.
     */
    protected void handleClose() {
        onCancel();
    }

    /**
     * Whether the dialog was last closed any other way than with OK.
     */
    public boolean isCanceled() {
        return canceled;
    }

    protected JButton getOkButton() {
        return okButton;
    }

    protected JButton getCancelButton() {
        return cancelButton;
    }

    protected JPanel getButtonPanel() {
        return buttonPanel;
    }

    private void showHelp() {
        TextLabel text = new TextLabel(getHelpText());
        JOptionPane.showMessageDialog(this, text, getDialogTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
}
