/*
 * Abstract drawing layer for charts: subclasses supply font measurement and the drawing
 * primitives, while line width, line style and texture are kept here as public fields.
 */
package com.peltanor.rchart.gc;

/**
 * Graphics context a chart paints through.
 */
public abstract class ChartGraphics {

    public static final int STROKE_NORMAL = 0;
    public static final int STROKE_DASHED = 1;
    public static final int STROKE_DOTTED = 2;

    public static final int ROTATE_CENTER = 0;
    public static final int ROTATE_LEFTTOP = 1;

    public int lineWidth = 1;
    public int lineStyle = STROKE_NORMAL;
    public ChartImage textureImage = null;

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setLineWidth(int lineWidth) {
        // Chart sets 2 for line series and resets it to 1 afterwards, so the width stays in effect
        // across calls until it is changed.
        this.lineWidth = lineWidth;
    }

    /**
     * Height of the current font.
     */
    public int getFontHeight() {
        // Passes a null font, so every subclass must treat null as the current font; the same
        // holds for getFontWidth.
        return getFontHeight(null);
    }

    /**
     * Width of the text in the current font.
     */
    public int getFontWidth(String s) {
        return getFontWidth(null, s);
    }

    public abstract int getFontHeight(ChartFont font);

    public abstract int getFontWidth(ChartFont font, String s);

    public abstract void setColor(ChartColor c);

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    public abstract void drawString(String s, int x, int y);

    public abstract void fillRect(int x, int y, int w, int h);
}
