/*
 * Drives the game's front end: it picks the start-up language, runs the splash sequence, builds
 * every menu page into one reused GameView, paints the animated menu backgrounds and carousels,
 * and steps through the asset loading that precedes a battle. Callers chain handleAction(action,
 * state) by feeding each returned step back in, while handleCommand reacts to menu choices and
 * buildMenu rebuilds rootMenu for a page id. screenState selects the path that tick, onKey,
 * handleEvent and handleRender take, and menuType selects the carousel drawn in the menu header.
 * Progress per stage lives in BattleScene arrays and in cleared, which loadState and saveState
 * keep in one fixed binary record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {
   /**
    * Locale index to preselect in page 14. handleAction decodes resolveLocale's negative result
    * into it, and buildMenu(14) passes it to Renderer.setLanguage.
    */
   private static int pendingSelection = -1;
   /**
    * 0 hides the more-games row of page 17; 1 makes that row open page 41, and any other nonzero
    * value opens page 40.
    */
   public static int moreGamesMode;
   /**
    * Indexed by currentWorld when a battle starts; a positive entry is passed to
    * Renderer.playMusic.
    */
   public static final int[] worldMusic;
   /**
    * Sprites that circle a car after it picks up an item; BattleScene draws them as orbitSprites.
    */
   static short[] orbitSprites;
   private GameView currentMenu = null;
   private GameView rootMenu = new GameView();
   /**
    * Remaining showings of page 45. advanceSplash spends one per launch, and saveState stores it
    * clamped at zero.
    */
   private static byte noticeShowings;
   /**
    * Set when noticeShowings is positive at load. advanceSplash shows page 45 only while it is set and
    * clears it right after.
    */
   private static boolean noticePending;
   /**
    * While set, tick subtracts Renderer.frameMillis from timeLeft on each call and returns to page
    * 17 once it reaches zero.
    */
   private static boolean timerRunning;
   /**
    * Milliseconds left on that countdown. It starts at 6000, so with 50 ms frames page 45 stays
    * for 120 ticks.
    */
   private static int timeLeft;
   /**
    * 1 until handleAction(1, 0) moves it to 2 for the splash images, 3 while menus are shown, 4 in
    * battle. tick, onKey, handleEvent and handleRender all branch on it.
    */
   private int screenState = 1;
   /**
    * System time of the previous header paint, truncated to int. Only differences are used, so the
    * wrap of the cast does not disturb frameDelta.
    */
   private int lastFrameTime;
   /**
    * Horizontal displacement of the carousel picture during a slide, in pixels.
    */
   private int scrollOffset;
   /**
    * Scroll phase of the tiled bands, with 14 fractional bits. Its integer part stays within 0 to
    * 42, the tile step.
    */
   private int scrollPosition;
   /**
    * Milliseconds between the last two header paints. Every animation speed here is scaled by it,
    * so the animations run at the same pace whatever the frame rate.
    */
   private int frameDelta;
   /**
    * Milliseconds into the current slide phase, or -1 when no slide is running.
    */
   private int animTimer;
   /**
    * True during the first slide phase, while the old picture leaves; false while the new one
    * comes in.
    */
   private boolean animatingForward;
   /**
    * Direction of the last carousel move: true for forward, false for backward.
    */
   private boolean movingForward;
   /**
    * Label the side arrows are drawn around. It lags the view's real focus until the swipe in
    * handleRender finishes.
    */
   public Label focusedItem = null;
   /**
    * How far, in pixels, each side arrow is pushed away from its label.
    */
   public int swipeX = 0;
   public boolean swipeDone = false;
   /**
    * Top of the highlight bar, eased toward the focused row.
    */
   private int scrollY = 0;
   /**
    * Page 27 puts the total and the rank label before its world rows, so handleCommand(28)
    * subtracts 2 from the focus index to get the world.
    */
   private static final int menuIndexOffset;
   /**
    * Frame counter for the loading screen: 0 to 2 for the image cycle, 0 to 20 for the progress
    * bar.
    */
   private int splashFrame = 0;
   /**
    * Index into the parallel splash arrays, or -1 before the first image is ready.
    */
   private int splashIndex;
   private long splashStartTime;
   /**
    * The four splash arrays are parallel and indexed by splashIndex. splashKeys also names the
    * assets that handleAction(1, n) requests.
    */
   private static final int[] splashKeys;
   private static final int[] splashImageIds;
   private static final int[] splashDurations;
   private static final int[] splashColors;
   /**
    * Stored in the save record and tested in handleCommand(49) to choose between pages 34 and 39.
    */
   public static byte gameMode;
   /**
    * 0 for plain pages, 1 for the boss carousel (pages 30 and 38), 2 for the stage carousel (page
    * 35). It selects both the key handling in handleNavKey and the header drawing in handleRender.
    */
   private byte menuType;
   /**
    * Boss shown on pages 29, 30 and 38: 0, 1, or any other value for the third. handleNavKey
    * cycles it.
    */
   public static byte selectedOption;
   /**
    * Sprite drawn in the boss carousel and on the boss page. A negative value draws nothing.
    */
   private static int iconId;
   /**
    * True once a battle has been prepared. It decides whether page 17 shows the extra row and
    * whether handleAction(6, 1) runs a full prepareBattle.
    */
   public boolean gameStarted = false;
   /**
    * Set by handleAction(3) or by key 5 in battle. battleTick then stops advancing the battle and
    * requests screen 5.
    */
   private boolean pauseRequested;
   /**
    * World whose stages page 28 lists, taken from the focused row of page 27.
    */
   public static int listedWorld;
   /**
    * Cell inside currentWorld for the stage carousel. handleCommand(29/30) turns it into a global
    * stage index before loading, and buildMenu(35) resets it to 0 when it does not fit the world.
    */
   private static int cursor;
   private static int selectedCell;
   /**
    * Row width of cleared. Worlds 1 and 2 use only the first five slots of their row.
    */
   public static final int cellsPerWorld;
   /**
    * Cells per world. Their sum, 18, equals stageCount, and global stage indices run world by
    * world, so world 1 starts at 8 and world 2 at 13.
    */
   public static final int[] worldSizes;
   public static final int colorCount;
   public static final int stageCount;
   /**
    * Unlock state per world and cell. A world counts as open when its cell 0 is set.
    */
   public static boolean[][] cleared;
   /**
    * World chosen on page 34 or 35.
    */
   public static byte currentWorld;
   /**
    * String ids of the world names, indexed by world.
    */
   public static final int[] worldLabelIds;
   /**
    * When set, the boss page 38 returns to page 34; otherwise it returns to page 18. The random
    * pick in handleCommand clears it.
    */
   public static boolean retryFlag;
   /**
    * Colour group per global stage, with values 0 to 4. It chooses the badge sprite, the battle
    * mode and the pool for the random pick.
    */
   public static final byte[] cellColorIndex;
   /**
    * String ids of the stage names, indexed by world and then by cell.
    */
   public static final int[][] cellLabelIds;
   /**
    * Picture sprite per global stage in the stage carousel.
    */
   public static final int[] tileIds;
   /**
    * Ascending totals of star points (BattleScene.stageStars). The rank on page 27 is how many of
    * them the total reaches.
    */
   public static final byte[] levelThresholds;
   /**
    * Has one more entry than levelThresholds, so every rank from 0 to 10 has a label.
    */
   public static final int[] rankLabelIds;
   public static short[] groundTiles;
   public static short[] overlayTiles;
   public static final int[] levelParams;
   public static final int[] starThresholds;
   public static boolean[] digitSegments;
   public static final short[] kindMessageIds;
   public static final byte[] tileKinds;
   public static final short[] kindSprites;
   public static final short[] kindShadows;
   public static final short[] itemMessageIds;
   public static final int[] particleLifetimes;
   public static final int[] carFrames;
   public static final int[] trafficFrames;
   public static final int[] carShadows;
   public static final int[] carRollFrames;
   public static final int[] carRollFramesReverse;
   public static final int[] trafficRollFrames;
   public static final int[] trafficRollFramesReverse;
   public static final byte[] theme2Segments;
   public static final byte[] theme2BlockShapes;
   public static final byte[] theme1Segments;
   public static final byte[] theme1BlockShapes;
   public static final byte[] theme0Segments;
   public static final byte[] theme0BlockShapes;

   static {
      // Derives moreGamesMode from the MoreGames_Impl application property, compared in lower
      // case. Tracing the branches: an absent or unknown value gives 0 and static gives 1. wap is
      // first raised to 2 and then dropped back to 0. wapstatic is raised to 2 and then lowered to
      // 1.
      String impl;
      if ((impl = Renderer.midlet.getAppProperty("MoreGames_Impl")) == null) {
         moreGamesMode = 0;
      } else {
         impl = impl.toLowerCase();
         moreGamesMode = 0;
         if (impl.equals("static")) {
            moreGamesMode = 1;
         }

         if (impl.equals("wap")) {
            moreGamesMode = 2;
         }

         if (impl.equals("wapstatic")) {
            moreGamesMode = 2;
         }

         if (moreGamesMode != 0) {
            Renderer.midlet.getAppProperty("MoreGames_WAP_URI");
            if (impl.equals("wap")) {
               moreGamesMode = 0;
            }

            if (impl.equals("wapstatic")) {
               moreGamesMode = 1;
            }
         }
      }

      worldMusic = new int[]{59, 60, 61};
      noticeShowings = 0;
      noticePending = false;
      timerRunning = false;
      timeLeft = 6000;
      menuIndexOffset = 2;
      splashImageIds = new int[]{98, 0};
      splashKeys = new int[]{31, 30};
      splashDurations = new int[]{3000, 3000};
      splashColors = new int[]{0, 0};
      short[] hayanoOffsets = new short[]{-38, -39, -37};
      cellsPerWorld = 8;
      worldSizes = new int[]{8, 5, 5};
      colorCount = 5;
      stageCount = 18;
      // Allocated as 3 by cellsPerWorld. loadState replaces it with a fresh array when no save
      // exists.
      cleared = new boolean[3][cellsPerWorld];
      worldLabelIds = new int[]{59, 60, 61};
      // Eighteen entries, one per global stage, in the world order of worldSizes.
      cellColorIndex = new byte[]{0, 4, 3, 0, 4, 3, 1, 2, 3, 0, 4, 1, 2, 4, 3, 0, 1, 2};
      cellLabelIds = new int[][]{{26, 27, 28, 29, 30, 31, 32, 33}, {34, 35, 36, 37, 38}, {39, 40, 41, 42, 43}};
      tileIds = new int[]{257, 258, 259, 260, 261, 262, 263, 264, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256};
      byte[] stepSizes = new byte[]{11, 13, 11, 13};
      levelThresholds = new byte[]{6, 12, 22, 32, 42, 52, 62, 72, 82, 88};
      rankLabelIds = new int[]{64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74};
      overlayTiles = new short[1024];
      levelParams = new int[]{1, 2, 400, 2, 3, 400, 1, 2, 400, 2, 3, 400, 1, 2, 400, 2, 3, 400, 2, 3, 370, 1, 1, 510, 2, 3, 360, 1, 1, 510, 2, 3, 350, 1, 1, 510, 2, 3, 340, 9, 8, 530, 4, 5, 330, 9, 8, 530, 4, 5, 320, 9, 8, 530, 4, 5, 310, 9, 8, 530, 4, 5, 300, 9, 8, 600, 5, 6, 290, 9, 8, 600, 5, 6, 280, 5, 4, 600, 5, 6, 250, 5, 4, 700, 9, 8, 200, 5, 4, 700, 9, 8, 150, 5, 4, 700, 9, 8, 100, 5, 4, 700, 6, 5, 100, 3, 2, 750};
      starThresholds = new int[]{5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500};
      digitSegments = new boolean[]{true, true, true, false, true, true, true, false, false, true, false, false, true, false, true, false, true, true, true, false, true, true, false, true, true, false, true, true, false, true, true, true, false, true, false, true, true, false, true, false, true, true, true, true, false, true, true, true, true, true, false, true, false, false, true, false, true, true, true, true, true, true, true, true, true, true, true, false, true, false};
      kindMessageIds = new short[]{-1, -1, -1, -1, -1, -1, 76, 75, 75, 84, 77, 78, 79, 80, 81, 82, 83, -1, -1, -1, 88, 111, 112};
      boolean[] ignore = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
      tileKinds = new byte[]{0, 0, 0, 0, 0, 0, 2, 2, 1, 0, 1, 1, 1, 2, 2, 0, 2, 1, 1, 1, 1, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1};
      orbitSprites = new short[]{319, 317, 318, 316, 322, 320, 313};
      kindSprites = new short[]{324, 309, 323, 311, 310, 325, 308, 465, 430, 291, 287, 302, 295, 294, 286, 308, 288, 272, 273, 275, 274, 303, 289, 300, -239, 290, 277, 430, 292, 301, -234, 307, 305, 306, 282, 285, 284, 283, -1, -1, -1, -1, 430, -1, -1, -1};
      kindShadows = new short[]{-1, -1, -1, -1, -1, -1, -1, 347, -1, 341, 340, 346, 345, -1, 339, -1, 340, -1, -1, -1, -1, -1, -1, 346, -1, 346, 346, -1, -1, -1, -1, -1, 343, 344, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      itemMessageIds = new short[]{-1, -1, 85, 86, -1, 87, -1};
      particleLifetimes = new int[]{0, 768, 1023, 1023, 511, 640, 400, 640, 2023, 1023, 2023, 2023, 2023, 2023, 1023, 1023, 480, 2023};
      carFrames = new int[]{366, 367, 368, 369, 370, 376, 397, 396, 395, 394, 393, 392, 398, 399, 400, 401, 402, 377, 375, 374, 373, 372, 371};
      trafficFrames = new int[]{404, 405, 406, 407, 408, 414, 435, 434, 433, 432, 431, 430, 436, 437, 438, 439, 440, 415, 413, 412, 411, 410, 409};
      carShadows = new int[]{447, 448, 449, 450, 451, 452, 459, 458, 457, 456, 455, 454, 460, 461, 462, 463, 464, 453, 446, 445, 444, 443, 442};
      carRollFrames = new int[]{378, 379, 380, 381, 382, 383, 384, 376};
      carRollFramesReverse = new int[]{385, 386, 387, 388, 389, 390, 391, 377};
      trafficRollFrames = new int[]{416, 417, 418, 419, 420, 421, 422, 414};
      trafficRollFramesReverse = new int[]{423, 424, 425, 426, 427, 428, 429, 415};
      theme2Segments = new byte[]{0, -8, 0, 0, 0, -8, 0, 9, 0, -8, 0, 18, 0, -3, 0, 27, 0, -3, 0, 32, 0, -3, 0, 37, 0, -3, 0, 42, 0, -7, 0, 0, 0, -7, 0, 9, 0, -7, 0, 47, 0, -7, 0, 56, 0, -3, 0, 65, 0, -7, 0, 74, 0, -7, 0, 83, 0, -3, 0, 92, 0, -3, 0, 101, 0, -7, 0, 110, 0, -7, 0, 119};
      theme2BlockShapes = new byte[]{3, 4, 0, 3, 4, 1, 1, 1, 2, 1, 1, 3, 1, 1, 4, 7, 1, 5, 1, 1, 6, 1, 2, 7, 1, 1, 8, 1, 1, 9, 1, 1, 10, 1, 1, 11, 1, 1, 12, 1, 1, 13, 1, 1, 14, 1, 1, 15};
      theme1Segments = new byte[]{0, -3, 0, 0, 0, -3, 0, 5, 0, -4, 0, 10, 0, -4, 0, 15, 0, -4, 0, 20, 0, -4, 0, 29, 0, -4, 0, 38, 0, -6, 0, 43, 0, -6, 0, 48, 0, -6, 0, 53, 0, -3, 0, 58, 0, -3, 0, 67, 0, -3, 0, 76, 0, -4, 0, 85, 0, -5, 0, 94, 0, -3, 0, 99, 0, -3, 0, 104, 0, -3, 0, 109, 0, -3, 0, 118, 0, -3, 0, 127, 0, -3, 0, -120, 0, -3, 0, -111};
      theme1BlockShapes = new byte[]{2, 1, 0, 1, 2, 1, 1, 1, 2, 1, 1, 2, 1, 2, 3, 1, 2, 3, 1, 1, 4, 1, 1, 4, 1, 1, 5, 1, 1, 5, 1, 1, 6, 1, 1, 6, 1, 1, 7, 1, 2, 7, 1, 1, 8, 2, 3, 9, 2, 3, 10, 2, 3, 11, 2, 3, 12, 1, 3, 13, 1, 3, 14, 1, 2, 15, 2, 1, 16, 1, 1, 17, 2, 2, 18, 2, 3, 19};
      theme0Segments = new byte[]{0, -2, 0, 0, 0, -2, 0, 5, 0, -2, 0, 10, 0, -2, 0, 15, 0, -2, 0, 20, 0, -2, 0, 25, 0, -2, 0, 30, 0, -2, 0, 39, 0, -2, 0, 48, 0, -2, 0, 53, 0, -2, 0, 58, 0, -2, 0, 67, 0, -2, 0, 76, 0, -2, 0, 81, 0, -9, 0, 86, 0, -2, 0, 95, 0, -2, 0, 104, 0, -4, 0, 113, 0, -4, 0, 122};
      theme0BlockShapes = new byte[]{1, 1, 0, 1, 1, 9, 2, 2, 1, 1, 1, 10, 1, 1, 2, 1, 1, 2, 2, 2, 3, 2, 2, 3, 2, 2, 4, 2, 2, 4, 1, 1, 5, 1, 1, 5, 1, 2, 6, 1, 2, 6, 4, 8, 7, 4, 8, 8};
   }

   /**
    * Returns the index of the locale to use, or -1 - i when Force-Locale is menu, which means the
    * selection page should open with entry i focused. An index other than -1 is returned
    * unchanged, and a single locale always yields 0. Without the property, or with a value under
    * two characters, the device locale decides. auto-xx tries the device locale first and then xx.
    * Any other value is tried as a code first, with the device locale as fallback. The locales
    * array is shortened in place.
    */
   public final int resolveLocale(String[] locales, int index) {
      if (locales.length == 1) {
         return 0;
      }

      String force = Renderer.midlet.getAppProperty("Force-Locale");
      if (index == -1) {
         // 1 is menu, 2 is device only, 3 is device then forced code, 4 is forced code then
         // device.
         int policy;
         if (force == null) {
            policy = 2;
         } else if ((force = force.toLowerCase().trim()).length() < 2) {
            policy = 2;
         } else if (force.equals("menu")) {
            policy = 1;
         } else if (force.startsWith("auto-")) {
            policy = 3;
            force = force.substring(5);
         } else {
            policy = 4;
         }

         // shorten codes to their two-letter prefix where that prefix is unique
         for (int i = 0; i < locales.length; ++i) {
            // Example: with the codes en, fr-ca, pt and pt-br, fr-ca becomes fr, while pt-br stays
            // as it is because pt also starts with pt.
            if (locales[i].length() > 2) {
               String prefix = locales[i].substring(0, 2);
               boolean unique = true;

               for (int j = 0; j < locales.length; ++j) {
                  if (i != j && locales[j].startsWith(prefix)) {
                     unique = false;
                     break;
                  }
               }

               if (unique) {
                  locales[i] = prefix;
               }
            }
         }

         if (policy == 2 || policy == 3 || policy == 1) {
            index = this.findSystemLocale(locales);
            // Under the menu policy, a match at i becomes -1 - i, so index 2 returns -3. Without a
            // match, -1 is kept, which the caller also reads as a menu with entry 0 focused.
            if (policy == 1 && index > -1) {
               index = -1 - index;
            }
         }

         // && binds tighter than ||, so this runs always for policy 4 and for policy 3 only when
         // the device gave no match. The forced text only has to start with a code, so auto-de-at
         // selects de.
         if (policy == 4 || policy == 3 && index == -1) {
            for (int i = 0; i < locales.length; ++i) {
               if (force.startsWith(locales[i])) {
                  index = i;
                  break;
               }
            }
         }

         // Only policy 4 falls back to the device locale after its forced code fails.
         if (policy == 4 && index == -1) {
            index = this.findSystemLocale(locales);
         }
      }

      return index;
   }

   /**
    * Matches the microedition.locale system property, lowercased and trimmed, against the codes in
    * order, and returns the first index whose code is a prefix of it, so fr-fr selects fr. It
    * returns -1 when the property is missing or shorter than two characters. It also returns -1
    * when a code longer than the property starts with it, so a bare pt cannot choose pt-br. Codes
    * are compared as given, so they match only if they are already lowercase.
    */
   private int findSystemLocale(String[] locales) {
      String raw;
      if ((raw = System.getProperty("microedition.locale")) != null) {
         raw = raw.toLowerCase().trim();
         int length;
         if ((length = raw.length()) < 2) {
            return -1;
         }

         for (int i = 0; i < locales.length; ++i) {
            if (locales[i].length() > length && locales[i].startsWith(raw)) {
               return -1;
            }

            if (raw.startsWith(locales[i])) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Rebuilds the single rootMenu for page menuId and makes it current. Every page starts from the
    * same reset and default attributes, and then its case adds a title text, up to two options and
    * the item labels. The number passed last to a Label, or fourth to addOption, matches a command
    * id that handleCommand handles, such as 28 for world rows; -1 marks a row without one.
    * Afterwards the method sets focus tracking and layout, and centres plain pages vertically.
    */
   private void buildMenu(int menuId) {
      rootMenu.reset();
      Renderer.clearSoftKeys();
      rootMenu.setFlag(0);
      rootMenu.setFlag(1);
      rootMenu.currentMenuOwner = null;
      rootMenu.title = null;
      rootMenu.menuId = menuId;
      // Dropped so the arrows are not drawn around a label of the previous page.
      this.focusedItem = null;
      rootMenu.setAttr(9, 63);
      rootMenu.setProp(12, 63);
      rootMenu.setAttr(5, 256);
      rootMenu.setAttr(8, 0);
      switch (menuId) {
         case 14:
         case 15: {
            // Locale pages list one row per entry of Renderer.getLanguageTable, with column 0 as the
            // row text and column 2 as its value. Page 14 is the first-run choice, preselected
            // from pendingSelection. Page 15 comes from settings, adds a back option to 19 and
            // focuses the current entry.
            String[][] entries = Renderer.getLanguageTable();
            if (menuId == 14) {
               Renderer.setLanguage(pendingSelection);
            }

            rootMenu.setProp(2, 16);
            rootMenu.addText(null, -1, 1);
            rootMenu.addOption(0, entries[Renderer.getLanguage()][2], 0, -2, true);
            if (menuId == 15) {
               rootMenu.addOption(1, Renderer.getString(4), 0, 19, true);
            }

            for (int i = 0; i < entries.length; ++i) {
               Label label = new Label(entries[i][0], -1, rootMenu, 2);
               label.value = entries[i][2];
               rootMenu.addItem(label);
            }

            if (menuId == 15) {
               rootMenu.setSelected(Renderer.getLanguage());
            }
            break;
         }
         // Asks whether sound should be on. The options lead to commands 3 and 4, which
         // handleAction turns into sound on and sound off.
         case 16:
            rootMenu.setProp(2, 16);
            rootMenu.addText(null, 0, 1);
            rootMenu.addOption(0, Renderer.getString(9), 0, 3, false);
            rootMenu.addOption(1, Renderer.getString(10), 0, 4, false);
            rootMenu.addItem(new Label(Renderer.getString(17), -1, rootMenu, -1));
            break;
         case 17:
         case 18: {
            // Opening the main menu by any route, including the expiry of the page 45 countdown,
            // stops that countdown.
            timerRunning = false;
            rootMenu.setAttr(9, 63);
            rootMenu.setProp(12, 63);
            rootMenu.addText(null, 0, 1);
            rootMenu.addOption(0, Renderer.getString(5), 0, -2, true);
            rootMenu.addOption(1, Renderer.getString(7), 0, 23, false);
            // The row for command 6 appears only once a battle has been prepared. The next row
            // leads to 34 or 39 depending on gameMode, and the more-games row appears only when
            // moreGamesMode is nonzero.
            if (this.gameStarted) {
               rootMenu.addItem(new Label(Renderer.getString(25), -1, rootMenu, 6));
            }

            rootMenu.addItem(new Label(Renderer.getString(18), -1, rootMenu, 7));
            if (gameMode == 1) {
               rootMenu.addItem(new Label(Renderer.getString(58), -1, rootMenu, 34));
            } else {
               rootMenu.addItem(new Label(Renderer.getString(58), -1, rootMenu, 39));
            }

            rootMenu.addItem(new Label(Renderer.getString(19), -1, rootMenu, 27));
            rootMenu.addItem(new Label(Renderer.getString(20), -1, rootMenu, 19));
            rootMenu.addItem(new Label(Renderer.getString(21), -1, rootMenu, 22));
            rootMenu.addItem(new Label(Renderer.getString(22), -1, rootMenu, 21));
            if (moreGamesMode != 0) {
               int target;
               if (moreGamesMode == 1) {
                  target = 41;
               } else {
                  target = 40;
               }

               rootMenu.addItem(new Label(Renderer.getString(137), -1, rootMenu, target));
            }

            rootMenu.addItem(new Label(Renderer.getString(7), -1, rootMenu, 23));
            break;
         }
         // Settings page: the progress reset (20), the sound toggle (12), whose text follows the
         // current sound state, and the language choice (15).
         case 19:
            rootMenu.addText(Renderer.getString(20), -1, 1);
            rootMenu.addOption(0, Renderer.getString(5), 0, -2, true);
            rootMenu.addOption(1, Renderer.getString(4), 0, 17, true);
            rootMenu.addItem(new Label(Renderer.getString(133), -1, rootMenu, 20));
            rootMenu.addItem(new Label(Renderer.getString(Renderer.isSoundOn() ? 135 : 136), -1, rootMenu, 12));
            rootMenu.addItem(new Label(Renderer.getString(14), -1, rootMenu, 15));
            break;
         // Confirmation for resetting progress. Yes leads to 11, which handleAction treats as the
         // reset; no returns to 19.
         case 20:
            rootMenu.addText(Renderer.getString(133), -1, 1);
            rootMenu.addOption(0, Renderer.getString(9), 0, 11, false);
            rootMenu.addOption(1, Renderer.getString(10), 0, 19, true);
            rootMenu.addItem(new Label(Renderer.getString(134), -1, rootMenu, -1));
            break;
         case 21:
            rootMenu.setAttr(9, 62);
            rootMenu.setProp(12, 63);
            rootMenu.addText(Renderer.getString(22), -1, 1);
            rootMenu.addOption(1, Renderer.getString(4), 0, 17, true);
            // Shows the MIDlet-Version application property inside string 52.
            rootMenu.addItem(new Label(Renderer.getFormattedString(52, new String[]{Renderer.midlet.getAppProperty("MIDlet-Version")}), -1, rootMenu, -1));
            break;
         case 22: {
            rootMenu.setAttr(9, 62);
            rootMenu.setProp(12, 63);
            rootMenu.addText(Renderer.getString(21), -1, 1);
            rootMenu.addOption(1, Renderer.getString(4), 0, 17, true);
            rootMenu.addItem(new Label(Renderer.getFormattedString(130, new String[]{Renderer.getString(50)}), -1, rootMenu, -1));
            rootMenu.addItem(new Label(Renderer.getString(49), -1, rootMenu, -1));
            Label lab = new Label();
            lab.setAttr(1, 0);
            rootMenu.addItem(lab);
            lab.setText(Renderer.getString(47), -1);
            break;
         }
         // Exit confirmation. Yes leads to command 10, which calls Renderer.exit.
         case 23:
            rootMenu.addText(Renderer.getString(7), -1, 1);
            rootMenu.addOption(0, Renderer.getString(9), 0, 10, false);
            rootMenu.addOption(1, Renderer.getString(10), 0, 17, true);
            rootMenu.addItem(new Label(Renderer.getString(134), -1, rootMenu, -1));
            break;
         // Sums the star points of all 18 stages and counts the thresholds reached. With a
         // total of 25, the thresholds 6, 12 and 22 are met, so rank is 3; the maximum rank, 10,
         // needs 88.
         case 27: {
            rootMenu.addText(Renderer.getString(19), -1, 1);
            int rank = 0;
            int total = 0;

            for (int i = 0; i < stageCount; ++i) {
               total += BattleScene.stageStars[i];
            }

            for (int i = 0; i < levelThresholds.length; ++i) {
               if (levelThresholds[i] <= total) {
                  ++rank;
               }
            }

            Label totalLabel = new Label("" + total, 337, rootMenu, -1);
            totalLabel.setAttr(15, 5592405);
            rootMenu.addItem(totalLabel);
            Label rankLabel = new Label(Renderer.getString(63) + " " + Renderer.getString(rankLabelIds[rank]), -1, rootMenu, -1);
            rankLabel.setAttr(15, 5592405);
            rootMenu.addItem(rankLabel);
            rankLabel.setAttr(15, 5592405);
            rootMenu.addOption(0, Renderer.getString(5), 0, -2, true);
            rootMenu.addOption(1, Renderer.getString(4), 0, 17, true);

            // Rows 2 to 4 of this page, one per world, all lead to command 28. menuIndexOffset
            // turns their focus index back into the world number.
            for (int i = 0; i < 3; ++i) {
               rootMenu.addItem(new Label(Renderer.getString(worldLabelIds[i]), -1, rootMenu, 28));
            }
            break;
         }
         // Stage list for world listedWorld. start is the global index of its first cell, so for
         // world 2 it is 8 + 5 = 13.
         case 28: {
            rootMenu.setProp(14, Renderer.screenWidth >> 3);
            rootMenu.setProp(15, Renderer.screenWidth >> 3);
            rootMenu.addText(Renderer.getString(19), -1, 1);
            rootMenu.addOption(1, Renderer.getString(4), 0, 27, true);
            int start = 0;

            for (int i = 0; i < listedWorld; ++i) {
               start += worldSizes[i];
            }

            for (int i = 0; i < worldSizes[listedWorld]; ++i) {
               // Icon per stage: sprite 239 for a locked stage without a score, none for an
               // unlocked stage without a score, and otherwise the rank icon of its best rank.
               short icon;
               if (BattleScene.bestScores[i + start] <= 0) {
                  if (!cleared[listedWorld][i]) {
                     icon = 239;
                  } else {
                     icon = -1;
                  }
               } else {
                  icon = BattleScene.medalSprites[BattleScene.bestRanks[i + start]];
               }

               rootMenu.setAttr(9, 62);
               Label label = new Label(Renderer.getString(cellLabelIds[listedWorld][i]), icon, rootMenu, -1);
               label.setAttr(13, 8);
               // Locked stages get the same attribute 15 value that the unreachable rows of pages
               // 27 and 34 use.
               if (!cleared[listedWorld][i]) {
                  label.setAttr(15, 5592405);
               }

               rootMenu.addItem(label);
            }
            break;
         }
         // Boss pages. Page 38 offers only command 8's text and returns to 34 when retryFlag is
         // set, or to 18 otherwise. Pages 29 and 30 offer 8 to start and 35 to go back. The name
         // and the two stat lines are fixed for each value of selectedOption.
         case 29:
         case 30:
         case 38: {
            if (menuId == 38) {
               rootMenu.addText(Renderer.getString(124), -1, 1);
               if (retryFlag) {
                  rootMenu.addOption(0, Renderer.getString(8), 0, 34, true);
               } else {
                  rootMenu.addOption(0, Renderer.getString(8), 0, 18, true);
               }
            } else {
               rootMenu.addText(Renderer.getString(16), -1, 1);
               rootMenu.addOption(0, Renderer.getString(5), 0, 8, true);
               rootMenu.addOption(1, Renderer.getString(4), 0, 35, true);
            }

            String bossName;
            String bossLife;
            String bossAttack;
            if (selectedOption == 0) {
               bossName = Renderer.getString(44);
               bossLife = Renderer.getFormattedString(131, new String[]{Integer.toString(270), Integer.toString(167)});
               bossAttack = Renderer.getFormattedString(132, new String[]{Integer.toString(360)});
            } else if (selectedOption == 1) {
               bossName = Renderer.getString(45);
               bossLife = Renderer.getFormattedString(131, new String[]{Integer.toString(280), Integer.toString(173)});
               bossAttack = Renderer.getFormattedString(132, new String[]{Integer.toString(406)});
            } else {
               bossName = Renderer.getString(46);
               bossLife = Renderer.getFormattedString(131, new String[]{Integer.toString(300), Integer.toString(186)});
               bossAttack = Renderer.getFormattedString(132, new String[]{Integer.toString(420)});
            }

            // The boss picture slot starts empty on every rebuild.
            clearIconId();
            rootMenu.addItem(new Label(null, iconId, rootMenu, -1));
            rootMenu.addItem(new Label(bossName, -1, rootMenu, -1));
            rootMenu.setAttr(9, 62);
            rootMenu.addItem(new Label(bossLife, -1, rootMenu, -1));
            rootMenu.addItem(new Label(bossAttack, -1, rootMenu, -1));
            break;
         }
         // World list. done counts cleared cells from the start of a world up to the first locked
         // one, so cleared {true, true, false, ...} in world 1 reads 2/5. A world whose cell 0 is
         // locked gets sprite 239, no command and a different attribute 15.
         case 34:
            rootMenu.setProp(14, Renderer.screenWidth >> 4);
            rootMenu.setProp(15, Renderer.screenWidth >> 4);
            rootMenu.addText(Renderer.getString(58), -1, 1);
            rootMenu.addOption(0, Renderer.getString(5), 0, -2, true);
            rootMenu.addOption(1, Renderer.getString(4), 0, 17, true);

            for (int i = 0; i < 3; ++i) {
               int done;
               for (done = 0; done < cleared[i].length && cleared[i][done]; ++done) {
               }

               Label worldLabel = new Label(Renderer.getString(worldLabelIds[i]) + " " + done + "/" + worldSizes[i], cleared[i][0] ? -1 : 239, rootMenu, cleared[i][0] ? 35 : -1);
               if (!cleared[i][0]) {
                  worldLabel.setAttr(15, 5592405);
               }

               rootMenu.addItem(worldLabel);
            }
            break;
         case 35: {
            // After commands 29 and 30, cursor may hold a global index, so it is reset to 0 when
            // it does not fit the current world.
            cursor = cursor >= worldSizes[currentWorld] ? 0 : cursor;
            rootMenu.addOption(0, Renderer.getString(5), 0, -2, true);
            rootMenu.addOption(1, Renderer.getString(4), 0, 34, true);
            rootMenu.addText(Renderer.getString(worldLabelIds[currentWorld]) + " " + (cursor + 1) + "/" + worldSizes[currentWorld], -1, 1);
            // The slot 0 option leading to 30 is added only for unlocked cells. The second row
            // shows the stage's star points out of 5.
            if (cleared[currentWorld][cursor]) {
               rootMenu.addOption(0, Renderer.getString(5), 0, 30, true);
            }

            // Pushes the rows below the carousel picture that handleRender draws in the header.
            rootMenu.setProp(16, (Renderer.screenHeight >> 3) + (Renderer.screenHeight >> 2) + 14);
            rootMenu.addItem(new Label(Renderer.getString(cellLabelIds[currentWorld][cursor]), -1, rootMenu, -1));
            rootMenu.setAttr(9, 62);
            int start = 0;

            for (int i = 0; i < currentWorld; ++i) {
               start += worldSizes[i];
            }

            int stage = start + cursor;
            rootMenu.addItem(new Label(BattleScene.stageStars[stage] + "/5", 337, rootMenu, -1));
            // Starts a new timing base for the slide. The caller sets animTimer: 0 after a move,
            // -1 when the page is opened directly.
            this.lastFrameTime = (int)System.currentTimeMillis();
            this.animatingForward = true;
            break;
         }
         // Reached from the main menu when gameMode is not 1.
         case 39:
            rootMenu.addText(Renderer.getString(58), -1, 1);
            rootMenu.addOption(0, Renderer.getString(8), 0, 34, true);
            rootMenu.addOption(1, Renderer.getString(4), 0, 17, true);
            rootMenu.addItem(new Label(Renderer.getString(129), -1, rootMenu, -1));
            break;
         // More-games confirmation. Yes leads to command 43.
         case 40:
            rootMenu.addText(Renderer.getString(137), -1, 1);
            rootMenu.addOption(0, Renderer.getString(9), 0, 43, false);
            rootMenu.addOption(1, Renderer.getString(10), 0, 17, true);
            rootMenu.addItem(new Label(Renderer.getString(139), -1, rootMenu, -1));
            break;
         case 41:
            rootMenu.setAttr(9, 62);
            rootMenu.setProp(12, 63);
            rootMenu.addText(Renderer.getString(137), -1, 1);
            rootMenu.addOption(1, Renderer.getString(4), 0, 17, true);
            rootMenu.addItem(new Label(Renderer.getString(138), -1, rootMenu, -1));
            break;
         case 44:
            rootMenu.setAttr(9, 62);
            rootMenu.setProp(12, 63);
            rootMenu.addText(Renderer.getString(140), -1, 1);
            rootMenu.addOption(1, Renderer.getString(4), 0, 17, true);
            rootMenu.addItem(new Label(Renderer.getString(141), -1, rootMenu, -1));
            break;
         // Shown by advanceSplash while noticePending is set. Its option and the countdown in tick
         // both lead to page 17.
         case 45:
            rootMenu.addItem(new Label(Renderer.getString(127), -1, rootMenu, -1));
            rootMenu.addOption(0, Renderer.getString(8), 0, 17, true);
            break;
         // Confirmations used while a battle is in progress: 46 leads on to 48, the random stage
         // start, and 47 leads to 49.
         case 46:
         case 47:
            rootMenu.addItem(new Label(Renderer.getString(128), -1, rootMenu, -1));
            if (menuId == 46) {
               rootMenu.addOption(0, Renderer.getString(9), 0, 48, true);
            } else {
               rootMenu.addOption(0, Renderer.getString(9), 0, 49, true);
            }

            rootMenu.addOption(1, Renderer.getString(10), 0, 17, true);
            break;
         default:
            break;
      }

      // The arrows are not drawn in battle, so focusedItem is taken from the new page only outside
      // state 4.
      if (this.screenState != 4) {
         this.focusedItem = rootMenu.getFocusedLabel();
      }

      this.currentMenu = rootMenu;
      rootMenu.layout();
      Renderer.setLayout(2);
      Renderer.refresh();
      if (this.menuType == 0) {
         // centre the menu vertically when there is room
         int offset;
         // Half the free area, minus the title section, minus half the menu height. With an area
         // of 200, a title of 30 and a menu of 100, the menu moves down by 20. A result of zero or
         // less keeps the default position.
         if ((offset = (Renderer.getAreaHeight() >> 1) - rootMenu.getSectionHeight(2) - (rootMenu.getHeight() >> 1)) > 0) {
            rootMenu.setProp(16, offset);
         }
      }
   }

   /**
    * Replaces the menu with a single text, string 11, and drops currentMenu, so tick and onKey
    * fall through to their battle branches.
    */
   private void showLoadingMenu() {
      this.currentMenu = null;
      Renderer.clearSoftKeys();
      Renderer.setSoftKey(0, Renderer.getString(11), 1);
      Renderer.setLayout(2);
      Renderer.refresh();
   }

   /**
    * Intercepts carousel keys before the menu sees them, and returns true when it used the key.
    * Key 24 is always swallowed. Keys 3 and 14 step back, and keys 4 and 16 step forward. In the
    * stage carousel a forward step needs the next cell to be unlocked; in the boss carousel the
    * choice wraps. Each move resets animTimer and records the direction for the slide in
    * handleRender, then rebuilds the page.
    */
   private boolean handleNavKey(int vkey, GameView source) {
      if (vkey == 24) {
         return true;
      }

      if (this.menuType == 2) {
         if (vkey != 3 && vkey != 14) {
            if ((vkey == 4 || vkey == 16) && cursor + 1 < worldSizes[currentWorld] && cleared[currentWorld][cursor + 1]) {
               ++cursor;
               this.animTimer = 0;
               this.movingForward = true;
               this.buildMenu(35);
               return true;
            }
         } else if (cursor - 1 >= 0) {
            --cursor;
            this.animTimer = 0;
            this.movingForward = false;
            this.buildMenu(35);
            return true;
         }

         return false;
      }

      if (this.menuType == 1) {
         // count is the number of worlds after the first whose cell 0 is unlocked, so the valid
         // choices run from 0 to count. With count 1, a forward move from 1 wraps to 0, and a
         // backward move from 0 wraps to 1.
         byte count = 0;

         for (int i = 1; i < 3; ++i) {
            if (cleared[i][0]) {
               ++count;
            }
         }

         // No cycling while the next boss is offered.
         if (count > 0 && !BattleScene.nextBossOffered) {
            if (vkey != 3 && vkey != 14) {
               if (vkey != 4 && vkey != 16) {
                  return false;
               }

               if (selectedOption + 1 > count) {
                  selectedOption = 0;
               } else {
                  ++selectedOption;
               }

               this.animTimer = 0;
               this.movingForward = true;
            } else {
               if (selectedOption - 1 < 0) {
                  selectedOption = count;
               } else {
                  --selectedOption;
               }

               this.animTimer = 0;
               this.movingForward = false;
            }

            this.buildMenu(30);
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Tiles sprite 363 over the rectangle on a 66 by 38 grid, clipped to it. The caller's clip is
    * restored afterwards so later drawing is not cut.
    */
   public static final void fillClipArea(int x, int y, int w, int h, Graphics g) {
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.setClip(x, y, w, h);

      for (int j = y; j < y + h; j += 38) {
         for (int i = x; i < x + w; i += 66) {
            Renderer.drawSprite(i, j, 363);
         }
      }

      g.setClip(cx, cy, cw, ch);
   }

   /**
    * Paint hook called once per reason code. It draws the menu background, highlight bar, focus
    * arrows and carousel header, and its boolean result goes back to the caller. Nothing custom is
    * drawn while screenState is 1. Reason 1 on menu screens measures frameDelta, so every other
    * animation here depends on that call being made every frame.
    */
   public final boolean handleRender(GameView v, Label label, int reason, int x, int y, int w, int h) {
      if (this.screenState == 1) {
         return true;
      }

      if (reason == 2) {
         return false;
      }

      if (reason == 4 && this.screenState == 4) {
         fillClipArea(x, y, w, h, Renderer.getGraphics());
      }

      if (reason == 9) {
         if (this.screenState != 4) {
            // The bar texture scrolls left: frameDelta * 50 << 4 adds 800 units per millisecond,
            // about 49 pixels per second at 14 fractional bits. When the integer part leaves 0 to
            // 42, it restarts at 42 << 14 = 688128, one tile width, so the tiling looks
            // continuous.
            this.scrollPosition -= this.frameDelta * 50 << 4;
            int shift;
            if ((shift = this.scrollPosition >> 14) < 0 || shift > 42) {
               this.scrollPosition = 688128;
               shift = 42;
            }

            // let the highlight bar follow the focused row
            if (v.getFocusedLabel() != this.focusedItem) {
               // Moves half a row height per frame and stops on the target. With h 20, scrollY 60
               // and y 100, it goes 70, 80, 90, 100.
               if (y > this.scrollY) {
                  this.scrollY += h >> 1;
                  if (y < this.scrollY) {
                     this.scrollY = y;
                  }
               } else if (y < this.scrollY) {
                  this.scrollY -= h >> 1;
                  if (y > this.scrollY) {
                     this.scrollY = y;
                  }
               }
            } else {
               this.scrollY = y;
            }

            Renderer.getGraphics().setClip(0, this.scrollY, Renderer.screenWidth, h);

            // Starts one tile left of the screen so that a shift of up to 42 pixels never uncovers
            // the left edge.
            for (int sx = -42; sx < Renderer.getViewWidth() + 42; sx += 42) {
               Renderer.drawSprite(sx + shift, this.scrollY + (h >> 1), 2, 244);
            }

            return false;
         }
      } else if (reason == 8 && this.screenState != 4 && v.getFocusedLabel() != null && label == this.focusedItem) {
         if (!this.swipeDone) {
            if (v.getFocusedLabel() != this.focusedItem) {
               if (x - 4 - this.swipeX <= 0) {
                  this.focusedItem = v.getFocusedLabel();
                  this.swipeDone = true;
               } else {
                  // Opens by frameDelta * 7 / 16 pixels, which is 21 pixels for a 50 ms frame.
                  this.swipeX += this.frameDelta * 7 >> 4;
               }
            } else if (this.swipeX > 0) {
               if (x > 7) {
                  // Eases in. With x 70, x / 7 is 10, so swipeX 66 gives step 0 and a move of 21
                  // pixels per 50 ms, while swipeX 10 gives step 5 and only 6 pixels. The x > 7
                  // test keeps the divisor above zero.
                  int step = Math.abs(6 - this.swipeX / (x / 7));
                  this.swipeX -= this.frameDelta * (7 - step) >> 4;
               }

               if (this.swipeX < 0) {
                  this.swipeX = 0;
               }
            } else {
               this.swipeX = 0;
            }

            Renderer.getGraphics().setClip(0, y, Renderer.screenWidth, h);
            Renderer.drawSprite(x - 4 - this.swipeX, y + (h >> 1), 240);
            Renderer.drawSprite(x + w + 4 + this.swipeX, y + (h >> 1), 241);
            return true;
         }

         // The swipe just finished, so the arrows restart at the label's left edge and close in on
         // the new focus.
         this.swipeDone = false;
         this.swipeX = x - 4;
      }

      // Header paint on menu screens: a black background and the centred sprite 233, then the band
      // and carousel for menuType 1 or 2.
      if (reason == 1 && this.screenState == 3) {
         // Both readings are truncated to int, and their difference stays correct across the wrap.
         this.frameDelta = (int)System.currentTimeMillis() - this.lastFrameTime;
         this.lastFrameTime = (int)System.currentTimeMillis();
         Graphics g = Renderer.getGraphics();
         g.setColor(0);
         g.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
         Renderer.drawSprite(Renderer.screenWidth >> 1, Renderer.screenHeight >> 1, 233);
         int top = y + this.rootMenu.getSectionHeight(2);
         if (this.menuType != 0) {
            // The bands scroll right at a quarter of the bar speed, about 12 pixels per second,
            // and wrap to 0.
            this.scrollPosition += this.frameDelta * 50 << 2;
            int shift;
            if ((shift = this.scrollPosition >> 14) < 0 || shift > 42) {
               this.scrollPosition = 0;
               shift = 42;
            }

            // The band sits an eighth of the row height below the title and is a quarter of it
            // high. The stage carousel moves it 14 pixels lower to match the offset of its
            // picture.
            int bandY = top + (h >> 3);
            if (this.menuType == 2) {
               bandY += 14;
            }

            g.setColor(0);
            g.fillRect(0, bandY, Renderer.screenWidth, h >> 2);

            for (int sx = -42; sx < Renderer.getViewWidth() + 42; sx += 42) {
               Renderer.drawSprite(sx + shift, bandY, 2, 246);
               Renderer.drawSprite(sx + shift, bandY + (h >> 2), 2, 245);
            }

            // slide the current page out and the next one in
            if (this.animTimer > -1) {
               // Each phase takes about 100 ms; at animTimer 50 on a 128-pixel screen, the offset
               // is 64. Moving forward, the old picture leaves to the left and the new one enters
               // from the right edge; moving backward, the directions are mirrored. The clamps
               // make the incoming picture stop exactly at 0.
               this.animTimer += this.frameDelta;
               this.scrollOffset = this.animTimer * Renderer.screenWidth / 100;
               if (this.movingForward) {
                  if (this.animatingForward) {
                     this.scrollOffset = -this.scrollOffset;
                  } else {
                     this.scrollOffset = Renderer.screenWidth - this.scrollOffset;
                     if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                     }
                  }
               } else if (!this.animatingForward) {
                  this.scrollOffset -= Renderer.screenWidth;
                  if (this.scrollOffset > 0) {
                     this.scrollOffset = 0;
                  }
               }

               // The page was already rebuilt for the new choice before the slide began, so the
               // second phase only resets the timer. The boss carousel also empties its picture
               // slot here.
               if (this.animTimer > 100) {
                  if (this.animatingForward) {
                     this.animatingForward = false;
                     this.animTimer = 0;
                     if (this.menuType == 1) {
                        clearIconId();
                     }
                  } else {
                     this.animTimer = -1;
                  }
               }
            } else {
               this.scrollOffset = 0;
            }
         }

         if (this.menuType == 2) {
            int start = 0;

            for (int i = 0; i < currentWorld; ++i) {
               start += worldSizes[i];
            }

            int stage;
            // During phase one the old stage is still shown. cursor has already moved, so the
            // previous stage is cursor - 1 after a forward move and cursor + 1 after a backward
            // one.
            if (this.animTimer > -1 && this.animatingForward && cursor > -1 && cursor < worldSizes[currentWorld]) {
               if (this.movingForward) {
                  stage = start + (cursor - 1);
               } else {
                  stage = start + (cursor + 1);
               }
            } else {
               stage = start + cursor;
            }

            int iconY = top + (h >> 2);
            iconY += 14;
            Renderer.drawSprite(x + (w >> 1) + this.scrollOffset, iconY, tileIds[stage]);
            // The rank icon is drawn only while no slide runs, placed half the picture size minus
            // 13 pixels from the picture position on each axis.
            if (BattleScene.bestRanks[stage] > 0 && this.animTimer <= -1) {
               Renderer.drawSprite(x + (w >> 1) + (Renderer.getSpriteSize(tileIds[stage], 0) >> 1) - 13, iconY + (Renderer.getSpriteSize(tileIds[stage], 1) >> 1) - 13, BattleScene.medalSprites[BattleScene.bestRanks[stage]]);
            }

            int badge;
            // Badge by colour group: groups 0, 1, 2 and 4 each have their own sprite, and every
            // other value, which in the table can only be 3, uses 238.
            switch (cellColorIndex[stage]) {
               case 0:
                  badge = 234;
                  break;
               case 1:
                  badge = 235;
                  break;
               case 2:
                  badge = 237;
                  break;
               case 4:
                  badge = 236;
                  break;
               default:
                  badge = 238;
                  break;
            }

            // The badge slides opposite to the picture.
            Renderer.drawSprite(x + (w >> 1) - this.scrollOffset, top - 2, badge);
            // Left and right arrow sprites mark unlocked neighbouring cells.
            if (cursor - 1 >= 0 && cleared[currentWorld][cursor - 1]) {
               Renderer.drawSprite(x, iconY, 69);
            }

            if (cursor + 1 < worldSizes[currentWorld] && cleared[currentWorld][cursor + 1]) {
               Renderer.drawSprite(x + w, iconY, 70);
            }
         } else if ((this.menuType == 1 || BattleScene.nextBossOffered) && !this.gameStarted) {
            int iconY = top + (h >> 2);
            if (iconId >= 0) {
               Renderer.drawSprite(x + (w >> 1) + this.scrollOffset, iconY, iconId);
            }

            byte count = 0;

            for (int i = 1; i < 3; ++i) {
               if (cleared[i][0]) {
                  ++count;
               }
            }

            if (count <= 0 || BattleScene.nextBossOffered) {
               return false;
            }

            iconY += 30;
            Renderer.drawSprite(x - 2, iconY, 69);
            Renderer.drawSprite(x + w + 1, iconY, 70);
         }

         return false;
      }

      return true;
   }

   /**
    * Focus hook for the locale pages. The title text becomes column 3 of the focused entry, and on
    * page 15 the slot 1 option text becomes column 4.
    */
   public final void updateItemLabel(GameView view, Label label, boolean focused) {
      if (focused && (view.menuId == 15 || view.menuId == 14)) {
         String[][] entries = Renderer.getLanguageTable();
         view.addText(entries[view.focusIndex][3], -1, 1);
         if (view.menuId == 15) {
            this.rootMenu.addOption(1, entries[view.focusIndex][4], 0);
         }
      }
   }

   /**
    * Gives a key first to the carousel handler and then to the current menu. Without a menu, keys
    * are ignored in states 2 and 3 and passed to handleSplashKey in state 4.
    */
   public final void onKey(int key) {
      if (this.currentMenu != null) {
         if (this.handleNavKey(key, this.currentMenu)) {
            return;
         }

         this.currentMenu.onKey(key);
         return;
      }

      if (this.screenState == 2) {
         return;
      }

      if (this.screenState == 3) {
         return;
      }

      if (this.screenState == 4) {
         this.handleSplashKey(key);
      }
   }

   /**
    * Per-frame update. It counts down the page 45 timer, then lays out and updates the current
    * menu, or advances the battle in state 4. It returns the battle's result in that case and 0
    * otherwise.
    */
   public final int tick(int localTime) {
      if (timerRunning) {
         timeLeft -= Renderer.frameMillis;
         if (timeLeft <= 0) {
            // Takes the same path as choosing the main menu; timerRunning is cleared inside
            // buildMenu(17) as well as here.
            this.handleCommand(17, null, null);
            timerRunning = false;
         }
      }

      if (this.currentMenu != null) {
         this.currentMenu.layout();
         this.currentMenu.update();
      } else {
         if (this.screenState == 2) {
            return 0;
         }

         if (this.screenState == 4) {
            return this.battleTick(localTime);
         }
      }

      return 0;
   }

   /**
    * During the splash, state 2, every call repaints. Before the first image it draws the loading
    * screen and tries to start the sequence; afterwards it draws the current image and moves on
    * once that image's duration, 3000 ms, has passed. In other states, event 1 gives the battle
    * the first chance at arg and returns its nonzero result, or else ticks the menu; event 2
    * paints the loading screen.
    */
   public final int handleEvent(int arg, int event) {
      Graphics g = Renderer.getGraphics();
      if (this.screenState == 2) {
         if (this.splashIndex < 0) {
            this.drawIntro(g);
            this.advanceSplash();
         } else {
            this.drawResult(g);
            if (System.currentTimeMillis() - this.splashStartTime > splashDurations[this.splashIndex]) {
               this.advanceSplash();
            }
         }

         return 0;
      }

      if (event == 1) {
         int battleResult;
         if (this.screenState == 4 && (battleResult = this.battleAction(arg)) != 0) {
            return battleResult;
         }

         if (this.currentMenu != null) {
            this.currentMenu.onTick();
         }
      } else if (event == 2) {
         this.drawSplashScreen(g);
      }

      return 0;
   }

   /**
    * Draws a soft-key label. Kind 1 draws only a sprite, at x 1 for side 0 and at x 124 otherwise,
    * using 232 when anchor is 0 or 16 and 231 when any other anchor bit is set. Other kinds draw
    * the text in font 62 with two fixed style colours.
    */
   public final void drawLabel(int side, String text, int kind, int x, int y, int anchor) {
      if (kind == 1) {
         y += 2;
         int spriteX;
         if (side == 0) {
            spriteX = 1;
         } else {
            spriteX = 124;
         }

         Renderer.drawSprite(spriteX, y, anchor, (anchor | 16) == 16 ? 232 : 231);
         return;
      }

      Renderer.setFont(62, 3);
      Renderer.setStyle(0, 16777215);
      Renderer.setStyle(1, 0);
      Renderer.drawText(text, 0, text.length(), x, y, anchor);
   }

   /**
    * Action 1 reloads the assets of screen 0 and shows it. Action 3 during battle only flags a
    * pause, which battleTick acts on.
    */
   public final void handleAction(int action) {
      if (action == 1) {
         this.closeAndClear();
         Renderer.showScreen(0);
      }

      if (action == 3 && this.screenState == 4) {
         this.pauseRequested = true;
      }
   }

   /**
    * Writes progress when the application is destroyed.
    */
   public final void onDestroy() {
      this.saveState();
   }

   /**
    * Step machine for screen transitions. The caller passes the step number returned by the
    * previous call, starting at 0, and 0 ends a sequence. Assets are requested in one step and
    * read in a later one.
    */
   public final int handleAction(int action, int state) {
      switch (action) {
         case 0:
            if (state == 0) {
               byte[] data;
               // A stored record L holding an in-range index skips the language choice entirely.
               if ((data = Renderer.loadRecord("L")) != null && data[0] >= 0 && data[0] < Renderer.getLanguageCount()) {
                  Renderer.setLanguage(data[0]);
                  Renderer.showScreen(2);
                  return 0;
               }

               String[][] entries;
               String[] codes = new String[(entries = Renderer.getLanguageTable()).length];

               for (int i = 0; i < entries.length; ++i) {
                  codes[i] = entries[i][1];
               }

               int locale;
               // A negative result asks for the menu. -1 - locale gives the entry to focus, so -3
               // focuses entry 2 and -1 focuses entry 0; step 1 then builds page 14.
               if ((locale = this.resolveLocale(codes, -1)) < 0) {
                  pendingSelection = -1 - locale;
                  return 1;
               }

               Renderer.setLanguage(locale);
               Renderer.showScreen(2);
               return 0;
            }

            if (state == 1) {
               this.buildMenu(14);
               return 0;
            }

            return 0;
         case 1:
            // Splash loading: step n requests splashKeys[n] and returns n + 1, and step 0 also
            // enters state 2. Once all are requested, the battle assets are dropped, music starts
            // if sound is on, and the save is read.
            Renderer.setFramePeriod(50);
            if (state >= 0 && state < splashKeys.length) {
               if (state == 0) {
                  this.splashIndex = -1;
                  this.screenState = 2;
               }

               Renderer.requestAsset(splashKeys[state]);
               return state + 1;
            }

            if (state == splashKeys.length) {
               this.unloadAssets();
               if (Renderer.isSoundOn()) {
                  Renderer.playTrack(0);
               }

               this.loadState();
               return 0;
            }

            return 0;
         // Language switch. Step 0 releases the text assets. Step 1 stores the focused index in
         // record L as a single byte and requests the assets again. Step 2 continues to settings
         // when coming from page 15, or to the sound question on first run.
         case 2:
            if (state == 0) {
               Renderer.releaseAsset(56);
               Renderer.releaseAsset(57);
               Renderer.releaseAsset(55);
               return 1;
            }

            if (state == 1) {
               if (this.currentMenu != null) {
                  int locale = this.currentMenu.focusIndex;
                  Renderer.saveRecord("L", new byte[]{(byte)locale});
                  Renderer.setLanguage(locale);
               }

               Renderer.requestAsset(56);
               Renderer.requestAsset(57);
               Renderer.requestAsset(55);
               return 2;
            }

            if (state == 2) {
               if (this.currentMenu != null && this.currentMenu.menuId != 14) {
                  this.buildMenu(19);
               } else {
                  Renderer.requestAsset(30);
                  this.buildMenu(16);
               }

               return 0;
            }

            return 0;
         case 3:
         case 4:
            // Command 3 turns sound on and command 4 turns it off.
            Renderer.setSoundOn(action == 3);
            Renderer.showScreen(1);
            this.currentMenu = null;
            Renderer.clearSoftKeys();
            return 0;
         case 5:
         case 25:
         case 26:
            // Leaving a battle: step 0 stops sound and swaps the battle assets for the menu ones.
            // Step 1 opens page 38 for action 26, the stage carousel at the first unranked cell
            // for action 25, or the main menu for action 5.
            if (state == 0) {
               Renderer.stopAll();
               this.unloadAssets();
               return 1;
            }

            if (state == 1) {
               this.screenState = 3;
               if (action == 26) {
                  // Offers the boss after the current world, capped at the third.
                  selectedOption = (byte)(currentWorld + 1);
                  if (selectedOption >= 3) {
                     selectedOption = 2;
                  }

                  clearIconId();
                  this.menuType = 1;
                  this.buildMenu(38);
               } else if (action == 25) {
                  cursor = this.findFirstFreeCell(currentWorld);
                  this.menuType = 2;
                  this.buildMenu(35);
               } else {
                  this.buildMenu(17);
               }

               Renderer.playMusic(58, -1);
               return 0;
            }

            return 0;
         // Battle start. Step 0 stops sound and jumps to 100. Steps 100 to 199 run the loadAssets
         // pipeline, whose final 199 maps to step 1, and step 1 prepares the battle and enters
         // state 4.
         case 6:
            if (state == 0) {
               Renderer.stopAll();
               return 100;
            }

            if (state >= 100 && state < 200) {
               int next;
               if ((next = this.loadAssets(state)) == 199) {
                  next = 1;
               }

               return next;
            }

            if (state == 1) {
               // The first start resets the level through prepareBattle; later starts only
               // reinitialise the battle scene.
               if (!this.gameStarted) {
                  this.gameStarted = true;
                  this.prepareBattle();
               } else {
                  BattleScene.init();
                  init();
               }

               BattleScene.backgroundReady = false;
               this.pauseRequested = false;
               BattleScene.hudDirty = true;
               this.screenState = 4;
               this.showLoadingMenu();
               if (!this.pauseRequested && worldMusic[currentWorld] > 0) {
                  Renderer.playMusic(worldMusic[currentWorld], -1);
               }

               return 0;
            }

            return 0;
         // Progress reset. It clears scores, ranks, points and unlocks for all 18 stages, unlocks
         // the first three cells of world 0 as a new save does, and saves at once.
         case 11: {
            int stage = 0;

            for (int world = 0; world < 3; ++world) {
               for (int cell = 0; cell < worldSizes[world]; ++cell) {
                  BattleScene.bestScores[stage] = 0;
                  BattleScene.bestRanks[stage] = 0;
                  BattleScene.stageStars[stage] = 0;
                  ++stage;
                  cleared[world][cell] = false;
               }
            }

            gameMode = 0;
            cleared[0][0] = true;
            cleared[0][1] = true;
            cleared[0][2] = true;
            selectedOption = 0;
            this.saveState();
            this.gameStarted = false;
            this.buildMenu(19);
            return 0;
         }
         // Sound toggle that updates the focused label text in place. Step 1, reached only when
         // sound was turned on, reopens menu 58.
         case 12:
            if (state == 0) {
               Renderer.setSoundOn(!Renderer.isSoundOn());
               Label soundLabel = this.currentMenu.getFocusedLabel();
               soundLabel.setText(Renderer.getString(Renderer.isSoundOn() ? 135 : 136), soundLabel.owner.focusIndex);
               if (Renderer.isSoundOn()) {
                  Renderer.playTrack(0);
                  return 1;
               }

               return 0;
            }

            if (state == 1) {
               Renderer.playMusic(58, -1);
               return 0;
            }

            return 0;
         case 15:
            // With no entries loaded, step 0 releases asset 55 and step 1 requests it again. Once
            // entries exist, page 15 is built directly.
            if (Renderer.getLanguageTable() == null && state == 0) {
               Renderer.releaseAsset(55);
               return 1;
            }

            if (state == 1) {
               Renderer.forgetLanguages();
               Renderer.requestAsset(55);
               return 2;
            }

            this.buildMenu(15);
            return 0;
         case 21:
         case 22:
         case 46:
         case 47:
            this.buildMenu(action);
            return 0;
         // Re-prepares the level without reloading assets.
         case 36:
            this.prepareBattle();
            BattleScene.hudDirty = true;
            return 0;
         case 37:
            return 0;
         default:
            return 0;
      }
   }

   /**
    * Reacts to a chosen menu command. Some ids become screens through Renderer.showScreen, page
    * ids rebuild rootMenu with menuType 0, and carousel ids set up their state first. Command 7
    * without a running battle, and command 48, fall out of the switch to start a random unlocked
    * stage.
    */
   public final void handleCommand(int action, GameView view, Label label) {
      switch (action) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 11:
         case 12:
         case 15:
         case 22:
         case 37:
            Renderer.showScreen(action);
            return;
         case 7:
            if (this.gameStarted) {
               Renderer.showScreen(46);
               return;
            }
            break;
         case 8:
            this.gameStarted = false;
            this.menuType = 0;
            retryFlag = true;
            Renderer.showScreen(6);
            return;
         case 10:
            Renderer.exit();
            return;
         case 13:
            return;
         // Without a running battle, 34 and 39 fall through to 18 and open their page directly;
         // with one, the player first confirms on screen 47.
         case 34:
         case 39:
            if (this.gameStarted) {
               BattleScene.nextBossOffered = false;
               Renderer.showScreen(47);
               return;
            }
         // 18 also hides the battle scene and then falls into the plain page cases.
         case 18:
            BattleScene.nextBossOffered = false;
         case 16:
         case 17:
         case 19:
         case 20:
         case 21:
         case 23:
         case 27:
         case 40:
         case 41:
         case 46:
         case 47:
            this.menuType = 0;
            this.buildMenu(action);
            return;
         case 28:
            // The world rows on page 27 start at index menuIndexOffset.
            listedWorld = view.focusIndex - menuIndexOffset;
            this.buildMenu(action);
            return;
         case 29:
         case 30:
            // Starting a stage from the carousel turns cursor into a global stage index; for
            // example, cell 2 of world 1 becomes 10. That index also selects the colour group here
            // and the asset set in loadAssets.
            for (int i = 0; i < currentWorld; ++i) {
               cursor += worldSizes[i];
            }

            BattleScene.levelIndex = cursor;
            selectedCell = cellColorIndex[BattleScene.levelIndex];
            BattleScene.gameMode = selectedCell;
            this.animTimer = -1;
            clearIconId();
            this.menuType = 1;
            this.buildMenu(action);
            return;
         case 35:
            // From the world list, the focused row becomes the world and the carousel starts at
            // its first unranked cell. Inside a carousel, cursor is kept.
            if (this.menuType == 0) {
               currentWorld = (byte)view.focusIndex;
               cursor = this.findFirstFreeCell(currentWorld);
            }

            this.menuType = 2;
            this.animTimer = -1;
            this.buildMenu(action);
            return;
         case 48:
            break;
         case 49:
            // Ends the battle session and returns to the world page or the info page, depending on
            // gameMode.
            this.gameStarted = false;
            if (gameMode == 1) {
               this.handleCommand(34, null, null);
               return;
            }

            this.handleCommand(39, null, null);
            return;
         default:
            return;
      }

      // pick a random unlocked stage
      this.gameStarted = false;
      this.menuType = 0;
      // Counts unlocked cells world by world, stopping at the first locked cell of each world and
      // at the first world whose cell 0 is locked, and marks the colour groups they belong to.
      // With only cells 0 to 2 of world 0 unlocked, unlocked is 3 and groups 0, 4 and 3 are
      // marked.
      int unlocked = 0;
      int worlds = 0;
      boolean[] colors = new boolean[colorCount];

      for (int world = 0; world < 3 && cleared[world][0]; ++world) {
         ++worlds;

         for (int cell = 0; cell < worldSizes[world] && cleared[world][cell]; ++cell) {
            colors[cellColorIndex[unlocked]] = true;
            ++unlocked;
         }
      }

      // Picks a random group and walks forward, wrapping, to the next marked one; in that example,
      // a draw of 1 moves on to 3.
      int color = Math.abs(BattleScene.nextRandom() % colorCount);

      while (!colors[color]) {
         ++color;
         if (color >= colorCount) {
            color = 0;
         }
      }

      // Then picks a random stage below unlocked and walks forward, wrapping, to one of that
      // group. In the example every start ends on stage 2, the only stage of group 3.
      int stage = Math.abs(BattleScene.nextRandom() % unlocked);

      while (cellColorIndex[stage] != color) {
         if (++stage >= unlocked) {
            stage = 0;
         }
      }

      selectedCell = color;
      BattleScene.gameMode = selectedCell;
      cursor = stage;
      BattleScene.levelIndex = cursor;
      // The boss is drawn from the open worlds.
      selectedOption = (byte)Math.abs(BattleScene.nextRandom() % worlds);
      retryFlag = false;
      Renderer.showScreen(6);
   }

   /**
    * Reads the save record BRNT_SAV in the layout saveState writes. For each stage in world order
    * it holds an int best score, a byte rank and a byte of points; then one boolean per stage;
    * then gameMode, an ignored byte and noticeShowings. An IOException stops reading and keeps whatever
    * was filled so far. Without a record, everything starts empty, with three showings of page 45
    * and the first three cells of world 0 unlocked.
    */
   private void loadState() {
      byte[] data;
      if ((data = Renderer.loadRecord("BRNT_SAV")) != null) {
         try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int k = 0;

            for (int i = 0; i < 3; ++i) {
               for (int j = 0; j < worldSizes[i]; ++j) {
                  BattleScene.bestScores[k] = dis.readInt();
                  BattleScene.bestRanks[k] = dis.readByte();
                  BattleScene.stageStars[k] = dis.readByte();
                  ++k;
               }
            }

            for (int i = 0; i < 3; ++i) {
               for (int j = 0; j < worldSizes[i]; ++j) {
                  cleared[i][j] = dis.readBoolean();
               }
            }

            gameMode = dis.readByte();
            // Skips the constant zero byte that saveState writes after gameMode.
            dis.readByte();
            noticeShowings = dis.readByte();
            if (noticeShowings > 0) {
               noticePending = true;
            }

            return;
         } catch (IOException e) {
            return;
         }
      }

      noticeShowings = 3;
      noticePending = true;
      cleared = new boolean[3][cellsPerWorld];
      int k = 0;

      for (int i = 0; i < 3; ++i) {
         for (int j = 0; j < worldSizes[i]; ++j) {
            BattleScene.bestScores[k] = 0;
            BattleScene.bestRanks[k] = 0;
            BattleScene.stageStars[k] = 0;
            ++k;
            cleared[i][j] = false;
         }
      }

      cleared[0][0] = true;
      cleared[0][1] = true;
      cleared[0][2] = true;
      gameMode = 0;
   }

   /**
    * Writes 18 stages of 6 bytes each, 18 booleans and 3 trailing bytes, 129 bytes in all, and
    * stores them under BRNT_SAV. An IOException skips the save.
    */
   public final void saveState() {
      try {
         // Initial capacity of the buffer. ByteArrayOutputStream grows when more is written.
         int length = (3 * cellsPerWorld + 1) * 4 + 3 * cellsPerWorld + 2;
         int fill = 0;
         ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
         DataOutputStream dos = new DataOutputStream(baos);

         for (int j = 0; j < 3; ++j) {
            for (int i = 0; i < worldSizes[j]; ++i) {
               dos.writeInt(BattleScene.bestScores[fill]);
               dos.writeByte(BattleScene.bestRanks[fill]);
               dos.writeByte(BattleScene.stageStars[fill]);
               ++fill;
            }
         }

         for (int j = 0; j < 3; ++j) {
            for (int i = 0; i < worldSizes[j]; ++i) {
               dos.writeBoolean(cleared[j][i]);
            }
         }

         dos.writeByte(gameMode);
         dos.writeByte(0);
         // A count of zero or less is stored as 0.
         if (noticeShowings > 0) {
            dos.writeByte(noticeShowings);
         } else {
            dos.writeByte(0);
         }

         Renderer.saveRecord("BRNT_SAV", baos.toByteArray());
      } catch (IOException e) {
      }
   }

   /**
    * Loading screen painted on each call. When Renderer.isAssetLoaded(36) is true, it cycles sprites
    * 225 to 227, and prints string 6 below the sprite when 62 and 56 also report true. Otherwise
    * it draws a progress bar.
    */
   private void drawSplashScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
      if (Renderer.isAssetLoaded(36)) {
         int imageId = -1;
         switch (this.splashFrame) {
            case 0:
               imageId = 225;
               break;
            case 1:
               imageId = 226;
               break;
            case 2:
               imageId = 227;
               break;
            default:
               break;
         }

         if (imageId > -1) {
            Renderer.drawSprite(Renderer.screenWidth >> 1, Renderer.screenHeight >> 1, imageId);
         }

         String text;
         if (Renderer.isAssetLoaded(62) && Renderer.isAssetLoaded(56) && (text = Renderer.getString(6)) != null) {
            Renderer.setFont(62, 3);
            if (imageId > -1) {
               Renderer.drawText(text, 0, text.length(), Renderer.screenWidth >> 1, (Renderer.screenHeight >> 1) + (Renderer.getSpriteSize(imageId, 1) >> 1) + 2, 17);
            }
         }

         ++this.splashFrame;
         if (this.splashFrame > 2) {
            this.splashFrame = 0;
         }
      } else {
         // simple progress bar while the splash images load
         final int length = 20;
         final int width = 60;
         final int height = 10;
         g.setColor(0);
         g.fillRect((Renderer.screenWidth - width) / 2, (Renderer.screenHeight - height) / 2, width, height);
         g.setColor(10066329);
         g.fillRect((Renderer.screenWidth - width) / 2 + 1, (Renderer.screenHeight - height) / 2 + 1, width - 2, height - 2);
         g.setColor(5592405);
         // The fill grows with splashFrame. At frame 10 it is 60 * 10 / 20 - 2 = 28 pixels, and at
         // frame 0 the width is -2, for which fillRect draws nothing.
         g.fillRect((Renderer.screenWidth - width) / 2 + 1, (Renderer.screenHeight - height) / 2 + 1, width * this.splashFrame / length - 2, height - 2);
         ++this.splashFrame;
         if (this.splashFrame > length) {
            this.splashFrame = 0;
         }
      }
   }

   /**
    * Moves to the next splash image only when Renderer.isAssetLoaded reports its splashKeys entry, and
    * restarts the display timer. After the last image the menus start. While noticePending is set,
    * page 45 is shown once per launch, which spends one of noticeShowings and starts the countdown;
    * otherwise page 17 opens.
    */
   private void advanceSplash() {
      if (this.splashIndex + 1 < splashKeys.length) {
         if (Renderer.isAssetLoaded(splashKeys[this.splashIndex + 1])) {
            ++this.splashIndex;
            this.splashStartTime = System.currentTimeMillis();
         }

         return;
      }

      this.screenState = 3;
      if (noticePending) {
         this.buildMenu(45);
         --noticeShowings;
         noticePending = false;
         timerRunning = true;
      } else {
         this.buildMenu(17);
      }

      Renderer.playMusic(58, -1);
   }

   private void drawIntro(Graphics g) {
      this.drawSplashScreen(g);
   }

   /**
    * Fills with the image's background colour and centres its sprite. splashIndex is 0 or 1 here,
    * because handleEvent calls this only for non-negative values.
    */
   private void drawResult(Graphics g) {
      g.setColor(splashColors[this.splashIndex]);
      g.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
      Renderer.drawSprite(Renderer.screenWidth >> 1, Renderer.screenHeight >> 1, splashImageIds[this.splashIndex]);
   }

   public static final void clearIconId() {
      iconId = -1;
   }

   /**
    * Returns the first cell of the world that has no rank yet, or 0 when all cells are ranked. For
    * world 1 it checks global stages 8 to 12.
    */
   private int findFirstFreeCell(byte world) {
      int start = 0;

      for (int i = 0; i < world; ++i) {
         start += worldSizes[i];
      }

      for (int i = 0; i < worldSizes[world]; ++i) {
         if (BattleScene.bestRanks[start + i] <= 0) {
            return i;
         }
      }

      return 0;
   }

   /**
    * One step of battle asset loading per call, returning the next state. 100 releases menu
    * assets, and 101 to 102 load level data on the first start. 104 to 115 build the battle images
    * from requested parts. 117 requests sounds and graphics for the stage's world and then
    * finishes with 199. If the images still exist from an earlier battle, 102 jumps straight to
    * 199. Unknown states return -1.
    */
   private int loadAssets(int state) {
      if (state == 100) {
         Renderer.releaseAsset(34);
         Renderer.releaseAsset(38);
         Renderer.releaseAsset(39);
         Renderer.releaseAsset(49);
         Renderer.releaseAsset(47);
         Renderer.releaseAsset(48);
         Renderer.releaseAsset(-23);
         Renderer.setAssetGroup(1);
         if (this.menuType != 0) {
            this.menuType = 0;
         }

         return 101;
      }

      if (state == 101) {
         if (!this.gameStarted) {
            Renderer.requestAsset(0);
         }

         return 102;
      }

      if (state == 102) {
         if (!this.gameStarted) {
            BattleScene.loadLevelData();
            Renderer.releaseAsset(0);
         }

         if (BattleScene.carImage != null) {
            return 199;
         }

         return 104;
      }

      if (state == 104) {
         Renderer.requestAsset(1);
         Renderer.requestAsset(2);
         Renderer.requestAsset(3);
         Renderer.requestAsset(4);
         return 105;
      }

      if (state == 105) {
         // The first four bytes of part 1 hold the width and height as big-endian 16-bit values;
         // for example, 0x00 0x80 gives 128. mirrorToPng combines the three parts into image bytes,
         // and the same bytes with the palette from part 4 inserted give a second image.
         byte[] raster = (byte[])Renderer.getResource(1);
         byte[] finalImg;
         BattleScene.carImage = Image.createImage(finalImg = BattleScene.mirrorToPng(raster, (byte[])Renderer.getResource(2), (byte[])Renderer.getResource(3), (raster[0] & 255) << 8 | raster[1] & 255, (raster[2] & 255) << 8 | raster[3] & 255), 0, finalImg.length);
         BattleScene.replacePalette(finalImg, (byte[])Renderer.getResource(4));
         BattleScene.rivalCarImage = Image.createImage(finalImg, 0, finalImg.length);
         Renderer.releaseAsset(1);
         Renderer.releaseAsset(2);
         Renderer.releaseAsset(3);
         Renderer.releaseAsset(4);
         return 107;
      }

      if (state == 107) {
         Renderer.requestAsset(5);
         Renderer.requestAsset(6);
         Renderer.requestAsset(7);
         Renderer.requestAsset(8);
         return 108;
      }

      if (state == 108) {
         byte[] raster = (byte[])Renderer.getResource(5);
         byte[] finalImg;
         BattleScene.carFlashImage = Image.createImage(finalImg = BattleScene.mirrorToPng(raster, (byte[])Renderer.getResource(6), (byte[])Renderer.getResource(7), (raster[0] & 255) << 8 | raster[1] & 255, (raster[2] & 255) << 8 | raster[3] & 255), 0, finalImg.length);
         BattleScene.replacePalette(finalImg, (byte[])Renderer.getResource(8));
         BattleScene.rivalCarFlashImage = Image.createImage(finalImg, 0, finalImg.length);
         Renderer.releaseAsset(5);
         Renderer.releaseAsset(6);
         Renderer.releaseAsset(7);
         Renderer.releaseAsset(8);
         Renderer.requestAsset(11);
         Renderer.requestAsset(12);
         Renderer.requestAsset(13);
         return 110;
      }

      if (state == 110) {
         byte[] raster = (byte[])Renderer.getResource(11);
         byte[] finalImg;
         BattleScene.trafficImage = Image.createImage(finalImg = BattleScene.mirrorToPng(raster, (byte[])Renderer.getResource(12), (byte[])Renderer.getResource(13), (raster[0] & 255) << 8 | raster[1] & 255, (raster[2] & 255) << 8 | raster[3] & 255), 0, finalImg.length);
         Renderer.releaseAsset(11);
         Renderer.releaseAsset(12);
         Renderer.releaseAsset(13);
         Renderer.requestAsset(17);
         Renderer.requestAsset(18);
         Renderer.requestAsset(19);
         return 112;
      }

      if (state == 112) {
         byte[] raster = (byte[])Renderer.getResource(17);
         byte[] finalImg;
         BattleScene.trafficFlashImage = Image.createImage(finalImg = BattleScene.mirrorToPng(raster, (byte[])Renderer.getResource(18), (byte[])Renderer.getResource(19), (raster[0] & 255) << 8 | raster[1] & 255, (raster[2] & 255) << 8 | raster[3] & 255), 0, finalImg.length);
         Renderer.releaseAsset(17);
         Renderer.releaseAsset(18);
         Renderer.releaseAsset(19);
         return 114;
      }

      if (state == 114) {
         Renderer.requestAsset(14);
         Renderer.requestAsset(15);
         Renderer.requestAsset(16);
         return 115;
      }

      if (state == 115) {
         byte[] raster = (byte[])Renderer.getResource(14);
         byte[] finalImg;
         BattleScene.kind7Image = Image.createImage(finalImg = BattleScene.mirrorToPng(raster, (byte[])Renderer.getResource(15), (byte[])Renderer.getResource(16), (raster[0] & 255) << 8 | raster[1] & 255, (raster[2] & 255) << 8 | raster[3] & 255), 0, finalImg.length);
         Renderer.releaseAsset(14);
         Renderer.releaseAsset(15);
         Renderer.releaseAsset(16);
         return 117;
      }

      if (state == 117) {
         // Stages of group 4 and of group 0 each need one extra asset.
         if (BattleScene.gameMode == 4) {
            Renderer.requestAsset(45);
         }

         if (BattleScene.gameMode == 0) {
            Renderer.requestAsset(35);
         }

         Renderer.requestAsset(51);
         Renderer.requestAsset(53);
         Renderer.requestAsset(-29);
         Renderer.requestAsset(41);
         Renderer.requestAsset(52);
         Renderer.requestAsset(54);
         Renderer.requestAsset(-30);
         Renderer.requestAsset(50);
         // cursor is the global stage index here. Below 8 is world 0, 8 to 12 is world 1, and the
         // rest is world 2, each with its own asset set.
         if (cursor < 8) {
            Renderer.requestAsset(27);
            Renderer.requestAsset(28);
            Renderer.requestAsset(29);
         } else if (cursor < 13) {
            Renderer.requestAsset(20);
            Renderer.requestAsset(21);
            Renderer.requestAsset(22);
         } else {
            Renderer.requestAsset(25);
            Renderer.requestAsset(23);
            Renderer.requestAsset(24);
            Renderer.requestAsset(-22);
            Renderer.requestAsset(-20);
            Renderer.requestAsset(-21);
         }

         Renderer.requestAsset(32);
         Renderer.requestAsset(42);
         Renderer.requestAsset(26);
         Renderer.requestAsset(44);
         Renderer.requestAsset(46);
         Renderer.requestAsset(43);
         return 199;
      }

      return -1;
   }

   /**
    * Drops the battle images and buffer, releases the battle assets and requests the menu ones,
    * then starts track 1. It runs after the splash and when leaving a battle.
    */
   private void unloadAssets() {
      BattleScene.carImage = null;
      BattleScene.rivalCarImage = null;
      BattleScene.trafficImage = null;
      BattleScene.kind7Image = null;
      BattleScene.carFlashImage = null;
      BattleScene.rivalCarFlashImage = null;
      BattleScene.trafficFlashImage = null;
      BattleScene.releaseBuffer();
      Renderer.releaseAsset(31);
      Renderer.releaseAsset(45);
      Renderer.releaseAsset(51);
      Renderer.releaseAsset(53);
      Renderer.releaseAsset(41);
      Renderer.releaseAsset(52);
      Renderer.releaseAsset(54);
      Renderer.releaseAsset(50);
      Renderer.releaseAsset(25);
      Renderer.releaseAsset(23);
      Renderer.releaseAsset(-22);
      Renderer.releaseAsset(32);
      Renderer.releaseAsset(42);
      Renderer.releaseAsset(26);
      Renderer.releaseAsset(27);
      Renderer.releaseAsset(20);
      Renderer.releaseAsset(44);
      Renderer.releaseAsset(35);
      Renderer.releaseAsset(28);
      Renderer.releaseAsset(21);
      Renderer.releaseAsset(-20);
      Renderer.releaseAsset(29);
      Renderer.releaseAsset(22);
      Renderer.releaseAsset(-21);
      Renderer.releaseAsset(24);
      Renderer.requestAsset(34);
      Renderer.requestAsset(30);
      Renderer.requestAsset(38);
      Renderer.requestAsset(39);
      Renderer.requestAsset(40);
      Renderer.requestAsset(49);
      Renderer.requestAsset(47);
      Renderer.requestAsset(48);
      Renderer.requestAsset(-23);
      Renderer.requestAsset(37);
      Renderer.playTrack(1);
   }

   /**
    * Clears the menu and requests the assets that screen 0 is shown with.
    */
   private void closeAndClear() {
      Renderer.forgetLanguages();
      Renderer.requestAsset(55);
      Renderer.requestAsset(36);
      Renderer.requestAsset(33);
      Renderer.requestAsset(62);
      Renderer.requestAsset(63);
      Renderer.requestAsset(62);
   }

   /**
    * Resets the level and then makes sure the battle buffer is set up.
    */
   public final void prepareBattle() {
      BattleScene.resetLevel();
      init();
   }

   /**
    * Runs on every battle start, so the imageLogo check decides whether setBufferSize is called
    * again.
    */
   public static final void init() {
      if (BattleScene.backgroundImage == null) {
         BattleScene.setBufferSize(128, 113);
      }
   }

   private int battleAction(int keys) {
      return BattleScene.render(keys);
   }

   /**
    * While a pause is pending, the battle is not advanced and screen 5 is requested on each tick.
    * Otherwise the battle's result is passed back through tick.
    */
   private int battleTick(int deltaTime) {
      if (this.pauseRequested) {
         if (this.screenState == 4) {
            Renderer.showScreen(5);
         }

         return 0;
      }

      return BattleScene.update(deltaTime);
   }

   /**
    * Battle key handler: key 5 requests a pause, and every other key goes to BattleScene.
    */
   private void handleSplashKey(int key) {
      switch (key) {
         case 5:
            this.pauseRequested = true;
            return;
         default:
            BattleScene.handleCommand(key);
            return;
      }
   }

   /**
    * Builds a 256-step sine table with amplitude 63, once. quarter has 65 values rising from 0 to
    * 63, so quarter[64 - i] stays in range for i = 0. sineTable[64] is the peak 63 and
    * sineTable[192] is -63, and the indices cover one full period.
    */
   public static final void initSine() {
      if (BattleScene.sineTable == null) {
         BattleScene.sineTable = new byte[256];
         byte[] quarter = new byte[]{0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15, 17, 18, 20, 21, 23, 24, 25, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 54, 55, 56, 57, 57, 58, 59, 59, 60, 60, 61, 61, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63};

         // mirror the quarter wave into a full period
         for (int i = 0; i < 64; ++i) {
            BattleScene.sineTable[i] = quarter[i];
            BattleScene.sineTable[64 + i] = quarter[64 - i];
            BattleScene.sineTable[128 + i] = (byte)(-quarter[i]);
            BattleScene.sineTable[192 + i] = (byte)(-quarter[64 - i]);
         }
      }
   }
}
