package com.peltanor.rchart.gc.awt;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Loads images from files or streams; null when the image cannot be read.
 */
public class ImageLoader {

    public static Image getImage(String fileName) {
        try {
            // ImageIO.read also returns null when no reader knows the format, so a null result
            // covers both cases.
            return ImageIO.read(new File(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image getImage(InputStream in) {
        try {
            // ImageIO does not close the stream; it stays the caller's to close.
            return ImageIO.read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
