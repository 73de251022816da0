package com.calnozo.hospital.animated;

import com.calnozo.hospital.main.MainActivity;
import com.calnozo.hospital.utils.GraphicsContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One ailment row on the patient card: the ailment's icon, its name to the right, and a check
 * mark over the icon once it is cured.
 */
public class OrderItem extends AnimatedElement
{
    private MainActivity activity;
    private String       name;
    private boolean      cured;
    private Image        check;

    public OrderItem(MainActivity activity, String icon, float x, float y,
            float parent_width, float parent_height, int direction, long time,
            String name, boolean cured)
    {
        super(activity, icon, x, y, parent_width, parent_height, direction, time);

        this.activity = activity;
        this.name     = name;
        this.cured    = cured;
        try {
            check = Image.createImage("/patient_checkmark.png");
        } catch (Exception e) {}
    }

    /**
     * Called every frame while the ailment is cured.
     */
    public void addOne()
    {
        cured = true;
    }

    protected void draw(GraphicsContainer g)
    {
        super.draw(g);

        activity.getKomika().renderString(g, 0xFF000000, name,
                bmp.getWidth() * 2 / 3, -activity.getKomika().getHeight() / 2);
        if (cured)
            g.drawImage(check, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    }
}
