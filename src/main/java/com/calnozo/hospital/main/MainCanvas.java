package com.calnozo.hospital.main;

import com.calnozo.hospital.animated.AnimatedElement;
import com.calnozo.hospital.utils.GraphicsContainer;
import com.calnozo.hospital.utils.MotionEvent;
import com.calnozo.hospital.views.KitchenView;
import com.calnozo.hospital.views.MapView;
import com.calnozo.hospital.views.MenuView;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. It hands paint, touch, keys and Back to the screen showing: the menu,
 * the hospital or the map. Images are drawn unscaled, so layout pixels are screen pixels.
 */
public class MainCanvas extends Canvas implements CommandListener
{
    /** The right soft key, which acts as Back. */
    public static final int KEY_SOFT_RIGHT = -7;

    private Object          screen;
    private AnimatedElement focus;
    private Timer           timer = new Timer();
    /** When the repaint asked for by repaintAfter is due, in ms; 0 when none is. */
    private volatile long   repaint_at;

    public MainCanvas()
    {
        setFullScreenMode(true);
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
        // One steady tick serves every delayed repaint: the emulator's MIDlet timer can miss a
        // task scheduled while it finishes the one before, and the screen would stand still.
        timer.schedule(new TimerTask() {
            public void run()
            {
                if (repaint_at != 0 && System.currentTimeMillis() >= repaint_at)
                {
                    repaint_at = 0;
                    repaint();
                }
            }
        }, 0, 10);
    }

    public int getRZWidth()
    {
        return getWidth();
    }

    public int getRZHeight()
    {
        return getHeight();
    }

    public float getHFactor()
    {
        return 1f;
    }

    /**
     * The element the keys act on; it is drawn with a frame.
     */
    public void setFocus(AnimatedElement focus)
    {
        this.focus = focus;
    }

    public AnimatedElement getFocus()
    {
        return focus;
    }

    void setScreen(Object screen)
    {
        this.screen = screen;
        repaint();
    }

    /**
     * Repaints after ms, replacing a repaint asked for before.
     */
    void repaintAfter(long ms)
    {
        repaint_at = System.currentTimeMillis() + ms;
    }

    protected void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        GraphicsContainer gc = new GraphicsContainer(g);
        if (screen instanceof MenuView)
            ((MenuView) screen).onDraw(gc);
        else if (screen instanceof KitchenView)
            ((KitchenView) screen).onDraw(gc);
        else if (screen instanceof MapView)
            ((MapView) screen).onDraw(gc);

        if (focus != null)
        {
            gc.setColor(0xFFFFEE00);
            focus.drawFrame(gc);
        }
    }

    private void touch(int action, int x, int y)
    {
        MotionEvent ev = new MotionEvent(action, x, y);
        if (screen instanceof MenuView)
            ((MenuView) screen).onTouchEvent(ev);
        else if (screen instanceof KitchenView)
            ((KitchenView) screen).onTouchEvent(ev);
        else if (screen instanceof MapView)
            ((MapView) screen).onTouchEvent(ev);
        repaint();
    }

    protected void pointerPressed(int x, int y)
    {
        touch(MotionEvent.PRESS, x, y);
    }

    protected void pointerReleased(int x, int y)
    {
        touch(MotionEvent.RELEASE, x, y);
    }

    protected void pointerDragged(int x, int y)
    {
        touch(MotionEvent.DRAG, x, y);
    }

    /**
     * The arrows move the focus as the screen's traverse says, and FIRE presses and releases the
     * focus's centre.
     */
    protected void keyPressed(int keyCode)
    {
        if (keyCode == KEY_SOFT_RIGHT)
        {
            goBack();
            return;
        }

        int action = getGameAction(keyCode);
        if (action == UP || action == LEFT || action == RIGHT || action == DOWN)
        {
            if (screen instanceof MenuView)
                focus = ((MenuView) screen).traverse(focus, action);
            else if (screen instanceof KitchenView)
                focus = ((KitchenView) screen).traverse(focus, action);
            else if (screen instanceof MapView)
                focus = ((MapView) screen).traverse(focus, action);
        }
        else if (action == FIRE && focus != null)
        {
            AnimatedElement target = focus;
            touch(MotionEvent.PRESS, (int) target.getDrawnX(), (int) target.getDrawnY());
            touch(MotionEvent.RELEASE, (int) target.getDrawnX(), (int) target.getDrawnY());
        }
        repaint();
    }

    private void goBack()
    {
        if (screen instanceof MenuView)
            ((MenuView) screen).goBack();
        else if (screen instanceof KitchenView)
            ((KitchenView) screen).goBack();
        else if (screen instanceof MapView)
            ((MapView) screen).goBack();
        repaint();
    }

    public void commandAction(Command c, Displayable d)
    {
        goBack();
    }
}
