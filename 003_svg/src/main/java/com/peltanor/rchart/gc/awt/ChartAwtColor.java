/*
 * Wraps a java.awt.Color in the ChartColor type; Chart creates one for each colour it sets, and
 * getColor returns it.
 */
package com.peltanor.rchart.gc.awt;

import com.peltanor.rchart.gc.ChartColor;

import java.awt.Color;

/**
 * Colour backed by java.awt.Color.
 */
public class ChartAwtColor extends ChartColor {
    private Color color;

    public ChartAwtColor(Color c) {
        color = c;
    }

    public Color getColor() {
        return color;
    }
}
