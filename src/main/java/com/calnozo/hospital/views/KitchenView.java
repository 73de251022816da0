package com.calnozo.hospital.views;

import com.calnozo.hospital.animated.AnimatedElement;
import com.calnozo.hospital.animated.AnimatedOrder;
import com.calnozo.hospital.animated.Appliance;
import com.calnozo.hospital.animated.OrderItem;
import com.calnozo.hospital.animated.Patient;
import com.calnozo.hospital.animated.StatusBar;
import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.main.MainActivity;
import com.calnozo.hospital.utils.GraphicsContainer;
import com.calnozo.hospital.utils.List;
import com.calnozo.hospital.utils.MotionEvent;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All layout works in a logical space whose width is the background image's pixel width and whose
 * height is the canvas height divided by scale = canvas width / background width. For example, a
 * 1000-pixel-wide background on a 500x800 canvas gives scale 0.5, a logical height of 1600 and
 * ratio width/height 0.625. Element positions are then passed as fractions of that width and
 * height.
 */
public class KitchenView {
   
   /**
    * Number of wrapped dialog lines shown at once. onDraw draws dialog_lines[dialog_index] and the
    * line after it. Each release of the dialog button advances dialog_index by this amount, and
    * loadDialog uses it to choose between the "next" and "ok" button images.
    */
   public static final int LINES_PER_DIALOG = 2;
   
   private MainActivity activity;
   
	//Animated elements
	private AnimatedElement scene, twood, bwood, map;
	private AnimatedElement kitchen;
	/**
	 * An appliance stays null when activity.getAppSlots for its index is 0. Navigation and drawing
	 * code therefore test for null, or check capacity, before using one.
	 */
	private Appliance oven1, oven2, salad, drink, dessert;
	private AnimatedElement appboard, appnext, appprev, ordercanv, orderok;
	/**
	 * Holds one OrderItem per ailment of the selected patient, in ailment order, so item i lines
	 * up with isCured(i) in onDraw. loadOrder fills it and unloadOrder clears it.
	 */
	private List orderitems;
	
	private Image background;
	private Image note;
	
	private boolean loaded = false;
	/**
	 * Starts true, and only loadApp and unloadApp flip it. onDraw uses it to choose a 100 ms
	 * redraw delay instead of 1000 ms. destroy uses it first in its chain of unload calls.
	 */
	private boolean apploaded = true;
	private boolean orderloaded = false, upgradeloaded = false;
	/**
	 * aelist is the base layer (scene, wood strips, top bar, buttons). appliances is drawn and
	 * hit-tested next. menus holds the patient card and its send button. overmenu holds modal
	 * panels, which onDraw draws after everything else.
	 */
	private List aelist, appliances, menus, overmenu;
	private StatusBar topbar;
	private AnimatedElement pause;
	
	/**
	 * Set on PRESS to record what the touch started on. A DRAG that leaves the target resets it to
	 * NONE, and every RELEASE resets it after acting, so each action needs a PRESS and a RELEASE
	 * on the same target.
	 */
	private int select_option = MenuOption.NONE;
	private AnimatedOrder select_order = null, on_order = null;
	private Appliance select_appliance = null;
	private int select_menu = -1, select_slot = -1, on_slot = -1;
	/**
	 * Time of the previous onDraw. Elements built outside onDraw use it as their start time, and
	 * onDraw subtracts it from the current time to shorten the next redraw delay.
	 */
	private long last_time;
	private int pageoffset = 0;
	private float clickx = -1;
	
	private List deliveries;
	private boolean deliveryloaded = false;
	private AnimatedElement deliverycanv, deliveryno;
	private int select_delivery = -1;
	private Image exclamation, warning;
	
	private AnimatedElement upcanv, upback;
	private boolean dialogloaded = false;
	private String[] dialog_lines;
	private int dialog_index;
	private String dialog_res;
	private AnimatedElement dialog_box, dialog_img, dialog_btn;
	private boolean options_loaded = false;
	private AnimatedElement optioncanv, quit, music, sound, back;
	private boolean leveluploaded = false;
	private AnimatedElement leveluppanel, levelupowner, levelupstar, levelupok;
	private boolean isvictory = false;
	
	private AnimatedElement post_dialog_target = null;
	
	/**
	 * upupgrade is allocated only by loadUpgrade (three price tags) and set back to null by
	 * unloadUpgrade, so it must only be read while upgradeloaded is true. upimg holds one bubble
	 * per appliance index. For an unbuilt room the bubble is an "add_room_canvas" element; for a
	 * built one it is dots[5] placed over the appliance.
	 */
	private AnimatedElement[] upupgrade, upimg = new AnimatedElement[5];
	/**
	 * patient_select is the slot, in the selected room's patient array, that the open card shows.
	 * patient_move is a second slot tapped for a swap. patient_room is the target of a pending
	 * move: 5 for the send button, an appliance index, or the bubble index for APP_PLUS. -1 means
	 * unset.
	 */
	private int patient_select = -1, patient_move = -1, patient_room = -1;
	private Image[] infos, dots;
	/**
	 * Time each room last finished a cure, set by notifyCured. onDraw shows floating hearts while
	 * now - finish_times[i] < 1500. The start value of -10000 keeps the hearts hidden from time 0,
	 * because 0 - (-10000) = 10000 is already past 1500.
	 */
	private long[] finish_times = {-10000,-10000,-10000,-10000,-10000};
	private int upgrade_over = -1;
	private AnimatedElement speedup, calmdown;
	/**
	 * Bubble state per appliance index. -1 hides the bubble. 1 shows it, makes it tappable and
	 * gives the add-room price tag its normal image. Other non-negative values show it only while
	 * the room has no capacity, with the grey price tag.
	 */
	private int[] isupgrade = {-1,-1,-1,-1,-1};
	private Image roomtag, graytag;
	
	/**
	 * dialog_seq counts the tutorial messages still to chain after the current one. last_dialog is
	 * the shown message's id with 100 added. unloadDialog uses it to index
	 * C2MValues.TUTORIAL_SPEAKER and TUTORIAL_DIALOG, and onDraw uses it to redraw certain
	 * elements above the scene for certain ids.
	 */
	private int dialog_seq = 0, last_dialog = 0;
	/**
	 * Frame time of the last onLevelUp. onDraw waits 1000 ms after it before triggering level
	 * hints and 3000 ms before drawing the speedup and calmdown buttons.
	 */
	private long lvl_up_time = 0;
	
	/**
	 * Loads only the images. Every positioned element waits for loadResources on the first onDraw,
	 * because those elements need the canvas size that onDraw computes.
	 */
	public KitchenView(MainActivity act) {
	   this.activity = act;
	   this.aelist = new List();
	   this.appliances = new List();
	   this.menus = new List();
	   this.overmenu = new List();
	   this.orderitems = new List();
	   
		try {
		   background = Image.createImage("/background.png");
			note = Image.createImage("/patientcard_android.png");
			exclamation = Image.createImage("/patient_checkmark.png");
			warning = Image.createImage("/big_exclamation.png");
			
			// Room info icons indexed by room 0–5, matching getAppCode. The onDraw info loop draws
			// infos[i] centered under each room's appliance, or mid-screen for room 5.
			infos = new Image[] {
			   Image.createImage("/roominfo_generalroom.png"),
			   Image.createImage("/roominfo_xray.png"),
			   Image.createImage("/roomminfo_pharmacy.png"),
			   Image.createImage("/roominfo_operating.png"),
			   Image.createImage("/roominfo_cafeteria.png"),
			   Image.createImage("/roominfo_lobby.png")
			};
			// dots[0] to dots[3] are the patient-slot markers chosen in onDraw: empty, occupied,
			// in progress (slot 0 only) and complete (progress -2). dots[4] is the stress-bar
			// background. dots[5] is the upgrade button image used for bubbles over built
			// appliances.
			dots = new Image[] {
			   Image.createImage("/roomslots_empty.png"),
			   Image.createImage("/roomslots_full.png"),
			   Image.createImage("/roomslots_inprogress.png"),
			   Image.createImage("/roomslots_complete.png"),
			   Image.createImage("/stressbar_empty.png"),
			   Image.createImage("/button_upgrade.png")
			};
			
			roomtag = Image.createImage("/upgrade_pricetag.png");
			graytag = Image.createImage("/upgrade_pricetag_unavailable.png");
			
		} catch(Exception e) {}
		
		// Sets a base time so the first frame's redraw-delay calculation, now - last_time, has a
		// starting point.
		this.last_time = activity.getTime();
	}
	
	/**
	 * Drops references to images and panel elements so they can be collected, then unloads open
	 * overlays. The first three unload calls form an else-if chain, so only the first one whose
	 * flag is set runs. The dialog, options and level-up overlays are each checked on their own.
	 * System.gc only requests a collection.
	 */
	public void destroy() {
	   background = null;
      note = null;
      exclamation = null;
      warning = null;
      appnext = null;
      appprev = null;
      roomtag = null;
      graytag = null;
      
      speedup = null;
      calmdown = null;
      
      if (upupgrade != null) {
         for (int i = 0; i < upupgrade.length; i++)
            upupgrade[i] = null;
      }
      
      for (int i = 0; i < infos.length; i++)
         infos[i] = null;
      for (int i = 0; i < dots.length; i++)
         dots[i] = null;
      
      // topbar is non-null only after loadResources has run, so it gates clearing the elements
      // that method creates.
      if (topbar != null)
      {
         pause = null;
         this.kitchen = null;
         this.map = null;
         this.topbar = null;
      }
      
      if (apploaded)
         unloadApp();
      else if (orderloaded)
         unloadOrder();
      else if (upgradeloaded)
         unloadUpgrade();
      if (dialogloaded)
         unloadDialog();
      if (options_loaded)
         unloadOptions();
      if (leveluploaded)
         unloadLevelUp();
      
      System.gc();
	}
	
