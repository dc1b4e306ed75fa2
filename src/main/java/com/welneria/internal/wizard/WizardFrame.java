package com.welneria.internal.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Window that leads the user through a sequence of steps. Subclasses declare the steps in
 * createStepIndex, as top-level steps each followed by its sub-steps, and add one page per step.
 * The step index is shown at the left on top of the side panel; Back and Next move through the
 * steps in index order, and on the last step Next finishes the wizard. Compile asks the page shown
 * to build the wizard's result.
 * <p>
 * Each time a step is shown, the wizard listeners get its id. When the user finishes, they get
 * DIALOG_COMPLETED and may veto with cancelCompletion; otherwise the application is exited. A
 * subclass that implements WizardListener is registered as a listener itself.
 */
public abstract class WizardFrame extends JFrame {
    /**
     * Passed to the listeners when the user finishes the wizard; it is not the id of a step.
     */
    public static final String DIALOG_COMPLETED = "dialogCompleted";

    private static final int SUB_STEP_INDENT = 16;

    private final Window parentWindow;
    private final List<WizardListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, StepEntry> steps = new HashMap<>();
    private final List<StepEntry> topSteps = new ArrayList<>();
    private final List<WizardPage> pages = new ArrayList<>();
    private final Map<String, WizardPage> assignedPages = new HashMap<>();

    private final CardLayout cards = new CardLayout();
    private final JPanel pagePanel = new JPanel(cards);
    private final JLabel titleLabel = new JLabel(" ");
    private final DefaultListModel<StepEntry> stepListModel = new DefaultListModel<>();
    private final JList<StepEntry> stepList = new JList<>(stepListModel);
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    private final JButton quitButton = new JButton("Quit");
    private final JButton compileButton = new JButton("Compile");

    private String currentStepId;
    private boolean updatingStepList;
    private boolean completionCancelled;

    /**
     * @param parentWindow the window the wizard is centred on, or null for the screen
     */
    protected WizardFrame(Window parentWindow, String title) {
        super(title);
        this.parentWindow = parentWindow;
        if (this instanceof WizardListener) {
            addWizardListener((WizardListener) this);
        }
        initFrame();
    }

    public void addWizardListener(WizardListener listener) {
        listeners.add(listener);
    }

