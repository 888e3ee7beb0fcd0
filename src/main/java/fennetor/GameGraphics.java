/*
 * Provides the shared drawing and math helpers for the game: it opens the packed resource file and
 * reads its length table, draws digits and two bitmap fonts by clipping rectangles out of atlas
 * images, loads sine and cosine tables, and does fixed-point square root and arctangent.
 * loadImageTable must run first, because it stores the GameCanvas whose bufferGraphics every
 * drawing method uses and leaves dataStream open for later sequential reads. Sprite records from
 * makeRect and makeSpriteInfo hold the source x, source y, width and height in the atlas.
 * drawSprite and drawTextReversed clip to that size at the destination and then reset the clip to
 * 0,0,176,208.
 */
package fennetor;

import java.io.DataInputStream;
import java.io.InputStream;

/** GameGraphics: image loading, bitmap fonts, trig tables, drawing primitives */
public class GameGraphics
{
    /** Source rectangle settings used by drawDigits() */
        public static short digitX;
        public static short digitBaseX;
        public static short digitStep;
        public static short digitScale;

    /** static array of sin values, cos values */
    public static int[] sinTable = null;
    public static int[] cosTable = null;
    public static InputStream resourceStream = null;
    /** Static GameCanvas reference, used by the drawing methods */
    static GameCanvas canvas;
    public static byte[][] extraBytes = null;
    static byte[] spareBuffer = null;
    public static String[] clubNames = new String[]{
        "PT","SW","PW","9I","8I","7I","6I",
        "5I","4I","3I","2I","4W","3W","1W"};
    //big coordinates
    /** x coordinates for playful big font */
    public static short[] bigGlyphX = new short []{
        0 ,18 ,33 ,47 ,63 ,79, 94,111,128,138,
        154,172,187,210,226,244,259,277,295,
        312,330,345,362,383,401,416,436,459,
        475,493,509,524,540,556,574,591,607,
        619,637};
    /** y coordinate for playful big font */
    public static short bigGlyphY = 0;
    /** big image widths of playful font */
    public static short[] bigGlyphWidths = new short[]{
        18, 15, 14, 16,
        16, 15, 17, 17, 10,
        16, 18, 15, 23, 16,
        18, 15, 18, 18, 17,
        18, 15, 17, 21, 18,
        15, 20, 23, 16, 18,
        16, 15, 16, 16, 18, 17,
        16, 12, 18, 19};
    /** height of playful font */
    public static short bigGlyphHeight = 25;
    //little coordinates
    /** x coordinates for small font_ */
    public static short[] glyphX = new short[]{
        0  , 9 ,19 ,29 ,39, 49,
        58 ,68 ,78 ,84 ,93,103,
        111,123,133,144,154,165,
        175,185,194,204,213,225,
        236,246,254,263,270,279,
        288,298,307,316,324,333,
        343,350,359,368,373};
    /** y coordinate for small font_ */
    public static short glyphY = 0;
    /** small image widths of playful font */
    public static short[] glyphWidths = new short[]{
        9 ,10 ,10 ,10 , 10, 9,
        10, 10, 6 ,9,  10, 8,
        12, 10, 11 , 10, 11, 10,
        10, 9 , 10 ,9 ,12 , 11,
        10 ,8 , 9, 7, 9, 9,
        10, 9 , 9 , 8, 9,  9,
        7 , 9 , 9 , 5, 13};
    /** small font height */
    public static short glyphHeight=10;
    /** byte array to hold images */
    static byte[][] imageBytes = new byte[19][];

    /** image array*/
    public static javax.microedition.lcdui.Image[] images =
            new javax.microedition.lcdui.Image[19];
    /** int array to hold readed sizes */
    public static int[] resourceSizes = null;
    /** open resource pack stream */
    public static DataInputStream dataStream = null;
    /** number of resources in stream */
    public static int resourceCount;

