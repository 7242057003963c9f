import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running game (each test holds the engine's lock so
 * the game loop does not run in between): language choice, save record, random pick, progress
 * after a battle, race messages, carousel keys, the PNG built from image parts, spawning of
 * computer cars and the medal beside the HUD counter.
 */
public class RulesTest {
   private static final Class[] NONE = new Class[0];

   @BeforeClass
   public static void boot() throws Exception {
      Phone.bootToMainMenu();
   }

   private static int locale(String device, String force, String[] codes) throws Exception {
      if (device == null) {
         System.clearProperty("microedition.locale");
      } else {
         System.setProperty("microedition.locale", device);
      }

      Phone.jad("Force-Locale", force);
      return Renderer.hud.resolveLocale(codes, -1);
   }

   private static String[] two() {
      return new String[]{"en", "de"};
   }

   @Test
   public void resolveLocale() throws Exception {
      // device locale; region codes shorten to a unique two-letter prefix, pt-br stays beside pt
      String[] codes = {"en", "fr-ca", "pt", "pt-br"};
      assertEquals(1, locale("FR-fr ", null, codes));
      assertArrayEquals(new String[]{"en", "fr", "pt", "pt-br"}, codes);
      assertEquals(2, locale("pt-BR", null, new String[]{"en", "pt-pt", "pt-br"}));
      // a bare pt cannot choose a longer pt-br
      assertEquals(-1, locale("pt", null, new String[]{"en", "pt-br", "pt-pt"}));
      assertEquals(-1, locale("it", null, two()));
      assertEquals(-1, locale("d", null, two()));
      assertEquals(-1, locale(null, null, two()));
      assertEquals(0, locale("de", "de", new String[]{"en"}));
      assertEquals(1, Renderer.hud.resolveLocale(two(), 1));
      // menu: the device's match is focused as -1 - i
      assertEquals(-2, locale("de-CH", " Menu", two()));
      assertEquals(-1, locale("it", "menu", two()));
      // auto-xx: the device first, then xx
      assertEquals(0, locale("en-US", "auto-de", two()));
      assertEquals(1, locale("it", "auto-de-at", two()));
      assertEquals(-1, locale("it", "auto-fr", two()));
      // a code: the code first, then the device; under two letters only the device counts
      assertEquals(1, locale("en", "DE", two()));
      assertEquals(1, locale("de", "xx", two()));
      assertEquals(1, locale("de", "e", two()));
   }

   @Test
   public void saveRecordLayoutAndFirstRunDefaults() throws Exception {
      synchronized (Phone.canvas) {
         dropSave();
         BattleScene.bestScores[5] = 99;
         GameData.cleared[2][1] = true;
         Phone.call(Renderer.hud, "loadState", NONE, null);
         for (int w = 0; w < 3; ++w) {
            for (int c = 0; c < 8; ++c) {
               assertEquals(w + "/" + c, w == 0 && c < 3, GameData.cleared[w][c]);
            }
         }

         for (int k = 0; k < 18; ++k) {
            assertEquals(0, BattleScene.bestScores[k] + BattleScene.bestRanks[k] + BattleScene.stageStars[k]);
         }

         assertEquals(3, Phone.getInt(GameData.class, "noticeShowings"));
         assertTrue((Boolean)Phone.get(GameData.class, "noticePending"));
         assertEquals(0, GameData.gameMode);

         for (int k = 0; k < 18; ++k) {
            BattleScene.bestScores[k] = 100000 * k + 7;
            BattleScene.bestRanks[k] = (byte)(k % 4);
            BattleScene.stageStars[k] = (byte)(k % 6);
         }

         GameData.cleared[1][4] = true;
         GameData.cleared[2][0] = true;
         GameData.gameMode = 1;
         Phone.set(GameData.class, "noticeShowings", new Byte((byte)-1));
         Renderer.hud.saveState();
         byte[] data = Renderer.loadRecord("BRNT_SAV");
         assertEquals(129, data.length);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         for (int k = 0; k < 18; ++k) {
            assertEquals(100000 * k + 7, in.readInt());
            assertEquals(k % 4, in.readByte());
            assertEquals(k % 6, in.readByte());
         }

         // open stages in world order: 0..2, then 8 + 4 = 12 and 13
         for (int k = 0; k < 18; ++k) {
            assertEquals("stage " + k, k < 3 || k == 12 || k == 13, in.readBoolean());
         }

         assertEquals(1, in.readByte());
         assertEquals(0, in.readByte());
         assertEquals(0, in.readByte());

         // and it reads back
         BattleScene.bestScores[17] = 0;
         BattleScene.bestRanks[17] = 0;
         GameData.cleared[2][0] = false;
         GameData.gameMode = 0;
         Phone.call(Renderer.hud, "loadState", NONE, null);
         assertEquals(1700007, BattleScene.bestScores[17]);
         assertEquals(1, BattleScene.bestRanks[17]);
         assertTrue(GameData.cleared[2][0]);
         assertEquals(1, GameData.gameMode);
      }
   }

