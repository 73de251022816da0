/*
 * Tests room building from the add-room bubble, buying upgrades through the panel, the rules
 * behind upgradeAvailable, and the speed-up and calm-down specials. Every test starts from
 * Game.play(), raises the level with levelTo, and often adds money with addMoney. It then taps
 * elements or calls MainActivity directly and checks capacity, money, timing and stress. The
 * bubble helpers read the kitchen's per-room arrays by room index.
 */
package com.calnozo.hospital.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnozo.hospital.animated.AnimatedElement;
import com.calnozo.hospital.animated.Patient;
import com.calnozo.hospital.c2m.C2MValues;

import org.junit.Test;

/**
 * Building rooms, the upgrade panel, and the speed-up and calm-down specials.
 */
public class UpgradesTest {

   /**
    * Returns the bubble shown over a room from the kitchen's upimg array. Once the room has been
    * built, this entry is null.
    */
   private static AnimatedElement bubble(Game game, int room) {
      return ((AnimatedElement[]) Game.get(game.kitchen(), "upimg"))[room];
   }

   /**
    * Reads the room's isupgrade entry. The tests treat 0 as greyed (not affordable) and 1 as
    * active.
    */
   private static int bubbleState(Game game, int room) {
      return ((int[]) Game.get(game.kitchen(), "isupgrade"))[room];
   }

   @Test
   public void theAddRoomBubbleBuildsTheXrayRoom() throws Exception {
      Game game = Game.play();
      // This is the level at which room 1's first capacity step unlocks, but there is not yet
      // enough money to pay for it.
      game.levelTo(C2MValues.CAPACITY_UPGRADE_LEVEL[1][0]);
      // Greyed while the money is short: touching it does nothing.
      assertEquals(0, bubbleState(game, 1));
      game.tap(bubble(game, 1));
      assertEquals(0, game.activity.getCapacity(1));

      game.activity.addMoney(100);
      game.levelTo(C2MValues.CAPACITY_UPGRADE_LEVEL[1][0] + 1);
      assertEquals(1, bubbleState(game, 1));
      int money = game.activity.getMoney();
      game.tap(bubble(game, 1));
      assertEquals(1, game.activity.getCapacity(1));
      // The charge is the first cost step for room 1, CAPACITY_UPGRADE_COST[1][0], because its
      // capacity was 0 before the purchase.
      assertEquals(money - C2MValues.CAPACITY_UPGRADE_COST[1][0], game.activity.getMoney());
      assertNotNull(game.kitchen().getAppliance(1));
      // Building the room removes its bubble and opens an empty first patient slot.
      assertNull(bubble(game, 1));
      assertTrue(game.activity.getPatients(1)[0].isEmpty());
      assertEquals(128, ((Integer) Game.get(game.kitchen(), "last_dialog")).intValue());
   }

   @Test
   public void theUpgradePanelBuysCapacitySpeedAndStressHandling() throws Exception {
      Game game = Game.play();
      game.activity.addMoney(1000);
      game.levelTo(3);
      assertEquals(1, bubbleState(game, 0));

      game.tap(bubble(game, 0));
      assertTrue(game.flag("upgradeloaded"));
      int money = game.activity.getMoney();
      // Index 0 of upupgrade buys capacity. Room 0 starts at capacity 2, so the cost is read at
      // index 2 and capacity becomes 3.
      game.tap(((AnimatedElement[]) Game.get(game.kitchen(), "upupgrade"))[0]);
      assertFalse(game.flag("upgradeloaded"));
      assertFalse(game.activity.isPaused());
      assertEquals(3, game.activity.getCapacity(0));
      assertTrue(game.activity.getPatients(0)[2].isEmpty());
      assertEquals(money - C2MValues.CAPACITY_UPGRADE_COST[0][2], game.activity.getMoney());

      // The appliance's bmp is kept here so the test can check that the speed upgrade replaces the
      // image.
      Object image = Game.get(game.kitchen().getAppliance(0), "bmp");
      game.tap(bubble(game, 0));
      game.tap(((AnimatedElement[]) Game.get(game.kitchen(), "upupgrade"))[1]);
      // Index 1 buys speed, which sets the procedure time to the next entry of
      // PROCEDURE_TIME_BY_UPGRADE.
      assertEquals(C2MValues.PROCEDURE_TIME_BY_UPGRADE[1], game.activity.getProcedureTime(0));
      assertNotSame(image, Game.get(game.kitchen().getAppliance(0), "bmp"));

      game.tap(bubble(game, 0));
      game.tap(((AnimatedElement[]) Game.get(game.kitchen(), "upupgrade"))[2]);
      // Index 2 buys stress handling, which raises the room's stress cap to
      // STRESS_HANDLING_BY_UPGRADE[1].
      assertEquals(C2MValues.STRESS_HANDLING_BY_UPGRADE[1], game.activity.getStressCap(0), 0f);

      // "No" closes the panel without buying.
      money = game.activity.getMoney();
      game.tap(bubble(game, 0));
      game.tap(game.element("upback"));
      assertFalse(game.flag("upgradeloaded"));
      assertFalse(game.activity.isPaused());
      assertEquals(money, game.activity.getMoney());
   }

