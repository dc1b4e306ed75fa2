/*
 * Stores the appearance settings of a form component group that arranges its own children. These
 * are the spacing between cells, an optional image with its anchor, insets, overlap and edge
 * stripe, the group's background and foreground colors, and a border given by sides, title, color
 * and width. Every member is a plain property with a getter and setter, and no layout or painting
 * is done here. Object-valued settings without a default, such as the colors, the image file and
 * the border sides, start as null.
 */
package com.install4j.runtime.beans.groups;

import com.install4j.api.beans.Anchor;
import com.install4j.api.beans.ExternalFile;
import com.install4j.runtime.beans.formcomponents.BorderSides;

import java.awt.Color;
import java.awt.Insets;

/**
 * A form component group that lays out its children itself, with optional image, colors and
 * border. The image anchor is never null.
 */
public abstract class LayoutManagerGroup extends FormComponentGroup {

    /**
     * For a corner anchor, the edge along which the image cuts off a stripe.
     */
    public enum EdgeAxisType {
        HORIZONTAL, VERTICAL
    }

    private int cellSpacing = 6;
    private ExternalFile imageFile;
    private Anchor imageAnchor = Anchor.NORTHWEST;
    private EdgeAxisType imageEdgeAxisType = EdgeAxisType.VERTICAL;
    private Color imageEdgeBackgroundColor;
    private boolean imageOverlap;
    /**
     * Each bean gets its own default Insets instance; setImageInsets keeps the object it is given,
     * and getImageInsets returns that same mutable instance.
     */
    private Insets imageInsets = new Insets(0, 0, 0, 0);
    private boolean imageEdgeBorder;
    private Color imageEdgeBorderColor;
    /**
     * Both border widths default to 1 and are stored without range checks, so zero or negative
     * values are kept as given.
     */
    private int imageEdgeBorderWidth = 1;
    private Color backgroundColor;
    private Color foregroundColor;
    /**
     * A null value is a separate state from a BorderSides whose flags are 0; flags 0x05 (TOP |
     * BOTTOM) give a toString of "top;bottom".
     */
    private BorderSides borderSides;
    /**
     * Defaults to the empty string, not null.
     */
    private String borderTitle = "";
    private Color borderColor;
    private int borderWidth = 1;

    public int getCellSpacing() {
        return cellSpacing;
    }

    public void setCellSpacing(int cellSpacing) {
        this.cellSpacing = cellSpacing;
    }

    public ExternalFile getImageFile() {
        return imageFile;
    }

    public void setImageFile(ExternalFile imageFile) {
        this.imageFile = imageFile;
    }

    public Anchor getImageAnchor() {
        return imageAnchor;
    }

    public void setImageAnchor(Anchor imageAnchor) {
        this.imageAnchor = imageAnchor;
    }

    public EdgeAxisType getImageEdgeAxisType() {
        return imageEdgeAxisType;
    }

    public void setImageEdgeAxisType(EdgeAxisType imageEdgeAxisType) {
        this.imageEdgeAxisType = imageEdgeAxisType;
    }

    public Color getImageEdgeBackgroundColor() {
        return imageEdgeBackgroundColor;
    }

    public void setImageEdgeBackgroundColor(Color imageEdgeBackgroundColor) {
        this.imageEdgeBackgroundColor = imageEdgeBackgroundColor;
    }

    public boolean isImageOverlap() {
        return imageOverlap;
    }

    public void setImageOverlap(boolean imageOverlap) {
        this.imageOverlap = imageOverlap;
    }

    public Insets getImageInsets() {
        return imageInsets;
    }

    public void setImageInsets(Insets imageInsets) {
        this.imageInsets = imageInsets;
    }

    public boolean isImageEdgeBorder() {
        return imageEdgeBorder;
    }

    public void setImageEdgeBorder(boolean imageEdgeBorder) {
        this.imageEdgeBorder = imageEdgeBorder;
    }

    public Color getImageEdgeBorderColor() {
        return imageEdgeBorderColor;
    }

    public void setImageEdgeBorderColor(Color imageEdgeBorderColor) {
        this.imageEdgeBorderColor = imageEdgeBorderColor;
    }

    public int getImageEdgeBorderWidth() {
        return imageEdgeBorderWidth;
    }

    public void setImageEdgeBorderWidth(int imageEdgeBorderWidth) {
        this.imageEdgeBorderWidth = imageEdgeBorderWidth;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public BorderSides getBorderSides() {
        return borderSides;
    }

    /**
     * The BorderSides object is kept as is, so setBorderFlags called on the instance returned by
     * getBorderSides changes this group's border without this setter.
     */
    public void setBorderSides(BorderSides borderSides) {
        this.borderSides = borderSides;
    }

    public String getBorderTitle() {
        return borderTitle;
    }

    public void setBorderTitle(String borderTitle) {
        this.borderTitle = borderTitle;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }
}
