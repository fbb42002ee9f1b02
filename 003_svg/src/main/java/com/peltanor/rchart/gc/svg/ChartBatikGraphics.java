/*
 * Maps the chart library's drawing calls onto a Java2D Graphics, normally Batik's SVGGraphics2D,
 * so charts render as SVG. Colours and fonts are passed in by casting them to ChartAwtColor and
 * ChartBatikFont. Outline methods first apply the inherited line width and style through
 * setLineStroke. Fill methods call setTexture before the fill and resetTexture after it, so a
 * pending texture image paints that fill. The rotation helpers save the current transform,
 * translate and rotate, draw at the origin and then restore the transform.
 */
package com.peltanor.rchart.gc.svg;

import com.peltanor.rchart.gc.ChartColor;
import com.peltanor.rchart.gc.ChartFont;
import com.peltanor.rchart.gc.ChartGraphics;
import com.peltanor.rchart.gc.ChartImage;
import com.peltanor.rchart.gc.awt.ChartAwtColor;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import org.apache.batik.svggen.SVGGraphics2D;

/**
 * Graphics class for SVG Batik implementation
 */

public class ChartBatikGraphics extends ChartGraphics {

    /**
     * Held as a plain Graphics; the Java2D calls cast it to Graphics2D, so those paths require a
     * Graphics2D.
     */
    private Graphics graphics;

    public ChartBatikGraphics(Object g) {
        graphics = (Graphics) g;
    }

    /**
     * The cast throws ClassCastException unless the wrapped graphics is an SVGGraphics2D.
     */
    public SVGGraphics2D getGraphics() {
        return (SVGGraphics2D) graphics;
    }

    public void setColor(ChartColor c) {
        graphics.setColor(((ChartAwtColor) c).getColor());
    }

    public void setFont(ChartFont font) {
        graphics.setFont(((ChartBatikFont) font).getFont());
    }

    /**
     * Each call returns a new wrapper around the colour the graphics currently holds; getFont
     * works the same way.
     */
    public ChartColor getColor() {
        return new ChartAwtColor(graphics.getColor());
    }

    public ChartFont getFont() {
        return new ChartBatikFont(graphics.getFont());

    }

