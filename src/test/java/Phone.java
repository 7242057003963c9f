/*
 * The phone the tests hold: it powers GameMidlet on in MicroEmulator's headless mode (128x128
 * screen, records in memory, JAD properties from a temporary file), presses keys through the
 * engine canvas as the phone sends them, and reads the game's real state. The surefire setup gives
 * every test class its own JVM, so each class starts from a phone switched on for the first time.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import static org.junit.Assert.fail;

final class Phone {
   /** Soft keys as MicroEmulator sends them. */
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static Renderer canvas;

   interface Check {
      boolean ok() throws Exception;
   }

   /** A battle is on the screen: state 4 with no menu up. */
   static final Check IN_BATTLE = new Check() {
      public boolean ok() throws Exception {
         return screenState() == 4 && page() == -1;
      }
   };

   /** Switches the phone on with the device locale (null = none) and extra "Name: value" JAD lines. */
   static void boot(String locale, String jad) throws Exception {
      if (locale != null) {
         System.setProperty("microedition.locale", locale);
      }

      File file = File.createTempFile("game", ".jad");
      file.deleteOnExit();
      FileOutputStream out = new FileOutputStream(file);
      out.write(("MIDlet-Name: Racing Game\nMIDlet-Vendor: Game Team\nMIDlet-Version: 1.0.0\n"
         + "MIDlet-1: Racing Game, , GameMidlet\n" + jad).getBytes("UTF-8"));
      out.close();
      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
         "--resizableDevice", "128", "128", "--propertiesjad", file.getPath(), "GameMidlet"});
      takeCanvas();
   }

   private static void takeCanvas() throws Exception {
      for (int i = 0; i < 100 && (canvas = (Renderer)Display.getDisplay(Renderer.midlet).getCurrent()) == null; ++i) {
         Thread.sleep(50);
      }
   }

   /** First start in English without sound up to the main menu: page 16, then page 45 skipped. */
   static void bootToMainMenu() throws Exception {
      boot("en-GB", "");
      await(16);
      press(RIGHT_SOFT);
      await(45);
      press(LEFT_SOFT);
      await(17);
   }

   /** Switches the MIDlet off (the game loop stops as the process would) and on again. */
   static void restart() throws Exception {
      set(Renderer.class, "running", Boolean.FALSE);
      Thread.sleep(300);
      set(Renderer.class, "running", Boolean.TRUE);
      Object common = get(org.microemu.app.Common.class, "instance");
      Method start = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
      start.setAccessible(true);
      org.microemu.MIDletContext old = MIDletBridge.getMIDletContext(Renderer.midlet);
      start.invoke(common, GameMidlet.class, old == null ? null : old.getMIDletAccess());
      takeCanvas();
   }

   /** Sets a JAD property of the running suite, as if the JAD had it. */
   static void jad(String name, String value) throws Exception {
      Object common = get(org.microemu.app.Common.class, "instance");
      java.util.jar.Manifest props = (java.util.jar.Manifest)get(common, "jad");
      if (value == null) {
         props.getMainAttributes().remove(new java.util.jar.Attributes.Name(name));
      } else {
         props.getMainAttributes().putValue(name, value);
      }
   }

   static int code(int gameAction) {
      return canvas.getKeyCode(gameAction);
   }

   /** Presses and releases a phone key, then waits until the game has taken it. */
   static void press(int keyCode) throws Exception {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      settle();
   }

   static void pressAction(int gameAction) throws Exception {
      press(code(gameAction));
   }

   /** Waits until queued keys are delivered and no screen sequence runs, plus two frames. */
   static void settle() throws Exception {
      await("the game to settle", new Check() {
         public boolean ok() throws Exception {
            return ((Vector)get(Renderer.class, "keys")).isEmpty() && ((Integer)get(Renderer.class, "sequence")).intValue() < 0
               && ((Integer)get(Renderer.class, "nextSequence")).intValue() < 0;
         }
      }, 15000);
      Thread.sleep(120);
   }

   static void await(final int page) throws Exception {
      await("page " + page, new Check() {
         public boolean ok() throws Exception {
            return page() == page;
         }
      }, 20000);
      settle();
   }

   static void await(String what, Check check, int millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         synchronized (canvas) {
            if (check.ok()) {
               return;
            }
         }

         Thread.sleep(40);
      }

      fail("timed out waiting for " + what + " (page " + page() + ")");
   }

   static GameView menu() throws Exception {
      return (GameView)get(Renderer.hud, "currentMenu");
   }

   /** The page shown, or -1 when no menu is up (loading, splash, battle). */
   static int page() throws Exception {
      GameView v = menu();
      return v == null ? -1 : v.menuId;
   }

   static String title() throws Exception {
      return (String)get(menu(), "titleText");
   }

   static String option(int slot) throws Exception {
      return ((String[])get(menu(), "optText"))[slot];
   }

   /** The texts of the rows on the page shown. */
   static String[] rows() throws Exception {
      Vector items = (Vector)get(menu(), "items");
      String[] out = new String[items.size()];
      for (int i = 0; i < out.length; ++i) {
         out[i] = ((Label)items.elementAt(i)).text;
      }

      return out;
   }

   /** Focuses the row with this text by moving down, and activates it with fire. */
   static void choose(String text) throws Exception {
      for (int i = 0; i < 12; ++i) {
         Label f = menu().getFocusedLabel();
         if (f != null && text.equals(f.text)) {
            pressAction(Canvas.FIRE);
            return;
         }

         pressAction(Canvas.DOWN);
      }

      fail("no row " + text + " on page " + page());
   }

   static int screenState() throws Exception {
      return ((Integer)get(Renderer.hud, "screenState")).intValue();
   }

   /** A field of an object, or a static field when o is a Class. */
   static Object get(Object o, String name) throws Exception {
      return field(o, name).get(o instanceof Class ? null : o);
   }

   static void set(Object o, String name, Object value) throws Exception {
      field(o, name).set(o instanceof Class ? null : o, value);
   }

   static int getInt(Object o, String name) throws Exception {
      return ((Number)get(o, name)).intValue();
   }

   private static Field field(Object o, String name) throws Exception {
      for (Class c = o instanceof Class ? (Class)o : o.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
         }
      }

      throw new NoSuchFieldException(name);
   }

   /** Calls a method of the game by name (static when o is a Class), whatever its access. */
   static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
      Class c = o instanceof Class ? (Class)o : o.getClass();
      Method m = c.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(o instanceof Class ? null : o, args);
   }

   static String text(int id) {
      return Renderer.getString(id);
   }
}