        /** Open the resource pack and read the length of each resource. */
        public static final void loadImageTable(GameCanvas displayCanvas)
        {
            // Stored before the stream is opened, so drawing can work even if the resource file
            // fails to load.
            canvas = displayCanvas;
            byte[] lengthBytes = new byte[2];
            imageBytes[0] = null;

            try
            {
                // Open the pack stream, read the resource count, and precompute each resource length.
                dataStream = new DataInputStream(new java.lang.Object().getClass().getResourceAsStream("/g1.dat"));
                // The count is read as one signed byte, and it fixes how many two-byte length
                // entries follow.
                resourceCount = (byte)dataStream.read();
                resourceSizes = new int[resourceCount];

                for (int resourceIndex = 0; resourceIndex < resourceCount; resourceIndex++)
                {
                    dataStream.readFully(lengthBytes);
                    // The length is a big-endian unsigned 16-bit value. For bytes 0x01 and 0xF0
                    // the low byte is -16, so 256 + (-16) = 240, and adding 256 gives 496 (0x1F0).
                    // The stream is left positioned just after this table.
                    resourceSizes[resourceIndex] = ((lengthBytes[0] & 0xFF) << 8) + lengthBytes[1];
                    if (lengthBytes[1] < 0)
                    {
                        resourceSizes[resourceIndex] += 256;
                    }
                }
            }
            catch (java.lang.Exception loadError)
            {
                // Errors are only logged. resourceSizes and dataStream keep whatever had been
                // assigned when the failure happened.
                System.out.println("failed to open images");
            }
        }

        /** Store the active cell-layout settings used by drawDigits(). */
        public static final void setCellLayout(short x, short baseX, short step, short scale)
        {
            digitX = x;
            digitBaseX = baseX;
            digitStep = step;
            digitScale = scale;
        }

        /** Draw a numeric string using the digit artwork in image 10. */
        public static final void drawDigits(String text, int x, int y, boolean small)
        {
            short[] spriteInfo = null;

            byte length = (byte)text.length();
            int digitCode = 0;
            byte digitIndex;
            int cursorX = x;

            // Each cell maps one character digit to one sprite inside the packed digit atlas.
            for (digitIndex = 0; digitIndex < length; digitIndex += 1)
            {
                // Only '0' to '9' map to codes 0 to 9. Any other character still gives an offset
                // from '0' and picks a cell outside the digit range.
                digitCode = (byte)(((byte)text.charAt(digitIndex)) - '0');
                // digitX is the atlas source x, and the source y steps down by digitScale per
                // digit. With digitBaseX 0 and digitScale 12, '3' is cut from y 36, digitStep wide
                // and digitScale tall.
                spriteInfo = makeSpriteInfo(digitX, (short)( digitBaseX + (digitCode * digitScale)), digitStep, digitScale);
                spriteInfo[4] = (short)cursorX;
                spriteInfo[5] = (short)y;
                drawSprite(spriteInfo, spriteInfo[4], spriteInfo[5], images[10]);
                // Every digit advances by the same fixed cell width, whatever the glyph.
                cursorX += digitStep;
            }
            // drawSprite already resets the clip after each digit, and this call also resets it
            // when the string is empty.
            canvas.bufferGraphics.setClip(0, 0, 176, 208);
        }

