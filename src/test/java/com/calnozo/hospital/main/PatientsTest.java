/*
 * Tests the path of patients through the hospital, where room 5 is the lobby and rooms 0 and 2 are
 * the ones built at level 1. lobby() seats the level-1 pair and brings the lobby on screen. send()
 * picks a patient and touches a room's appliance, and open() touches an appliance alone. Each of
 * them closes the dialogs that follow, because Game.advance refuses to run while a dialog pauses
 * the game. Times are measured in PROCEDURE, one treatment's length, and progress values are
 * checked against the ones the tests see: -1 for a patient waiting in place 1 and -2 for one whose
 * work in that room is done.
 */
package com.calnozo.hospital.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calnozo.hospital.animated.Patient;
import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.utils.List;

import org.junit.Test;

/**
 * Sending patients to rooms, procedures and cures, stress, arrivals, level-up and victory.
 */
public class PatientsTest {

   /**
    * Procedure time at upgrade 0, the length of one treatment in every test here.
    */
   private static final int PROCEDURE = C2MValues.PROCEDURE_TIME_BY_UPGRADE[0];

   /** The game with the level-1 pair in the lobby, and the lobby on screen. */
   private static Game lobby() throws Exception {
      Game game = Game.play();
      game.arrive();
      // Touching (180, 300) brings the lobby on screen, and the dialogs it opens are then closed.
      game.tap(180, 300);
      game.closeDialogs();
      return game;
   }

   /** Picks the patient and touches the room's appliance, as the player sends them there. */
   private static void send(Game game, Patient p, int room) {
      // The tap on the patient picks it and the tap on the appliance sends it. A dialog can follow
      // either tap, so closeDialogs comes after each.
      game.tap(p);
      game.closeDialogs();
      game.tap(game.kitchen().getAppliance(room));
      game.closeDialogs();
   }

   private static void open(Game game, int room) {
      game.tap(game.kitchen().getAppliance(room));
      game.closeDialogs();
   }

   @Test
   public void aPickedPatientGoesToTheRoomAndTheProcedureStarts() throws Exception {
      Game game = lobby();
      Patient first = game.activity.getPatients(5)[0];
      send(game, first, 0);
      // The picked patient leaves lobby place 0 for room 0, place 0. Half a procedure later its
      // progress lies strictly between 0.3 and 1.
      assertSame(first, game.activity.getPatients(0)[0]);
      assertTrue(game.activity.getPatients(5)[0] != first);
      game.advance(PROCEDURE / 2);
      float progress = first.getProgress(game.activity.getTime());
      assertTrue(progress > 0.3f && progress < 1f);
   }

   @Test
   public void aCureScoresAndTheLastOnePaysAndLetsThePatientGo() throws Exception {
      Game game = lobby();
      Patient one = game.activity.getPatients(5)[0], two = game.activity.getPatients(5)[1];
      send(game, one, 0);
      send(game, two, 2);
      // Ailment 11 at index 1 is the one room 2 treats here. Its card row is the one marked cured
      // further down.
      assertEquals(11, two.getAilments()[1]);
      game.advance(PROCEDURE);
      // One ailment each: one leaves cured, two keeps its room-0 ailment.
      assertEquals(2 + 1, game.activity.getPoints());
      // Over the two procedures, points go from 0 to 3 to 5, and money goes from START_MONEY to
      // +10 to +30.
      assertEquals(C2MValues.START_MONEY + 10, game.activity.getMoney());
      assertTrue(game.activity.getPatients(0)[0].isEmpty());
      assertSame(two, game.activity.getPatients(2)[0]);
      // Progress -2 means two is done in room 2 while it still has an ailment. Room 2's appliance
      // shows its exclaim flag, and the first finish_times entry is under 1500 ms old.
      assertEquals(-2f, two.getProgress(game.activity.getTime()), 0f);
      assertTrue((Boolean) Game.get(game.kitchen().getAppliance(2), "exclaim"));
      assertTrue(game.activity.getTime() - ((long[]) Game.get(game.kitchen(), "finish_times"))[0] < 1500);

      // Opening the room clears the signal; the card shows the cured row.
      open(game, 2);
      assertFalse((Boolean) Game.get(game.kitchen().getAppliance(2), "exclaim"));
      game.tap(two);
      game.closeDialogs();
      // Card rows follow the ailment order, so row 1, the room-2 ailment, is cured and row 0 is
      // not.
      List rows = (List) Game.get(game.kitchen(), "orderitems");
      assertTrue((Boolean) Game.get(rows.get(1), "cured"));
      assertFalse((Boolean) Game.get(rows.get(0), "cured"));

      // With two's card open, touching appliance 0 sends it to room 0 for its last ailment, which
      // pays out and empties the room.
      game.tap(game.kitchen().getAppliance(0));
      game.advance(PROCEDURE);
      assertEquals(3 + 2, game.activity.getPoints());
      assertEquals(C2MValues.START_MONEY + 10 + 20, game.activity.getMoney());
      assertTrue(game.activity.getPatients(0)[0].isEmpty());
   }

