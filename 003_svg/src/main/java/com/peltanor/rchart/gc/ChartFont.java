package com.peltanor.rchart.gc;

/**
 * Font of the chart's graphics layer.
 */
public abstract class ChartFont {
    public static final int PLAIN = 0;
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    /**
     * Equals BOLD and ITALIC combined as bits: 1 | 2 = 3.
     */
    public static final int BOLD_ITALIC = 3;
}
