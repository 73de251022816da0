/*
 * Holds one patient in the hospital game, or an empty chair when built by the one-image
 * constructor. create reserves a free pid, and the constructor draws a random list of ailments,
 * each coded as room times five plus item, plus a stress window from start_time to end_time. A
 * caller runs startProcedure, polls getProgress, then calls cure before finishProcedure; cure
 * frees the pid once every ailment is cured. renderInPlace stores the room and slot that draw
 * later uses to choose the chair, the procedure-slot base, the stress bar and the ailment icon.
 * The static active and saved_empty arrays are shared by all instances.
 */
package com.calnozo.hospital.animated;

import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.main.MainActivity;
import com.calnozo.hospital.utils.GraphicsContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Patient extends AnimatedElement {

    /**
     * Indexed by pid 0-29. create marks a pid taken and cure frees it once every ailment is cured
     * (recycleAll frees them all when a game ends), so two live patients never share a pid.
     */
    private static boolean[]      active  = new boolean[30];
    /**
     * One cached empty-chair Patient per room index 0-5, filled lazily by getEmpty and cleared by
     * recycleAll.
     */
    private static Patient[]      saved_empty = new Patient[6];

    private boolean                isempty = false;
    private MainActivity           activity;
    /**
     * Stress window: getStress is the share of this span that has passed, so moving both ends
     * later lowers stress.
     */
    private long                   start_time, end_time;
    /**
     * Each entry is room * 5 + item, so ailments[i] / 5 is the room; for example 11 is room 2,
     * item 1. cured runs in parallel by index.
     */
    private int[]                  ailments;
    private boolean[]              cured;
    /**
     * Index into ailments of the running procedure, not an ailment code; -1 when none runs.
     */
    private int                    procedure = -1;
    private long                   procedure_start = 0L, procedure_end = 0L;
    /**
     * state is the stress state (0-2) whose image is loaded, so draw changes the image only when
     * the state changes.
     */
    private int                    state, pid;
    private String                 angry, pain, happy;
    private Image                  picon;
    /**
     * draw_room and draw_place are set by renderInPlace and read by draw; set_ailment is the
     * ailments index whose icon is held in picon.
     */
    private int                    draw_room = 0, draw_place = 0, set_ailment = -1;
    private boolean                overstressed = false;
    private Image                  eroom_base;
    /**
     * Room whose procedure-slot base is loaded in eroom_base; -1 until draw first loads one.
     */
    private int                    eroom = -1;
    private Image                  heart;
    /**
     * Start of the heart animation in drawTime; the start value keeps that animation hidden for
     * any time from -8500 on.
     */
    private long                   cure_time = -10000L;

    private long                   speeduptime;
    private boolean                speedup = false;


    private static float makeRandom(int limit)
    {
        // Uses the clock as a random source, giving a value in [0, 1); with limit 531 and a clock
        // ending in 265 it gives about 0.499. Calls within the same millisecond return the same
        // value.
        return (float) (System.currentTimeMillis() % limit) / (float) limit;
    }

    public void recycle()
    {
        super.recycle();

        picon = null;
        eroom_base = null;
    }

    /**
     * After this, getEmpty builds the chair images again on the next request, and every pid is
     * free again for a new game.
     */
    public static void recycleAll()
    {
        for (int i = 0; i < saved_empty.length; i++)
            saved_empty[i] = null;
        for (int i = 0; i < active.length; i++)
            active[i] = false;
    }

    /**
     * Builds an empty chair: only isempty is set, so the ailment and stress fields stay unset and
     * are never read for it.
     */
    private Patient(MainActivity activity, String bmpname, float scale,
            float y, float parent_width, float parent_height) {

        super(activity, bmpname, scale, y, parent_width, parent_height);
        this.activity = activity;
        isempty       = true;
    }

    private Patient(MainActivity activity, String happy,
            String pain, String angry, int pid, float scale, float y,
            float parent_width, float parent_height, Image heart, boolean emergency) {

        super(activity, happy, scale, y, parent_width, parent_height);
        this.activity = activity;
        this.happy    = happy; this.pain = pain; this.angry = angry;
        this.pid      = pid; this.heart = heart;

        int steps, previous_room;
        start_time    = this.activity.getTime();
        // Count is MIN plus a random share of (MAX - MIN + 1); with MIN 1, MAX 3 and a random
        // value of 0.5 that is 1 + (int)1.5 = 2 ailments.
        ailments      = new int[C2MValues.MIN_PROCEDURES_PER_LEVEL[this.activity.getLevel()] + (int)(makeRandom(531) * (C2MValues.MAX_PROCEDURES_PER_LEVEL[this.activity.getLevel()] - C2MValues.MIN_PROCEDURES_PER_LEVEL[this.activity.getLevel()] + 1))];
        cured         = new boolean[ailments.length];

        for (int i = 0; i < ailments.length; i++)
        {
            boolean exists;
            do {
                // Room of the ailment before, so that two ailments in a row never share a room; -1
                // for the first lets any room win.
                previous_room = (i == 0 ? -1 : ailments[i - 1] / 5);
                exists = false;
                
                // walk the available procedures a random number of steps, skipping the previous ailment's room
                steps = (int)(makeRandom(321) * 50) + 1;
                // Each pass over all rooms counts one step per item offered at this level in a
                // room with capacity; when the count hits zero on the previous room, 1-25 more
                // steps are added and the walk goes on.
                while (steps > 0)
                {
                    for (int k = 0; k < 5; k++)
                    {
                        for (int j = 0; j < C2MValues.ITEMS_PER_LEVEL[this.activity.getLevel()][k]
                                && this.activity.getCapacity(k) > 0; j++)
                        {
                            steps--;
                            if (steps == 0) {
                                if (k != previous_room) {
                                    ailments[i] = (k * 5) + j;
                                    // Leaves the item loop; the check below then leaves the room
                                    // loop, and steps at zero ends the while.
                                    break;
                                }
                                steps += (int)(makeRandom(839) * 25) + 1;
                            }
                        }
                        if (steps == 0)
                            break;
                    }
                }
                
                // Redraws the whole walk if the code picked equals an earlier ailment, so a
                // patient never holds the same ailment twice.
                for (int k = 0; k < i; k++)
                {
                    if (ailments[k] == ailments[i])
                        exists = true;
                }
            }
            while (exists);

            cured[i] = false;
        }
        
        // Level 1 replaces the random list with fixed ones: a single ailment 1 (room 0, item 1)
        // while the first lobby chair is empty, else 0 and 11 (room 0, then room 2).
        if (this.activity.getLevel() == 1)
        {
            if (this.activity.getPatients(5)[0].isEmpty()) {
                ailments = new int[] {1};
                cured = new boolean[] {false};
            } else {
                ailments = new int[] {0, 11};
                cured = new boolean[] {false, false};
            }
        }
        
        // End time is the sum of one PER_PROCEDURE_TTL per ailment and a base TTL, all in seconds
        // turned into ms.
        end_time      = start_time + ailments.length * C2MValues.PER_PROCEDURE_TTL[this.activity.getLevel()]  * 1000;
        if (emergency) {
            // An emergency moves start_time back by the gap between the two base TTLs and gets
            // only the shorter base, so it starts with stress already above zero and has less time
            // left.
            start_time -= (long)((C2MValues.BASE_TTL[this.activity.getLevel()] - C2MValues.EMERGENCY_BASE_TTL[this.activity.getLevel()]) * 1000);
            end_time   += (long)(C2MValues.EMERGENCY_BASE_TTL[this.activity.getLevel()] * 1000);
        } else
            end_time   += (long)(C2MValues.BASE_TTL[this.activity.getLevel()] * 1000);
        state         = 0;
    }

    /**
     * Picks a random pid not in active and loads its happy, pain and angry images; below 5 points
     * only pids 15-29 are drawn. The loop repeats until it finds a free pid.
     */
    public static Patient create(MainActivity activity, float y,
            float parent_width, float parent_height, Image heart, boolean emergency)
    {
        int loadpid;

        do {
            if (activity.getPoints() < 5)
                loadpid = 15 + (int) (makeRandom(109) * 15);
            else
                loadpid = (int) (makeRandom(227) * 30);
        }
        while (active[loadpid]);

        active[loadpid] = true;

        String loadstring;
        // pids 0-14 map to female1-female15 and 15-29 to male1-male15; for example pid 17 gives
        // "male3".
        if (loadpid < 15)
            loadstring = "female" + (loadpid + 1);
        else
            loadstring = "male" + (loadpid - 14);

        activity.playSound("new_patient");
        return new Patient(activity, loadstring + "_happy", loadstring + "_pain",
                loadstring + "_angry", loadpid, 0.10f, y, parent_width, parent_height, heart, emergency);
    }
    
    /**
     * Returns the cached chair for a room index 0-5, building it on first use; if loading throws,
     * the slot stays null and null is returned.
     */
    public static Patient getEmpty(MainActivity activity, float y, float parent_width, float parent_height, int speciality)
    {
        if (saved_empty[speciality] == null) {
            try {
                switch(speciality)
                {
                case 0:
                    saved_empty[speciality] = new Patient(activity, "slotchair_generalroom", 0.10f, y, parent_width, parent_height);
                    break;
                case 1:
                    saved_empty[speciality] = new Patient(activity, "slotchair_xrayroom", 0.10f, y, parent_width, parent_height);
                    break;
                case 2:
                    saved_empty[speciality] = new Patient(activity, "slotchair_pharmacy", 0.10f, y, parent_width, parent_height);
                    break;
                case 3:
                    saved_empty[speciality] = new Patient(activity, "slotchair_operatingroom", 0.10f, y, parent_width, parent_height);
                    break;
                case 4:
                    saved_empty[speciality] = new Patient(activity, "slotchair_cafeteria", 0.10f, y, parent_width, parent_height);
                    break;
                case 5:
                    saved_empty[speciality] = new Patient(activity, "slotchair_lobby", 0.10f, y, parent_width, parent_height);
                    break;
                }
            } catch (Exception e) {}
        }
        
        return saved_empty[speciality];
    }

    public void startProcedure(int speciality)
    {
        // Picks the first uncured ailment for this room; on -1 no timing is set and getProgress
        // reports no procedure.
        procedure = getAilmentForRoom(speciality);
        overstressed = false;

        if (procedure != -1) {
            procedure_start = activity.getTime();
            // Under speed-up the procedure takes half the room's procedure time.
            if (speedup)
                procedure_end = procedure_start + activity.getProcedureTime(speciality) / 2;
            else 
                procedure_end = procedure_start + activity.getProcedureTime(speciality);
        }
    }

    public void stopProcedure()
    {
        procedure = -1;
    }
    
    /**
     * Ends the procedure and starts the heart animation in drawTime at the given time.
     */
    public void finishProcedure(long time)
    {
        procedure = -1;
        cure_time = time;
    }

    public float getProgress(long time)
    {
        // Speed-up lapses on its own 15 s after the last speedUp call, restoring the full
        // duration.
        if (speedup && (time - speeduptime) > 15000)
            speedUp(false, 0);
        
        if (procedure == -1) {
            // -2 means a procedure ran earlier but none runs now; -1 means none has been started
            // yet.
            if (procedure_start != 0)
                return -2.0f;
            else
                return -1.0f;
        }

        // Fraction of the procedure done; it goes past 1 once procedure_end has passed.
        return (float)(time - procedure_start) / (float)(procedure_end - procedure_start);
    }

    public void setOverstress(boolean activate)
    {
        // Turning it on doubles the span around now while keeping the progress fraction: start 0,
        // end 1000 and now 400 give start -400 and end 1600, still 0.4 done, with 1200 ms left in
        // place of 600.
        if (activate && !overstressed)
        {
            overstressed = true;
            procedure_start = (long)(procedure_start - (activity.getTime() - procedure_start) * 1.0f);
            procedure_end   = (long)(procedure_end + (procedure_end - activity.getTime())     * 1.0f);
        }
        else if (!activate && overstressed)
        {
            overstressed = false;
            procedure_start = (long)(procedure_start - (activity.getTime() - procedure_start) * -0.5f);
            procedure_end   = (long)(procedure_end + (procedure_end - activity.getTime())     * -0.5f);
        }
    }
    
    public float getStress()
    {
        // 0 at start_time and 1 at end_time; it can go below 0 after a calm-down or above 1 after
        // end_time.
        return (float)(activity.getTime() - start_time) / (float)(end_time - start_time);
    }

    public int[] getAilments()
    {
        return ailments;
    }

    public int getAilmentForRoom(int speciality)
    {
        // Returns the index of the first uncured ailment whose room matches, or -1.
        for (int i = 0; i < ailments.length; i++)
            if (!cured[i] && ailments[i] / 5 == speciality)
                return i;
        
        return -1;
    }

    public boolean isCured(int ailment)
    {
        return cured[ailment];
    }

    public void speedUp(boolean activate, long time)
    {
        // Always stores the time, even when nothing toggles, so getProgress times the 15 s lapse
        // from the latest call.
        speeduptime = time;
        if (activate && !speedup)
        {
            speedup = true;
            // Halving keeps the progress fraction: start 0, end 1000 and now 400 give start 200
            // and end 700, still 0.4 done, with 300 ms left.
            procedure_start = (long)(procedure_start - (activity.getTime() - procedure_start) * -0.5f);
            procedure_end   = (long)(procedure_end + (procedure_end - activity.getTime())     * -0.5f);
        }
        else if (!activate && speedup)
        {
            speedup = false;
            // Doubling undoes the halving, as in setOverstress.
            procedure_start = (long)(procedure_start - (activity.getTime() - procedure_start) * 1.0f);
            procedure_end   = (long)(procedure_end + (procedure_end - activity.getTime())     * 1.0f);
        }
    }
    
    public void calmDown()
    {
        // Moves the window 15 s later; if that puts start_time past now, both ends come back by
        // the excess, so stress bottoms out at 0 and the span stays the same.
        end_time += 15000L;
        start_time += 15000L;
        if (start_time > activity.getTime())
        {
            end_time -= start_time - activity.getTime();
            start_time = activity.getTime();
        }
    }
    
    public boolean cure()
    {
        // Reads the running procedure index, so it must be called before finishProcedure or
        // stopProcedure set it to -1; cured[-1] would throw ArrayIndexOutOfBoundsException. An
        // ailment that is already cured yields false with no reward.
        if (cured[procedure])
            return false;

        // Each cure grants 10 s of relief, clamped like calmDown so stress does not go below 0.
        start_time += 10000L;
        end_time   += 10000L;
        if (start_time > activity.getTime())
        {
            long excess = start_time - activity.getTime();
            start_time -= excess;
            end_time   -= excess;
        }

        boolean done = true;
        for (int i = 0; i < ailments.length; i++)
        {
            if (i == procedure) {
                cured[i] = true;
            }
            if (!cured[i])
                done = false;
        }
        
        if (done) {
            // Frees the pid for create; the female or male sound follows the same pid split as
            // create.
            active[pid] = false;
            if (pid < 15) {
                if (makeRandom(97) > 0.5)
                    activity.playSound("female_patient_complete1");
                else
                    activity.playSound("female_patient_complete2");
            }
            else {
                if (makeRandom(97) > 0.5)
                    activity.playSound("male_patient_complete1");
                else
                    activity.playSound("male_patient_complete2");
            }

            // A finished patient pays 10 per ailment and 2 points; a single step pays 1 point.
            activity.addMoney(ailments.length * 10);
            activity.addPoints(2);
        } else {
            activity.playSound("procedure_complete");
            activity.addPoints(1);
        }
        
        return done;
    }

    public Image getBMP()
    {
        return bmp;
    }

    public boolean isEmpty()
    {
        return isempty;
    }

    public int getStressState()
    {
        float stress = getStress();

        // Above 0.7 is angry (2), above 0.4 is in pain (1), anything else is happy (0).
        if (stress > 0.7f)
            return 2;
        else if (stress > 0.4f)
            return 1;

        return 0;
    }

    public int getStressColor()
    {
        switch (getStressState())
        {
        case 1:
            // Yellow for pain, red for angry, green otherwise.
            return 0xFFCCCC00;
        case 2:
            return 0xFFCC0000;
        }

        return 0xFF00AA00;
    }

    public void renderInPlace(GraphicsContainer g, long time,
            int slot, int room)
    {
        draw_room = room;
        draw_place = slot;
        // Slots sit a fifth of the width apart from 0.1, so slot 2 is at 0.5.
        setX(0.1f + (float)slot / 5.0f);

        // A patient in the lobby or in a waiting slot is drawn over that room's empty chair, which
        // is rendered first.
        if (!isempty && (draw_room == 5 || draw_place > 0))
            getEmpty(activity, y, parent_width, parent_height, room).renderInPlace(g, time, slot, room);

        super.render(g, time);
    }

    public void draw(GraphicsContainer g)
    {
        if (!isempty) {
            // Swaps the image only when the stress state changes, so images are not reloaded every
            // frame.
            switch (getStressState())
            {
            case 0:
                if (state != 0) {
                    state = 0;
                    super.setPNG(happy);
                }
                break;
            case 1:
                if (state != 1) {
                    state = 1;
                    super.setPNG(pain);
                }
                break;
            case 2:
                if (state != 2) {
                    state = 2;
                    super.setPNG(angry);
                }
                break;
            }
        }

        // Slot 0 of a treatment room shows the procedure-slot base under the patient; an empty
        // chair there shows only the base.
        if (draw_room < 5 && draw_place == 0) {
            if (eroom != draw_room) {
                // Drops the old base before loading the new one; room 0 and any other unmatched
                // room use the general-room image.
                if (eroom >= 0)
                    eroom_base = null;
                
                eroom = draw_room;
                try {
                    switch(eroom)
                    {
                    case 1:
                        eroom_base = Image.createImage("/procedure_slot_xrayroom.png");
                        break;
                    case 3:
                        eroom_base = Image.createImage("/procedure_slot_operatingroom.png");
                        break;
                    case 2:
                        eroom_base = Image.createImage("/procedure_slot_pharmacy.png");
                        break;
                    case 4:
                        eroom_base = Image.createImage("/procedure_slot_cafeteria.png");
                        break;
                    default:
                        eroom_base = Image.createImage("/procedure_slot_generalroom.png");
                        break;
                    }
                } catch (Exception e) {}
            }

            g.drawImage(eroom_base,
                    -eroom_base.getWidth() / 2,
                    -eroom_base.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);

            if (!isempty)
                super.draw(g);
        } else {
            super.draw(g);
        }
        
        // Black bar 1.8 image widths wide, with a colored fill sized by stress; the fill grows
        // past the bar once stress goes above 1.
        if (getStress() > 0 && !isempty)
        {
            g.setColor(0xFF000000);
            g.fillRect(-bmp.getWidth() * 9 / 10, bmp.getHeight() * 6 / 10,
                       bmp.getWidth() * 18 / 10, bmp.getHeight() * 2 / 10);
            g.setColor(getStressColor());
            g.fillRect(-bmp.getWidth() * 9 / 10, bmp.getHeight() * 6 / 10,
                       (int)(bmp.getWidth() * 18 / 10 * getStress()), bmp.getHeight() * 2 / 10);
        }

        // The lobby shows no ailment icon.
        if (draw_room != 5 && !isempty)
        {
            int ailment = getAilmentForRoom(draw_room);
    
            if (ailment != -1)
            {
                // Reloads the icon only when the ailment index changes; the icon name comes from
                // the room's item list at the ailment code modulo its length.
                if (set_ailment != ailment) {
                    
                    try {
                        picon = Image.createImage("/" + MainActivity.appitems[draw_room]
                                              [ailments[ailment] % MainActivity.appitems[draw_room].length] + ".png");
                    } catch (Exception e) {}
                    set_ailment = ailment;
                }
                
                g.drawImage(picon,
                        -bmp.getWidth(),
                        -bmp.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
    
                // Progress bar over the bottom tenth of the icon, inset by 3/61 of its width and
                // filled up to 55/61 of that width.
                if (procedure != -1) {
                    g.setColor(0xFF000000);
                    g.fillRect(-bmp.getWidth() + picon.getWidth() * 3 / 61,
                            -bmp.getHeight() + picon.getHeight() * 9 / 10,
                            picon.getWidth() * 55 / 61,
                            picon.getHeight() / 10 + 1);
                    g.setColor(0xFFFFFFFF);
                    g.fillRect(-bmp.getWidth() + picon.getWidth() * 3 / 61,
                            -bmp.getHeight() + picon.getHeight() * 9 / 10,
                            (int)(picon.getWidth() * (55.0f * getProgress(activity.getTime())) / 61),
                            picon.getHeight() / 10 + 1);
                }
            }
        }
    }

    protected void drawTime(GraphicsContainer g, long time)
    {
        super.drawTime(g, time);

        // For 1.5 s after a cure, two hearts rise from the patient, the second at a faster rate
        // (divided by 400, not 500) and starting 60 ms ahead.
        if (time < cure_time + 1500)
        {
            g.drawImage(heart,
                        0,
                        (int)(-bmp.getWidth() * 2 * (time - cure_time) / 500),
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(heart,
                        -bmp.getWidth(),
                        (int)(-bmp.getWidth() * 2 * (time - cure_time + 60) / 400),
                        Graphics.TOP | Graphics.LEFT);
        }
    }
}
