/*
 * Draws and drives the map screen. Each frame, onDraw asks the activity to refresh and drops calls
 * whose out-animation has run for more than 200 ms. It then renders the background, status bar,
 * call cards with their labels, the ambulances placed by their delivery state and progress, and
 * the kitchen button. Touches become fractions of the canvas and are tracked from press through
 * drag to release in pressed. A release on a card dispatches it, a release on an ambulance
 * advances its delivery, and a release on the kitchen button returns to the hospital.
 */
package com.calnozo.hospital.views;

import com.calnozo.hospital.animated.AnimatedElement;
import com.calnozo.hospital.animated.AnimatedOrder;
import com.calnozo.hospital.animated.StatusBar;
import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.main.MainActivity;
import com.calnozo.hospital.utils.GraphicsContainer;
import com.calnozo.hospital.utils.List;
import com.calnozo.hospital.utils.MotionEvent;

import javax.microedition.lcdui.Canvas;

/**
 * The map: the waiting emergency calls as a list of cards, and the ambulances, each on its own
 * road from the hospital on the left to the calls on the right. The kitchen button goes back to
 * the hospital screen, where the game goes on.
 */
public class MapView {

   /** Where an ambulance stands at the hospital and at a call, as fractions of the width. */
   private static final float HOSPITAL_X = 0.2f, CALL_X = 0.8f;

   private MainActivity activity;
   private KitchenView hospital;
   private AnimatedElement background, kitchen;
   private StatusBar topbar;
   private AnimatedElement[] ambulances;
   /**
    * The element under the current press, darkened until release or until a drag leaves it; null
    * when there is none.
    */
   private AnimatedElement pressed = null;
   private float width, height;

   public MapView(MainActivity act, KitchenView hospital) {
      this.activity = act;
      this.hospital = hospital;

      width = activity.getCanvas().getRZWidth();
      height = activity.getCanvas().getRZHeight();

      background = new AnimatedElement(activity, "map_background", 0.5f, 0.5f, width, height);
      topbar = new StatusBar(activity, activity.topbar, 0.44596353f, 0.05346027f, width, height, 0, 0);
      kitchen = new AnimatedElement(activity.kitchenbutton, 0.24869792f, 0.91175395f, width, height, 0, 0);

      // There is one slot per ambulance of the last level, and only the first getDeliverers()
      // entries are drawn or pressed. Each ambulance rides 0.075 of the height below the one
      // before, starting at 0.62, so ambulance 2 is at 0.77.
      ambulances = new AnimatedElement[C2MValues.AMBULANCES[C2MValues.LAST_LEVEL]];
      for (int k = 0; k < ambulances.length; k++)
         ambulances[k] = new AnimatedElement(activity, "ambulance", HOSPITAL_X, 0.62f + 0.075f * k, width, height);

      // Keys start on the kitchen button, which traverse always includes.
      activity.getCanvas().setFocus(kitchen);
   }

   public void onDraw(GraphicsContainer gc) {
      long now = activity.getTime();

      activity.refresh(now);

      // A call that has animated out leaves the list, and the ones behind it move up.
      List orders = activity.getOrders();
      // The loop walks backwards, so removing entry i leaves the indices still to visit unchanged.
      for (int i = orders.size() - 1; i >= 0; i--)
         if (((AnimatedOrder)orders.get(i)).isAnimatingOut() && ((AnimatedOrder)orders.get(i)).getElapsed(now) > 200)
            hospital.removeOrder((AnimatedOrder)orders.get(i), now);

      // isdone stays true only if every card has finished rendering its animation and no ambulance
      // is in state 3 or 4; it chooses how the next repaint is asked for.
      boolean isdone = true;
      background.render(gc, now);
      topbar.render(gc, now);

      for (int i = 0; i < orders.size(); i++) {
         AnimatedOrder ao = (AnimatedOrder)orders.get(i);
         if (!ao.render(gc, now))
            isdone = false;
         if (!ao.isAnimatingOut())
            label(gc, ao.isTaken() ? C2MValues.TEXT_CALL_TAKEN[activity.getLanguage()] : C2MValues.TEXT_CALL[activity.getLanguage()],
                  ao.getX(now), ao.getY(now) - ao.getHeight() / 2 + activity.getKomika().getHeight());
      }

      for (int k = 0; k < activity.getDeliverers(); k++) {
         float progress = activity.getDeliveryProgress(k, now);
         // In states 3 and 4 the ambulance moves by progress. For example, progress 0.5 in state 3
         // gives x = 0.2 + 0.6 × 0.5 = 0.5. State 1 parks it at the call, and every other state
         // keeps it at the hospital.
         switch (activity.getDeliveryState(k)) {
            case 1:
               ambulances[k].setX(CALL_X);
               break;
            case 3:
               ambulances[k].setX(HOSPITAL_X + (CALL_X - HOSPITAL_X) * progress);
               isdone = false;
               break;
            case 4:
               ambulances[k].setX(CALL_X - (CALL_X - HOSPITAL_X) * progress);
               isdone = false;
               break;
            default:
               ambulances[k].setX(HOSPITAL_X);
               break;
         }
         ambulances[k].render(gc, now);
         // The label text is looked up by the raw delivery state, so the table needs an entry for
         // every state that can occur.
         label(gc, C2MValues.TEXT_AMBULANCE[activity.getLanguage()][activity.getDeliveryState(k)],
               ambulances[k].getX(now), ambulances[k].getY(now) + ambulances[k].getHeight() * 3 / 4);
      }

      kitchen.render(gc, now);

      // While anything is moving, the screen is invalidated at once; otherwise a repaint is asked
      // for after 100 ms.
      if (!isdone)
         activity.invalidate();
      else
         activity.postInvalidateDelayed(100);
   }

