/*
 * Paints a bar and line chart onto any ChartGraphics. paint clears the area and draws the title,
 * scans all series to choose a value scale and lays out the plot from the font size. It then draws
 * ticks and axes, then each series, then the category labels. The scale and plot bounds are kept
 * in fields that y reads, so y is only valid during or after a paint; series and their types sit
 * at the same index in two parallel vectors.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.gc.ChartGraphics;
import com.peltanor.rchart.gc.awt.ChartAwtColor;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Bar and line chart: a title, a value axis scaled to the data, each series in its own colour
 * and the category labels under the x axis.
 */
public class Chart {

    public static final int BAR = 0;
    public static final int LINE = 1;

    private static final Color[] SERIE_COLORS = {Color.red, Color.blue, Color.green, Color.orange, Color.magenta, Color.cyan};

    private static final int MARGIN = 10;
    private static final int TICKS = 5;

    public boolean doubleBuffering = true;

    private int width = 400;
    private int height = 300;
    private String title;
    private String[] labels;
    private Vector series = new Vector();
    private Vector types = new Vector();

    // value scale of the last paint
    private double scaleLow;
    private double scaleHigh;
    private int plotBottom;
    private int plotHeight;

    public Chart(String title, String[] labels) {
        this.title = title;
        this.labels = labels;
    }

    public void addSerie(double[] values, int type) {
        series.addElement(values);
        types.addElement(Integer.valueOf(type));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void paint(ChartGraphics g) {
        int fontHeight = g.getFontHeight();
        ChartAwtColor black = new ChartAwtColor(Color.black);
        g.setColor(new ChartAwtColor(Color.white));
        g.fillRect(0, 0, width, height);
        g.setColor(black);

        int top = MARGIN;
        if (title != null) {
            g.drawString(title, (width - g.getFontWidth(title)) / 2, top + fontHeight);
            top += fontHeight + MARGIN;
        }

        // the scale runs from 0, or the smallest value below it, to a step of 1, 2 or 5 above the largest
        double min = 0;
        double max = 0;
        int categories = labels.length;
        for (int s = 0; s < series.size(); s++) {
            double[] values = (double[]) series.elementAt(s);
            for (int i = 0; i < values.length; i++) {
                min = Math.min(min, values[i]);
                max = Math.max(max, values[i]);
            }
            categories = Math.max(categories, values.length);
        }
        // Example: values 10 and 20 give a raw step of 4, which niceStep rounds to 5, so scaleLow
        // is 0, scaleHigh 20 and there are 4 ticks. scaleHigh is kept at least one step above
        // scaleLow, so y never divides by zero when every value is 0.
        double step = niceStep((max - min) / TICKS);
        scaleLow = Math.floor(min / step) * step;
        scaleHigh = Math.max(Math.ceil(max / step) * step, scaleLow + step);
        int ticks = (int) Math.round((scaleHigh - scaleLow) / step);

        DecimalFormat format = new DecimalFormat("#.##");
        int left = MARGIN + 6 + Math.max(g.getFontWidth(format.format(scaleLow)), g.getFontWidth(format.format(scaleHigh)));
        int right = width - MARGIN;
        plotBottom = height - 2 * MARGIN - fontHeight;
        plotHeight = plotBottom - top;

        for (int t = 0; t <= ticks; t++) {
            int y = y(scaleLow + t * step);
            String s = format.format(scaleLow + t * step);
            g.drawLine(left - 4, y, left, y);
            g.drawString(s, left - 6 - g.getFontWidth(s), y + fontHeight / 3);
        }
        int zeroY = y(0);
        g.drawLine(left, top, left, plotBottom);
        g.drawLine(left, zeroY, right, zeroY);

        if (categories == 0)
            return;
        // The category width is the plot width shared equally by the larger of the label count and
        // the longest series.
        int cw = (right - left) / categories;
        int barSeries = 0;
        for (int s = 0; s < types.size(); s++)
            if (((Integer) types.elementAt(s)).intValue() == BAR)
                barSeries++;
        // Bars of all bar series share four fifths of a category, offset a tenth from its left
        // edge; for cw 100 and two bar series, each bar is 40 wide, placed at +10 and +50.
        int bw = barSeries == 0 ? 0 : cw * 4 / 5 / barSeries;

        int bar = 0;
        for (int s = 0; s < series.size(); s++) {
            double[] values = (double[]) series.elementAt(s);
            g.setColor(new ChartAwtColor(SERIE_COLORS[s % SERIE_COLORS.length]));
            // Line points sit at category centres; the width is reset to 1 afterwards so later
            // drawing is not thickened.
            if (((Integer) types.elementAt(s)).intValue() == LINE) {
                g.setLineWidth(2);
                for (int i = 1; i < values.length; i++)
                    g.drawLine(left + cw * (i - 1) + cw / 2, y(values[i - 1]), left + cw * i + cw / 2, y(values[i]));
                g.setLineWidth(1);
            } else {
                for (int i = 0; i < values.length; i++) {
                    int y = y(values[i]);
                    // Each bar runs from the zero line to its value, so negative values hang below
                    // the axis; bar counts only bar series, so line series take no slot.
                    g.fillRect(left + cw * i + cw / 10 + bar * bw, Math.min(y, zeroY), bw, Math.abs(zeroY - y));
                }
                bar++;
            }
        }

        g.setColor(black);
        for (int i = 0; i < labels.length; i++)
            g.drawString(labels[i], left + cw * i + (cw - g.getFontWidth(labels[i])) / 2, plotBottom + MARGIN / 2 + fontHeight);
    }

    private int y(double value) {
        // A linear map that puts scaleLow on plotBottom and scaleHigh on the top of the plot; with
        // plotBottom 168, plotHeight 158 and a scale from 0 to 20, value 10 gives 168 - 79 = 89.
        return plotBottom - (int) Math.round((value - scaleLow) * plotHeight / (scaleHigh - scaleLow));
    }

    private static double niceStep(double raw) {
        if (raw <= 0)
            return 1;
        // Rounds the raw step up to 1, 2, 5 or 10 times its power of ten: 0.37 has magnitude 0.1
        // and f 3.7, giving 0.5; a zero or negative raw step gives 1.
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * magnitude;
    }

    /**
     * Nothing is held between paints; the data stay for the next one.
     */
    public void dispose() {
    }
}