   @Test
   public void theQueueMovesUpAndTheNextProcedureStarts() throws Exception {
      Game game = lobby();
      Patient one = game.activity.getPatients(5)[0], two = game.activity.getPatients(5)[1];
      send(game, one, 0);
      send(game, game.activity.getPatients(5)[0], 0);
      // The second patient sent to the busy room waits in place 1 with progress -1.
      assertSame(two, game.activity.getPatients(0)[1]);
      assertEquals(-1f, two.getProgress(game.activity.getTime()), 0f);

      game.advance(PROCEDURE);
      game.frame();
      // After one procedure, two has moved up to place 0 and started, and place 1 is empty.
      assertSame(two, game.activity.getPatients(0)[0]);
      assertTrue(game.activity.getPatients(0)[1].isEmpty());
      assertTrue(two.getProgress(game.activity.getTime()) >= 0);
   }

   @Test
   public void aFullRoomTakesNobody() throws Exception {
      Game game = lobby();
      game.serially(() -> {
         // Both lobby patients are moved into room 0, which fills it. The third patient, added
         // next, still sits in lobby place 0 after the same move is tried again.
         game.activity.movePatient(0, -1, 5, 0);
         game.activity.movePatient(0, -1, 5, 1);
      });
      game.serially(() -> game.activity.addPatient(false));
      Patient third = game.activity.getPatients(5)[0];
      assertFalse(third.isEmpty());
      game.serially(() -> game.activity.movePatient(0, -1, 5, 0));
      assertSame(third, game.activity.getPatients(5)[0]);
   }

   @Test
   public void twoPlacesOfARoomSwapAndSendToLobbyStopsTheProcedure() throws Exception {
      Game game = lobby();
      Patient one = game.activity.getPatients(5)[0];
      send(game, one, 0);
      Patient two = game.activity.getPatients(5)[0];
      send(game, two, 0);
      open(game, 0);

      // The swap target in place 1 holds while the finger moves a little on it.
      game.tap(one);
      game.closeDialogs();
      // A press, a two-pixel drag and a release on two's place still count as a touch on that
      // place. one and two swap: two takes place 0 and runs, and one waits in place 1.
      int x = (int) two.getDrawnX(), y = (int) two.getDrawnY();
      game.serially(() -> {
         game.canvas.pointerPressed(x, y);
         game.canvas.pointerDragged(x + 2, y);
         game.canvas.pointerReleased(x + 2, y);
      });
      game.frame();
      assertSame(two, game.activity.getPatients(0)[0]);
      assertSame(one, game.activity.getPatients(0)[1]);
      assertTrue(two.getProgress(game.activity.getTime()) >= 0);
      assertTrue(one.getProgress(game.activity.getTime()) < 0);

      game.tap(two);
      game.closeDialogs();
      // orderok on two's card sends it back to the lobby, which stops its procedure, so its
      // progress turns negative.
      game.tap(game.element("orderok"));
      game.frame();
      assertSame(two, game.activity.getPatients(5)[0]);
      assertTrue(two.getProgress(game.activity.getTime()) < 0);
      // The one left behind moved up and started.
      assertSame(one, game.activity.getPatients(0)[0]);
      assertTrue(one.getProgress(game.activity.getTime()) >= 0);
   }

