package com.calnozo.hospital.c2m;

/**
 * The game's data. Tables by level are indexed 1 to LAST_LEVEL; index 0 is not used and repeats
 * level 1. Tables by room use 0 general room, 1 x-ray, 2 pharmacy, 3 operating room and 4
 * cafeteria; 5 is the lobby. Texts are indexed by language first; English, 0, is the only one.
 */
public class C2MValues {

   public static final int LAST_LEVEL = 8;

   /**
    * Points that finish each level: reaching LEVEL_POINTS[l] at level l opens level l + 1, and at
    * the last level the victory.
    */
   public static final int[] LEVEL_POINTS = {10, 10, 30, 60, 100, 150, 210, 280, 360};

   // Patients. A patient's ailments alternate rooms and never repeat, so with rooms 0 and 2 alone
   // each of them needs at least ceil(MAX / 2) kinds, or a new patient never finishes its walk.
   public static final int[]   MIN_PROCEDURES_PER_LEVEL = {1, 1, 1, 1, 1, 2, 2, 2, 2};
   public static final int[]   MAX_PROCEDURES_PER_LEVEL = {2, 2, 2, 3, 3, 3, 4, 4, 4};
   public static final int[][] ITEMS_PER_LEVEL = {
      {2, 1, 2, 1, 1},
      {2, 1, 2, 1, 1},
      {2, 2, 2, 1, 1},
      {3, 2, 3, 2, 1},
      {3, 3, 3, 2, 2},
      {4, 3, 4, 3, 2},
      {4, 4, 4, 3, 3},
      {5, 4, 5, 4, 3},
      {5, 5, 5, 4, 4},
   };
   /** Seconds of stress window per ailment. */
   public static final int[]   PER_PROCEDURE_TTL  = {20, 20, 18, 16, 15, 14, 13, 12, 11};
   /** Seconds every stress window has besides. */
   public static final float[] BASE_TTL           = {60f, 60f, 50f, 45f, 40f, 36f, 33f, 30f, 28f};
   public static final float[] EMERGENCY_BASE_TTL = {20f, 20f, 18f, 16f, 15f, 14f, 13f, 12f, 11f};
   /** Milliseconds between two arrivals; level 1 has its own script. */
   public static final int[]   ARRIVAL_INTERVAL   = {0, 0, 20000, 17000, 15000, 13000, 12000, 11000, 10000};

   // The hospital at the start of a game.
   public static final int   START_MONEY      = 50;
   public static final int[] START_CAPACITY   = {2, 0, 2, 0, 0};
   /** Places in the lobby at each level. */
   public static final int[] LOBBY_SIZE       = {2, 2, 3, 3, 4, 4, 5, 5, 5};

   // Upgrades. [room][capacity] is the step from that capacity to the next, and [room][0] builds
   // the room; 5 places is the cap. [room][stage] is the step from that stage to the next.
   public static final int[][] CAPACITY_UPGRADE_COST = {
      {0, 0, 80, 150, 250},
      {60, 40, 80, 150, 250},
      {0, 0, 80, 150, 250},
      {150, 60, 100, 180, 300},
      {200, 80, 120, 200, 320},
   };
   public static final int[][] CAPACITY_UPGRADE_LEVEL = {
      {1, 1, 2, 3, 5},
      {2, 2, 3, 4, 6},
      {1, 1, 2, 3, 5},
      {4, 4, 5, 6, 7},
      {5, 5, 6, 7, 8},
   };
   /** Milliseconds a procedure takes at each speed stage. */
   public static final int[]   PROCEDURE_TIME_BY_UPGRADE = {4000, 3200, 2500, 1800};
   public static final int[][] PROCEDURE_TIME_UPGRADE_COST = {
      {50, 100, 200},
      {60, 120, 220},
      {50, 100, 200},
      {80, 150, 250},
      {90, 160, 260},
   };
   public static final int[][] PROCEDURE_TIME_UPGRADE_LEVEL = {
      {2, 4, 6},
      {3, 5, 7},
      {2, 4, 6},
      {5, 6, 8},
      {6, 7, 8},
   };
   /** The stress a room takes, as the sum of its patients' stress, at each stage. */
   public static final float[] STRESS_HANDLING_BY_UPGRADE = {1.0f, 1.5f, 2.0f, 2.5f};
   public static final int[][] STRESS_HANDLING_UPGRADE_COST = {
      {60, 120, 220},
      {60, 120, 220},
      {60, 120, 220},
      {90, 160, 260},
      {90, 160, 260},
   };
   public static final int[][] STRESS_HANDLING_UPGRADE_LEVEL = {
      {3, 5, 7},
      {3, 5, 7},
      {3, 5, 7},
      {5, 6, 8},
      {6, 7, 8},
   };

