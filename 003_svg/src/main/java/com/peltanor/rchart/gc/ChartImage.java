/*
 * Abstract chart target: getGraphics gives its drawing context, and saveToStream writes it out in
 * a named format.
 */
package com.peltanor.rchart.gc;

import java.io.OutputStream;

/**
 * Image a chart is painted into.
 */
public abstract class ChartImage {

    public abstract ChartGraphics getGraphics();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract boolean saveToStream(String format, OutputStream out);
}
