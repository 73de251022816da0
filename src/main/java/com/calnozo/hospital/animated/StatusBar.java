/*
 * Draws the top status bar over its background image: the level label in the middle, points on the
 * left and cash on the right, all in the activity's cartoon font and read fresh from the activity
 * on each draw.
 */
package com.calnozo.hospital.animated;

import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.main.MainActivity;
import com.calnozo.hospital.utils.GraphicsContainer;

import javax.microedition.lcdui.Image;

public class StatusBar extends AnimatedElement {

    public static final int COLOR  = 0xFF007788;
    public static final int SCOLOR = 0xFFFFFFFF;

    private MainActivity activity;

    public StatusBar(MainActivity activity,
            Image bmp, float x, float y, float parent_width,
            float parent_height, int direction, long max_ms) {

        super(bmp, x, y, parent_width, parent_height, direction, max_ms);

        this.activity    = activity;
    }

    protected void draw(GraphicsContainer g)
    {
        super.draw(g);

        String seg_level   = C2MValues.TEXT_LEVEL[activity.getLanguage()] + " " + activity.getLevel();
        // Cash is capped at 9999 for display.
        String seg_cash    = "$" + Math.min(activity.getMoney(), 9999);
        String seg_points  = Integer.toString(activity.getPoints());

        // Inserts commas every three digits from the right; i > 1 keeps a comma from landing just
        // after "$", so "$9999" becomes "$9,999".
        for (int i = seg_cash.length() - 3; i > 1; i -= 3)
            seg_cash = seg_cash.substring(0, i) + "," + seg_cash.substring(i);
        // Points have no prefix, so the bound is i > 0: "12345" becomes "12,345".
        for (int i = seg_points.length() - 3; i > 0; i -= 3)
            seg_points = seg_points.substring(0, i) + "," + seg_points.substring(i);
        
        activity.getCartoon().renderString(g, SCOLOR, seg_level,
                -activity.getCartoon().measure(seg_level) / 2 + bmp.getWidth() / 50,
                -bmp.getHeight() * 23 / 100);

        activity.getCartoon().renderString(g, SCOLOR, seg_points,
                -bmp.getWidth() * 46 / 100,
                -bmp.getHeight() * 23 / 100);

        // Right-aligned by subtracting the text width from 48% of the bar width.
        activity.getCartoon().renderString(g, SCOLOR, seg_cash, 
                bmp.getWidth()  * 48 / 100 - activity.getCartoon().measure(seg_cash),
                -bmp.getHeight() * 23 / 100);
    }
}
