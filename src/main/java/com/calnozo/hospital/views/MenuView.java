/*
 * Shows the main menu and turns touches on its two buttons into opening the game or leaving.
 * Nothing here animates, so every element renders at time 0, and the white labels are centred on
 * their buttons. A touch is tracked from press to release in pressed. The button hit is darkened
 * with filter_dark and clicks, a drag off it cancels, and a release on it acts.
 */
package com.calnozo.hospital.views;

import com.calnozo.hospital.animated.AnimatedElement;
import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.main.MainActivity;
import com.calnozo.hospital.utils.GraphicsContainer;
import com.calnozo.hospital.utils.MotionEvent;

import javax.microedition.lcdui.Canvas;

/**
 * The main menu: Play opens the hospital screen, Exit ends the MIDlet.
 */
public class MenuView {

   /**
    * The pressed-button filter every screen uses: it halves each colour channel.
    */
   public static final Integer filter_dark = new Integer(0xFF808080);

   private MainActivity activity;
   private AnimatedElement background, play, exit;
   /**
    * Stays null when a press misses both buttons, so the drag and release that follow do nothing.
    */
   private AnimatedElement pressed = null;

   public MenuView(MainActivity act) {
      this.activity = act;

      float width = activity.getCanvas().getRZWidth();
      float height = activity.getCanvas().getRZHeight();

      background = new AnimatedElement(activity, "menu_background", 0.5f, 0.5f, width, height);
      play = new AnimatedElement(activity, "button_menu", 0.5f, 0.6f, width, height);
      // Exit sits 0.12 of the height below Play, so the two hit areas are checked separately.
      exit = new AnimatedElement(activity, "button_menu", 0.5f, 0.72f, width, height);

      activity.getCanvas().setFocus(play);
   }

   public void onDraw(GraphicsContainer gc) {
      background.render(gc, 0);
      play.render(gc, 0);
      exit.render(gc, 0);

      // Labels are centred on their buttons, as KitchenView labels its quit button.
      String[] labels = {C2MValues.TEXT_PLAY[activity.getLanguage()], C2MValues.TEXT_EXIT[activity.getLanguage()]};
      AnimatedElement[] buttons = {play, exit};
      // Each label starts half its width left of the button's centre. For example, a 100 px label
      // on a button centred at x 240 starts at x 190.
      for (int i = 0; i < 2; i++)
         activity.getBrady().renderString(gc, 0xFFFFFFFF, labels[i],
               (int)(buttons[i].getX(0) - activity.getBrady().measure(labels[i]) / 2),
               (int)(buttons[i].getY(0) - activity.getBrady().getHeight() / 2));
   }

   public boolean onTouchEvent(MotionEvent ev) {
      float fx = (float)ev.getX() / activity.getCanvas().getRZWidth();
      float fy = (float)ev.getY() / activity.getCanvas().getRZHeight();

      switch (ev.getAction()) {
         case MotionEvent.PRESS:
            if (play.inRange(fx, fy))
               pressed = play;
            else if (exit.inRange(fx, fy))
               pressed = exit;
            if (pressed != null) {
               pressed.setFilter(filter_dark);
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
            if (pressed != null)
               pressed.setFilter(null);
            // Only the button that was pressed acts, so a press that was dragged off either button
            // does nothing.
            if (pressed == play)
               activity.openGame();
            else if (pressed == exit)
               goBack();
            pressed = null;
            break;
      }
      activity.invalidate();
      return true;
   }

   public AnimatedElement traverse(AnimatedElement ae, int key) {
      // With two buttons, UP always lands on Play and DOWN always on Exit, whatever had focus;
      // LEFT and RIGHT keep the current focus.
      if (key == Canvas.UP)
         return play;
      else if (key == Canvas.DOWN)
         return exit;
      return ae;
   }

   /**
    * Back on the menu ends the MIDlet.
    */
   public boolean goBack() {
      activity.notifyDestroyed();
      return true;
   }
}