   // Specials: from their level, and again a cooldown in ms after each use.
   public static final int SPEEDUP_LEVEL     = 4;
   public static final int SPEEDUP_COOLDOWN  = 60000;
   public static final int CALMDOWN_LEVEL    = 5;
   public static final int CALMDOWN_COOLDOWN = 60000;

   // The map: calls come at the interval from level 3, MAX_CALLS at most waiting.
   public static final int   MAX_CALLS          = 3;
   public static final int[] EMERGENCY_INTERVAL = {0, 0, 0, 30000, 27000, 24000, 21000, 18000, 15000};
   public static final int[] AMBULANCES         = {0, 0, 0, 1, 1, 2, 2, 3, 3};
   /** Milliseconds an ambulance drives one way. */
   public static final int[] TRAVEL_TIME        = {3000, 3000, 3000, 3000, 3000, 2800, 2600, 2400, 2200};

   // Texts
   public static final String[]   TEXT_LEVEL            = {"LEVEL"};
   public static final String[]   TEXT_ADD_ROOM         = {"ADD ROOM"};
   public static final String[]   TEXT_CAPACITY         = {"CAPACITY"};
   public static final String[]   TEXT_SPEED            = {"SPEED"};
   public static final String[]   TEXT_STRESS           = {"STRESS"};
   public static final String[]   TEXT_STRESS_HANDLING  = {"STRESS HANDLING"};
   public static final String[]   TEXT_SEND_TO_LOBBY    = {"SEND TO LOBBY"};
   public static final String[]   TEXT_PAUSED           = {"PAUSED"};
   public static final String[]   TEXT_QUIT_GAME        = {"QUIT GAME"};
   public static final String[]   TEXT_CONGRATULATIONS  = {"CONGRATULATIONS!"};
   public static final String[]   TEXT_REACHED_LEVEL    = {"YOU REACHED LEVEL"};
   public static final String[][] TEXT_ROOM_UPGRADES    = {
      {"GENERAL ROOM", "X-RAY ROOM", "PHARMACY", "OPERATING ROOM", "CAFETERIA"}};
   public static final String[][] TEXT_VICTORY          = {
      {"You have run the best", "hospital in town.", "Thank you for playing!"}};
   public static final String[][] CHARACTER_NAMES       = {
      {"ADMINISTRATOR", "DOCTOR", "DISPATCHER", "ADMINISTRATOR"}};
   public static final String[]   TEXT_PLAY             = {"PLAY"};
   public static final String[]   TEXT_EXIT             = {"EXIT"};
   public static final String[]   TEXT_CALL             = {"EMERGENCY CALL"};
   public static final String[]   TEXT_CALL_TAKEN       = {"AMBULANCE SENT"};
   /** By ambulance state: 0 idle, 1 at the call, 2 back with the patient, 3 out, 4 back. */
   public static final String[][] TEXT_AMBULANCE        = {
      {"READY", "AT THE CALL", "BACK WITH PATIENT", "DRIVING OUT", "DRIVING BACK"}};

   /** Who speaks each message: 0 administrator, 1 doctor, 2 dispatcher, 3 unhappy administrator. */
   public static final int[] TUTORIAL_SPEAKER = {
      0, 0, 0, 1, 1, 0, 0, 0, 0, 1,
      0, 0, 1, 0, 0, 2, 2, 0, 0, 0,
      1, 0, 2, 0, 0, 1, 0, 0, 1, 0,
      0, 0, 0, 2, 2, 0, 1, 0, 0, 2,
      2, 0, 1, 0, 0, 0, 1, 0, 0, 1,
      0, 0, 3, 1, 1, 0, 0, 1, 1,
   };

