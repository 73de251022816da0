package com.calnozo.hospital.main;

import com.calnozo.hospital.animated.AnimatedElement;
import com.calnozo.hospital.animated.Patient;
import com.calnozo.hospital.c2m.C2MValues;
import com.calnozo.hospital.views.KitchenView;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless, in-process, and plays it through its canvas as a person would:
 * frames, touches and keys.
 */
public class Game {

   public final MainActivity activity;
   public final MainCanvas canvas;

   private Game(MainActivity activity, MainCanvas canvas) {
      this.activity = activity;
      this.canvas = canvas;
   }

   public static Game start() throws Exception {
      // A MIDlet starts on freshly loaded classes: no patient of an earlier test holds an id.
      Patient.recycleAll();
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "360", "640", "com.calnozo.hospital.main.MainActivity"});
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      for (int i = 0; i < 250; i++) {
         if (Display.getDisplay(midlet).getCurrent() != null)
            break;
         Thread.sleep(20);
      }
      Game game = new Game((MainActivity) midlet, (MainCanvas) Display.getDisplay(midlet).getCurrent());
      game.frame();
      return game;
   }

   /** Starts the MIDlet and opens the game from the menu's Play button. */
   public static Game play() throws Exception {
      Game game = start();
      game.tap(game.canvas.getFocus());
      game.frame();
      return game;
   }

   /**
    * Runs the action on the emulator's event thread, between its own paints, and waits for it.
    */
   public void serially(Runnable action) {
      CompletableFuture<Void> done = new CompletableFuture<>();
      Display.getDisplay(activity).callSerially(() -> {
         try {
            action.run();
            done.complete(null);
         } catch (Throwable t) {
            done.completeExceptionally(t);
         }
      });
      try {
         done.get();
      } catch (Exception e) {
         throw new AssertionError(e.getCause());
      }
   }

   public Image frame() {
      Image img = Image.createImage(360, 640);
      serially(() -> canvas.paint(img.getGraphics()));
      return img;
   }

   public void tap(int x, int y) {
      serially(() -> {
         canvas.pointerPressed(x, y);
         canvas.pointerReleased(x, y);
      });
      frame();
   }

   public void tap(AnimatedElement ae) {
      tap((int) ae.getDrawnX(), (int) ae.getDrawnY());
   }

   public void key(int action) {
      serially(() -> canvas.keyPressed(canvas.getKeyCode(action)));
      frame();
   }

   public KitchenView kitchen() {
      return (KitchenView) get(activity, "kitchen");
   }

   /** A private field of the object or its class, or of a superclass. */
   private static Field field(Object owner, String name) {
      for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass())
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
         }
      throw new AssertionError("no field " + name);
   }

   /** A private field's value, read as the screen holds it. */
   public static Object get(Object owner, String name) {
      try {
         return field(owner, name).get(owner);
      } catch (IllegalAccessException e) {
         throw new AssertionError(name, e);
      }
   }

   public static void set(Object owner, String name, Object value) {
      try {
         field(owner, name).set(owner, value);
      } catch (IllegalAccessException e) {
         throw new AssertionError(name, e);
      }
   }

   public AnimatedElement element(String name) {
      return (AnimatedElement) get(kitchen(), name);
   }

   public boolean flag(String name) {
      return ((Boolean) get(kitchen(), name)).booleanValue();
   }

   /** Pages through every tutorial dialog that is open, as the player would with its button. */
   public void closeDialogs() {
      for (int i = 0; i < 50 && flag("dialogloaded"); i++)
         tap(element("dialog_btn"));
   }

   /** Moves the game clock on by ms at once, as if that much play had passed, and draws. */
   public void advance(long ms) {
      serially(() -> {
         if (activity.isPaused())
            throw new AssertionError("the game is paused");
         set(activity, "resumed_at", (Long) get(activity, "resumed_at") - ms);
      });
      frame();
   }

   /** The lobby's level-1 pair has arrived, and the tutorial that greets them is read. */
   public void arrive() {
      advance(600);
      closeDialogs();
   }

   /** Earns the points of each level up to the given one, closing each level-up panel. */
   public void levelTo(int level) {
      while (activity.getLevel() < level) {
         activity.addPoints(C2MValues.LEVEL_POINTS[activity.getLevel()] - activity.getPoints());
         frame();
         tap(element("levelupok"));
      }
   }

   /** The screen the canvas shows. */
   public Object screen() {
      return get(canvas, "screen");
   }
}