   /** Opens the first n0, n1, n2 stages of the worlds and checks many random picks. */
   private static void picks(int n0, int n1, int n2) throws Exception {
      int[] open = {n0, n1, n2};
      GameData.cleared = new boolean[3][8];
      boolean[] groups = new boolean[5];
      int worlds = 0;
      for (int w = 0, k = 0; w < 3; k += GameData.worldSizes[w++]) {
         worlds += open[w] > 0 ? 1 : 0;
         for (int c = 0; c < open[w]; ++c) {
            GameData.cleared[w][c] = true;
            groups[GameData.cellColorIndex[k + c]] = true;
         }
      }

      boolean[] seen = new boolean[5];
      for (int i = 0; i < 500; ++i) {
         Renderer.hud.handleCommand(48, null, null);
         Renderer.showScreen(-1);
         int s = BattleScene.levelIndex;
         int w = s < 8 ? 0 : s < 13 ? 1 : 2;
         int c = s - (w == 0 ? 0 : w == 1 ? 8 : 13);
         assertTrue("stage " + s, GameData.cleared[w][c]);
         assertEquals(GameData.cellColorIndex[s], BattleScene.gameMode);
         assertTrue(GameData.selectedOption < worlds);
         seen[BattleScene.gameMode] = true;
      }

      assertArrayEquals(groups, seen);
   }

   @Test
   public void randomPickUsesOpenStagesOfEveryOpenGroup() throws Exception {
      synchronized (Phone.canvas) {
         picks(3, 0, 0);
         picks(8, 2, 0);
         picks(8, 5, 1);
      }
   }

   /** Ends a battle on stage s of world w with score for the medal and points for the stars. */
   private static void finish(int s, int w, int score, int points) throws Exception {
      BattleScene.levelIndex = s;
      BattleScene.gameMode = GameData.cellColorIndex[s];
      GameData.currentWorld = (byte)w;
      Phone.set(BattleScene.class, "medalScore", new Integer(score));
      Phone.set(BattleScene.class, "starScore", new Integer(points));
      Phone.set(BattleScene.class, "totalScore", new Integer(points));
      Phone.set(BattleScene.class, "rankUp", Boolean.FALSE);
      Phone.set(BattleScene.class, "worldUnlocked", Boolean.FALSE);
      Phone.set(BattleScene.class, "retrySelected", Boolean.FALSE);
      Phone.call(BattleScene.class, "updateProgress", NONE, null);
   }

   private static void dropSave() throws Exception {
      try {
         RecordStore.deleteRecordStore("BRNT_SAV");
      } catch (RecordStoreNotFoundException e) {
      }
   }

   /** Progress as on a first run. */
   private static void fresh() throws Exception {
      dropSave();
      Phone.call(Renderer.hud, "loadState", NONE, null);
   }

