package com.calnozo.hospital.animated;

import com.calnozo.hospital.main.MainActivity;
import com.calnozo.hospital.utils.GraphicsContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A room's appliance. Above it stands a signal: the exclamation once a procedure finished in the
 * room and its patient waits to be moved, or the warning while the room is overstressed.
 */
public class Appliance extends AnimatedElement
{
    private Image   exclamation, warning;
    private boolean exclaim = false, warn = false;

    public Appliance(MainActivity activity, String png, Image exclamation, Image warning,
            float x, float y, float parent_width, float parent_height, int direction, long time)
    {
        super(activity, png, x, y, parent_width, parent_height, direction, time);

        this.exclamation = exclamation;
        this.warning     = warning;
    }

    public void showExclamation()
    {
        exclaim = true;
    }

    public void showWarning(boolean on)
    {
        warn = on;
    }

    /**
     * The player opened the room.
     */
    public void clearSignal()
    {
        exclaim = false;
        warn    = false;
    }

    protected void draw(GraphicsContainer g)
    {
        super.draw(g);

        Image signal = warn ? warning : (exclaim ? exclamation : null);
        if (signal != null)
            g.drawImage(signal, 0, -bmp.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