   /**
    * Message N opens as id 100 + N. A run opens at its first message and shows the next ones as
    * each is closed: 1 to 7, 15 to 16, 19 to 23, and pairs from 24, 26, 28, 30, 33, 39, 44, 47,
    * 50, 53 and 57.
    */
   public static final String[][] TUTORIAL_DIALOG = {{
      // 0
      "Welcome to the hospital.",
      // 1 to 7: the first two patients have arrived.
      "Welcome to your new hospital! I am the administrator, and I will show you around.",
      "Two patients have just come in. They wait in the lobby, in the middle of the hospital.",
      "I am the doctor. Every patient has one or more ailments, and each ailment is treated in its own room.",
      "Touch the lobby to see who waits there, and touch a patient to open their card with their ailments.",
      "To send a patient to a room, pick them, then touch the room. The procedure starts in the room's first place.",
      "Waiting makes patients stressed: their faces go from happy to pain to angry, so keep them moving.",
      "Every cure earns points, and a patient who leaves cured pays. Earn enough points to reach the next level.",
      // 8 to 11
      "Patients who wait in a room queue behind its first place and move up when it is free.",
      "A check mark over a patient means the procedure is done. Send them on to their next room.",
      "The bar under each room shows its stress. When it turns red, the procedures there slow down.",
      "Keep places free in the lobby, or new patients cannot come in.",
      // 12: the card of a patient with two ailments.
      "This patient has two ailments. After one room, send them to the other, such as the pharmacy.",
      // 13, 14
      "To swap two patients in a room, pick one, then touch the place of the other.",
      "Well done! A new level brings more patients and new rooms to build.",
      // 15, 16
      "Emergency calls show on the map. Touch a call to send out an ambulance.",
      "Touch the ambulance at the call to bring the patient back, then again to admit them.",
      // 17, 18
      "A plus sign over a room means an upgrade can be bought for it.",
      "The upgrade panel shows the price of each upgrade, or the level it needs.",
      // 19 to 23
      "Here are a few tips to keep the hospital running.",
      "Send patients with many ailments first: they take the longest.",
      "Do not let a room's stress turn red, or its procedures slow down.",
      "An ambulance waits at the call until you bring it back, so check the map often.",
      "More places and faster rooms keep the lobby free.",
      // 24, 25: level 2 begins.
      "Level 2! From now on new patients come in on their own, so keep the lobby moving.",
      "Some of them will need an x-ray, and we do not have an x-ray room yet.",
      // 26, 27: the x-ray room's add-room sign.
      "New rooms are built with the money that cured patients pay.",
      "Touch the add-room sign to build the x-ray room as soon as you can pay for it.",
      // 28, 29: the x-ray room is built.
      "The x-ray room is open! Fractures and sprains can be treated there now.",
      "New patients may need an x-ray too, so keep the room busy.",
      // 30, 31: the general room and pharmacy upgrades.
      "You have enough money for an upgrade.",
      "Touch the plus sign over the general room or the pharmacy to see what you can buy.",
      // 32: a room has more than two places.
      "More places in a room let more patients wait there instead of in the lobby.",
      // 33, 34: level 3 and the map.
      "Level 3! I am the dispatcher. From now on we answer emergency calls.",
      "Touch the map button to see the calls and send out an ambulance.",
      // 35 to 38
      "Emergency patients come in already stressed, so treat them first.",
      "Speed upgrades make the procedures in a room shorter.",
      "Stress handling upgrades let a room take more stress before it slows down.",
      "Every level needs more points than the one before.",
      // 39, 40
      "A new call has come in.",
      "Send an ambulance from the map before the patient waits too long.",
      // 41 to 43
      "Calls wait on the map until an ambulance is sent.",
      "The operating room takes care of the most serious ailments.",
      "The cafeteria helps patients who need a better diet.",
      // 44, 45: the operating room can be paid for.
      "You can afford an operating room now.",
      "Touch the add-room sign at the top right to build it.",
      // 46: the operating room is built.
      "The operating room is open. Patients who need surgery can be treated there now.",
      // 47, 48: the cafeteria can be paid for.
      "You can afford a cafeteria now.",
      "Touch the add-room sign at the right to build it.",
      // 49: the cafeteria is built.
      "The cafeteria is open. Patients on a diet can be treated there now.",
      // 50, 51: the lobby is shown.
      "This is the lobby. New patients wait here until you send them to a room.",
      "Touch a patient here to open their card.",
      // 52: a room was opened before a patient was picked.
      "Not so fast! First pick a patient in the lobby, then touch the room to send them there.",
      // 53, 54: the card of a patient with one ailment.
      "This patient has one ailment, and it is treated in the general room.",
      "Now touch the general room to send them there. The procedure starts at once.",
      // 55, 56
      "Cured patients leave, and the ones behind them move up.",
      "The more places a room has, the more patients can wait in it.",
      // 57, 58: the speed-up special.
      "You have a new special: speed-up! Touch it to halve the time of the procedures that run now.",
      "A special needs time to recharge after each use, so use it well.",
   }};
}
