package com.calnozo.hospital.utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the frame's Graphics. Colours are ARGB ints; MIDP ignores the alpha byte.
 */
public class GraphicsContainer
{
    private Graphics g;

    public GraphicsContainer(Graphics g)
    {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor)
    {
        g.drawImage(img, x, y, anchor);
    }

    public void setColor(int argb)
    {
        g.setColor(argb);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height)
    {
        g.drawRect(x, y, width, height);
    }

    public void translate(int x, int y)
    {
        g.translate(x, y);
    }

    /**
     * Draws text in the current colour with its top left corner at x, y.
     */
    public void drawString(Font font, String text, int x, int y)
    {
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