   @Test
   public void upgradesAreAvailableByLevelMoneyAndRoom() throws Exception {
      Game game = Game.play();
      MainActivity a = game.activity;
      // Before any level-up, both capacity (type 0) and speed (type 1) report -1, meaning
      // unavailable.
      assertEquals(-1, a.upgradeAvailable(0, 0));
      assertEquals(-1, a.upgradeAvailable(1, 1));
      game.levelTo(2);
      // At level 2, a capacity upgrade reports 0 while money is short. It reports 1 once money
      // exactly equals the cost at index 2.
      assertEquals(0, a.upgradeAvailable(0, 0));
      a.addMoney(C2MValues.CAPACITY_UPGRADE_COST[0][2] - a.getMoney());
      assertEquals(1, a.upgradeAvailable(0, 0));
      // Not paid: nothing changes.
      a.addMoney(-1);
      // With money one below the cost, upgradeAppliance changes nothing, so capacity stays 2.
      game.serially(() -> a.upgradeAppliance(0, 0));
      assertEquals(2, a.getCapacity(0));

      a.addMoney(100000);
      game.levelTo(C2MValues.LAST_LEVEL);
      game.serially(() -> {
         // With ample money at the last level, five rounds push capacity to its cap of 5 and speed
         // to the last index. Both then report -1, while stress handling still reports 1.
         for (int i = 0; i < 5; i++) {
            a.upgradeAppliance(2, 0);
            a.upgradeAppliance(2, 1);
         }
      });
      assertEquals(5, a.getCapacity(2));
      assertEquals(-1, a.upgradeAvailable(2, 0));
      assertEquals(C2MValues.PROCEDURE_TIME_BY_UPGRADE.length - 1, a.getAppUpgrade(2));
      assertEquals(-1, a.upgradeAvailable(2, 1));
      assertEquals(1, a.upgradeAvailable(2, 2));
   }

   @Test
   public void speedUpHalvesTheRunningProceduresThenRecharges() throws Exception {
      Game game = Game.play();
      game.arrive();
      game.serially(() -> game.activity.movePatient(0, -1, 5, 0));
      Patient patient = game.activity.getPatients(0)[0];
      // The speed-up button stays hidden one level below SPEEDUP_LEVEL. After reaching that level,
      // a frame is needed before it appears.
      game.levelTo(C2MValues.SPEEDUP_LEVEL - 1);
      assertNull(game.element("speedup"));
      game.levelTo(C2MValues.SPEEDUP_LEVEL);
      game.frame();
      assertNotNull(game.element("speedup"));

      game.tap(game.element("speedup"));
      // The elapsed and the remaining time both halve, whenever the touch came.
      assertEquals(C2MValues.PROCEDURE_TIME_BY_UPGRADE[0] / 2f,
            (Long) Game.get(patient, "procedure_end") - (Long) Game.get(patient, "procedure_start"), 2f);
      assertNull(game.element("speedup"));
      // The special cannot be used again until SPEEDUP_COOLDOWN has been advanced past.
      assertFalse(game.activity.hasSpeedUp(game.activity.getTime()));

      game.advance(C2MValues.SPEEDUP_COOLDOWN);
      game.closeDialogs();
      assertNotNull(game.element("speedup"));
   }

   @Test
   public void calmDownTakesFifteenSecondsOfStressOffEveryPatient() throws Exception {
      Game game = Game.play();
      game.arrive();
      game.levelTo(C2MValues.CALMDOWN_LEVEL);
      // Advancing 20000 lets the patient's stress build up before calm-down is used.
      game.advance(20000);
      game.closeDialogs();
      Patient patient = game.activity.getPatients(5)[0];
      float stress = patient.getStress();
      // Stress is elapsed time as a fraction of this window, so removing 15000 ms lowers it by
      // 15000/window. For example, a 60000 ms window gives 0.25.
      long window = (Long) Game.get(patient, "end_time") - (Long) Game.get(patient, "start_time");

      game.tap(game.element("calmdown"));
      assertEquals(stress - 15000f / window, patient.getStress(), 0.01f);
      assertNull(game.element("calmdown"));
      assertFalse(game.activity.hasCalmDown(game.activity.getTime()));
   }
}