   @Test
   public void progressAfterBattle() throws Exception {
      synchronized (Phone.canvas) {
         fresh();
         // stage 3 (world 0, group 0): medal thresholds at 9, 10, 11, stars at 12..15
         int[] medal = {BattleScene.medalThresholds[9], BattleScene.medalThresholds[10], BattleScene.medalThresholds[11]};
         int[] star = {GameData.starThresholds[12], GameData.starThresholds[13]};
         GameData.cleared[0][3] = true;
         finish(3, 0, medal[0] - 1, star[1]);
         assertEquals(0, BattleScene.bestRanks[3]);
         assertEquals(0, BattleScene.bestScores[3]);
         assertEquals(0, BattleScene.stageStars[3]);
         assertFalse(GameData.cleared[0][4]);
         assertTrue((Boolean)Phone.get(BattleScene.class, "retrySelected"));

         // bronze costs a star; the next stage opens and all is saved at once
         finish(3, 0, medal[0], star[1]);
         assertEquals(1, BattleScene.bestRanks[3]);
         assertEquals(star[1], BattleScene.bestScores[3]);
         assertEquals(1, BattleScene.stageStars[3]);
         assertTrue(GameData.cleared[0][4]);
         byte[] saved = Renderer.loadRecord("BRNT_SAV");
         assertEquals(1, saved[3 * 6 + 4]);
         assertEquals(1, saved[108 + 4]);

         // gold adds a star; a lower score and a later silver keep the best
         finish(3, 0, medal[2], star[0]);
         assertEquals(3, BattleScene.bestRanks[3]);
         assertEquals(star[1], BattleScene.bestScores[3]);
         assertEquals(2, BattleScene.stageStars[3]);
         finish(3, 0, medal[1], 0);
         assertEquals(3, BattleScene.bestRanks[3]);
         assertEquals(2, BattleScene.stageStars[3]);

         // in group 4 a lower score is better
         int gold4 = BattleScene.medalThresholds[14];
         finish(4, 0, gold4, 0);
         assertEquals(3, BattleScene.bestRanks[4]);
         assertTrue(GameData.cleared[0][5]);

         // stars that pass a rank threshold (6) announce the new rank
         java.util.Arrays.fill(BattleScene.stageStars, (byte)0);
         BattleScene.stageStars[0] = 5;
         finish(5, 0, 100000, GameData.starThresholds[20]);
         assertTrue((Boolean)Phone.get(BattleScene.class, "rankUp"));
         assertEquals(1, Phone.getInt(BattleScene.class, "newRank"));

         // the fourth stage opens once the first three all have a medal
         GameData.cleared[0][3] = false;
         BattleScene.bestRanks[0] = 1;
         BattleScene.bestRanks[1] = 0;
         finish(2, 0, 100000, 0);
         assertFalse(GameData.cleared[0][3]);
         BattleScene.bestRanks[1] = 2;
         finish(2, 0, 100000, 0);
         assertTrue(GameData.cleared[0][3]);

         // the last but one stage of a world opens the last one, the next world and its rival
         finish(6, 0, 100000, 0);
         assertTrue(GameData.cleared[0][7]);
         assertTrue(GameData.cleared[1][0]);
         assertEquals(1, GameData.selectedOption);
         assertTrue(BattleScene.nextBossOffered);
         assertTrue((Boolean)Phone.get(BattleScene.class, "worldUnlocked"));
         BattleScene.nextBossOffered = false;
         finish(11, 1, 100000, 0);
         assertTrue(GameData.cleared[1][4]);
         assertTrue(GameData.cleared[2][0]);
         assertEquals(2, GameData.selectedOption);
      }
   }

   /** Race messages: an item without one (-1) is passed over; only a higher priority queues behind the shown one. */
   @Test
   public void raceMessageQueue() throws Exception {
      Class[] types = {int.class, int.class};
      synchronized (Phone.canvas) {
         int[] queue = (int[])Phone.get(BattleScene.class, "messageIds");
         java.util.Arrays.fill(queue, -1);
         java.util.Arrays.fill((byte[])Phone.get(BattleScene.class, "messagePriorities"), (byte)-1);
         Phone.set(BattleScene.class, "messageCount", new Integer(0));
         Phone.call(BattleScene.class, "queueMessage", types, new Object[]{new Integer(-1), new Integer(0)});
         Phone.call(BattleScene.class, "queueMessage", types, new Object[]{new Integer(85), new Integer(0)});
         assertEquals(85, queue[0]);
         Phone.call(BattleScene.class, "queueMessage", types, new Object[]{new Integer(86), new Integer(0)});
         Phone.call(BattleScene.class, "queueMessage", types, new Object[]{new Integer(75), new Integer(3)});
         assertEquals(75, queue[1]);
         // the shown message gives way after 1200 ms
         Phone.call(BattleScene.class, "advanceQueue", new Class[]{int.class}, new Object[]{new Integer(1300)});
         assertEquals(75, queue[0]);
         assertEquals(-1, queue[1]);
      }
   }