	/**
	 * Returns the element to focus after a key press while ae has focus. Modal states come first:
	 * paused with no overlay open keeps focus on pause, and the level-up and dialog panels trap it
	 * on their buttons. Otherwise each direction follows a fixed screen layout. Pause is at the
	 * top right, the appliances sit in two columns, bubbles (upimg) sit above their appliances,
	 * and the patient row and map are at the bottom. Missing appliances are skipped to the next
	 * one present or to its add-room bubble.
	 */
	public AnimatedElement traverse(AnimatedElement ae, int key) {
		// Checked before leveluploaded and dialogloaded, so the pause rule only applies when none
		// of the upgrade, dialog, options or level-up overlays is open.
		if (activity.isPaused() && !upgradeloaded && !dialogloaded && !options_loaded && !leveluploaded)
			return pause;
		else if (leveluploaded)
			return levelupok;
		else if (dialogloaded)
			return dialog_btn;
		else
		{
			// Keys other than the four directions fall to the default case and leave focus
			// unchanged.
			switch(key) {
				case Canvas.UP:
			      // Options buttons are stacked as quit, sound, back. UP from back goes to sound,
			      // and UP from quit or sound goes to quit, which clamps at the top.
			      if (options_loaded)
			      {
			         if (ae == back)
			            return sound;
			         else
			            return quit;
			      }
					else if (upgradeloaded)
					{
						// Price tags step upward 2→1→0 and stop at 0. UP from upback, or from
						// anything else, lands on tag 2.
						if (ae == upupgrade[0])
							return upupgrade[0];
						else
						{
							for (int i = 1; i < 3; i++)
								if (ae == upupgrade[i])
									return upupgrade[i-1];
						}
						return upupgrade[2];
					}
					else if (ae == pause)
						return pause;
					else if (ae == map)
					{
	               // From the map, UP goes to the first patient of the selected room when it is
	               // occupied. Otherwise it goes to oven1, or to the send button while a card for
	               // an appliance room is open, or to the scene.
	               if (!activity.getPatients(getAppCode(select_appliance))[0].isEmpty())
	                  return activity.getPatients(getAppCode(select_appliance))[0];
	               else if (orderloaded && select_appliance == null)
	                  return oven1;
	               else if (orderloaded && select_appliance != null)
	                  return orderok;
						else
						   return scene;
					}
					else
					{
		               // Any element in the selected room's patient row moves up to oven1. A room
		               // with capacity 0 gives an empty array, so this loop does nothing for it.
		               for (int i = 0; i < activity.getPatients(getAppCode(select_appliance)).length; i++)
		                  if (ae == activity.getPatients(getAppCode(select_appliance))[i])
		                     return oven1;
		            
					   if (ae == speedup)
					   {
					      if (calmdown != null)
					         return calmdown;
					      else
					         return drink;
					   }
					   else if (ae == scene || ae == orderok || ae == calmdown)
					      return drink;
					   else if (ae == oven1 || ae == upimg[0])
					   {
               		// Left column: the first UP from oven1 visits its bubble when it is active.
               		// The check ae != upimg[0] sends the next UP on to oven2, or to oven2's
               		// add-room bubble, instead of back to the same bubble. Example: with
               		// isupgrade[0] = 1 and oven2 built, UP from oven1 goes to upimg[0], and UP
               		// again goes to oven2.
               		if (isupgrade[0] == 1 && ae != upimg[0])
               		   return upimg[0];
               		else if (oven2 != null)
               			return oven2;
               		else if (isupgrade[1] == 1)
               		   return upimg[1];
               		else
               			return drink;
					   }
               	else if (ae == dessert || ae == upimg[4])
               	{
               		// Right column, mirroring the left one: dessert, then its bubble, then salad
               		// or salad's add-room bubble, falling back to drink.
               		if (isupgrade[4] == 1 && ae != upimg[4])
               		   return upimg[4];
               		else if (salad != null)
               			return salad;
               		else if (isupgrade[3] == 1)
               		   return upimg[3];
               		else
               			return drink;
               	}
					   else if (ae == oven2 || ae == upimg[1])
					   {
					      // The top row (oven2, drink, salad and their bubbles) reaches pause
					      // after first visiting an active bubble, using the same ae != upimg
					      // test.
					      if (isupgrade[1] == 1 && ae != upimg[1])
					         return upimg[1];
					      else
					         return pause;
				      }
					   else if (ae == drink || ae == upimg[2])
					   {
					      if (isupgrade[2] == 1 && ae != upimg[2])
					         return upimg[2];
					      else
					         return pause;
					   }
					   else if (ae == salad || ae == upimg[3])
					   {
					      if (isupgrade[3] == 1 && ae != upimg[3])
					         return upimg[3];
					      else
					         return pause;
					   }
					   else if (orderloaded)
						   return oven1;
						else
							return scene;
					}
				// LEFT leaves focus unchanged on the options panel, pause and map. In the upgrade
				// panel the tags keep focus, and any other element goes to upback.
				case Canvas.LEFT:
					if (options_loaded)
						return ae;
					else if (ae == pause)
						return pause;
					else if (ae == map)
						return map;
					else if (upgradeloaded)
					{
						// Tags sit in a single column, so horizontal keys keep focus on them.
						for (int i = 0; i < 3; i++)
						{
							if (ae == upupgrade[i])
								return upupgrade[i];
						}
						return upback;
					}
					else
					{
               	// In the patient row, LEFT moves to the previous slot and stays on slot 0.
               	for (int i = 0; i < activity.getPatients(getAppCode(select_appliance)).length; i++)
               		if (ae == activity.getPatients(getAppCode(select_appliance))[i])
               			if (i > 0)
               				return activity.getPatients(getAppCode(select_appliance))[i-1];
               			else
               				return activity.getPatients(getAppCode(select_appliance))[i];
					   
					   // From the scene, LEFT prefers the speedup button, then calmdown, then
					   // oven1.
					   if (ae == scene)
					   {
					      if (speedup != null)
					         return speedup;
					      else if (calmdown != null)
					         return calmdown;
					      else
					         return oven1;
					   }
					   else if (ae == orderok || ae == oven1 || ae == upimg[0] || ae == speedup || ae == calmdown)
						   return oven1;
						else if (ae == oven2 || ae == upimg[1] || ae == drink || ae == upimg[2])
						{
						   if (oven2 != null)
						      return oven2;
						   else if (isupgrade[1] == 1)
						      return upimg[1];
						   else
						      return drink;
						}
						else if (ae == salad || ae == upimg[3])
						   return drink;
						else if (ae == dessert || ae == upimg[4])
						{
			            if (orderloaded && select_appliance == null)
			               return oven1;
			            else if (orderloaded && select_appliance != null)
			               return orderok;
			            else
			               return scene;
						}
						else if (orderloaded)
							return oven1;
						else
							return scene;
					}
				// DOWN reverses the UP paths: options go quit→sound→back, the top row drops to the
				// column below, and bubbles drop onto their appliance.
				case Canvas.DOWN:
					if (options_loaded)
					{
						if (ae == quit)
							return sound;
						else
							return back;
					}
					else if (upgradeloaded)
					{
						// Tags step downward 0→1→2. From tag 2 or any other element, DOWN goes to
						// upback.
						for (int i = 0; i < 2; i++)
						{
							if (ae == upupgrade[i])
								return upupgrade[i+1];
						}
						return upback;
					}
					else if (ae == pause)
					{
					   // Pause drops to drink's bubble when it is active, otherwise to drink.
					   if (isupgrade[2] == 1)
					      return upimg[2];
					   else
					      return drink;
					}
					else if (ae == oven2)
					{
					   if (isupgrade[0] == 1)
					      return upimg[0];
					   else
					      return oven1;
				   }
				   else if (ae == drink)
				   {
					   if (orderloaded && select_appliance == null)
					      return oven1;
					   else if (orderloaded && select_appliance != null)
					      return orderok;
					   else
					      return scene;
				   }
				   else if (ae == salad)
				   {
				      if (dessert != null)
				      {
				         if (isupgrade[4] == 1)
				            return upimg[4];
				         else
					         return dessert;
				      }
					   else if (orderloaded && select_appliance == null)
					      return oven1;
					   else if (orderloaded && select_appliance != null)
					      return orderok;
					   else
					      return scene;
				   }
				   else
				   {
				      // A bubble moves down to the appliance under it when that room has capacity.
				      // Bubbles of unbuilt rooms 1, 3 and 4 move down to the next element below:
				      // oven1's side, dessert's side, or the patient row and map.
				      for (int i = 0; i < 5; i++)
				      {
				         if (ae == upimg[i])
				         {
				            if (activity.getCapacity(i) > 0)
				               return getAppliance(i);
				            else if (i == 1)
				            {
				               if (isupgrade[0] == 1)
				                  return upimg[0];
				               else
				                  return oven1;
				            }
				            else if (i == 3)
				            {
				               if (dessert != null)
				               {
				                  if (isupgrade[4] == 1)
				                     return upimg[4];
						            else
							            return dessert;
				               }
								   else if (orderloaded && select_appliance == null)
								      return oven1;
								   else if (orderloaded && select_appliance != null)
								      return orderok;
								   else
								      return scene;
				            }
				            else if (i == 4)
				            {
				               if (activity.getPatients(getAppCode(select_appliance))[0].isEmpty())
				                  return map;
				               else
				                  return activity.getPatients(getAppCode(select_appliance))[0];
				            }
				         }
				      }
				            
				      // Fallback for the lower elements. Calmdown steps down to speedup when both
				      // exist. Otherwise the lower controls go to the first patient when that slot
				      // is occupied. While the map is animating out (it is sent out below level
				      // 3), the map is never returned and focus goes to oven1, orderok or the
				      // scene.
				      if (ae == calmdown && speedup != null)
				         return speedup;
				      else if ((ae == oven1 || ae == dessert || ae == scene || ae == orderok 
				            || ae == speedup || ((ae == calmdown) && (speedup == null)) || map.isAnimatingOut()) &&
				            !activity.getPatients(getAppCode(select_appliance))[0].isEmpty())
								return activity.getPatients(getAppCode(select_appliance))[0];
							else if (map.isAnimatingOut())
							{
							   if (orderloaded && select_appliance == null)
								   return oven1;
								else if (orderloaded && select_appliance != null)
								   return orderok;
								else
								   return scene;
							}
							else
								return map;
				   }
				// RIGHT: options, pause and map keep focus, and the upgrade panel behaves as for
				// LEFT.
				case Canvas.RIGHT:
					if (options_loaded)
						return ae;
					else if (ae == pause)
						return pause;
					else if (ae == map)
						return map;
					else if (upgradeloaded)
					{
						for (int i = 0; i < 3; i++)
						{
							if (ae == upupgrade[i])
								return upupgrade[i];
						}
						return upback;
					}
					else if (ae == oven1 || ae == calmdown || ae == speedup || ae == upimg[0])
					{
               	// Right from the left column goes to dessert (or its bubble) only when a card is
               	// open with no appliance selected. With an appliance selected it goes to the send
               	// button; otherwise to the scene.
               	if (orderloaded && select_appliance == null)
               	{
               	   if (dessert != null)
               	      return dessert;
               	   else if (isupgrade[4] == 1)
               	      return upimg[4];
               	   else
               	      return oven1;
               	}
               	else if (orderloaded && select_appliance != null)
               		return orderok;
               	else
               		return scene;
					}
					else if (ae == oven2 || ae == upimg[1])
					   return drink;
					else if (ae == drink || ae == upimg[2] || ae == salad || ae == upimg[3])
					{
            		// Right from the top middle goes to salad, then salad's add-room bubble, or
            		// keeps the current element when neither exists.
            		if (salad != null)
            		   return salad;
            		else if (isupgrade[3] == 1)
            		   return upimg[3];
            		else
            		   return ae;
					}
					else if (ae == scene || ae == orderok || ae == dessert || ae == upimg[4])
					{
					   if (dessert != null)
					      return dessert;
					   else if (isupgrade[4] == 1)
					      return upimg[4];
					   else
					      return ae;
					}
					else
					{
               	// In the patient row, RIGHT moves only to a next slot that exists and is occupied.
               	// Otherwise focus stays, so it never lands on an empty placeholder.
               	for (int i = 0; i < activity.getPatients(getAppCode(select_appliance)).length; i++)
               		if (ae == activity.getPatients(getAppCode(select_appliance))[i])
               		{
               			if (i < activity.getPatients(getAppCode(select_appliance)).length - 1 &&
               			      activity.getPatients(getAppCode(select_appliance))[i+1] != null 
               			      && !activity.getPatients(getAppCode(select_appliance))[i+1].isEmpty())
               				return activity.getPatients(getAppCode(select_appliance))[i+1];
               			else
               				return activity.getPatients(getAppCode(select_appliance))[i];
               		}
					   
					   if (orderloaded)
						   return oven1;
						else
							return scene;
					}
				default: 
					return ae;
			}
		}
	}
	
	/**
	 * Pauses the game and builds the level-up panel. Each y is the scene's top fraction
	 * (scene.getY(0)/height) plus an offset scaled by ratio, so the panel keeps its place relative
	 * to the scene on any aspect ratio. The four parts go into overmenu in draw order, with the
	 * owner image under the panel and the OK button last. traverse then confines focus to
	 * levelupok.
	 */
	public void loadLevelUp(float ratio, float width, float height) {
	   activity.pause();
	   long now = last_time;
	   
      this.leveluppanel = new AnimatedElement(activity, "panel_levelup", 0.5f,
            (scene.getY(0)/height) + 0.2063802f*ratio, width, height, 0, now);
      this.levelupowner = new AnimatedElement(activity, "shop_and_owner", 0.5f, 
            (scene.getY(0)/height) + -0.140625f*ratio, width, height, 0, now);
      this.levelupstar = new AnimatedElement(activity, "star", 0.5f, 
            (scene.getY(0)/height) + 0.22526042f*ratio, width, height, 0, now);
      this.levelupok = new AnimatedElement(activity, "button_dialogueok", 0.5f,
            (scene.getY(0)/height) + 0.36002603f*ratio, width, height, 0, now);
      
      overmenu.addAll(new AnimatedElement[] {levelupowner, leveluppanel, levelupstar, levelupok});
      leveluploaded = true;
	}
	
	/**
	 * Reverses loadLevelUp: resumes the game, clears the flag, then removes and recycles the four
	 * elements. unloadLevelUp is reached from the OK release, from goBack and from destroy.
	 */
	public void unloadLevelUp() {
	   activity.resume();
	   leveluploaded = false;
	   overmenu.removeAll(new AnimatedElement[] {levelupowner, leveluppanel, levelupstar, levelupok});
	   levelupowner.recycle();
      leveluppanel.recycle();
      levelupstar.recycle();
      levelupok.recycle();
      
      applianceInit();
      
      activity.checkMessage(14);
	}
	
	public void applianceInit() {
	}
	
	/**
	 * Called after an upgrade is bought. It rebuilds the app state, then puts an empty Patient
	 * placeholder into each slot below the room's capacity that is still null, because onDraw and
	 * the touch code call isEmpty() on every slot below capacity. Placeholders are placed at the
	 * map's y minus a ratio-scaled offset. checkMessage(128) runs once room 1 has capacity.
	 */
	public void onUpgrade() {
	   // The same three lines open many methods: scale maps canvas pixels to the logical space,
	   // and width and height are that space's size (see the class comment for numbers).
	   float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
      
      float width = background.getWidth();
      float height = activity.getCanvas().getRZHeight() / scale;
      
      if (this.apploaded)
      {
         unloadApp();
         loadApp(width/height, width, height);
      }
      
      // Rooms 0–5 are all filled here, including room 5, which has patient slots but no appliance.
      for (int i = 0; i < 6; i++)
      {
         for (int j = 0; j < activity.getCapacity(i); j++)
            if (activity.getPatients(i)[j] == null)
            {
               activity.getPatients(i)[j] = Patient.getEmpty(activity, map.getY(last_time)/height - 0.2233073f*width/height, width, height, i);
            }
      }
      
      if (activity.getCapacity(1) > 0)
      {
         checkMessage(128);
      }
	}
	
	/**
	 * Called on reaching a new level. It records the time for the hint delays, works out each
	 * appliance's bubble again, fills new slots with placeholders and builds appliances whose
	 * rooms just opened, then shows the level-up panel.
	 */
	public void onLevelUp() {
	   float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
      
      float width = background.getWidth();
      float height = activity.getCanvas().getRZHeight() / scale;

      // lvl_up_time uses last_time, the previous frame's time, which the later checks in onDraw
      // compare against.
      lvl_up_time = last_time;
      
      if (this.apploaded)
      {
         unloadApp();
         loadApp(width/height, width, height);
      }
      
      // i runs to 5 so that room 5 also gets placeholders. Only indexes below 5 have upgrade kinds
      // to check.
      for (int i = 0; i < 6; i++)
      {
         if (i < 5)
         {
            isupgrade[i] = -1;
            // Only the first upgrade kind j with upgradeAvailable >= 0 decides the bubble, because
            // both branches break after it. An unbuilt room gets an add-room bubble, at a fixed
            // spot for rooms 1, 3 and 4, with isupgrade copied from upgradeAvailable(i, 0). A
            // built room gets a dots[5] button only when that first kind is exactly 1. Otherwise
            // isupgrade stays at the -1 set just above.
            for (int j = 0; j < 3; j++)
               if (activity.upgradeAvailable(i, j) >= 0)
               {
                  if (getAppliance(i) == null)
                  {
                     switch (i)
                     {
                        case 1:
                           upimg[i] = new AnimatedElement(activity, "add_room_canvas", 0.17057292f, 
                                 scene.getY(0)/height - 0.2389323f*width/height, width, height, 0, last_time);
                           break;
                        case 3:
                           upimg[i] = new AnimatedElement(activity, "add_room_canvas", 0.8470052f, 
                                 scene.getY(0)/height - 0.22460938f*width/height, width, height, 0, last_time);
                           break;
                        case 4:
                           upimg[i] = new AnimatedElement(activity, "add_room_canvas", 0.83463544f, 
                                 scene.getY(0)/height + 0.14973958f*width/height, width, height, 0, last_time);
                           break;
                     }
                     isupgrade[i] = activity.upgradeAvailable(i, 0);
                     break;
                  }
                  else
                     if (activity.upgradeAvailable(i, j) == 1)
                     {
                        // Places the button a quarter of the appliance's width right of its center
                        // and a quarter of its scaled height above it. Both are divided by width
                        // and height to get the fractions the constructor expects. getHFactor
                        // scales image heights to the logical space.
                        upimg[i] = new AnimatedElement(dots[5], 
                              (getAppliance(i).getX(last_time)+(getAppliance(i).getWidth()/4))/width, 
                              (getAppliance(i).getY(last_time)-(getAppliance(i).getHeight()*activity.getCanvas().getHFactor()/4))/height, 
                              width, height, 0, last_time);
                        isupgrade[i] = 1;
                     }
                  break;
               }
         }
         
         // A null slot means capacity has just grown. For rooms 1, 3 and 4 the matching appliance
         // is loaded as well, so a room that reaches capacity gets its appliance in the same pass.
         for (int j = 0; j < activity.getCapacity(i); j++)
            if (activity.getPatients(i)[j] == null)
            {
               activity.getPatients(i)[j] = Patient.getEmpty(activity, map.getY(last_time)/height - 0.2233073f*width/height, width, height, i);
               
               switch (i)
               {
                  case 1:
                     loadOven2(width/height, width, height, last_time);
                     break;
                  case 3:
                     loadSalad(width/height, width, height, last_time);
                     break;
                  case 4:
                     loadDessert(width/height, width, height, last_time);
                     break;
               }
            }
      }
      
      // The panel is added after the appliance changes, so it is drawn over the updated scene.
      loadLevelUp(width/height, width, height);
	}
	
	/**
	 * Builds the same kind of panel as loadLevelUp, but with the victory panel image and different
	 * offsets. The owner, panel and OK button go into overmenu. isvictory makes onDraw draw the
	 * congratulations line and the TEXT_VICTORY lines instead of the reached-level text.
	 */
	public void onVictory() {
	   float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
      
      float width = background.getWidth();
      float height = activity.getCanvas().getRZHeight() / scale;
      float ratio = width/height;
      
      activity.pause();
      long now = last_time;
      
      this.leveluppanel = new AnimatedElement(activity, "panel_victory", 0.5f,
            (scene.getY(0)/height) + 0.23828125f*ratio, width, height, 0, now);
      this.levelupowner = new AnimatedElement(activity, "shop_and_owner", 0.5f, 
            (scene.getY(0)/height) + -0.140625f*ratio, width, height, 0, now);
      this.levelupstar = new AnimatedElement(activity, "star", 0f, 0f, width, height, 0, now);
      this.levelupok = new AnimatedElement(activity, "button_dialogueok", 0.5f,
            (scene.getY(0)/height) + 0.421875f*ratio, width, height, 0, now);
      
      overmenu.addAll(new AnimatedElement[] {levelupowner, leveluppanel, levelupok});
      leveluploaded = true;
      this.isvictory = true;
	}
	
	public Appliance getSelectedAppliance() {
	   return select_appliance;
	}
	
	/**
	 * Gives each order the card image loaded in the constructor.
	 */
	public void registerOrder(AnimatedOrder ao) {
	   ao.setPNG(note);
	}
	
