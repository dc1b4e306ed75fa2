/*
 * A small stand-in for the installer screen that hosts the program's licence pane, written from
 * the callers of com.install4j.installer.LicenseInfoPaneWrapper: the installer hands the wrapper
 * the settings folder, shows its pane and lets the user go on only when validate() accepts the
 * entry, which is then saved in that folder.
 *
 * java installerscreen.LicenseScreen SETTINGS_DIR
 */
package installerscreen;

import com.install4j.installer.LicenseInfoPaneWrapper;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class LicenseScreen {
    public static void main(String[] args) {
        File settingsDir = new File(args.length > 0 ? args[0] : ".");
        SwingUtilities.invokeLater(() -> {
            LicenseInfoPaneWrapper wrapper = new LicenseInfoPaneWrapper(settingsDir);
            JFrame frame = new JFrame("Licence");
            JButton nextButton = new JButton("Next");
            nextButton.addActionListener(e -> {
                if (wrapper.validate()) {
                    System.out.println("Licence accepted, saved in " + new File(settingsDir, "settings.xml"));
                    frame.dispose();
                }
            });
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(e -> frame.dispose());
            JPanel buttons = new JPanel();
            buttons.add(nextButton);
            buttons.add(cancelButton);
            frame.getContentPane().add(wrapper.getLicenseInfoPane(), BorderLayout.CENTER);
            frame.getContentPane().add(buttons, BorderLayout.SOUTH);
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
