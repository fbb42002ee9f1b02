package com.peltanor.rchart.web;

import com.peltanor.rchart.Chart;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Base servlet that builds a chart from the request's parameters:
 * TITLECHART, SERIE_DATA_n (n = 1, 2, ...; values separated by |), SERIE_TYPE_n (BAR or LINE)
 * and XAXIS_LABELS (separated by |); or takes the chart the web application keeps as a
 * servlet-context attribute named by CHARTNAME.
 */
public class ChartServlet extends HttpServlet {

    public Chart getChart(HttpServletRequest request) {
        String labels = request.getParameter("XAXIS_LABELS");
        // The bar is escaped because split takes a regex. Trailing empty items are dropped, so
        // "a|b|" gives two labels.
        Chart chart = new Chart(request.getParameter("TITLECHART"), labels == null ? new String[0] : labels.split("\\|"));

        // Series are read only while the numbers run on without a gap; SERIE_DATA_3 is ignored
        // when SERIE_DATA_2 is missing.
        for (int n = 1; request.getParameter("SERIE_DATA_" + n) != null; n++) {
            String[] items = request.getParameter("SERIE_DATA_" + n).split("\\|");
            double[] values = new double[items.length];
            for (int i = 0; i < items.length; i++)
                values[i] = Double.parseDouble(items[i].trim());
            // Any type other than LINE, including a missing one, gives a bar series.
            chart.addSerie(values, "LINE".equalsIgnoreCase(request.getParameter("SERIE_TYPE_" + n)) ? Chart.LINE : Chart.BAR);
        }
        return chart;
    }

    public Chart getApplicationChart(HttpServletRequest request) {
        String name = request.getParameter("CHARTNAME");
        if (name == null)
            return null;
        Object chart = getServletContext().getAttribute(name);
        // A missing attribute, or one that is not a Chart, gives null.
        return chart instanceof Chart ? (Chart) chart : null;
    }
}
