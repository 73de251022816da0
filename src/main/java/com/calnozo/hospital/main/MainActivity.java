package com.calnozo.hospital.main;

import com.calnozo.hospital.animated.AnimatedOrder;
import com.calnozo.hospital.animated.Patient;
import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.utils.GameFont;
import com.calnozo.hospital.utils.List;
import com.calnozo.hospital.utils.Music;
import com.calnozo.hospital.utils.Preferences;
import com.calnozo.hospital.views.KitchenView;
import com.calnozo.hospital.views.MapView;
import com.calnozo.hospital.views.MenuView;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It holds the game's state and rules, and opens the menu, the hospital screen and
 * the map on its canvas.
 */
public class MainActivity extends MIDlet
{
    /** Ailment icons by room and item: an ailment code is room * 5 + item. */
    public static final String[][] appitems = {
        {"item_fever", "item_cough", "item_flu", "item_rash", "item_headache"},
        {"item_fracture", "item_sprain", "item_dislocation", "item_chestscan", "item_swallowed"},
        {"item_infection", "item_allergy", "item_pain", "item_insomnia", "item_stomach"},
        {"item_appendix", "item_tonsils", "item_stitches", "item_cataract", "item_hernia"},
        {"item_diet", "item_dehydration", "item_vitamins", "item_weakness", "item_hunger"},
    };
    /** Ailment names, in the shape of appitems. */
    public static final String[][] cooknames = {
        {"FEVER", "COUGH", "FLU", "RASH", "HEADACHE"},
        {"FRACTURE", "SPRAIN", "DISLOCATION", "CHEST SCAN", "SWALLOWED TOY"},
        {"INFECTION", "ALLERGY", "PAIN", "INSOMNIA", "STOMACH ACHE"},
        {"APPENDIX", "TONSILS", "STITCHES", "CATARACT", "HERNIA"},
        {"DIET", "DEHYDRATION", "VITAMINS", "WEAKNESS", "HUNGER"},
    };
    /** Appliance images by room and speed stage. */
    public static final String[][] appimgs = {
        {"appliance_generalroom1", "appliance_generalroom2", "appliance_generalroom3", "appliance_generalroom4"},
        {"appliance_xray1", "appliance_xray2", "appliance_xray3", "appliance_xray4"},
        {"appliance_pharmacy1", "appliance_pharmacy2", "appliance_pharmacy3", "appliance_pharmacy4"},
        {"appliance_operating1", "appliance_operating2", "appliance_operating3", "appliance_operating4"},
        {"appliance_cafeteria1", "appliance_cafeteria2", "appliance_cafeteria3", "appliance_cafeteria4"},
    };

    public Image topbar, pausebutton, kitchenbutton, mapbutton, wood;
    private Image heart;

    private MainCanvas  canvas;
    private GameFont    cartoon, komika, brady;
    private Preferences prefs;
    private Music       music;
    private KitchenView kitchen;
    private MapView     map;

    private int        level, points, money;
    private int[]      capacity = new int[6], speed_stage = new int[6], stress_stage = new int[6];
    private Patient[][] patients;
    private float      layout_width, layout_height;
    private long       last_arrival, last_call, speedup_time, calmdown_time;
    private boolean    victory;

    private List            orders = new List();
    private int[]           delivery_state = new int[C2MValues.AMBULANCES[C2MValues.LAST_LEVEL]];
    private long[]          delivery_time  = new long[delivery_state.length];
    private AnimatedOrder[] delivery_order = new AnimatedOrder[delivery_state.length];

    /** Game time is elapsed, plus the time since resumed_at while not paused. */
    private long    elapsed, resumed_at;
    private boolean paused;

    protected void startApp()
    {
        // Coming back from pauseApp: the game is where it was, paused.
        if (canvas != null)
            return;

        canvas = new MainCanvas();
        try {
            topbar        = Image.createImage("/topbar.png");
            pausebutton   = Image.createImage("/button_pause.png");
            kitchenbutton = Image.createImage("/button_kitchen.png");
            mapbutton     = Image.createImage("/button_map.png");
            wood          = Image.createImage("/wood.png");
            heart         = Image.createImage("/heart.png");
        } catch (Exception e) {}
        cartoon = new GameFont(Font.STYLE_BOLD, Font.SIZE_LARGE);
        komika  = new GameFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        brady   = new GameFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        prefs   = new Preferences();
        music   = new Music();

        loadAll();
        openMainMenu();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        if (kitchen != null)
            pause();
    }

    protected void destroyApp(boolean unconditional)
    {
        music.stopMusic();
    }

    // Screens

    /**
     * Shows the menu. A hospital screen that was open is ended, and its patients' ids are freed.
     */
    public void openMainMenu()
    {
        if (kitchen != null)
        {
            kitchen.destroy();
            Patient.recycleAll();
            kitchen = null;
            map     = null;
        }
        music.stopMusic();
        canvas.setScreen(new MenuView(this));
    }

