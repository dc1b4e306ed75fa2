package com.melmedor.config.license;

import com.welneria.internal.license.License;
import com.welneria.internal.license.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The activation page: a serial key, a floating licence server ("remote checkout") or, where
 * offered, an evaluation. The evaluation is offered if the product supports it here or the system
 * property "ejt.autoEvalShow" is true.
 * <p>
 * The constructor calls {@link #createComponents()} and then {@link #layoutComponents(String)}; a
 * subclass adds its own components in overrides of those, after calling super.
 */
public abstract class AbstractActivationPanel extends WizardPanel {
    /**
     * Passed to layoutComponents: starts what a subclass adds below the licence choices, a
     * paragraph apart. It is appended to a constraint, so it begins with a comma.
     */
    private static final String LINK_CONSTRAINT = ", gaptop para";
    private static final int INDENT = 20;

    private final Component owner;
    private final String productName;
    private final String version;

    private JLabel statusLabel;
    private JRadioButton keyButton;
    private JRadioButton floatingButton;
    private JRadioButton evaluationButton;
    private JTextField keyField;
    private JTextField serverField;
    private JPanel floatingPanel;

    protected AbstractActivationPanel(Component owner, String productName, String version) {
        this.owner = owner;
        this.productName = productName;
        this.version = version;
        setLayout(new MigLayout("wrap 1, fillx", "[grow, fill]"));
        createComponents();
        layoutComponents(LINK_CONSTRAINT);
        updateEnabled();
    }

    public abstract License getLicense();

    protected abstract String getSupportEmail();

    protected abstract String getSupportProduct();

    protected abstract boolean isEvaluationSupported();

    protected abstract int getProductId();

    protected abstract String getProductKey();

    protected abstract int getMajorVersion();

    /**
     * Adds the subclass's controls for a floating licence below the server field.
     */
    protected abstract void addFloatingComponents(JPanel panel);

    /**
     * Whether a floating licence can be chosen.
     */
    protected boolean isRemoteCheckoutVisible() {
        return true;
    }

    /**
     * Records the floating licence server in the licence before it is checked out.
     */
    protected void storeFloatingServer(String productId, String server, String majorVersion) {
        getLicense().setFloatingServer(server, productId, majorVersion);
    }

    protected void createComponents() {
        statusLabel = new JLabel();
        keyButton = new JRadioButton("Serial key:");
        floatingButton = new JRadioButton("Floating licence server:");
        evaluationButton = new JRadioButton("Evaluate " + productName + " for " + License.EVALUATION_DAYS + " days");
        ButtonGroup group = new ButtonGroup();
        group.add(keyButton);
        group.add(floatingButton);
        group.add(evaluationButton);
        keyButton.setSelected(true);
        keyButton.addActionListener(e -> updateEnabled());
        floatingButton.addActionListener(e -> updateEnabled());
        evaluationButton.addActionListener(e -> updateEnabled());
        keyField = new JTextField(30);
        serverField = new JTextField(30);
        floatingPanel = new JPanel(new MigLayout("insets 0, fillx", "[][grow]"));
    }

    /**
     * @param linkConstraint appended to the constraint of the first component a subclass adds
     *                       after the licence choices
     */
    protected void layoutComponents(String linkConstraint) {
        add(statusLabel, "gapbottom para");
        add(keyButton);
        add(indent(keyField));
        if (isRemoteCheckoutVisible()) {
            add(floatingButton);
            floatingPanel.add(new JLabel("Server: "));
            floatingPanel.add(serverField, "growx");
            addFloatingComponents(floatingPanel);
            add(indent(floatingPanel));
        }
        if (isEvaluationShown()) {
            add(evaluationButton);
        }
    }

    /**
     * Wraps a component so it stands indented below its option.
     */
    protected JComponent indent(JComponent component) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, INDENT, 0, 0));
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    @Override
    public void initValues() {
        License license = getLicense();
        keyField.setText(license.getKey() == null ? "" : license.getKey());
        serverField.setText(license.getFloatingServer() == null ? "" : license.getFloatingServer());
        boolean nothingEntered = license.getKey() == null && license.getFloatingServer() == null;
        if (license.isFloating() && isRemoteCheckoutVisible()) {
            floatingButton.setSelected(true);
        } else if (isEvaluationShown() && (license.isEvaluation() || nothingEntered)) {
            evaluationButton.setSelected(true);
        } else {
            keyButton.setSelected(true);
        }
        showStatus();
        updateEnabled();
    }

    /**
     * Activates the chosen licence in {@link #getLicense()}. A refusal is shown to the user and
     * leaves the licence in force as it was.
     */
    @Override
    public boolean commit() {
        License license = getLicense();
        int status;
        if (evaluationButton.isSelected() && isEvaluationShown()) {
            status = license.startEvaluation();
        } else if (floatingButton.isSelected() && isRemoteCheckoutVisible()) {
            String server = serverField.getText().trim();
            if (server.isEmpty()) {
                showError("Enter the name of the floating licence server.");
                return false;
            }
            storeFloatingServer(String.valueOf(getProductId()), server, String.valueOf(getMajorVersion()));
            status = license.activateFloating();
        } else {
            status = license.activateKey(keyField.getText());
        }
        showStatus();
        if (status < 0) {
            showError(License.getStatusMessage(status) + "\n\nIf you are sure your entry is right, write to " + getSupportEmail()
                    + ", naming " + getSupportProduct() + " " + version + " and the message above.");
            return false;
        }
        return true;
    }

    @Override
    public void fillReplacements(Map<String, String> replacements) {
        replacements.put("product", getProductKey());
        replacements.put("productId", String.valueOf(getProductId()));
        replacements.put("version", String.valueOf(getMajorVersion()));
    }

    private boolean isEvaluationShown() {
        return isEvaluationSupported() || Boolean.getBoolean("ejt.autoEvalShow");
    }

    private void showStatus() {
        statusLabel.setText(productName + " " + version + ": " + getLicense().getDescription());
    }

    private void updateEnabled() {
        keyField.setEnabled(keyButton.isSelected());
        boolean floating = floatingButton.isSelected();
        for (Component component : floatingPanel.getComponents()) {
            component.setEnabled(floating);
        }
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(isShowing() ? this : owner, message, "Licence", JOptionPane.ERROR_MESSAGE);
    }
}
