package com.peltanor.rbarcode.common;

import java.awt.Graphics;
import java.awt.Image;
import java.util.Properties;

/**
 * A barcode generator configured from properties, as used by the report extension.
 */
public interface IBarcodeGenerator
{
    /**
     * Takes the settings that createImage and paintBarcode then draw.
     */
    public void createBarcode(Properties properties);

    public Image createImage();

    public void paintBarcode(Graphics graphics);
}