    /**
     * Begins a new game on a new hospital screen.
     */
    public void openGame()
    {
        loadAll();
        kitchen = new KitchenView(this);
        canvas.setScreen(kitchen);
        if (prefs.getBoolean("music_on", true))
            music.playMusic("music");
    }

    public void openMap()
    {
        if (map == null)
            map = new MapView(this, kitchen);
        canvas.setScreen(map);
    }

    public void openKitchen()
    {
        canvas.setScreen(kitchen);
    }

    public void invalidate()
    {
        canvas.repaint();
    }

    public void postInvalidateDelayed(long ms)
    {
        canvas.repaintAfter(ms);
    }

    // The game

    /**
     * The start of a new game: level 1, the start money and rooms, nobody inside and the clock at
     * 0. The view fills the empty places with chairs.
     */
    public void loadAll()
    {
        level   = 1;
        points  = 0;
        money   = C2MValues.START_MONEY;
        victory = false;
        for (int i = 0; i < 5; i++)
        {
            capacity[i]     = C2MValues.START_CAPACITY[i];
            speed_stage[i]  = 0;
            stress_stage[i] = 0;
        }
        capacity[5] = C2MValues.LOBBY_SIZE[1];
        patients    = new Patient[6][5];

        orders.clear();
        for (int k = 0; k < delivery_state.length; k++)
        {
            delivery_state[k] = 0;
            delivery_order[k] = null;
        }
        last_arrival  = 0;
        last_call     = 0;
        speedup_time  = -C2MValues.SPEEDUP_COOLDOWN;
        calmdown_time = -C2MValues.CALMDOWN_COOLDOWN;

        elapsed    = 0;
        resumed_at = System.currentTimeMillis();
        paused     = false;
    }

    /**
     * Game time in ms since the game began; it stands still while paused.
     */
    public long getTime()
    {
        return paused ? elapsed : elapsed + System.currentTimeMillis() - resumed_at;
    }

    public void pause()
    {
        if (!paused)
        {
            elapsed = getTime();
            paused  = true;
        }
    }

    public void resume()
    {
        if (paused)
        {
            resumed_at = System.currentTimeMillis();
            paused     = false;
        }
    }

    public void togglePause()
    {
        if (paused)
            resume();
        else
            pause();
    }

    public boolean isPaused()
    {
        return paused;
    }

    public int getLevel()
    {
        return level;
    }

    public int getPoints()
    {
        return points;
    }

    public void addPoints(int n)
    {
        points += n;
    }

    public int getMoney()
    {
        return money;
    }

    public void addMoney(int n)
    {
        money += n;
    }

    public int getCapacity(int room)
    {
        return capacity[room];
    }

    public int getAppSlots(int room)
    {
        return capacity[room];
    }

    /**
     * The room's places. Those below its capacity hold a patient or the room's empty chair.
     */
    public Patient[] getPatients(int room)
    {
        return patients[room];
    }

    public int getProcedureTime(int room)
    {
        return C2MValues.PROCEDURE_TIME_BY_UPGRADE[speed_stage[room]];
    }

    public float getStressCap(int room)
    {
        return C2MValues.STRESS_HANDLING_BY_UPGRADE[stress_stage[room]];
    }

    /**
     * The room's speed stage, which picks its appliance image.
     */
    public int getAppUpgrade(int room)
    {
        return speed_stage[room];
    }

    /**
     * The stress of the room's patients over its stress cap; 1 and above is overstressed.
     */
    public float getStress(int room)
    {
        float sum = 0;
        for (int j = 0; j < capacity[room]; j++)
            if (patients[room][j] != null && !patients[room][j].isEmpty())
                sum += patients[room][j].getStress();
        return sum / getStressCap(room);
    }

    public void registerDimensions(float width, float height)
    {
        layout_width  = width;
        layout_height = height;
    }

    /**
     * The room's empty chair, on the row of the given patient.
     */
    private Patient chair(int room, Patient row)
    {
        return Patient.getEmpty(this, row.getY(0) / layout_height, layout_width, layout_height, room);
    }

    /**
     * A new patient takes the first free place in the lobby. Returns false when the lobby is full.
     */
    public boolean addPatient(boolean emergency)
    {
        for (int j = 0; j < capacity[5]; j++)
            if (patients[5][j].isEmpty())
            {
                patients[5][j] = Patient.create(this, patients[5][j].getY(0) / layout_height,
                        layout_width, layout_height, heart, emergency);
                return true;
            }
        return false;
    }

