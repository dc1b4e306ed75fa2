/*
 * Builds an HTML summary of the open project into a read-only editor pane. It starts with a table
 * of general settings, then gives each media file a header table followed by what a temporary
 * MediaWizard prints for it. reload regenerates the summary each time the view becomes visible, so
 * it reflects edits made in other views.
 */
package com.install4j.gui.views;

import com.install4j.config.InstallerSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.Project;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.media.MediaWizard;

import java.awt.event.HierarchyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * A printable overview of the project: the general settings and, for each media file, what its
 * wizard steps are set to. It is rebuilt whenever the view is shown.
 */
public class SummaryView extends ViewBase {
    private final JEditorPane summaryPane = new JEditorPane("text/html", "");

    public SummaryView(Project frame) {
        super(frame, "Summary", "Summary");
        summaryPane.setEditable(false);
        setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
        add(new JScrollPane(summaryPane), "grow, push");
        // SHOWING_CHANGED fires both when the view appears and when it is hidden; isShowing limits
        // rebuilding to the first case.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                reload();
            }
        });
    }

    @Override
    public void reload() {
        ProjectConfig project = getProject();
        if (project == null) {
            summaryPane.setText("");
            return;
        }
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        out.println("<html><body>");
        InstallerSettings settings = project.getInstallerSettings();
        out.println("<h2>General Settings</h2>");
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Full name", escape(settings.getFullName(false))});
        rows.add(new String[]{"Short name", escape(settings.getShortName(false))});
        rows.add(new String[]{"Version", escape(settings.getVersion(false))});
        rows.add(new String[]{"Publisher", escape(settings.getPublisher(false))});
        rows.add(new String[]{"Media file directory", escape(settings.getMediaDir(false))});
        rows.add(new String[]{"Media file name pattern", escape(settings.getMediaFilePattern(false))});
        SummaryUtil.printTable(out, rows);
        // Each wizard is created with the main window's DistributionView, which is looked up once
        // before the loop.
        DistributionView distributionView = getFrame().getRootViewPanel().getView(DistributionView.class);
        for (MediaFile mediaFile : project.getMediaFileSet().getMediaFiles()) {
            out.println("<h2>" + escape(mediaFile.getDisplayName(false)) + "</h2>");
            SummaryUtil.printTable(out, new String[][]{
                    {"Type", mediaFile.getTypeName()},
                    {"ID", escape(mediaFile.getDisplayedId())},
                    {"Disabled", SummaryUtil.formatBoolean(mediaFile.isDisabled())}
            });
            // The wizard gets mediaFile.copy() rather than the project's own media file, and it is
            // disposed right after printing its steps.
            MediaWizard wizard = new MediaWizard(distributionView, mediaFile.copy());
            wizard.printSummary(out);
            wizard.dispose();
        }
        out.println("</body></html>");
        out.flush();
        summaryPane.setText(text.toString());
        // Moving the caret to the start keeps the pane scrolled to the top after the new text is
        // set.
        summaryPane.setCaretPosition(0);
    }

    private static String escape(String text) {
        // Null becomes an empty cell. The & is replaced first, so the &lt; and &gt; produced next
        // are not escaped a second time; for example, "a<b&c" gives "a&lt;b&amp;c".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
