/*
 * Tests the emergency map, which opens from level 3. calls() builds a level-3 game with a given
 * number of waiting calls by advancing one EMERGENCY_INTERVAL[3] per call. Other helpers read
 * calls from the activity's order list, read ambulances from the private array of whichever screen
 * is showing, and sample one pixel at an element's drawn point. The delivery states asserted
 * follow the order the tests drive them in: 3 after dispatch, 1 after one TRAVEL, 4 after tapping
 * the ambulance, 2 after a second TRAVEL, and 0 once the patient is placed in the lobby.
 */
package com.calnozo.hospital.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calnozo.hospital.animated.AnimatedElement;
import com.calnozo.hospital.animated.AnimatedOrder;
import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.views.KitchenView;
import com.calnozo.hospital.views.MapView;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The map from level 3: emergency calls, ambulances and emergency patients.
 */
public class MapTest {

   /**
    * Travel time at level 3. Each leg of an ambulance trip, out and back, is advanced by this
    * much.
    */
   private static final int TRAVEL = C2MValues.TRAVEL_TIME[3];

   /** A game at level 3 with that many calls waiting. */
   private static Game calls(int count) throws Exception {
      Game game = Game.play();
      game.levelTo(3);
      // closeDialogs follows each interval because a call's dialog can pause the game, and
      // Game.advance throws an AssertionError while the game is paused.
      for (int i = 0; i < count; i++) {
         game.advance(C2MValues.EMERGENCY_INTERVAL[3]);
         game.closeDialogs();
      }
      return game;
   }

   private static AnimatedOrder call(Game game, int i) {
      return (AnimatedOrder) game.activity.getOrders().get(i);
   }

   private static AnimatedElement ambulance(Game game, int k) {
      // Reads the ambulances field from the current screen, so the map must be showing. On any
      // other screen Game.field finds no such field and fails.
      return ((AnimatedElement[]) Game.get(game.screen(), "ambulances"))[k];
   }