    /**
     * to_slot -1 takes the first free place of to_room, and nothing moves when there is none; a
     * given to_slot swaps the two places. Place 0 of a treatment room is where the procedure runs.
     */
    public void movePatient(int to_room, int to_slot, int from_room, int from_slot)
    {
        for (int j = 0; j < capacity[to_room] && to_slot == -1; j++)
            if (patients[to_room][j].isEmpty())
                to_slot = j;
        if (to_slot == -1)
            return;

        Patient moving = patients[from_room][from_slot];
        Patient other  = patients[to_room][to_slot];
        if (from_room < 5 && from_slot == 0)
            moving.stopProcedure();
        if (to_room < 5 && to_slot == 0)
            other.stopProcedure();

        place(to_room, to_slot, moving);
        place(from_room, from_slot, other);
    }

    private void place(int room, int slot, Patient p)
    {
        if (p.isEmpty())
            p = chair(room, p);
        else if (room < 5 && slot == 0)
            p.startProcedure(room);
        patients[room][slot] = p;
    }

    /**
     * Runs every frame: arrivals, cures, the queues, stress, the calls and the level.
     */
    public void refresh(long now)
    {
        if (level > 1 && now - last_arrival >= C2MValues.ARRIVAL_INTERVAL[level])
        {
            last_arrival = now;
            addPatient(false);
        }

        for (int room = 0; room < 5; room++)
        {
            Patient p = capacity[room] > 0 ? patients[room][0] : null;
            if (p != null && !p.isEmpty() && p.getProgress(now) >= 1)
            {
                boolean done = p.cure();
                p.finishProcedure(now);
                kitchen.notifyCured(room, now, done);
                if (done)
                    patients[room][0] = chair(room, p);
                else
                    kitchen.getAppliance(room).showExclamation();
            }
        }

        // Places move up to fill a gap; whoever reaches place 0 of a treatment room starts.
        for (int room = 0; room < 6; room++)
        {
            int free = 0;
            for (int j = 0; j < capacity[room]; j++)
            {
                Patient p = patients[room][j];
                if (p == null || p.isEmpty())
                    continue;
                if (j != free)
                {
                    patients[room][j] = chair(room, p);
                    place(room, free, p);
                }
                free++;
            }
        }

        for (int room = 0; room < 5; room++)
        {
            if (capacity[room] == 0)
                continue;
            boolean over = getStress(room) >= 1;
            if (patients[room][0].getProgress(now) >= 0)
                patients[room][0].setOverstress(over);
            kitchen.getAppliance(room).showWarning(over);
        }

        refreshCalls(now);

        if (points >= C2MValues.LEVEL_POINTS[level])
        {
            if (level < C2MValues.LAST_LEVEL)
            {
                level++;
                capacity[5] = C2MValues.LOBBY_SIZE[level];
                openKitchen();
                kitchen.onLevelUp();
            }
            else if (!victory)
            {
                victory = true;
                openKitchen();
                kitchen.onVictory();
            }
        }
    }

    // Upgrades and specials

    /**
     * kind 0 capacity, 1 speed, 2 stress handling. Returns -1 when maxed, not reached by the
     * level, or the room is not built (kinds 1 and 2); 0 when only money is short; 1 when it can
     * be bought.
     */
    public int upgradeAvailable(int room, int kind)
    {
        int cost, need;
        if (kind == 0)
        {
            if (capacity[room] >= 5)
                return -1;
            cost = C2MValues.CAPACITY_UPGRADE_COST[room][capacity[room]];
            need = C2MValues.CAPACITY_UPGRADE_LEVEL[room][capacity[room]];
        }
        else if (capacity[room] == 0)
            return -1;
        else if (kind == 1)
        {
            if (speed_stage[room] >= C2MValues.PROCEDURE_TIME_BY_UPGRADE.length - 1)
                return -1;
            cost = C2MValues.PROCEDURE_TIME_UPGRADE_COST[room][speed_stage[room]];
            need = C2MValues.PROCEDURE_TIME_UPGRADE_LEVEL[room][speed_stage[room]];
        }
        else
        {
            if (stress_stage[room] >= C2MValues.STRESS_HANDLING_BY_UPGRADE.length - 1)
                return -1;
            cost = C2MValues.STRESS_HANDLING_UPGRADE_COST[room][stress_stage[room]];
            need = C2MValues.STRESS_HANDLING_UPGRADE_LEVEL[room][stress_stage[room]];
        }

        if (level < need)
            return -1;
        return money < cost ? 0 : 1;
    }

    /**
     * Pays for the upgrade and applies it; capacity 0 to 1 builds the room.
     */
    public void upgradeAppliance(int room, int kind)
    {
        if (upgradeAvailable(room, kind) != 1)
            return;

        boolean built = capacity[room] > 0;
        if (kind == 0)
            money -= C2MValues.CAPACITY_UPGRADE_COST[room][capacity[room]++];
        else if (kind == 1)
            money -= C2MValues.PROCEDURE_TIME_UPGRADE_COST[room][speed_stage[room]++];
        else
            money -= C2MValues.STRESS_HANDLING_UPGRADE_COST[room][stress_stage[room]++];

        kitchen.onUpgrade();
        if (built)
            kitchen.updateAppImage(room);
    }

