package com.peltanor.rchart.gc;

/**
 * Colour of the chart's graphics layer.
 */
public abstract class ChartColor {
}