	/**
	 * Builds the whole layout on the first onDraw. The scene must exist first, because appliances,
	 * bubbles and buttons all compute their y from scene.getY(0). The order that follows is the
	 * base layer, appliances, patient placeholders, bubbles, special buttons, and finally the
	 * initial selection and focus.
	 */
	private void loadResources(float ratio, float width, float height) {
	   activity.registerDimensions(width, height);
	   long now = last_time;
		
		//Vertical positions blend between the 4:3 and the tallest supported layout
		this.scene = new AnimatedElement(background, 0.5f,
		      0.40185547f*(1f - (height/width - 1.3333334f)*9f/4f) + 0.38484073f*(height/width - 1.3333334f)*9f/4f, 
		      width, height, 0, now);
	   // Uses the same blend as the scene. With t = (height/width - 4/3) * 9/4, the position is
	   // a*(1 - t) + b*t. At height/width = 4/3, t = 0 and only the first constant counts. At
	   // 16/9, t = (16/9 - 12/9) * 9/4 = 1 and only the second constant counts.
	   this.topbar = new StatusBar(activity, activity.topbar, 0.44596353f, 
	         0.046875f*(1f - (height/width - 1.3333334f)*9f/4f) + 0.05346027f*(height/width - 1.3333334f)*9f/4f, width, height, 0, now);
	   this.pause = new AnimatedElement(activity.pausebutton, 0.9433594f,
	         0.046875f*(1f - (height/width - 1.3333334f)*9f/4f) + 0.05346027f*(height/width - 1.3333334f)*9f/4f, width, height, 0, now);
	   this.kitchen = new AnimatedElement(activity.kitchenbutton, 0.24869792f,
	         0.9238281f*(1f - (height/width - 1.3333334f)*9f/4f) + 0.91175395f*(height/width - 1.3333334f)*9f/4f, width, height, 0, now);
	   this.map = new AnimatedElement(activity.mapbutton, 0.75130206f,
	   		0.9238281f*(1f - (height/width - 1.3333334f)*9f/4f) + 0.91175395f*(height/width - 1.3333334f)*9f/4f, width, height, 0, now);
	   this.bwood = new AnimatedElement(activity.wood, 0.5f, 
	   		0.8847656f*(1f - (height/width - 1.3333334f)*9f/4f) + 0.8293665f*(height/width - 1.3333334f)*9f/4f, width, height, 0, now);
		this.twood = new AnimatedElement(0.5f, 
		      -0.1274414f*(1f - (height/width - 1.3333334f)*9f/4f) - 0.062614426f*(height/width - 1.3333334f)*9f/4f, 
         width, height, 0, now);
	   // twood is built without an image and then given the wood image, the same image as bwood.
	   twood.setPNG(activity.wood);

	    // aelist order is draw order, so the scene is painted first and the buttons last.
	    aelist.addAll(new AnimatedElement[] {scene, bwood, twood, topbar, pause, kitchen, map});
		
		loadOven1(ratio, width, height, now);
		loadOven2(ratio, width, height, now);
		loadDrink(ratio, width, height, now);
		loadSalad(ratio, width, height, now);
		loadDessert(ratio, width, height, now);
		
		// Focus is set to map here and replaced at the end of the method, once the initial
		// selection is known.
		activity.getCanvas().setFocus(map);
		loaded = true;
		
		applianceInit();
		
		// Repeats the placeholder and bubble rules of onLevelUp with the freshly computed ratio
		// and now. isupgrade is not reset here, so it keeps its start value of -1 where the loop
		// sets nothing.
		for (int i = 0; i < 6; i++)
		{
		   for (int j = 0; j < activity.getCapacity(i); j++)
		      if (activity.getPatients(i)[j] == null)
		         activity.getPatients(i)[j] = Patient.getEmpty(activity, map.getY(last_time)/height - 0.2233073f*width/height, width, height, i);
		   
		   if (i < 5)
		      for (int j = 0; j < 3; j++)
		         if (activity.upgradeAvailable(i, j) >= 0)
               {
                  if (getAppliance(i) == null)
                  {
                     switch (i)
                     {
                        case 1:
                           upimg[i] = new AnimatedElement(activity, "add_room_canvas", 0.17057292f, 
                                 scene.getY(0)/height - 0.2389323f*ratio, width, height, 0, now);
                           break;
                        case 3:
                           upimg[i] = new AnimatedElement(activity, "add_room_canvas", 0.8470052f, 
                                 scene.getY(0)/height - 0.22460938f*ratio, width, height, 0, now);
                           break;
                        case 4:
                           upimg[i] = new AnimatedElement(activity, "add_room_canvas", 0.83463544f, 
                                 scene.getY(0)/height + 0.14973958f*ratio, width, height, 0, now);
                           break;
                     }
                     isupgrade[i] = activity.upgradeAvailable(i, 0);
                     break;
                  }
                  else
                     if (activity.upgradeAvailable(i, j) == 1)
                     {
                        upimg[i] = new AnimatedElement(dots[5], 
                              (getAppliance(i).getX(now)+(getAppliance(i).getWidth()/4))/width, 
                              (getAppliance(i).getY(now)-(getAppliance(i).getHeight()*activity.getCanvas().getHFactor()/4))/height, 
                              width, height, 0, now);
                        isupgrade[i] = 1;
                     }
                  break;
               }
		}
		
		// The speed buttons are created here when they are already active, and otherwise later by
		// onDraw. The null checks keep a button that already exists.
		if (activity.hasSpeedUp(now) && speedup == null)
      {
         speedup = new AnimatedElement(activity, "buttons_speedup", 0.4231771f, scene.getY(0)/height + 0.076171875f, width, height, 0, now);
      }

      if (activity.hasCalmDown(now) && calmdown == null)
      {
         calmdown = new AnimatedElement(activity, "buttons_calmdown", 0.4231771f, scene.getY(0)/height + 0.0065104165f, width, height, 0, now);
      }
		
		// Below level 3 the map button is sent out at start. onDraw at level 3 calls
		// map.animate(0, 0) while it is in that state, and traverse avoids the map while it
		// animates out.
		if (activity.getLevel() < 3)
		   map.animateOut(0);
		
		// With 0 points (a new game), oven1 is preselected so the first frame opens on it.
		if (activity.getPoints() == 0)
      {
         select_appliance = oven1;
         loadApp(width/height, width, height);
      }
		
		// Focuses oven1 when an appliance was preselected, otherwise the scene.
		if (select_appliance == null)
	      activity.getCanvas().setFocus(scene);
	   else
	   	activity.getCanvas().setFocus(oven1);
	}
	
	/**
	 * Handles the back key by closing the topmost open state, in this order: the patient card
	 * (only while not paused), the upgrade menu (also resuming), the level-up panel, the dialog.
	 * If none is open, it pauses and opens options, or unpauses and closes them. It returns true
	 * in every branch.
	 */
	public boolean goBack() {
	   activity.invalidate();
	   
	   if (orderloaded && !activity.isPaused())
	   {
         unloadOrder();
         on_order = null;
         select_order = null;
         return true;
      }
      else if (upgradeloaded)
      {
         unloadUpgrade();
         activity.resume();
         return true;
      }
      else if (leveluploaded)
      {
         unloadLevelUp();
         return true;
      }
      else if (dialogloaded)
      {
         unloadDialog();
         return true;
      }
	   else if (!activity.isPaused())
	   {
		   activity.togglePause();
		   float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
	      
	      float width = background.getWidth();
	      float height = activity.getCanvas().getRZHeight() / scale;
	      
	      loadOptions(width/height, width, height, System.currentTimeMillis());
	      return true;
	   }
      else
      {
         activity.togglePause();
         unloadOptions();
         return true;
      }
	}
	
	private void loadDialog(float ratio, float width, float height, String res, String text) {
      // Saves the current focus so unloadDialog can restore it. A chained message calls this again
      // while its predecessor's focus is already restored, so each message in the chain returns to
      // the same element.
      post_dialog_target = activity.getCanvas().getFocus();
      
	   if (dialogloaded)
         unloadDialog();
	   
	   activity.pause();
	   
	   this.dialog_res = res;
	   dialog_index = 0;
	   
	   //Word wrap: first count the lines, then fill them
	   int lines = 1;
	   // Word wrap in two passes over identical tokens: the first counts lines to size the array,
	   // the second fills it. The limit is 1160/1536 of the logical width.
	   float line_len = 0;
	   // Uppercases the text, and the appended space guarantees that indexOf(" ", i + 1) finds a
	   // token end for the last word.
	   text = text.toUpperCase();
	   text = text + " ";
      // Each token runs from i up to the next space. The first token has no leading space; later
      // ones start with the space at i. Example: "HELLO THERE" becomes "HELLO THERE " with tokens
      // "HELLO" and " THERE". The loop stops once i reaches the appended final space.
      for (int i = 0; i + 1 < text.length(); i = text.indexOf(" ", i + 1))
      {
         if (line_len + activity.getKomika().measure(text.substring(i, text.indexOf(" ", i + 1))) < 
               1160f*width/1536f)
            line_len += activity.getKomika().measure(text.substring(i, text.indexOf(" ", i + 1)));
         else
         {
            line_len = activity.getKomika().measure(text.substring(i, text.indexOf(" ", i + 1)));
            lines++;
         }
      }
      
      // The second pass uses the same measurements and limit as the first, so it produces exactly
      // the counted number of lines and stays inside the array.
      dialog_lines = new String[lines];
      dialog_lines[0] = " ";
      lines = 0;
      line_len = 0;
      for (int i = 0; i + 1 < text.length(); i = text.indexOf(" ", i + 1))
      {
         if (line_len + activity.getKomika().measure(text.substring(i, text.indexOf(" ", i + 1))) < 
               1160f*width/1536f)
         {
            line_len += activity.getKomika().measure(text.substring(i, text.indexOf(" ", i + 1)));
            dialog_lines[lines] += text.substring(i, text.indexOf(" ", i + 1));
         }
         else
         {
            line_len = activity.getKomika().measure(text.substring(i, text.indexOf(" ", i + 1)));
            lines++;
            dialog_lines[lines] = text.substring(i, text.indexOf(" ", i + 1));
         }
      }
	   
	   long now = last_time;
      this.dialog_box = new AnimatedElement(activity, "dialoguebox", 0.5f,
            bwood.getY(0)/height + -0.5449219f*ratio,
            width, height, 0, now);
      this.dialog_img = new AnimatedElement(activity, res, 0.69466144f, 
            bwood.getY(0)/height + -0.79752606f*ratio,
            width, height, 0, now);
      
      // More than LINES_PER_DIALOG lines means several pages. Example: 5 lines start with "next".
      // The DIALOG release then moves to index 2 (still "next", since 5 > 4), then to index 4
      // (switches to "ok", since 5 <= 6), and the next release closes the dialog.
      if (dialog_lines.length > LINES_PER_DIALOG)
         this.dialog_btn = new AnimatedElement(activity, "button_dialoguenext", 0.5f,
            bwood.getY(0)/height + -0.35546875f*ratio,
            width, height, 0, now);
      else
         this.dialog_btn = new AnimatedElement(activity, "button_dialogueok", 0.5f,
            bwood.getY(0)/height + -0.35546875f*ratio,
            width, height, 0, now);
      
      overmenu.addAll(new AnimatedElement[] {dialog_img, dialog_box, dialog_btn});
      dialogloaded = true;
		
      activity.getCanvas().setFocus(dialog_btn);
	}
	
	/**
	 * Removes the dialog elements and clears the flag. If dialog_seq is still positive, it shows
	 * the next tutorial message by id (last_dialog + 1) through loadDialog directly, not through
	 * checkMessage. Otherwise it resumes the game and restores the focus saved in loadDialog.
	 */
	private void unloadDialog() {
	   overmenu.removeAll(new AnimatedElement[] {dialog_img, dialog_box, dialog_btn});
	   dialog_img = dialog_box = dialog_btn = null;
	   dialogloaded = false;
	   
	   float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
      
      float width = background.getWidth();
      float height = activity.getCanvas().getRZHeight() / scale;

      if (dialog_seq > 0)
      {
         dialog_seq--;
         last_dialog++;
         
         String img;
         // The speaker code selects the portrait resource. Codes 1–3 have named portraits, and any
         // other value uses the admin portrait. onDraw later picks the name label from this same
         // resource string.
         switch (C2MValues.TUTORIAL_SPEAKER[last_dialog - 100])
         {
            case 1:
               img = "dialogue_doctor"; break;
            case 2:
               img = "dialogue_dispatcher"; break;
            case 3:
               img = "dialogue_unhappyadmin"; break;
            default:
               img = "dialogue_admin"; break;
         }
         
         activity.getCanvas().setFocus(post_dialog_target);
         loadDialog(width/height, width, height, img, C2MValues.TUTORIAL_DIALOG[activity.getLanguage()][last_dialog - 100]);
      }
      else
      {
         activity.resume();
         activity.getCanvas().setFocus(post_dialog_target);
      }
	}
	
	/**
	 * Opens the upgrade menu for appliance index i. It builds the backdrop and the back button,
	 * plus three price tags stacked vertically, with available kinds (upgradeAvailable == 1) using
	 * the normal tag image and others the grey one.
	 */
	private void loadUpgrade(float ratio, float width, float height, int i) {
	   long now = last_time;
	   this.upupgrade = new AnimatedElement[3];
	   
	   upcanv = new AnimatedElement(activity, "upgrade_menu", 0.5f,
	  		 (scene.getY(0)/height) + 0.06640625f*ratio, width, height, 0, now); 
	   
	   upback = new AnimatedElement(activity, "button_no", 0.22265625f,
                 (scene.getY(0)/height) + 0.4127604f*ratio, width, height, 0, now);
	   
	   // The tag y offsets are (776 + 206j - 823)/2048 * 4/3 * ratio: -47, 159 and 365 units for j
	   // = 0, 1 and 2, so the tags are evenly spaced 206 units apart.
	   for (int j = 0; j < 3; j++)
      {
         if (activity.upgradeAvailable(i, j) == 1)
         {
            upupgrade[j] = new AnimatedElement(activity, "upgrade_pricetag", 0.67903644f,
                  (scene.getY(0)/height) + (776f + 206f*j - 823f)/2048f*4f/3f*ratio, width, height, 0, now);
            
            // Focus is set at each available tag in turn, so it ends on the last available one, or
            // keeps the current focus when none is available.
            activity.getCanvas().setFocus(upupgrade[j]);
         }
         else
         {
            upupgrade[j] = new AnimatedElement(activity, "upgrade_pricetag_unavailable", 0.67903644f, 
                  (scene.getY(0)/height) + (776f + 206f*j - 823f)/2048f*4f/3f*ratio, width, height, 0, now);
         }
      }
	   
	   this.overmenu.addAll(new AnimatedElement[] {upcanv, upback, upupgrade[0], upupgrade[1], upupgrade[2]});
	   this.upgradeloaded = true;
	}
	
	/**
	 * Removes the backdrop, back button and tags, then drops the tag array. The touch and draw
	 * code read upupgrade only while upgradeloaded is true.
	 */
	private void unloadUpgrade() {
	   this.overmenu.removeAll(new AnimatedElement[] {upcanv, upback, upupgrade[0], upupgrade[1], upupgrade[2]});
	   this.upupgrade = null;
		this.upgradeloaded = false;
	}
	
	/**
	 * Opens the patient card for slot patient_select of the selected room. It adds one OrderItem
	 * per ailment, spaced 97 units apart, plus the send button.
	 */
	private void loadOrder(float ratio, float width, float height) {
	   this.orderloaded = true;
	   
	   this.ordercanv = new AnimatedElement(activity, "patientcard_android", 0.5f, 
	         (scene.getY(0)/height) + 0.114583336f*ratio,
	   		width, height, 0, last_time);
	   
	   menus.add(ordercanv);
	   // Each ailment code is split by division and remainder by the length of
	   // MainActivity.appitems into a row and a column of appitems and cooknames. Example: with a
	   // length of 5, ailment 7 maps to [1][2].
	   for (int i = 0; i < activity.getPatients(getAppCode(select_appliance))[patient_select].getAilments().length; i++)
	   {
	      orderitems.add(new OrderItem(activity, 
	      		MainActivity.appitems[activity.getPatients(getAppCode(select_appliance))[patient_select].getAilments()[i] / MainActivity.appitems.length][activity.getPatients(getAppCode(select_appliance))[patient_select].getAilments()[i] % MainActivity.appitems.length],
	            0.35677084f, (scene.getY(0)/height) + (931f + 97f*i - 823f)/2048f*4f/3f*ratio, width,
	            height, 0, last_time, MainActivity.cooknames[activity.getPatients(getAppCode(select_appliance))[patient_select].getAilments()[i] / MainActivity.appitems.length][activity.getPatients(getAppCode(select_appliance))[patient_select].getAilments()[i] % MainActivity.appitems.length],
	            activity.getPatients(getAppCode(select_appliance))[patient_select].isCured(i)));
	   }
	   orderok = new AnimatedElement(activity, "button_sendtolobby", 0.5f,
	         (scene.getY(0)/height) + 0.33268228f*ratio, width, height, 0, last_time);
	   
	   // The send button is created every time but added to menus only when an appliance is
	   // selected (code below 5), so room 5's card has no button to draw or hit.
	   if (getAppCode(select_appliance) < 5)
	   {
	      menus.add(orderok);
	   }
	   
	   // On level 1, opening a card shows a tutorial chosen by whether the patient has one ailment
	   // or several.
	   if (activity.getLevel() == 1)
      {
         if (activity.getPatients(getAppCode(select_appliance))[patient_select].getAilments().length == 1)
            checkMessage(153);
         else
            checkMessage(112);
      }
	}
	
