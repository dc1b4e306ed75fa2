/*
 * Builds the editable property set for layout groups on top of the form component group
 * properties. Besides cell spacing, it registers an image file with child settings and a
 * border-sides property with child settings. Each child carries a visibility discriminator that
 * reads the passed value and, for several children, the bean's current image anchor and overlap
 * flag. Because those lambdas query the bean each time they run, changing the anchor or the
 * overlap flag changes which children apply. Background and foreground colors are plain top-level
 * properties.
 */
package com.install4j.gui.views.installer.beaninfos.groups;

import com.welneria.internal.annotations.UiText;
import com.install4j.api.beaninfo.FilePropertyDescriptor;
import com.install4j.api.beaninfo.FileSelectionMode;
import com.install4j.api.beaninfo.Install4JPropertyDescriptor;
import com.install4j.api.beans.Anchor;
import com.install4j.gui.views.installer.beaninfos.util.BeanInfoUtil;
import com.install4j.runtime.beans.formcomponents.BorderSides;
import com.install4j.runtime.beans.groups.LayoutManagerGroup;

public abstract class LayoutManagerGroupBeanInfo extends FormComponentGroupBeanInfo {
    private static final String CELL_SPACING_PROPERTY = "cellSpacing";

    /**
     * Public, unlike the other names, and used as the parent of the image settings below.
     */
    public static final String PROPERTY_IMAGE_FILE = "imageFile";
    private static final String IMAGE_ANCHOR_PROPERTY = "imageAnchor";
    private static final String IMAGE_EDGE_AXIS_TYPE_PROPERTY = "imageEdgeAxisType";
    private static final String IMAGE_EDGE_BACKGROUND_COLOR_PROPERTY = "imageEdgeBackgroundColor";
    private static final String IMAGE_OVERLAP_PROPERTY = "imageOverlap";

    private static final String BACKGROUND_COLOR_PROPERTY = "backgroundColor";
    private static final String FOREGROUND_COLOR_PROPERTY = "foregroundColor";
    private static final String IMAGE_INSETS_PROPERTY = "imageInsets";
    private static final String IMAGE_EDGE_BORDER_PROPERTY = "imageEdgeBorder";
    private static final String IMAGE_EDGE_BORDER_COLOR_PROPERTY = "imageEdgeBorderColor";
    private static final String IMAGE_EDGE_BORDER_WIDTH_PROPERTY = "imageEdgeBorderWidth";
    private static final String BORDER_SIDES_PROPERTY = "borderSides";
    private static final String BORDER_TITLE_PROPERTY = "borderTitle";
    private static final String BORDER_COLOR_PROPERTY = "borderColor";
    private static final String BORDER_WIDTH_PROPERTY = "borderWidth";

