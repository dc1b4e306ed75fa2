/*
 * The main window panel. A header spans the top, with a ViewPager sidebar on the left and a
 * vertical separator beside it; on the right a SectionBar sits above the current view's component.
 * It creates six views and passes project-data loading, applying, reloading and activation to
 * every one of them. A change listener keeps the section bar showing the current view's section
 * and subsection. The same listener refreshes the frame's actions whenever the ProjectAction is
 * disabled. The panel starts with all views deactivated.
 */
package com.install4j.gui;

import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.sidebar.SidebarDecorator;
import com.welneria.internal.gui.sidebar.ViewItem;
import com.welneria.internal.gui.sidebar.ViewPager;
import com.install4j.DialogUtil;
import com.install4j.api.Util;
import com.install4j.gui.actions.ProjectAction;
import com.install4j.gui.views.ViewBase;
import com.install4j.gui.views.ViewLike;
import com.install4j.gui.views.WelcomeView;
import com.install4j.gui.views.ProjectView;
import com.install4j.gui.views.ExecutionView;
import com.install4j.gui.views.DistributionView;
import com.install4j.gui.views.SummaryView;
import com.install4j.gui.views.ResourcesView;
import com.install4j.jdkdownload.ProjectData;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class RootViewPanel extends JPanel {
    public static final String ROOT_PANEL_NAME = "rootViewPanel";
    public static final Color BACKGROUND = ComponentLayout.getDefaultBackground();

    private static final Icon SECTIONS_ICON = DialogUtil.loadIcon("sections.png");
    private static final String INTRODUCTION_KEY = "install4j.introduction";

    private Project frame;
    private ViewPager viewContainer;
    private SectionBar sectionBar;

    public static int getSidebarWidth() {
        // The sidebar is 200 pixels wide, or 220 on macOS.
        return 200 + (Util.isMacOS() ? 20 : 0);
    }

    public RootViewPanel(Project frame) {
        this.frame = frame;

        initViews();
        initLayout();
        addViewListener();
    }

    public String getCurrentViewName() {
        // A view that has no name is reported under INTRODUCTION_KEY, so callers never get null.
        String name = ((ViewBase) viewContainer.getCurrentView()).getViewName();
        return name != null ? name : INTRODUCTION_KEY;
    }

    public <T extends ViewLike> T getView(Class<T> cls) {
        // Class.cast passes a null result through and throws ClassCastException if the found view
        // is not of the requested type.
        return cls.cast(viewContainer.findView(cls));
    }

    public void applyData(ProjectData projectData) {
        for (ViewItem component : viewContainer.getViews()) {
            ((ViewBase) component).applyData(projectData);
        }
    }

    public void loadData(ProjectData projectData) {
        for (ViewItem component : viewContainer.getViews()) {
            ((ViewBase) component).loadData(projectData);
        }
    }

    public void reloadViews() {
        for (ViewItem component : viewContainer.getViews()) {
            ((ViewBase) component).reload();
        }
    }

    public void deactivateViews() {
        for (ViewItem component : viewContainer.getViews()) {
            ((ViewBase) component).setActive(false);
        }

        // The current selection is cleared only after every view has been set inactive.
        viewContainer.clearCurrent();
        // Actions are refreshed only while the ProjectAction is disabled.
        if (!frame.getAction(ProjectAction.class).isEnabled()) frame.updateActions();
    }

    public void activateViews() {
        for (ViewItem component : viewContainer.getViews()) {
            ((ViewBase) component).setActive(true);
        }
    }

    private void initViews() {
        int sidebarWidth = getSidebarWidth();
        // The dark theme gets no sidebar decorator (null); other themes draw SECTIONS_ICON at the
        // sidebar width.
        viewContainer = new ViewPager(getSidebarWidth(), ComponentLayout.isDarkTheme() ? null : new SidebarDecorator(SECTIONS_ICON, sidebarWidth));
        viewContainer.getComponent().setBackground(BACKGROUND);

        viewContainer.addView(new WelcomeView(frame));
        viewContainer.addView(new ProjectView(frame));
        viewContainer.addView(new ExecutionView(frame));
        viewContainer.addView(new DistributionView(frame));
        viewContainer.addView(new SummaryView(frame));
        viewContainer.addView(new ResourcesView(frame));

        sectionBar = new SectionBar(this);
    }

    private void initLayout() {
        setBackground(BACKGROUND);
        // Three columns with zero gaps: sidebar, separator and a growing content column. The rows
        // are header, section bar and a growing view row.
        setLayout(new MigLayout("insets 0", "[]0[]0[grow]", "[]0[]0[grow]"));

        add(ComponentLayout.createHeader(), "spanx, growx, wrap");

        // Spanning the remaining rows puts the sidebar in column one of both the section-bar row
        // and the view row.
        add(viewContainer, "spany, growy");

        JSeparator sep = new JSeparator(JSeparator.VERTICAL);
        // Pinning the minimum size to the preferred size stops the separator from collapsing to
        // zero width when space is short.
        sep.setMinimumSize(sep.getPreferredSize());
        add(sep, "spany, growy");

        add(sectionBar, "growx, wrap");
        // After the wrap, the current view's component fills column three of the last row, under
        // the section bar.
        add(viewContainer.getComponent(), "grow");

        setName(ROOT_PANEL_NAME);

        // This runs in the constructor before addViewListener, so the panel starts with every view
        // inactive.
        deactivateViews();
    }

    private void addViewListener() {
        viewContainer.addChangeListener(e -> {
            ViewBase currentView = (ViewBase) viewContainer.getCurrentView();
            sectionBar.update(currentView.getSection(), currentView.getSubsection());

            if (!frame.getAction(ProjectAction.class).isEnabled()) frame.updateActions();
        });

        // Firing once after the listener is registered lets the listener run for the initial view,
        // so the section bar and actions start in step.
        viewContainer.fireChange();
        viewContainer.getCurrentView();
    }

    public ViewPager getViewContainer() {
        return viewContainer;
    }
}
