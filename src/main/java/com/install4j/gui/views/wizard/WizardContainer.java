package com.install4j.gui.views.wizard;

import com.install4j.config.media.MediaFile;
import com.install4j.gui.views.DistributionView;

import java.awt.Window;
import java.beans.PropertyChangeListener;

/**
 * What holds wizard steps: it gives them the media file being edited and the view the wizard was
 * opened from, and it is told when a step's content changes ("configModified").
 */
public interface WizardContainer extends PropertyChangeListener {
    /**
     * The media file the steps edit.
     */
    MediaFile getMedia();

    /**
     * The view the wizard belongs to; it also decorates the steps' text fields.
     */
    DistributionView getDistributionView();

    /**
     * The window the steps open their dialogs on.
     */
    Window getParentWindow();

    /**
     * Makes the step with this ID the visible one.
     */
    void showStep(String id);
}
