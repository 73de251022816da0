package com.calnozo.hospital.utils;

import javax.microedition.lcdui.Font;

/**
 * One of the game's three text faces, built on a MIDP font.
 */
public class GameFont
{
    private Font font;

    public GameFont(int style, int size)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
    }

    public int measure(String text)
    {
        return font.stringWidth(text);
    }

    public int getHeight()
    {
        return font.getHeight();
    }

    /**
     * Draws the text with its top left corner at the current origin.
     */
    public void renderString(GraphicsContainer gc, int argb, String text)
    {
        renderString(gc, argb, text, 0, 0);
    }

    public void renderString(GraphicsContainer gc, int argb, String text, int x, int y)
    {
        gc.setColor(argb);
        gc.drawString(font, text, x, y);
    }
}
