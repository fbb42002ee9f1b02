/*
 * Serves a chart as an SVG image over HTTP. doGet finds the chart and applies the optional WIDTH
 * and HEIGHT request parameters. It paints the chart, with double buffering off, into an
 * SVG-backed ChartBatikImage and streams the SVG to the response before disposing of the chart.
 * POST requests take the same path.
 */
package com.peltanor.rchart.gc.svg;

import com.peltanor.rchart.Chart;
import com.peltanor.rchart.gc.ChartGraphics;
import com.peltanor.rchart.gc.ChartImage;
import com.peltanor.rchart.web.ChartServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChartSVGServlet extends ChartServlet {

    /**
     * Gates the size printout in doGet.
     */
    private boolean debug = false;

    /**
     * Initializes the servlet.
     */

    public void init() throws ServletException {

        super.init();

    }

    /**
     * Method to process GET petitions
     */

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Set the content type of the response

        response.setContentType("image/svg+xml");

        ServletOutputStream outb = response.getOutputStream();

        // Set no cache in response

        response.setDateHeader("Expires", 0);

        try {
            // An application-scoped chart takes priority, otherwise one is built from the request.
            // If both are null, chart.getWidth throws and the catch answers with a 500.
            Chart chart = getApplicationChart(request);

            if (chart == null) {
                chart = getChart(request);
            }

            int w = chart.getWidth();
            int h = chart.getHeight();

            if (request != null) {
                // For example, WIDTH=800 overrides the chart's own width; a non-numeric value
                // throws NumberFormatException and also ends in a 500.
                if (request.getParameter("WIDTH") != null) w = Integer.parseInt(request.getParameter("WIDTH"));
                if (request.getParameter("HEIGHT") != null) h = Integer.parseInt(request.getParameter("HEIGHT"));
            }

            if (debug) System.out.println("Size: " + w + " " + h);

            chart.setSize(w, h);

            chart.doubleBuffering = false;

            ChartImage image = new ChartBatikImage(w, h);
            ChartGraphics g = image.getGraphics();

            chart.paint(g);

            // format is null because ChartBatikImage always writes SVG; the boolean result is not
            // checked.
            image.saveToStream(null, outb);

            chart.dispose();
            outb.close();

        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }


    }

    /**
     * Method to process POST petitions
     */

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        // Exceptions from doGet are printed, not passed on.
        try {
            doGet(request, response);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