   private static int pixel(Image img, AnimatedElement ae) {
      int[] rgb = new int[1];
      // Samples the element's drawn point and masks off alpha, so callers compare plain RGB
      // values.
      img.getRGB(rgb, 0, 1, (int) ae.getDrawnX(), (int) ae.getDrawnY(), 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void theMapOpensFromLevelThreeAndReturnsToTheSameHospital() throws Exception {
      Game game = Game.play();
      game.levelTo(2);
      // At level 2 the map button is still animating out; only at level 3 does it stop.
      assertTrue(game.element("map").isAnimatingOut());
      game.levelTo(3);
      assertFalse(game.element("map").isAnimatingOut());

      KitchenView kitchen = game.kitchen();
      game.tap(game.element("map"));
      assertTrue(game.screen() instanceof MapView);
      // Leaving the map through its kitchen element returns the same KitchenView and leaves the
      // button's filter null. Back from the map also returns there without pausing, and the clock
      // must not go backwards.
      game.tap((AnimatedElement) Game.get(game.screen(), "kitchen"));
      assertSame(kitchen, game.screen());
      assertNull(Game.get(game.element("map"), "filter"));

      game.tap(game.element("map"));
      long before = game.activity.getTime();
      game.serially(() -> game.canvas.commandAction(null, game.canvas));
      assertSame(kitchen, game.screen());
      assertFalse(game.activity.isPaused());
      assertTrue(game.activity.getTime() >= before);
   }

   @Test
   public void callsComeAtTheIntervalAFewAtMostAndTheMapButtonBlinks() throws Exception {
      Game game = calls(1);
      assertEquals(1, game.activity.getOrders().size());
      // The warning shows in the second half of each 700 ms.
      game.advance(700 - game.activity.getTime() % 700 + 550);
      // The preceding advance lands on the next multiple of 700 and adds 550. For example, at time
      // 1234 it advances 700 - 534 + 550 = 716 to 1950, which is 550 into its period, and the
      // button shows the warning colour. 400 ms later the time is 250 into the next period, and
      // the other colour shows.
      assertEquals(0xF03C1E, pixel(game.frame(), game.element("map")));
      game.advance(400);
      assertEquals(0x50AA50, pixel(game.frame(), game.element("map")));

      // MAX_CALLS + 1 more intervals would bring more calls than the cap, yet the order list stops
      // at MAX_CALLS.
      for (int i = 0; i < C2MValues.MAX_CALLS + 1; i++) {
         game.advance(C2MValues.EMERGENCY_INTERVAL[3]);
         game.closeDialogs();
      }
      assertEquals(C2MValues.MAX_CALLS, game.activity.getOrders().size());
   }

   @Test
   public void anAmbulanceDrivesOutToTheCallAndBringsThePatientIn() throws Exception {
      Game game = calls(1);
      game.tap(game.element("map"));
      game.tap(call(game, 0));
      assertTrue(call(game, 0).isTaken());
      assertEquals(3, game.activity.getDeliveryState(0));

      game.advance(TRAVEL);
      assertEquals(1, game.activity.getDeliveryState(0));
      game.tap(ambulance(game, 0));
      assertEquals(4, game.activity.getDeliveryState(0));
      game.advance(TRAVEL);
      assertEquals(2, game.activity.getDeliveryState(0));

      // A full lobby keeps the ambulance waiting.
      game.serially(() -> {
         // Adds patients until addPatient returns false, which leaves no free lobby place.
         while (game.activity.addPatient(false))
            ;
      });
      game.tap(ambulance(game, 0));
      assertEquals(2, game.activity.getDeliveryState(0));

      // Moves the patient in lobby place 0 into room 0, which frees one lobby place.
      game.serially(() -> game.activity.movePatient(0, -1, 5, 0));
      game.frame();
      game.tap(ambulance(game, 0));
      assertEquals(0, game.activity.getDeliveryState(0));
      // The emergency patient takes the last lobby place with stress already above 0.2. Its call
      // animates out and is gone from the order list 300 ms later.
      int last = game.activity.getCapacity(5) - 1;
      assertTrue(game.activity.getPatients(5)[last].getStress() > 0.2f);
      assertTrue(call(game, 0).isAnimatingOut());
      game.advance(300);
      assertEquals(0, game.activity.getOrders().size());
   }

   @Test
   public void anAmbulanceServesOneCallAndTheOthersMoveUpWhenItLeaves() throws Exception {
      Game game = calls(3);
      AnimatedOrder first = call(game, 0), second = call(game, 1), third = call(game, 2);
      long now = game.activity.getTime();
      // With dispatch called directly, the second call takes the one ambulance. Dispatching the
      // first call at the same time fails and leaves it untaken.
      assertTrue(game.activity.dispatch(second, now));
      assertFalse(game.activity.dispatch(first, now));
      assertFalse(first.isTaken());

      game.tap(game.element("map"));
      game.advance(TRAVEL);
      // Calling advanceDelivery on the event thread moves the ambulance on without a tap, as the
      // ambulance tap does in the previous test.
      game.serially(() -> game.activity.advanceDelivery(0, game.activity.getTime()));
      game.advance(TRAVEL);
      game.serially(() -> {
         // Moves lobby place 0 into room 2 to free a place, then advances the delivery so the
         // ambulance unloads.
         game.activity.movePatient(2, -1, 5, 0);
         game.activity.advanceDelivery(0, game.activity.getTime());
      });
      game.advance(300);
      assertEquals(2, game.activity.getOrders().size());
      assertSame(first, call(game, 0));
      assertSame(third, call(game, 1));
      // Once the served call is gone, the third call moves up to the second slot. Its y must be
      // one STEP_Y, scaled to the 640-pixel height, below the first call's y, within half a pixel.
      assertEquals(first.getY(0) + AnimatedOrder.STEP_Y * 640, third.getY(0), 0.5f);
   }
}