    public boolean hasSpeedUp(long now)
    {
        return level >= C2MValues.SPEEDUP_LEVEL && now - speedup_time >= C2MValues.SPEEDUP_COOLDOWN;
    }

    public boolean hasCalmDown(long now)
    {
        return level >= C2MValues.CALMDOWN_LEVEL && now - calmdown_time >= C2MValues.CALMDOWN_COOLDOWN;
    }

    /**
     * Speeds up every patient in the treatment rooms.
     */
    public void speedUp(long time)
    {
        speedup_time = time;
        for (int room = 0; room < 5; room++)
            for (int j = 0; j < capacity[room]; j++)
                if (!patients[room][j].isEmpty())
                    patients[room][j].speedUp(true, time);
    }

    /**
     * Calms every patient, in the rooms and the lobby.
     */
    public void calmDown(long time)
    {
        calmdown_time = time;
        for (int room = 0; room < 6; room++)
            for (int j = 0; j < capacity[room]; j++)
                if (!patients[room][j].isEmpty())
                    patients[room][j].calmDown();
    }

    // The map

    public List getOrders()
    {
        return orders;
    }

    public int getDeliverers()
    {
        return C2MValues.AMBULANCES[level];
    }

    /**
     * 0 idle; 1 at the call, waiting for the player; 2 back with the patient, waiting; 3 driving
     * out; 4 driving back.
     */
    public int getDeliveryState(int k)
    {
        return delivery_state[k];
    }

    /**
     * How far ambulance k has come on its drive, from 0 to 1.
     */
    public float getDeliveryProgress(int k, long now)
    {
        return Math.min(1f, (float) (now - delivery_time[k]) / C2MValues.TRAVEL_TIME[level]);
    }

    private void refreshCalls(long now)
    {
        if (C2MValues.EMERGENCY_INTERVAL[level] > 0 && now - last_call >= C2MValues.EMERGENCY_INTERVAL[level])
        {
            last_call = now;
            if (orders.size() < C2MValues.MAX_CALLS)
            {
                AnimatedOrder ao = new AnimatedOrder(orders.size(), layout_width, layout_height, now);
                kitchen.registerOrder(ao);
                orders.add(ao);
            }
        }

        for (int k = 0; k < getDeliverers(); k++)
            if (delivery_state[k] >= 3 && now - delivery_time[k] >= C2MValues.TRAVEL_TIME[level])
            {
                delivery_state[k] = delivery_state[k] == 3 ? 1 : 2;
                delivery_time[k]  = now;
            }
    }

    /**
     * Sends an idle ambulance to an untaken call. Returns false when none is idle.
     */
    public boolean dispatch(AnimatedOrder ao, long now)
    {
        for (int k = 0; k < getDeliverers() && !ao.isTaken(); k++)
            if (delivery_state[k] == 0)
            {
                delivery_state[k] = 3;
                delivery_time[k]  = now;
                delivery_order[k] = ao;
                ao.take();
                return true;
            }
        return false;
    }

    /**
     * The player touched ambulance k: at the call it drives back; back at the hospital it admits
     * its emergency patient if the lobby has a place, and its call leaves the map.
     */
    public void advanceDelivery(int k, long now)
    {
        if (delivery_state[k] == 1)
        {
            delivery_state[k] = 4;
            delivery_time[k]  = now;
        }
        else if (delivery_state[k] == 2 && addPatient(true))
        {
            delivery_order[k].animateOut(now);
            delivery_order[k] = null;
            delivery_state[k] = 0;
        }
    }

    // Services

    /**
     * Hands the message id to the hospital screen.
     */
    public void checkMessage(int id)
    {
        kitchen.checkMessage(id);
    }

    public MainCanvas getCanvas()
    {
        return canvas;
    }

    public GameFont getCartoon()
    {
        return cartoon;
    }

    public GameFont getKomika()
    {
        return komika;
    }

    public GameFont getBrady()
    {
        return brady;
    }

    public Preferences getSharedPref()
    {
        return prefs;
    }

    public Preferences getPrefEditor()
    {
        return prefs;
    }

    public Music getMusic()
    {
        return music;
    }

    public Image getHeart()
    {
        return heart;
    }

    public void playSound(String name)
    {
        if (prefs.getBoolean("sound_on", true))
            music.playSound(name);
    }

    public int getLanguage()
    {
        return 0;
    }

    public String getLanguageCode()
    {
        return "";
    }
}
