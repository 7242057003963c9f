/*
 * The engine: a full-screen Canvas with one game-loop thread that drives the front end (hud, the
 * one GameData). Each frame of about 50 ms it loads the requested assets, runs a pending screen
 * sequence one step at a time (painting the loading screen between steps), or else delivers the
 * queued key presses, ticks the game and paints it into an offscreen buffer with the soft-key bar
 * on top. The static members are the services the game calls: assets from the JAR root, sprites
 * from /sprites.txt, tiles, texts per language, system fonts, MIDI sound and RMS records.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Renderer extends Canvas implements Runnable {
   /** The running MIDlet; set before GameData is first touched. */
   public static MIDlet midlet;
   /** The front end the loop drives. */
   public static GameData hud;
   public static int screenWidth;
   public static int screenHeight;
   /** Measured length of the current frame in milliseconds. */
   public static int frameMillis = 50;

   private static boolean running = true;
   /** Frame period the loop aims at, in milliseconds (setFramePeriod). */
   private static int framePeriod = 50;
   private static Image buffer;
   private static Graphics bufferGraphics;
   /** Graphics that drawing goes to instead of the buffer (setTarget), or null. */
   private static Graphics target;

   /** Screen sequence being stepped (-1 = none), its next step, and the one showScreen recorded. */
   private static int sequence = -1;
   private static int step;
   private static int nextSequence = -1;

   /** Presses not yet delivered (game key codes as Integer) and the keys now down. */
   private static final Vector keys = new Vector();
   private static final boolean[] held = new boolean[32];

   /** The engine's soft keys (side 0 left, 1 right); kind -1 = none. */
   private static final String[] softText = new String[2];
   private static final int[] softKind = new int[]{-1, -1};

   /** Loaded assets by Integer id, and the ids requested but not loaded yet. */
   private static final Hashtable assets = new Hashtable();
   private static final Vector queue = new Vector();

   /** Sprite table by sprite id: w, h, pivotX, pivotY, x, y, asset id; null = no such sprite. */
   private static int[][] sprites;

   /** Language table as last read from /a55.txt, and the current language index. */
   private static String[][] languages;
   private static int language;

   private static Font font = font(62);
   private static int textColor = 0xFFFFFF;
   private static int outlineColor = 0;

   private static boolean soundOn;
   private static Player music;
   private static Player track;

   /**
    * Takes the whole screen, records its size and reads the sprite table. Lines hold
    * "spriteId assetId x y w h pivotX pivotY".
    */
   public Renderer() {
      setFullScreenMode(true);
      screenWidth = getWidth();
      screenHeight = getHeight();
      Vector rows = readLines("/sprites.txt");
      int count = 0;
      for (int i = 0; rows != null && i < rows.size(); ++i) {
         String[] f = split((String)rows.elementAt(i), false);
         rows.setElementAt(f, i);
         count = Math.max(count, Integer.parseInt(f[0]) + 1);
      }

      sprites = new int[count][];
      for (int i = 0; rows != null && i < rows.size(); ++i) {
         String[] f = (String[])rows.elementAt(i);
         int[] s = new int[7];
         for (int k = 0; k < 6; ++k) {
            // file order x y w h px py becomes w h px py x y, the order of getSpriteSize's k
            s[k] = Integer.parseInt(f[2 + (k + 2) % 6]);
         }

         s[6] = Integer.parseInt(f[1]);
         sprites[Integer.parseInt(f[0])] = s;
      }
   }

   /** Starts the game-loop thread. */
   public void start() {
      new Thread(this).start();
   }

   /** The game loop: one frame per period, every call into hud made while holding this. */
   public void run() {
      long begin = System.currentTimeMillis();
      long last = begin;
      while (running) {
         long now = System.currentTimeMillis();
         frameMillis = (int)(now - last);
         last = now;
         synchronized (this) {
            frame((int)(now - begin));
         }

         repaint();
         serviceRepaints();
         long rest = framePeriod - (System.currentTimeMillis() - now);
         try {
            Thread.sleep(rest > 1 ? rest : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * One frame. While a screen sequence runs, it makes one step of it and paints the loading
    * screen; otherwise it delivers key presses, ticks and paints the game and the soft keys.
    */
   private void frame(int time) {
      if (buffer == null || buffer.getWidth() != screenWidth || buffer.getHeight() != screenHeight) {
         buffer = Image.createImage(screenWidth, screenHeight);
         bufferGraphics = buffer.getGraphics();
      }

      loadQueued();
      if (sequence < 0 && nextSequence >= 0) {
         sequence = nextSequence;
         nextSequence = -1;
         step = 0;
      }

      bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      if (sequence >= 0) {
         if ((step = hud.handleAction(sequence, step)) == 0) {
            sequence = -1;
         }

         loadQueued();
         hud.handleEvent(0, 2);
         return;
      }

      while (nextSequence < 0 && keys.size() > 0) {
         int key = ((Integer)keys.elementAt(0)).intValue();
         keys.removeElementAt(0);
         hud.onKey(key);
      }

      hud.tick(time);
      hud.handleEvent(0, 1);
      for (int side = 0; side < 2; ++side) {
         if (softKind[side] >= 0) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            // left key bottom-left (LEFT|BOTTOM), right key bottom-right (RIGHT|BOTTOM)
            hud.drawLabel(side, softText[side], softKind[side], side == 0 ? 2 : screenWidth - 2, screenHeight - 1, side == 0 ? 36 : 40);
         }
      }
   }

   protected void paint(Graphics g) {
      if (buffer != null) {
         g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   protected void sizeChanged(int w, int h) {
      screenWidth = w;
      screenHeight = h;
   }

   /** Queues a press as the game's key code and marks the key held. */
   protected void keyPressed(int keyCode) {
      int key = gameKey(keyCode);
      if (key > 0) {
         held[key] = true;
         keys.addElement(new Integer(key));
      }
   }

   protected void keyReleased(int keyCode) {
      held[gameKey(keyCode)] = false;
   }

   /**
    * The game's code for a phone key: 1 up, 2 down, 3 left, 4 right, 7 fire, 5/6 left/right soft
    * key, 10 + n keypad digit n, 20 '*', 21 '#'; 0 for any other key.
    */
   private int gameKey(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 10 + keyCode - KEY_NUM0;
      }

      switch (keyCode) {
         case -6:
            return 5;
         case -7:
            return 6;
         case KEY_STAR:
            return 20;
         case KEY_POUND:
            return 21;
         default:
            break;
      }

      try {
         switch (getGameAction(keyCode)) {
            case UP:
               return 1;
            case DOWN:
               return 2;
            case LEFT:
               return 3;
            case RIGHT:
               return 4;
            case FIRE:
               return 7;
            default:
               return 0;
         }
      } catch (IllegalArgumentException e) {
         return 0;
      }
   }

   /** Whether the key with this game code is down. */
   public static boolean isHeld(int key) {
      return held[key];
   }

   /** Records screen sequence n; the loop runs it once the current one has ended. */
   public static void showScreen(int n) {
      nextSequence = n;
   }

   /** Saves through the front end and ends the MIDlet. */
   public static void exit() {
      running = false;
      hud.onDestroy();
      midlet.notifyDestroyed();
   }

   public static int getViewWidth() {
      return screenWidth;
   }

   /** Height above the soft-key bar. */
   public static int getAreaHeight() {
      return screenHeight - getFontHeight(62) - 2;
   }

   /** Graphics to draw the current frame with: the setTarget one, else the screen buffer. */
   public static Graphics getGraphics() {
      return target != null ? target : bufferGraphics;
   }

   /** Sends drawing to g (an offscreen image's Graphics, clip kept); null returns to the screen. */
   public static void setTarget(Graphics g) {
      target = g;
   }

   public static void refresh() {
      // every frame is painted in full, so there is nothing left to request
   }

   public static void setLayout(int mode) {
      // every frame is painted in full, so no repaint mode needs keeping
   }

   /** Sets the frame period in milliseconds. */
   public static void setFramePeriod(int millis) {
      framePeriod = millis;
   }

   public static void setAssetGroup(int group) {
      // all assets load the same way, from the JAR root, whatever the group
   }

   public static void clearSoftKeys() {
      softKind[0] = softKind[1] = -1;
   }

   /** Sets the engine's soft key side (0 left, 1 right); kind 1 is drawn as an icon by drawLabel. */
   public static void setSoftKey(int side, String text, int kind) {
      softText[side] = text;
      softKind[side] = kind;
   }

   /** Queues asset id; the loop loads it before the next step or frame. */
   public static void requestAsset(int id) {
      Integer key = new Integer(id);
      if (!queue.contains(key)) {
         queue.addElement(key);
      }
   }

   public static void releaseAsset(int id) {
      Integer key = new Integer(id);
      queue.removeElement(key);
      assets.remove(key);
   }

   /** The loaded asset: byte[] for a data asset, Image for a picture; null when not loaded. */
   public static Object getResource(int id) {
      return assets.get(new Integer(id));
   }

   /** Whether asset id is loaded. */
   public static boolean isAssetLoaded(int id) {
      return assets.containsKey(new Integer(id));
   }

   private static void loadQueued() {
      while (queue.size() > 0) {
         Integer key = (Integer)queue.elementAt(0);
         queue.removeElementAt(0);
         Object asset;
         if (!assets.containsKey(key) && (asset = load(key.intValue())) != null) {
            assets.put(key, asset);
         }
      }
   }

   /**
    * Reads asset id: 62/63 the system fonts, 55 the language table, 56/57 the strings of the
    * current language, else /a<id>.png as an Image or /a<id>.bin as bytes. Null when absent.
    */
   private static Object load(int id) {
      if (id == 62 || id == 63) {
         return font(id);
      }

      if (id == 55) {
         return languages = readLanguages();
      }

      if (id == 56 || id == 57) {
         if (languages == null) {
            languages = readLanguages();
         }

         Vector lines = readLines("/a" + id + "_" + languages[language][1] + ".txt");
         if (lines == null) {
            return null;
         }

         Hashtable strings = new Hashtable();
         for (int i = 0; i < lines.size(); ++i) {
            String line = (String)lines.elementAt(i);
            int tab = line.indexOf('\t');
            strings.put(Integer.valueOf(line.substring(0, tab)), unescape(line.substring(tab + 1)));
         }

         return strings;
      }

      byte[] data = readBytes("/a" + id + ".png");
      if (data != null) {
         return Image.createImage(data, 0, data.length);
      }

      return readBytes("/a" + id + ".bin");
   }

   private static byte[] readBytes(String path) {
      InputStream in = Renderer.class.getResourceAsStream(path);
      if (in == null) {
         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         int n;
         while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         return null;
      }
   }

   /** The UTF-8 text file's lines without blank and '#' lines, or null when it is absent. */
   private static Vector readLines(String path) {
      byte[] data = readBytes(path);
      if (data == null) {
         return null;
      }

      String text;
      try {
         text = new String(data, "UTF-8");
      } catch (IOException e) {
         return null;
      }

      Vector lines = new Vector();
      int start = 0;
      for (int i = 0; i <= text.length(); ++i) {
         if (i == text.length() || text.charAt(i) == '\n') {
            String line = text.substring(start, i);
            if (line.endsWith("\r")) {
               line = line.substring(0, line.length() - 1);
            }

            if (line.length() > 0 && line.charAt(0) != '#') {
               lines.addElement(line);
            }

            start = i + 1;
         }
      }

      return lines;
   }

   /** Fields of a line: separated by single tabs, or else by runs of whitespace. */
   private static String[] split(String line, boolean tabs) {
      Vector fields = new Vector();
      int start = 0;
      for (int i = 0; i <= line.length(); ++i) {
         if (i == line.length() || (tabs ? line.charAt(i) == '\t' : line.charAt(i) <= ' ')) {
            if (tabs || i > start) {
               fields.addElement(line.substring(start, i));
            }

            start = i + 1;
         }
      }

      String[] out = new String[fields.size()];
      fields.copyInto(out);
      return out;
   }

   /** /a55.txt: one language a line, fields name, code, select word, title, back word. */
   private static String[][] readLanguages() {
      Vector lines = readLines("/a55.txt");
      String[][] table = new String[lines.size()][];
      for (int i = 0; i < table.length; ++i) {
         table[i] = split((String)lines.elementAt(i), true);
      }

      return table;
   }

   /** Turns each backslash-n into a line break. */
   private static String unescape(String s) {
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < s.length(); ++i) {
         if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
            out.append('\n');
            ++i;
         } else {
            out.append(s.charAt(i));
         }
      }

      return out.toString();
   }

   /** Text id from the loaded strings (56 or 57), or null. */
   public static String getString(int id) {
      Integer key = new Integer(id);
      for (int a = 56; a <= 57; ++a) {
         Hashtable strings = (Hashtable)assets.get(new Integer(a));
         if (strings != null && strings.containsKey(key)) {
            return (String)strings.get(key);
         }
      }

      return null;
   }

   /** Text id with each %s replaced by the next of args. */
   public static String getFormattedString(int id, String[] args) {
      String s = getString(id);
      StringBuffer out = new StringBuffer();
      int start = 0;
      int at;
      for (int i = 0; i < args.length && (at = s.indexOf("%s", start)) >= 0; ++i) {
         out.append(s.substring(start, at)).append(args[i]);
         start = at + 2;
      }

      return out.append(s.substring(start)).toString();
   }

   /** The language table (rows: name, code, select word, title, back word), null when not loaded. */
   public static String[][] getLanguageTable() {
      return (String[][])assets.get(new Integer(55));
   }

   /** Number of languages. */
   public static int getLanguageCount() {
      if (languages == null) {
         languages = readLanguages();
      }

      return languages.length;
   }

   /** Current language index. */
   public static int getLanguage() {
      return language;
   }

   /** Sets the language whose strings 56/57 load from now on. */
   public static void setLanguage(int i) {
      language = i;
   }

   /** Forgets the language table so that it is read again. */
   public static void forgetLanguages() {
      languages = null;
   }

   /** Font 62 = small plain system font, 63 = small bold. */
   private static Font font(int id) {
      return Font.getFont(Font.FACE_SYSTEM, id == 63 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   /** Selects font 62 or 63 for drawText; mode (always 3 in the callers) selects nothing more. */
   public static void setFont(int id, int mode) {
      font = font(id);
   }

   /** Text colours: slot 0 the letters, slot 1 their 1-px outline. */
   public static void setStyle(int slot, int rgb) {
      if (slot == 0) {
         textColor = rgb;
      } else {
         outlineColor = rgb;
      }
   }

   /** Draws s[off, off + len) in the current font and colours, placed by a MIDP anchor. */
   public static void drawText(String s, int off, int len, int x, int y, int anchor) {
      Graphics g = getGraphics();
      x = alignX(x, font.substringWidth(s, off, len), anchor);
      y = alignY(y, font.getHeight(), anchor);
      g.setFont(font);
      g.setColor(outlineColor);
      g.drawSubstring(s, off, len, x - 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawSubstring(s, off, len, x + 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawSubstring(s, off, len, x, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawSubstring(s, off, len, x, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(textColor);
      g.drawSubstring(s, off, len, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static int measureString(int id, String s, int off, int len) {
      return font(id).substringWidth(s, off, len);
   }

   public static int getFontHeight(int id) {
      return font(id).getHeight();
   }

   private static int alignX(int x, int w, int anchor) {
      return (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
   }

   private static int alignY(int y, int h, int anchor) {
      return (anchor & Graphics.VCENTER) != 0 ? y - (h >> 1) : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
   }

   /** Sprite id's metadata: k 0 width, 1 height, 2/3 pivot x/y, 4/5 frame x/y in its sheet. */
   public static int getSpriteSize(int id, int k) {
      return id >= 0 && id < sprites.length && sprites[id] != null ? sprites[id][k] : 0;
   }

   /** Draws sprite id with its pivot at (x, y). */
   public static void drawSprite(int x, int y, int id) {
      if (id >= 0 && id < sprites.length && sprites[id] != null) {
         drawFrame(sprites[id], x - sprites[id][2], y - sprites[id][3]);
      }
   }

   /** Draws sprite id placed around (x, y) by a MIDP anchor. */
   public static void drawSprite(int x, int y, int anchor, int id) {
      if (id >= 0 && id < sprites.length && sprites[id] != null) {
         int[] s = sprites[id];
         drawFrame(s, alignX(x, s[0], anchor), alignY(y, s[1], anchor));
      }
   }

   /** Draws a sprite's frame with its top-left at (x, y); skipped while its sheet is not loaded. */
   private static void drawFrame(int[] s, int x, int y) {
      Object sheet = assets.get(new Integer(s[6]));
      if (sheet instanceof Image) {
         // transform 0 = Sprite.TRANS_NONE
         getGraphics().drawRegion((Image)sheet, s[4], s[5], s[0], s[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Draws 12x12 tile t with its top-left at (x, y) from the loaded world tileset (27, 20 or 25). */
   public static void drawTile(int x, int y, int t) {
      for (int i = 0; i < 3; ++i) {
         Object set = assets.get(new Integer(i == 0 ? 27 : i == 1 ? 20 : 25));
         if (set instanceof Image) {
            getGraphics().drawRegion((Image)set, (t % 16) * 12, (t / 16) * 12, 12, 12, 0, x, y, Graphics.TOP | Graphics.LEFT);
            return;
         }
      }
   }

   public static boolean isSoundOn() {
      return soundOn;
   }

   /** Turns sound on or off for this run; off stops what is playing. */
   public static void setSoundOn(boolean on) {
      soundOn = on;
      if (!on) {
         stopAll();
      }
   }

   /** Plays music /a<id>.mid (58 menus, 59..61 worlds) in place of the current one; loops -1 = forever. */
   public static void playMusic(int id, int loops) {
      if (music != null) {
         music.close();
      }

      music = play("/a" + id + ".mid", loops);
   }

   /** Plays sound /t<n>.mid once. */
   public static void playTrack(int n) {
      if (track != null) {
         track.close();
      }

      track = play("/t" + n + ".mid", 1);
   }

   public static void stopAll() {
      if (music != null) {
         music.close();
      }

      if (track != null) {
         track.close();
      }

      music = track = null;
   }

   /** Starts a MIDI player while sound is on; without sound or an audio device it returns null. */
   private static Player play(String path, int loops) {
      if (!soundOn) {
         return null;
      }

      try {
         Player p = Manager.createPlayer(Renderer.class.getResourceAsStream(path), "audio/midi");
         p.setLoopCount(loops);
         p.start();
         return p;
      } catch (Exception e) {
         return null;
      }
   }

   /** Record 1 of store name, or null when there is none. */
   public static byte[] loadRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try {
            return store.getRecord(1);
         } finally {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         return null;
      }
   }

   /** Writes data as record 1 of store name. */
   public static void saveRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         // the game plays on without saving
      }
   }
}