        /** Draw a text string using the small glyph rows in image 17. */
    public static final void drawText(String text, int x, int y)
    {
        byte glyphIndex = 0;
        byte length = (byte)text.length();
        int textWidth = 0;
        int digitCode = 0;

        // Centering measures the whole string first, with the same glyph mapping and advance as
        // the drawing loop below.
        if (x == -1)
        {
            // Center the string when the caller passes -1 as the starting X coordinate.
            for (digitCode = 0; digitCode < length; digitCode++)
            {
                // The index into glyphX and glyphWidths runs A-Z to 0-25, 0-9 to 26-35, then '!'
                // 36, '+' 37, '-' 38, '.' 39 and '@' 40. Any other character keeps the previous
                // index, which starts at 0.
                if (text.charAt(digitCode) >= 'A' && text.charAt(digitCode) <= 'Z')
                    glyphIndex = (byte)(((byte)text.charAt(digitCode)) - 'A');
                if (text.charAt(digitCode) >= '0' && text.charAt(digitCode) <= '9')
                    glyphIndex = (byte)(((byte)text.charAt(digitCode)) - '0' + 26);
                if (text.charAt(digitCode) == '!')
                    glyphIndex = 36;
                if (text.charAt(digitCode) == '+')
                    glyphIndex = 37;
                if (text.charAt(digitCode) == '-')
                    glyphIndex = 38;
                if (text.charAt(digitCode) == '.')
                    glyphIndex = 39;
                if (text.charAt(digitCode) == '@')
                    glyphIndex = 40;

                // Each glyph advances one pixel less than its width, so neighbouring glyphs share
                // a column.
                if (text.charAt(digitCode) == ' ')
                    textWidth = textWidth + (glyphWidths[glyphIndex] - 1);
                else
                    textWidth = textWidth + (glyphWidths[glyphIndex] - 1);
            }

            // For "AB" the widths are 9 and 10, so textWidth is 8 + 9 = 17 and x becomes (176 -
            // 17) >> 1 = 79.
            x = (176 - textWidth) >> 1;
        }

        for (digitCode = 0; digitCode < length; digitCode++)
        {
            if (text.charAt(digitCode) >= 'A' && text.charAt(digitCode) <= 'Z')
                glyphIndex = (byte)(((byte)text.charAt(digitCode)) - 'A');
            if (text.charAt(digitCode) >= '0' && text.charAt(digitCode) <= '9')
                glyphIndex = (byte)(((byte)text.charAt(digitCode)) - '0' + 26);
            if (text.charAt(digitCode) == '!')
                glyphIndex = 36;
            if (text.charAt(digitCode) == '+')
                glyphIndex = 37;
            if (text.charAt(digitCode) == '-')
                glyphIndex = 38;
            if (text.charAt(digitCode) == '.')
                glyphIndex = 39;
            if (text.charAt(digitCode) == '@')
                glyphIndex = 40;

            // A space draws nothing and advances by the width of the current glyph index.
            if (text.charAt(digitCode) == ' ')
                x = x + glyphWidths[glyphIndex] - 1;
            else
            {
                // The glyph's source rectangle sits in the single row at glyphY of image 17.
                short[] spriteInfo = makeSpriteInfo(glyphX[glyphIndex], glyphY, glyphWidths[glyphIndex], glyphHeight);
                spriteInfo[4] = (short)x;
                spriteInfo[5] = (short)y;
                drawSprite(spriteInfo, spriteInfo[4], spriteInfo[5], images[17]);
                x = x + glyphWidths[glyphIndex] - 1;
            }
        }
    }


