/*
 * Checks AztecCodeFacade end to end: each test builds a symbol image, through createBarcodeImage
 * or through createBarcode with properties followed by createImage, then decodes it with ZXing's
 * AztecReader and compares the text. Module size 4 and margin 8 are used throughout, so modules
 * can turn the image's pixel width back into a module count.
 */
package com.peltanor.raztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.util.Properties;

import org.junit.Test;

public class AztecCodeFacadeTest
{
    static String read(BufferedImage image) throws Exception
    {
        // Binarizes the whole image and lets AztecReader locate the symbol; decode throws when no
        // symbol is found, which fails the test.
        Result result = new AztecReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))));
        return result.getText();
    }

    private static int modules(BufferedImage image, int moduleSize, int margin)
    {
        // Assumes the image is the symbol plus the margin on each side; for example, a 76 pixel
        // image with margin 8 and module size 4 gives (76 - 16) / 4 = 15 modules.
        return (image.getWidth() - 2 * margin) / moduleSize;
    }

    @Test
    public void textCodeReadsBack() throws Exception
    {
        BufferedImage image = (BufferedImage) new AztecCodeFacade().createBarcodeImage("Invoice 4711", null, 4, false, 8, 23, "NORMAL", 0, -1, null);
        assertEquals("Invoice 4711", read(image));
        assertEquals(image.getWidth(), image.getHeight());
    }

    @Test
    public void binaryCodeFromPropertiesReadsBack() throws Exception
    {
        Properties props = new Properties();
        // Bytes above 127 check that binary data is read back byte for byte, each byte as the
        // character of the same value.
        props.put("CODEBINARY", new byte[] { 'A', (byte) 0xE9, (byte) 0xFF, (byte) 0x80 });
        props.put("ENCODING", "BINARY");
        props.put("MODULESIZE", "4");
        props.put("MARGIN", "8");
        props.put("additionalProperties", new Properties());
        AztecCodeFacade facade = new AztecCodeFacade();
        facade.createBarcode(props);
        assertEquals("A\u00e9\u00ff\u0080", read((BufferedImage) facade.createImage()));
    }

    @Test
    public void tildeSequencesAreProcessedOnlyWhenAsked() throws Exception
    {
        AztecCodeFacade facade = new AztecCodeFacade();
        // With tilde processing on, ~d013 becomes byte 13, a carriage return, and ~~ becomes a
        // single tilde; with it off, the text comes back unchanged.
        assertEquals("a\rb~c", read((BufferedImage) facade.createBarcodeImage("a~d013b~~c", null, 4, true, 8, 23, "NORMAL", 0, -1, null)));
        assertEquals("a~d013b~~c", read((BufferedImage) facade.createBarcodeImage("a~d013b~~c", null, 4, false, 8, 23, "NORMAL", 0, -1, null)));
    }

    @Test
    public void configurationPicksTheFormat() throws Exception
    {
        AztecCodeFacade facade = new AztecCodeFacade();
        BufferedImage image = (BufferedImage) facade.createBarcodeImage("ABC", null, 4, false, 8, 23, "NORMAL", 0, 1, null);
        // In AztecCode's numbering, configuration 1 is a compact symbol with one layer, 15 modules
        // square.
        assertEquals(15, modules(image, 4, 8));
        assertEquals("ABC", read(image));

        // too long for the preferred format: the next larger one that holds it
        String longCode = "The quick brown fox jumps over the lazy dog 0123456789";
        image = (BufferedImage) facade.createBarcodeImage(longCode, null, 4, false, 8, 23, "NORMAL", 0, 1, null);
        assertTrue(modules(image, 4, 8) > 15);
        assertEquals(longCode, read(image));

        // full range only skips the compact 15x15 format
        image = (BufferedImage) facade.createBarcodeImage("ABC", null, 4, false, 8, 23, "NORMAL", AztecCode.CONFIGURATION_FULL_RANGE, 1, null);
        // A full range symbol with one layer is 19 modules square.
        assertEquals(19, modules(image, 4, 8));
        assertEquals("ABC", read(image));
    }

    @Test(expected = IllegalArgumentException.class)
    public void compactOnlyFailsWhenTheDataDoesNotFit()
    {
        char[] text = new char[200];
        java.util.Arrays.fill(text, 'x');
        // Two hundred characters are expected to exceed every compact configuration, so
        // AztecCode.encode runs out of configurations and throws.
        new AztecCodeFacade().createBarcodeImage(new String(text), null, 2, false, 0, 23, "NORMAL", AztecCode.CONFIGURATION_COMPACT, -1, null);
    }
}
