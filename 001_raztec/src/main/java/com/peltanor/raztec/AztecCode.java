package com.peltanor.raztec;

import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Graphics;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Aztec symbol. The symbol itself is built by ZXing's Aztec encoder; this class turns the
 * settings into that call and paints the resulting matrix.
 *
 * Configurations are numbered from the smallest format: odd numbers up to 7 are compact
 * symbols with 1 to 4 layers, even numbers up to 8 full range symbols with 1 to 4 layers,
 * and 9 to 36 full range symbols with 5 to 32 layers.
 */
public class AztecCode
{
    public static final int ENC_NORMAL = 0;
    public static final int ENC_BINARY = 1;

    public static final int CONFIGURATION_ANY = 0;
    public static final int CONFIGURATION_FULL_RANGE = 1;
    public static final int CONFIGURATION_COMPACT = 2;

    private static final int MAX_CONFIGURATION = 36;

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    // ~~ is one tilde, ~dNNN the byte with decimal value NNN
    private static final Pattern TILDE = Pattern.compile("~~|~d(\\d{3})");

    public boolean redraw = true;

    private byte[] data = new byte[0];
    private int moduleSize = 3;
    private int configurationType = CONFIGURATION_ANY;
    private boolean autoConfigurate = false;
    private int encoding = ENC_NORMAL;
    private int preferredConfiguration = 1;
    private int errorCorrectionLevel = 23;
    private int margin = 0;
    private boolean processTilde = false;
    private int width = 0;
    private int height = 0;
    private int currentX = 0;
    private int currentY = 0;
    private BitMatrix matrix;

    public void setCode(String code)
    {
        // Characters above 255 have no ISO-8859-1 byte and are written as '?', so only Latin-1
        // text keeps its exact bytes.
        data = code.getBytes(ISO_8859_1);
    }

    /**
     * Each value keeps only its low 8 bits; for example 233 gives the byte 0xE9 and 256 gives 0.
     */
    public void setCode(int[] code)
    {
        data = new byte[code.length];
        for (int i = 0; i < code.length; i++)
            data[i] = (byte) code[i];
    }

    public void setModuleSize(int moduleSize)
    {
        this.moduleSize = moduleSize;
    }

    public void setConfigurationType(int configurationType)
    {
        this.configurationType = configurationType;
    }

    public void setAutoConfigurate(boolean autoConfigurate)
    {
        this.autoConfigurate = autoConfigurate;
    }

    public void setEncoding(int encoding)
    {
        this.encoding = encoding;
    }

    public void setPreferredConfiguration(int preferredConfiguration)
    {
        this.preferredConfiguration = preferredConfiguration;
    }

    public void setErrorCorrectionLevel(int errorCorrectionLevel)
    {
        this.errorCorrectionLevel = errorCorrectionLevel;
    }

    public void setMargin(int margin)
    {
        this.margin = margin;
    }

    public int getMargin()
    {
        return margin;
    }

    public void setProcessTilde(boolean processTilde)
    {
        this.processTilde = processTilde;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getCurrentX()
    {
        return currentX;
    }

    public int getCurrentY()
    {
        return currentY;
    }

    /**
     * Paints the symbol on a white background of the set size, its top left module at
     * (margin, margin).
     */
    public void paint(Graphics g)
    {
        // The symbol is rebuilt only while redraw is true, so after changing a setting the caller
        // must set it again or the previous matrix is painted. It starts true, so the first paint
        // always encodes before the matrix is read.
        if (redraw)
        {
            encode();
            redraw = false;
        }
        g.setColor(Color.white);
        // The background covers only the set size; a symbol larger than that is painted beyond it.
        g.fillRect(0, 0, width, height);
        g.setColor(Color.black);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                if (matrix.get(x, y))
                    g.fillRect(margin + x * moduleSize, margin + y * moduleSize, moduleSize, moduleSize);

        // These are the right and bottom edges of the symbol, without a margin after it; for
        // example 15 modules of 4 pixels after a margin of 8 give 68.
        currentX = margin + matrix.getWidth() * moduleSize;
        currentY = margin + matrix.getHeight() * moduleSize;
    }

    /**
     * Encodes in the preferred configuration (the smallest one when automatic), or in the
     * next larger one of the allowed type that holds the data.
     */
    private void encode()
    {
        byte[] bytes = processTilde ? processTilde(data) : data;
        // Automatic configuration ignores the preferred number and starts from the smallest
        // format.
        int first = autoConfigurate ? 1 : preferredConfiguration;
        for (int conf = first; conf <= MAX_CONFIGURATION; conf++)
        {
            boolean compact = conf <= 8 && conf % 2 == 1;
            if (compact && configurationType == CONFIGURATION_FULL_RANGE)
                continue;
            if (!compact && configurationType == CONFIGURATION_COMPACT)
                continue;
            // For example configurations 1 and 2 give 1 layer, 7 and 8 give 4, 9 gives 5 and 36
            // gives 32.
            int layers = conf <= 8 ? (conf + 1) / 2 : conf - 4;
            try
            {
                // A negative layer count asks ZXing for a compact symbol. The encoder throws
                // IllegalArgumentException when the data does not fit that many layers.
                matrix = Encoder.encode(bytes, errorCorrectionLevel, compact ? -layers : layers).getMatrix();
                return;
            }
            catch (IllegalArgumentException e)
            {
                // does not fit, try the next configuration
            }
        }
        // This is reached when no configuration from the first one up to 36 holds the data, or
        // when the allowed type excludes all of them.
        throw new IllegalArgumentException("Data too large for an Aztec symbol from configuration " + first);
    }

    private static byte[] processTilde(byte[] code)
    {
        // ISO-8859-1 maps each byte to one char and back, so bytes outside the sequences come
        // through unchanged.
        Matcher m = TILDE.matcher(new String(code, ISO_8859_1));
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            // For example ~d013 becomes a carriage return. A value above 255, such as ~d300, has
            // no ISO-8859-1 byte and ends up as '?'.
            String replacement = m.group(1) == null ? "~" : String.valueOf((char) Integer.parseInt(m.group(1)));
            // The replacement is quoted so that a produced backslash or dollar sign is not read as
            // a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString().getBytes(ISO_8859_1);
    }
}
