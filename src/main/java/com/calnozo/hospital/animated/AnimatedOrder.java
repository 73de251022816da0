package com.calnozo.hospital.animated;

/**
 * One emergency call, shown as a card in the list of calls on the map. It slides in from the
 * right; its card image comes from KitchenView.registerOrder.
 */
public class AnimatedOrder extends AnimatedElement
{
    /**
     * The first card's centre and the step down to the next, as fractions of the map's height.
     */
    public static final float FIRST_Y = 0.25f, STEP_Y = 0.08f;

    private boolean taken = false;

    public AnimatedOrder(int index, float parent_width, float parent_height, long time)
    {
        super(0.5f, FIRST_Y + STEP_Y * index, parent_width, parent_height, 1, time);
    }

    /**
     * True once an ambulance was sent for this call.
     */
    public boolean isTaken()
    {
        return taken;
    }

    public void take()
    {
        taken = true;
    }

    /**
     * Moves the card to the i-th place of the list.
     */
    public void setIndex(int i, long time)
    {
        y = FIRST_Y + STEP_Y * i;
    }
}
