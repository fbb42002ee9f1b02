/*
 * Wraps an AWT Font for the SVG back end, either adopting an existing Font or building one from a
 * name, a ChartFont style constant and a point size.
 */
package com.peltanor.rchart.gc.svg;

import com.peltanor.rchart.gc.ChartFont;

import java.awt.Font;

/**
 * Font class for Batik SVG implementation
 */

public class ChartBatikFont extends ChartFont {
    private Font font;

    public ChartBatikFont(Object f) {
        font = (Font) f;
    }

    public ChartBatikFont(String name, int style, int fontSize) {

        int s = Font.PLAIN;

        if (style == ChartFont.BOLD) s = Font.BOLD;
        if (style == ChartFont.ITALIC) s = Font.ITALIC;
        // Adding Font.BOLD and Font.ITALIC combines the two style bits; any unmatched style value
        // stays PLAIN.
        if (style == ChartFont.BOLD_ITALIC) s = Font.BOLD + Font.ITALIC;

        font = new Font(name, s, fontSize);
    }

    public Font getFont() {
        return font;
    }
}