    public void removeWizardListener(WizardListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds the window: the step index, the page area and the navigation buttons.
     */
    protected void initFrame() {
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                requestExit();
            }
        });

        createStepIndex();
        for (StepEntry top : topSteps) {
            stepListModel.addElement(top);
            for (StepEntry sub : top.subSteps) {
                stepListModel.addElement(sub);
            }
        }

        stepList.setOpaque(false);
        stepList.setEnabled(isStepListEnabled());
        stepList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stepList.setCellRenderer(new StepRenderer());
        stepList.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        stepList.addListSelectionListener(e -> {
            StepEntry selected = stepList.getSelectedValue();
            if (updatingStepList || e.getValueIsAdjusting() || selected == null || selected.id.equals(currentStepId)) {
                return;
            }
            if (canJumpTo(selected.id)) {
                showStep(selected.id);
            } else {
                selectCurrentInStepList();
            }
        });

        JPanel sidePanel = new JPanel(new OverlayFillLayout()) {
            @Override
            public boolean isOptimizedDrawingEnabled() {
                return false;
            }
        };
        // The first child is painted on top, so the index lies over the side panel.
        sidePanel.add(stepList);
        JComponent sideBackground = createSidePanel();
        if (sideBackground != null) {
            sidePanel.add(sideBackground);
        }

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2f));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        JPanel header = new JPanel(new BorderLayout());
        header.add(titleLabel, BorderLayout.CENTER);
        header.add(new JSeparator(), BorderLayout.SOUTH);

        pagePanel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        backButton.addActionListener(e -> goBack());
        nextButton.addActionListener(e -> goNext());
        quitButton.addActionListener(e -> requestExit());
        compileButton.addActionListener(e -> getPage(currentStepId).onCompileRequested());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(compileButton);
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(quitButton);
        JPanel footer = new JPanel(new BorderLayout());
        footer.add(new JSeparator(), BorderLayout.NORTH);
        footer.add(buttons, BorderLayout.CENTER);

        JPanel main = new JPanel(new BorderLayout());
        main.add(header, BorderLayout.NORTH);
        main.add(pagePanel, BorderLayout.CENTER);
        main.add(footer, BorderLayout.SOUTH);

        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(sidePanel, BorderLayout.WEST);
        content.add(main, BorderLayout.CENTER);

        updateButtons();
        setSize(getDefaultWidth(), getDefaultHeight());
        setLocationRelativeTo(parentWindow);
    }

    /**
     * Declares the steps with addStep and addSubStep. The order of the calls is the navigation
     * order, with each sub-step after its parent.
     */
    protected abstract void createStepIndex();

    protected void addStep(String id, String title) {
        StepEntry entry = new StepEntry(id, title, false);
        steps.put(id, entry);
        topSteps.add(entry);
    }

    protected void addSubStep(String parentId, String id, String title) {
        StepEntry parent = steps.get(parentId);
        if (parent == null) {
            throw new IllegalArgumentException("Unknown step " + parentId);
        }
        StepEntry entry = new StepEntry(id, title, true);
        steps.put(id, entry);
        parent.subSteps.add(entry);
    }

    /**
     * Adds a page. It is shown for the step with the page's id unless assignStep binds it to a
     * step.
     */
    protected void addPage(WizardPage page) {
        pages.add(page);
        pagePanel.add(page, cardName(page));
    }

    protected void assignStep(WizardPage page, String stepId) {
        assignedPages.put(stepId, page);
    }

    /**
     * True if the step is in the index and has a page.
     */
    public boolean canShowStep(String stepId) {
        return steps.containsKey(stepId) && getPage(stepId) != null;
    }

    /**
     * Whether the user may click the step in the step index. Only steps that can be shown
     * qualify, and only while the step index is enabled.
     */
    protected boolean canJumpTo(String stepId) {
        return isStepListEnabled() && canShowStep(stepId);
    }

    /**
     * Whether the user can pick steps from the step index. The default is false: only Back and
     * Next navigate.
     */
    protected boolean isStepListEnabled() {
        return false;
    }

    /**
     * The component the step index is drawn on, or null for none.
     */
    protected JComponent createSidePanel() {
        return null;
    }

    protected int getDefaultWidth() {
        return 750;
    }

    protected int getDefaultHeight() {
        return 550;
    }

    /**
     * The step Back leads to from the step, or null on the first step.
     */
    protected String getPreviousStep(String stepId) {
        List<String> order = getStepOrder();
        for (int i = order.indexOf(stepId) - 1; i >= 0; i--) {
            if (canShowStep(order.get(i))) {
                return order.get(i);
            }
        }
        return null;
    }

    /**
     * The step Next leads to from the step, or null on the last step.
     */
    protected String getNextStep(String stepId) {
        List<String> order = getStepOrder();
        int index = order.indexOf(stepId);
        if (index < 0) {
            return null;
        }
        for (int i = index + 1; i < order.size(); i++) {
            if (canShowStep(order.get(i))) {
                return order.get(i);
            }
        }
        return null;
    }

    /**
     * The id of the step shown, or null before the wizard is first shown.
     */
    public String getCurrentStep() {
        return currentStepId;
    }

    /**
     * Shows the step's page and notifies the listeners. Steps that cannot be shown are ignored.
     */
    public void showStep(String stepId) {
        if (!canShowStep(stepId)) {
            return;
        }
        WizardPage page = getPage(stepId);
        page.ensureInitialized();
        cards.show(pagePanel, cardName(page));
        currentStepId = stepId;
        titleLabel.setText(steps.get(stepId).title);
        selectCurrentInStepList();
        updateButtons();
        fireStepChanged(stepId);
    }

    /**
     * Vetoes the completion in progress. Only effective while the listeners handle
     * DIALOG_COMPLETED.
     */
    public void cancelCompletion() {
        completionCancelled = true;
    }

    /**
     * Called when the user closes the window or presses Quit. Exits the application.
     */
    public void requestExit() {
        exitApplication();
    }

    /**
     * Ends the wizard. The default closes the window.
     */
    protected void exitApplication() {
        dispose();
    }

    /**
     * Showing the wizard for the first time shows its first step.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && currentStepId == null) {
            for (String stepId : getStepOrder()) {
                if (canShowStep(stepId)) {
                    showStep(stepId);
                    break;
                }
            }
        }
    }

    private void goBack() {
        String previous = currentStepId == null ? null : getPreviousStep(currentStepId);
        if (previous != null) {
            showStep(previous);
        }
    }

    private void goNext() {
        if (currentStepId == null || !getPage(currentStepId).checkInput()) {
            return;
        }
        String next = getNextStep(currentStepId);
        if (next != null) {
            showStep(next);
        } else {
            complete();
        }
    }

    private void complete() {
        completionCancelled = false;
        fireStepChanged(DIALOG_COMPLETED);
        if (!completionCancelled) {
            exitApplication();
        }
    }

    private void fireStepChanged(String stepId) {
        for (WizardListener listener : listeners) {
            listener.stepChanged(stepId);
        }
    }

    private WizardPage getPage(String stepId) {
        WizardPage page = assignedPages.get(stepId);
        if (page != null) {
            return page;
        }
        for (WizardPage candidate : pages) {
            if (stepId.equals(candidate.getId())) {
                return candidate;
            }
        }
        return null;
    }

    private List<String> getStepOrder() {
        List<String> order = new ArrayList<>();
        for (StepEntry top : topSteps) {
            order.add(top.id);
            for (StepEntry sub : top.subSteps) {
                order.add(sub.id);
            }
        }
        return order;
    }

    private void updateButtons() {
        boolean shown = currentStepId != null;
        backButton.setEnabled(shown && getPreviousStep(currentStepId) != null);
        nextButton.setEnabled(shown);
        compileButton.setEnabled(shown);
        nextButton.setText(shown && getNextStep(currentStepId) == null ? "Finish" : "Next >");
    }

    private void selectCurrentInStepList() {
        updatingStepList = true;
        try {
            StepEntry current = currentStepId == null ? null : steps.get(currentStepId);
            if (current == null) {
                stepList.clearSelection();
            } else {
                stepList.setSelectedValue(current, true);
            }
            stepList.repaint();
        } finally {
            updatingStepList = false;
        }
    }

    private static String cardName(WizardPage page) {
        return "page" + System.identityHashCode(page);
    }

    private static final class StepEntry {
        final String id;
        final String title;
        final boolean subStep;
        final List<StepEntry> subSteps = new ArrayList<>();

        StepEntry(String id, String title, boolean subStep) {
            this.id = id;
            this.title = title;
            this.subStep = subStep;
        }
    }

    private class StepRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            StepEntry entry = (StepEntry) value;
            JLabel label = (JLabel) super.getListCellRendererComponent(list, entry.title, index, isSelected, false);
            boolean current = entry.id.equals(currentStepId);
            label.setFont(list.getFont().deriveFont(current ? Font.BOLD : Font.PLAIN));
            label.setBorder(BorderFactory.createEmptyBorder(2, entry.subStep ? SUB_STEP_INDENT : 0, 2, 0));
            // Only the current step is highlighted; the background shows through the others.
            label.setOpaque(current);
            label.setEnabled(current || !isStepListEnabled() || canJumpTo(entry.id));
            if (!isStepListEnabled()) {
                // A disabled list would grey out every entry; the index must stay readable.
                label.setForeground(current ? list.getSelectionForeground() : list.getForeground());
            }
            return label;
        }
    }

    /**
     * Gives every child the full size of the container.
     */
    private static class OverlayFillLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Dimension size = new Dimension();
            for (Component child : parent.getComponents()) {
                Dimension d = child.getPreferredSize();
                size.width = Math.max(size.width, d.width);
                size.height = Math.max(size.height, d.height);
            }
            return size;
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            for (Component child : parent.getComponents()) {
                child.setBounds(0, 0, parent.getWidth(), parent.getHeight());
            }
        }
    }
}