   @Test
   public void carouselAndOpponentKeys() throws Exception {
      synchronized (Phone.canvas) {
         fresh();
         GameData.cleared[0][3] = true;
         GameData.cleared[0][4] = true;
         Phone.set(Renderer.hud, "menuType", new Byte((byte)0));
         GameView worlds = new GameView();
         worlds.focusIndex = 0;
         Renderer.hud.handleCommand(35, worlds, null);
         assertEquals("Gravel Pit 1/8", Phone.title());
         Renderer.hud.onKey(3);
         assertEquals("Gravel Pit 1/8", Phone.title());
         Renderer.hud.onKey(4);
         Renderer.hud.onKey(16);
         assertEquals("Gravel Pit 3/8", Phone.title());
         Renderer.hud.onKey(14);
         assertEquals("Gravel Pit 2/8", Phone.title());
         Renderer.hud.onKey(4);
         Renderer.hud.onKey(4);
         Renderer.hud.onKey(4);
         assertEquals("Gravel Pit 5/8", Phone.title());
         // the sixth stage is locked
         Renderer.hud.onKey(4);
         Renderer.hud.onKey(24);
         assertEquals("Gravel Pit 5/8", Phone.title());

         // opponents: one per open world after the first, wrapping both ways
         GameData.cleared[1][0] = true;
         GameData.cleared[2][0] = true;
         GameData.selectedOption = 0;
         Renderer.hud.handleCommand(30, null, null);
         assertEquals(30, Phone.page());
         int[] keys = {4, 16, 4, 3, 14, 3};
         int[] expect = {1, 2, 0, 2, 1, 0};
         for (int i = 0; i < keys.length; ++i) {
            Renderer.hud.onKey(keys[i]);
            assertEquals("key " + i, expect[i], GameData.selectedOption);
            assertEquals(Phone.text(44 + expect[i]), Phone.rows()[1]);
         }

         GameData.cleared[2][0] = false;
         GameData.selectedOption = 1;
         Renderer.hud.onKey(4);
         assertEquals(0, GameData.selectedOption);
         BattleScene.nextBossOffered = true;
         Renderer.hud.onKey(4);
         BattleScene.nextBossOffered = false;
         assertEquals(0, GameData.selectedOption);
         GameData.cleared[1][0] = false;
         Renderer.hud.onKey(3);
         assertEquals(0, GameData.selectedOption);
      }
   }

   private static byte[] part(int id) throws Exception {
      InputStream in = Renderer.class.getResourceAsStream("/a" + id + ".bin");
      byte[] data = new byte[in.available()];
      new DataInputStream(in).readFully(data);
      return data;
   }

   /** Checks every pixel of the image against the raster mirrored both ways and the palette. */
   private static void checkPixels(Image img, byte[] raster, byte[] plte, byte[] trns, int w, int h) {
      int[] rgb = new int[4 * w * h];
      img.getRGB(rgb, 0, 2 * w, 0, 0, 2 * w, 2 * h);
      for (int y = 0; y < 2 * h; ++y) {
         for (int x = 0; x < 2 * w; ++x) {
            int i = raster[4 + (y < h ? y : 2 * h - 1 - y) * w + (x < w ? x : 2 * w - 1 - x)] & 255;
            int alpha = i < trns.length ? trns[i] & 255 : 255;
            int argb = rgb[y * 2 * w + x];
            assertEquals(x + "," + y + " alpha", alpha, argb >>> 24);
            if (alpha == 255) {
               assertEquals(x + "," + y, (plte[3 * i] & 255) << 16 | (plte[3 * i + 1] & 255) << 8 | plte[3 * i + 2] & 255, argb & 0xFFFFFF);
            }
         }
      }
   }

