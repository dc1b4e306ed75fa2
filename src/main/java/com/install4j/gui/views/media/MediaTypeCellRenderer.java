/*
 * Renders media files in a list with their escaped display name, a suffix and a large icon chosen
 * by media class, and also supplies small icons for other components. Both icon lookups test
 * instanceof in a fixed order and return the first match, or null for an unrecognised class. Icons
 * of disabled media are grayed unless the project includes disabled media. The same rule applies
 * to the large cell icon and to the small icons built by getIcons.
 */
package com.install4j.gui.views.media;

import com.welneria.internal.gui.IconUtil;
import com.welneria.internal.gui.StyledLabelUtil;
import com.install4j.DialogUtil;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.DebianMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.RpmMedia;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.config.media.macos.MacBundleArchiveMedia;
import com.install4j.config.media.macos.MacBundleMedia;
import com.install4j.config.media.macos.MacFolderArchiveMedia;
import com.install4j.config.media.macos.MacFolderMedia;
import com.install4j.gui.views.DistributionView;
import com.install4j.gui.views.common.list.StyledItemRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;

public class MediaTypeCellRenderer extends StyledItemRenderer {
    /**
     * Loaded once, when the class is initialized, and shared by every renderer and static caller.
     */
    public static final Icon win32Icon32 = DialogUtil.loadIcon("media_win32_32.png");
    public static final Icon win32Icon16 = DialogUtil.loadIcon("media_win32_16.png");
    public static final Icon unixGuiIcon32 = DialogUtil.loadIcon("media_unix_gui_32.png");
    public static final Icon unixGuiIcon16 = DialogUtil.loadIcon("media_unix_gui_16.png");
    public static final Icon macosBundleIcon32 = DialogUtil.loadIcon("media_macos_bundle_32.png");
    public static final Icon macosBundleIcon16 = DialogUtil.loadIcon("media_macos_bundle_16.png");
    public static final Icon macosFolderIcon32 = DialogUtil.loadIcon("media_macos_folder_32.png");
    public static final Icon macosFolderIcon16 = DialogUtil.loadIcon("media_macos_folder_16.png");
    public static final Icon win32ArchiveIcon32 = DialogUtil.loadIcon("media_win32_archive_32.png");
    public static final Icon win32ArchiveIcon16 = DialogUtil.loadIcon("media_win32_archive_16.png");
    public static final Icon unixArchiveIcon32 = DialogUtil.loadIcon("media_unix_archive_32.png");
    public static final Icon unixArchiveIcon16 = DialogUtil.loadIcon("media_unix_archive_16.png");
    public static final Icon rpmIcon32 = DialogUtil.loadIcon("media_linux_rpm_32.png");
    public static final Icon rpmIcon16 = DialogUtil.loadIcon("media_linux_rpm_16.png");
    public static final Icon debianIcon32 = DialogUtil.loadIcon("media_linux_debian_32.png");
    public static final Icon debianIcon16 = DialogUtil.loadIcon("media_linux_debian_16.png");
    public static final Icon macosBundleArchiveIcon32 = DialogUtil.loadIcon("media_macos_bundle_archive_32.png");
    public static final Icon macosBundleArchiveIcon16 = DialogUtil.loadIcon("media_macos_bundle_archive_16.png");
    public static final Icon macosFolderArchiveIcon32 = DialogUtil.loadIcon("media_macos_folder_archive_32.png");
    public static final Icon macosFolderArchiveIcon16 = DialogUtil.loadIcon("media_macos_folder_archive_16.png");

    public static Icon getLargeIcon(MediaFile mediaType) {
        // Tests run from top to bottom and the first match wins, so an object that is an instance
        // of several tested types gets the icon of the earliest test.
        if (mediaType instanceof WindowsInstallerMedia) return win32Icon32;
        if (mediaType instanceof WindowsArchiveMedia) return win32ArchiveIcon32;
        if (mediaType instanceof RpmMedia) return rpmIcon32;
        if (mediaType instanceof DebianMedia) return debianIcon32;
        if (mediaType instanceof UnixArchiveMedia) return unixArchiveIcon32;
        if (mediaType instanceof UnixInstallerMedia) return unixGuiIcon32;
        if (mediaType instanceof MacBundleMedia) return macosBundleIcon32;
        if (mediaType instanceof MacFolderMedia) return macosFolderIcon32;
        if (mediaType instanceof MacBundleArchiveMedia) return macosBundleArchiveIcon32;
        if (mediaType instanceof MacFolderArchiveMedia) return macosFolderArchiveIcon32;

        // Any other media type, or a null argument, yields no icon.
        return null;
    }

    public static Icon getSmallIcon(MediaFile mediaType) {
        if (mediaType instanceof WindowsInstallerMedia) return win32Icon16;
        if (mediaType instanceof WindowsArchiveMedia) return win32ArchiveIcon16;
        if (mediaType instanceof RpmMedia) return rpmIcon16;
        if (mediaType instanceof DebianMedia) return debianIcon16;
        if (mediaType instanceof UnixArchiveMedia) return unixArchiveIcon16;
        if (mediaType instanceof UnixInstallerMedia) return unixGuiIcon16;
        if (mediaType instanceof MacBundleMedia) return macosBundleIcon16;
        if (mediaType instanceof MacFolderMedia) return macosFolderIcon16;
        if (mediaType instanceof MacBundleArchiveMedia) return macosBundleArchiveIcon16;
        if (mediaType instanceof MacFolderArchiveMedia) return macosFolderArchiveIcon16;
        return null;
    }

    /**
     * Returns one small, possibly grayed icon per media file, in list order; the component is used
     * only when drawing the grayed version.
     */
    public static List<Icon> getIcons(List<MediaFile> mediaTypes, JComponent component) {
        List<Icon> icons = new ArrayList<>(mediaTypes.size());
        for (MediaFile mediaType : mediaTypes) {
            icons.add(decorateIcon(mediaType, getSmallIcon(mediaType), component));
        }
        return icons;
    }

    public MediaTypeCellRenderer(DistributionView distributionView) {
        super(distributionView);
    }

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
        if (value instanceof MediaFile) {
            MediaFile mediaType = (MediaFile) value;
            // The display name is escaped so that its characters are not read as styled-label
            // markup; the suffix is appended unescaped.
            StyledLabelBuilder.setStyledText(this, StyledLabelUtil.escape(mediaType.getDisplayName(false)) + getSuffixText(value));
            // Clearing the preferred size makes the cell measure itself from its new text and
            // icon.
            setPreferredSize(null);
            setIcon(decorateIcon(mediaType, getLargeIcon(mediaType), this));
        }
        // Runs for every value, including values that are not media files and only received the
        // superclass styling.
        finishCustomization();
    }

    // Shows the icon grayed out for disabled media
    private static Icon decorateIcon(MediaFile mediaType, Icon icon, JComponent component) {
        // Example: a disabled medium is grayed while the project excludes disabled media; if the
        // project includes them, the medium keeps its normal icon.
        boolean disabled = mediaType.isDisabled() && !ProjectConfig.getInstance().isIncludeDisabledMedia();
        if (disabled) {
            icon = IconUtil.createDisabledIcon(icon, component);
        }
        return icon;
    }
}
