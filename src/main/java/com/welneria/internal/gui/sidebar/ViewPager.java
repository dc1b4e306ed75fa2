package com.welneria.internal.gui.sidebar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A set of views with a sidebar to switch between them. The pager itself is the sidebar, a list of
 * the views' titles; getComponent returns the panel that shows the current view. Picking an entry
 * in the sidebar makes its view current and notifies the change listeners. There is always a
 * current view once a view has been added: the first view added starts as current, and
 * clearCurrent returns to it.
 */
public class ViewPager extends JPanel {
    private final int width;
    private final SidebarDecorator decorator;
    private final List<ViewItem> views = new ArrayList<>();
    private final DefaultListModel<ViewItem> listModel = new DefaultListModel<>();
    private final JList<ViewItem> sidebarList = new JList<>(listModel);
    private final CardLayout cards = new CardLayout();
    private final JPanel viewPanel = new JPanel(cards);
    private final EventListenerList listeners = new EventListenerList();
    private ViewItem currentView;

    /**
     * @param decorator paints behind the sidebar entries, or null for a plain sidebar
     */
    public ViewPager(int width, SidebarDecorator decorator) {
        super(new BorderLayout());
        this.decorator = decorator;
        this.width = width;

        sidebarList.setOpaque(false);
        sidebarList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sidebarList.setCellRenderer(new EntryRenderer());
        sidebarList.addListSelectionListener(e -> {
            ViewItem selected = sidebarList.getSelectedValue();
            if (!e.getValueIsAdjusting() && selected != null) {
                showView(selected);
            }
        });
        add(sidebarList, BorderLayout.NORTH);
    }

    /**
     * The panel that shows the current view.
     */
    public JComponent getComponent() {
        return viewPanel;
    }

    /**
     * Appends a view to the sidebar. The first view becomes the current one.
     */
    public void addView(ViewItem view) {
        views.add(view);
        listModel.addElement(view);
        viewPanel.add(view.getComponent(), cardName(view));
        if (currentView == null) {
            sidebarList.setSelectedIndex(0);
        }
    }

    public List<ViewItem> getViews() {
        return Collections.unmodifiableList(views);
    }

    /**
     * The first view that is an instance of the class, or null.
     */
    public <T> T findView(Class<T> viewClass) {
        for (ViewItem view : views) {
            if (viewClass.isInstance(view)) {
                return viewClass.cast(view);
            }
        }
        return null;
    }

    /**
     * The view being shown, or null while no view has been added.
     */
    public ViewItem getCurrentView() {
        return currentView;
    }

    /**
     * Drops the user's choice and returns to the first view.
     */
    public void clearCurrent() {
        if (!views.isEmpty()) {
            sidebarList.setSelectedIndex(0);
        }
    }

    /**
     * Shows the view as if the user had picked it in the sidebar.
     */
    public void setCurrentView(ViewItem view) {
        sidebarList.setSelectedValue(view, true);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }

    /**
     * Notifies the change listeners that the current view changed.
     */
    public void fireChange() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }

    /**
     * The sidebar keeps its fixed width whatever the titles need.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(width, super.getPreferredSize().height);
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(width, super.getMinimumSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (decorator != null) {
            decorator.paint(this, g);
        }
    }

    private void showView(ViewItem view) {
        if (view == currentView) {
            return;
        }
        currentView = view;
        cards.show(viewPanel, cardName(view));
        fireChange();
    }

    private String cardName(ViewItem view) {
        return String.valueOf(views.indexOf(view));
    }

    private static class EntryRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            ViewItem view = (ViewItem) value;
            JLabel label = (JLabel) super.getListCellRendererComponent(list, view.getTitle(), index, isSelected, false);
            label.setIcon(view.getIcon());
            label.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            // Unselected entries let the sidebar background and decoration show through.
            label.setOpaque(isSelected);
            return label;
        }
    }
}
