/*
 * Tests the opening of the game: the menu, Play, the first arrivals and their tutorial, the
 * patient card, the options, quitting, and settings kept in Preferences. Most tests go through
 * Game's helpers on the 360 by 640 screen that Game.start opens, with record stores held in
 * memory. One test builds a second MainActivity on the event thread. It checks that a tutorial
 * flag saved by the first run is read when the game starts again.
 */
package com.calnozo.hospital.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calnozo.hospital.animated.Patient;
import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.utils.List;
import com.calnozo.hospital.utils.Preferences;
import com.calnozo.hospital.views.KitchenView;
import com.calnozo.hospital.views.MenuView;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, the main menu, the hospital screen, arrivals, the card, the options and the tutorial.
 */
public class StartTest {

   @Test
   public void startOpensTheMenuAndExitEndsTheMidlet() throws Exception {
      Game game = Game.start();
      assertTrue(game.screen() instanceof MenuView);
      MenuView menu = (MenuView) game.screen();
      game.serially(() -> {
         // The touch lands at (180, 460), since 0.72 × 640 = 460.8 truncates to 460. It ends the
         // MIDlet, so the bridge has no context for it afterwards, and the screen stays the same
         // MenuView.
         game.canvas.pointerPressed(180, (int) (0.72f * 640));
         game.canvas.pointerReleased(180, (int) (0.72f * 640));
      });
      assertNull(MIDletBridge.getMIDletContext(game.activity));
      assertSame(menu, game.screen());
   }

   @Test
   public void playOpensTheHospitalAtLevelOne() throws Exception {
      Game game = Game.play();
      KitchenView kitchen = game.kitchen();
      assertSame(kitchen, game.screen());
      assertEquals(1, game.activity.getLevel());
      assertEquals(0, game.activity.getPoints());
      assertEquals(C2MValues.START_MONEY, game.activity.getMoney());
      for (int room = 0; room < 5; room++)
         assertEquals(room == 0 || room == 2, kitchen.getAppliance(room) != null);
      assertTrue(game.activity.getCapacity(5) >= 2);
      for (int j = 0; j < game.activity.getCapacity(5); j++)
         assertTrue(game.activity.getPatients(5)[j].isEmpty());
      assertTrue(game.element("map").isAnimatingOut());
   }

   @Test
   public void twoPatientsArriveHalfASecondInAndTheTutorialRuns() throws Exception {
      Game game = Game.play();
      game.frame();
      // The lobby is empty until 600 ms have passed. After that, the first patient has one ailment
      // and the second has two.
      assertTrue(game.activity.getPatients(5)[0].isEmpty());

      game.advance(600);
      Patient first = game.activity.getPatients(5)[0], second = game.activity.getPatients(5)[1];
      assertFalse(first.isEmpty());
      assertEquals(1, first.getAilments().length);
      assertEquals(2, second.getAilments().length);

      // Messages 101 to 107, each paged two lines at a time, with the game paused until the end.
      int message = 101;
      // For each message, last_dialog must equal the counter. The button is then tapped once per
      // LINES_PER_DIALOG lines, so with 2 per page, 5 lines take taps at pages 0, 2 and 4. Ending
      // at 108 means seven messages were shown.
      while (game.flag("dialogloaded")) {
         assertTrue(game.activity.isPaused());
         assertEquals(message, ((Integer) Game.get(game.kitchen(), "last_dialog")).intValue());
         String[] lines = (String[]) Game.get(game.kitchen(), "dialog_lines");
         for (int page = 0; page < lines.length; page += KitchenView.LINES_PER_DIALOG)
            game.tap(game.element("dialog_btn"));
         message++;
      }
      assertEquals(108, message);
      assertFalse(game.activity.isPaused());
   }

   @Test
   public void theDialogWrapsWordsWithinItsWidthAndKeepsThemAll() throws Exception {
      Game game = Game.play();
      game.advance(600);
      String[] lines = (String[]) Game.get(game.kitchen(), "dialog_lines");
      assertTrue(lines.length > KitchenView.LINES_PER_DIALOG);
      StringBuffer all = new StringBuffer();
      for (int i = 0; i < lines.length; i++) {
         // Each line must measure under 1160/1536 of the 360-pixel width, which is 271.875, plus
         // 1, as getKomika() measures it. Joined together, the lines must rebuild the first
         // tutorial text in upper case with a leading space, so no word is dropped.
         assertTrue(lines[i], game.activity.getKomika().measure(lines[i]) < 1160f * 360 / 1536 + 1);
         all.append(lines[i]);
      }
      assertEquals(" " + C2MValues.TUTORIAL_DIALOG[0][1].toUpperCase(), all.toString());
   }

