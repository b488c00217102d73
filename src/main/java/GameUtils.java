/*
 * Static helpers for the game: drawing frames from an image strip, drawing numbers digit by digit,
 * laying out the high-score table, loading '^'-terminated string tables, stepping a bounce and
 * filling translucent rectangles. drawNumber splits a number with getNumberLength and getDigit,
 * then draws each digit frame through drawClippedImage. Most methods first record their name in
 * BomberCanvas.lastEvent. The static block creates the shared font, random source and lock object.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils
{

    public GameUtils()
    {
    }

    /**
     * Counts decimal digits by dividing by 10 until the value reaches zero, starting from 1 so
     * that 0 has one digit. For example, 345 goes to 34, then 3, then 0, giving 3.
     */
    private static int getNumberLength(int num)
    {
        int i = 1;
        for(BomberCanvas.lastEvent = "Utility.getNumLen"; (num /= 10) != 0; i++);
        return i;
    }

    /**
     * Place 0 is the ones digit. For example, num 345 with place 1 gives 345 % 100 = 45, and 45 /
     * 10 = 4.
     */
    private static byte getDigit(int num, int place)
    {
        BomberCanvas.lastEvent = "Utility.getDigit";
        return (byte)(num % power(10, place + 1) / power(10, place));
    }

    /**
     * Returns a value from min to max inclusive, or 0 if min > max. Clearing the sign bit makes
     * the remainder non-negative, so min 2 and max 5 give num % 4 + 2, which lies in 2..5.
     */
    public static int getRandomInRange(int min, int max)
    {
        BomberCanvas.lastEvent = "Utility.getRnd";
        if(min > max)
        {
            System.out.println("getRnd error = " + min + " " + max);
            return 0;
        }
        int num = random.nextInt();
        if(num < 0)
            num &= 0x7fffffff;
        return num % ((max - min) + 1) + min;
    }

    /**
     * Uses repeated multiplication, so any exp of 0 or less returns 1.
     */
    private static int power(int base, int exp)
    {
        BomberCanvas.lastEvent = "Utility.power";
        int result = 1;
        for(int i = 0; i < exp; i++)
            result *= base;

        return result;
    }

    /**
     * Returns null if creation fails, after printing the stack trace and the resource name.
     */
    public static Image loadImage(String name)
    {
        BomberCanvas.lastEvent = "Utility.createImage3";
        Image image = null;
        try
        {
            image = Image.createImage(name);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            System.out.println("  " + name);
        }
        return image;
    }

    /**
     * The image holds maxIndex equal frames, side by side when type is 0 and stacked otherwise.
     * The method clips to one frame's rectangle, placed by the MIDP anchor, and draws the whole
     * image shifted so that frame index lands inside the clip. For example, an 80-wide strip with
     * maxIndex 8 gives imgw 10: index 3 at x 50 with anchor 20 clips 50..60 and draws the image at
     * 20.
     */
    public static void drawClippedImage(int index, int maxIndex, int type, Image image, int x, int y, int anchor, Graphics g)
        throws IllegalStateException
    {
        BomberCanvas.lastEvent = "Utility.drawClipImg";
        if(type == 0)
        {
            int imgw = image.getWidth() / maxIndex;
            int imgh = image.getHeight();
            switch(anchor)
            {
            case 17: // '\021'
                g.setClip(x - (imgw >> 1), y, imgw, imgh);
                g.drawImage(image, x - (imgw >> 1) - index * imgw, y, 20);
                break;

            case 0: // '\0'
            case 20: // '\024'
                g.setClip(x, y, imgw, imgh);
                g.drawImage(image, x - index * imgw, y, 20);
                break;

            case 24: // '\030'
                g.setClip(x - imgw, y, imgw, imgh);
                g.drawImage(image, x - (index + 1) * imgw, y, 20);
                break;

            case 40: // '('
                g.setClip(x - imgw, y - imgh, imgw, imgh);
                g.drawImage(image, x - (index + 1) * imgw, y - imgh, 20);
                break;

            case 36: // '$'
                g.setClip(x, y - imgh, imgw, imgh);
                g.drawImage(image, x - index * imgw, y - imgh, 20);
                break;

            default:
                throw new IllegalStateException(anchorErrorMessage);
            }
        } else
        {
            int imgw = image.getWidth();
            int imgh = image.getHeight() / maxIndex;
            // The stacked layout has no case for anchor 36, so that anchor throws here.
            switch(anchor)
            {
            case 24: // '\030'
                g.setClip(x - imgw, y, imgw, imgh);
                g.drawImage(image, x - imgw, y - index * imgh, 20);
                break;

            case 0: // '\0'
            case 20: // '\024'
                g.setClip(x, y, imgw, imgh);
                g.drawImage(image, x, y - index * imgh, 20);
                break;

            case 17: // '\021'
                g.setClip(x - (imgw >> 1), y, imgw, imgh);
                g.drawImage(image, x - (imgw >> 1), y - index * imgh, 20);
                break;

            case 40: // '('
                g.setClip(x - imgw, y - imgh, imgw, imgh);
                g.drawImage(image, x - imgw, y - (index + 1) * imgh, 20);
                break;

            default:
                throw new IllegalStateException(anchorErrorMessage);
            }
        }
        // Restores the full-screen clip so that later drawing is not confined to the frame.
        g.setClip(0, 0, BomberCanvas.screenWidth, BomberCanvas.screenHeight);
    }

    /**
     * Draws digits from right to left and pads with zeros up to minDigits. For example, num 7 with
     * minDigits 3 and digit width 8 under anchor 20 moves x right by 16, then draws 7 at x+16, 0
     * at x+8 and 0 at x.
     */
    public static void drawNumber(int num, int minDigits, int numOfCol, Image numbers, int x, int y, int anchor, Graphics g)
        throws IllegalStateException
    {
        BomberCanvas.lastEvent = "Utility.drawNum";
        int numLen = getNumberLength(num);
        byte d = 0;
        int numw = numbers.getWidth() / numOfCol;
        int digits = numLen <= minDigits ? minDigits : numLen;
        // Tests the LEFT anchor bit (4). With a left anchor, x must first move to the rightmost
        // digit's position.
        if((anchor | 4) == anchor)
            x += numw * (digits - 1);
        for(int i = 0; i < digits; i++)
        {
            if(i > numLen - 1)
                d = 0;
            else
                d = getDigit(num, i);
            drawClippedImage(d, numOfCol, 0, numbers, x, y, anchor, g);
            x -= numw;
        }

    }

    /**
     * Names go in the left quarter and scores in the right, in rows spaced (screenHeight - 40) /
     * rows apart, starting at y 40. Characters sit two character widths apart. The row equal to
     * editcol is drawn from nameChars in white, with a yellow underline under currCharPlace.
     */
    public static void paintHiscore(int editcol, int currCharPlace, Graphics g, int color)
    {
        BomberCanvas.lastEvent = "Utility.paintHiscore";
        g.setFont(font);
        g.setColor(color);
        int x = BomberCanvas.screenWidth / 4 - font.charWidth('A') * BomberCanvas.nameChars.length;
        int y = 40;
        int chary = (BomberCanvas.screenHeight - 40) / BomberCanvas.highNames.length;
        int scrx = (BomberCanvas.screenWidth / 4) * 3 - (font.charWidth('0') * 6) / 2;
        int scry = (BomberCanvas.screenHeight - 40) / BomberCanvas.highNames.length;
        for(int i = 0; i < BomberCanvas.highNames.length; i++)
        {
            if(i == editcol)
            {
                g.setColor(0xffffff);
                for(int j = 0; j < BomberCanvas.highNames[i].length(); j++)
                    g.drawChar(BomberCanvas.nameChars[j], x + j * font.charWidth('A') * 2, y + i * chary, 20);

                g.setColor(0xffff00);
                int linex = x + currCharPlace * font.charWidth('A') * 2 - 1;
                int liney = y + i * ((BomberCanvas.screenHeight - 40) / BomberCanvas.highNames.length) + font.getHeight() + 1;
                g.drawLine(linex, liney, linex + font.charWidth('A'), liney);
                g.setColor(color);
            } else
            {
                for(int j = 0; j < BomberCanvas.highNames[i].length(); j++)
                    g.drawChar(BomberCanvas.highNames[i].charAt(j), x + j * font.charWidth('A') * 2, y + i * chary, 20);

            }
            g.drawString("" + BomberCanvas.highScores[i], scrx, scry * i + y, 20);
        }

    }

    /**
     * Reads "/<bin>.bin": a short count, then characters stored as shorts, each string ending at
     * '^'. A count of 0 is treated as 1. Any exception, such as a missing resource or the end of
     * data, makes it return null.
     */
    public static String[] loadStrings(String bin)
    {
        try
        {
            InputStream is = lock.getClass().getResourceAsStream("/" + bin + ".bin");
            DataInputStream binfis = new DataInputStream(is);
            StringBuffer s = new StringBuffer();
            short lessons = binfis.readShort();
            if(lessons == 0)
                lessons = 1;
            String result[] = new String[lessons];
            int lessonNum = 0;
            do
            {
                if(lessonNum >= lessons)
                    break;
                char ch = (char)binfis.readShort();
                if(ch == '^')
                {
                    result[lessonNum] = new String(s);
                    // Using capacity as the end index clears the whole buffer, because delete
                    // clamps the end to the length.
                    s.delete(0, s.capacity());
                    lessonNum++;
                    continue;
                }
                s.append(ch);
            } while(true);
            binfis.close();
            return result;
        }
        catch(Exception previousResults)
        {
            previousResults.printStackTrace();
        }
        return null;
    }

    // Advances a bouncing motion one step; param[7] is set to 1 once the bounce has died out.
    public static void updateJump(int param[])
    {
        if(param[7] == 1)
            return;
        // Layout: [0] start, [1] floor, [2] tick, [3] acceleration, [4] position, [5] start
        // velocity, [6] velocity. Position is start + v*t + a*t*t/2.
        param[4] = param[0] + param[5] * param[2] + (param[3] * param[2] * param[2] >> 1);
        param[6] = param[5] + param[3] * param[2];
        if(param[4] >= param[1])
        {
            param[4] = param[1];
            // On reaching the floor, the velocity reverses at two-thirds and time restarts. An
            // impact velocity of 9 gives -6; with a=2, 36/2/2 = 9, so bouncing continues. An
            // impact of 3 gives -2, and 4/2/2 = 1 sets the done flag. param[3] must be non-zero
            // here.
            param[5] = -(2 * param[6]) / 3;
            param[0] = param[4];
            param[2] = 0;
            if((param[5] * param[5] / param[3]) / 2 < 2)
                param[7] = 1;
        }
        // This also runs after a floor hit, so the next bounce starts at tick 1.
        param[2]++;
    }

    /**
     * An opaque alpha fills directly and zero alpha draws nothing. Any other alpha fills an ARGB
     * array by doubling copies and draws it as an alpha image. For 10 pixels the copies are 1, 2,
     * 4, then 2.
     */
    public static void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int color)
    {
        if(width <= 0 || height <= 0)
        {
            return;
        } else
        {
            int colorAlpha = color & 0xff000000;
            if(colorAlpha == 0xff000000)
            {
                g.setColor(color);
                g.fillRect(x, y, width, height);
                return;
            }
            if(colorAlpha != 0)
            {
                int row[] = new int[width * height];
                row[0] = color;
                int offset = 1;
                do
                {
                    int len;
                    if(offset < row.length)
                        len = offset <= row.length - offset ? offset : row.length - offset;
                    else
                        break;
                    System.arraycopy(row, 0, row, offset, len);
                    offset += len;
                } while(true);
                g.drawImage(Image.createRGBImage(row, width, height, true), x, y, 20);
            }
            return;
        }
    }

    /**
     * Font.getFont(0, 0, 8) gives the system face, plain style, small size.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font font;
    public static Random random;
    /**
     * loadStrings uses this object's class to find resources.
     */
    public static Object lock;
    public static String anchorErrorMessage = "anchor is wrong!!!";

    static 
    {
        // Size 0 is the medium system font, which paintHiscore uses.
        font = Font.getFont(0, 0, 0);
        random = new Random();
        lock = new Object();
    }
}