	/**
	 * Reverses loadOrder and clears the flag first. onDraw, notifyCured and the touch code call
	 * this when the selected patient leaves, is cured or is moved.
	 */
	private void unloadOrder() {
	   this.orderloaded = false;
	   menus.remove(ordercanv);
	   ordercanv = null;
	   menus.remove(orderok);
	   orderok = null;
	   orderitems.clear();
	}
	
	/**
	 * Builds the pause options panel. Its y values are fractions plus 1 - ratio*4/3, a term that
	 * is 0 at ratio 3/4 and shifts the panel as the screen gets taller. The sound toggle image
	 * follows the "sound_on" preference (default true), and focus starts on the sound toggle.
	 */
	private void loadOptions(float ratio, float width, float height, long now) {
	   optioncanv = new AnimatedElement(activity, "options_canvas", 0.5f, ratio*800f/1536f + (1f - ratio*4f/3f),
         width, height, 3, now);
	   quit = new AnimatedElement(activity, activity.getLanguageCode() + "button_quitgame", 0.5f, 
         ratio*678f/1536f + (1f - ratio*4f/3f), width, height, 3, now);
      
      if (activity.getSharedPref().getBoolean("sound_on", true))
         sound = new AnimatedElement(activity, "toggleon_sound", 0.5f, 
         ratio*879f/1536f + (1f - ratio*4f/3f), width, height, 3, now);
      else
         sound = new AnimatedElement(activity, "toggleoff_sound", 0.5f, 
               ratio*879f/1536f + (1f - ratio*4f/3f), width, height, 3, now);
      
      back = new AnimatedElement(activity, "button_back", 0.2578125f, ratio*1098f/1536f + (1f - ratio*4f/3f),
         width, height, 3, now);
      
      overmenu.addAll(new AnimatedElement[] {optioncanv, quit, sound, back});
      options_loaded = true;
      activity.getCanvas().setFocus(sound);
	}
	
	/**
	 * Removes and recycles each of the four options elements, then clears the flag. It is called
	 * on resume from goBack, from the PAUSE release and from the BACK release.
	 */
	private void unloadOptions() {
	   AnimatedElement[] aes = new AnimatedElement[] {optioncanv, quit, sound, back};
	   for (int i = 0; i < aes.length; i++)
	   {
	      overmenu.remove(aes[i]);
	      aes[i].recycle();
	   }
	   options_loaded = false;
	}
	
	/**
	 * loadApp and unloadApp only set or clear apploaded. Callers still pair them with the state
	 * changes around a selected appliance.
	 */
	private void loadApp(float ratio, float width, float height) {
		apploaded = true;
	}
	
	private void unloadApp() {
	   if (!apploaded)
	      return;
	   
	   apploaded = false;
	}
	
	/**
	 * Swaps an appliance's image to the one for its current upgrade level: the row is the slot and
	 * the column is activity.getAppUpgrade(slot).
	 */
	public void updateAppImage(int slot) {
	   switch (slot) {
	      case 0:
   	      oven1.setPNG(MainActivity.appimgs[0][activity.getAppUpgrade(0)]);
   	      break;
	      case 1:
	         oven2.setPNG(MainActivity.appimgs[1][activity.getAppUpgrade(1)]);
	         break;
	      case 2:
	         drink.setPNG(MainActivity.appimgs[2][activity.getAppUpgrade(2)]);
	         break;
	      case 3:
	         salad.setPNG(MainActivity.appimgs[3][activity.getAppUpgrade(3)]);
	         break;
	      case 4:
	         dessert.setPNG(MainActivity.appimgs[4][activity.getAppUpgrade(4)]);
	         break;
	   }
	}
	
	/**
	 * Removes order ao and renumbers the orders after it. If the open card belongs to ao, focus
	 * first moves off the send button to the map, so it is not left on an element that unloadOrder
	 * drops.
	 */
	public void removeOrder(AnimatedOrder ao, long time) {
	   boolean removed = false;
	   
	   if (on_order == ao && orderloaded)
      {
         if (activity.getCanvas().getFocus() == orderok)
            activity.getCanvas().setFocus(map);
         
         unloadOrder();
      }
	   
	   // After the removal, i-- revisits the same index, so every later order gets its new
	   // position. Example: with orders [A, B, C], removing A leaves [B, C], then B.setIndex(0)
	   // and C.setIndex(1).
	   for (int i = 0; i < activity.getOrders().size(); i++)
      {
         if (removed)
            ((AnimatedOrder)activity.getOrders().get(i)).setIndex(i, time);
         else if (activity.getOrders().get(i) == ao)
         {
            activity.getOrders().remove(ao);
            removed = true;
            i--;
         }
      }
	}
	
	/**
	 * Each appliance loader returns early when the room has no slots, so the field stays null.
	 * Otherwise it builds the appliance from the image for its upgrade level and appends it to
	 * appliances, which sets its place in draw and hit-test order.
	 */
	private void loadOven1(float ratio, float width, float height, long now) {
		if( activity.getAppSlots(0) == 0 )
	      return;
		
		this.oven1 = new Appliance(activity, MainActivity.appimgs[0][activity.getAppUpgrade(0)], exclamation, warning, 
				0.16015625f, (scene.getY(0)/height) + 0.13216145f*ratio, width, height, 0, now);
		appliances.add(oven1);
	}
	
	private void loadOven2(float ratio, float width, float height, long now) {
		if( activity.getAppSlots(1) == 0 )
	      return;
		
		this.oven2 = new Appliance(activity, MainActivity.appimgs[1][activity.getAppUpgrade(1)], exclamation, warning, 
				0.17057292f, (scene.getY(0)/height) - 0.2389323f*ratio, width, height, 0, now);
		appliances.add(oven2);
	}
	
	private void loadDrink(float ratio, float width, float height, long now) {
		if( activity.getAppSlots(2) == 0 )
	      return;
		
		this.drink = new Appliance(activity, MainActivity.appimgs[2][activity.getAppUpgrade(2)], exclamation, warning, 
				0.5123698f, (scene.getY(0)/height) - 0.2669271f*ratio, width, height, 0, now);
		appliances.add(drink);
	}
	
	private void loadSalad(float ratio, float width, float height, long now) {
		if( activity.getAppSlots(3) == 0 )
	      return;
		
		this.salad = new Appliance(activity, MainActivity.appimgs[3][activity.getAppUpgrade(3)], exclamation, warning, 
				0.8470052f, 
         (scene.getY(0)/height) - 0.22460938f*ratio, width, height, 0, now);
		appliances.add(salad);
	}
	
	private void loadDessert(float ratio, float width, float height, long now) {
		if( activity.getAppSlots(4) == 0 )
	      return;
		
		this.dessert = new Appliance(activity, MainActivity.appimgs[4][activity.getAppUpgrade(4)], exclamation, warning, 
				0.83463544f, (scene.getY(0)/height) + 0.14973958f*ratio, width, height, 0, now);
		appliances.add(dessert);
	}
	
	/**
	 * Records the cure time for the heart animation. If the cure ends in the selected room and
	 * isend is true, it closes the card and clears the selection. It then refreshes the bubbles: a
	 * built room gets a dots[5] button for its first kind with upgradeAvailable == 1. An unbuilt
	 * room that has reached its level gets an add-room bubble, with isupgrade 1 when the money
	 * covers the first capacity cost and 0 otherwise.
	 */
	public void notifyCured(int room, long now, boolean isend) {
	   finish_times[room] = now;
	   
	   if (getAppCode(select_appliance) == room && isend)
      {
         unloadOrder();
         patient_move = -1;
         patient_select = -1;
         patient_room = -1;
         select_option = MenuOption.NONE;
      }
	   
	   float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
      
      float width = background.getWidth();
      float height = activity.getCanvas().getRZHeight() / scale;
      
      for (int i = 0; i < 5; i++)
      {
         if (activity.getCapacity(i) != 0)
         {
            for (int j = 0; j < 3; j++)
               if (activity.upgradeAvailable(i, j) == 1)
               {
                  upimg[i] = new AnimatedElement(dots[5], 
                        (getAppliance(i).getX(now)+(getAppliance(i).getWidth()/4))/width, 
                        (getAppliance(i).getY(now)-(getAppliance(i).getHeight()*activity.getCanvas().getHFactor()/4))/height, 
                        width, height, 0, now);
                  isupgrade[i] = 1;
                  break;
               }
         }
         else if (activity.getLevel() >= C2MValues.CAPACITY_UPGRADE_LEVEL[i][0])
         {
            // Only rooms 1, 3 and 4 have add-room positions. Rooms 0 and 2 keep their current
            // bubble in this branch.
            switch (i)
            {
               case 1:
                  upimg[i] = new AnimatedElement(activity, "add_room_canvas", 0.17057292f, 
                        scene.getY(0)/height - 0.2389323f*width/height, width, height, 0, 0);
                  break;
               case 3:
                  upimg[i] = new AnimatedElement(activity, "add_room_canvas", 0.8470052f, 
                        scene.getY(0)/height - 0.22460938f*width/height, width, height, 0, 0);
                  break;
               case 4:
                  upimg[i] = new AnimatedElement(activity, "add_room_canvas", 0.83463544f, 
                        scene.getY(0)/height + 0.14973958f*width/height, width, height, 0, 0);
                  break;
            }
            
            if (activity.getMoney() >= C2MValues.CAPACITY_UPGRADE_COST[i][0])
            {
               isupgrade[i] = 1;     
            }
            else
            {
               isupgrade[i] = 0;
            }
         }
      }
	}
	
