package com.install4j.gui;

import com.welneria.internal.gui.ActionButton;
import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.CroppedIcon;
import com.welneria.internal.gui.DialogOwner;
import com.install4j.DialogUtil;
import com.install4j.Install4JApplication;
import com.install4j.config.ProjectConfig;
import com.install4j.config.ui.Footer;
import com.install4j.gui.actions.LinkAction;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class AboutPanel extends BaseDialog {

  private static final Icon ABOUT_ICON = DialogUtil.loadIcon("about.png");
  /**
   * Dark themes get a fixed dark grey instead of the layout's default background; the value is
   * fixed once when the class loads.
   */
  public static final Color BACKGROUND_COLOR  = ComponentLayout.isDarkTheme() ? new Color(50, 50, 50) : ComponentLayout.getDefaultBackground();

  private LinkAction websiteLink;
  private LinkAction companyLink;

  public AboutPanel(DialogOwner dialogOwner) {
    super(dialogOwner);
    initDialog();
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
  protected void createLinks() {
    super.createLinks();
    websiteLink = new LinkAction(Install4JApplication.WEBSITE_URL);
    companyLink = new LinkAction(Install4JApplication.COMPANY_URL);
  }

  @Override
  protected void configureButtons() {
    super.configureButtons();
    // Hiding the whole button panel leaves the dialog with no buttons; it relies on the header and
    // the link buttons in the footer.
    getButtonPanel().setVisible(false);
  }

  @Override
  protected Color getBackgroundColor() {
    return BACKGROUND_COLOR;
  }

  @Override
  protected String getDialogTitle() {
    return "About install4j";
  }

  @Override
  protected boolean isHeaderVisible() {
    return true;
  }

  @Override
  protected JPanel createHeader() {
    // The "push" gap between the two columns takes all spare width, so the two image halves sit at
    // the left and right edges.
    JPanel headerPanel = new JPanel(new MigLayout("insets 0", "[]push[]"));

    int height = ABOUT_ICON.getIconHeight();
    int width = ABOUT_ICON.getIconWidth();
    // Each half is width / 2 wide with integer division, so for an odd width such as 301 both
    // halves are 150 wide and the last pixel column is dropped.
    headerPanel.add(new JLabel(new CroppedIcon(ABOUT_ICON, 0, 0, width / 2, height)));
    headerPanel.add(new JLabel(new CroppedIcon(ABOUT_ICON, width / 2, 0, width / 2, height)));

    return headerPanel;
  }

  @Override
  protected boolean isUserResizable() {
    return false;
  }

  @Override
  protected Mode getLayoutMode() {
    return Mode.FULL;
  }

  @Override
  protected JComponent createContentComponent() {
    JPanel contentPanel = new JPanel(new MigLayout("insets 0, gapy para, wrap", "[grow, fill]"));

    contentPanel.add(createFooter(), "growx");
    // "skip" steps over one cell of the single grow-fill column before placing the Footer.
    contentPanel.add(new Footer((JPanel) getContentPane()), "skip, growx, aligny top, gapright 5");

    return contentPanel;
  }

  private JPanel createFooter() {
    JPanel footerPanel = new JPanel(new MigLayout("insets 10 5 10 5", "[grow]", "[]"));

    footerPanel.add(new JSeparator(), "growx");

    boolean multiPlatform = ProjectConfig.getInstance().isMultiPlatform();

    // The edition text depends on ProjectConfig.isMultiPlatform() when the dialog is built. The
    // copy button captures this same final string, so the clipboard gets exactly what the label
    // shows.
    final String versionText = "install4j" + (multiPlatform ? " Multi-Platform Edition " : " Windows Edition ") + Install4JApplication.VERSION + " (build " + Install4JApplication.BUILD_NUMBER + ")";
    footerPanel.add(new JLabel(versionText), "newline, split");
    footerPanel.add(new ActionButton("[copy]", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The StringSelection is passed as both the contents and the clipboard owner.
        StringSelection stringSelection = new StringSelection(versionText);
        final java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, stringSelection);
        DialogUtil.showMessage(AboutPanel.this, "The version information has been copied to the clipboard.", null, JOptionPane.INFORMATION_MESSAGE);
      }
    }));

    // "newline, split" starts a new row and shares its cell with the next component, so the label
    // and the company button sit on one line.
    footerPanel.add(new JLabel("Copyright 2001-" + copyrightYear() + " "), "newline, split");
    footerPanel.add(new ActionButton("Example Software Corp.", companyLink));

    footerPanel.add(new JLabel("Visit "), "newline, split");
    footerPanel.add(new ActionButton(Install4JApplication.WEBSITE_URL.toString(), websiteLink));
    footerPanel.add(new JLabel(" for news and updates"));

    footerPanel.add(new JSeparator(), "newline, growx");

    return footerPanel;
  }

  private String copyrightYear() {
    // When BUILD_DATE starts with "@", the current calendar year is used. Otherwise the first four
    // characters of BUILD_DATE are taken, so BUILD_DATE must begin with a four-digit year.
    if (Install4JApplication.BUILD_DATE.startsWith("@")) {
      Calendar instance = Calendar.getInstance();
      return String.valueOf(instance.get(Calendar.YEAR));
    }
    return Install4JApplication.BUILD_DATE.substring(0, 4);
  }
}