   @Test
   public void pngFromImagePartsDecodes() throws Exception {
      byte[] raster = part(1);
      byte[] trns = part(2);
      byte[] plte = part(3);
      byte[] other = part(4);
      int w = (raster[0] & 255) << 8 | raster[1] & 255;
      int h = (raster[2] & 255) << 8 | raster[3] & 255;
      byte[] png = BattleScene.mirrorToPng(raster, trns, plte, w, h);
      Image img = Image.createImage(png, 0, png.length);
      assertEquals(2 * w, img.getWidth());
      assertEquals(2 * h, img.getHeight());
      checkPixels(img, raster, plte, trns, w, h);
      BattleScene.replacePalette(png, other);
      checkPixels(Image.createImage(png, 0, png.length), raster, other, trns, w, h);

      // a part of 16x497 doubles to 31808 bytes of rows, more than one IDAT chunk holds
      w = 16;
      h = 497;
      raster = new byte[4 + w * h];
      raster[1] = (byte)w;
      raster[2] = (byte)(h >> 8);
      raster[3] = (byte)h;
      for (int i = 4; i < raster.length; ++i) {
         raster[i] = (byte)(i % 3);
      }

      png = BattleScene.mirrorToPng(raster, trns, plte, w, h);
      checkPixels(Image.createImage(png, 0, png.length), raster, plte, trns, w, h);

      // 4-bit rows are read after the 4-byte header on both halves: 0x12 becomes 0x12 0x21
      Class[] types = {byte[].class, int.class, int.class, int.class};
      Object[] args = {new byte[]{0, 2, 0, 1, 0x12}, new Integer(2), new Integer(1), new Integer(4)};
      assertArrayEquals(new byte[]{0x12, 0x21}, (byte[])Phone.call(BattleScene.class, "mirrorHorizontal", types, args));
   }

   /** A computer car's spawn entry that comes round again while its car still drives spawns no second car. */
   @Test
   public void spawnEntryOfActiveCarIsPassedOver() throws Exception {
      Class[] types = {int.class};
      Object[] args = {new Integer(0)};
      synchronized (Phone.canvas) {
         Class c = BattleScene.class;
         // two plain objects on screen, entry 0 a car (kind 8) in view, entry 1 not yet
         Phone.set(c, "spawnX", new int[]{5000, 6000});
         Phone.set(c, "spawnDistance", new int[]{200, 0});
         Phone.set(c, "spawnKind", new int[]{8, 1});
         int[] active = (int[])Phone.get(c, "activeIndices");
         java.util.Arrays.fill(active, -1);
         int[] kinds = (int[])Phone.get(c, "entityKind");
         int[] ys = (int[])Phone.get(c, "entityY");
         kinds[0] = kinds[1] = 1;
         ys[0] = ys[1] = 0;
         Phone.set(c, "entityCount", new Integer(2));
         Phone.set(c, "basePos", new Integer(0));
         Phone.set(c, "spawnScroll", new Integer(51300));
         Phone.set(c, "cycleLength", new Integer(1000000));
         BattleScene.spawnTableDone = false;
         for (int round = 0; round < 2; ++round) {
            Phone.set(c, "lastSpawnRow", new Integer(1000));
            Phone.set(c, "spawnIndex", new Integer(0));
            Phone.call(c, "updateObjects", types, args);
            assertEquals(3, Phone.getInt(c, "entityCount"));
            assertEquals(2, active[0]);
            assertEquals(-1, active[1]);
         }
      }
   }

   /** After gold the medal beside the counter keeps the place that gold's two-digit goal gave it. */
   @Test
   public void medalBesideCounterAfterGold() throws Exception {
      synchronized (Phone.canvas) {
         Class c = BattleScene.class;
         // stage 14 (group 3): gold at 20000 is a goal of 10, so the medal sits 8 pixels left
         BattleScene.levelIndex = 14;
         BattleScene.gameMode = 3;
         Phone.set(c, "medalScore", new Integer(BattleScene.medalThresholds[44]));
         Phone.set(c, "endTimer", new Integer(-1));
         Phone.set(c, "medalFlashTimer", new Integer(1000));
         BattleScene.tick = 0;
         Image img = Image.createImage(128, 128);
         Renderer.setTarget(img.getGraphics());
         try {
            Phone.call(c, "drawHud", new Class[]{boolean.class}, new Object[]{Boolean.FALSE});
         } finally {
            Renderer.setTarget(null);
         }

         int[] row = new int[128];
         img.getRGB(row, 0, 128, 0, 25, 128, 1);
         int left = 0;
         while (left < 128 && (row[left] & 0xFFFFFF) == 0xFFFFFF) {
            ++left;
         }

         assertEquals(90, left);
      }
   }
}
