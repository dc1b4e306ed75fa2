/*
 * Configures the shared entry dialog for disk image entries. It offers two entry types, each
 * pairing a config bean class with the panel class that edits it.
 */
package com.install4j.gui.views.dmg;

import com.install4j.config.media.dmg.DmgFileEntry;
import com.install4j.config.media.dmg.DmgSymlinkEntry;
import com.install4j.gui.views.media.macos.DmgPanel;
import com.melmedor.config.ConfigBean;
import com.melmedor.wizard.common.entry.EntryDialog;
import com.melmedor.wizard.common.entry.EntryPanel;
import com.melmedor.wizard.common.entry.EntryTypeDescriptor;

import java.util.Arrays;
import java.util.List;

/**
 * Adds or edits a top-level entry of a disk image: a file or a symbolic link.
 */
public class DmgEntryDialog extends EntryDialog {

    public DmgEntryDialog(DmgPanel dmgPanel) {
        super(dmgPanel.getDialogParent(), dmgPanel.getParentView().getDistributionView(), dmgPanel);
        // Called after the superclass constructor has received the dialog parent, the distribution
        // view and the panel.
        setupDialog();
    }

    @Override
    protected List<? extends EntryTypeDescriptor> getEntryTypes() {
        // Lists the types in declaration order, with the file entry first.
        return Arrays.asList(EntryType.values());
    }

    @Override
    protected String getDialogTitle() {
        return "DMG Entry";
    }

    @Override
    protected int getDialogWidth() {
        return -500;
    }

    private enum EntryType implements EntryTypeDescriptor {
        FILE("file", "File", DmgFileEntry.class, FileEntryEditor.class),
        SYMLINK("symlink", "Symlink", DmgSymlinkEntry.class, SymlinkEditor.class);

        /**
         * Each descriptor ties a key and a display name to a config bean class and its editor
         * panel class.
         */
        private final String key;
        private final String displayName;
        private final Class<? extends ConfigBean> configClass;
        private final Class<? extends EntryPanel> panelClass;

        EntryType(String key, String displayName, Class<? extends ConfigBean> configClass, Class<? extends EntryPanel> panelClass) {
            this.key = key;
            this.displayName = displayName;
            this.configClass = configClass;
            this.panelClass = panelClass;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Class<? extends ConfigBean> getConfigClass() {
            return configClass;
        }

        @Override
        public Class<? extends EntryPanel> getEntryPanelClass() {
            return panelClass;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }
}
