package com.peltanor.raztec;

import com.peltanor.rbarcode.common.IBarcodeGenerator;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * Aztec barcode wrapper.
 */
public class AztecCodeFacade implements IBarcodeGenerator
{
    private   AztecCode aztecCode;

    
    public AztecCode getBarcode(){
        return aztecCode;
    }
    
    /**
     * 
     * Create a barcode from the given parameters and generate an image. Return the image that corresponds to the barcode.
     * 
     * @param code             String with the text to be encoded into the barcode, used when codeBinary is null.
     * @param codeBinary       data to be encoded into the barcode; if not null, code is ignored
     * @param moduleSize       module size (in pixels) of the bars.
     * @param processTilde     whether tilde sequences in the code are processed
     * @param margin           margin around the barcode image in pixels
     * @param ecLevel          error correction level
     * @param encoding         Encoding method to use:
     *                         * NORMAL
     *                         * BINARY
     * @param configurationType configuration type for the barcode
     * @param configuration     barcode configuration. -1 means the configuration is selected automatically;
     *                          a value of 1 or greater is set as the preferred configuration.
     * @param additionalProperties not used
     * @return                    Image object with the generated barcode image
     */    
    public Image createBarcodeImage(String code,byte codeBinary[],int moduleSize,boolean processTilde, int margin, int ecLevel, String encoding, int configurationType, int configuration,Properties additionalProperties)
    {
        createBarcode(code,codeBinary,moduleSize,processTilde,margin,ecLevel,encoding,configurationType,configuration,additionalProperties);
        return createImage();
    }
    
    /**
     * See createBarcodeImage for parameter information.
     */
    public void createBarcode(String code,byte codeBinary[],int moduleSize,boolean processTilde, int margin, int ecLevel, String encoding, int configurationType, int configuration,Properties additionalProperties)
    {
    	aztecCode = new AztecCode();
    	
    	// A non-null codeBinary always takes precedence, even when code is also given.
    	if (codeBinary != null)
        {
            // An empty array sets no code at all, and the text code is not used as a fallback.
            if(codeBinary.length > 0)
            {
	            int newCodeBinary[] = new int[codeBinary.length];
	            for(int i=0;i<codeBinary.length;i++)
	            {
	            	// Converts each signed byte to its unsigned value so the encoder gets 0 to
	            	// 255. For example, byte -1 becomes 255 and -128 becomes 128.
	            	newCodeBinary[i] = codeBinary[i];
	            	if(newCodeBinary[i]<0)
	            		newCodeBinary[i] += 256;
	            }
	            
    	    	aztecCode.setCode(newCodeBinary);
            }
    		
        }
        else
        {
    		aztecCode.setCode(code);
        }
		aztecCode.setModuleSize(moduleSize);
		aztecCode.setConfigurationType(configurationType);
        // Only -1 turns on automatic configuration. Values of 1 or more set a preferred
        // configuration, and 0 or other negative values do neither.
        aztecCode.setAutoConfigurate(configuration==-1);
        
        // A null encoding throws here. Values other than NORMAL or BINARY leave the encoding
        // unchanged.
        if(encoding.equalsIgnoreCase("NORMAL"))
            aztecCode.setEncoding(AztecCode.ENC_NORMAL);
        
        if(encoding.equalsIgnoreCase("BINARY"))
            aztecCode.setEncoding(AztecCode.ENC_BINARY);
        
        if(configuration >= 1)
        	aztecCode.setPreferredConfiguration(configuration);
        
        aztecCode.setErrorCorrectionLevel(ecLevel);
        
        aztecCode.setMargin(margin);
        
        aztecCode.setProcessTilde(processTilde);
        
    }
    
    /**
     * Paints the barcode and returns an image sized to fit it.
     */
    public Image createImage()
    {
        Graphics2D g2d;
        BufferedImage bufferedImage;
        bufferedImage = new BufferedImage(500,500,BufferedImage.TYPE_INT_RGB);
        g2d = bufferedImage.createGraphics();
        
        // This first pass paints on a fixed 500x500 canvas only to learn how far the barcode
        // extends. The image is then rebuilt at that size.
        aztecCode.setSize(500,500);
        aztecCode.redraw = true;
        aztecCode.paint(g2d);
        
        // The final size is the reported extent plus the margin. For example, currentX 120 with
        // margin 10 gives a width of 130.
        int finalSizeX = aztecCode.getCurrentX() + aztecCode.getMargin();
        int finalSizeY = aztecCode.getCurrentY() + aztecCode.getMargin();
        
        bufferedImage = new BufferedImage(finalSizeX,finalSizeY,BufferedImage.TYPE_INT_RGB);
        aztecCode.setSize(finalSizeX,finalSizeY);
        g2d = bufferedImage.createGraphics();
        
        aztecCode.redraw = true;
        aztecCode.paint(g2d);
        
        return bufferedImage;
    }
    
    /**
     * See createBarcodeImage for parameter information.
     */
    public void createBarcode(Properties additionalProperties)
    {
        createBarcodeFromProperties(additionalProperties);
    }
    
    protected void createBarcodeFromProperties(Properties additionalProperties)
    {
        String property;
        
        //Get the text code
        String code =  additionalProperties.getProperty("code".toUpperCase());
        if(code==null)
        	code = "";
        
        //Get the code binary
        byte[] codeBinary = (byte[])additionalProperties.get("codeBinary".toUpperCase());

        //Get the modulesize
        property =  additionalProperties.getProperty("moduleSize".toUpperCase());
        int modulesize = 3;
        // Non-numeric values make Integer.parseInt throw NumberFormatException.
        if(property!=null)
        	modulesize = Integer.parseInt(property);
        
        //Get the processTilde.
        property =  additionalProperties.getProperty("processTilde".toUpperCase());
        if(property==null)
        	property = "false";
        // Any value other than "true", ignoring case, gives false.
        boolean processTilde = property.equalsIgnoreCase("true");
        
        //Get the margin
        property =  additionalProperties.getProperty("margin".toUpperCase());
        int margin = 0;
        if(property!=null)
        	margin = Integer.parseInt(property);
        
        //Get the error correction level 
        property =  additionalProperties.getProperty("ecLevel".toUpperCase());
        int ecLevel = 23;
        if(property!=null)
        	ecLevel = Integer.parseInt(property);
        
        //Get the encoding
        property =  additionalProperties.getProperty("encoding".toUpperCase());
        if(property==null)
        	property = "NORMAL";
        String encoding = property ;
        
        //Get the configuration
        property =  additionalProperties.getProperty("configuration".toUpperCase());
        // The default is preferred configuration 1, not automatic selection (-1).
        int configuration = 1;
        if(property!=null)
        	configuration = Integer.parseInt(property);
        
        //Get the configuration type
        property =  additionalProperties.getProperty("configurationType".toUpperCase());
        int configurationType = 0;
        if(property!=null)
        	configurationType = Integer.parseInt(property);
        
        // Unlike the other keys, this one is looked up as written, not upper-cased.
        Properties properties = (Properties)additionalProperties.get("additionalProperties");
        
        
        createBarcode(code,codeBinary,modulesize,processTilde,margin,ecLevel,encoding, configurationType, configuration,properties) ;
    }
    
    /**
     * Generate barcode to an existing graphics object.
     * 
     * @param graphics graphics context to generate barcode into.
     */
    public void paintBarcode(Graphics  graphics)
    {
        aztecCode.redraw = true;
        aztecCode.paint(graphics);
    }
    
}
