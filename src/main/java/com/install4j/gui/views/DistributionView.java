/*
 * Lists the project's media files and changes them through dialogs. reload copies the project's
 * list into the list model. Each change writes the project list first, marks the project modified
 * and reloads. New builds one candidate of each registered type, lets the user pick a type name
 * and runs the media wizard on it. Edit runs the wizard on a copy, so cancelling leaves the
 * original untouched. updateButtons ties the buttons to whether the view is active, a project is
 * open and a row is selected.
 */
package com.install4j.gui.views;

import com.welneria.internal.gui.DialogOption;
import com.welneria.internal.gui.ListSelectionDialog;
import com.install4j.DialogUtil;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.Project;
import com.install4j.gui.views.media.MediaTypeCellRenderer;
import com.install4j.gui.views.media.MediaWizard;
import com.melmedor.wizard.components.TextFieldWrapper;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * The media files of the project. New and Edit open the media wizard for the media file's type;
 * Finish stores the media file in the project. The wizard's steps decorate their text fields
 * through this view.
 */
public class DistributionView extends ViewBase implements TextFieldWrapper {
    private final DefaultListModel<MediaFile> listModel = new DefaultListModel<>();
    private final JList<MediaFile> mediaList = new JList<>(listModel);
    private final JButton newButton = new JButton("New...");
    private final JButton editButton = new JButton("Edit...");
    private final JButton removeButton = new JButton("Remove");

    public DistributionView(Project frame) {
        super(frame, "Distribution", "Distribution");
        mediaList.setCellRenderer(new MediaTypeCellRenderer(this));
        mediaList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Edit and Remove follow the selection.
        mediaList.addListSelectionListener(e -> updateButtons());
        mediaList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens the wizard for the selected row, so nothing happens while
                // the list has no selection.
                if (e.getClickCount() == 2 && mediaList.getSelectedIndex() >= 0) {
                    editMedia();
                }
            }
        });
        newButton.addActionListener(e -> newMedia());
        editButton.addActionListener(e -> editMedia());
        removeButton.addActionListener(e -> removeMedia());

        // Two columns: the list fills the left and spans the three button rows plus the growing
        // row below them, which keeps the buttons at the top.
        setLayout(new MigLayout("wrap 2", "[grow][]", "[][]rel[]rel[][grow]"));
        add(new JLabel("Media files:"), "spanx");
        add(new JScrollPane(mediaList), "spany 4, grow, push");
        add(newButton, "growx");
        add(editButton, "growx");
        add(removeButton, "growx, top");
        updateButtons();
    }

    @Override
    public void reload() {
        // Rebuilt from the project list each time, so the model never holds entries the project
        // lacks; with no project it stays empty.
        listModel.clear();
        ProjectConfig project = getProject();
        if (project != null) {
            for (MediaFile mediaFile : project.getMediaFileSet().getMediaFiles()) {
                listModel.addElement(mediaFile);
            }
        }
        updateButtons();
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        updateButtons();
    }

    /**
     * Fields are added to the wizard's steps as they are.
     */
    @Override
    public JComponent decorate(JTextField textField, boolean fileMode) {
        return textField;
    }

    /**
     * Asks for the type, then runs the wizard on a new media file; Finish adds it to the project.
     */
    public void newMedia() {
        ProjectConfig project = getProject();
        if (project == null) {
            return;
        }
        // One fresh media file per element name serves both as the type choice and as the object
        // the wizard edits, so the chosen candidate is used directly.
        List<MediaFile> types = new ArrayList<>();
        for (String elementName : MediaFile.getElementNames()) {
            types.add(MediaFile.create(project, elementName));
        }
        List<String> typeNames = new ArrayList<>();
        for (MediaFile type : types) {
            typeNames.add(type.getTypeName());
        }
        ListSelectionDialog<String> dialog = new ListSelectionDialog<>(getFrame(), typeNames, "New Media File", "Choose the type of the media file:", 380, 420);
        dialog.setVisible(true);
        if (dialog.isCanceled() || dialog.getSelectedValue() == null) {
            return;
        }
        // indexOf maps the chosen name back to its position, which matches in both lists because
        // they were filled in the same order.
        MediaFile mediaFile = types.get(typeNames.indexOf(dialog.getSelectedValue()));
        // The ID is assigned before the wizard opens, so its steps can show it; see nextId.
        mediaFile.setDisplayedId(nextId(project));
        mediaFile.setInstallDir(mediaFile.getDefaultInstallDir());
        // Only Finish changes the project; on cancel the new file is dropped.
        if (new MediaWizard(this, mediaFile).showWizard()) {
            project.getMediaFileSet().getMediaFiles().add(mediaFile);
            project.setModified(true);
            reload();
            mediaList.setSelectedValue(mediaFile, true);
        }
    }

    /**
     * Runs the wizard on a copy of the selected media file; Finish puts the copy in its place.
     */
    public void editMedia() {
        ProjectConfig project = getProject();
        MediaFile selected = mediaList.getSelectedValue();
        if (project == null || selected == null) {
            return;
        }
        // The wizard works on a copy, so cancelling it leaves the listed file as it was.
        MediaFile copy = selected.copy();
        if (new MediaWizard(this, copy).showWizard()) {
            List<MediaFile> mediaFiles = project.getMediaFileSet().getMediaFiles();
            // The copy takes the original's position, keeping the list order.
            mediaFiles.set(mediaFiles.indexOf(selected), copy);
            project.setModified(true);
            reload();
            mediaList.setSelectedValue(copy, true);
        }
    }

    public void removeMedia() {
        ProjectConfig project = getProject();
        MediaFile selected = mediaList.getSelectedValue();
        if (project == null || selected == null) {
            return;
        }
        // Nothing changes unless the user answers Yes.
        if (DialogUtil.showOptionDialog(getFrame(), "Remove media file", "Do you want to remove the media file \"" + selected.getDisplayName(false) + "\"?",
                DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE).toBoolean()) {
            project.getMediaFileSet().getMediaFiles().remove(selected);
            project.setModified(true);
            reload();
        }
    }

    public JList<MediaFile> getMediaList() {
        return mediaList;
    }

    /**
     * One more than the highest numeric ID in the project.
     */
    private static String nextId(ProjectConfig project) {
        // Starting at 0 gives "1" for a project without media files; with IDs "3", "x" and "7" the
        // result is "8", because non-numeric IDs are skipped.
        int max = 0;
        for (MediaFile mediaFile : project.getMediaFileSet().getMediaFiles()) {
            try {
                max = Math.max(max, Integer.parseInt(mediaFile.getDisplayedId()));
            } catch (NumberFormatException e) {
                // not a numeric ID
            }
        }
        return String.valueOf(max + 1);
    }

    private void updateButtons() {
        // New needs an active view with an open project; Edit and Remove also need a selected row.
        boolean open = isActive() && getProject() != null;
        boolean selected = open && mediaList.getSelectedIndex() >= 0;
        newButton.setEnabled(open);
        editButton.setEnabled(selected);
        removeButton.setEnabled(selected);
    }
}
