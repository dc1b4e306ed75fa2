/*
 * Holds a fixed pair of colors, one for light and one for dark look and feels, with equality and
 * hashing over both, so that two instances holding equal colors compare and hash alike.
 */
package com.install4j.runtime.beans;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/**
 * A color property value with one color for light and one for dark look and feels.
 */
public class LightOrDarkColor implements Serializable {
    private final Color lightColor;
    private final Color darkColor;

    public LightOrDarkColor(Color lightColor, Color darkColor) {
        this.lightColor = lightColor;
        this.darkColor = darkColor;
    }

    public Color getLightColor() {
        return lightColor;
    }

    public Color getDarkColor() {
        return darkColor;
    }

    @Override
    public boolean equals(Object o) {
        // Any other type, including null, is unequal; Objects.equals lets either color be null,
        // and two null colors match.
        if (!(o instanceof LightOrDarkColor)) {
            return false;
        }
        LightOrDarkColor other = (LightOrDarkColor) o;
        return Objects.equals(lightColor, other.lightColor) && Objects.equals(darkColor, other.darkColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lightColor, darkColor);
    }
}
