package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * The look of the application (background, theme, header, titled sections) and helpers that tie
 * components together in a layout: enabled state, visibility and labels.
 */
public final class ComponentLayout {
    private static final Color FALLBACK_BACKGROUND = new Color(0xEE, 0xEE, 0xEE);
    private static final int COMPACT_SCREEN_HEIGHT = 800;
    private static final int SECTION_PADDING = 5;

    private ComponentLayout() {
    }

    /**
     * The look and feel's panel background.
     */
    public static Color getDefaultBackground() {
        Color color = UIManager.getColor("Panel.background");
        return color != null ? new Color(color.getRGB()) : FALLBACK_BACKGROUND;
    }

    /**
     * Whether the look and feel uses a dark background.
     */
    public static boolean isDarkTheme() {
        Color background = getDefaultBackground();
        double luminance = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
        return luminance < 128;
    }

    /**
     * Whether the screen is small (less than 800 pixels high), so layouts should save vertical
     * space.
     */
    public static boolean isCompact() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height < COMPACT_SCREEN_HEIGHT;
    }

    /**
     * The strip across the top of a main window. It shows the title of the frame it is placed in
     * and follows changes of that title.
     */
    public static JComponent createHeader() {
        JPanel header = new JPanel(new MigLayout("insets 8 12 8 12", "[grow]"));
        header.setBackground(getDefaultBackground());
        Color separator = UIManager.getColor("Separator.foreground");
        header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, separator != null ? separator : Color.GRAY));
        JLabel titleLabel = new JLabel(" ");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 4));
        header.add(titleLabel);
        PropertyChangeListener titleListener = e -> titleLabel.setText(String.valueOf(e.getNewValue()));
        header.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0 || (e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                Window window = SwingUtilities.getWindowAncestor(header);
                if (window instanceof Frame) {
                    Frame frame = (Frame) window;
                    frame.removePropertyChangeListener("title", titleListener);
                    frame.addPropertyChangeListener("title", titleListener);
                    titleLabel.setText(frame.getTitle() == null || frame.getTitle().isEmpty() ? " " : frame.getTitle());
                }
            }
        });
        return header;
    }

    /**
     * A panel with a titled border; the caller sets its layout.
     */
    public static JPanel createTitledPanel(String title) {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(SECTION_PADDING, SECTION_PADDING, SECTION_PADDING, SECTION_PADDING)));
        return panel;
    }

    /**
     * A titled panel whose help text shows as a tool tip on the panel; the caller sets its
     * layout.
     */
    public static JPanel createHelpPanel(String title, String helpHtml) {
        JPanel panel = createTitledPanel(title);
        panel.setToolTipText("<html><body style='width: 350px'>" + helpHtml + "</body></html>");
        return panel;
    }

    /**
     * Keeps the target enabled only while the source is enabled and, for a check box or radio
     * button, selected. Chains work: a target can be the source of further bindings.
     */
    public static <T extends Component> T bindEnabled(T target, Component source) {
        Runnable update = () -> target.setEnabled(source.isEnabled() && (!(source instanceof JToggleButton) || ((JToggleButton) source).isSelected()));
        source.addPropertyChangeListener("enabled", e -> update.run());
        if (source instanceof JToggleButton) {
            ((JToggleButton) source).addItemListener(e -> update.run());
        }
        update.run();
        return target;
    }

    /**
     * Enables or disables the component and everything inside it.
     */
    public static void setEnabledRecursively(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setEnabledRecursively(child, enabled);
            }
        }
    }

    /**
     * Makes the label describe the target: a JLabel becomes the target's label (for mnemonics
     * and accessibility), and the label is enabled only while the target is.
     */
    public static <T extends JComponent> T attachLabel(T label, JComponent target) {
        if (label instanceof JLabel) {
            ((JLabel) label).setLabelFor(target);
        }
        label.setEnabled(target.isEnabled());
        target.addPropertyChangeListener("enabled", e -> label.setEnabled(target.isEnabled()));
        return label;
    }

    /**
     * An explanatory row that belongs to another component: it is visible and enabled only while
     * that component is. Returns the row, which the caller adds to the layout.
     */
    public static <T extends JComponent> T createLabeledRow(T row, JComponent owner) {
        linkDependent(row, owner);
        row.setEnabled(owner.isEnabled());
        owner.addPropertyChangeListener("enabled", e -> row.setEnabled(owner.isEnabled()));
        return row;
    }

    /**
     * Keeps the dependent component visible only while the master is, so that a label, field or
     * button disappears together with the option it belongs to.
     */
    public static void linkDependent(Component dependent, JComponent master) {
        dependent.setVisible(master.isVisible());
        master.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                dependent.setVisible(true);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                dependent.setVisible(false);
            }
        });
    }

    /**
     * HTML for mentioning a button by its icon in a help text. An icon loaded from a URL becomes
     * an image tag; any other icon is named by the description.
     */
    public static String iconHtml(Icon icon, String description) {
        if (icon instanceof ImageIcon) {
            String location = ((ImageIcon) icon).getDescription();
            if (location != null) {
                try {
                    URL url = new URL(location);
                    return "<img src=\"" + url + "\" alt=\"" + description + "\">";
                } catch (MalformedURLException e) {
                    // not loaded from a URL, so it is named instead
                }
            }
        }
        return description;
    }

    /**
     * Gives a bare container, such as a JLayeredPane (transparent and without a font by default),
     * the look of a standard panel.
     */
    public static void configureComponent(JComponent component) {
        component.setOpaque(true);
        component.setBackground(getDefaultBackground());
        component.setFont(UIManager.getFont("Panel.font"));
    }
}