    /**
     * Draw text right-to-left from the big glyph atlas, centered horizontally.
     * The x argument is not used.
     */
    public static final void drawTextReversed(String text, int x, int y)
    {
        short[] spriteInfo = null;
        short textWidth = 0;
        byte glyphIndex = 0;
        byte length = (byte)text.length();
        int digitCode = 0;
        int drawX;

        //determine center
        //get width of complete string
        for (digitCode = length-1; digitCode>=0 ;digitCode-- )
        {
            // In the big font '+' maps to 38 and '-' to 37, the opposite of the small font. Digits
            // are mapped in the branch below.
            if (text.charAt(digitCode) >= 'A' && text.charAt(digitCode) <= 'Z')
                glyphIndex = (byte)(((byte)text.charAt(digitCode)) - 'A');
            if (text.charAt(digitCode) == '!')
                glyphIndex = 36;
            if (text.charAt(digitCode) == '+')
                glyphIndex = 38;
            if (text.charAt(digitCode) == '-')
                glyphIndex = 37;
            // A space counts a fixed 13 pixels. Every other glyph counts its width minus 2, so big
            // glyphs overlap by two columns.
            if (text.charAt(digitCode) == ' ')
                textWidth += 13;
            else if (text.charAt(digitCode) >= '0' && text.charAt(digitCode) <= '9')
            {
                glyphIndex = (byte)(((byte)text.charAt(digitCode)) - '0' + 26);
                textWidth += (bigGlyphWidths[glyphIndex] - 2);
            }
            else
                textWidth += (bigGlyphWidths[glyphIndex] - 2);
        }
        // start at the right edge of the centered string
         if (textWidth < 176 )
         { 
            // For "VIEW" the widths are 15 + 8 + 14 + 19 = 56, so drawX = 176 - (120 >> 1) = 116,
            // the right edge of the centered string. Strings 176 or wider start at the right edge
            // instead.
            drawX = 176 - ((176-textWidth) >> 1);
        }
        else
            drawX=176 ;
        // Characters are walked from last to first, so each glyph is placed to the left of the one
        // already drawn.
        for (digitCode = length-1; digitCode>=0 ;digitCode--)
        {
            if (text.charAt(digitCode) >= 'A' && text.charAt(digitCode) <= 'Z')
                glyphIndex = (byte)(((byte)text.charAt(digitCode)) - 'A');
            if (text.charAt(digitCode) == '!')
                glyphIndex = 36;
            if (text.charAt(digitCode) == '+')
                glyphIndex = 38;
            if (text.charAt(digitCode) == '-')
                glyphIndex = 37;
            if (text.charAt(digitCode) == ' ')
                drawX = drawX - (13);
            else
            {
                if (text.charAt(digitCode) >= '0' && text.charAt(digitCode) <= '9')
                {
                    glyphIndex = (byte)(((byte)text.charAt(digitCode)) - '0'  + 26);
                }
                spriteInfo = makeSpriteInfo(bigGlyphX[glyphIndex], bigGlyphY, bigGlyphWidths[glyphIndex], bigGlyphHeight);

                // drawX is moved before drawing, so it becomes the glyph's left edge. In the
                // "VIEW" example W lands at 116 - 19 = 97.
                drawX = drawX - (bigGlyphWidths[glyphIndex] - 2);

                spriteInfo[4] = (short)drawX;
                spriteInfo[5] = (short)y;
                // The same clip, draw and reset steps as drawSprite, applied to the big-font atlas
                // in image 16.
                canvas.bufferGraphics.setClip(spriteInfo[4], spriteInfo[5], spriteInfo[2], spriteInfo[3]);
                canvas.bufferGraphics.drawImage(images[16], (int)(spriteInfo[4] - spriteInfo[0]), (int)(spriteInfo[5] - spriteInfo[1]), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                canvas.bufferGraphics.setClip(0, 0, 176, 208);
            }
        }
    }

       /** Load packed sine and cosine lookup tables for angle calculations. */
            public static final void loadTrigTables()
            {
                // The tables are allocated before reading, so on any read error they stay as
                // arrays of zeros.
                sinTable = new int[360];
                cosTable = new int[360];
                java.lang.Object reader = new java.lang.Object();
                InputStream dataStream = null;
                DataInputStream dataInput = null;

                try
                {
                    dataStream = reader.getClass().getResourceAsStream("/trig.bin");
                    dataInput = new DataInputStream(dataStream);

                    // The first block stores sine values and the second block stores cosine values.
                    for (int angleIndex = 0; angleIndex < 360; angleIndex++)
                    {
                        // readInt takes four big-endian bytes, so the file must hold 360 sine ints
                        // followed by 360 cosine ints.
                        sinTable[angleIndex] = dataInput.readInt();
                    }

                    for (int angleIndex = 0; angleIndex < 360; angleIndex++)
                    {
                        cosTable[angleIndex] = dataInput.readInt();
                    }

                    dataInput.close();
                }
                catch (java.lang.Exception exception)
                {
                }
            }

        /** Sqrt. routine : Uses Newton's method */
        static final int sqrt(long q)
        {
            // Inputs of 1 or less are returned as they are, without the 1024 scaling that larger
            // inputs get.
            if (q <= 1) return (int)q;

            // Shifting by 20 multiplies q by 1024 squared, so the root comes out in fixed point 10
            // (value times 1024).
            q <<= 20;
            long v = 1024;

            boolean s = true;
            long s1;
            int cc = 0;
            do
            {
                // Each Newton step is v = (v*v + q) / 2v. For q = 4 the steps from 1024 go 2560,
                // 2099, 2048, 2048, and the result is 2048, which is 2 times 1024.
                s1 = (v*v+q)/(v<<1);
                long diff = s1-v;
                if (diff<0)
                {
                    diff = -diff;
                }
                // The loop stops once a step changes v by 10 or less, or after about 30 extra
                // iterations.
                s = diff>10;
                v = s1;
            }
            while (s && cc++ < 30);

            int retF  = (int)s1;
            if (retF < 0)
            {
                return -retF;
            }

            return retF;
        }

        //array to unsigned short
        public static final int bytesToShort(byte high, byte low)
        {
            // Masking with 0xFF stops sign extension. For high 0x12 and low -1 (0xFF) the result
            // is 0x12FF, which is 4863.
            int h = high&0xFF;
            int l = low&0xFF;
            return (h<<8)+l;
        }

        // Angle constants in fixed point 10 (value * 1024)
    static int twoPi = 6433;
    static int pi = 3216;
    static int halfPi = 1608;
    static int quarterPi = 804;
    static int tolerance = 10;
    /**
     * Ratios between seriesLow and seriesHigh are close to 1.0 (1024), and atanFixed returns
     * quarterPi for them without running a series.
     */
    static int seriesLow = 1013;
    static int seriesHigh = 1034;
    static int posHalfPi = halfPi;
    static int negHalfPi = -halfPi;

        /** Calculate the angle between circle center and a point in the plane. */
        static final int atan2(int y, int x)
        {
            // Points on an axis return exact angles: straight up is halfPi, straight down is
            // 3*halfPi, negative x is pi, and the origin is 0.
            if (x == 0)
            {
                if (y < 0)
                {
                    return 3*halfPi;
                }
                else if (y > 0)
                {
                    return halfPi;
                }
                else
                {
                    return 0;
                }
            }
            if (y==0)
            {
                if (x<0)
                {
                    return pi;
                }
                else if (x>0)
                {
                    return 0;
                }
                else
                {
                    return 0;
                }
            }


            long result = 0;
            //do computation in fixed point 10
            long tmp2 = y << 10;
            long tmp = x;
            if (tmp2 < 0 )
            {
                tmp2 = -tmp2;
            }
            if (tmp < 0)
            {
                tmp = -tmp;
            }
            // For y = 1 and x = 1 the ratio is 1024, which falls in the middle band and gives
            // quarterPi, 804.
            long calc = tmp2/tmp;
            result = atanFixed(calc);
            // The first-quadrant angle is mirrored into the right quadrant. For x = -1 and y = 1
            // the result is pi - 804 = 2412.
            if (x < 0 && y > 0)
            {
                result = pi- result;
            }
            if (x < 0 && y < 0)
            {
                result = pi+ result;
            }
            if (x > 0 && y < 0)
            {
                result = twoPi-result;
            }
            return (int)result;
        }

        /** Internal: fixed-point absolute value helper. */
        static final long abs(long val)
        {
            if (val < 0)
            {
                return -val;
            }

            return val;
        }

        /** Internal: fixed-point arctangent helper. */
        private final static long atanFixed(long value)
        {
            //calculate
            long result = 0;
            long last = 0;
            long last2 = 0;
            long divider = 1;
            long current = 1;
            long current2 = 1024;
            long power = 1024;
            long value2 = value;
            // Below 1.0 the series runs directly. Each pass subtracts one odd-denominator term and
            // adds the next, until the added term is no more than tolerance.
            if (abs(value) < seriesLow )
            {
                // series 1 - v^2/3 + v^4/5 - ... multiplied by v
                result = 1024;
                // v squared is brought back to fixed point 10 by shifting right 10 after the
                // multiply.
                value2 = value * value;
                value2 = value2 >> 10;
                do
                {
                    last = power * value2;
                    last = (last >> 10);
                    last2 = last * value2;
                    last2 = last2 >> 10;
                    power = last2;
                    divider = divider + 2;
                    current = last / divider;
                    divider = divider + 2;
                    current2 = last2 / divider;
                    result = result -current + current2;

                } while (current2>tolerance);
                // The series sum is multiplied by v at the end to give atan(v).
                result = value*result;
                result = result >> 10;

            }
            else if (abs(value) > seriesHigh )
            {
                // same series on the reciprocal, then offset by half pi
                result = -1024;
                // Above 1.0 the reciprocal 1/v (as 1024*1024/v) is used, because the series only
                // converges for magnitudes under 1.
                long inverse = 1024*1024L / value;
                value2 = inverse*inverse;
                value2 = value2 >> 10;
                do
                {
                    last = power * value2;
                    last = last >> 10;
                    last2 = last * value2;
                    last2 = last2 >> 10;
                    power = last2;
                    divider = divider + 2;
                    current = (last) / divider;
                    divider = divider + 2;
                    current2 = last2 / divider;

                    result = result + current - current2;
                } while (current2>tolerance);


                result = inverse*result;
                result = result >> 10;
                if (inverse > 0)
                {
                    result = result + posHalfPi;
                }
                else
                {
                    result = result + negHalfPi;
                }
            }
            else
            {
                // The band from seriesLow to seriesHigh returns quarterPi, with the sign of the
                // input.
                if (value<0)
                {
                    result = -quarterPi;
                }
                else
                {
                    result = quarterPi;
                }
            }
            return result;
        }

        /** Internal: keep angle in range 0..359. */
        static final int normalizeAngle(int val)
        {
            // Whole turns are removed by repeated steps, so 725 becomes 5 and -30 becomes 330.
            while (val>=360)
            {
                val = val - 360;
            }
            while (val < 0)
            {
                val = val + 360;
            }

            return val;
        }

        /** Draw one packed sprite rectangle from the active atlas image. */
        public static final void drawSprite(short[] sprite, short x, short y, javax.microedition.lcdui.Image image)
        {
            // The clip is the destination rectangle. The whole atlas is drawn shifted so that its
            // point (sprite[0], sprite[1]) lands at (x, y), and only that cell shows.
            canvas.bufferGraphics.setClip(x,y,sprite[2],sprite[3]);
            canvas.bufferGraphics.drawImage(image, x - sprite[0], y - sprite[1], javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            canvas.bufferGraphics.setClip(0, 0, 176, 208);

        }

        /** Create a four-value rectangle tuple. */
        public static final short[] makeRect(int a, int b, int c, int d)
        {
            // Values are truncated to short. drawSprite reads them as source x, source y, width
            // and height.
            short[] rect = new short[4];
            rect[0] = (short)a;
            rect[1] = (short)b;
            rect[2] = (short)c;
            rect[3] = (short)d;
            return rect;
        }

        /** Create a seven-value sprite record. */
        public static final short[] makeSpriteInfo(int a, int b, int c, int d)
        {
            // Slots 0 to 3 match makeRect. Slots 4 and 5 start at 0 and are filled by callers with
            // the destination x and y.
            short[] sprite = new short[7];
            sprite[0] = (short)a;
            sprite[1] = (short)b;
            sprite[2] = (short)c;
            sprite[3] = (short)d;
            sprite[4] = (short)0;
            sprite[5] = (short)0;
            sprite[6] = (short)0;
            return sprite;
        }
}
