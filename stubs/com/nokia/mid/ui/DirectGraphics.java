/*
 * Maps Nokia manipulations onto MIDP Sprite transforms of a wrapped Graphics, and widens 4444 ARGB
 * pixels for drawRGB; the format argument is ignored.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws through a MIDP
 * 2.0 Graphics. Manipulations are the Nokia values: rotations counter-clockwise, applied before
 * the flips.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform;
        switch (manipulation)
        {
            case 0: transform = Sprite.TRANS_NONE; break;
            case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
            case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case FLIP_HORIZONTAL | FLIP_VERTICAL: transform = Sprite.TRANS_ROT180; break;
            case 90: transform = Sprite.TRANS_ROT270; break;
            case 270: transform = Sprite.TRANS_ROT90; break;
            case FLIP_HORIZONTAL + 270: transform = Sprite.TRANS_MIRROR_ROT270; break;
            case FLIP_VERTICAL + 270: transform = Sprite.TRANS_MIRROR_ROT90; break;
            // Nokia also accepts ROTATE_180 alone and other combinations, which throw here.
            default: throw new IllegalArgumentException("manipulation " + manipulation);
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Draws 4444 ARGB pixels; the manipulation is not applied. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                int argb = 0;
                for (int shift = 0; shift < 16; shift += 4)
                    argb |= ((p >> shift) & 0xf) * 0x11 << (shift * 2);
                rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, true);
    }

    /** MIDP cannot read a Graphics back. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
    {
        throw new UnsupportedOperationException("getPixels: MIDP cannot read a Graphics back");
    }
}
