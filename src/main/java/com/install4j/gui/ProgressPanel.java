/*
 * A form panel that shows an elapsed-time label and a status label, with a progress bar placed
 * beside form items by buildRow. The constructor builds the form and starts in the IDLE state.
 * setBusy resets the bar and shows or hides it, setProgress maps a fraction onto the bar's 0–1000
 * range, and setElapsedSeconds renders the time as minutes and seconds.
 */
package com.install4j.gui;

import com.welneria.internal.form.FormPanel;
import com.welneria.internal.form.FormSettings;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.FormItem;
import com.install4j.config.ProjectConfig;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public class ProgressPanel extends FormPanel {

  private Project controller;
  private JProgressBar progressBar;
  private JLabel timeLabel;
  private JLabel statusLabel;

  public ProgressPanel(Project controller) {
    this.controller = controller;
    build();
    setStatus(ProgressState.IDLE);
  }

  public void setBusy(boolean busy) {
    setProgress(0);
    progressBar.setVisible(busy);
  }

  public void setProgress(float fraction) {
    // The fraction is scaled to the bar's 0–1000 range and truncated, so 0.25 gives 250 and 0.9999
    // gives 999.
    progressBar.setValue((int) (fraction * 1000));
  }

  @Override
  protected FormSettings getSettings() {
    return ProjectConfig.getInstance().getSettings();
  }

  public void setElapsedSeconds(int elapsedSeconds) {
    // A value of -1 blanks the label with a single space rather than an empty string, so it keeps
    // its one-line height.
    if (elapsedSeconds == -1) {
      timeLabel.setText(" ");
      return;
    }
    StringBuilder sb = new StringBuilder();
    // For example, 125 seconds gives minutes 2 and seconds 5, shown as "02:05". Minutes are not
    // capped, so 6000 seconds shows as "100:00".
    int minutes = elapsedSeconds / 60;
    int seconds = elapsedSeconds - minutes * 60;
    if (minutes < 10) {
      sb.append('0');
    }
    sb.append(minutes);
    sb.append(':');
    if (seconds < 10) {
      sb.append('0');
    }
    sb.append(seconds);
    timeLabel.setText(sb.toString());
  }

  public Project getController() {
    return controller;
  }

  public void setStatus(ProgressState status) {
    statusLabel.setIcon(status.getIcon());
    statusLabel.setText(status.getText());
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    progressBar = new JProgressBar(0, 1000);
    progressBar.setVisible(false);
    progressBar.setBorderPainted(false);
    progressBar.setBorder(null);
    Dimension preferredSize = progressBar.getPreferredSize();
    // The bar is made as tall as a one-line label so it does not make its row taller. The compact
    // layout keeps the bar's own preferred size instead.
    preferredSize.height = new JLabel(" ").getPreferredSize().height;
    if (!ComponentLayout.isCompact()) {
      progressBar.setPreferredSize(preferredSize);
    }

    timeLabel = createLabel("MM:MM:MM", false);
    statusLabel = createStatusLabel(createItem(ProgressState.class), true, 5);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    addRow(timeLabel);
    addRow(statusLabel);
  }

  @Override
  protected JComponent buildRow(FormItem component) {
    // Two columns: the form item at its natural width, and the progress bar filling the rest.
    JPanel p = new JPanel(new MigLayout("insets 0", "[][grow]"));

    p.add(component);
    p.add(progressBar, "growx");

    return p;
  }
}