    protected LayoutManagerGroupBeanInfo(String displayName, @UiText String iconName, Class<? extends LayoutManagerGroup> beanClass) {
        super(displayName, iconName, beanClass);
        // Of the properties registered in this constructor, only cell spacing passes through the
        // inherited categoryLayout helper.
        addPropertyDescriptor(
                categoryLayout(Install4JPropertyDescriptor.create(CELL_SPACING_PROPERTY, getBeanClass(), "Cell spacing", "The cell spacing determines how many pixels are inserted between single components in the layout group."))
        );
        // File selection is limited to files, filtered by BeanInfoUtil.IMAGE_EXTENSIONS and
        // labelled "Image files".
        addPropertyDescriptor(
                FilePropertyDescriptor.create(PROPERTY_IMAGE_FILE, getBeanClass(), "Image File",
                        "An image that is shown on the edge or as a background. Apart from an image that is anchored to the center of the group, the image can optionally cut off an entire edge from the group. In that case it is possible to set a background color for the edge stripe so that the image can blend into the surroundings. Can be empty.<p>To add a high-resolution image for retina displays, create a file with double the resolution and an additional <tt>@2x</tt> after the name (e.g. <tt>image.png</tt> and <tt>image@2x.png</tt>) next to the selected image.</p><p>The install4j runtime JAR file <tt>i4jruntime.jar</tt> contains a number of image files that you can reference here by prefixing the icon file name with \"icon:\". For example, <tt>icon:lock_open_32.png</tt> loads a 32x32 icon showing an open lock.</p>",
                        FileSelectionMode.FILES_ONLY, BeanInfoUtil.IMAGE_EXTENSIONS, "Image files"));
        // Shown only when isNonEmpty accepts the value passed to the discriminator; a null or
        // empty value hides it.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(IMAGE_ANCHOR_PROPERTY, getBeanClass(), "Image anchor",
                        "The anchor where the image will be attached to in the layout group. If " + Anchor.CENTER + " is chosen, the image is always displayed in the background.").
                        setParentProperty(PROPERTY_IMAGE_FILE).setVisibilityDiscriminator((bean, value) -> isNonEmpty(value))
        );
        // Needs both a non-empty value and an anchor whose isCorner() returns true. The &&
        // short-circuits, so the anchor is not read while the value is empty. A non-empty value
        // with a non-corner anchor keeps this hidden.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(IMAGE_EDGE_AXIS_TYPE_PROPERTY, getBeanClass(), "Image edge",
                        "For corner anchors, you have to select either the horizontal or the vertical edge that will optionally be filled with the image edge background color and that will be cut of from the layout group if the image is not displayed in the background.").
                        setParentProperty(PROPERTY_IMAGE_FILE).setVisibilityDiscriminator((bean, value) -> isNonEmpty(value) && ((LayoutManagerGroup) bean).getImageAnchor().isCorner())
        );
        // Hidden for Anchor.CENTER, matching the help text, and for an empty value; every other
        // anchor with a non-empty value shows it.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(IMAGE_EDGE_BACKGROUND_COLOR_PROPERTY, getBeanClass(), "Image edge background color",
                        "The background color that the image edge should be filled with. If the image terminates with the same color, the image will blend with the background and the entire edge will look like a single visual element.<p>Not available if the anchor is set to \"" + Anchor.CENTER + "\"</p>").
                        setParentProperty(PROPERTY_IMAGE_FILE).setVisibilityDiscriminator((bean, value) -> isNonEmpty(value) && ((LayoutManagerGroup) bean).getImageAnchor() != Anchor.CENTER)
        );
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(IMAGE_INSETS_PROPERTY, getBeanClass(), "Image insets",
                        "The insets around the image. The format is top;left;bottom;right, use the drop-down button at the right side to show the insets editor.").
                        setParentProperty(PROPERTY_IMAGE_FILE).setVisibilityDiscriminator((bean, value) -> isNonEmpty(value))
        );
        // Same condition as the edge background color, so the overlap choice is offered for every
        // non-center anchor once the value is non-empty.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(IMAGE_OVERLAP_PROPERTY, getBeanClass(), "Overlap with contained components",
                        "If selected, the image will by used as a background image and form components contained in the layout group will overlap with the image. Otherwise, the image edge will be cut off from the layout group and form components will not overlap with the image. In that case, the insets of the layout group will be applied to the actual content area that excludes the image edge.<p>Not available if the anchor is set to \"" + Anchor.CENTER + "\"</p>").
                        setParentProperty(PROPERTY_IMAGE_FILE).setVisibilityDiscriminator((bean, value) -> isNonEmpty(value) && ((LayoutManagerGroup) bean).getImageAnchor() != Anchor.CENTER)
        );
        // Adds a third test on top of the previous ones: the border is offered only while the
        // bean's image overlap flag is false. For example, a non-empty value with a non-center
        // anchor and overlap selected hides it.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(IMAGE_EDGE_BORDER_PROPERTY, getBeanClass(), "Image edge border",
                        "If selected, the image edge will be separated by a line border from the content area. " +
                                "<p>Not available if the image overlaps the contained components.</p>").
                        setParentProperty(PROPERTY_IMAGE_FILE).setVisibilityDiscriminator((bean, value) -> {
                    LayoutManagerGroup g = (LayoutManagerGroup) bean;
                    return isNonEmpty(value) && g.getImageAnchor() != Anchor.CENTER && !g.isImageOverlap();
                })
        );
        // Nested under the edge border property rather than the image file, and unlike the image
        // children it sets no discriminator of its own.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(IMAGE_EDGE_BORDER_COLOR_PROPERTY, getBeanClass(), "Image edge border color",
                        "The color of the image edge border. Leave empty to choose the default separator color of the current look and feel.").
                        setParentProperty(IMAGE_EDGE_BORDER_PROPERTY)
        );
        // Same parent as the border color above and likewise without a discriminator.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(IMAGE_EDGE_BORDER_WIDTH_PROPERTY, getBeanClass(), "Image edge border width",
                        "The width of the image edge border in pixels.").
                        setParentProperty(IMAGE_EDGE_BORDER_PROPERTY)
        );
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(BACKGROUND_COLOR_PROPERTY, getBeanClass(), "Background color", "The background color of the layout group. Can be empty.")
        );
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(FOREGROUND_COLOR_PROPERTY, getBeanClass(), "Foreground color",
                        "The foreground color of the layout group. Can be empty. If set, all contained form components" +
                                " will use this foreground color except those that have an explicitly configured foreground color.")
        );
        // The border title discriminator below casts this value to BorderSides, so the three
        // children treat it as that type.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(BORDER_SIDES_PROPERTY, getBeanClass(), "Border sides",
                        "On which sides a line border should be painted around the form component, a list of \"top\", \"right\", \"bottom\" and \"left\", separated by semicolons. Use the drop-down button to select the sides visually.")
        );
        // Shown for any non-null border-sides value; unlike the image children there is no
        // emptiness check through isNonEmpty.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(BORDER_COLOR_PROPERTY, getBeanClass(), "Border color",
                        "The color of the drawn border sides. Leave empty to choose the default separator color of the current look and feel.").
                        setParentProperty(BORDER_SIDES_PROPERTY).setVisibilityDiscriminator((bean, value) -> value != null)
        );
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(BORDER_WIDTH_PROPERTY, getBeanClass(), "Border width",
                        "The width of the drawn border sides in pixels.").
                        setParentProperty(BORDER_SIDES_PROPERTY).setVisibilityDiscriminator((bean, value) -> value != null)
        );
        // Stricter than color and width: besides being non-null, the value's border flags must
        // equal exactly 0x0f, so any other flag combination hides the title.
        addPropertyDescriptor(
                Install4JPropertyDescriptor.create(BORDER_TITLE_PROPERTY, getBeanClass(), "Border title",
                        "A title that is displayed in the top-left corner of the border. Leave empty if no title should be displayed.").
                        setParentProperty(BORDER_SIDES_PROPERTY).setVisibilityDiscriminator((bean, value) -> value != null && ((BorderSides) value).getBorderFlags() == 0x0f)
        );
    }

    /**
     * Rejects null and any value whose toString() is empty; for example, an empty string gives
     * false and "logo.png" gives true. Any non-null object with non-empty text passes, whatever
     * its type.
     */
    private boolean isNonEmpty(Object value) {
        return value != null && value.toString().length() > 0;
    }
}
