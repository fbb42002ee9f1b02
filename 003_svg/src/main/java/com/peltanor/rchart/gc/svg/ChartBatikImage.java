/*
 * Wraps either a raster AWT Image or a Batik SVGGraphics2D that records drawing into an SVG DOM,
 * and which of the two is set decides the behaviour. getGraphics returns a ChartBatikGraphics over
 * the raster's graphics or over the SVG generator. getWidth and getHeight report the raster's size
 * or the stored size. saveToStream writes only the SVG form, and the sized constructors each build
 * a new svg Document for the generator.
 */
package com.peltanor.rchart.gc.svg;

import com.peltanor.rchart.gc.ChartColor;
import com.peltanor.rchart.gc.ChartGraphics;
import com.peltanor.rchart.gc.ChartImage;

import java.awt.Image;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.ImageHandlerBase64Encoder;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Image class for SVG Batik implementation
 */

public class ChartBatikImage extends ChartImage {
    private Image image = null;
    private int width = 0;
    private int height = 0;
    /**
     * Package-visible; set by the sized constructors or when an SVGGraphics2D is passed in, and
     * otherwise null.
     */
    SVGGraphics2D svgGenerator;

    /**
     * Strings and streams are loaded through ImageLoader. Any other type leaves both image and
     * svgGenerator null, and width and height stay 0.
     */
    public ChartBatikImage(Object o) {
        if (o instanceof String) {
            image = com.peltanor.rchart.gc.awt.ImageLoader.getImage((String) o);
        } else if (o instanceof InputStream) {
            image = com.peltanor.rchart.gc.awt.ImageLoader.getImage((InputStream) o);
        } else if (o instanceof Image) {
            image = (Image) o;
        } else if (o instanceof SVGGraphics2D) {
            svgGenerator = (SVGGraphics2D) o;
        }
    }

    /**
     * The false flag keeps text as SVG text elements rather than outlines.
     * ImageHandlerBase64Encoder embeds any drawn raster images inline as base64 data.
     */
    public ChartBatikImage(int width, int height, ChartColor transparent) {
        this.width = width;
        this.height = height;
        // Get a DOMImplementation.
        DOMImplementation domImpl =
                GenericDOMImplementation.getDOMImplementation();

        // Create an instance of org.w3c.dom.Document.
        Document document = domImpl.createDocument(null, "svg", null);

        // Create an instance of the SVG Generator.
        svgGenerator = new SVGGraphics2D(document,
                new ImageHandlerBase64Encoder(), new DefaultExtensionHandler(), false);
        svgGenerator.setSVGCanvasSize(new java.awt.Dimension(this.width, this.height));

        // The size is also written as width and height attributes on the root svg element, next to
        // the canvas size set above.
        document.getDocumentElement().setAttributeNS(null, "width", "" + width);
        document.getDocumentElement().setAttributeNS(null, "height", "" + height);
    }

    /**
     * No canvas size is set here; saveToStream applies width and height just before streaming.
     */
    public ChartBatikImage(int width, int height) {
        this.width = width;
        this.height = height;

        // Get a DOMImplementation.
        DOMImplementation domImpl =
                GenericDOMImplementation.getDOMImplementation();

        // Create an instance of org.w3c.dom.Document.
        Document document = domImpl.createDocument(null, "svg", null);

        // Create an instance of the SVG Generator.
        svgGenerator = new SVGGraphics2D(document);

    }

    public ChartGraphics getGraphics() {

        // A raster image takes priority over the SVG generator.
        if (this.image != null)
            return new ChartBatikGraphics(image.getGraphics());
        else
            return new ChartBatikGraphics(svgGenerator);

    }

    public int getWidth() {
        if (image == null)
            return width;
        return image.getWidth(null);
    }

    public int getHeight() {
        if (image == null)
            return height;
        return image.getHeight(null);
    }

    public Image getImage() {
        return image;
    }

    public boolean saveToStream(String format, OutputStream outb) {
        // A raster-backed image returns false without writing anything. format is never read, so
        // the output is always SVG.
        if (this.image != null)
            return false;

        try {

            // Stream out SVG to the given stream using UTF-8 encoding.
            boolean useCSS = true; // we want to use CSS style attributes

            Writer out = new OutputStreamWriter(outb, "UTF-8");
            svgGenerator.setSVGCanvasSize(new java.awt.Dimension(this.width, this.height));
            // Streams the recorded DOM as UTF-8, with styling written as CSS style attributes. Any
            // exception is printed and reported as false.
            svgGenerator.stream(out, useCSS);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