   /**
    * Draws the text centred on x, y.
    */
   private void label(GraphicsContainer gc, String text, float x, float y) {
      // Subtracting half the measured width and half the font height turns the given centre into
      // the top-left corner that GameFont draws from.
      activity.getKomika().renderString(gc, 0xFF000000, text,
            (int)x - activity.getKomika().measure(text) / 2, (int)y - activity.getKomika().getHeight() / 2);
   }

   public boolean onTouchEvent(MotionEvent ev) {
      // Pixels are divided into fractions of the canvas, the units inRange and the element
      // positions use.
      float fx = (float)ev.getX() / activity.getCanvas().getRZWidth();
      float fy = (float)ev.getY() / activity.getCanvas().getRZHeight();
      long now = activity.getTime();

      switch (ev.getAction()) {
         case MotionEvent.PRESS:
            // On press, the kitchen button is checked first, then an ambulance in state 1 or 2,
            // then the topmost card not yet taken; the first hit wins.
            pressed = null;
            if (kitchen.inRange(fx, fy))
               pressed = kitchen;
            for (int k = 0; k < activity.getDeliverers() && pressed == null; k++)
               if ((activity.getDeliveryState(k) == 1 || activity.getDeliveryState(k) == 2) && ambulances[k].inRange(fx, fy))
                  pressed = ambulances[k];
            // The cards overlap, so the one drawn last, on top, is tried first.
            for (int i = activity.getOrders().size() - 1; i >= 0 && pressed == null; i--) {
               AnimatedOrder ao = (AnimatedOrder)activity.getOrders().get(i);
               if (!ao.isTaken() && ao.inRange(fx, fy))
                  pressed = ao;
            }
            if (pressed != null) {
               pressed.setFilter(MenuView.filter_dark);
               activity.playSound("standard_click");
            }
            break;
         case MotionEvent.DRAG:
            if (pressed != null && !pressed.inRange(fx, fy)) {
               pressed.setFilter(null);
               pressed = null;
            }
            break;
         case MotionEvent.RELEASE:
            // A release after the press slid off its element finds pressed null and does nothing.
            if (pressed == null)
               break;
            pressed.setFilter(null);
            // Anything that is neither the kitchen button nor a card must be an ambulance, so its
            // index is found by identity.
            if (pressed == kitchen)
               goBack();
            else if (pressed instanceof AnimatedOrder)
               activity.dispatch((AnimatedOrder)pressed, now);
            else
               for (int k = 0; k < ambulances.length; k++)
                  if (pressed == ambulances[k])
                     activity.advanceDelivery(k, now);
            pressed = null;
            break;
      }
      activity.invalidate();
      return true;
   }

   /**
    * The focus runs down the calls, then the ambulances, then the kitchen button, and back up.
    */
   public AnimatedElement traverse(AnimatedElement ae, int key) {
      // The list is rebuilt on each key press so it matches the calls and ambulances shown now;
      // cards animating out are left out.
      List items = new List();
      for (int i = 0; i < activity.getOrders().size(); i++)
         if (!((AnimatedOrder)activity.getOrders().get(i)).isAnimatingOut())
            items.add(activity.getOrders().get(i));
      for (int k = 0; k < activity.getDeliverers(); k++)
         items.add(ambulances[k]);
      items.add(kitchen);

      // A focus not in the list, null included, counts as the last item. With three items, UP from
      // it lands on index 1.
      int at = items.size() - 1;
      for (int i = 0; i < items.size(); i++)
         if (items.get(i) == ae)
            at = i;

      // Indices are clamped, so moving past either end stays there instead of wrapping.
      if (key == Canvas.UP || key == Canvas.LEFT)
         return (AnimatedElement)items.get(Math.max(0, at - 1));
      else if (key == Canvas.RIGHT || key == Canvas.DOWN)
         return (AnimatedElement)items.get(Math.min(items.size() - 1, at + 1));
      return ae;
   }

   /**
    * Back on the map returns to the hospital screen.
    */
   public boolean goBack() {
      activity.openKitchen();
      return true;
   }
}