	/**
	 * Shows tutorial message msg_id once. Ids below 100 return false. Otherwise 100 is subtracted
	 * to index the tutorial tables and the "msg_<n>" preference. The method returns true only when
	 * it opens a dialog, which lets callers chain checks with short-circuit logic.
	 */
	public boolean checkMessage(int msg_id) {
	   if (msg_id < 100)
	      return false;
	   
	   msg_id -= 100;
	   
	   if (activity.getSharedPref().getBoolean("msg_" + msg_id, false))
         return false;
	   else
	   {
	      // last_dialog keeps the id with 100 added, which unloadDialog and onDraw expect.
	      // dialog_seq is reset so a message with no follow-ups ends the chain.
	      last_dialog = msg_id + 100; dialog_seq = 0;
	      
	      //Number of follow-up messages shown after this one
	      if (msg_id == 1)
	      {
	         dialog_seq = 6;
	      }
	      else if (msg_id == 15)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 19)
	      {
	         dialog_seq = 4;
	      }
	      else if (msg_id == 24)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 26)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 28)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 30)
         {
	         dialog_seq = 1;
         }
	      else if (msg_id == 33)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 39)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 44)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 47)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 50)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 53)
	      {
	         dialog_seq = 1;
	      }
	      else if (msg_id == 57)
	      {
	         dialog_seq = 1;
	      }
	      String img;
         switch (C2MValues.TUTORIAL_SPEAKER[msg_id])
         {
            case 1:
               img = "dialogue_doctor"; break;
            case 2:
               img = "dialogue_dispatcher"; break;
            case 3:
               img = "dialogue_unhappyadmin"; break;
            default:
               img = "dialogue_admin"; break;
         }
	      
	      float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
	      
	      float width = background.getWidth();
	      float height = activity.getCanvas().getRZHeight() / scale;
	      activity.playSound("dialogue_popup");
	      loadDialog(width/height, width, height, img, C2MValues.TUTORIAL_DIALOG[activity.getLanguage()][msg_id]);
	      // The seen flag is written after the dialog opens and committed at once. The DIALOG path
	      // in onTouchEvent resets "msg_52" so that message can appear again.
	      activity.getPrefEditor().putBoolean("msg_" + msg_id, true);
	      activity.getPrefEditor().commit();
	      return true;
      }
	}
	
	/**
	 * Draws one frame and schedules the next. The steps run in this order: compute the logical
	 * size, load the layout on first use, retire one finished order, refresh the model, run the
	 * per-level tutorial checks, draw the layers from background to overlays, then request a
	 * redraw. Drawing order decides what appears on top.
	 */
	public void onDraw(GraphicsContainer gc) {
		
		long now = activity.getTime();
		
	   // The logical size is recomputed every frame and passed to any lazy builder, so elements
	   // created mid-game use the current canvas size.
	   float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
	   
	   float width = background.getWidth();
	   float height = activity.getCanvas().getRZHeight() / scale;
	   
		if (!loaded)
			loadResources(width/height, width, height);
		
		// Only the head of the order list is checked, and it is removed once it has been animating
		// out for more than 200 ms, so at most one order leaves per frame.
		if (activity.getOrders().size() > 0)
		   if (((AnimatedOrder)activity.getOrders().peek()).isAnimatingOut() && 
		         ((AnimatedOrder)activity.getOrders().peek()).getElapsed(now) > 200)
		      removeOrder((AnimatedOrder)activity.getOrders().peek(), now);
		
		activity.refresh(now);
		
		// On level 1, when the first slots of rooms 5, 0 and 2 are all empty and the clock is past
		// 500, two patients are added and the opening tutorial chain is offered.
		if (activity.getLevel() == 1)
      {
         if (activity.getPatients(5)[0].isEmpty() && activity.getPatients(0)[0].isEmpty()
               && activity.getPatients(2)[0].isEmpty())
         {
            if (now > 500)
            {
               activity.addPatient(false);
               activity.addPatient(false);
               checkMessage(101);
            }
         }
      }
      else if (activity.getLevel() == 2)
      {
         // Order matters here because checkMessage has side effects. checkMessage(124) runs first;
         // if it opens a dialog, it returns true and the rest is skipped. checkMessage(126) runs
         // only after 124 has been seen, and the later hints only after both.
         if (!activity.isPaused() && now - lvl_up_time > 1000 && !checkMessage(124) && !checkMessage(126))
         {
            if (activity.getCapacity(1) != 0)
            {
               if (activity.getMoney() >= C2MValues.CAPACITY_UPGRADE_COST[0][2])
                  checkMessage(130);
            }
            if (activity.getCapacity(0) > 2 || activity.getCapacity(2) > 2)
               checkMessage(132);
         }
      }
      else if (activity.getLevel() == 3)
      {
         if (!activity.isPaused() && now - lvl_up_time > 1000)
         {
            checkMessage(133);
         }
         
         if (map.isAnimatingOut())
            map.animate(0, 0);
      }
      else
      {
         if (!activity.isPaused() && now - lvl_up_time > 1000)
         {
            if (activity.getCapacity(3) > 0)
            {
               checkMessage(146);
            }
            else if (activity.getLevel() >= C2MValues.CAPACITY_UPGRADE_LEVEL[3][0] 
                  && activity.getMoney() >= C2MValues.CAPACITY_UPGRADE_COST[3][0])
               checkMessage(144);
            // A hint opened above is shown first; the next one waits for a later frame.
            if (!dialogloaded)
            {
               if (activity.getCapacity(4) > 0)
               {
                  checkMessage(149);
               }
               else if (activity.getLevel() >= C2MValues.CAPACITY_UPGRADE_LEVEL[4][0] 
                     && activity.getMoney() >= C2MValues.CAPACITY_UPGRADE_COST[4][0])
                  checkMessage(147);
            }
         }
      }
		
		// Speed buttons appear as soon as the activity reports them available. APP_NEXT and
		// APP_PREV releases set them back to null after use.
		if (activity.hasSpeedUp(now) && speedup == null)
		{
			speedup = new AnimatedElement(activity, "buttons_speedup", 0.4231771f, scene.getY(0)/height + 0.076171875f, width, height, 1, now);
		}
		
      if (activity.hasCalmDown(now) && calmdown == null)
      {
         calmdown = new AnimatedElement(activity, "buttons_calmdown", 0.4231771f, scene.getY(0)/height + 0.0065104165f, width, height, 1, now);
      }
      
		// Any render call that returns false marks the frame as unfinished, which makes the end of
		// this method request an immediate redraw instead of a delayed one.
		boolean isdone = true;
		for (int i = 0; i < aelist.size(); i++)
			if (!((AnimatedElement)aelist.get(i)).render(gc, now))
				isdone = false;
		
		// The buttons are drawn only while unpaused and at least 3000 ms after the last level-up.
		// Drawing speedup also offers tutorial 157.
		if (speedup != null)
		   if (!activity.isPaused() && now - lvl_up_time > 3000)
		   {
		      speedup.render(gc, now);
            checkMessage(157);
		   }
		if (calmdown != null)
		   if (!activity.isPaused() && now - lvl_up_time > 3000)
		   {
		      calmdown.render(gc, now);
		   }
		
		for (int i = 0; i < appliances.size(); i++)
			if (!((AnimatedElement)appliances.get(i)).render(gc, now))
				isdone = false;
		
		//Bubbles
		for (int i = 0; i < 5; i++) 
		{
		   // A bubble is drawn when it exists and is either active (1) or belongs to a room
		   // without capacity. Unbuilt rooms also get a label and a price tag.
		   if (upimg[i] != null && isupgrade[i] >= 0 && (isupgrade[i] == 1 || activity.getCapacity(i) == 0))
		   {
		      upimg[i].render(gc, now);
		      if (isupgrade[i] >= 0 && activity.getCapacity(i) == 0)
		      {
		         String[] msg;
		         // The add-room text is split at its first space into two lines. Text without a
		         // space, or with a space at index 0, stays on one line, centered on the bubble.
		         if (C2MValues.TEXT_ADD_ROOM[activity.getLanguage()].indexOf(" ") > 0)
		            msg = new String[] {C2MValues.TEXT_ADD_ROOM[activity.getLanguage()].substring(0, C2MValues.TEXT_ADD_ROOM[activity.getLanguage()].indexOf(" ")), 
		               C2MValues.TEXT_ADD_ROOM[activity.getLanguage()].substring(C2MValues.TEXT_ADD_ROOM[activity.getLanguage()].indexOf(" ") + 1)};
		         else
		            msg = new String[] {C2MValues.TEXT_ADD_ROOM[activity.getLanguage()]};
		         
		         if (msg.length == 1)
		         {
		            // Every translate is undone by the same expression negated, so the origin
		            // returns to (0,0) after each block; changing one side means changing both.
		            // RZHeight*12/320 is one text-height unit, for example 24 on a 640-pixel
		            // canvas.
		            gc.translate((int)(upimg[i].getX(now) - (activity.getKomika().measure(msg[0]) / 2)), 
                     (int)(upimg[i].getY(now) - ( (upimg[i].getHeight()*activity.getCanvas().getHFactor()) /10) - activity.getCanvas().getRZHeight()*12/320/2));
		            activity.getKomika().renderString(gc, 0xFF000000, msg[0]);
		            gc.translate(-(int)(upimg[i].getX(now) - (activity.getKomika().measure(msg[0]) / 2)), 
                     -(int)(upimg[i].getY(now) - ((upimg[i].getHeight()*activity.getCanvas().getHFactor()) /10) - activity.getCanvas().getRZHeight()*12/320/2));
		         }
		         else
		         {
		            if (msg.length == 3)
		            {
		               if (msg[0].length() < msg[2].length())
		               {
		                  msg[0] += " " + msg[1];
		                  msg[1] = msg[2];
		               }
		               else
		               {
		                  msg[1] += " " + msg[2];
		               }
		            }
		            else if (msg.length > 3)
		            {
		               msg[0] += " " + msg[1];
                     msg[1] = msg[2] + " " + msg[3];
                     for (int m = 4; m < msg.length; m++)
                        msg[1] += " " + msg[m];
		            }
		            
		            gc.translate((int)(upimg[i].getX(now) - (activity.getKomika().measure(msg[0]) / 2)), 
		                  (int)(upimg[i].getY(now) - ((upimg[i].getHeight()*activity.getCanvas().getHFactor()) /10) - activity.getCanvas().getRZHeight()*12/320*7/6));
		            activity.getKomika().renderString(gc, 0xFF000000, msg[0]);
		            gc.translate(-(int)(upimg[i].getX(now) - (activity.getKomika().measure(msg[0]) / 2)), 
                     -(int)(upimg[i].getY(now) - ((upimg[i].getHeight()*activity.getCanvas().getHFactor()) /10) - activity.getCanvas().getRZHeight()*12/320*7/6));
		            
		            gc.translate((int)(upimg[i].getX(now) - (activity.getKomika().measure(msg[1]) / 2)), 
	                  (int)(upimg[i].getY(now) - ( (upimg[i].getHeight()*activity.getCanvas().getHFactor()) /10) + activity.getCanvas().getRZHeight()*12/320*1/6));
	               activity.getKomika().renderString(gc, 0xFF000000, msg[1]);
	               gc.translate(-(int)(upimg[i].getX(now) - (activity.getKomika().measure(msg[1]) / 2)), 
	                  -(int)(upimg[i].getY(now) - ((upimg[i].getHeight()*activity.getCanvas().getHFactor()) /10) + activity.getCanvas().getRZHeight()*12/320*1/6));
		         }
		         
		         // The price tag is centered below the bubble, 3/7 of its scaled height down. An
		         // active bubble gets the normal tag and any other state the grey one.
		         gc.translate((int)upimg[i].getX(now), (int)(upimg[i].getY(now) + upimg[i].getHeight()*activity.getCanvas().getHFactor()*3f/7f));
		         if (isupgrade[i] == 1)
		            gc.drawImage(roomtag, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
		         else
		            gc.drawImage(graytag, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
		         
		         // The price shown is always the first capacity cost, because this label only
		         // appears for rooms with no capacity yet.
		         String text = "$" + C2MValues.CAPACITY_UPGRADE_COST[i][0];
		         gc.translate(-activity.getCartoon().measure(text)/2, -(activity.getCanvas().getRZHeight()*12/320)/2);
		         activity.getCartoon().renderString(gc, -1, text);
		         gc.translate(-(-activity.getCartoon().measure(text)/2), -(-(activity.getCanvas().getRZHeight()*12/320)/2));
		         gc.translate(-(int)upimg[i].getX(now), -(int)(upimg[i].getY(now) + upimg[i].getHeight()*activity.getCanvas().getHFactor()*3f/7f));
		      }
		   }
		}
		
		//Appliance selection
		if (getAppCode(select_appliance) < 5)
      {
      	// When an appliance is selected, it gets a colored backing rectangle, colored by room,
      	// 12/11 of its size and centered on it. The appliance and its bubble are then drawn again
      	// on top. Example: a 110-wide appliance gets a 120-wide rectangle starting 60 left of its
      	// center.
      	switch (getAppCode(select_appliance))
      	{
	      	case 1:
	      		gc.setColor(0xFFFFFF15);
	      		break;
	      	case 2:
	      		gc.setColor(0xFF00FF31);
	      		break;
	      	case 3:
	      		gc.setColor(0xFF00DAFF);
	      		break;
	      	case 4:
	      		gc.setColor(0xFFFF9A00);
	      		break;
	      	default: 
	      		gc.setColor(0xFFFF21BF);
	      		break;
      	}
      	
         gc.fillRect((int)(select_appliance.getX(now) - (select_appliance.getWidth()*6/11)), (int)(select_appliance.getY(now) - select_appliance.getHeight()*activity.getCanvas().getHFactor()*6f/11f), 
               select_appliance.getWidth()*12/11, (int)(select_appliance.getHeight()*activity.getCanvas().getHFactor()*12f/11f));
         select_appliance.render(gc, now);
         if (isupgrade[getAppCode(select_appliance)] >= 0)
            upimg[getAppCode(select_appliance)].render(gc, now);
      }
		else
		{
			// With no appliance selected, four thin bars, each 1/20 thick, outline a box. Its left
			// edge is oven1's x plus 3/5 of its width, its width is drink's width and its height
			// is oven1's scaled height. Its top is the midpoint between oven1's top and drink's
			// bottom.
			gc.setColor(0xFF3E3E3E);
			gc.fillRect((int)(getAppliance(0).getX(now) + (3 * getAppliance(0).getWidth())/5), 
               (int)(getAppliance(0).getY(now) + getAppliance(2).getY(now) - getAppliance(0).getHeight()*activity.getCanvas().getHFactor()/2 + getAppliance(2).getHeight()*activity.getCanvas().getHFactor()/2)/2,
					getAppliance(2).getWidth(), (int)(getAppliance(0).getHeight()*activity.getCanvas().getHFactor()/20));
			gc.fillRect((int)(getAppliance(0).getX(now) + (3 * getAppliance(0).getWidth())/5), 
               (int)(getAppliance(0).getY(now) + getAppliance(2).getY(now) - getAppliance(0).getHeight()*activity.getCanvas().getHFactor()/2 + getAppliance(2).getHeight()*activity.getCanvas().getHFactor()/2)/2,
					getAppliance(2).getWidth()/20, (int)(getAppliance(0).getHeight()*activity.getCanvas().getHFactor()));
			gc.fillRect((int)(getAppliance(0).getX(now) + (3 * getAppliance(0).getWidth())/5), 
               (int)((getAppliance(0).getY(now) + getAppliance(2).getY(now) - getAppliance(0).getHeight()*activity.getCanvas().getHFactor()/2 + getAppliance(2).getHeight()*activity.getCanvas().getHFactor()/2)/2 +
					getAppliance(0).getHeight()*activity.getCanvas().getHFactor()*19/20),
					getAppliance(2).getWidth(), (int)(getAppliance(0).getHeight()*activity.getCanvas().getHFactor()/20));
			gc.fillRect((int)(getAppliance(0).getX(now) + (3 * getAppliance(0).getWidth())/5 + getAppliance(2).getWidth()*19/20), 
               (int)(getAppliance(0).getY(now) + getAppliance(2).getY(now) - getAppliance(0).getHeight()*activity.getCanvas().getHFactor()/2 + getAppliance(2).getHeight()*activity.getCanvas().getHFactor()/2)/2,
					getAppliance(2).getWidth()/20, (int)(getAppliance(0).getHeight()*activity.getCanvas().getHFactor()));
		}
		
		//Info (Icon and slots)
		for (int i = 1; i != 6; i = (i+2)%7)
		{
			if (activity.getCapacity(i) > 0)
			{
				if (i < 5)
				{
				   gc.translate((int)getAppliance(i).getX(now), 
                  (int)(getAppliance(i).getY(now) + getAppliance(i).getHeight()*activity.getCanvas().getHFactor()*9f/25f));
				   
				   // Hearts float upward for 1500 ms after a cure. Each heart's rise uses its own
				   // time offset.
				   if (now - finish_times[i] < 1500)
				   {
				      // (k*2 % 5) * 100 gives offsets 0, 200, 400, 100 and 300 ms for k = 0 to 4,
				      // so neighboring hearts rise out of step.
				      for (int k = 0; k < 5; k++)
				         gc.drawImage(activity.getHeart(), 
				               -getAppliance(i).getWidth()*2/3 + getAppliance(i).getWidth()*k/6,
				               (int)(-getAppliance(i).getWidth()*(now - finish_times[i] + k*2%5*100) / 1000), Graphics.HCENTER | Graphics.VCENTER);
				   }
				}
				else
					gc.translate((int)(width/2f), (int)(getAppliance(0).getY(now) + getAppliance(0).getHeight()*activity.getCanvas().getHFactor()*9f/25f));
				
				gc.drawImage(infos[i], 0, 0, Graphics.HCENTER | Graphics.VCENTER);
				if (i < 5)
				{
					gc.drawImage(dots[4], 0, (int)(infos[i].getHeight()*activity.getCanvas().getHFactor()*8f/174f), Graphics.TOP | Graphics.HCENTER);
					
					// Stress below 0.7 draws green, below 1 yellow, and anything else red.
					float stress = activity.getStress(i);
					if (stress < 0.7f)
					gc.setColor(0xFF00AA00);
				else if (stress < 1f)
					gc.setColor(0xFFCCCC00);
				else
					gc.setColor(0xFFCC0000);
				// The bar fills 18/19 of the background width times stress, capped at full when
				// stress is above 1. Example: a background 190 wide gives 180, so stress 0.5 fills
				// 90.
				if (stress > 1)
					gc.fillRect(-dots[4].getWidth()*9/19, 
							(int)(infos[i].getHeight()*activity.getCanvas().getHFactor()*8f/174f + dots[4].getHeight()*activity.getCanvas().getHFactor()/5), 
							dots[4].getWidth()*18/19, (int)(dots[4].getHeight()*activity.getCanvas().getHFactor()*4f/5f));
				else
					gc.fillRect(-dots[4].getWidth()*9/19, (int)(infos[i].getHeight()*activity.getCanvas().getHFactor()*8f/174f + dots[4].getHeight()*activity.getCanvas().getHFactor()/5), 
							(int)(dots[4].getWidth()*18/19 * stress), (int)(dots[4].getHeight()*activity.getCanvas().getHFactor()*4f/5f));
				
				// Slot markers are laid out one marker width apart. Only slot 0 can show progress
				// (in progress, or complete when getProgress returns -2). Any other occupied slot
				// shows the occupied marker.
				for (int j = 0; j < activity.getCapacity(i); j++)
				{
					if (activity.getPatients(i)[j].isEmpty())
						gc.drawImage(dots[0], -dots[4].getWidth()/2 + dots[3].getWidth()*(j*2)/2, 
								(int)(-dots[4].getHeight()*activity.getCanvas().getHFactor()*3f/4f - dots[3].getHeight()*activity.getCanvas().getHFactor()/2), 
								Graphics.TOP | Graphics.LEFT);
					else if (j == 0 && activity.getPatients(i)[j].getProgress(now) != -1)
					{
						if (activity.getPatients(i)[j].getProgress(now) == -2)
							gc.drawImage(dots[3], -dots[4].getWidth()/2 + dots[3].getWidth()*(j*2)/2, 
									(int)(-dots[4].getHeight()*activity.getCanvas().getHFactor()*3f/4f - dots[3].getHeight()*activity.getCanvas().getHFactor()/2), 
									Graphics.TOP | Graphics.LEFT);
						else
							gc.drawImage(dots[2], -dots[4].getWidth()/2 + dots[3].getWidth()*(j*2)/2, 
									(int)(-dots[4].getHeight()*activity.getCanvas().getHFactor()*3f/4f - dots[3].getHeight()*activity.getCanvas().getHFactor()/2), 
									Graphics.TOP | Graphics.LEFT);
					} else
						gc.drawImage(dots[1], -dots[4].getWidth()/2 + dots[3].getWidth()*(j*2)/2, 
								(int)(-dots[4].getHeight()*activity.getCanvas().getHFactor()*3f/4f - dots[3].getHeight()*activity.getCanvas().getHFactor()/2), 
								Graphics.TOP | Graphics.LEFT);
				}
				} else {
               // Room 5 has no stress bar, so its markers sit higher and show only empty or
               // occupied.
               for (int j = 0; j < activity.getCapacity(i); j++)
               {
                  if (activity.getPatients(i)[j].isEmpty())
                     gc.drawImage(dots[0], -dots[4].getWidth()/2 + dots[3].getWidth()*(j*2)/2, 
                           (int)(-dots[3].getHeight()*activity.getCanvas().getHFactor()/2), 
                           Graphics.TOP | Graphics.LEFT);
                  else
                     gc.drawImage(dots[1], -dots[4].getWidth()/2 + dots[3].getWidth()*(j*2)/2, 
                           (int)(-dots[3].getHeight()*activity.getCanvas().getHFactor()/2), 
                           Graphics.TOP | Graphics.LEFT);
               }
				}
				
				if (i < 5)
				{
					gc.translate(-(int)getAppliance(i).getX(now), 
	                  -(int)(getAppliance(i).getY(now) + getAppliance(i).getHeight()*activity.getCanvas().getHFactor()*9f/25f));
				}
				else
					gc.translate(-(int)(width/2f), 
							-(int)(getAppliance(0).getY(now) + getAppliance(0).getHeight()*activity.getCanvas().getHFactor()*9f/25f));
			}
		}
		// The card and its send button are drawn after the room info, so they cover it.
		for (int i = 0; i < menus.size(); i++)
			if (!((AnimatedElement)menus.get(i)).render(gc, now))
				isdone = false;
		
		for (int l = 0; l < activity.getOrders().size(); l++)
		{
			if (((AnimatedOrder)activity.getOrders().get(l)).isTaken())
				continue;
			
			//Lazy deliverers
			boolean all_busy = true;
			// The warning blinks only when there is an untaken order and some deliverer reports a
			// state of 2 or less. The enclosing loop breaks after the first untaken order, so it is
			// checked once per frame.
			for (int k = 0; k < activity.getDeliverers(); k++)
				if (activity.getDeliveryState(k) <= 2)
					all_busy = false;
			if (!all_busy)
			{
				// now % 700 > 350 shows the warning for 349 ms out of every 700. Example: at 1051
				// it is shown; at 1050 and 1400 it is hidden.
				if (now % 700 > 350)
               gc.drawImage(warning,
                     (int)((map.getX(now) - warning.getWidth()/2)),
                     (int)(map.getY(now) - (warning.getHeight()*activity.getCanvas().getHFactor())/2), 
                     Graphics.TOP | Graphics.LEFT);
				isdone = false;
			}
			
			break;
		}
		
		// Draws the patient row of the selected room, or of room 5 when none is selected, since
		// getAppCode(null) is 5.
		for (int j = 0; j < activity.getCapacity(getAppCode(select_appliance)); j++)
      {
         activity.getPatients(getAppCode(select_appliance))[j].renderInPlace(gc, now, j, getAppCode(select_appliance));
      }
		
		if (getAppCode(select_appliance) < 5)
      {
		   if (!activity.getPatients(getAppCode(select_appliance))[0].isEmpty())
		   {
      	   // An exclamation mark marks the first patient once its progress reaches 1 or reports
      	   // -2.
      	   if (activity.getPatients(getAppCode(select_appliance))[0].getProgress(now) >= 1 ||
      	         activity.getPatients(getAppCode(select_appliance))[0].getProgress(now) == -2)
      	   {
               gc.drawImage(exclamation, (int)(activity.getPatients(getAppCode(select_appliance))[0].getX(now) - exclamation.getWidth()/2), 
                     (int)(activity.getPatients(getAppCode(select_appliance))[0].getY(now) - (exclamation.getHeight()*activity.getCanvas().getHFactor()/2)), 
                     Graphics.TOP | Graphics.LEFT);
            }
		   }
      }
		
		// The card closes as soon as the selected slot becomes empty, for example after a cure or
		// a move.
		if (orderloaded)
		{
		   if (activity.getPatients(getAppCode(select_appliance))[patient_select].isEmpty())
		   {
		      unloadOrder();
		      patient_select = -1;
		   }
		   else
		   {
   			for (int i = 0; i < orderitems.size(); i++)
   			{
               // The portrait is drawn at a fixed offset from the scene's top. The stress label
               // sits to its right with a bar below it.
               if (activity.getPatients(getAppCode(select_appliance))[patient_select].isCured(i))
                  ((OrderItem)orderitems.get(i)).addOne();
   				
   				if (!((OrderItem)orderitems.get(i)).render(gc, now))
   				{
   					isdone = false;
   				}
   			}
   			gc.translate((int)(0.32747397f*width), (int)(scene.getY(0) + -0.087890625f*width));
   			gc.drawImage(activity.getPatients(getAppCode(select_appliance))[patient_select].getBMP(), 
   					0, 0, Graphics.TOP | Graphics.LEFT);
   			gc.translate(-(int)(0.32747397f*width), -(int)(scene.getY(0) + -0.087890625f*width));
   			gc.translate((int)(0.48828125f*width), (int)(scene.getY(0) + -0.080078125f*width));
            activity.getKomika().renderString(gc, 0xFF000000, C2MValues.TEXT_STRESS[activity.getLanguage()]);
            gc.translate(0, activity.getCanvas().getRZHeight()*12/320*4/3);
               gc.setColor(0xFF000000);
               // The bar is a black strip as wide as the "stress" label, overlaid with the
               // patient's stress color over width × stress. Example: a 100-pixel label at stress
               // 0.4 fills 40 pixels.
               gc.fillRect(0, 0, 
                     activity.getKomika().measure(C2MValues.TEXT_STRESS[activity.getLanguage()]), activity.getCanvas().getRZHeight()*12/320*2/3);
               gc.setColor(activity.getPatients(getAppCode(select_appliance))[patient_select].getStressColor());
               gc.fillRect(0, 1, 
                     (int)(activity.getKomika().measure(C2MValues.TEXT_STRESS[activity.getLanguage()])*activity.getPatients(getAppCode(select_appliance))[patient_select].getStress()), 
                     activity.getCanvas().getRZHeight()*12/320*2/3 - 1);
            gc.translate(-(int)(0.48828125f*width), -(int)(scene.getY(0) + -0.080078125f*width)
                  - activity.getCanvas().getRZHeight()*12/320*4/3);
            
            // The send label is centered on orderok and drawn only when an appliance is selected,
            // matching when loadOrder put the button into menus.
            if (getAppCode(select_appliance) < 5)
            {
               gc.translate((int)(orderok.getX(now) - activity.getBrady().measure(C2MValues.TEXT_SEND_TO_LOBBY[activity.getLanguage()])/2), 
                     (int)(orderok.getY(now) - activity.getCanvas().getRZHeight()*12/320/2));
               activity.getBrady().renderString(gc, 0xFFFFFFFF, C2MValues.TEXT_SEND_TO_LOBBY[activity.getLanguage()]);
               gc.translate(-(int)(orderok.getX(now) - activity.getBrady().measure(C2MValues.TEXT_SEND_TO_LOBBY[activity.getLanguage()])/2), 
                     -(int)(orderok.getY(now) - activity.getCanvas().getRZHeight()*12/320/2));
            }
		   }
		}
		// Overlays are drawn in an else-if chain, so only one of level-up, dialog or upgrade is
		// painted per frame. The pause options are drawn separately further down.
		if (leveluploaded)
		{
		   for (int i = 0; i < overmenu.size(); i++)
         {
            if (!((AnimatedElement)overmenu.get(i)).render(gc, now))
               isdone = false;
         }
		   
		   // Victory draws its heading and then each TEXT_VICTORY line, 70 units apart and
		   // centered.
		   if (isvictory)
		   {
		      gc.translate((int)(width/2f - (activity.getBrady().measure(C2MValues.TEXT_CONGRATULATIONS[activity.getLanguage()]))/2), 
	               (int)(leveluppanel.getY(now) + -0.20507812f*width) );
             activity.getBrady().renderString(gc, 0xFFFFFFFF, C2MValues.TEXT_CONGRATULATIONS[activity.getLanguage()]);
             gc.translate(-(int)(width/2f - (activity.getBrady().measure(C2MValues.TEXT_CONGRATULATIONS[activity.getLanguage()]))/2), 
	               -(int)(leveluppanel.getY(now) + -0.20507812f*width) );
		      for (int i = 0; i < C2MValues.TEXT_VICTORY[activity.getLanguage()].length; i++)
	         {
	            gc.translate((int)(width/2f- (activity.getKomika().measure(C2MValues.TEXT_VICTORY[activity.getLanguage()][i].toUpperCase()))/2), 
		               (int)(leveluppanel.getY(now) + (-181f + 70f*i)/2048f*4f/3f*width) );
	            activity.getKomika().renderString(gc, 0xFF000000, C2MValues.TEXT_VICTORY[activity.getLanguage()][i].toUpperCase());
	            gc.translate(-(int)(width/2f- (activity.getKomika().measure(C2MValues.TEXT_VICTORY[activity.getLanguage()][i].toUpperCase()))/2), 
		               -(int)(leveluppanel.getY(now) + (-181f + 70f*i)/2048f*4f/3f*width) );
	         }
		   }
		   else
		   {
   		   gc.translate((int)(width/2f - (activity.getBrady().measure(C2MValues.TEXT_CONGRATULATIONS[activity.getLanguage()]))/2), 
   		           (int)(leveluppanel.getY(now) + -0.17317708f*width) );
             activity.getBrady().renderString(gc, 0xFFFFFFFF, C2MValues.TEXT_CONGRATULATIONS[activity.getLanguage()]);
             gc.translate(-(int)(width/2f - (activity.getBrady().measure(C2MValues.TEXT_CONGRATULATIONS[activity.getLanguage()]))/2), 
                     -(int)(leveluppanel.getY(now) + -0.17317708f*width) );
   		   gc.translate((int)(width/2f - (activity.getBrady().measure(C2MValues.TEXT_REACHED_LEVEL[activity.getLanguage()]))/2), 
   		           (int)(leveluppanel.getY(now) + -0.10221354f*width) );
             activity.getBrady().renderString(gc, 0xFF000000, C2MValues.TEXT_REACHED_LEVEL[activity.getLanguage()]);
             gc.translate(-(int)(width/2f - (activity.getBrady().measure(C2MValues.TEXT_REACHED_LEVEL[activity.getLanguage()]))/2), 
                     -(int)(leveluppanel.getY(now) + -0.10221354f*width) );
   		   gc.translate((int)(width/2f - (activity.getCartoon().measure(String.valueOf(activity.getLevel())))/2), 
   		           (int)(leveluppanel.getY(now) + -0.022786459f*width) );
               activity.getCartoon().renderString(gc, StatusBar.COLOR, String.valueOf(activity.getLevel()));
               gc.translate(-(int)(width/2f - (activity.getCartoon().measure(String.valueOf(activity.getLevel())))/2), 
                     -(int)(leveluppanel.getY(now) + -0.022786459f*width) );
	      }
		}
		else if (dialogloaded)
		{
		   // For certain message ids, a scene element is drawn again before the dialog, so it
		   // shows above the rest of the scene while the dialog box still covers its own area.
		   if (last_dialog == 150)
		   {
		      activity.getPatients(5)[0].renderInPlace(gc, now, 0, 5);
            activity.getPatients(5)[1].renderInPlace(gc, now, 1, 5);
		   }
		   
		   if (last_dialog == 154)
		      this.oven1.render(gc, now);
		   if (last_dialog == 112)
            this.drink.render(gc, now);
		   if (last_dialog == 127)
            this.upimg[1].render(gc, now);
		   if (last_dialog == 131)
		   {
	         this.upimg[0].render(gc, now);
	         this.upimg[2].render(gc, now);
		   }
		   if (last_dialog == 134)
            this.map.render(gc, now);
		   
         for (int i = 0; i < overmenu.size(); i++)
         {
            if (!((AnimatedElement)overmenu.get(i)).render(gc, now))
               isdone = false;
         }
			// The speaker's name comes from the portrait resource string, with the same mapping
			// used to pick the portrait.
			gc.translate((int)(width * 159f/1536f), (int)(bwood.getY(0) + -0.71875f*width) );
			if (dialog_res.equals("dialogue_admin"))
				activity.getCartoon().renderString(gc, 0xFF000000, C2MValues.CHARACTER_NAMES[activity.getLanguage()][0]);
			else if (dialog_res.equals("dialogue_doctor"))
				activity.getCartoon().renderString(gc, 0xFF000000, C2MValues.CHARACTER_NAMES[activity.getLanguage()][1]);
         else if (dialog_res.equals("dialogue_dispatcher"))
            activity.getCartoon().renderString(gc, 0xFF000000, C2MValues.CHARACTER_NAMES[activity.getLanguage()][2]);
         else
            activity.getCartoon().renderString(gc, 0xFF000000, C2MValues.CHARACTER_NAMES[activity.getLanguage()][3]);
			gc.translate(-(int)(width * 159f/1536f), -(int)(bwood.getY(0) + -0.71875f*width) );
			
			gc.translate((int)(width * 195f/1536f), (int)(bwood.getY(0) + -0.5807292f*width) );
			// Shows the current page: line dialog_index and, when it exists, the line after it.
			activity.getKomika().renderString(gc, 0xFFFFFFFF, dialog_lines[dialog_index]);
			gc.translate(-(int)(width * 195f/1536f), -(int)(bwood.getY(0) + -0.5807292f*width) );
			if (dialog_lines.length > dialog_index + 1)
			{
   			gc.translate((int)(width * 195f/1536f), (int)(bwood.getY(0) + -0.49609375f*width));
   			activity.getKomika().renderString(gc, 0xFFFFFFFF, dialog_lines[dialog_index + 1]);
   			gc.translate(-(int)(width * 195f/1536f), -(int)(bwood.getY(0) + -0.49609375f*width));
			}
			
		}
		else if (upgradeloaded)
		{
		   // pause() is called on every frame the upgrade menu is shown. UP_BACK, UP_UPGRADE and
		   // goBack resume the game.
		   activity.pause();
			
		   for (int i = 0; i < overmenu.size(); i++)
         {
            if (!((AnimatedElement)overmenu.get(i)).render(gc, now))
               isdone = false;
         }
			
			gc.setColor(0xFFFFFFFF);
			// Capacity tag: when capacity is below 5, it shows the next capacity cost, or "level
			// N" while the level is below the required one.
			if (activity.getCapacity(getAppCode(select_appliance)) < 5)
			{
            String text;
			   if (activity.getLevel() >= C2MValues.CAPACITY_UPGRADE_LEVEL[getAppCode(select_appliance)][activity.getCapacity(getAppCode(select_appliance))])
               text = "$" + C2MValues.CAPACITY_UPGRADE_COST[getAppCode(select_appliance)][activity.getCapacity(getAppCode(select_appliance))];
            else
               text = C2MValues.TEXT_LEVEL[activity.getLanguage()] + " " + C2MValues.CAPACITY_UPGRADE_LEVEL[getAppCode(select_appliance)][activity.getCapacity(getAppCode(select_appliance))];
            gc.translate((int)(upupgrade[0].getX(now) - activity.getCartoon().measure(text)/2), 
                  (int)(upupgrade[0].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320/2));
            activity.getCartoon().renderString(gc, 0xFFFFFFFF, text);
            gc.translate(-(int)(upupgrade[0].getX(now) - activity.getCartoon().measure(text)/2), 
                  -(int)(upupgrade[0].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320/2));
			}
			// The speed tag has text only while the current procedure time is above the last table
			// entry. point is the table index equal to the current time and picks the next cost or
			// level; it stays 0 if no entry matches.
			if (activity.getProcedureTime(getAppCode(select_appliance)) >
	               C2MValues.PROCEDURE_TIME_BY_UPGRADE[C2MValues.PROCEDURE_TIME_BY_UPGRADE.length - 1])
      	{
			   int point = 0;
			   // The lookup stops at the first exact match.
			   for (int i = 0; i < C2MValues.PROCEDURE_TIME_BY_UPGRADE.length; i++)
			      if (activity.getProcedureTime(getAppCode(select_appliance)) ==
			      		C2MValues.PROCEDURE_TIME_BY_UPGRADE[i])
         		   {
			         point = i;
			         break;
		         }
			   String text;
            if (activity.getLevel() >= C2MValues.PROCEDURE_TIME_UPGRADE_LEVEL[getAppCode(select_appliance)][point])
               text = "$" + C2MValues.PROCEDURE_TIME_UPGRADE_COST[getAppCode(select_appliance)][point];
            else
               text = C2MValues.TEXT_LEVEL[activity.getLanguage()] + " " + C2MValues.PROCEDURE_TIME_UPGRADE_LEVEL[getAppCode(select_appliance)][point];
            gc.translate((int)(upupgrade[1].getX(now) - activity.getCartoon().measure(text)/2), 
                  (int)(upupgrade[1].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320/2));
            activity.getCartoon().renderString(gc, 0xFFFFFFFF, text);
            gc.translate(-(int)(upupgrade[1].getX(now) - activity.getCartoon().measure(text)/2), 
                  -(int)(upupgrade[1].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320/2));
      	}
			if (activity.getStressCap(getAppCode(select_appliance)) <
                  C2MValues.STRESS_HANDLING_BY_UPGRADE[C2MValues.STRESS_HANDLING_BY_UPGRADE.length - 1])
			{
			   int point = 0;
            for (int i = 0; i < C2MValues.STRESS_HANDLING_BY_UPGRADE.length; i++)
               if (activity.getStressCap(getAppCode(select_appliance)) ==
                     C2MValues.STRESS_HANDLING_BY_UPGRADE[i])
               {
                  point = i;
                  break;
               }
            String text;
            if (activity.getLevel() >= C2MValues.STRESS_HANDLING_UPGRADE_LEVEL[getAppCode(select_appliance)][point])
               text = "$" + C2MValues.STRESS_HANDLING_UPGRADE_COST[getAppCode(select_appliance)][point];
            else
               text = C2MValues.TEXT_LEVEL[activity.getLanguage()] + " " + C2MValues.STRESS_HANDLING_UPGRADE_LEVEL[getAppCode(select_appliance)][point];
            gc.translate((int)(upupgrade[2].getX(now) - activity.getCartoon().measure(text)/2), 
                  (int)(upupgrade[2].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320/2));
            activity.getCartoon().renderString(gc, 0xFFFFFFFF, text);
            gc.translate(-(int)(upupgrade[2].getX(now) - activity.getCartoon().measure(text)/2), 
                  -(int)(upupgrade[2].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320/2));
			}
			
			gc.setColor(0xFF000000);
			// Row labels: a label with a space after its first character is split there into two
			// stacked lines; otherwise it is drawn on one line level with its tag.
			for (int i = 0; i < 3; i++)
			{
				String[] msg;
				switch(i)
				{
					case 1:
						msg = new String[] {C2MValues.TEXT_SPEED[activity.getLanguage()]};
						break;
					case 2:
	               msg = new String[] {C2MValues.TEXT_STRESS_HANDLING[activity.getLanguage()]};
	               break;
					default:
						msg = new String[] {C2MValues.TEXT_CAPACITY[activity.getLanguage()]};
						break;
				}
				if (msg[0].indexOf(" ") > 0)
					msg = new String[] {msg[0].substring(0, msg[0].indexOf(" ")), msg[0].substring(msg[0].indexOf(" ") + 1)};
				if (msg.length == 1)
	            {
					gc.translate((int)(width * 251f/1536f), 
							(int)(upupgrade[i].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320/2));
					activity.getKomika().renderString(gc, 0xFF000000, msg[0]);
					gc.translate(-(int)(width * 251f/1536f), -(int)(upupgrade[i].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320/2));
	            }
				else
				{
					for (int m = 2; m < msg.length; m++)
                  msg[1] += ' ' + msg[m];
					
					gc.translate((int)(width * 251f/1536f), 
							(int)(upupgrade[i].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320*9/8));
					activity.getKomika().renderString(gc, 0xFF000000, msg[0]);
					gc.translate(0, activity.getCanvas().getRZWidth()*4/3*12/320*5/4);
					activity.getKomika().renderString(gc, 0xFF000000, msg[1]);
					gc.translate(-(int)(width * 251f/1536f), -(int)(upupgrade[i].getY(now) - activity.getCanvas().getRZWidth()*4/3*12/320*9/8) - activity.getCanvas().getRZWidth()*4/3*12/320*5/4);
				}
			}
			
			// The menu title is centered near the top of the backdrop and underlined with a bar as
			// wide as the text.
			gc.setColor(0xFF196AC7);
			gc.translate((int)(width*0.48f - activity.getCartoon().measure(C2MValues.TEXT_ROOM_UPGRADES[activity.getLanguage()][getAppCode(select_appliance)])/2), 
					(int)(upupgrade[0].getY(now) + -236f*width/1536f) );
			activity.getCartoon().renderString(gc, 0xFF196AC7, C2MValues.TEXT_ROOM_UPGRADES[activity.getLanguage()][getAppCode(select_appliance)]);
			gc.fillRect(0, (int)(activity.getCanvas().getRZWidth()*4/3*12/320*1.25f), 
			      activity.getCartoon().measure(C2MValues.TEXT_ROOM_UPGRADES[activity.getLanguage()][getAppCode(select_appliance)]),
			      (int)(upupgrade[0].getHeight()*activity.getCanvas().getHFactor()/10f) );
			gc.translate(-(int)(width*0.48f - activity.getCartoon().measure(C2MValues.TEXT_ROOM_UPGRADES[activity.getLanguage()][getAppCode(select_appliance)])/2), 
					-(int)(upupgrade[0].getY(now) + -236f*width/1536f) );
		}
		// One exclamation mark at the map's right edge appears when any deliverer is in state 1 or
		// 2; break stops after the first such deliverer.
		for (int i = 0; i < activity.getDeliverers(); i++)
			if (activity.getDeliveryState(i) == 1 || activity.getDeliveryState(i) == 2)
			{
				gc.drawImage(exclamation, (int)(map.getX(now) + (map.getWidth()/2)), 
							(int)(map.getY(now) - map.getHeight()*activity.getCanvas().getHFactor()/2), Graphics.VCENTER | Graphics.RIGHT);
				break;
			}
		
		
        // While paused, the frame counts as finished, so scheduling uses the delayed redraw
        // instead of redrawing at once.
        if (activity.isPaused())
           isdone = true;
            
		// When paused with no other overlay open, the options panel is built if needed and drawn.
		// It uses System.currentTimeMillis, the same clock loadOptions was given, instead of the
		// game time.
		if (activity.isPaused() && !upgradeloaded && !dialogloaded && !leveluploaded)
		{
		   long cur = System.currentTimeMillis();
         if (!options_loaded)
         {
            loadOptions(width/height, width, height, cur);
         }
		   
		   for (int i = 0; i < overmenu.size(); i++)
         {
            if (!((AnimatedElement)overmenu.get(i)).render(gc, cur))
               isdone = false;
         }
		   
			gc.translate((int)(optioncanv.getX(cur) - (activity.getCartoon().measure(C2MValues.TEXT_PAUSED[activity.getLanguage()]))/2), 
			      (int)(width*408f/1536f + height*(1f - width/height*4f/3f)) );
         activity.getCartoon().renderString(gc, 0xFFFFFFFF, C2MValues.TEXT_PAUSED[activity.getLanguage()]);
         gc.translate(-(int)(optioncanv.getX(cur) - (activity.getCartoon().measure(C2MValues.TEXT_PAUSED[activity.getLanguage()]))/2), 
			      -(int)(width*408f/1536f + height*(1f - width/height*4f/3f)) );
         gc.translate((int)(quit.getX(cur) - (activity.getBrady().measure(C2MValues.TEXT_QUIT_GAME[activity.getLanguage()])/2)), 
		            (int)(quit.getY(cur) - activity.getCanvas().getRZWidth()*4/3*12/320/2) );
		      activity.getBrady().renderString(gc, 0xFFFFFFFF, C2MValues.TEXT_QUIT_GAME[activity.getLanguage()]);
		      gc.translate(-(int)(quit.getX(cur) - (activity.getBrady().measure(C2MValues.TEXT_QUIT_GAME[activity.getLanguage()])/2)), 
		            -(int)(quit.getY(cur) - activity.getCanvas().getRZWidth()*4/3*12/320/2) );
		}
		
		// An unfinished frame redraws immediately. Otherwise the next frame is timed 100 ms
		// (apploaded) or 1000 ms from the previous one. Example: 30 ms after the last frame, the
		// delay is 70 or 970.
		if (!isdone)
			activity.invalidate();
		else if (apploaded)
			activity.postInvalidateDelayed(100 - (now - last_time));
		else
			activity.postInvalidateDelayed(1000 - (now - last_time));
		last_time = now;
	}
	
	/**
	 * Maps an appliance to its room index: oven1 to 0, oven2 to 1, drink to 2, salad to 3 and
	 * dessert to 4. Null, or any other object, gives 5. Callers use the result to index patient
	 * arrays, upimg, isupgrade and the tables in C2MValues.
	 */
	public int getAppCode(Appliance app) {
	   if (app == null)
	      return 5;
		else if (app == oven1)
			return 0;
		else if (app == oven2)
		   return 1;
		else if (app == drink)
			return 2;
		else if (app == salad)
			return 3;
		else if (app == dessert)
			return 4;
		else
			return 5;
	}
	
	/**
	 * Inverse of getAppCode for 0–4. Index 5 and any other value return null, as does an appliance
	 * that was never loaded.
	 */
	public Appliance getAppliance(int index) {
	   switch (index) {
	      case 0: 
	         return oven1;
	      case 1: 
	         return oven2;
	      case 2:
	         return drink;
	      case 3: 
	         return salad;
	      case 4: 
	         return dessert;
	      default:
	         return null;
	   }
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
	   int action = ev.getAction();
	   
	   activity.invalidate();
	   // Touches before loadResources has run are ignored, because the elements they would hit do
	   // not exist yet.
	   if (!loaded)
		   return false;
		
		switch(action) {
			case MotionEvent.PRESS:
				if (leveluploaded)
				{
				   // Hit tests use fractions of the canvas size: pixel x over canvas width and
				   // pixel y over canvas height. Example: x 240 on a 480-wide canvas is 0.5.
				   if (levelupok.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
				   {
				      select_option = MenuOption.LEVELUP_OK;
				      levelupok.setFilter(MenuView.filter_dark);
				      activity.playSound("standard_click");
				   }
				   return true;
				}
				else if (dialogloaded)
				{
				   if (dialog_btn.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
	            {
               	select_option = MenuOption.DIALOG;
               	dialog_btn.setFilter(MenuView.filter_dark);
               	activity.playSound("standard_click");
	            }
				   return true;
				}
				else if (upgradeloaded)
				{
					if (upback.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
					{
						select_option = MenuOption.UP_BACK;
						upback.setFilter(MenuView.filter_dark);
						activity.playSound("standard_click");
					}
					else
					{
						for (int i = 0; i < 3; i++)
						{
							if (upupgrade[i] != null && upupgrade[i].inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
							{
								if (activity.upgradeAvailable(getAppCode(select_appliance), i) == 1)
								{
									select_option = MenuOption.UP_UPGRADE;
									upupgrade[i].setFilter(MenuView.filter_dark);
									activity.playSound("confirm_upgrade");
									upgrade_over = i;
								}
							}
						}
					}
					return true;
				}
				else if (pause.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
					{
						select_option = MenuOption.PAUSE;
						pause.setFilter(MenuView.filter_dark);
						activity.playSound("standard_click");
						return true;
					}
				
				// While paused, only the three options buttons respond, and the press is consumed
				// either way.
				if (activity.isPaused())
				{
					if (options_loaded)
					{
						if (quit.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.QUIT;
							quit.setFilter(MenuView.filter_dark);
							activity.playSound("standard_click");
						}
						else if (sound.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.SOUND;
							sound.setFilter(MenuView.filter_dark);
							activity.playSound("standard_click");
						}
						else if (back.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.BACK;
							back.setFilter(MenuView.filter_dark);
							activity.playSound("standard_click");
						}
					}
					return true;
				} else {
				   // A map press does not return, so the later checks can still replace
				   // select_option.
				   if (map.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()) && !deliveryloaded)
					{
						select_option = MenuOption.MAP;
						map.setFilter(MenuView.filter_dark);
						activity.playSound("standard_click");
					}
				   
				   // With a card open for an appliance room, the send button starts a move to room
				   // 5. Otherwise the speed buttons are checked.
				   if (orderloaded)
               {
                  if (orderok.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()) && 
                   		getAppCode(select_appliance) != 5)
                  {
                     select_option = MenuOption.APPLIANCE;
                     patient_room = 5;
                     orderok.setFilter(MenuView.filter_dark);
                     activity.playSound("assigned_patient");
                     return true;
                  }
               }
               else
               {
               	if (speedup != null && 
               			speedup.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), 
               					(float)ev.getY()/activity.getCanvas().getRZHeight()))
               	{
               		select_option = MenuOption.APP_NEXT;
               		speedup.setFilter(MenuView.filter_dark);
               		activity.playSound("speedup_special");
               		return true;
               	}
               	if (calmdown != null && 
                       calmdown.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), 
                           (float)ev.getY()/activity.getCanvas().getRZHeight()))
                  {
                     select_option = MenuOption.APP_PREV;
                     calmdown.setFilter(MenuView.filter_dark);
                     activity.playSound("stressdown_special");
                     return true;
                  }
               }
				   
				   // Bubble presses are ignored while a patient is selected, so a pending move
				   // cannot open the upgrade menu.
				   for (int i = 0; i < 5; i++)
				   {
				      if (isupgrade[i] != 1 || patient_select >= 0)
				         continue;
				      if (upimg[i].inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
				      {
				         select_option = MenuOption.APP_PLUS;
				         patient_room = i;
				         
				         float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
				         
				         float width = background.getWidth();
				         float height = activity.getCanvas().getRZHeight() / scale;
				         loadApp(width/height, width, height);
				         
				         upimg[i].setFilter(MenuView.filter_dark);
				         activity.playSound("standard_click");
				         return true;
				      }
				   }
				   
					// While a patient is selected, an appliance becomes the move target. Otherwise
					// pressing it selects it as the current room.
					for (int i = 0; i < appliances.size(); i++)
						if (((Appliance)appliances.get(i)).inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							if (patient_select >= 0)
							{
								select_option = MenuOption.APPLIANCE;
								patient_room = getAppCode((Appliance)appliances.get(i));
								((Appliance)appliances.get(i)).setFilter(MenuView.filter_dark);
								activity.playSound("assigned_patient");
							} 
							else
							{
								select_option = MenuOption.APPLIANCE;
								select_appliance = (Appliance)appliances.get(i);
								((Appliance)appliances.get(i)).setFilter(MenuView.filter_dark);
								activity.playSound("standard_click");
							}
							return true;
						}
					
					//Waiting room
					if ((float)ev.getX()/activity.getCanvas().getRZWidth() > 0.3f && (float)ev.getX()/activity.getCanvas().getRZWidth() < 0.7f &&
							ev.getY()*background.getWidth()/activity.getCanvas().getRZWidth() < oven1.getY(last_time) + oven1.getHeight()*activity.getCanvas().getHFactor()/2 &&
							ev.getY()*background.getWidth()/activity.getCanvas().getRZWidth() > oven1.getY(last_time) - oven1.getHeight()*activity.getCanvas().getHFactor() &&
							patient_select < 0)
					{
						// The waiting-room band is x between 0.3 and 0.7 of the screen, with y
						// converted to logical units: pixel y times background width over canvas
						// width. Example: with scale 0.5, y 300 becomes 600. That value is then
						// compared against oven1's vertical extent. A press there deselects the
						// appliance.
						if (select_appliance != null)
						{
							select_option = MenuOption.APPLIANCE;
							select_appliance = null;
							activity.playSound("standard_click");
						}
						return true;
					}
					
					// A patient slot pressed while another is selected becomes the swap target;
					// otherwise an occupied slot becomes the selection.
					for (int i = 0; i < activity.getCapacity(getAppCode(select_appliance)); i++)
	               if (activity.getPatients(getAppCode(select_appliance))[i].inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
	               {
	                  if (patient_select >= 0)
	                  {
	                     patient_move = i;
	                     select_option = MenuOption.ORDER_OK;
	                     activity.getPatients(getAppCode(select_appliance))[patient_move].setFilter(MenuView.filter_dark);
	                     activity.playSound("assigned_patient");
	                  }
	                  else if (!activity.getPatients(getAppCode(select_appliance))[i].isEmpty())
	                  {
	                     patient_select = i;
	                     select_option = MenuOption.ORDER;
	                     activity.getPatients(getAppCode(select_appliance))[i].setFilter(MenuView.filter_dark);
	                     activity.playSound("standard_click");
	                  }
	               }
				}
				return true;
			
			case MotionEvent.RELEASE:
				
				// RELEASE acts on the recorded option. Most actions are skipped while the
				// level-up, upgrade or dialog overlay is open, because those overlays own their
				// own options.
				switch (select_option) {
					case MenuOption.MAP:
                  map.setFilter(null);
                  if (!leveluploaded && !upgradeloaded && !dialogloaded)
                     activity.openMap();
                  break;
					case MenuOption.PAUSE:
						pause.setFilter(null);
						if (!leveluploaded && !upgradeloaded && !dialogloaded)
						{
							activity.togglePause();
							if (options_loaded)
							{
								unloadOptions();
								break;
							}
							float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
						      
						      float width = background.getWidth();
						      float height = activity.getCanvas().getRZHeight() / scale;
						      
						      loadOptions(width/height, width, height, System.currentTimeMillis());
						}
						break;
					// Releasing on the same patient toggles the card: it opens if closed and the
					// slot is occupied, and closes otherwise.
					case MenuOption.ORDER:
						if (!leveluploaded && !upgradeloaded && !dialogloaded)
						{
						   activity.getPatients(getAppCode(select_appliance))[patient_select].setFilter(null);
							if (!orderloaded && !activity.getPatients(getAppCode(select_appliance))[patient_select].isEmpty())
							{
							   float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
							      
							   float width = background.getWidth();
							   float height = activity.getCanvas().getRZHeight() / scale;
							      
							   loadOrder(width/height, width, height);
							   break;
							}
							unloadOrder();
						}
						break;
					// Swaps the two slots within the selected room, skipping the swap when the
					// same slot was tapped twice, then clears the selection and closes the card.
					case MenuOption.ORDER_OK:
               case MenuOption.DELIVERY_NO:
                  activity.getPatients(getAppCode(select_appliance))[patient_move].setFilter(null);
                  if (patient_move != patient_select)
                     activity.movePatient(getAppCode(select_appliance), patient_move, getAppCode(select_appliance), patient_select);
                  patient_move = -1;
                  patient_select = -1;
                  patient_room = -1;
                  unloadOrder();
                  on_order = null;
                  break;
					// With a patient selected, it moves that patient to patient_room (5 through
					// the send button), unless the target is the current room. Without one, it
					// completes the appliance selection: a waiting-room release offers tutorial
					// 150 instead.
					case MenuOption.APPLIANCE:
					   if (!leveluploaded && !upgradeloaded && !dialogloaded)
					   {
	                  if (patient_select >= 0)
	                  {
	                     if (patient_room == 5)
	                        orderok.setFilter(null);
	                     else
	                        getAppliance(patient_room).setFilter(null);
	                     if (patient_room != getAppCode(select_appliance))
	                        activity.movePatient(patient_room, -1, getAppCode(select_appliance), patient_select);
	                     unloadOrder();
	                     patient_select = -1;
	                     patient_room = -1;
	                     break;
	                  }
	                  if (select_appliance == null)
	                  {
	                     checkMessage(150); 
	                     break;
	                  }
	                  
	                  // On a new game with room 5's second slot occupied, message 52 is shown and
	                  // its seen flag is cleared, so the same condition can show it again.
	                  if (activity.getPoints() == 0 && !activity.getPatients(5)[1].isEmpty())
               		{
               			checkMessage(152);
               			activity.getPrefEditor().putBoolean("msg_52", false);
            			activity.getPrefEditor().commit();
               		}
                  
	                  select_appliance.setFilter(null); select_appliance.clearSignal();
	                  
	                  float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
	                     
	                  float width = background.getWidth();
	                  float height = activity.getCanvas().getRZHeight() / scale;
	                     
	                  loadApp(width/height, width, height);
	               }
						break;
					case MenuOption.APP_OK:
						if (patient_room == -1 && patient_select != -1)
						{
							select_appliance.setFilter(null);
							unloadOrder();
							patient_select = -1;
							patient_room = -1;
							break;
						}
						select_appliance.setFilter(null);
						patient_room = -1;
						patient_select = -1;
						unloadApp();
						activity.getCanvas().setFocus(select_appliance);
						select_appliance = null;
						break;
					case MenuOption.APP_NEXT:
					   speedup = null;
					   activity.speedUp(last_time);
					   break;
					case MenuOption.APP_PREV:
					   calmdown = null;
					   activity.calmDown(last_time);
					   break;
					// The bubble of an unbuilt room buys the room, loads its appliance and works
					// out every active bubble again. The bubble of a built room selects that
					// appliance and opens its upgrade menu.
					case MenuOption.APP_PLUS:
					   upimg[patient_room].setFilter(null);
					   if (!leveluploaded && !upgradeloaded && !dialogloaded)
                  {
                     float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
                     
                     float width = background.getWidth();
                     float height = activity.getCanvas().getRZHeight() / scale;
					   
				         if (activity.getCapacity(patient_room) == 0)
				         {
				            upimg[patient_room] = null;
				            isupgrade[patient_room] = -1;
				            activity.upgradeAppliance(patient_room, 0);
				            
				            switch (patient_room)
		                  {
		                     case 1:
		                        loadOven2(width/height, width, height, last_time);
		                        break;
		                     case 3:
		                        loadSalad(width/height, width, height, last_time);
		                        break;
		                     case 4:
		                        loadDessert(width/height, width, height, last_time);
		                        break;
		                  }
				            
				            patient_room = -1;
				            
				            // For each active bubble, a kind that is buyable (1) keeps it active,
				            // as long as the room is built or its add-room kind is buyable.
				            // Otherwise isupgrade becomes 0 when some kind reports 0 and -1 when
				            // none does, and an unbuilt room's bubble is dropped when none reports
				            // 0.
				            for (int i = 0; i < 5; i++)
		                  {
		                     if (isupgrade[i] != 1)
		                        continue;
		                     boolean no_upgrade = false;
		                     int j;
		                     for (j = 0; j < 3; j++)
		                     {
		                        if (activity.upgradeAvailable(i, j) == 1 && (activity.getCapacity(i) > 0 || 
		                              activity.upgradeAvailable(i, 0) == 1))
		                        {
		                           no_upgrade = false;
		                           break;
		                        }
		                        if (activity.upgradeAvailable(i, j) == 0)
		                           no_upgrade = true;
		                     }
		                     if (j == 3)
		                     {
		                        if (!no_upgrade && activity.getCapacity(i) == 0 && upimg[i] != null)
	                           {
		                           upimg[i] = null;
	                           }
		                        if (no_upgrade)
		                           isupgrade[i] = 0;
		                        else
		                           isupgrade[i] = -1;
		                     }
		                     
		                  }
				         }
				         else
				         {
				            // The upgrade menu needs select_appliance set, because onDraw and the
				            // UP_UPGRADE release read the room from getAppCode(select_appliance).
				            select_appliance = getAppliance(patient_room);
				            select_appliance.setFilter(null);
				            
				            loadApp(width/height, width, height);
				            loadUpgrade(width/height, width, height, patient_room);
		                }
                  }
					   break;
					case MenuOption.UP_BACK:
						unloadUpgrade();
						activity.resume();
						float scale = (float)activity.getCanvas().getRZWidth() / background.getWidth();
                  
                  float width = background.getWidth();
                  float height = activity.getCanvas().getRZHeight() / scale;
						loadApp(width/height, width, height);
						break;
					// Buys the kind recorded in upgrade_over on PRESS, closes the menu, works out
					// the bubbles again by the same rules as APP_PLUS, and resumes.
					case MenuOption.UP_UPGRADE:
					   activity.upgradeAppliance(getAppCode(select_appliance), upgrade_over);
					   unloadUpgrade();
					   for (int i = 0; i < 5; i++)
	                  {
	                     if (isupgrade[i] != 1)
	                        continue;
	                     boolean no_upgrade = false;
	                     int j;
	                     for (j = 0; j < 3; j++)
	                     {
	                        if (activity.upgradeAvailable(i, j) == 1 && (activity.getCapacity(i) > 0 || 
	                              activity.upgradeAvailable(i, 0) == 1))
	                        {
	                           no_upgrade = false;
	                           break;
	                        }
	                        if (activity.upgradeAvailable(i, j) == 0)
	                           no_upgrade = true;
	                     }
	                     if (j == 3)
	                     {
	                        if (!no_upgrade && activity.getCapacity(i) == 0)
                           {
	                           upimg[i] = null;
                           }
	                        if (no_upgrade)
	                           isupgrade[i] = 0;
	                        else
	                           isupgrade[i] = -1;
	                     }
	                     
	                  }
					   activity.resume();
					   break;
					// Advances one page. The button turns to "ok" when the remaining lines fit on
					// this page, and the dialog closes once the index passes the last line (see
					// the 5-line example in loadDialog).
					case MenuOption.DIALOG:
					   dialog_index += LINES_PER_DIALOG;
					   if (dialog_lines.length > dialog_index)
					   {
					      if (dialog_lines.length <= dialog_index + LINES_PER_DIALOG)
					         dialog_btn.setPNG("button_dialogueok");
					      dialog_btn.setFilter(null);
					      break;
					   }
					   else
					   {
					      unloadDialog();
					      break;
					   }
					case MenuOption.QUIT:
					   activity.loadAll();
					   activity.openMainMenu();
					   break;
					// Sound and music preferences are each negated separately and committed
					// together. When sound ends up off, the music is also stopped.
					case MenuOption.SOUND:
					   activity.getPrefEditor().putBoolean("sound_on", !activity.getSharedPref().getBoolean("sound_on", true));
					   activity.getPrefEditor().putBoolean("music_on", !activity.getSharedPref().getBoolean("music_on", true));
                  activity.getPrefEditor().commit();
                  if (activity.getSharedPref().getBoolean("sound_on", true))
                     sound.setPNG("toggleon_sound");
                  else
                  {
                     sound.setPNG("toggleoff_sound");
                     activity.getMusic().stopMusic();
                  }
					   sound.setFilter(null);
					   break;
					case MenuOption.BACK:
					   unloadOptions();
					   activity.resume();
					   break;
					case MenuOption.LEVELUP_OK:
			         unloadLevelUp();
	            break;
				}
				// Every RELEASE clears the recorded option and returns false. The PRESS and DRAG
				// paths return true.
				clickx = -1;
				this.select_option = MenuOption.NONE;
				return false;
				
			// A DRAG that leaves the pressed target cancels the option and undarkens it. A press
			// that moves away therefore does nothing on release.
			case MotionEvent.DRAG:
				switch (select_option) {
					case MenuOption.MAP:
						if (!map.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.NONE;
							map.setFilter(null);
						}
						break;
					case MenuOption.PAUSE:
						if (!pause.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.NONE;
							pause.setFilter(null);
						}
						break;
					case MenuOption.ORDER:
					   if (!activity.getPatients(getAppCode(select_appliance))[patient_select].inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.NONE;
							activity.getPatients(getAppCode(select_appliance))[patient_select].setFilter(null);
							patient_select = -1;
							patient_room = -1;
						}
						break;
					case MenuOption.ORDER_OK:
					   if (!activity.getPatients(getAppCode(select_appliance))[patient_move].inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.NONE;
							activity.getPatients(getAppCode(select_appliance))[patient_move].setFilter(null);
							patient_move = -1;
						}
						break;
					case MenuOption.APPLIANCE:
					   if (patient_select >= 0)
					   {
	                  if (patient_room == 5)
	                  {
	                     if (!orderok.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
	                     {
	                        select_option = MenuOption.NONE;
	                        orderok.setFilter(null);
	                        patient_room = -1;
	                     }
	                  }
	                  else if (!getAppliance(patient_room).inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.NONE;
							getAppliance(patient_room).setFilter(null);
							patient_room = -1;
						}
					   }
					   else if (select_appliance == null)
					   {
					      // The empty statement after this condition keeps the option while the
					      // pointer stays inside the waiting-room band; leaving the band cancels
					      // it.
					      if ((float)ev.getX()/activity.getCanvas().getRZWidth() > 0.3f && (float)ev.getX()/activity.getCanvas().getRZWidth() < 0.7f &&
	                     ev.getY()*background.getWidth()/activity.getCanvas().getRZWidth() < oven1.getY(last_time) + oven1.getHeight()*activity.getCanvas().getHFactor()/2 &&
	                     ev.getY()*background.getWidth()/activity.getCanvas().getRZWidth() > oven1.getY(last_time) - oven1.getHeight()*activity.getCanvas().getHFactor());
	                  else
						{
							select_option = MenuOption.NONE;
						}
					   }
					   else if (!select_appliance.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
					   {
	               // Dragging off a freshly pressed appliance also drops the selection made on
	               // PRESS.
	               select_option = MenuOption.NONE;
	               select_appliance.setFilter(null);
	               select_appliance = null;
	            }
						break;
					case MenuOption.APP_OK:
					   if (!select_appliance.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
					   {
	               select_option = MenuOption.NONE;
	               select_appliance.setFilter(null);
	               select_appliance = null;
	            }
						break;
					case MenuOption.APP_NEXT:
					   if (!speedup.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
					   {
	               select_option = MenuOption.NONE;
	               speedup.setFilter(null);
	            }
						break;
					case MenuOption.APP_PREV:
	               if (!calmdown.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
	               {
	                  select_option = MenuOption.NONE;
	                  calmdown.setFilter(null);
	               }
	               break;
					case MenuOption.APP_PLUS:
					   if (!upimg[patient_room].inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
					   {
	               select_option = MenuOption.NONE;
	               upimg[patient_room].setFilter(null);
	               patient_room = -1;
	            }
						break;
					case MenuOption.UP_BACK:
						if (!upback.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.NONE;
							upback.setFilter(null);
						}
						break;
					case MenuOption.UP_UPGRADE:
					   if (!upupgrade[upgrade_over].inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
					   {
	               select_option = MenuOption.NONE;
	               upupgrade[upgrade_over].setFilter(null);
	            }
						break;
					case MenuOption.DIALOG:
					   if (!dialog_btn.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
						{
							select_option = MenuOption.NONE;
							dialog_btn.setFilter(null);
						}
					   break;
					case MenuOption.QUIT:
                  if (!quit.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
                  {
                     select_option = MenuOption.NONE;
                     quit.setFilter(null);
                  }
                  break;
					case MenuOption.SOUND:
               if (!sound.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
               {
                  select_option = MenuOption.NONE;
                  sound.setFilter(null);
               }
               break;
					case MenuOption.BACK:
                  if (!back.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
                  {
                     select_option = MenuOption.NONE;
                     back.setFilter(null);
                  }
                  break;
					case MenuOption.LEVELUP_OK:
                  if (!levelupok.inRange((float)ev.getX()/activity.getCanvas().getRZWidth(), (float)ev.getY()/activity.getCanvas().getRZHeight()))
                  {
                     select_option = MenuOption.NONE;
                     levelupok.setFilter(null);
                  }
                  break;
				}
		}
		return true;
	}
	
	/**
	 * Integer codes stored in select_option. They are compile-time constants so they can serve as
	 * switch case labels in onTouchEvent.
	 */
	public static class MenuOption {
	   public static final int NONE = 0;
	   public static final int MAP = 1;
		public static final int PAUSE = 2;
		public static final int ORDER = 3;
		public static final int ORDER_OK = 4;
		public static final int APPLIANCE = 5;
		public static final int APP_OK = 6;
		public static final int APP_NEXT = 7;
		public static final int APP_PREV = 8;
		public static final int APP_MENU = 9;
		public static final int APP_SLOT = 10;
		public static final int APP_PLUS = 11;
		public static final int APP_PLUSSLOT = 12;
		public static final int APP_TRASH = 13;
		public static final int DELIVERY = 14;
		public static final int UP_BACK = 15;
		public static final int UP_UPGRADE = 16;
		public static final int DIALOG = 17;
		public static final int QUIT = 18;
		public static final int SOUND = 19;
		public static final int BACK = 20;
		public static final int DELIVERY_NO = 21;
		public static final int LEVELUP_OK = 22;
	}

}