   @Test
   public void theTutorialIsShownOnceAcrossRestarts() throws Exception {
      Game game = Game.play();
      game.arrive();
      // Reading the first tutorial stores msg_1 as true.
      assertTrue(new Preferences().getBoolean("msg_1", false));

      // The MIDlet starts again on the same record stores, and its first pair arrives in silence.
      MainActivity[] again = new MainActivity[1];
      game.serially(() -> {
         // Paint, roll resumed_at back 600 ms and paint again: this does what Game.advance does,
         // without that helper, for the new activity.
         again[0] = new MainActivity();
         again[0].startApp();
         again[0].openGame();
         again[0].getCanvas().paint(Image.createImage(360, 640).getGraphics());
         Game.set(again[0], "resumed_at", (Long) Game.get(again[0], "resumed_at") - 600);
         again[0].getCanvas().paint(Image.createImage(360, 640).getGraphics());
      });
      // A filled place 1 shows the pair arrived, and no dialog opened on the second start.
      assertFalse(again[0].getPatients(5)[1].isEmpty());
      assertFalse(((Boolean) Game.get(Game.get(again[0], "kitchen"), "dialogloaded")).booleanValue());
   }

   @Test
   public void theCardOpensOnALobbyPatientAndClosesOnTheSecondTouch() throws Exception {
      Game game = Game.play();
      game.arrive();
      game.tap(180, 300);
      game.closeDialogs();

      Patient first = game.activity.getPatients(5)[0];
      // Tapping the first lobby patient opens its card with dialog 153. The card lists one row per
      // ailment, and row 0 takes its name from cooknames[0][1].
      game.tap(first);
      assertTrue(game.flag("orderloaded"));
      assertEquals(153, ((Integer) Game.get(game.kitchen(), "last_dialog")).intValue());
      game.closeDialogs();
      List rows = (List) Game.get(game.kitchen(), "orderitems");
      assertEquals(first.getAilments().length, rows.size());
      assertEquals(MainActivity.cooknames[0][1], Game.get(rows.get(0), "name"));

      // A second tap on the same patient closes the card. Tapping the other patient then shows
      // dialog 112.
      game.tap(first);
      assertFalse(game.flag("orderloaded"));

      game.tap(game.activity.getPatients(5)[1]);
      assertEquals(112, ((Integer) Game.get(game.kitchen(), "last_dialog")).intValue());
   }

   @Test
   public void pauseOpensTheOptionsWhoseSoundToggleIsKept() throws Exception {
      Game game = Game.play();
      game.arrive();
      game.tap(game.element("pause"));
      assertTrue(game.activity.isPaused());
      assertTrue(game.flag("options_loaded"));

      game.tap(game.element("sound"));
      // Turning sound off also stores music_on as false. Turning it on again stores sound_on as
      // true.
      assertFalse(new Preferences().getBoolean("sound_on", true));
      assertFalse(new Preferences().getBoolean("music_on", true));
      game.tap(game.element("sound"));
      assertTrue(new Preferences().getBoolean("sound_on", false));

      game.tap(game.element("back"));
      assertFalse(game.activity.isPaused());
      assertFalse(game.flag("options_loaded"));

      // The pause button also closes the options it opened, and leaves none behind.
      game.tap(game.element("pause"));
      game.tap(game.element("pause"));
      assertFalse(game.activity.isPaused());
      assertFalse(game.flag("options_loaded"));
      assertEquals(0, ((List) Game.get(game.kitchen(), "overmenu")).size());
   }

   @Test
   public void quitReturnsToTheMenuAndPlayBeginsANewGame() throws Exception {
      Game game = Game.play();
      game.arrive();
      game.activity.addMoney(100);
      game.tap(game.element("pause"));
      game.tap(game.element("quit"));
      assertTrue(game.screen() instanceof MenuView);

      game.tap(game.canvas.getFocus());
      assertTrue(game.screen() instanceof KitchenView);
      // The new game starts at level 1 with START_MONEY, even though 100 was added before
      // quitting.
      assertEquals(1, game.activity.getLevel());
      assertEquals(C2MValues.START_MONEY, game.activity.getMoney());
      assertFalse(game.activity.isPaused());
      // The ids of the old game's patients are free again.
      assertArrayEquals(new boolean[30], (boolean[]) Game.get(Patient.class, "active"));
   }

   @Test
   public void theListKeepsOrderAndPeeksAtItsHead() {
      List list = new List();
      // List keeps insertion order through removals. peek on an empty list gives null. After a and
      // c are removed and d is added, b is the head and d sits at index 1.
      assertNull(list.peek());
      list.addAll(new Object[] {"a", "b", "c"});
      list.removeAll(new Object[] {"a", "c"});
      list.add("d");
      assertEquals("b", list.peek());
      assertEquals("d", list.get(1));
      assertEquals(2, list.size());
   }
}