    public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        // Re-applied before every outline so the current lineWidth and lineStyle take effect even
        // if they changed since the last draw.
        setLineStroke();
        ((Graphics2D) graphics).draw(new Line2D.Double(x1, y1, x2, y2));
    }

    public void drawLineWithStyle(int x1, int y1, int x2, int y2) {
        drawLine(x1, y1, x2, y2);
    }


    public int getFontHeight(ChartFont font) {
        // A null font is measured with the font the graphics currently holds; getFontWidth falls
        // back in the same way.
        if (font != null)
            return graphics.getFontMetrics(((ChartBatikFont) font).getFont()).getHeight();
        return graphics.getFontMetrics().getHeight();
    }

    public int getFontWidth(ChartFont font, String s) {

        if (font != null)
            return graphics.getFontMetrics(((ChartBatikFont) font).getFont()).stringWidth(s);

        return graphics.getFontMetrics().stringWidth(s);
    }


    public boolean drawRotatedText(ChartFont descFont, ChartColor descColor, String txt, int angle, int x, int y, boolean flipX) {

        setFont(descFont);
        setColor(descColor);

        // The measured width w shifts the origin down for angles outside 0..180.
        int w = getFontWidth(txt);

        java.awt.geom.AffineTransform Save = ((Graphics2D) graphics).getTransform();
        java.awt.geom.AffineTransform af = new java.awt.geom.AffineTransform();

        // For -90 or 270 the origin moves to (x, y+w) and the rotation turns the baseline upward,
        // so the text runs from y+w up to y. For angles in 0..180 it starts at (x, y).
        if (angle >= 0 && angle <= 180)
            af.setToTranslation(x, y);
        else
            af.setToTranslation(x, y + w);


        ((Graphics2D) graphics).transform(af);
        // setToRotation replaces the translation stored in af, so the two transforms are applied
        // one after the other: translate, then rotate about the new origin.
        af.setToRotation(Math.toRadians(angle));
        ((Graphics2D) graphics).transform(af);
        graphics.drawString(txt, 0, 0);

        ((Graphics2D) graphics).setTransform(Save);

        // Only the transform is restored; descFont and descColor stay set on the graphics. The
        // method always returns true.
        return true;
    }


    public void paintRotatedImage(ChartImage srcImage, int angle, int x, int y, int mode) {
        int h = srcImage.getHeight();
        int w = srcImage.getWidth();
        int hrot = h;
        int wrot = w;

        // Quarter turns swap the footprint. A 40x20 image turned 90 degrees covers 20 wide by 40
        // tall, so wrot=20 and hrot=40.
        if ((angle == 90) || (angle == -90) || (angle == 270)) wrot = h;
        if ((angle == 90) || (angle == -90) || (angle == 270)) hrot = w;

        java.awt.geom.AffineTransform Save = ((Graphics2D) graphics).getTransform();
        java.awt.geom.AffineTransform af = new java.awt.geom.AffineTransform();

        if (mode == ChartGraphics.ROTATE_LEFTTOP) {
            // With ROTATE_LEFTTOP at 90 degrees, translating to (x+20, y) and rotating clockwise
            // places the 40x20 image in x..x+20 and y..y+40. At -90 or 270 the origin is (x, y+40)
            // and the image swings upward into the same box.
            if (angle >= 0 && angle <= 180)
                af.setToTranslation(x + wrot, y);
            else
                af.setToTranslation(x, y + hrot);
        }
        // ROTATE_CENTER offsets by half the unrotated width. For any other mode af stays the
        // identity, so the image rotates about the current origin.
        if (mode == ChartGraphics.ROTATE_CENTER) {
            if (angle >= 0 && angle <= 180)
                af.setToTranslation(x + w / 2, y);
            else
                af.setToTranslation(x + w / 2, y + hrot);
        }

        ((Graphics2D) graphics).transform(af);
        af.setToRotation(Math.toRadians(angle));
        ((Graphics2D) graphics).transform(af);
        graphics.drawImage(((ChartBatikImage) srcImage).getImage(), 0, 0, null);

        ((Graphics2D) graphics).setTransform(Save);

    }


    public void drawString(String s, int x, int y) {
        graphics.drawString(s, x, y);
    }

    public void drawImage(ChartImage img, int x, int y) {
        // Quietly skips a null wrapper and an SVG-backed image, which has no raster Image.
        if (img == null) return;
        if (((ChartBatikImage) img).getImage() == null) return;

        graphics.drawImage(((ChartBatikImage) img).getImage(), x, y, null);
    }

    /**
     * Maps the source rectangle (x1Src,y1Src)-(x2Src,y2Src) onto the destination rectangle,
     * scaling as needed.
     */
    public void drawImage(ChartImage img, int x1Dest, int y1Dest, int x2Dest, int y2Dest, int x1Src, int y1Src, int x2Src, int y2Src) {
        ChartBatikImage image = (ChartBatikImage) img;

        if (image == null) return;
        if (image.getImage() == null) return;

        graphics.drawImage(image.getImage(), x1Dest, y1Dest, x2Dest, y2Dest, x1Src, y1Src, x2Src, y2Src, null);
    }

    /**
     * The pending textureImage is copied into an RGB BufferedImage, which drops any transparency,
     * and installed as a TexturePaint tiling from (0,0).
     */
    protected void setTexture() {
        if (this.textureImage != null) {
            BufferedImage bufferedImage = new BufferedImage(((ChartBatikImage) this.textureImage).getWidth(),
                    ((ChartBatikImage) this.textureImage).getHeight(),
                    BufferedImage.TYPE_INT_RGB);

            Graphics g2 = bufferedImage.getGraphics();

            g2.drawImage(((ChartBatikImage) this.textureImage).getImage(), 0, 0, null);

            TexturePaint texture = new TexturePaint(bufferedImage, new Rectangle2D.Double(0, 0,
                    bufferedImage.getWidth(null) - 1, bufferedImage.getHeight(null) - 1));
            ((Graphics2D) graphics).setPaint(texture);
            // Cleared so that only the next fill uses the texture; a later fill needs a new
            // textureImage.
            this.textureImage = null;
        }
    }

    protected void resetTexture() {
        ((Graphics2D) graphics).setPaint(null);
    }

    public void fillPolygon(int[] x, int[] y, int nPoints) {
        setTexture();
        graphics.fillPolygon(x, y, nPoints);
        resetTexture();
    }

    public void fillRect(int x1, int y1, int w, int h) {
        setTexture();
        graphics.fillRect(x1, y1, w, h);
        resetTexture();
    }

    /**
     * The corners always use a 10x10 arc, whatever the rectangle's size.
     */
    public void drawRoundedRect(int x, int y, int wid, int hgt) {
        setLineStroke();
        ((Graphics2D) graphics).draw(new RoundRectangle2D.Double(x, y, wid, hgt, 10, 10));
    }

    public void fillRoundRect(int x, int y, int wid, int hgt) {
        setTexture();
        ((Graphics2D) graphics).fill(new RoundRectangle2D.Double(x, y, wid, hgt, 10, 10));
        resetTexture();
    }

    public void drawPolygon(int[] x, int[] y, int n) {
        setLineStroke();
        graphics.drawPolygon(x, y, n);
    }

    public void drawRect(int x1, int y1, int w, int h) {
        setLineStroke();
        ((Graphics2D) graphics).draw(new Rectangle2D.Double(x1, y1, w, h));
    }


    /**
     * Horizontal gradients run from start at x to end at x+w, vertical ones from y to y+h. closed
     * is GradientPaint's cyclic flag, which repeats the ramp beyond those points. The gradient
     * stays installed as the paint after the fill.
     */
    public void createFadeArea(ChartColor start, ChartColor end, int x, int y, int w, int h, boolean vertical, boolean closed) {

        if (vertical == false) {
            ((Graphics2D) graphics).setPaint(new java.awt.GradientPaint(x, y, ((ChartAwtColor) start).getColor(), x + w, y, ((ChartAwtColor) end).getColor(), closed));
        } else {
            ((Graphics2D) graphics).setPaint(new java.awt.GradientPaint(x, y, ((ChartAwtColor) start).getColor(), x, y + h, ((ChartAwtColor) end).getColor(), closed));
        }
        graphics.fillRect(x, y, w, h);
    }


    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        setTexture();
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
        resetTexture();
    }

    /**
     * Does nothing unless the graphics is a Graphics2D. AlphaComposite.getInstance throws
     * IllegalArgumentException when a is outside 0..1.
     */
    public void setAlpha(float a) {
        if (this.graphics instanceof Graphics2D) {
            ((Graphics2D) this.graphics).setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, a));
        }
    }

    /**
     * Pairs with getAlphaComposite to save and restore the composite; ac must be an AlphaComposite
     * or the cast throws.
     */
    public void setAlphaComposite(Object ac) {
        if (this.graphics instanceof Graphics2D) {
            ((Graphics2D) this.graphics).setComposite((java.awt.AlphaComposite) ac);
        }
    }

    public Object getAlphaComposite() {
        return ((Graphics2D) this.graphics).getComposite();
    }

    public void setLineStyle(int lineStyle) {
        super.setLineStyle(lineStyle);
    }

    public void setLineWidth(int lineWidth) {
        super.setLineWidth(lineWidth);
    }

    /**
     * Builds a BasicStroke from the inherited lineWidth and lineStyle and installs it. It also
     * turns on antialiasing when the system property asks for it.
     */
    protected void setLineStroke() {

        if (this.graphics instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) this.graphics;
            Stroke st = null;
            float[] dash1 = {10.0f};
            float[] dash2 = {2.0f};

            try {
                // Antialiasing is switched on only when the property equals "1", and the hint then
                // stays on. The empty catch covers a security manager refusing the property read.
                if (System.getProperty("com.peltanor.rchart.antialiasing", "0").equals("1"))
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            } catch (Exception e) {
            }

            st = new BasicStroke(lineWidth);

            // A one-element dash array sets both dash and gap, so dashed gives 10-unit dashes with
            // 10-unit gaps and dotted gives 2 and 2. Any other style keeps the solid stroke.
            if (lineStyle == ChartGraphics.STROKE_DASHED) {
                st = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
            }
            if (lineStyle == ChartGraphics.STROKE_DOTTED) {
                st = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash2, 0.0f);
            }
            g2.setStroke(st);

        }
    }

}
