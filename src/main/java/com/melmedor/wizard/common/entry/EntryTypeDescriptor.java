package com.melmedor.wizard.common.entry;

import com.melmedor.config.ConfigBean;

/**
 * One kind of entry an {@link EntryDialog} offers. Its toString() is the text shown for it.
 */
public interface EntryTypeDescriptor {

    /**
     * Stays the same across versions; identifies the kind.
     */
    String getKey();

    /**
     * The class of the entries of this kind. The dialog picks the kind of an entry by it.
     */
    Class<? extends ConfigBean> getConfigClass();

    /**
     * The panel that edits entries of this kind. It needs a no-argument constructor or one that
     * takes the dialog's {@link com.melmedor.config.ConfigProvider}.
     */
    Class<? extends EntryPanel> getEntryPanelClass();
}
