/*
 * Holds one splash screen text line as a config item. Each setter fires a change event and then
 * stores the value. writeXml stores all fields as attributes of a new element named by
 * elementName, and readXml reads the same attribute names back. x and y come from the constructor,
 * and the other fields start at their declared values: empty text, size 8, not bold, black.
 */
package com.melmedor.config.splash;

import com.melmedor.config.ConfigItem;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * A text line drawn on the splash screen: its text, the position of its baseline's start in the
 * image, font size and weight, and colour as "#rrggbb".
 */
public class TextLineSettings extends ConfigItem {
    /**
     * Fixed for each instance, so several lines can sit side by side under different element names
     * in one parent.
     */
    private final String elementName;
    private String text = "";
    private int x;
    private int y;
    private int fontSize = 8;
    private boolean bold;
    private String colorValue = "#000000";

    public TextLineSettings(ConfigRoot root, String elementName, int x, int y) {
        super(root);
        this.elementName = elementName;
        this.x = x;
        this.y = y;
    }

    public String getText(boolean resolve) {
        return resolveValue(text, resolve);
    }

    public void setText(String text) {
        // The event is fired before the assignment, so this.text still holds the old value when it
        // is passed.
        fireStringPropertyChange("text", this.text, text);
        this.text = text;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        firePropertyChange("x", this.x, x);
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        firePropertyChange("y", this.y, y);
        this.y = y;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        firePropertyChange("fontSize", this.fontSize, fontSize);
        this.fontSize = fontSize;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        firePropertyChange("bold", this.bold, bold);
        this.bold = bold;
    }

    public String getColorValue() {
        return colorValue;
    }

    public void setColorValue(String colorValue) {
        firePropertyChange("colorValue", this.colorValue, colorValue);
        this.colorValue = colorValue;
    }

    @Override
    public void writeXml(Element parentElement) {
        // Text and colour are written as stored, with variables unresolved, and the numbers are
        // written in decimal form.
        Element element = new Element(elementName);
        element.setAttribute("text", text);
        element.setAttribute("x", String.valueOf(x));
        element.setAttribute("y", String.valueOf(y));
        element.setAttribute("fontSize", String.valueOf(fontSize));
        writeBoolean(element, "bold", bold);
        element.setAttribute("color", colorValue);
        addChildElement(element, parentElement);
    }

    @Override
    public void readXml(Element element) {
        // Each read gets the field's current value as its third argument: the one from the
        // constructor or the declared default when nothing was read before.
        text = readAttribute(element, "text", text);
        x = readInt(element, "x", x);
        y = readInt(element, "y", y);
        fontSize = readInt(element, "fontSize", fontSize);
        bold = readBoolean(element, "bold", bold);
        colorValue = readAttribute(element, "color", colorValue);
    }

    public String getElementName() {
        return elementName;
    }
}
