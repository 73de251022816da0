/*
 * Drives the game with the phone's keys instead of touches. Game.key maps a Canvas game action to
 * the canvas's key code, calls keyPressed on the event thread and then paints a frame, so each
 * check sees the state that frame drew. Every test starts its own MIDlet through Game.start or
 * Game.play. It then checks where the arrows leave the focus, what FIRE does to the focused
 * element, and what the Back command does on the menu, the options and a patient card. The Back
 * command is sent as commandAction with a null command.
 */
package com.calnozo.hospital.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calnozo.hospital.animated.AnimatedElement;
import com.calnozo.hospital.animated.AnimatedOrder;
import com.calnozo.hospital.animated.Patient;
import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.views.KitchenView;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Playing with the phone's keys: the arrows move the focus, FIRE presses it, Back goes back.
 */
public class KeysTest {

   /**
    * Play leaves the focus on appliance 0. UP moves it to appliance 2 and then to the pause
    * button, and DOWN brings it back to appliance 2.
    */
   @Test
   public void theArrowsMoveTheFramedFocus() throws Exception {
      Game game = Game.play();
      KitchenView kitchen = game.kitchen();
      assertSame(kitchen.getAppliance(0), game.canvas.getFocus());
      game.key(Canvas.UP);
      assertSame(kitchen.getAppliance(2), game.canvas.getFocus());
      game.key(Canvas.UP);
      assertSame(game.element("pause"), game.canvas.getFocus());
      game.key(Canvas.DOWN);
      assertSame(kitchen.getAppliance(2), game.canvas.getFocus());

      AnimatedElement focus = game.canvas.getFocus();
      Image img = game.frame();
      int[] rgb = new int[1];
      // Reads one pixel two pixels left of the focused element's left edge, taking getDrawnX as
      // its centre and width / 2 as half its size. That pixel must carry the asserted colour in
      // the fresh frame.
      img.getRGB(rgb, 0, 1, (int) focus.getDrawnX() - focus.getWidth() / 2 - 2, (int) focus.getDrawnY(), 1, 1);
      assertEquals(0xFFEE00, rgb[0] & 0xFFFFFF);
   }

   @Test
   public void fireOpensTheGameAndSendsAPatientToARoom() throws Exception {
      Game game = Game.start();
      // FIRE on the menu does what Game.play's tap on the focused Play button does.
      game.key(Canvas.FIRE);
      KitchenView kitchen = game.kitchen();
      assertSame(kitchen, game.screen());

      game.advance(600);
      // Advancing 600 ms brings in the level-1 pair, and FIRE pages their tutorial instead of the
      // dialog button.
      while (game.flag("dialogloaded"))
         game.key(Canvas.FIRE);
      // From the general room down to the lobby, then to its first patient, whose card opens.
      game.key(Canvas.DOWN);
      game.key(Canvas.FIRE);
      game.closeDialogs();
      // After FIRE on the lobby, no appliance is selected. The next DOWN must then land on the
      // patient in lobby place 0.
      assertTrue(kitchen.getSelectedAppliance() == null);
      game.key(Canvas.DOWN);
      Patient patient = game.activity.getPatients(5)[0];
      assertSame(patient, game.canvas.getFocus());
      game.key(Canvas.FIRE);
      // FIRE on a patient opens its card. The card's own tutorial dialogs are paged with FIRE as
      // well.
      assertTrue(game.flag("orderloaded"));
      while (game.flag("dialogloaded"))
         game.key(Canvas.FIRE);

      // With the card open, UP reaches appliance 0 and FIRE sends the carded patient to room 0,
      // place 0.
      game.key(Canvas.UP);
      assertSame(kitchen.getAppliance(0), game.canvas.getFocus());
      game.key(Canvas.FIRE);
      assertSame(patient, game.activity.getPatients(0)[0]);
   }

   @Test
   public void theMapIsPlayedFromTheKeys() throws Exception {
      // Level 3 plus one emergency interval gives a single waiting call. From the map's first
      // focus, two UPs reach that call and FIRE takes it. Two DOWNs then reach the control whose
      // FIRE returns to the same KitchenView.
      Game game = Game.play();
      game.levelTo(3);
      game.advance(C2MValues.EMERGENCY_INTERVAL[3]);
      game.closeDialogs();
      KitchenView kitchen = game.kitchen();
      game.tap(game.element("map"));

      AnimatedOrder call = (AnimatedOrder) game.activity.getOrders().get(0);
      game.key(Canvas.UP);
      game.key(Canvas.UP);
      assertSame(call, game.canvas.getFocus());
      game.key(Canvas.FIRE);
      assertTrue(call.isTaken());
      game.key(Canvas.DOWN);
      game.key(Canvas.DOWN);
      game.key(Canvas.FIRE);
      assertSame(kitchen, game.screen());
   }

   @Test
   public void backPausesAndResumesAndClosesTheCard() throws Exception {
      Game game = Game.play();
      game.arrive();
      // In play, Back pauses the game and opens the options. The right soft key closes them and
      // resumes.
      game.serially(() -> game.canvas.commandAction(null, game.canvas));
      assertTrue(game.activity.isPaused());
      assertTrue(game.flag("options_loaded"));
      game.serially(() -> game.canvas.keyPressed(MainCanvas.KEY_SOFT_RIGHT));
      assertFalse(game.activity.isPaused());
      assertFalse(game.flag("options_loaded"));

      game.tap(180, 300);
      game.closeDialogs();
      game.tap(game.activity.getPatients(5)[0]);
      game.closeDialogs();
      assertTrue(game.flag("orderloaded"));
      // With a patient card open, Back closes only the card and leaves the game running.
      game.serially(() -> game.canvas.commandAction(null, game.canvas));
      assertFalse(game.flag("orderloaded"));
      assertFalse(game.activity.isPaused());
   }

   @Test
   public void backOnTheMenuEndsTheMidlet() throws Exception {
      Game game = Game.start();
      // On the menu, Back ends the MIDlet, so the bridge has no context for it afterwards.
      game.serially(() -> game.canvas.commandAction(null, game.canvas));
      assertNull(MIDletBridge.getMIDletContext(game.activity));
   }

   @Test
   public void fireWithoutFocusDoesNothing() throws Exception {
      Game game = Game.play();
      game.arrive();
      // With the focus cleared, FIRE must not pause the game or open a card. The selected
      // appliance stays appliance 0, as play left it.
      game.serially(() -> game.canvas.setFocus(null));
      game.key(Canvas.FIRE);
      assertFalse(game.activity.isPaused());
      assertFalse(game.flag("orderloaded"));
      assertSame(game.kitchen().getAppliance(0), game.kitchen().getSelectedAppliance());
   }
}
