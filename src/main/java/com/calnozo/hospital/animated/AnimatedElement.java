package com.calnozo.hospital.animated;

import com.calnozo.hospital.main.MainActivity;
import com.calnozo.hospital.utils.GraphicsContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image placed by fractions of its parent's size: its centre is x * parent_width, y *
 * parent_height in layout pixels. Direction 0 appears in place; 1 slides in from the right edge,
 * 2 from the left, 3 from the bottom and any other value from the top, over SLIDE_MS from the
 * time given.
 */
public class AnimatedElement
{
    public static final int SLIDE_MS = 300;

    protected Image bmp;
    protected float x, y, parent_width, parent_height;

    private int     direction;
    private long    anim_time;
    private boolean out = false;
    private Integer filter;
    /**
     * The darkened copy of filtered_src, built once while a filter is set.
     */
    private Image   filtered, filtered_src;
    /**
     * The centre where render last drew the element, which inRange tests against.
     */
    private float   drawn_x, drawn_y;

    public AnimatedElement(float x, float y, float parent_width, float parent_height,
            int direction, long time)
    {
        this.x             = x;
        this.y             = y;
        this.parent_width  = parent_width;
        this.parent_height = parent_height;
        this.direction     = direction;
        this.anim_time     = time;
        drawn_x            = x * parent_width;
        drawn_y            = y * parent_height;
    }

    public AnimatedElement(Image bmp, float x, float y, float parent_width, float parent_height,
            int direction, long time)
    {
        this(x, y, parent_width, parent_height, direction, time);
        this.bmp = bmp;
    }

    /**
     * Loads /png.png from the jar.
     */
    public AnimatedElement(MainActivity activity, String png, float x, float y,
            float parent_width, float parent_height, int direction, long time)
    {
        this(x, y, parent_width, parent_height, direction, time);
        setPNG(png);
    }

    public AnimatedElement(MainActivity activity, String png, float x, float y,
            float parent_width, float parent_height)
    {
        this(activity, png, x, y, parent_width, parent_height, 0, 0);
    }

    /**
     * The share of the parent's size the element is still away from its place: 1 at the edge, 0
     * in place.
     */
    private float away(long time)
    {
        float done = Math.min(1f, Math.max(0f, (float) getElapsed(time) / SLIDE_MS));
        return out ? done : 1f - done;
    }

    public float getX(long time)
    {
        if (direction == 1)
            return (x + away(time)) * parent_width;
        else if (direction == 2)
            return (x - away(time)) * parent_width;
        return x * parent_width;
    }

    public float getY(long time)
    {
        if (direction == 3)
            return (y + away(time)) * parent_height;
        else if (direction != 0 && direction != 1 && direction != 2)
            return (y - away(time)) * parent_height;
        return y * parent_height;
    }

    /**
     * Draws the element centred where it stands at that time. Returns false while it is still
     * moving.
     */
    public boolean render(GraphicsContainer g, long time)
    {
        boolean still = direction == 0 || getElapsed(time) >= SLIDE_MS;

        drawn_x = getX(time);
        drawn_y = getY(time);
        if (out && still)
            return true;

        g.translate((int) drawn_x, (int) drawn_y);
        drawTime(g, time);
        g.translate(-(int) drawn_x, -(int) drawn_y);
        return still;
    }

    protected void drawTime(GraphicsContainer g, long time)
    {
        draw(g);
    }

    /**
     * Draws the image, or its darkened copy while a filter is set, centred on the origin.
     */
    protected void draw(GraphicsContainer g)
    {
        if (bmp == null)
            return;

        Image img = bmp;
        if (filter != null)
        {
            if (filtered_src != bmp)
            {
                filtered     = darken(bmp, filter.intValue());
                filtered_src = bmp;
            }
            img = filtered;
        }
        g.drawImage(img, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Scales each colour channel by the matching channel of color / 255, keeping the alpha.
     */
    private static Image darken(Image src, int color)
    {
        int w = src.getWidth(), h = src.getHeight();
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);

        for (int i = 0; i < rgb.length; i++)
        {
            int p = rgb[i];
            rgb[i] = (p & 0xFF000000)
                   | (((p >> 16) & 0xFF) * ((color >> 16) & 0xFF) / 255) << 16
                   | (((p >> 8) & 0xFF) * ((color >> 8) & 0xFF) / 255) << 8
                   | ((p & 0xFF) * (color & 0xFF) / 255);
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    public void setFilter(Integer filter)
    {
        this.filter = filter;
    }

    /**
     * Starts the slide in again, from the edge of that direction.
     */
    public void animate(int direction, long time)
    {
        this.direction = direction;
        this.anim_time = time;
        out            = false;
    }

    /**
     * Slides the element back out to its edge; with direction 0 it is gone at once.
     */
    public void animateOut(long time)
    {
        anim_time = time;
        out       = true;
    }

    public boolean isAnimatingOut()
    {
        return out;
    }

    public long getElapsed(long time)
    {
        return time - anim_time;
    }

    /**
     * fx and fy are fractions of the screen. True when that point lies on the image where it was
     * last drawn.
     */
    public boolean inRange(float fx, float fy)
    {
        if (out || bmp == null)
            return false;

        return Math.abs(fx * parent_width - drawn_x) <= bmp.getWidth() / 2f
            && Math.abs(fy * parent_height - drawn_y) <= bmp.getHeight() / 2f;
    }

    /**
     * Where render last put the centre, in layout pixels.
     */
    public float getDrawnX()
    {
        return drawn_x;
    }

    public float getDrawnY()
    {
        return drawn_y;
    }

    /**
     * Frames the element where it was last drawn, as the canvas marks the focus.
     */
    public void drawFrame(GraphicsContainer g)
    {
        if (out || bmp == null)
            return;

        g.drawRect((int) drawn_x - bmp.getWidth() / 2 - 2, (int) drawn_y - bmp.getHeight() / 2 - 2,
                bmp.getWidth() + 3, bmp.getHeight() + 3);
    }

    public int getWidth()
    {
        return bmp.getWidth();
    }

    public int getHeight()
    {
        return bmp.getHeight();
    }

    public void setX(float x)
    {
        this.x = x;
    }

    public void setPNG(String png)
    {
        try {
            bmp = Image.createImage("/" + png + ".png");
        } catch (Exception e) {}
    }

    public void setPNG(Image bmp)
    {
        this.bmp = bmp;
    }

    public void recycle()
    {
        bmp          = null;
        filtered     = null;
        filtered_src = null;
    }
}
