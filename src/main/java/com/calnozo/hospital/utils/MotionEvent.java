package com.calnozo.hospital.utils;

/**
 * One pointer event in canvas pixels. The actions are 2 press, 1 release and 3 drag.
 */
public class MotionEvent
{
    public static final int RELEASE = 1;
    public static final int PRESS   = 2;
    public static final int DRAG    = 3;

    private int action, x, y;

    public MotionEvent(int action, int x, int y)
    {
        this.action = action;
        this.x      = x;
        this.y      = y;
    }

    public int getAction()
    {
        return action;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }
}
