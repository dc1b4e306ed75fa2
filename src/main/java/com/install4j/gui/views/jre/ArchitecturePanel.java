/*
 * A combo box for choosing whether a media file's executables and JVM are 64-bit or 32-bit. A
 * wizard step places it in its panel, fills it from a MediaFile, writes the choice back and adds
 * it as a row in the summary table.
 */
package com.install4j.gui.views.jre;

import com.welneria.internal.gui.EnumComboBox;
import com.welneria.internal.gui.HelpTextPanel;
import com.install4j.config.media.Architecture;
import com.install4j.config.media.MediaFile;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArchitecturePanel extends EnumComboBox<Architecture> {
    public ArchitecturePanel() {
        // Only these two architecture constants are offered as choices.
        super(EnumSet.of(Architecture.ONLY_64, Architecture.ONLY_32));
    }

    /**
     * Adds a caption label, then this combo box together with its HTML help text.
     */
    public void addToPanel(JPanel contentPanel) {
        contentPanel.add(new JLabel("Architecture for executables and JVM:"));
        HelpTextPanel.addWithHelp(this, contentPanel, "On Windows, a native executable can be either a 32-bit or a 64-bit executable. This setting applies to all generated executables, <b>including the generated launchers</b>. The JRE has to have the same bitness because the launcher create the JVM via JNI." +
                "<p>64-bit executables do not work on 32-bit Windows installations, but 32-bit executables work on both 32-bit and 64-bit Windows installations. If you target both 32-bit and 64-bit systems, you either have to choose the 32-bit option or generate different media files for 32-bit and 64-bit.");
    }

    public void setValue(MediaFile config) {
        setSelectedValue(config.getArchitecture());
    }

    public void applyTo(MediaFile config) {
        config.setArchitecture(getSelectedValue());
    }

    /**
     * Appends one two-element label/value row, using the stored architecture's toString as the
     * value.
     */
    public static void addSummaryEntry(List<String[]> entries, MediaFile config) {
        entries.add(new String[]{"Architecture", config.getArchitecture().toString()});
    }
}
