/*
 * Starts an embedded Jetty server with ChartSVGServlet at /chart, requests charts by query string
 * and parses the SVG replies as XML to check sizes, bars and lines. get stores the last status and
 * content type in static fields that the tests read afterwards, so each check must follow the
 * request it belongs to.
 */
package com.peltanor.rchart.gc.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltanor.rchart.Chart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChartSVGServletTest {

    private static Server server;
    private static String base;
    private static int status;
    private static String contentType;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the connector after
        // start to build the base URL.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(ChartSVGServlet.class, "/chart");
        Chart kept = new Chart("Kept", new String[] {"a", "b", "c"});
        kept.addSerie(new double[] {5, 15, 10}, Chart.BAR);
        // ChartServlet.getApplicationChart looks up the context attribute named by CHARTNAME, so
        // this chart is served for CHARTNAME=sales.
        context.setAttribute("sales", kept);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/chart?";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static byte[] get(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
        c.setReadTimeout(10000);
        status = c.getResponseCode();
        contentType = c.getContentType();
        // Error responses have no input stream, so their body is read from the error stream
        // instead.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    static Document svg(String query) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Keeps the parser from fetching any external DTD that a doctype names.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(get(query)));
    }

    /** The elements of that name drawn in the given colour. */
    static List<Element> drawn(Document svg, String tag, String color) {
        List<Element> found = new ArrayList<Element>();
        NodeList list = svg.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            // Matches on the style attribute, since colours are looked for there as text such as
            // fill:red.
            if (e.getAttribute("style").contains(color))
                found.add(e);
        }
        return found;
    }

    static int attr(Element e, String name) {
        return Integer.parseInt(e.getAttribute(name));
    }

    @Test
    public void barsFollowTheValuesAndTheSizeFollowsWidthAndHeight() throws Exception {
        Document svg = svg("TITLECHART=Sales&SERIE_DATA_1=10|20&XAXIS_LABELS=Jan|Feb&WIDTH=300&HEIGHT=200");
        assertEquals("image/svg+xml", contentType);
        assertEquals("300", svg.getDocumentElement().getAttribute("width"));
        assertEquals("200", svg.getDocumentElement().getAttribute("height"));
        // Chart paints the first series red, so these are the bars of SERIE_DATA_1.
        List<Element> bars = drawn(svg, "rect", "fill:red");
        assertEquals(2, bars.size());
        int first = attr(bars.get(0), "height");
        assertTrue(first > 20);
        // With values 10 and 20 the scale runs from 0 to 20, so the second bar is twice the first,
        // within one pixel of rounding.
        assertEquals(2 * first, attr(bars.get(1), "height"), 1);
        // bars stand on the same baseline
        assertEquals(attr(bars.get(0), "y") + first, attr(bars.get(1), "y") + attr(bars.get(1), "height"));
    }

    @Test
    public void lineSeriesDrawsALineThroughItsValues() throws Exception {
        List<Element> lines = drawn(svg("SERIE_DATA_1=10|20|5&SERIE_TYPE_1=LINE"), "line", "stroke:red");
        assertEquals(2, lines.size());
        // Three values give two segments that join. A smaller y is higher on screen, so the rise
        // from 10 to 20 ends above its start and the fall to 5 ends below the first point.
        assertEquals(attr(lines.get(0), "x2"), attr(lines.get(1), "x1"));
        assertEquals(attr(lines.get(0), "y2"), attr(lines.get(1), "y1"));
        assertTrue(attr(lines.get(0), "y2") < attr(lines.get(0), "y1"));
        assertTrue(attr(lines.get(1), "y2") > attr(lines.get(0), "y1"));
    }

    @Test
    public void keptChartIsServedByName() throws Exception {
        Document svg = svg("CHARTNAME=sales&WIDTH=320");
        assertEquals("320", svg.getDocumentElement().getAttribute("width"));
        // The title is the first text drawn.
        assertEquals("Kept", svg.getElementsByTagName("text").item(0).getTextContent());
        assertEquals(3, drawn(svg, "rect", "fill:red").size());
        // an unknown name falls back to the request's own chart
        assertEquals(1, drawn(svg("CHARTNAME=none&SERIE_DATA_1=4"), "rect", "fill:red").size());
    }

    @Test
    public void valueThatIsNotANumberGivesNoChart() throws Exception {
        get("SERIE_DATA_1=10|abc");
        // ChartServlet.getChart parses each value with Double.parseDouble, which throws on abc;
        // the test expects that to surface as status 500.
        assertEquals(500, status);
    }
}
