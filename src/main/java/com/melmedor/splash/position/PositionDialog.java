/*
 * Shows the splash image with two draggable labels that stand for the status and version text
 * lines, so their positions can be set with the mouse. Starting positions and colors come from the
 * two TextLineEditor panels, and onOk writes the dragged positions back into those editors' X and
 * Y spinners, while cancelling leaves the editors untouched. Closing the window asks whether to
 * save and then takes the OK or the cancel path.
 */
package com.melmedor.splash.position;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.DialogOption;
import com.welneria.internal.gui.OverlayPane;
import com.melmedor.Dialogs;
import com.melmedor.gui.splash.EditorContext;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PositionDialog extends BaseDialog {
    private Image image;
    private TextLineEditor statusSettings;
    private TextLineEditor versionSettings;

    private JLayeredPane layeredPane;
    private JLabel imageLabel;
    private DraggableLabel statusLine;
    private DraggableLabel versionLine;

    public PositionDialog(EditorContext owner, Image image,
                          TextLineEditor statusSettings,
                          TextLineEditor versionSettings) {
        // initComponents runs first so the labels and the image label exist before any content is
        // built from them.
        super(owner.getParentWindow());
        this.image = image;
        this.statusSettings = statusSettings;
        this.versionSettings = versionSettings;
        initComponents();
        initDialog();
        buildLayout();
        finishInit();
    }

    @Override
    protected String getDialogTitle() {
        return "Position text lines visually";
    }

    @Override
    protected int getPreferredWidth() {
        return -1;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }
    
    @Override
    protected void initComponents() {
        super.initComponents();
        imageLabel = new JLabel(new ImageIcon(image));
        layeredPane = new OverlayPane();
        statusLine = new DraggableLabel(" Status line position");
        versionLine = new DraggableLabel(" Version line position");
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        // Fixed size, since the content is sized to the image and the labels are placed in image
        // coordinates.
        setResizable(false);
    }

    @Override
    protected void handleClose() {
        // Yes saves through onOk; any other answer discards through onCancel.
        if (Dialogs.showConfirmDialog(this, null, "Save the new text line positions?", DialogOption.YES,
                DialogOption.NO, JOptionPane.QUESTION_MESSAGE).toBoolean()) {
            onOk();
        } else {
            onCancel();
        }
    }

    @Override
    protected JComponent createContentComponent() {
        JPanel panel = new JPanel(new BorderLayout(3, 3));
        // A null layout places the labels by their own bounds, so each needs an explicit setSize;
        // without it a label would have zero size and not show.
        JPanel positionPanel = new JPanel(null);
        positionPanel.add(statusLine);
        positionPanel.add(versionLine);
        // Transparent so the image on the lower layer shows through.
        positionPanel.setOpaque(false);
        statusLine.setLinePosition(statusSettings.getXPosition(), statusSettings.getYPosition());
        statusLine.setSize(statusLine.getPreferredSize());
        statusLine.setForeground(statusSettings.getColor());
        versionLine.setLinePosition(versionSettings.getXPosition(), versionSettings.getYPosition());
        versionLine.setSize(versionLine.getPreferredSize());
        versionLine.setForeground(versionSettings.getColor());
        // The image sits on the default layer and the label panel on the palette layer above it,
        // so the labels are painted over the image.
        layeredPane.add(imageLabel, JLayeredPane.DEFAULT_LAYER);
        layeredPane.add(positionPanel, JLayeredPane.PALETTE_LAYER);
        // The pane takes exactly the image's size, so label coordinates line up with image pixels.
        layeredPane.setPreferredSize(imageLabel.getPreferredSize());
        ComponentLayout.configureComponent(layeredPane);
        panel.add(layeredPane, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void onOk() {
        // Only positions are copied back; the color and the other settings are not changed by this
        // dialog.
        statusSettings.setXPosition(statusLine.getLineX());
        statusSettings.setYPosition(statusLine.getLineY());
        versionSettings.setXPosition(versionLine.getLineX());
        versionSettings.setYPosition(versionLine.getLineY());
        super.onOk();
    }

    @Override
    protected String getHelpText() {
        return "You can position the selected text line on the image by " +
                "dragging it with the mouse or using the cursor keys. Pressing " +
                "<tt>CTRL</tt> with the cursor keys moves the text line in larger steps.";
    }
}