   @Test
   public void facesTurnWithStressAndAFullRoomSlowsDown() throws Exception {
      Game game = Game.play();
      // Two emergency patients come in, before the level-1 pair, and wait five seconds.
      game.serially(() -> {
         // The two emergency patients take lobby places 0 and 1.
         game.activity.addPatient(true);
         game.activity.addPatient(true);
      });
      Patient one = game.activity.getPatients(5)[0], two = game.activity.getPatients(5)[1];
      game.advance(5000);
      game.serially(() -> {
         game.activity.movePatient(0, -1, 5, 0);
         game.activity.movePatient(0, -1, 5, 1);
      });
      game.frame();
      // After 5 s of waiting, both are moved into room 0. one's state is 1, and the room's stress
      // equals the two patients' stress summed, at least 1. That sets one's overstressed flag and
      // the appliance's warn flag.
      assertEquals(1, ((Integer) Game.get(one, "state")).intValue());
      assertEquals(one.getStress() + two.getStress(), game.activity.getStress(0), 1e-3f);
      assertTrue(game.activity.getStress(0) >= 1f);
      assertTrue((Boolean) Game.get(one, "overstressed"));
      assertTrue((Boolean) Game.get(game.kitchen().getAppliance(0), "warn"));

      // calmDown brings the room below 1 and clears both flags.
      game.serially(() -> game.activity.calmDown(game.activity.getTime()));
      game.frame();
      assertTrue(game.activity.getStress(0) < 1f);
      assertFalse((Boolean) Game.get(one, "overstressed"));
      assertFalse((Boolean) Game.get(game.kitchen().getAppliance(0), "warn"));

      game.advance(60000);
      // After 60 s, two has moved up to place 0 and is in state 2.
      assertSame(two, game.activity.getPatients(0)[0]);
      assertEquals(2, ((Integer) Game.get(two, "state")).intValue());
   }

   @Test
   public void fromLevelTwoPatientsArriveAtTheLevelsInterval() throws Exception {
      Game game = lobby();
      game.levelTo(2);
      // At level 2 the lobby takes LOBBY_SIZE[2] places. Place 2 starts empty and fills after one
      // ARRIVAL_INTERVAL[2]. After a second interval, the same patient is still there.
      assertEquals(C2MValues.LOBBY_SIZE[2], game.activity.getCapacity(5));
      assertTrue(game.activity.getPatients(5)[2].isEmpty());
      game.advance(C2MValues.ARRIVAL_INTERVAL[2]);
      game.closeDialogs();
      assertFalse(game.activity.getPatients(5)[2].isEmpty());
      Patient last = game.activity.getPatients(5)[2];

      // The lobby is full: the next one stays away.
      game.advance(C2MValues.ARRIVAL_INTERVAL[2]);
      game.closeDialogs();
      assertSame(last, game.activity.getPatients(5)[2]);
   }

   @Test
   public void theNextLevelsPointsOpenTheLevelUpPanel() throws Exception {
      Game game = lobby();
      // LEVEL_POINTS[1] - 1 points keep level 1. One more point reaches level 2, opens the
      // level-up panel rather than victory, and pauses the game until levelupok is tapped.
      game.activity.addPoints(C2MValues.LEVEL_POINTS[1] - 1);
      game.frame();
      assertEquals(1, game.activity.getLevel());
      assertFalse(game.flag("leveluploaded"));

      game.activity.addPoints(1);
      game.frame();
      assertEquals(2, game.activity.getLevel());
      assertTrue(game.flag("leveluploaded"));
      assertFalse(game.flag("isvictory"));
      assertTrue(game.activity.isPaused());
      game.tap(game.element("levelupok"));
      assertFalse(game.flag("leveluploaded"));
      assertFalse(game.activity.isPaused());
   }

   @Test
   public void victoryComesOnceAfterTheLastLevel() throws Exception {
      Game game = lobby();
      game.levelTo(C2MValues.LAST_LEVEL);
      // Reaching LEVEL_POINTS[LAST_LEVEL] at the last level shows victory while the level stays
      // LAST_LEVEL. After levelupok, 100 more points open no panel.
      game.activity.addPoints(C2MValues.LEVEL_POINTS[C2MValues.LAST_LEVEL] - game.activity.getPoints());
      game.frame();
      assertTrue(game.flag("isvictory"));
      assertEquals(C2MValues.LAST_LEVEL, game.activity.getLevel());
      game.tap(game.element("levelupok"));
      assertFalse(game.activity.isPaused());

      game.activity.addPoints(100);
      game.frame();
      assertFalse(game.flag("leveluploaded"));
   }
}
