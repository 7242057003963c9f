/*
 * Runs one battle round as static state. update steps the player car (slot 0) from keys, the
 * computer rival (slot 1) toward a point chosen by updateTarget, and up to five AI cars (slots
 * 2..6) spawned from the level's spawn table, then resolves car, wall and object hits. render
 * draws the wrapped tile background, skid marks, particles, cars in altitude order, the HUD,
 * messages and the results screen. Positions are fixed point with 8 fractional bits (>> 8 gives
 * pixels), one tile row is 12 pixels, and the length-7 per-slot arrays are shared by every step.
 * loadLevelData and resetLevel must run before update and render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen, the battle: among other things computer car targeting and spawning of
 * scrolled objects.
 */
public final class BattleScene {
   /**
    * Set when the player confirms on the finished results screen. update clears it at the very end
    * of the frame and then calls showResultMessage, so the next screen opens only after that
    * frame's movement is done.
    */
   private static boolean exitPending;
   // Sideways offsets tried around a blocked target
   private static final byte[] searchOffsets;
   /**
    * Positions of AI car slots 2..6, saved at the start of each update. resolveHits sweeps each
    * car from these to its new position, so they must be captured before any stepCar call.
    */
   private static int[] prevCarX;
   private static int[] prevCarY;
   /**
    * One-time bonus flags indexed 0..7 by bonus type. The first award mostly pays 4000 and repeats
    * pay less; resetLevel clears them all.
    */
   private static boolean[] bonusGiven;
   /**
    * Medal sprite by tier. Index 0 (-1) means no medal, and 1..3 are the tiers that medalTier
    * returns.
    */
   public static final short[] medalSprites;
   /**
    * Scratch arrays for the height sort in renderFrame. layerHeights holds the altitude of the
    * player, the rival and the object layer; drawOrder receives their indices, lowest first.
    */
   private static int[] drawOrder;
   private static int[] layerHeights;
   private static int stage1;
   /**
    * Target of every drawing helper here. render fetches it from Renderer.getGraphics before
    * calling renderFrame, so no draw method may run earlier in a frame.
    */
   private static Graphics graphics;
   public static int soundId;
   private static boolean isFrozen;
   /**
    * Entity index of each AI car, or -1 when the slot is empty.
    */
   private static int[] activeIndices;
   /**
    * Spawn-table entry that each AI car slot was spawned from.
    */
   private static int[] activeEntries;
   // Spawned entity X table
   private static int[] entityX;
   // Spawned entity Y table
   private static int[] entityY;
   // Spawned entity type/kind index
   private static int[] entityKind;
   // Whether the spawn table is exhausted
   public static boolean spawnTableDone;
   /**
    * Item time in ms for item kinds 0..6. A pickup copies it into cooldowns[unit][kind]. update
    * also ends the item icon timer when itemTimer reaches it, except for kind 3 (0 here), whose
    * timer ends at 2048 ms.
    */
   private static final int[] itemDurations;
   /**
    * Takedown counters. [0] counts rival losses credited to the player and [1] the player's own
    * losses. updateMode ends mode 2 at takedowns[1] >= 1 and mode 4 at takedowns[0] >= 10, and the
    * HUD shows takedowns[0].
    */
   private static int[] takedowns;
   /**
    * Message queue of text ids. Entry 0 is on screen, -1 marks an empty slot, and messageCount is
    * the next free index. advanceQueue shifts the entries down by one every 1200 ms.
    */
   private static int[] messageIds;
   /**
    * Priority of each queued message. queueMessage accepts a new one only when its priority is
    * higher than that of the message at index 0.
    */
   private static byte[] messagePriorities;
   /**
    * Texts for medal changes. addPoints uses index tier-1 (0..2) when the tier rises and tier+3
    * (3..5) when it falls.
    */
   private static final short[] medalMessages;
   /**
    * Text for each star count, indexed stars-1 by addPoints.
    */
   private static final short[] starMessages;
   /**
    * Corner table for the sprite collision quads: eight values per direction sector from
    * angleToSector, as four (x, y) corners in percent of the sprite's width and height. Users
    * scale the values with Renderer.getSpriteSize and subtract the pivot. Some lookups add
    * variant*72 to the base; every call here passes variant 0.
    */
   private static int[] cornerTable;
   /**
    * Shared output buffer. layoutSprite writes four corners in fixed point, and hitTestRotated
    * writes its push-back results into entries 0..5. Each call overwrites it, so callers read it
    * right after the call that filled it.
    */
   private static int[] spriteCorners;
   /**
    * Scratch for hitTestRotated. quadA and quadB hold four pixel corners each, axesA and axesB two
    * scaled edge axes, and the axisStarts arrays the projection of each quad's first corner.
    */
   private static int[] quadA;
   private static int[] quadB;
   private static int[] axesA;
   private static int[] axesB;
   private static int[] axisStartsA;
   private static int[] axisStartsB;
   /**
    * Sprite ids for digits 0..9, indexed by digit value. drawTimer uses the timer set and
    * drawNumber the counter set.
    */
   private static final int[] timerDigitSprites;
   private static final int[] counterDigitSprites;
   private static int lockTimer;
   /**
    * Set whenever the boost gauge value changes. drawHud copies it into exhaustActive, so exhaust
    * particles are emitted at the bar's end, then clears it.
    */
   public static boolean hudDirty;
   /**
    * Bar sprites as {start, repeated middle, end}, matching drawBar's use of parts[0], parts[1]
    * and parts[2].
    */
   private static final int[] gaugeBackground;
   private static final int[] gaugeFill;
   /**
    * Index of the level whose decor arrays loadLevelData filled. resetLevel restores the decor
    * rows only when this matches levelIndex.
    */
   public static int loadedLevel;
   /**
    * Decor tile patterns for decor types 0..11, chosen in updateTerrain. Each row has two columns,
    * and -1 leaves the tile untouched. Types 6..11 are 13-row versions of types 0..5.
    */
   private static final short[][] decorPattern0;
   private static final short[][] decorPattern1;
   private static final short[][] decorPattern6;
   private static final short[][] decorPattern7;
   private static final short[][] decorPattern2;
   private static final short[][] decorPattern3;
   private static final short[][] decorPattern8;
   private static final short[][] decorPattern9;
   private static final short[][] decorPattern4;
   private static final short[][] decorPattern5;
   private static final short[][] decorPattern10;
   private static final short[][] decorPattern11;
   /**
    * Particle types for spark bursts. spawnSparks picks one entry at random per particle and uses
    * the alternate set when its kind argument is 1.
    */
   private static final byte[] sparkTypes;
   private static final byte[] sparkTypesAlt;
   /**
    * Sprite frame sequences, one per particle type number in the name. drawParticles either steps
    * through them by remaining life or cycles them every 50 ms.
    */
   private static short[] particleFrames1;
   private static short[] particleFrames4;
   private static short[] particleFrames16;
   private static short[] particleFrames5;
   private static short[] particleFrames6;
   private static short[] particleFrames7;
   private static short[] particleFrames10;
   private static short[] particleFrames11;
   private static short[] particleFrames12;
   private static short[] particleFrames13;
   private static short[] particleFrames8;
   private static short[] particleFrames17;
   private static short[] particleFrames9;
   private static short[] particleFrames15;
   /**
    * Particle pool of 200 slots. particleTypes 0 marks a free slot; the other arrays hold
    * fixed-point position and velocity, life in ms, and the last screen position used for trail
    * lines.
    */
   private static byte[] particleTypes;
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particlePrevScreenX;
   private static int[] particlePrevScreenY;
   private static int[] particleVelocityX;
   private static int[] particleVelocityY;
   private static int[] particleLife;
   /**
    * Slot numbers of live particles, packed into the first activeParticleCount entries. They are
    * stored as bytes and read back with & 0xff, which covers slots up to 199.
    */
   private static byte[] activeParticles;
   /**
    * PNG CRC-32 lookup table, built once by initCrcTable the first time encodePng runs.
    */
   private static long[] crcTable;
   private static boolean crcTableReady;
   // RNG state A (non-seeded)
   private static long rngStateA;
   // Sine wave lookup table
   public static byte[] sineTable;
   /**
    * Remaining health per slot. resetSlot and respawnSlot set it to maxHealth; applyImpactDamage
    * wrecks a slot whose health reaches 0 or below.
    */
   private static int[] health;
   /**
    * Five timer digits from splitRadix: tens of minutes, minutes, tens of seconds, seconds and
    * tenths. For example, 83450 ms gives 0, 1, 2, 3, 4, shown as 01:23.4.
    */
   private static int[] timeDigits;
   private static final int[] digitDivisors;
   /**
    * Ground tile that fills the whole map at level start, indexed by levelTheme.
    */
   private static final short[] themeDefaultTiles;
   /**
    * Border rows of 15 ground tiles, one pair per theme. fillTiles writes the even version to even
    * map rows and the odd version to odd rows, so the pattern alternates down the track.
    */
   private static final short[] theme3BorderEven;
   private static final short[] theme3BorderOdd;
   private static final short[] theme0BorderEven;
   private static final short[] theme0BorderOdd;
   /**
    * Theme 0 block patterns, picked by block type in placeBlock. A block's width and height come
    * from the block data, and -1 tiles leave the overlay unchanged.
    */
   private static final short[][] theme0Block0;
   private static final short[][] theme0Block1;
   private static final short[][] theme0Block2;
   private static final short[][] theme0Block3;
   private static final short[][] theme0Block4;
   private static final short[][] theme0Block5;
   private static final short[][] theme0Block6;
   private static final short[][] theme0Block7;
   private static final short[][] theme0Block8;
   private static final short[][] theme0Block9;
   private static final short[][] theme0Block10;
   /**
    * Group records for placeGroup: a block count, then for each block an x offset, a y offset and
    * a two-byte big-endian offset into the theme's block data. Segment entries point at the start
    * of a group.
    */
   private static final byte[] theme0Groups;
   private static final short[] theme1BorderEven;
   private static final short[] theme1BorderOdd;
   /**
    * Theme 1 block patterns, used the same way as the theme 0 set.
    */
   private static final short[][] theme1Block0;
   private static final short[][] theme1Block1;
   private static final short[][] theme1Block2;
   private static final short[][] theme1Block3;
   private static final short[][] theme1Block4;
   private static final short[][] theme1Block5;
   private static final short[][] theme1Block6;
   private static final short[][] theme1Block7;
   private static final short[][] theme1Block8;
   private static final short[][] theme1Block9;
   private static final short[][] theme1Block10;
   private static final short[][] theme1Block11;
   private static final short[][] theme1Block12;
   private static final short[][] theme1Block13;
   private static final short[][] theme1Block14;
   private static final short[][] theme1Block15;
   private static final short[][] theme1Block16;
   private static final short[][] theme1Block17;
   private static final short[][] theme1Block18;
   private static final short[][] theme1Block19;
   /**
    * Theme 1 group records, in the same layout as theme0Groups.
    */
   private static final byte[] theme1Groups;
   private static final short[] theme2BorderEven;
   private static final short[] theme2BorderOdd;
   /**
    * Theme 2 block patterns, used the same way as the theme 0 set.
    */
   private static final short[][] theme2Block0;
   private static final short[][] theme2Block1;
   private static final short[][] theme2Block2;
   private static final short[][] theme2Block3;
   private static final short[][] theme2Block4;
   private static final short[][] theme2Block5;
   private static final short[][] theme2Block6;
   private static final short[][] theme2Block7;
   private static final short[][] theme2Block8;
   private static final short[][] theme2Block9;
   private static final short[][] theme2Block10;
   private static final short[][] theme2Block11;
   private static final short[][] theme2Block12;
   private static final short[][] theme2Block13;
   private static final short[][] theme2Block14;
   private static final short[][] theme2Block15;
   /**
    * Theme 2 group records, in the same layout as theme0Groups.
    */
   private static final byte[] theme2Groups;
   /** Recorded X positions, newest first. */
   private static int[][] skidX;
   /** Recorded Y positions, newest first. */
   private static int[][] skidY;
   /** Recorded angles, newest first. */
   private static int[][] skidAngle;
   /** Whether the trail of each actor is currently being recorded. */
   private static boolean[] skidding;
   /** Per-corner offsets added to the trail points when the angle is small. */
   private static final int[] skidOffsets;
   /** Trail corner points of the previously drawn entry. */
   private static int[] skidPoints;
   /**
    * Per slot, whether the first pair (corners 0 and 1) and the second pair (corners 2 and 3)
    * currently lay skid marks. skidFirstPairs and skidSecondPairs keep the same two flags for each
    * history entry.
    */
   private static boolean[][] skidPairs;
   private static boolean[][] skidFirstPairs;
   private static boolean[][] skidSecondPairs;
   /**
    * Horizontal distance each player car moved this frame, written in update after all stepCar
    * calls.
    */
   private static int[] collisionCounts;
   /**
    * Three medal thresholds per level, at levelIndex*3, for tiers 1 to 3 in the order medalTier
    * walks them. In mode 4 a value at or below a threshold earns it, so lower is better there.
    */
   public static final int[] medalThresholds;

   // Draws the enabled segments (seven per kind) of a segment-style glyph centred on x, y.
   public static final void drawSegmentDigit(int x, int y, int kind, int width, int height, int count, int offset) {
      // Kind 1 moves the glyph left by half its width, which puts its right-hand segments on x.
      int halfW = width >> 1;
      int halfH = height >> 1;
      if (kind == 1) {
         x -= halfW;
      }

      // The seven flags of a kind are tested in the order top, upper left, upper right, middle,
      // lower left, lower right, bottom, as the coordinates passed to drawSegment show.
      if (GameData.digitSegments[kind * 7]) {
         drawSegment(x - halfW, y - halfH, x + halfW, y - halfH, count, offset);
      }

      if (GameData.digitSegments[kind * 7 + 1]) {
         drawSegment(x - halfW, y - halfH, x - halfW, y, count, offset);
      }

      if (GameData.digitSegments[kind * 7 + 2]) {
         drawSegment(x + halfW, y - halfH, x + halfW, y, count, offset);
      }

      if (GameData.digitSegments[kind * 7 + 3]) {
         drawSegment(x - halfW, y, x + halfW, y, count, offset);
      }

      if (GameData.digitSegments[kind * 7 + 4]) {
         drawSegment(x - halfW, y, x - halfW, y + halfH, count, offset);
      }

      if (GameData.digitSegments[kind * 7 + 5]) {
         drawSegment(x + halfW, y, x + halfW, y + halfH, count, offset);
      }

      if (GameData.digitSegments[kind * 7 + 6]) {
         drawSegment(x - halfW, y + halfH, x + halfW, y + halfH, count, offset);
      }
   }

   // Draws a tapered segment of count lines, alternating sides, with a black outline.
   private static void drawSegment(int x1, int y1, int x2, int y2, int count, int offset) {
      // toggle alternates the side of each new line, so the offsets run 0, +1, -1, +2, -2 pixels
      // from the centre line. Each end also shrinks by (step + 1) >> 1 plus offset, which tapers
      // the segment.
      int toggle = 1;
      int horizontal = x1 != x2 ? 1 : 0;

      for(int step = 0; step < count; ++step) {
         // The last two lines are black and form the outline. Earlier lines are white, with black
         // end pixels.
         if (step >= count - 2) {
            graphics.setColor(0);
         } else {
            graphics.setColor(16777215);
         }

         int half;
         if (horizontal != 0) {
            half = step + 1 >> 1;
            if (toggle != 0) {
               half = -half;
            }

            graphics.drawLine(x1 + (step + 1 >> 1) + offset, y1 + half, x2 - (step + 1 >> 1) - offset, y2 + half);
            if (step < count - 2) {
               graphics.setColor(0);
               // These single-pixel lines blacken both end points of the white line just drawn.
               graphics.drawLine(x1 + (step + 1 >> 1) + offset, y1 + half, x1 + (step + 1 >> 1) + offset, y1 + half);
               graphics.drawLine(x2 - (step + 1 >> 1) - offset, y2 + half, x2 - (step + 1 >> 1) - offset, y2 + half);
            }
         } else {
            half = step + 1 >> 1;
            if (toggle != 0) {
               half = -half;
            }

            graphics.drawLine(x1 + half, y1 + (step + 1 >> 1) + offset, x2 + half, y2 - (step + 1 >> 1) - offset);
            if (step < count - 2) {
               graphics.setColor(0);
               graphics.drawLine(x1 + half, y1 + (step + 1 >> 1) + offset, x1 + half, y1 + (step + 1 >> 1) + offset);
               graphics.drawLine(x2 + half, y2 - (step + 1 >> 1) - offset, x2 + half, y2 - (step + 1 >> 1) - offset);
            }
         }

         toggle = toggle == 0 ? 1 : 0;
      }

   }

   static {
      int[] stepValues = new int[]{53, 54, 55, 56, 57};
      searchOffsets = new byte[]{-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};
      prevCarX = new int[5];
      prevCarY = new int[5];
      bonusGiven = new boolean[8];
      medalSprites = new short[]{-1, 228, 230, 229};
      int[] widthSteps = new int[]{1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 1};
      drawOrder = new int[3];
      layerHeights = new int[3];
      stage1 = 1;
      soundId = 0;
      isFrozen = false;
      activeIndices = new int[5];
      activeEntries = new int[5];
      entityX = new int[30];
      entityY = new int[30];
      entityKind = new int[30];
      spawnTableDone = false;
      itemDurations = new int[]{10000, 5000, 5000, 0, 5000, 5000, 5000};
      takedowns = new int[2];
      messageIds = new int[10];
      messagePriorities = new byte[10];
      medalMessages = new short[]{98, 94, 95, 99, 96, 97};
      starMessages = new short[]{100, 101, 102, 103};
      cornerTable = new int[]{
         0, 92, 86, 100, 100, 7, 20, 0, 0, 88, 67, 100, 100, 14, 38, 0, 0, 76, 49, 100, 100, 28, 51, 0, 0, 67, 33, 100, 100, 35, 65, 0,
         0, 37, 21, 100, 100, 58, 85, 0, 0, 0, 100, 0, 100, 100, 0, 100, 0, 63, 21, 0, 100, 42, 85, 100, 0, 33, 33, 0, 110, 75, 75, 110,
         0, 24, 49, 0, 110, 82, 61, 110, 0, 12, 67, 0, 110, 96, 48, 110, 0, 8, 86, 0, 110, 103, 30, 110, 0, 0, 100, 0, 100, 100, 0, 100,
         14, 0, 100, 10, 76, 110, 0, 102, 35, 0, 100, 17, 58, 110, 0, 96, 59, 0, 100, 24, 41, 110, 0, 81, 74, 0, 105, 30, 30, 110,
         0, 71, 90, 0, 100, 63, 20, 100, 0, 40, 0, 0, 100, 0, 100, 100, 0, 100, 80, 100, 100, 37, 20, 0, 0, 60, 69, 100,
         100, 70, 35, 0, 0, 39, 59, 100, 100, 76, 51, 0, 0, 29, 35, 100, 100, 83, 68, 0, 0, 14, 14, 100, 100, 90, 86, 0, 0, 8
      };
      spriteCorners = new int[8];
      quadA = new int[8];
      quadB = new int[8];
      axesA = new int[4];
      axesB = new int[4];
      axisStartsA = new int[2];
      axisStartsB = new int[2];
      timerDigitSprites = new int[]{193, 194, 195, 196, 197, 198, 199, 200, 201, 202};
      counterDigitSprites = new int[]{183, 184, 185, 186, 187, 188, 189, 190, 191, 192};
      lockTimer = 0;
      hudDirty = true;
      gaugeBackground = new int[]{208, 207, 209};
      gaugeFill = new int[]{215, 210, 216};
      loadedLevel = -1;
      decorPattern0 = new short[][]{{178, -1}, {180, 179}, {137, 174}, {137, 174}, {137, 174}, {177, 176}, {175, -1}};
      decorPattern1 = new short[][]{{-1, 171}, {172, 173}, {167, 137}, {167, 137}, {167, 137}, {169, 170}, {-1, 168}};
      decorPattern6 = new short[][]{
         {178, -1}, {180, 179}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {177, 176}, {175, -1}
      };
      decorPattern7 = new short[][]{
         {-1, 171}, {172, 173}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {169, 170}, {-1, 168}
      };
      decorPattern2 = new short[][]{{55, -1}, {54, 56}, {54, 51}, {54, 51}, {54, 51}, {54, 53}, {52, -1}};
      decorPattern3 = new short[][]{{-1, 49}, {50, 48}, {45, 48}, {45, 48}, {45, 48}, {47, 48}, {-1, 46}};
      decorPattern8 = new short[][]{{55, -1}, {54, 56}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 53}, {52, -1}};
      decorPattern9 = new short[][]{{-1, 49}, {50, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {47, 48}, {-1, 46}};
      decorPattern4 = new short[][]{{20, -1}, {22, 21}, {19, 15}, {19, 15}, {19, 15}, {18, 17}, {16, -1}};
      decorPattern5 = new short[][]{{-1, 12}, {13, 14}, {7, 11}, {7, 11}, {7, 11}, {9, 10}, {-1, 8}};
      decorPattern10 = new short[][]{
         {20, -1}, {22, 21}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {18, 17}, {16, -1}
      };
      decorPattern11 = new short[][]{
         {-1, 12}, {13, 14}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {9, 10}, {-1, 8}
      };
      sparkTypes = new byte[]{10, 11, 12};
      sparkTypesAlt = new byte[]{10, 11, 13};
      particleFrames8 = null;
      particleFrames17 = null;
      particleFrames1 = new short[]{111, 112, 113, 114};
      particleFrames4 = new short[]{360, 359, 358};
      particleFrames16 = new short[]{214, 213, 212};
      particleFrames10 = new short[]{101, 100, 99};
      particleFrames11 = new short[]{104, 103, 102};
      particleFrames12 = new short[]{110, 109, 108};
      particleFrames13 = new short[]{107, 106, 105};
      particleFrames8 = new short[]{299, 298, 297, 296, 295};
      particleFrames17 = new short[]{277, 278, 279};
      particleFrames9 = new short[]{352, 351, 350, 349, 348};
      particleFrames15 = new short[]{357, 356, 355, 354, 353};
      particleFrames5 = new short[]{119, 118, 117, 116, 115};
      particleFrames7 = new short[]{124, 123, 122, 121, 120};
      particleFrames6 = new short[]{267, 266, 265};
      particleTypes = new byte[200];
      particleX = new int[200];
      particleY = new int[200];
      particlePrevScreenX = new int[200];
      particlePrevScreenY = new int[200];
      particleVelocityX = new int[200];
      particleVelocityY = new int[200];
      particleLife = new int[200];
      activeParticles = new byte[200];
      crcTable = new long[256];
      crcTableReady = false;
      rngStateA = System.currentTimeMillis();
      sineTable = null;
      health = new int[7];
      timeDigits = new int[5];
      digitDivisors = new int[]{600000, 60000, 10000, 1000, 100};
      themeDefaultTiles = new short[]{133, 64, 80, 80};
      theme3BorderEven = new short[]{-40, -40, -40, -38, -21, -43, -21, -14, -21, -43, -21, -42, -40, -40, -40};
      theme3BorderOdd = new short[]{-40, -40, -40, -38, -21, -18, -21, -14, -21, -18, -21, -42, -40, -40, -40};
      theme0BorderEven = new short[]{133, 134, 129, 154, 142, 155, 142, 140, 142, 155, 142, 153, 131, 133, 134};
      theme0BorderOdd = new short[]{135, 136, 130, 154, 142, 141, 142, 140, 142, 141, 142, 153, 132, 135, 136};
      theme0Block0 = new short[][]{{135}};
      theme0Block1 = new short[][]{{136, 139}, {134, 136}};
      theme0Block2 = new short[][]{{139}};
      theme0Block3 = new short[][]{{143, 144}, {145, 146}};
      theme0Block4 = new short[][]{{147, 148}, {149, 150}};
      theme0Block5 = new short[][]{{330}};
      theme0Block6 = new short[][]{{333}, {336}};
      theme0Block7 = new short[][]{
         {-1, -1, 133, 159}, {-1, -1, 133, 158}, {162, 162, 162, 158}, {166, 166, 166, 158}, {164, 164, 164, 158}, {165, 165, 165, 158}, {163, 163, 163, 158}, {-1, -1, -1, 156}
      };
      theme0Block8 = new short[][]{
         {160, 133, -1, -1}, {161, 133, -1, -1}, {161, 162, 162, 162}, {161, 166, 166, 166}, {161, 164, 164, 164}, {161, 165, 165, 165}, {161, 163, 163, 163}, {157, -1, -1, -1}
      };
      theme0Block9 = new short[][]{{151}};
      theme0Block10 = new short[][]{{152}};
      theme0Groups = new byte[]{
         1, 1, -6, 0, 0, 1, 13, -6, 0, 0, 1, 1, -6, 0, 6, 1, 13, -6, 0, 6, 1, 1, -6, 0, 12, 1, 13, -6,
         0, 15, 2, 0, -6, 0, 18, 13, -6, 0, 9, 2, 1, -6, 0, 12, 13, -6, 0, 21, 1, 0, -6, 0, 24, 1, 15, -6, 0, 27,
         2, 1, -6, 0, 18, 5, -6, 0, 30, 2, 9, -6, 0, 33, 13, -6, 0, 21, 1, 5, -6, 0, 36, 1, 9, -6, 0, 39,
         2, 0, -8, 0, 42, 11, -8, 0, 45, 2, 1, -6, 0, 18, 14, -6, 0, 27, 2, 1, -6, 0, 24, 13, -6, 0, 21,
         2, 1, -6, 0, 9, 12, -6, 0, 3, 2, 0, -6, 0, 9, 13, -6, 0, 9
      };
      theme1BorderEven = new short[]{64, 67, 27, 39, 33, 41, 33, 31, 33, 41, 33, 40, 57, 57, 57};
      theme1BorderOdd = new short[]{64, 67, 27, 39, 33, 32, 33, 31, 33, 32, 33, 40, 57, 57, 57};
      theme1Block0 = new short[][]{{25, 26}};
      theme1Block1 = new short[][]{{62}, {63}};
      theme1Block2 = new short[][]{{329}};
      theme1Block3 = new short[][]{{332}, {335}};
      theme1Block4 = new short[][]{{28}};
      theme1Block5 = new short[][]{{29}};
      theme1Block6 = new short[][]{{30}};
      theme1Block7 = new short[][]{{30}, {29}};
      theme1Block8 = new short[][]{{38}};
      theme1Block9 = new short[][]{{58, -1}, {-1, -1}, {60, -1}};
      theme1Block10 = new short[][]{{60, -1}, {-1, -1}, {60, 59}};
      theme1Block11 = new short[][]{{58, 61}, {-1, 61}, {-1, -1}};
      theme1Block12 = new short[][]{{58, 59}, {-1, 59}, {-1, 61}};
      theme1Block13 = new short[][]{{42}, {42}, {42}};
      theme1Block14 = new short[][]{{43}, {-1}, {43}};
      theme1Block15 = new short[][]{{44}, {44}};
      theme1Block16 = new short[][]{{65, 66}};
      theme1Block17 = new short[][]{{68}};
      theme1Block18 = new short[][]{{35, 34}, {37, 36}};
      theme1Block19 = new short[][]{{65, 66}, {68, -1}, {65, 66}};
      theme1Groups = new byte[]{
         1, 1, -2, 0, 0, 1, 14, -2, 0, 3, 1, 5, -2, 0, 6, 1, 9, -2, 0, 9, 2, 5, -2, 0, 12, 12, -2, 0,
         45, 2, 8, -2, 0, 15, 12, -2, 0, 48, 1, 5, -2, 0, 18, 1, 9, -2, 0, 21, 1, 6, -2, 0, 24, 1, 9, -2, 0, 27,
         2, 4, -2, 0, 30, 12, -2, 0, 51, 2, 11, -2, 0, 33, 12, -2, 0, 45, 2, 5, -2, 0, 36, 12, -2, 0, 54, 2, 10,
         -2, 0, 39, 12, -2, 0, 48, 1, 2, -2, 0, 42, 1, 11, -2, 0, 57, 1, 11, -2, 0, 60, 2, 3, -2, 0, 63, 12, -2,
         0, 51, 2, 1, -2, 0, 66, 12, -2, 0, 48, 2, 2, -2, 0, 69, 12, -2, 0, 45, 2, 2, -2, 0, 72, 12, -2, 0, 48,
         2, 1, -2, 0, 75, 12, -2, 0, 45
      };
      theme2BorderEven = new short[]{86, 87, 85, 79, 78, 84, 78, 76, 78, 84, 78, 83, 86, 87, 85};
      theme2BorderOdd = new short[]{86, 87, 85, 79, 78, 77, 78, 76, 78, 77, 78, 83, 86, 87, 85};
      theme2Block0 = new short[][]{{97, 74, 75}, {2, 3, 81}, {4, 5, 81}, {73, 71, 72}};
      theme2Block1 = new short[][]{{97, 74, 75}, {82, 81, 81}, {80, 82, 81}, {73, 71, 72}};
      theme2Block2 = new short[][]{{91}};
      theme2Block3 = new short[][]{{6}};
      theme2Block4 = new short[][]{{334}};
      theme2Block5 = new short[][]{{23, 23, 23, 24, 23, 23, 23}};
      theme2Block6 = new short[][]{{328}};
      theme2Block7 = new short[][]{{331}, {334}};
      theme2Block8 = new short[][]{{95}};
      theme2Block9 = new short[][]{{92}};
      theme2Block10 = new short[][]{{93}};
      theme2Block11 = new short[][]{{94}};
      theme2Block12 = new short[][]{{96}};
      theme2Block13 = new short[][]{{88}};
      theme2Block14 = new short[][]{{89}};
      theme2Block15 = new short[][]{{90}};
      theme2Groups = new byte[]{
         2, 0, -4, 0, 0, 12, -5, 0, 0, 2, 0, -4, 0, 3, 12, -5, 0, 3, 2, 1, -4, 0, 6, 13, -5, 0, 6, 1, 5,
         -2, 0, 9, 1, 10, -2, 0, 9, 1, 10, -2, 0, 12, 1, 4, -2, 0, 15, 2, 5, -5, 0, 18, 12, -5, 0, 0, 2, 9, -5,
         0, 21, 0, -4, 0, 3, 2, 0, -2, 0, 27, 12, -2, 0, 27, 2, 0, -3, 0, 30, 12, -5, 0, 0, 2, 12, -2, 0, 33, 0,
         -4, 0, 3, 2, 0, -2, 0, 36, 12, -2, 0, 36, 2, 2, -2, 0, 39, 14, -2, 0, 39, 2, 2, -3, 0, 42, 12, -5, 0, 0,
         2, 14, -2, 0, 45, 0, -4, 0, 3
      };
      // Skid history: 25 entries per slot, newest at index 0.
      skidX = new int[7][25];
      skidY = new int[7][25];
      skidAngle = new int[7][25];
      skidding = new boolean[7];
      skidOffsets = new int[]{3, 4, -3, 4, -3, -4, 3, -4};
      skidPoints = new int[8];
      skidPairs = new boolean[7][2];
      skidFirstPairs = new boolean[7][25];
      skidSecondPairs = new boolean[7][25];
      collisionCounts = new int[7];
      medalThresholds = new int[]{
         8000, 14000, 20000, 150000, 120000, 90000, 8000, 12000, 16000, 10000, 18000, 25000, 135000, 105000, 75000, 4000, 8000, 12000, 4000, 8000, 12000, 30000, 45000, 60000, 6000, 12000, 18000,
         10000, 15000, 20000, 120000, 90000, 60000, 4000, 8000, 12000, 35000, 50000, 65000, 120000, 90000, 60000, 8000, 12000, 20000, 10000, 15000, 20000, 6000, 10000, 14000, 30000, 40000, 50000
      };
   }

   /**
    * Results flow flags. resultsReady turns true once the results animation has finished. rankUp,
    * worldUnlocked and worldCompleted come from updateProgress, and each adds one message box in
    * showResultMessage.
    */
   private static boolean resultsReady;
   private static boolean rankUp;
   /**
    * Rank index reached, used to pick the rank label in showResultMessage.
    */
   private static int newRank;
   private static boolean worldUnlocked;
   private static boolean worldCompleted;
   /**
    * Picks retry rather than continue on the results screen; showResultMessage reads it when no
    * message box is pending.
    */
   private static boolean retrySelected;
   // Drives the sine-wave wander
   public static int tick;
   /**
    * Top of the view in world units; syncScroll copies basePos into it each frame.
    */
   public static int cameraY;
   /**
    * Per-level speed cap from levelParams. The player, rival and AI limits are multiples of it.
    */
   private static int topSpeed = 500;
   /**
    * Window for a double press of command 2. Each press sets it to 200 ms, and a press arriving
    * while it is still positive triggers the bonus charge.
    */
   private static int boostTimer;
   /**
    * Bonus charge of the player. It doubles acceleration, allows up to 1500 speed and raises the
    * player's impact cap to 15000. Any hit between the two player cars, or leaving past the bottom
    * edge, ends it.
    */
   private static boolean bonusActive;
   /**
    * Remaining item time per player and item.
    */
   private static int[][] cooldowns = new int[2][7];
   /**
    * Set when boost is spent by confirm or item kind 2 is picked up. The next stepCar for slot 0
    * consumes it as a -2500 kick on knockVelY.
    */
   private static boolean boostPending = false;
   /**
    * Ramp length in ms and divisor of the scroll force. scrollRamp grows to this value, so the
    * force reaches full size after 3000 ms.
    */
   private static int massScale = 3000;
   /**
    * Ms since the level started, capped at massScale. It scales the scroll force, and launch skids
    * only happen once it has reached massScale.
    */
   private static int scrollRamp;
   // Base world scroll position
   private static int basePos;
   /**
    * Positions of the cars: [0, 1] are the players, [2..6] the AI cars.
    */
   private static int[] posX = new int[7];
   // Entity world-space Y
   private static int[] posY = new int[7];
   /**
    * Set when a car crashes into kind 7. A car in crash state 3 with this flag drifts 70 * elapsed
    * * 12 / 30 units per frame instead of following the scroll.
    */
   private static boolean[] airborne = new boolean[7];
   /**
    * For AI cars: when set, updateSteering holds speed at topSpeed, otherwise at twice topSpeed.
    */
   private static boolean[] fastMode = new boolean[7];
   /**
    * True while a car waits beyond the bottom edge after a respawn; such a car takes part in no
    * collisions. update clears it, with a new X, once the car is back within 768 units of the
    * bottom edge.
    */
   private static boolean[] offscreen = new boolean[7];
   /**
    * Jump state. prepareCar raises altitude by verticalSpeed * delta >> 2 and pulls verticalSpeed
    * down each frame. jumpStrength remembers the last launch so the next bounce can be sized from
    * it.
    */
   private static int[] altitude = new int[7];
   private static int[] verticalSpeed = new int[7];
   /**
    * Remaining slow-down in ms. While it is positive, acceleration and turning drop to a fifth.
    */
   private static int[] slowTimer = new int[7];
   private static int[] jumpStrength = new int[7];
   /**
    * Ms spent steered between 45 and about 104 degrees; after 300 ms a roll starts. During the
    * roll it holds the roll direction instead: 1 when the angle was positive, and drawCar picks
    * the reverse roll frames for nonzero values.
    */
   private static int[] tipTimer = new int[7];
   /**
    * Roll animation. rollTimer grows by delta * rollSpeed (4..9) while rolling, and drawCar shows
    * one frame per 300 units of it.
    */
   private static int[] rollSpeed = new int[7];
   private static int[] rollTimer = new int[7];
   /** Current facing angle of each actor. */
   private static int[] angle = new int[7];
   /**
    * While false, the angle is not clamped to ±8192 and can wrap through whole turns. Control
    * returns once the spin has decayed to zero with the car within ±45 degrees.
    */
   private static boolean[] inControl = new boolean[7];
   /**
    * Reset at the start of each stepCar and set while the car faces beyond ±45 degrees. It lifts
    * the lower-limit clamp and makes a hit car get carried along.
    */
   private static boolean[] sideways = new boolean[7];
   /**
    * Forward speed. stepCar turns it into a Y step of speedY * dt >> 4, or 3/2 of that with turbo.
    */
   private static int[] speedY = new int[7];
   /**
    * Set to 1500 ms by impact damage and counted down in prepareCar.
    */
   private static int[] damageTimer = new int[7];
   /**
    * 0 driving, 1 wrecked and coasting until respawn, 2 returning from below after a respawn, 3
    * crashed into an obstacle and no longer carried by the scroll.
    */
   private static int[] crashState = new int[7];
   /**
    * Ms spent in crash state 1 or 3, and in state 2 while visible. prepareCar respawns player cars
    * after 1500 ms and removes AI cars after 800 ms.
    */
   private static int[] crashTimer = new int[7];
   /**
    * Rotation speed, added to the angle as spinRate * dt >> 5. It decays by 50 * delta >> 4 per
    * frame when in control, and by a quarter of that when not.
    */
   private static int[] spinRate = new int[7];
   /**
    * Knockback velocity. stepCar moves the car by knockVel * dt >> 6, and prepareCar decays it
    * toward zero at the same rate as spin.
    */
   private static int[] knockVelX = new int[7];
   private static int[] knockVelY = new int[7];
   /**
    * While positive, the player or rival reverses instead of driving.
    */
   private static int[] stunTimer = new int[7];
   /**
    * Shown gauge value (0..4096) and its target. updateSpeed moves the shown value toward the
    * target by the frame time. A shown value above the target means boost is being spent, which is
    * turbo. One bonus charge costs 1365, a third of the scale.
    */
   private static int boostGauge;
   private static int boostTarget;
   /**
    * Ms the player has held forward while at or past the lower limit; reset to 0 otherwise.
    */
   private static int closeCall;
   // AI target world X
   private static int targetX;
   // AI target world Y
   private static int targetY;
   /**
    * Set when the rival was wrecked while spinning out of control. Prepare code then neither tips
    * a wrecked rival nor pays the tipping bonus.
    */
   private static boolean spinTakedown;
   /**
    * After a near-miss award, 500 ms must pass before another is paid.
    */
   private static int nearMissCooldown;
   /**
    * Rival swerve state. swerveCount is the number of direction changes left, swerveTimer the ms
    * to the next one, and swerveDirection (0 or 1) picks which way the angle moves.
    */
   private static int swerveTimer;
   private static int swerveCount;
   private static int swerveDirection;
   /**
    * Extra push built up while the player holds a direction at its limit. stepCar adds holdPush *
    * dt >> 4, and prepareCar drains it by delta / 2.
    */
   private static int[] holdPushX = new int[7];
   private static int[] holdPushY = new int[7];
   /**
    * -1 during play. It is set to 0 when the mode ends, then grows by the frame time and paces the
    * results screen.
    */
   private static int endTimer;
   // AI target is the box itself
   private static boolean arrived;
   /**
    * Cycled through 0..2 by commands 20 and 21. resetUnit, and leaving past the bottom edge, set
    * it back to 0.
    */
   private static int bossPhase;
   /**
    * False until the first confirm command after the intro message box; update does nothing while
    * it is false.
    */
   private static boolean active;
   public static boolean backgroundReady;
   /**
    * Camera shake. While shakeTimer is positive, each frame adds a random offset of up to
    * shakeAmplitude * 12 / 30 to the camera and the scroll.
    */
   private static int shakeTimer;
   private static int shakeAmplitude;
   /**
    * Counts down while the HUD is dirty; drawBoostGauge sets it back to 100.
    */
   private static short exhaustTimer;
   /**
    * 1 while a message box is open. update then returns at once, and commands 7 and 15 close the
    * box.
    */
   private static byte initState;

   /**
    * Routes key commands. 1 and 2 move the results selection, 2 also handles the boost double
    * press, 7 and 15 confirm, and 20 and 21 cycle bossPhase.
    */
   public static final void handleCommand(int command) {
      switch(command) {
      case 1:
      case 2:
         // Both selection commands toggle between continue and retry, but only while a plain
         // results screen is up: not when a world message is pending, nor when a rank box covers
         // it.
         if (resultsReady && !worldUnlocked && !worldCompleted && (!rankUp || initState != 1)) {
            retrySelected = !retrySelected;
            return;
         }

         if (command == 2) {
            // A second press inside the 200 ms window spends 1365 of the gauge on a bonus charge.
            // This works only during play and with no message box open.
            if (boostTimer > 0 && boostGauge >= 1365 && endTimer == -1 && initState != 1) {
               bonusActive = true;
               boostGauge -= 1365;
               boostTarget = boostGauge;
               hudDirty = true;
            }

            boostTimer = 200;
            return;
         }
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
      default:
         break;
      case 7:
      case 15:
         // With a message box open, confirm closes it. In mode 0 with the retry flag, another box
         // is shown and the mode is switched to 1. Otherwise a pending rank, world unlock or world
         // completion chains into showResultMessage.
         if (initState == 1) {
            if (GameData.gameMode == 0 && GameData.retryFlag) {
               showMessageBox(110, -1, -1);
               GameData.gameMode = 1;
            } else if (!rankUp) {
               if (worldUnlocked || worldCompleted) {
                  initState = 0;
                  worldUnlocked = false;
                  worldCompleted = false;
                  showResultMessage();
               } else {
                  initState = 0;
               }
            } else {
               initState = 0;
               rankUp = false;
               showResultMessage();
               break;
            }
         } else if (!active) {
            // With no box open, the first confirm starts the round.
            active = true;
         }

         // After the end, confirm jumps the results animation to 20000 ms. Once results are ready,
         // it also requests the exit, which happens at the end of the next update.
         if (endTimer > -1) {
            endTimer = 20000;
            if (resultsReady) {
               exitPending = true;
               initState = 0;
            }
         }

         // Confirm while driving spends boost. The target drops by 1024 (floored at 0), so the
         // shown gauge runs above it, which stepCar treats as turbo; a nonzero gauge also queues
         // the -2500 kick. This works only while the gauge is not already falling.
         if (crashState[0] == 0 && boostTarget >= boostGauge && endTimer == -1) {
            boostTarget -= 1024;
            if (boostTarget < 0) {
               boostTarget = 0;
            }

            if (boostGauge > 0) {
               boostPending = true;
            }
         }
         break;
      case 20:
         // Wraps around: 0 goes to 2 going down, and 2 goes to 0 going up.
         bossPhase -= 1;
         if (bossPhase < 0) {
            bossPhase = 2;
            return;
         }
         break;
      case 21:
         bossPhase += 1;
         if (bossPhase > 2) {
            bossPhase = 0;
            return;
         }
      }

   }

   private static void resetPosition(int x, int y, int layer, int slot) {
      // Explosion particle 1216 units above the car, plus a smoke burst. The layer argument is
      // passed on as their vertical velocity, and the camera then shakes for 500 ms.
      spawnParticle((byte)7, x, y - 1216, 0, layer, 0);
      spawnSmoke(x, y, layer);
      shakeAmplitude = 1200;
      shakeTimer = 500;
   }

   private static final void fillArray(int[] array, int value) {
      for(int index = 0; index < array.length; ++index) {
         array[index] = value;
      }

   }

   /**
    * Drives the player car (slot 0) from the keys. It eases the boost gauge, sets speedY from
    * forward and back input, and steers the angle, all scaled by the frame time delta.
    */
   private static final void updateSpeed(int delta) {
      // move the shown value towards its target
      if (boostGauge < boostTarget) {
         hudDirty = true;
         boostGauge += delta;
         if (boostGauge > boostTarget) {
            boostGauge = boostTarget;
         }
      } else if (boostGauge > boostTarget) {
         hudDirty = true;
         boostGauge -= delta;
         if (boostGauge < boostTarget) {
            boostGauge = boostTarget;
         }
      }

      // exhaustTimer counts only while the gauge is moving.
      if (hudDirty) {
         exhaustTimer -= delta;
      }

      int baseAccel;
      // Acceleration is 1.5 units per ms, e.g. 30 for delta 20, or 6 while slowed. step, the rate
      // of the limit push, is slowed the same way.
      int accel = baseAccel = delta * 3 >> 1;
      if (slowTimer[0] > 0) {
         accel /= 5;
      }

      int step = delta;
      if (slowTimer[0] > 0) {
         step /= 5;
      }

      boolean pastFinish = false;
      // Beyond basePos + 14800 the car has been pushed past the bottom edge. It is then forced
      // forward and cannot steer.
      if (posY[0] > basePos + 14800) {
         pastFinish = true;
      }

      boolean nearFinish = false;
      if (crashState[0] == 0) {
         // A stunned car reverses at the full rate, down to -500.
         if (stunTimer[0] > 0) {
            speedY[0] -= baseAccel;
            if (speedY[0] < -500) {
               speedY[0] = -500;
            }
         } else if (angle[0] >= -8192 && angle[0] <= 8192) {
            // The bonus charge drives forward at double acceleration up to 1500, ignoring input,
            // and leaves marks from both corner pairs.
            if (bonusActive && endTimer == -1) {
               speedY[0] += accel * 2;
               if (speedY[0] > 1500) {
                  speedY[0] = 1500;
               }

               startSkid(0, true, true);
            } else {
               // the mirrored cooldown swaps the two directions
               boolean forward;
               if (cooldowns[0][6] > 0) {
                  forward = Renderer.isHeld(1) || Renderer.isHeld(11) || Renderer.isHeld(13);
               } else {
                  forward = Renderer.isHeld(2) || Renderer.isHeld(17) || Renderer.isHeld(19);
               }

               boolean backward;
               if (cooldowns[0][6] > 0) {
                  backward = Renderer.isHeld(2) || Renderer.isHeld(17) || Renderer.isHeld(19);
               } else {
                  backward = Renderer.isHeld(1) || Renderer.isHeld(11) || Renderer.isHeld(13);
               }

               // Holding forward at or past the lower limit basePos + 9936 counts as pressing
               // against it.
               if (forward && posY[0] >= basePos + 9936) {
                  closeCall += delta;
                  nearFinish = true;
               }

               if (pastFinish) {
                  forward = true;
                  backward = false;
               }

               // Forward speed caps at 500. While capped, further step goes into holdPushY, so the
               // car still creeps.
               if (forward && endTimer == -1) {
                  speedY[0] += accel;
                  if (speedY[0] > 500) {
                     speedY[0] = 500;
                     holdPushY[0] += step;
                  }

                  // Pulling away from under 100 leaves skid marks, once the scroll ramp is
                  // complete.
                  if (scrollRamp >= massScale && speedY[0] != 0 && Math.abs(speedY[0]) < 100) {
                     startSkid(0, true, true);
                  }
               } else if (backward && endTimer == -1) {
                  speedY[0] -= accel;
                  if (speedY[0] < -500) {
                     speedY[0] = -500;
                     holdPushY[0] -= step;
                  }
               } else if (speedY[0] > 0) {
                  speedY[0] -= accel;
                  if (speedY[0] < 0) {
                     speedY[0] = 0;
                  }
               } else if (speedY[0] < 0) {
                  speedY[0] += accel;
                  if (speedY[0] > 0) {
                     speedY[0] = 0;
                  }
               }
            }
         } else {
            // Facing sideways: speed grows by two thirds of step, up to 4 * topSpeed. This is the
            // slide.
            sideways[0] = true;
            speedY[0] += step * 2 / 3;
            if (speedY[0] > topSpeed * 4) {
               speedY[0] = topSpeed * 4;
            }
         }
      }

      // A wrecked car keeps rolling forward, up to topSpeed.
      if (crashState[0] == 1) {
         if (angle[0] >= -8192 && angle[0] <= 8192) {
            speedY[0] += step;
            if (speedY[0] > topSpeed) {
               speedY[0] = topSpeed;
            }
         } else {
            sideways[0] = true;
            speedY[0] += step * 2 / 3;
            if (speedY[0] > topSpeed * 4) {
               speedY[0] = topSpeed * 4;
            }
         }
      }

      // A respawning car is carried back from below the bottom edge at a fixed -250.
      if (crashState[0] == 2) {
         speedY[0] = -250;
      }

      // closeCall is kept only while pressing against or past the limit.
      if (!nearFinish && !pastFinish) {
         closeCall = 0;
      }

      // Turning rate is 34 units per ms, e.g. 680 for delta 20, so reaching full lock at 8192
      // takes about 240 ms.
      int turn = delta * 34;
      if (slowTimer[0] > 0) {
         turn /= 5;
      }

      if (Math.abs(angle[0]) > 8192) {
         turn = 0;
         startSkid(0, true, true);
      }

      // Steering works while driving, or in any crash state while visible, and never while
      // rolling.
      if ((crashState[0] == 0 || !offscreen[0]) && rollTimer[0] == 0) {
         boolean left;
         if (cooldowns[0][6] > 0) {
            left = Renderer.isHeld(4) || Renderer.isHeld(13) || Renderer.isHeld(19);
         } else {
            left = Renderer.isHeld(3) || Renderer.isHeld(11) || Renderer.isHeld(17);
         }

         boolean right;
         if (cooldowns[0][6] > 0) {
            right = Renderer.isHeld(3) || Renderer.isHeld(11) || Renderer.isHeld(17);
         } else {
            right = Renderer.isHeld(4) || Renderer.isHeld(13) || Renderer.isHeld(19);
         }

         if (pastFinish) {
            left = false;
            right = false;
         }

         if (left && endTimer == -1) {
            angle[0] -= turn;
            // At the clamp of ±8192, further input goes into holdPushX, so the car keeps moving
            // sideways at full lock.
            if (turn > 0 && angle[0] < -8192) {
               angle[0] = -8192;
               holdPushX[0] -= step;
            }

            // Small steering angles (under 2560) after the ramp leave marks from the first corner
            // pair only.
            if (scrollRamp >= massScale && angle[0] != 0 && Math.abs(angle[0]) < 2560) {
               startSkid(0, true, false);
            }
         } else if (right && endTimer == -1) {
            angle[0] += turn;
            if (turn > 0 && angle[0] > 8192) {
               angle[0] = 8192;
               holdPushX[0] += step;
            }

            if (scrollRamp >= massScale && angle[0] != 0 && Math.abs(angle[0]) < 2560) {
               startSkid(0, true, false);
            }
         } else if (angle[0] < 0) {
            angle[0] += turn;
            if (turn > 0 && angle[0] > 0) {
               angle[0] = 0;
            }
         } else if (angle[0] > 0) {
            angle[0] -= turn;
            if (turn > 0 && angle[0] < 0) {
               angle[0] = 0;
            }
         }
      }

   }

   /**
    * Steps an AI car (slots 2..6). It keeps a constant speed while driving, accelerates only when
    * wrecked or sliding, and its steering self-centres.
    */
   private static final void updateSteering(int slot, int delta) {
      int accel = delta;
      if (slowTimer[slot] > 0) {
         accel /= 5;
      }

      if (crashState[slot] == 0) {
         if (angle[slot] >= -8192 && angle[slot] <= 8192) {
            // AI cars wait at speed 0 until they are within 7249 units beyond the top edge basePos
            // - 14498, then run at a fixed speed.
            if (posY[slot] >= basePos - 14498 - 7249) {
               if (fastMode[slot]) {
                  speedY[slot] = topSpeed;
               } else {
                  speedY[slot] = topSpeed * 2;
               }
            } else {
               speedY[slot] = 0;
            }
         } else {
            sideways[slot] = true;
            speedY[slot] += accel / 3;
            if (speedY[slot] > topSpeed * 4) {
               speedY[slot] = topSpeed * 4;
            }
         }
      } else if (crashState[slot] == 1) {
         if (angle[slot] >= -8192 && angle[slot] <= 8192) {
            speedY[slot] += accel;
            if (speedY[slot] > topSpeed * 3) {
               speedY[slot] = topSpeed * 3;
            }
         } else {
            sideways[slot] = true;
            speedY[slot] += accel / 3;
            if (speedY[slot] > topSpeed * 4) {
               speedY[slot] = topSpeed * 4;
            }
         }
      }

      // Steering returns to centre at 16 units per ms, less than half the player's turning rate.
      int turn = delta * 16;
      if (slowTimer[slot] > 0) {
         turn /= 5;
      }

      if (Math.abs(angle[slot]) > 8192) {
         turn = 0;
         startSkid(slot, true, true);
      }

      // straighten the steering back to the centre
      if (crashState[slot] == 0 && rollTimer[slot] == 0) {
         if (angle[slot] < 0) {
            angle[slot] += turn;
            if (turn > 0 && angle[slot] > 0) {
               angle[slot] = 0;
            }
         } else if (angle[slot] > 0) {
            angle[slot] -= turn;
            if (turn > 0 && angle[slot] < 0) {
               angle[slot] = 0;
            }
         }
      }

   }

   /**
    * Drives the computer rival in slot 1 toward targetX and targetY from updateTarget. It follows
    * the same physics rules as the player, but decides its inputs from the distance to the target.
    */
   private static final void updatePlayer(int delta) {
      // swerve from side to side for a number of random intervals
      if (swerveCount > 0) {
         swerveTimer -= delta;
         if (swerveTimer <= 0) {
            // Each interval lasts 650 ms plus a random -161..161 ms.
            swerveTimer = 650 + nextRandom() % 162;
            swerveCount -= 1;
            if (swerveDirection == 0) {
               swerveDirection = 1;
            } else {
               swerveDirection = 0;
            }
         }
      }

      int dx = targetX - posX[1];
      int dy = targetY - posY[1];
      // Manhattan distance to the target, used to suppress skids when the target is close.
      int distance = Math.abs(dx) + Math.abs(dy);
      int speed = speedY[1];
      // Speed and steering get minimum magnitudes of 10 and 100, so the stopping estimates below
      // never shrink to zero.
      if (Math.abs(speed) < 10) {
         if (speed < 0) {
            speed = -10;
         } else {
            speed = 10;
         }
      }

      int steer = angle[1];
      if (Math.abs(steer) < 100) {
         if (steer < 0) {
            steer = -100;
         } else {
            steer = 100;
         }
      }

      int accel = delta;
      if (slowTimer[1] > 0) {
         accel /= 5;
      }

      if (crashState[1] == 0) {
         if (stunTimer[1] > 0) {
            speedY[1] -= delta;
            if (speedY[1] < -topSpeed) {
               speedY[1] = -topSpeed;
            }
         } else if (angle[1] >= -8192 && angle[1] <= 8192) {
            // Drives only when the target lies beyond the stopping estimate 17 * speed * 12 / 30.
            // For example, speed 500 gives 3400, so with positive speed a target under 3400 ahead
            // in +Y is reached by coasting. arrived forces driving, and a swerve or the round's
            // end stops it.
            if ((dy < 0 && dy < 17 * speed * 12 / 30 || dy > 0 && dy > 17 * speed * 12 / 30 || arrived) && endTimer == -1 && swerveCount == 0) {
               // Accelerates toward the target's Y, and brakes or reverses once past it.
               if (posY[1] < targetY) {
                  speedY[1] += accel;
                  if (speedY[1] > topSpeed) {
                     speedY[1] = topSpeed;
                  }

                  // Launch skids happen only when the target is more than 2560 away.
                  if (scrollRamp >= massScale && speedY[1] != 0 && Math.abs(speedY[1]) < topSpeed / 5 && distance > 2560) {
                     startSkid(1, true, true);
                  }
               } else if (posY[1] > targetY) {
                  speedY[1] -= accel;
                  if (speedY[1] < -topSpeed) {
                     speedY[1] = -topSpeed;
                  }
               }
            } else if (speedY[1] < 0) {
               speedY[1] += accel;
               if (speedY[1] > 0) {
                  speedY[1] = 0;
               }
            } else if (speedY[1] > 0) {
               speedY[1] -= accel;
               if (speedY[1] < 0) {
                  speedY[1] = 0;
               }
            }
         } else {
            sideways[1] = true;
            speedY[1] += accel * 2 / 3;
            if (speedY[1] > topSpeed * 4) {
               speedY[1] = topSpeed * 4;
            }
         }
      } else if (crashState[1] == 1) {
         if (angle[1] >= -8192 && angle[1] <= 8192) {
            speedY[1] += accel;
            if (speedY[1] > topSpeed) {
               speedY[1] = topSpeed;
            }
         } else {
            sideways[1] = true;
            speedY[1] += accel * 2 / 3;
            if (speedY[1] > topSpeed * 4) {
               speedY[1] = topSpeed * 4;
            }
         }
      } else if (crashState[1] == 2) {
         speedY[1] = -250;
      }

      int turn = delta * 16;
      if (slowTimer[1] > 0) {
         turn /= 5;
      }

      if (Math.abs(angle[1]) > 8192) {
         turn = 0;
         startSkid(1, true, true);
      }

      if (crashState[1] == 0 && rollTimer[1] == 0 && !offscreen[1]) {
         // A swerve overrides targeting and turns at twice the rate in the chosen direction.
         if (swerveCount > 0) {
            if (swerveDirection == 0) {
               angle[1] += turn * 2;
               if (turn > 0 && angle[1] > 8192) {
                  angle[1] = 8192;
               }
            } else {
               angle[1] -= turn * 2;
               if (turn > 0 && angle[1] < -8192) {
                  angle[1] = -8192;
               }
            }
         } else if ((dx < 0 && dx < 6 * steer / 5 * 12 / 30 || dx > 0 && dx > 6 * steer / 5 * 12 / 30 || arrived) && endTimer == -1) {
            if (posX[1] < targetX) {
               angle[1] += turn;
               if (turn > 0 && angle[1] > 8192) {
                  angle[1] = 8192;
               }

               if (scrollRamp >= massScale && angle[1] != 0 && Math.abs(angle[1]) < 2560 && distance > 2560) {
                  startSkid(1, true, false);
               }
            } else if (posX[1] > targetX) {
               angle[1] -= turn;
               if (turn > 0 && angle[1] < -8192) {
                  angle[1] = -8192;
               }

               if (scrollRamp >= massScale && angle[1] != 0 && Math.abs(angle[1]) < 2560 && distance > 2560) {
                  startSkid(1, true, false);
               }
            }
         } else if (angle[1] < 0) {
            angle[1] += turn;
            if (turn > 0 && angle[1] > 0) {
               angle[1] = 0;
            }
         } else if (angle[1] > 0) {
            angle[1] -= turn;
            if (turn > 0 && angle[1] < 0) {
               angle[1] = 0;
            }
         }
      }

   }

   /**
    * Per-slot bookkeeping, run first in stepCar: timers, push decay, tipping and rolling, jump and
    * bounce physics, crash timeouts, and the decay of spin and knockback.
    */
   private static final void prepareCar(int delta, int slot) {
      if (slot == 0) {
         nearMissCooldown -= delta;
         if (nearMissCooldown < 0) {
            nearMissCooldown = 0;
         }
      }

      // Item cooldowns count down only for the two player slots.
      if (slot < 2) {
         for(int index = 0; index < cooldowns[slot].length; ++index) {
            cooldowns[slot][index] -= delta;
            if (cooldowns[slot][index] < 0) {
               cooldowns[slot][index] = 0;
            }
         }
      }

      // Decay shared by spin and knockback: 50 * delta >> 4, e.g. 62 for delta 20.
      int decay = 50 * delta >> 4;
      // Both push components drain toward zero by delta / 2 per frame, without crossing it.
      if (holdPushX[slot] < 0) {
         holdPushX[slot] += delta / 2;
         if (holdPushX[slot] > 0) {
            holdPushX[slot] = 0;
         }
      }

      if (holdPushX[slot] > 0) {
         holdPushX[slot] -= delta / 2;
         if (holdPushX[slot] < 0) {
            holdPushX[slot] = 0;
         }
      }

      if (holdPushY[slot] < 0) {
         holdPushY[slot] += delta / 2;
         if (holdPushY[slot] > 0) {
            holdPushY[slot] = 0;
         }
      }

      if (holdPushY[slot] > 0) {
         holdPushY[slot] -= delta / 2;
         if (holdPushY[slot] < 0) {
            holdPushY[slot] = 0;
         }
      }

      // A running roll advances by delta * rollSpeed.
      if (rollTimer[slot] > 0) {
         rollTimer[slot] += delta * rollSpeed[slot];
      } else if ((angle[slot] < -8192 && angle[slot] >= -18944 || angle[slot] > 8192 && angle[slot] <= 18944)
            && (health[slot] > 0 || slot != 1 || !spinTakedown)) {
         // steered too far for too long: the car starts bouncing
         tipTimer[slot] += delta;
         // A wrecked rival pays 4000 the first time it tips, and 2000 on every later frame it
         // spends tipping.
         if (slot == 1 && health[1] == 0 && !spinTakedown) {
            if (!bonusGiven[6]) {
               bonusGiven[6] = true;
               addPoints(4000, 16, false);
            } else {
               addPoints(2000, 16, false);
            }
         }

         // After 300 ms of tipping, a roll starts with a 600 jump and two debris bursts 1280 units
         // to either side.
         if (tipTimer[slot] >= 300) {
            tipTimer[slot] = 0;
            rollTimer[slot] = 1;
            // tipTimer is reset to 0, then set to 1 for a positive angle; this records the roll
            // direction for drawCar.
            if (angle[slot] > 8192 && angle[slot] <= 18944) {
               tipTimer[slot] = 1;
            }

            verticalSpeed[slot] = 600;
            jumpStrength[slot] = 600;
            rollSpeed[slot] = Math.abs(nextRandom() % 6) + 4;
            spawnDebris(posX[slot] - 1280, posY[slot]);
            spawnDebris(posX[slot] + 1280, posY[slot]);
         }
      } else {
         tipTimer[slot] = 0;
      }

      // Jump: altitude moves by verticalSpeed * delta >> 2. Launches of exactly 1200 fall with
      // gravity 9, all others with 10.
      if (verticalSpeed[slot] != 0 || altitude[slot] != 0) {
         altitude[slot] += verticalSpeed[slot] * delta >> 2;
         if (jumpStrength[slot] == 1200) {
            verticalSpeed[slot] -= 9 * delta >> 2;
         } else {
            verticalSpeed[slot] -= 10 * delta >> 2;
         }

         // Landing: a rolling car bounces again at 600. Otherwise a launch of 400 or more bounces
         // at a third of it (for 1200) or two thirds. For example, a 1200 launch bounces at 400,
         // then at 266, then stops.
         if (altitude[slot] <= 0) {
            altitude[slot] = 0;
            verticalSpeed[slot] = 0;
            if (rollTimer[slot] != 0) {
               verticalSpeed[slot] = 600;
               jumpStrength[slot] = 600;
               rollSpeed[slot] = Math.abs(nextRandom() % 6) + 4;
               spawnDebris(posX[slot] - 1280, posY[slot]);
               spawnDebris(posX[slot] + 1280, posY[slot]);
            } else {
               spawnDebris(posX[slot] - 640, posY[slot]);
               spawnDebris(posX[slot] + 640, posY[slot]);
               if (jumpStrength[slot] >= 400) {
                  if (jumpStrength[slot] == 1200) {
                     verticalSpeed[slot] = jumpStrength[slot] / 3;
                  } else {
                     verticalSpeed[slot] = jumpStrength[slot] * 2 / 3;
                  }

                  jumpStrength[slot] = verticalSpeed[slot];
               } else {
                  jumpStrength[slot] = 0;
               }
            }
         }
      }

      // Crash timeouts run only during play.
      if (endTimer == -1) {
         if (crashState[slot] == 1 || crashState[slot] == 3) {
            crashTimer[slot] += delta;
            // Player cars respawn after 1500 ms or when pushed past the bottom edge; AI cars
            // already after 800 ms. timedOut decides whether respawnSlot shows the explosion.
            if (crashTimer[slot] >= 1500 || posY[slot] >= basePos + 14800 || crashTimer[slot] >= 800 && slot > 1) {
               boolean timedOut = (crashState[slot] == 1 || crashState[slot] == 3) && crashTimer[slot] >= 1500;
               if (slot < 2) {
                  respawnSlot(slot, timedOut);
               } else {
                  // An AI car explodes, and its object becomes kind 44, which drawing and hit
                  // tests skip. The slot is freed, and updateObjects drops the object once it
                  // passes the bottom.
                  resetPosition(posX[slot], posY[slot], 0, slot);
                  entityKind[activeIndices[slot - 2]] = 44;
                  activeIndices[slot - 2] = -1;
               }
            }
         }

         // A returning car becomes a normal car once it is 4864 units inside the bottom edge.
         if (crashState[slot] == 2 && !offscreen[slot]) {
            crashTimer[slot] += delta;
            if (posY[slot] <= basePos + 14800 - 4864) {
               crashState[slot] = 0;
               crashTimer[slot] = 0;
            }
         }
      }

      damageTimer[slot] -= delta;
      if (damageTimer[slot] < 0) {
         damageTimer[slot] = 0;
      }

      // The car keeps skidding while it is slowed.
      slowTimer[slot] -= delta;
      if (slowTimer[slot] < 0) {
         slowTimer[slot] = 0;
      } else {
         startSkid(slot, true, true);
      }

      if (spinRate[slot] != 0) {
         // Fast spins (over 1000) leave marks, and a spinning rival that is still in control earns
         // delta / 5 points.
         if (Math.abs(spinRate[slot]) > 1000) {
            if (slot == 1 && crashState[1] == 0 && inControl[1]) {
               addPoints(delta / 5, 1, false);
            }

            startSkid(slot, true, true);
         }

         // Spin decays toward zero, four times slower when out of control. Reaching zero inside
         // ±45 degrees gives control back.
         if (spinRate[slot] > 0) {
            if (inControl[slot]) {
               spinRate[slot] -= decay;
            } else {
               spinRate[slot] -= decay >> 2;
            }

            if (spinRate[slot] < 0) {
               spinRate[slot] = 0;
               if (angle[slot] >= -8192 && angle[slot] <= 8192) {
                  inControl[slot] = true;
               }
            }
         } else {
            if (inControl[slot]) {
               spinRate[slot] += decay;
            } else {
               spinRate[slot] += decay >> 2;
            }

            if (spinRate[slot] > 0) {
               spinRate[slot] = 0;
               if (angle[slot] >= -8192 && angle[slot] <= 8192) {
                  inControl[slot] = true;
               }
            }
         }
      }

      // Knockback decays toward zero by the same amount per frame.
      if (knockVelX[slot] != 0) {
         if (knockVelX[slot] > 0) {
            knockVelX[slot] -= decay;
            if (knockVelX[slot] < 0) {
               knockVelX[slot] = 0;
            }
         } else {
            knockVelX[slot] += decay;
            if (knockVelX[slot] > 0) {
               knockVelX[slot] = 0;
            }
         }
      }

      if (knockVelY[slot] != 0) {
         if (knockVelY[slot] > 0) {
            knockVelY[slot] -= decay;
            if (knockVelY[slot] < 0) {
               knockVelY[slot] = 0;
            }
         } else {
            knockVelY[slot] += decay;
            if (knockVelY[slot] > 0) {
               knockVelY[slot] = 0;
            }
         }
      }

   }

    /**
     * Mode clock in ms. It counts down from 60000 in modes 0, 1 and 3, and up from 0 in modes 2
     * and 4.
     */
    private static int modeTimer;
    /**
     * Horizontal camera centre in world units; syncScroll copies smoothCameraX into it.
     */
    public static int cameraX;
    /**
     * Per-level scale for the rival and AI cars: their impact caps and sideways drift are
     * multiplied by gearLevel / difficultyDen.
     */
    private static int gearLevel = 1;
    private static int difficultyDen = 1;
    /**
     * Intro text per game mode, shown by resetLevel.
     */
    public static final short[] modeMessageIds = {105, 106, 107, 109, 108};
    /**
     * Scroll-force factor: force = scrollRamp * accelFactor * dt / massScale.
     */
    private static int accelFactor = 25;
    /**
     * AI slots whose object is kind 27. These neither drive nor follow the scroll.
     */
    private static boolean[] parked = new boolean[7];
    /**
     * Contact point and impact velocity of the last hit per slot. update zeroes the player entries
     * each frame, and applyImpactDamage derives damage from them.
     */
    private static int[] impactX = new int[7];
    private static int[] impactY = new int[7];
    private static int[] impactVelX = new int[7];
    private static int[] impactVelY = new int[7];
    /**
     * After a hit the car's own driving pauses for 200 ms, so the knockback can play out.
     */
    private static int[] hitCooldown = new int[7];
    /**
     * Per slot: frames in a row spent blocked while moving in each direction ([0]..[3]), and
     * frames without any movement ([4]). They are used at the end of stepCar.
     */
    private static int[][] stuckCounters = new int[7][5];
    /**
     * True when this frame's car hit happened during a bonus charge; a resulting takedown is worth
     * more points.
     */
    private static boolean boostHit;
    // Per-entity X velocity delta
    private static int[] moveX = new int[7];
    // Per-entity Y velocity delta
    private static int[] moveY = new int[7];
    /**
     * Current game mode 0..4. It chooses the rules in updateMode, the targeting and the scoring.
     */
    public static int gameMode;
    /**
     * World units the view moved this frame. Positions, the trail and some particles are shifted
     * by it.
     */
    private static int scrollStep;
    /**
     * True when the rival was hit by a car this frame; only then does damage to it pay points.
     */
    private static boolean opponentHit;
    /**
     * Number of entities in use.
     */
    private static int entityCount;
    public static Image sheet;
    /**
     * Side walls of the track in world units; centerX lies halfway between them.
     */
    private static int minX;
    private static int maxX;
    private static int centerX;

    // Moves one car for a frame, then resolves hits with other cars and with the side walls.
    private static final void stepCar(int dt, int slot) {
        // The angle is restored from this copy when the move is blocked, so a car cannot rotate
        // into a wall or another car.
        int savedAngle = angle[slot];
        sideways[slot] = false;
        moveX[slot] = 0;
        moveY[slot] = 0;
        // other is the car this one collides with. It starts as the other player slot and is
        // replaced by the car actually hit.
        int other = 0;
        if (slot == 0) {
            other = 1;
        }
        prepareCar(dt, slot);
        if (slot == 1) {
            updatePlayer(dt);
        } else if (slot == 0) {
            // The boost kick is consumed here, before updateSpeed runs.
            if (boostPending) {
                boostPending = false;
                knockVelY[slot] -= 2500;
            }
            updateSpeed(dt);
        } else {
            updateSteering(slot, dt);
        }
        // Knockback step is knockVel * dt >> 6; e.g. 2000 over 20 ms gives 625.
        int stepX = knockVelX[slot] * dt >> 6;
        int stepY = knockVelY[slot] * dt >> 6;
        int turbo = 0;
        // Turbo while the gauge is draining or item 2 is active. Exhaust is emitted from corners 2
        // and 3, which layoutSprite places in spriteCorners 4..7.
        if (slot == 0 && boostTarget < boostGauge || slot == 0 && cooldowns[0][2] > 0) {
            turbo = 1;
            layoutSprite(posX[0], posY[0], angle[0], lookupByAngle(GameData.carFrames, angle[0] >> 8), false);
            spawnParticle((byte) 6, spriteCorners[4], spriteCorners[5], nextRandom() % 4096, -(nextRandom() & 0xfff), 0);
            spawnParticle((byte) 6, spriteCorners[6], spriteCorners[7], nextRandom() % 4096, -(nextRandom() & 0xfff), 0);
        }
        if (hitCooldown[slot] == 0 && (slot <= 1 || !parked[slot])) {
            int nextStepY;
            // Driving step is speedY * dt >> 4, or 3/2 of that with turbo; e.g. 500 over 20 ms
            // gives 625, or 937 with turbo. holdPushY adds on top.
            if (turbo != 0) {
                nextStepY = stepY + (speedY[slot] * dt * 3 >> 5);
            } else {
                nextStepY = stepY + (speedY[slot] * dt >> 4);
            }
            stepY = nextStepY + (holdPushY[slot] * dt >> 4);
        }
        // Spin turns the car except during a roll. In control, the angle is clamped to ±8192; out
        // of control, it wraps at ±32768.
        if (rollTimer[slot] == 0) {
            int turn = spinRate[slot] * dt >> 5;
            angle[slot] += turn;
            if (inControl[slot]) {
                if (angle[slot] < -8192) {
                    angle[slot] = -8192;
                }
                if (angle[slot] > 8192) {
                    angle[slot] = 8192;
                }
            } else {
                if (slot == 1 && crashState[1] == 0) {
                    // The rival earns 6 points per 256 angle units spun while it is not wrecked.
                    addPoints(Math.abs(turn >> 8) * 6, 2, false);
                }
                // keep the angle within one full turn
                if (angle[slot] < -32768) {
                    angle[slot] += 65536;
                }
                if (angle[slot] > 32768) {
                    angle[slot] -= 65536;
                }
            }
        }
        // Sideways drift is the sine of the heading times the scroll force; at full ramp and dt 30
        // the force is -(3000 * 25 * 30) / 3000 = -750. The player drifts by -(sine * force) >> 5,
        // or 3/2 of that with turbo. The others are scaled by gearLevel / difficultyDen, and a
        // swerving rival by half of that.
        byte sine = sineTable[angle[slot] >> 8 & 0xff];
        int force = -(scrollRamp * accelFactor * dt) / massScale;
        if (Math.abs(angle[slot]) <= 8192 && hitCooldown[slot] == 0 && (slot <= 1 || !parked[slot])) {
            int nextStepX;
            if (slot == 0) {
                if (turbo != 0) {
                    nextStepX = stepX + (-(sine * force * 3) >> 6);
                } else {
                    nextStepX = stepX + (-(sine * force) >> 5);
                }
            } else if (slot == 1 && swerveCount > 0) {
                nextStepX = stepX + (-(sine * force) >> 5) * gearLevel / difficultyDen / 2;
                startSkid(1, true, true);
            } else {
                nextStepX = stepX + (-(sine * force) >> 5) * gearLevel / difficultyDen;
            }
            stepX = nextStepX + (holdPushX[slot] * dt >> 4);
        }
        // The hit cooldown ticks down here, before the collision code below may set it to 200
        // again.
        hitCooldown[slot] -= dt;
        if (hitCooldown[slot] < 0) {
            hitCooldown[slot] = 0;
        }
        stunTimer[slot] -= dt;
        if (stunTimer[slot] < 0) {
            stunTimer[slot] = 0;
        }
        // The collision shape is the car or traffic frame for the heading's sector.
        int shape;
        if (slot < 2) {
            shape = lookupByAngle(GameData.carFrames, angle[slot] >> 8);
        } else {
            shape = lookupByAngle(GameData.trafficFrames, angle[slot] >> 8);
        }
        int collided = 0;
        int hitLeft = 0;
        int hitRight = 0;
        int hitIndex = -1;
        // The step is scaled by 12/30 before use; e.g. 625 becomes 250.
        int dx = stepX * 12 / 30;
        int dy = stepY * 12 / 30;
        // The player stops at the lower limit basePos + 9936 unless it is sliding, charging, or
        // past the close-call threshold. The rival is limited the same way, apart from the charge.
        if (slot == 0 && posY[0] + dy > basePos + 9936 && crashState[0] == 0 && !sideways[0] && !bonusActive && closeCall < 99999999) {
            dy = basePos + 9936 - posY[0];
            speedY[0] = 0;
            holdPushY[0] = 0;
        }
        if (slot == 1 && posY[1] + dy > basePos + 9936 && crashState[1] == 0 && !sideways[1] && closeCall < 99999999) {
            dy = basePos + 9936 - posY[1];
        }
        // During play, neither player may pass the top edge basePos - 14498.
        if (endTimer == -1) {
            if (slot == 1 && posY[1] + dy < basePos - 14498) {
                dy = basePos - 14498 - posY[1];
            }
            if (slot == 0 && posY[0] + dy < basePos - 14498) {
                dy = basePos - 14498 - posY[0];
                speedY[0] = 0;
                holdPushY[0] = 0;
            }
        }
        // Finds the first other live car that the moved shape would overlap. Player slots are
        // always tested, AI slots only when occupied.
        for (int target = 0; target < 7; target++) {
            if (target != slot && (target <= 1 || activeIndices[target - 2] != -1)) {
                int otherShape;
                if (target < 2) {
                    otherShape = lookupByAngle(GameData.carFrames, angle[target] >> 8);
                } else {
                    otherShape = lookupByAngle(GameData.trafficFrames, angle[target] >> 8);
                }
                int sameLevel = 0;
                int heightDiff;
                // Cars collide only when their altitudes differ by at most 28672, and never while
                // either one waits off screen.
                if ((heightDiff = altitude[slot] - altitude[target]) >= 0 && heightDiff <= 28672 || heightDiff <= 0 && heightDiff >= -28672) {
                    sameLevel = 1;
                }
                if (offscreen[slot] || offscreen[target]) {
                    sameLevel = 0;
                }
                // With testOnly false, hitTestRotated fills spriteCorners: [2] and [3] with the
                // contact point, [4] and [5] with this car's velocity.
                if (sameLevel != 0 && hitTestRotated(posX[slot], posY[slot], dx, dy, angle[slot] >> 8, 0, shape, posX[target], posY[target], 0, 0,
                        angle[target] >> 8, 0, otherShape, false)) {
                    hitIndex = target;
                    other = target;
                    break;
                }
            }
        }
        if (hitIndex != -1) {
            // unitHitCar means an AI car ran into a player; carHitUnit means a player ran into an
            // AI car.
            int unitHitCar = 0;
            if (slot > 1 && other < 2) {
                unitHitCar = 1;
            }
            int carHitUnit = 0;
            if (slot < 2 && other > 1) {
                carHitUnit = 1;
            }
            // Mode 3 scores AI takedowns: 2000 for the player's, -1000 when the rival gets one.
            if (gameMode == 3 && (unitHitCar != 0 || carHitUnit != 0) && endTimer == -1) {
                if (unitHitCar != 0 && crashState[slot] == 0) {
                    takedowns[other]++;
                    if (other == 0) {
                        addPoints(2000, -1, true);
                    } else {
                        addPoints(-1000, -1, true);
                    }
                }
                if (carHitUnit != 0 && crashState[other] == 0) {
                    takedowns[slot]++;
                    if (slot == 0) {
                        addPoints(2000, -1, true);
                    } else {
                        addPoints(-1000, -1, true);
                    }
                }
            }
            int hitSlot = other;
            if (dx != 0 || dy != 0) {
                // The hit car receives the impact: the contact point, shifted by this frame's
                // scroll, and a velocity of spriteCorners[4] * 50 / dt.
                impactX[other] = spriteCorners[2];
                impactY[other] = spriteCorners[3] + scrollStep;
                impactVelX[other] = spriteCorners[4] * 50 / dt;
                impactVelY[other] = spriteCorners[5] * 50 / dt;
                // An AI car that runs into a player is thrown aside at 2300..2799 with a spin,
                // loses control and is wrecked.
                if (unitHitCar != 0) {
                    knockVelY[slot] = -impactVelY[other];
                    int jitter = Math.abs(nextRandom() % 500);
                    int spinJitter = nextRandom() % 2200;
                    if (posX[slot] < posX[other]) {
                        knockVelX[slot] = -2300 - jitter;
                    } else {
                        knockVelX[slot] = 2300 + jitter;
                    }
                    spinRate[slot] = (knockVelX[slot] + spinJitter) * 3 >> 1;
                    inControl[slot] = false;
                    impactVelY[other] = impactVelY[other] / 2;
                    if (crashState[slot] == 0) {
                        crashState[slot] = 1;
                        health[slot] = 0;
                        crashTimer[slot] = 0;
                    }
                }
                // Impact cap is 4000 * gearLevel / difficultyDen for other cars. For the player it
                // is 4000, 6000 in turbo and 15000 with the bonus charge. A component beyond the
                // cap is replaced by ±100.
                int maxImpact = 4000 * gearLevel / difficultyDen;
                if (slot == 0) {
                    maxImpact = 4000;
                    if (bonusActive) {
                        maxImpact = 15000;
                        boostHit = true;
                    } else if (turbo != 0) {
                        maxImpact = 6000;
                    }
                }
                if (impactVelX[other] > maxImpact) {
                    impactVelX[other] = 100;
                }
                if (impactVelX[other] < -maxImpact) {
                    impactVelX[other] = -100;
                }
                if (impactVelY[other] > maxImpact) {
                    impactVelY[other] = 100;
                }
                if (impactVelY[other] < -maxImpact) {
                    impactVelY[other] = -100;
                }
                // The hit car's own driving pauses for 200 ms, and an AI car hit by a player is
                // wrecked.
                hitCooldown[other] = 200;
                if (carHitUnit != 0 && crashState[other] == 0) {
                    crashState[other] = 1;
                    health[other] = 0;
                    crashTimer[other] = 0;
                }
                spinRate[other] = 0;
                // An upright hit car spins by 4/5 of the sideways impact, signed by whether the
                // contact lies above or below its centre.
                if (Math.abs(angle[other]) <= 8192) {
                    int direction = 1;
                    int contactY = impactY[other] - scrollStep;
                    if (posY[other] - contactY < 0) {
                        direction = -1;
                    }
                    spinRate[other] += impactVelX[other] * direction * 4 / 5;
                    // A contact at least 1824 units from the centre along Y counts as off centre.
                    // Strong off-centre hits (over 2500) knock the car out of control, with the
                    // spin scaled by 2/3 below 2650 or by 3/2 above 2800.
                    int below = posY[hitSlot] - contactY >= 1824 ? 1 : 0;
                    int above = contactY - posY[hitSlot] >= 1824 ? 1 : 0;
                    int offCenter;
                    if ((offCenter = below == 0 && above == 0 ? 0 : 1) != 0) {
                        int impact;
                        if ((impact = Math.abs(impactVelX[other])) > 2500) {
                            inControl[other] = false;
                            int mul = 1;
                            int div = 1;
                            if (impact < 2650) {
                                mul = 2;
                                div = 3;
                            } else if (impact > 2800) {
                                mul = 3;
                                div = 2;
                            }
                            spinRate[other] *= mul;
                            spinRate[other] /= div;
                        } else if (impact > 1800 && other == 1) {
                            if (below != 0) {
                                swerveTimer = 14000;
                                swerveCount = 1;
                                if (posX[0] > posX[1]) {
                                    swerveDirection = 1;
                                } else {
                                    swerveDirection = 0;
                                }
                            } else if (above != 0) {
                                swerveTimer = 650 + Math.abs(nextRandom() % 81);
                                swerveCount = Math.abs(nextRandom() % 2) + 3;
                                if (posX[0] > posX[1]) {
                                    swerveDirection = 0;
                                } else {
                                    swerveDirection = 1;
                                }
                            }
                        }
                    }
                }
                // The hitting car bounces back at 5/6 of the impact, unless it already took an
                // impact this frame or was thrown aside above.
                if (unitHitCar == 0 && impactVelX[slot] == 0 && impactVelY[slot] == 0) {
                    knockVelX[slot] = -(impactVelX[other] * 5) / 6;
                    knockVelY[slot] = -(impactVelY[other] * 5) / 6;
                }
                if (other == 1) {
                    opponentHit = true;
                }
                // A sliding car carries the hit car along with it, by a further 12/30 of its step.
                if (sideways[slot]) {
                    int carriedStep = dy * 12 / 30;
                    posY[slot] += carriedStep;
                    moveY[slot] = carriedStep;
                    posY[hitSlot] += carriedStep;
                    moveY[hitSlot] = carriedStep;
                }
                if (other == 1) {
                    knockVelX[other] = impactVelX[other];
                    knockVelY[other] = impactVelY[other];
                } else {
                    knockVelX[other] = impactVelX[other];
                    knockVelY[other] = impactVelY[other];
                }
                // Item 4 doubles the knockback dealt.
                if (slot < 2 && cooldowns[slot][4] > 0) {
                    knockVelX[other] *= 2;
                    knockVelY[other] *= 2;
                }
                // Landing on a car from a jump of 600 or more, while either car is low, wrecks it.
                // A player car is respawned, with takedown points when it is the rival: 6000 the
                // first time the player does this without rolling, 2000 otherwise. An AI car
                // explodes and is removed.
                if ((altitude[slot] < 28672 || altitude[hitSlot] < 28672) && jumpStrength[slot] >= 600) {
                    if (hitSlot < 2) {
                        if (hitSlot == 1 && slot == 0 && rollTimer[0] == 0 && crashState[1] == 0 && !bonusGiven[1]) {
                            resetUnit(hitSlot);
                            respawnSlot(hitSlot, true);
                            addPoints(6000, 11, false);
                            bonusGiven[1] = true;
                        } else if (hitSlot != 0 || rollTimer[slot] == 0) {
                            resetUnit(hitSlot);
                            respawnSlot(hitSlot, true);
                            if (hitSlot == 1) {
                                if (rollTimer[0] == 0 && slot == 0) {
                                    addPoints(2000, 11, false);
                                } else {
                                    addPoints(2000, 7, false);
                                }
                            }
                        }
                    } else {
                        resetPosition(posX[hitSlot], posY[hitSlot], 0, hitSlot);
                        entityKind[activeIndices[hitSlot - 2]] = 44;
                        activeIndices[hitSlot - 2] = -1;
                    }
                }
            }
            // Any hit between the two players ends the bonus charge.
            if (slot < 2 && other < 2) {
                bonusActive = false;
            }
            collided = 1;
            int impactSum;
            // Hard hits (summed components over 1500) throw sparks, and every hit throws debris,
            // midway between the two cars.
            if ((impactSum = Math.abs(impactVelX[other]) + Math.abs(impactVelY[other])) > 1500) {
                spawnSparks(posX[slot] + posX[hitSlot] >> 1, (posY[slot] + posY[hitSlot] >> 1) - 1216, impactVelX[other], impactVelY[other], other);
            }
            spawnDebris(posX[slot] + posX[hitSlot] >> 1, (posY[slot] + posY[hitSlot] >> 1) - 1216);
            angle[slot] = savedAngle;
        } else {
            // No car was hit, so the walls at minX and maxX are checked, the left one first.
            int wall = -1;
            if (!offscreen[slot] && hasNearbyPoint(posX[slot], posY[slot], dx, dy, angle[slot] >> 8, 0, shape, minX, 0)) {
                wall = 0;
                hitLeft = 1;
            } else if (!offscreen[slot] && hasNearbyPoint(posX[slot], posY[slot], dx, dy, angle[slot] >> 8, 0, shape, maxX, 1)) {
                wall = 1;
                hitRight = 1;
            }
            if (wall >= 0) {
                if (slot == 1) {
                    swerveCount = 0;
                }
                collided = 1;
                if (wall == 0) {
                    spawnDebris(minX, posY[slot] - 2432);
                } else {
                    spawnDebris(maxX, posY[slot] - 2432);
                }
                angle[slot] = savedAngle;
                // For a wall hit with no impact recorded yet this frame, the rebound is -(dx * 8 /
                // 5 * 50) / dt; e.g. dx 200 at dt 30 gives -533. It is capped like car hits, but
                // at 6000, or 9000 for the player in turbo.
                if (impactVelX[slot] == 0 && impactVelY[slot] == 0) {
                    if (wall == 0) {
                        impactX[slot] = minX;
                    } else {
                        impactX[slot] = maxX;
                    }
                    impactY[slot] = posY[slot] - (Renderer.getSpriteSize(shape, 1) << 7) + scrollStep;
                    impactVelX[slot] = -(dx * 8 / 5 * 50) / dt;
                    impactVelY[slot] = 0;
                    int maxImpact = 6000 * gearLevel / difficultyDen;
                    if (slot == 0) {
                        maxImpact = 6000;
                        if (turbo != 0) {
                            maxImpact = 9000;
                        }
                    }
                    if (impactVelX[slot] > maxImpact) {
                        impactVelX[slot] = 100;
                    }
                    if (impactVelX[slot] < -maxImpact) {
                        impactVelX[slot] = -100;
                    }
                    hitCooldown[slot] = 200;
                    spinRate[slot] = 0;
                    if (Math.abs(angle[slot]) <= 8192) {
                        // Half the rebound becomes spin (upright cars only) and half becomes
                        // sideways knockback.
                        spinRate[slot] = impactVelX[slot] >> 1;
                    }
                    knockVelX[slot] = impactVelX[slot] >> 1;
                    // A rival wall hit above 4000 wrecks the rival for a one-time 4000 bonus,
                    // outside mode 4.
                    if (slot == 1 && crashState[1] == 0 && Math.abs(impactVelX[slot]) > 4000 && !bonusGiven[0] && gameMode != 4) {
                        bonusGiven[0] = true;
                        resetUnit(slot);
                        respawnSlot(slot, true);
                        addPoints(4000, 10, false);
                    }
                }
                // In mode 4, touching a wall eliminates a player car. A rival loss counts as a
                // player takedown worth 1000 points; a player loss counts for the rival.
                if (gameMode == 4 && slot < 2) {
                    resetUnit(slot);
                    respawnSlot(slot, true);
                    if (slot == 1) {
                        addPoints(0, 20, true);
                        takedowns[0]++;
                        addPoints(1000, -1, false);
                    } else if (slot == 0) {
                        takedowns[1]++;
                    }
                }
            } else {
                // Free path: the move is applied and recorded in moveX and moveY, which the
                // targeting uses.
                posX[slot] += dx;
                posY[slot] += dy;
                moveX[slot] = dx;
                moveY[slot] = dy;
            }
        }
        // count frames spent blocked in each direction and push the car free when stuck
        if (collided != 0) {
            // The horizontal counters grow while the car moves toward a side or presses into a
            // blocked wall there, and reset otherwise. The vertical counters follow the sign of
            // dy.
            if (dx <= 0 && hitRight == 0) {
                stuckCounters[slot][1] = 0;
            } else {
                stuckCounters[slot][1]++;
            }
            if (dx >= 0 && hitLeft == 0) {
                stuckCounters[slot][0] = 0;
            } else {
                stuckCounters[slot][0]++;
            }
            if (dy > 0) {
                stuckCounters[slot][3]++;
            } else {
                stuckCounters[slot][3] = 0;
            }
            if (dy < 0) {
                stuckCounters[slot][2]++;
            } else {
                stuckCounters[slot][2] = 0;
            }
            if (moveX[slot] == 0 && moveY[slot] == 0) {
                stuckCounters[slot][4]++;
            } else {
                stuckCounters[slot][4] = 0;
            }
            // Twenty blocked frames without any movement respawn a player car.
            if (stuckCounters[slot][4] >= 20 && slot < 2) {
                fillArray(stuckCounters[slot], 0);
                resetUnit(slot);
                respawnSlot(slot, true);
            }
            // Five blocked frames in one direction push the car away with 2000 knockback and set a
            // 1 ms cooldown.
            for (int dir = 0; dir < 4; dir++) {
                if (stuckCounters[slot][dir] >= 5) {
                    switch (dir) {
                        case 0:
                            knockVelX[slot] = 2000;
                            break;
                        case 1:
                            knockVelX[slot] = -2000;
                            break;
                        case 2:
                            knockVelY[slot] = 2000;
                            break;
                        case 3:
                            knockVelY[slot] = -2000;
                            break;
                        default:
                            break;
                    }
                    stuckCounters[slot][dir] = 0;
                    hitCooldown[slot] = 1;
                }
            }
        } else {
            stuckCounters[slot][4] = 0;
        }
    }

    // Advances the timer of the current game mode and starts the end sequence when the mode is over.
    private static final void updateMode(int dt) {
        switch (gameMode) {
            // Mode 0: cars inside the centre circle score. The player alone gains dt points, the
            // rival alone takes dt / 2 away, and both or neither change nothing.
            case 0:
                {
                    modeTimer -= dt;
                    int opponentNear = 0;
                    int playerNear = 0;
                    for (int car = 0; car < 2; car++) {
                        if (isNearCenter(posX[car], posY[car]) && crashState[car] == 0) {
                            if (car == 0) {
                                playerNear = 1;
                            } else {
                                opponentNear = 1;
                            }
                        }
                    }
                    if (endTimer == -1) {
                        if (playerNear != 0 && opponentNear == 0) {
                            addPoints(dt, -1, true);
                        }
                        if (playerNear == 0 && opponentNear != 0) {
                            addPoints(-(dt >> 1), -1, true);
                        }
                    }
                    if (modeTimer <= 0) {
                        modeTimer = 0;
                        if (endTimer == -1) {
                            endTimer = 0;
                            // updateProgress runs exactly once, when endTimer first leaves -1.
                            updateProgress();
                        }
                    }
                    break;
                }
            case 1:
                modeTimer -= dt;
                if (modeTimer <= 0) {
                    modeTimer = 0;
                    if (endTimer == -1) {
                        endTimer = 0;
                        updateProgress();
                    }
                }
                break;
            // Mode 2 counts time up as score until the player has been taken down once.
            case 2:
                if (endTimer == -1) {
                    modeTimer += dt;
                    addPoints(dt, -1, true);
                }
                if (takedowns[1] >= 1 && endTimer == -1) {
                    endTimer = 0;
                    updateProgress();
                }
                break;
            // Mode 3 is a countdown only; its scoring comes from takedowns in stepCar.
            case 3:
                modeTimer -= dt;
                if (modeTimer <= 0) {
                    modeTimer = 0;
                    if (endTimer == -1) {
                        endTimer = 0;
                        updateProgress();
                    }
                }
                break;
            // Mode 4 counts time up as score until ten rival takedowns.
            case 4:
                if (endTimer == -1) {
                    modeTimer += dt;
                    addPoints(dt, -1, true);
                }
                if (takedowns[0] >= 10 && endTimer == -1) {
                    endTimer = 0;
                    updateProgress();
                }
                break;
            default:
                break;
        }
        // After the end, endTimer keeps counting to pace the results screen.
        if (endTimer >= 0) {
            endTimer += dt;
        }
    }

    // True when the point lies within the circle around the center (radius 9216).
    private static boolean isNearCenter(int x, int y) {
        // The circle is centred on (centerX, basePos); e.g. a point 9000 to the side gives
        // 81000000, which is inside.
        int dx = x - centerX;
        int dy = y - basePos;
        if (dx * dx + dy * dy < 84934656) {
            return true;
        }
        return false;
    }

    // Looks for an object in reach; returns its x when returnX is set, else its index, or -1 if none.
    private static int findObject(int x, int y, int reach, int skip, int lift, boolean returnX) {
        // Only objects of tile kind 0 (X mode) or 2 (index mode) count. The reach box is ±3686
        // wide and spans from (10 + lift) * 256 * 12 / 30 above the object to reach * 2560 below
        // it; e.g. reach 14 and lift 0 give 1024 above and 35840 below. X mode ignores x and
        // returns the first object in the Y range.
        for (int index = 0; index < entityCount; index++) {
            if (index != skip && (returnX ? GameData.tileKinds[entityKind[index]] == 0 : GameData.tileKinds[entityKind[index]] == 2)) {
                int left = entityX[index] - 3686;
                int top = entityY[index] - (10 + lift << 8) * 12 / 30;
                int right = entityX[index] + 3686;
                int bottom = entityY[index] + reach * 2560;
                if (returnX) {
                    if (y >= top && y <= bottom) {
                        return entityX[index];
                    }
                } else if (x >= left && x <= right && y >= top && y <= bottom) {
                    return index;
                }
            }
        }
        return -1;
    }


    /**
     * Maximum number of spawned objects.
     */
    public static final int MAX_ENTITIES = 30;
    public static final int WORLD_SCALE = 256;   // Fixed-point scale factor for world units
    public static int trackWidth;
    private static int[] waypointOffsets;
    private static int[] spawnX;                 // Spawn table X
    private static int[] spawnDistance;          // Spawn table distance
    private static int[] spawnKind;              // Spawn table object kind
    private static int spawnScroll;              // Base Y scroll offset
    private static int lastSpawnRow;             // Last processed scroll row
    private static int spawnIndex;               // Next spawn table entry
    private static int cycleLength;              // Full map cycle length

    /**
     * Picks the next point the computer car (slot 1) drives to, depending on
     * the game mode, then shifts it sideways until a free spot with a clear
     * path is found.
     */
    private static void updateTarget(int elapsed) {
        // Passed on to aimAt, which falls back to it as the target Y.
        int prevTargetY = targetY;

        arrived = false;

        // The oldest trail sample is where the player was a few hundred ms ago, so the rival aims
        // at a lagging point.
        int boxX = trailX[trailX.length - 1];
        int boxY = trailY[trailY.length - 1];
        // In X mode findObject returns an object's X, not an index.
        int guardIdx = findObject(posX[1], posY[1], 14, -1, 0, true);

        if (gameMode == 0) {
            boolean playerOnRight = isNearCenter(boxX, boxY);
            boolean npcOnRight = isNearCenter(posX[1], posY[1]);

            // This equals basePos - 400, the Y of the patrol point.
            int edgeY = (basePos << 1) - 6800 + 6000 >> 1;

            // When the rival is higher up than the player, it goes straight for the player.
            if (altitude[1] > altitude[0] && crashState[0] == 0) {
                targetX = boxX;
                targetY = boxY;
                arrived = true;
            } else if (crashState[0] == 0
                    && (playerOnRight || npcOnRight)
                    && (playerOnRight || !npcOnRight)) {
                // The condition above reduces to the player's trail point lying inside the centre
                // circle; in that case the rival chases it.
                targetX = boxX;
                targetY = boxY;
                arrived = true;
            } else {
                // Otherwise the rival patrols the circle: the target wanders around (centerX,
                // basePos - 400) on sine waves.
                targetX = centerX;
                targetY = edgeY;

                int distX = 0;
                int distY = 0;

                // Distances are scaled by 30/12, and each axis' wander size is 20 / (distance >>
                // 12); e.g. 10240 becomes 25600, which >> 12 is 6, giving size 3. Within 4096 the
                // size reaches 20, and the wander then runs at full strength on that axis only.
                distX = Math.abs(boxX - targetX) * 30 / 12;
                distY = Math.abs(boxY - targetY) * 30 / 12;

                int mulX = distX >> 12;
                if (mulX <= 0) {
                    mulX = 1;
                }
                int moveX = 20 / mulX;
                int mulY = distY >> 12;
                if (mulY <= 0) {
                    mulY = 1;
                }
                int moveY = 20 / mulY;

                // tick / 8 walks the sine table, with the Y wave running 63 entries ahead of the X
                // wave.
                byte sigX = sineTable[(tick / 8) % 255];
                byte sigY = sineTable[((tick / 8) + 63) % 255];
                if (moveX >= 10) {
                    if (sigX < 0) {
                        sigX = -63;
                    } else {
                        sigX = 63;
                    }
                    moveY = 0;
                }
                if (moveY >= 10) {
                    if (sigY < 0) {
                        sigY = -63;
                    } else {
                        sigY = 63;
                    }
                    moveX = 0;
                }
                // Offset per axis is size * sine * 8 * 12 / 30.
                int moveSigX = moveX * ((sigX << 3) * 12 / 30);
                int moveSigY = moveY * ((sigY << 3) * 12 / 30);

                targetX += moveSigX;
                targetY += moveSigY;
            }
        } else if (gameMode == 1) {
            aimAt(boxX, boxY, elapsed, guardIdx, prevTargetY);
        } else if (gameMode == 3) {
            aimAt(boxX, boxY, elapsed, guardIdx, prevTargetY);
            // Mode 3 instead aims for the first AI car object of kind 8 or 42 that is already
            // inside the top edge.
            for (int k = 0; k < entityCount; k++) {
                // Head for the first special object still on screen
                if ((entityKind[k] == 8 || entityKind[k] == 42)
                        && entityY[k] > basePos - 14498) {
                    targetX = entityX[k];
                    targetY = entityY[k];
                    break;
                }
            }
        } else if (gameMode == 2) {
            targetX = boxX;
            targetY = boxY;
            arrived = true;
        } else if (gameMode == 4) {
            // Mode 4 chases the player's live position.
            aimAtWithSearch(posX[0], posY[0], elapsed, guardIdx, prevTargetY);
        }

        // x2 indexes searchOffsets; firstDes stays -2 until a valid spot has been seen.
        int x2 = 0;
        // Index of the first offset whose spot was free, -1 for the original spot
        int firstDes = -2;

        int original = targetX;
        // sign decides which side of the original target the alternating offsets try first,
        // depending on which side of the rival the player is.
        int moveLeft = posX[0] < posX[1] ? 1 : 0;
        int sign = 1;
        if (moveLeft != 0) {
            sign = -1;
        }

        int guardIdx2 = findObject(posX[1], posY[1], 14, -1, 0, false);

        do {
            int temp = targetX - posX[1];
            int distXSign = 1;
            if (temp < 0) {
                distXSign = -1;
            }

            int x = 0;
            int pathBlocked = 0;
            int outCount = posX[1];
            int temp2 = 0;
            // A spot is valid inside the walls with a 1280 margin, within the visible band, and
            // free of index-mode objects.
            if (targetX >= minX + (5 * WORLD_SCALE)
                    && targetX <= maxX - (5 * WORLD_SCALE)
                    && targetY >= basePos - 14498
                    && targetY <= basePos + 14800
                    && findObject(targetX, targetY, 14, -1, 0, false) <= -1) {
                if (firstDes == -2) {
                    // -1 records the original spot; otherwise the value is the offset index used
                    // for this pass.
                    firstDes = x2 - 1;
                }
            } else {
                x = 1;
            }

            if (x == 0) {
                // Walk sideways from the car to the target and look for obstacles
                while (true) {
                    // Steps of 3072 (one 12-pixel column) from the rival toward the target X at
                    // the target's Y. The object found at the rival's own position is ignored.
                    outCount += distXSign * 3072;
                    if (distXSign < 0) {
                        if (outCount <= targetX) {
                            temp2 = 1;
                        }
                    } else if (outCount >= targetX) {
                        temp2 = 1;
                    }
                    if (temp2 != 0) {
                        break;
                    }
                    if (targetX >= minX + (5 * WORLD_SCALE)
                            && targetX <= maxX - (5 * WORLD_SCALE)
                            && targetY >= basePos - 14498
                            && targetY <= basePos + 14800
                            && findObject(outCount, targetY, 14, guardIdx2, 0, false) <= -1) {
                        continue;
                    }
                    pathBlocked = 1;
                    temp2 = 1;
                }
            }

            // A valid spot with a clear path ends the search with that target.
            if (x == 0
                    && pathBlocked == 0) {
                return;
            }

            // Next candidate is the original plus searchOffsets[x2] columns of 3072; e.g. -2 with
            // sign 1 gives original - 6144.
            targetX = original
                    + (searchOffsets[x2] * 12 << 8) * sign;
            x2++;
        } while (x2 < searchOffsets.length);
        // With no clear path anywhere, the first valid spot is used if there was one, else the
        // original target.
        if (firstDes > -2) {
            if (firstDes > -1) {
                targetX = original + (searchOffsets[firstDes] * 12 << 8) * sign;
            } else {
                targetX = original;
            }
        } else {
            targetX = original;
        }
    }

    /**
     * Target choice for modes 1 and 3. guardIdx is the X from findObject's X mode, and maxSpeed is
     * the previous target Y; both are used only while the player is wrecked.
     */
    private static void aimAt(int boxX, int boxY, int elapsed, int guardIdx, int maxSpeed) {
        if (altitude[1] > altitude[0] && crashState[0] == 0) {
            targetX = boxX;
            targetY = boxY;
            arrived = true;
        } else if (crashState[0] != 0) {
            targetX = centerX;
            targetY = basePos;

            // -1 means no object was found. Otherwise the rival heads for that object's X at the
            // old target Y.
            if (guardIdx != -1) {
                targetX = guardIdx;
                targetY = maxSpeed;
            }

        } else {
            int dist = Math.abs(posX[1] - boxX) + Math.abs(posY[1] - boxY);
            int closingX = 0;
            int closingY = 0;

            // Closing speed is both cars' last moves projected on the direction to the player.
            // Positive per ms means the gap is shrinking, and the rival then charges.
            if (boxX > posX[1]) {
                closingX = moveX[1] + moveX[0];
            } else {
                closingX = -moveX[1] - moveX[0];
            }

            if (boxY > posY[1]) {
                closingY = moveY[1] + moveY[0];
            } else {
                closingY = -moveY[1] - moveY[0];
            }

            int closingIn = 0;
            // elapsed is at least 1 after the clamp in update, so this division is safe.
            if (((closingX + closingY) / elapsed) > 0) {
                closingIn = 1;
            }

            if (closingIn != 0) {
                targetX = boxX;
                targetY = boxY;
                arrived = true;
            } else {
                // Otherwise the rival picks the waypoint farthest from the player that it can
                // reach without the paths of its corners crossing the player's outline.
                int bestDist = 0;
                int bestX = 0;
                int bestY = 0;
                int ownFrame = lookupByAngle(GameData.carFrames, angle[0] >> 8);
                int npcFrame = lookupByAngle(GameData.carFrames, angle[1] >> 8);
                // With local set, spriteCorners holds the rival's corner offsets from its centre,
                // so they can be moved onto both the rival and the waypoint.
                layoutSprite(posX[1], posY[1], angle[1], npcFrame, true);

                int found = 0;
                int bestIdx = -1;
                for (int i = 0; i < waypointOffsets.length >> 1; i++) {
                    int pointX = centerX + waypointOffsets[i << 1];
                    int pointY = basePos + waypointOffsets[(i << 1) + 1];
                    int dx = (boxX - pointX) >> 8;
                    int dy = (boxY - pointY) >> 8;
                    int distSq = dx * dx + dy * dy;
                    // Only candidates farther away than the current best are checked, so the
                    // farthest clear one wins.
                    if (distSq > bestDist) {
                        int sector = angleToSector(angle[0] >> 8);

                        // Sprite scale (percent) and offset of the car frame
                        int scaleX = Renderer.getSpriteSize(ownFrame, 0);
                        int scaleY = Renderer.getSpriteSize(ownFrame, 1);
                        int offsetX = Renderer.getSpriteSize(ownFrame, 2);
                        int offsetY = Renderer.getSpriteSize(ownFrame, 3);

                        int base = sector * 8;
                        boolean hit = false;
                        // Each of the rival's four corner paths, from the rival to the waypoint,
                        // is tested against the four edges of the player's quad, in pixels.
                        for (int j = 0; j < 4; j++) {
                            for (int k = 0; k < 4; k++) {
                                int idx = k * 2 + base;
                                int over = 0;
                                // Edge 3 runs from corner 3 back to corner 0.
                                if (k == 3) {
                                    over -= 8;
                                }
                                hit = intersectsSegments(
                                        (cornerTable[idx] * scaleX) / 100 - offsetX + (boxX >> 8),
                                        (cornerTable[idx + 1] * scaleY) / 100 - offsetY + (boxY >> 8),
                                        (cornerTable[idx + 2 + over] * scaleX) / 100 - offsetX + (boxX >> 8),
                                        (cornerTable[idx + 3 + over] * scaleY) / 100 - offsetY + (boxY >> 8),
                                        (spriteCorners[j << 1] >> 8) + (posX[1] >> 8),
                                        (spriteCorners[(j << 1) + 1] >> 8) + (posY[1] >> 8),
                                        (spriteCorners[j << 1] >> 8) + (pointX >> 8),
                                        (spriteCorners[(j << 1) + 1] >> 8) + (pointY >> 8),
                                        false);
                                if (hit) {
                                    break;
                                }
                            }
                            if (hit) {
                                break;
                            }
                        }
                        if (!hit) {
                            bestDist = distSq;
                            bestX = pointX;
                            bestY = pointY;
                            found = 1;
                            bestIdx = i;
                        }
                    }
                }
                // With no clear waypoint, the rival charges the player.
                if (found != 0) {
                    targetX = bestX;
                    targetY = bestY;
                } else {
                    targetX = boxX;
                    targetY = boxY;
                    arrived = true;
                }
                // A chosen index of 5..7, with the player within a Manhattan distance of 12288,
                // moves the target a further 19456 in Y.
                if ((bestIdx == 5 || bestIdx == 6 || bestIdx == 7)
                        && dist < 12288) {
                    targetY += 19456;
                }
            }
        }
    }

    /**
     * Mode 4 variant of aimAt. It also counts the rival being farther from a wall than the player
     * as closing, and adds two candidates, 11520 above and below the centre, which it prefers when
     * clear.
     */
    private static void aimAtWithSearch(int boxX, int boxY, int elapsed, int guardIdx, int maxSpeed) {
        if (altitude[1] > altitude[0] && crashState[0] == 0) {
            targetX = boxX;
            targetY = boxY;
            arrived = true;
        } else if (crashState[0] != 0) {
            targetX = centerX;
            targetY = basePos;

            if (guardIdx != -1) {
                targetX = guardIdx;
                targetY = maxSpeed;
            }

        } else {
            int dist = Math.abs(posX[1] - boxX) + Math.abs(posY[1] - boxY);
            int closingX = 0;
            int closingY = 0;

            if (boxX > posX[1]) {
                closingX = moveX[1] + moveX[0];
            } else {
                closingX = -moveX[1] - moveX[0];
            }

            if (boxY > posY[1]) {
                closingY = moveY[1] + moveY[0];
            } else {
                closingY = -moveY[1] - moveY[0];
            }

            int closingIn = 0;
            int closing = (closingX + closingY) / elapsed;
            // Distance to the nearest side edge, for the target and for the car
            int leftTarget = boxX - minX;
            int leftCar = posX[1] - minX;
            int rightTarget = maxX - boxX;
            int rightCar = maxX - posX[1];
            int edgeTarget;
            if (leftTarget < rightTarget) {
                edgeTarget = leftTarget;
            } else {
                edgeTarget = rightTarget;
            }
            int edgeCar;
            if (leftCar < rightCar) {
                edgeCar = leftCar;
            } else {
                edgeCar = rightCar;
            }
            // The difference in wall distance, scaled by 30/12 and >> 8, is added to the closing
            // rate; e.g. rival 5120 and player 2560 from their nearest walls adds 25.
            if (closing + ((edgeCar - edgeTarget) * 30 / 12 >> 8) > 0) {
                closingIn = 1;
            }

            if (closingIn != 0) {
                targetX = boxX;
                targetY = boxY;
                arrived = true;
            } else {
                int bestDist = 0;
                int bestX = 0;
                int bestY = 0;
                // -666 marks that neither centre candidate was picked.
                int centerPickX = -666;
                int centerPickY = -666;
                int ownFrame = lookupByAngle(GameData.carFrames, angle[0] >> 8);
                int npcFrame = lookupByAngle(GameData.carFrames, angle[1] >> 8);
                layoutSprite(posX[1], posY[1], angle[1], npcFrame, true);

                int found = 0;
                int bestIdx = -1;
                // Candidates 0 and 1 sit 45 rows of 256 units (11520) either side of the centre in
                // Y; the rest are the four waypoints.
                for (int i = 0; i < (waypointOffsets.length >> 1) + 2; i++) {
                    int pointX;
                    int pointY;
                    if (i == 0) {
                        pointX = centerX;
                        pointY = basePos - (45 << 8);
                    } else if (i == 1) {
                        pointX = centerX;
                        pointY = basePos + (45 << 8);
                    } else {
                        pointX = centerX + waypointOffsets[i - 2 << 1];
                        pointY = basePos + waypointOffsets[(i - 2 << 1) + 1];
                    }

                    int dx = (boxX - pointX) >> 8;
                    int dy = (boxY - pointY) >> 8;
                    int distSq = dx * dx + dy * dy;
                    if (distSq > bestDist) {
                        int sector = angleToSector(angle[0] >> 8);

                        // Sprite scale (percent) and offset of the car frame
                        int scaleX = Renderer.getSpriteSize(ownFrame, 0);
                        int scaleY = Renderer.getSpriteSize(ownFrame, 1);
                        int offsetX = Renderer.getSpriteSize(ownFrame, 2);
                        int offsetY = Renderer.getSpriteSize(ownFrame, 3);

                        int base = sector * 8;
                        boolean hit = false;
                        for (int j = 0; j < 4; j++) {
                            for (int k = 0; k < 4; k++) {
                                int idx = k * 2 + base;
                                int over = 0;
                                if (k == 3) {
                                    over -= 8;
                                }
                                hit = intersectsSegments(
                                        (cornerTable[idx] * scaleX) / 100 - offsetX + (boxX >> 8),
                                        (cornerTable[idx + 1] * scaleY) / 100 - offsetY + (boxY >> 8),
                                        (cornerTable[idx + 2 + over] * scaleX) / 100 - offsetX + (boxX >> 8),
                                        (cornerTable[idx + 3 + over] * scaleY) / 100 - offsetY + (boxY >> 8),
                                        (spriteCorners[j << 1] >> 8) + (posX[1] >> 8),
                                        (spriteCorners[(j << 1) + 1] >> 8) + (posY[1] >> 8),
                                        (spriteCorners[j << 1] >> 8) + (pointX >> 8),
                                        (spriteCorners[(j << 1) + 1] >> 8) + (pointY >> 8),
                                        false);
                                if (hit) {
                                    break;
                                }
                            }
                            if (hit) {
                                break;
                            }
                        }
                        if (!hit) {
                            bestDist = distSq;
                            bestX = pointX;
                            bestY = pointY;
                            found = 1;
                            bestIdx = i;
                            if (i < 2) {
                                centerPickX = pointX;
                                centerPickY = pointY;
                            }
                        }
                    }
                }
                if (found != 0) {
                    targetX = bestX;
                    targetY = bestY;
                    // Prefer a free point straight above or below the centre
                    if (centerPickX != -666
                            && centerPickY != -666) {
                        targetX = centerPickX;
                        targetY = centerPickY;
                    }
                } else {
                    targetX = boxX;
                    targetY = boxY;
                    arrived = true;
                }
                if ((bestIdx == 5 || bestIdx == 6 || bestIdx == 7)
                        && dist < 12288) {
                    targetY += 19456;
                }
            }
        }
    }

    /**
     * Scrolls the spawned objects, removes those that left the bottom of the
     * screen and spawns new ones from the spawn table as rows come into view.
     */
    private static void updateObjects(int elapsed) {
        // Spawn look-ahead: objects appear this many units before their table distance is reached.
        int respawn = 51200;

        // Wrap around at the start of the map cycle
        if (spawnScroll < 0) {
            spawnScroll += cycleLength;
            spawnIndex = 0;
            // Rows are 3072 units, since spawnScroll / 12 >> 8 is spawnScroll / 3072.
            lastSpawnRow = spawnScroll / 12 >> 8;
        }

        for (int i = 0; i < entityCount; i++) {
            // Remove object once it has left the bottom
            if (entityY[i] > basePos + 14800) {
                // Objects of kinds 8, 42 and 27 own an AI car slot, which is freed along with
                // them.
                if (entityKind[i] == 8 || entityKind[i] == 42
                        || entityKind[i] == 27) {
                    for (int j = 0; j < activeIndices.length; j++) {
                        if (activeIndices[j] == i) {
                            activeIndices[j] = -1;
                            break;
                        }
                    }
                }

                // Swap-remove: the last object fills the gap and its car slot is re-pointed; i is
                // then decremented so the moved object is checked as well.
                if (i == entityCount - 1) {
                    entityCount--;
                } else {
                    // Move the last object into the freed slot
                    if (entityKind[entityCount - 1] == 8
                            || entityKind[entityCount - 1] == 42
                            || entityKind[entityCount - 1] == 27) {
                        for (int j = 0; j < activeIndices.length; j++) {
                            if (activeIndices[j] == entityCount - 1) {
                                activeIndices[j] = i;
                                break;
                            }
                        }
                    }
                    entityX[i] = entityX[entityCount - 1];
                    entityY[i] = entityY[entityCount - 1];
                    entityKind[i] = entityKind[entityCount - 1];
                    entityCount--;
                    i--;
                }
            } else if (entityKind[i] == 7
                    && entityY[i] >= basePos - 14498 - 7249) {
                entityY[i] -= (70 * elapsed * 12 / 30);
            }
        }

        // New entries are considered only when the scroll crosses into a new row.
        int j = spawnScroll / 12 >> 8;
        if (j < lastSpawnRow) {
            lastSpawnRow = j;

            // After the cycle wraps, a finished table starts over.
            if (spawnScroll - respawn <= 0 && spawnTableDone) {
                spawnTableDone = false;
                spawnIndex = 0;
            }

            if (spawnTableDone) {
                return;
            }

            // checkTime is the table distance now entering the look-ahead, wrapped into the cycle.
            int checkTime = spawnScroll - respawn > 0 ? spawnScroll - respawn
                    : spawnScroll - respawn + cycleLength;

            // Entries are taken in table order. The loop stops at the first entry not yet reached,
            // at the entity cap, or at the end of the table.
            while (spawnDistance[spawnIndex] > checkTime) {
                if (entityCount >= MAX_ENTITIES) {
                    return;
                }

                // A special object may only be on screen once
                boolean allowEntry = true;
                if (spawnKind[spawnIndex] == 8
                        || spawnKind[spawnIndex] == 42
                        || spawnKind[spawnIndex] == 27) {
                    for (j = 0; j < activeIndices.length; j++) {
                        // An entry whose earlier spawn still holds a car slot is skipped.
                        if (activeIndices[j] != -1 && activeEntries[j] == spawnIndex) {
                            allowEntry = false;
                            break;
                        }
                    }
                }

                if (allowEntry) {
                    entityX[entityCount] = spawnX[spawnIndex];
                    entityKind[entityCount] = spawnKind[spawnIndex];

                    // The object is placed 32768 plus the look-ahead beyond basePos, corrected by
                    // how far the scroll overshot the entry.
                    entityY[entityCount] = basePos - 32768 - respawn
                            + (spawnDistance[spawnIndex] - checkTime);
                    if (entityKind[entityCount] == 8 || entityKind[entityCount] == 42
                            || entityKind[entityCount] == 27) {
                        // Car objects take the first free slot 2..6 and reset its car state. With
                        // no free slot the object is not kept, since entityCount does not advance.
                        for (j = 0; j < activeIndices.length; j++) {
                            if (activeIndices[j] == -1) {
                                activeIndices[j] = entityCount;
                                activeEntries[j] = spawnIndex;

                                // Slots 0 and 1 are the two cars
                                resetSlot(j + 2);

                                posX[j + 2] = entityX[entityCount];
                                posY[j + 2] = entityY[entityCount];
                                // Kind 27 is parked; kinds 8 and 42 drive, 42 with fastMode set.
                                if (entityKind[entityCount] != 8
                                        && entityKind[entityCount] != 42) {
                                    parked[j + 2] = true;
                                    fastMode[j + 2] = false;
                                } else {
                                    parked[j + 2] = false;
                                    if (entityKind[entityCount] == 8) {
                                        fastMode[j + 2] = false;
                                    } else {
                                        fastMode[j + 2] = true;
                                    }
                                }
                                entityCount++;
                                break;
                            }
                        }
                    } else {
                        entityCount++;
                    }
                }

                if (spawnIndex + 1 >= spawnKind.length) {
                    spawnTableDone = true;
                    return;
                }
                spawnIndex++;
            }
        }
    }

    /**
     * Set by updateProgress when the next world has just been opened; showResultMessage then opens
     * screen 26.
     */
    public static boolean nextBossOffered;
    /**
     * Scales the player's damage as damage * speedLevel / difficulty.
     */
    private static int speedLevel = 1;
    private static int difficulty = 2;
    /**
     * Per-level value from levelParams.
     */
    private static int trailLength = 400;
    /**
     * Best totalScore per stage, stored only for runs that earned a medal.
     */
    public static int[] bestScores = new int[GameData.stageCount];

    /**
     * Scroll speed in percent: 70, 80 or 90 depending on the selected option.
     */
    public static int baseSpeed = 70;
    /**
     * Wrecked cars emit smoke puffs every 50 ms.
     */
    private static int puffTimer;
    /**
     * Camera X, eased toward cameraTargetX by at most 32 units per ms.
     */
    private static int smoothCameraX;
    private static int[] prevAltitude = new int[7];
    /**
     * Nearest outline point of the last damaging hit per slot, from findNearestPoint.
     */
    private static int[] hitPoint = new int[7];
    private static int cameraStep;
    private static int cameraTargetX;

    /**
     * Trail of the first player's positions, sampled every 100 ticks.
     */
    private static int[] trailX = new int[trailLength / 100];
    private static int[] trailY = new int[trailLength / 100];

    /**
     * Ms left until the next trail sample.
     */
    private static int trailTimer;
    private static int totalScroll;
    /**
     * True for the first frame after a reset; it suppresses the gauge exhaust.
     */
    private static boolean firstFrame;
    private static int pauseTimer;
    /**
     * Age in ms of the item orbit animation, or -1 when off; it ends at 2048.
     */
    private static int orbitTimer;
    /**
     * Slot (0 or 1) that owns the item currently shown.
     */
    private static int itemOwner;
    /**
     * Start countdown in ms. update does nothing else until it runs out, and render draws the
     * digit.
     */
    private static int startCountdown;
    private static int itemKind;
    /**
     * Time left for the medal icon to flash after a tier change.
     */
    private static int medalFlashTimer;
    /**
     * Age in ms of the item HUD icon, or -1 when there is none.
     */
    private static int itemTimer;
    /**
     * 126, doubled in modes 1 and 2 by resetLevel.
     */
    private static int maxHealth;

    /**
     * Advances one frame in a fixed order: timers, message queue, objects, player, rival, AI cars,
     * mode rules, camera and scroll, object hits, damage, respawns, background strips, terrain,
     * targeting, skids and particles. It returns 0.
     */
    public static final int update(int ignored) {
        if (BattleScene.initState == 1) {
            return 0;
        }
        if (!active) {
            return 0;
        }
        int elapsed = Renderer.frameMillis;
        if (BattleScene.lockTimer > 0) {
            BattleScene.lockTimer -= elapsed;
        }

        // The frame time is clamped to 1..150 ms, so divisions by it never see zero and a long
        // pause cannot move things too far.
        if (elapsed <= 0) {
            elapsed = 1;
        }

        if (elapsed > 150) {
            elapsed = 150;
        }

        opponentHit = false;
        boostHit = false;
        prevAltitude[0] = altitude[0];
        prevAltitude[1] = altitude[1];
        boostTimer -= elapsed;
        if (boostTimer < 0) {
            boostTimer = 0;
        }

        BattleScene.pauseTimer -= elapsed;
        if (BattleScene.pauseTimer < 0) {
            BattleScene.pauseTimer = 0;
        }

        // playerStep equals elapsed, so the player uses the same step in both bossPhase branches
        // below.
        int playerStep = elapsed;
        tick += elapsed;

        // During the start countdown nothing else moves.
        if (startCountdown > 0) {
            startCountdown -= elapsed;
            if (startCountdown < 0) {
                startCountdown = 0;
            }

            return 0;
        }

        if (medalFlashTimer > 0) {
            medalFlashTimer -= elapsed;
            if (medalFlashTimer < 0) {
                medalFlashTimer = 0;
            }
        }

        // Every car stops skidding here, and the movement code restarts marks for this frame.
        // stopSkid records a history point for each mark that was running.
        for (int slot = 0; slot < 7; ++slot) {
            stopSkid(slot, true, true);
        }

        scrollRamp += elapsed;
        // During the first half of the ramp, both players leave launch skids.
        if (scrollRamp < massScale >> 1) {
            for (int slot = 0; slot < 2; ++slot) {
                startSkid(slot, false, true);
            }
        }

        if (scrollRamp > massScale) {
            scrollRamp = massScale;
        }

        if (shakeTimer > 0) {
            shakeTimer -= elapsed;
        }

        // Player impacts are cleared, so the damage below reflects only this frame's hits.
        impactVelX[0] = 0;
        impactVelY[0] = 0;
        impactVelX[1] = 0;
        impactVelY[1] = 0;
        // Pre-move positions, used by the object sweep in resolveHits.
        int prevX0 = posX[0];
        int prevY0 = posY[0];
        int prevX1 = posX[1];
        int prevY1 = posY[1];

        for (int slot = 0; slot < 5; ++slot) {
            prevCarX[slot] = posX[slot + 2];
            prevCarY[slot] = posY[slot + 2];
        }

        // Order matters: objects are scrolled and spawned before cars move, and the rival moves
        // after the player, so it sees the player's move.
        advanceQueue(elapsed);
        updateObjects(elapsed);
        if (bossPhase > 0) {
            stepCar(playerStep, 0);
        } else {
            stepCar(elapsed, 0);
        }

        stepCar(elapsed, 1);

        for (int slot = 0; slot < activeIndices.length; ++slot) {
            if (activeIndices[slot] != -1) {
                stepCar(elapsed, slot + 2);
            }
        }

        updateMode(elapsed);
        if (orbitTimer > -1) {
            BattleScene.orbitTimer += elapsed;
            if (BattleScene.orbitTimer >= 2048) {
                BattleScene.orbitTimer = -1;
            }
        }

        if (itemTimer > -1) {
            itemTimer += elapsed;
            // Item kind 3 is shown for 2048 ms; the others for their item duration.
            if (itemTimer >= (itemKind == 3 ? 2048 : itemDurations[itemKind])) {
                itemTimer = -1;
            }
        }

        // The camera aims at the centre plus 2/5 of the player's offset; e.g. an offset of 10240
        // moves it 4096.
        int count = posX[0] - centerX;
        if (endTimer == -1) {
            cameraTargetX = centerX + count * 2 / 5;
        }

        // Move the camera towards its target by at most 32 units per tick
        if (cameraTargetX > smoothCameraX) {
            // The step is 32 units per ms.
            cameraStep = elapsed << 5;
            if (cameraStep + smoothCameraX > cameraTargetX) {
                cameraStep = cameraTargetX - smoothCameraX;
            }
        } else if (cameraTargetX < smoothCameraX) {
            cameraStep = -elapsed << 5;
            if (cameraStep + smoothCameraX < cameraTargetX) {
                cameraStep = cameraTargetX - smoothCameraX;
            }
        } else {
            cameraStep = 0;
        }

        if (shakeTimer > 0) {
            // Shake adds a random offset of up to shakeAmplitude * 12 / 30.
            cameraStep += nextRandom() % shakeAmplitude * 12 / 30;
        }

        smoothCameraX += cameraStep;
        // Every 100 ms the trail shifts and records the player's position at index 0.
        trailTimer -= elapsed;
        if (trailTimer <= 0) {
            trailTimer = 100;

            for (int slot = trailX.length - 1; slot >= 1; --slot) {
                trailX[slot] = trailX[slot - 1];
                trailY[slot] = trailY[slot - 1];
            }

            trailX[0] = posX[0];
            trailY[0] = posY[0];
        }

        puffTimer += elapsed;
        if (puffTimer > 50) {
            // Puffs are offset by altitude, so they come from an airborne car's lifted position.
            int drift = (altitude[0] >> 4) * 12 / 30;
            if (crashState[0] == 1) {
                spawnParticle((byte)5, posX[0] - drift, posY[0] - 1216 - drift, 0, 0, 0);
            }

            if (crashState[1] == 1) {
                spawnParticle((byte)5, posX[1] - drift, posY[1] - 1216 - drift, 0, 0, 0);
            }

            for (int slot = 0; slot < activeIndices.length; ++slot) {
                if (crashState[slot + 2] == 1) {
                    spawnParticle((byte)5, posX[slot + 2], posY[slot + 2] - 1216, 0, 0, 0);
                }
            }

            puffTimer = 0;
        }

        // World scroll this frame is scrollStep = sineTable[63] * fall / 22 * 12 / 15 * baseSpeed
        // / 100, where fall grows with the ramp; at full ramp and 30 ms, fall is -750.
        int fall = -(scrollRamp * accelFactor * elapsed) / massScale;
        scrollStep = sineTable[63] * fall / 22 * 12 / 15 * baseSpeed / 100;
        int scroll = scrollStep;
        if (BattleScene.shakeTimer > 0) {
            scroll += nextRandom() % shakeAmplitude * 12 / 30;
        }

        // After the end the view stops scrolling, while cars still move by scrollStep.
        if (BattleScene.endTimer > -1) {
            scroll = 0;
        }

        BattleScene.collisionCounts[0] = posX[0] - prevX0;
        BattleScene.collisionCounts[1] = posX[1] - prevX1;
        BattleScene.basePos += scroll;
        // Cars follow the scroll, except crashed ones (state 3), which stay put, or drift if
        // airborne.
        if (BattleScene.crashState[0] != 3) {
            BattleScene.posY[0] += scrollStep;
        } else if (BattleScene.airborne[0]) {
            BattleScene.posY[0] -= 70 * elapsed * 12 / 30;
        }

        if (BattleScene.crashState[1] != 3) {
            BattleScene.posY[1] += scrollStep;
        } else if (BattleScene.airborne[1]) {
            BattleScene.posY[1] -= 70 * elapsed * 12 / 30;
        }

        for (int slot = 0; slot < activeIndices.length; ++slot) {
            if (activeIndices[slot] != -1) {
                if (!parked[slot + 2]) {
                    // Moving AI cars follow the scroll only once inside the top edge; parked ones
                    // never do.
                    if (crashState[slot + 2] != 3 && (BattleScene.posY[slot + 2] >= BattleScene.basePos - 14498 || BattleScene.endTimer > -1)) {
                        posY[slot + 2] += scrollStep;
                    } else if (airborne[slot + 2]) {
                        posY[slot + 2] -= 70 * elapsed * 12 / 30;
                    }
                }

                // The car's position is written back to its object, so drawing, the radar and
                // object tests see it.
                BattleScene.entityX[activeIndices[slot]] = posX[slot + 2];
                BattleScene.entityY[activeIndices[slot]] = posY[slot + 2];
            }
        }

        BattleScene.spawnScroll += scroll;
        totalScroll += scrollStep;
        // Object hits are swept from the pre-frame position to the new one.
        resolveHits(0, prevX0, prevY0);
        resolveHits(1, prevX1, prevY1);

        for (int slot = 0; slot < activeIndices.length; ++slot) {
            if (activeIndices[slot] != -1) {
                resolveHits(slot + 2, prevCarX[slot], prevCarY[slot]);
            }
        }

        // Only the player car that took the harder hit this frame takes damage, and only while
        // driving.
        int speed0 = integerSqrt(impactVelX[0] * impactVelX[0] + impactVelY[0] * impactVelY[0]);
        int speed1 = integerSqrt(impactVelX[1] * impactVelX[1] + impactVelY[1] * impactVelY[1]);
        if (speed0 > speed1 && crashState[0] == 0 && endTimer == -1) {
            applyImpactDamage(0, speed0);
        } else if (speed1 > speed0 && crashState[1] == 0 && endTimer == -1) {
            applyImpactDamage(1, speed1);
        }

        // The trail moves with the scroll, so it keeps its place relative to the view.
        for (int slot = 0; slot < trailX.length; ++slot) {
            trailY[slot] += scrollStep;
        }

        // A car returning from below gets a new X, away from the other player.
        if (posY[1] <= basePos + 14800 + 768 && offscreen[1]) {
            offscreen[1] = false;
            posX[1] = findSpawnX(0);
        }

        if (posY[0] <= basePos + 14800 + 768 && offscreen[0]) {
            offscreen[0] = false;
            posX[0] = findSpawnX(1);
        }

        // A rival pushed past the bottom edge is parked below with 500 points, or 1000 if it was
        // rolling.
        if (posY[1] > basePos + 14800 && crashState[1] != 2) {
            posY[1] = basePos + 14800;
            if (crashState[1] == 0) {
                if (rollTimer[1] != 0) {
                    addPoints(1000, 5, false);
                } else {
                    addPoints(500, 4, false);
                }

                clearSlot(1);
            }

            bossPhase = 0;
        }

        if (posY[0] > basePos + 14800 && crashState[0] != 2) {
            posY[0] = basePos + 14800;
            if (crashState[0] == 0) {
                clearSlot(0);
                bonusActive = false;
            }

            bossPhase = 0;
        }

        // Draws the background strips exposed by the camera move; the arguments are the old and
        // new camera positions in pixels.
        drawMoved(cameraX >> 8, cameraY >> 8, cameraX + cameraStep >> 8, cameraY + scroll >> 8);
        // syncScroll runs only after drawMoved, which needs the old camera position.
        syncScroll();
        updateTerrain();
        updateTarget(elapsed);
        advanceSkidMarks(elapsed);
        updateParticles(elapsed);
        // The exit requested from handleCommand happens here.
        if (exitPending) {
            exitPending = false;
            showResultMessage();
        }

        firstFrame = false;
        return 0;
    }

    /**
     * Pushes a car off an object. If the car is more than 1280 to either side, the push is
     * sideways with spin and knockback; otherwise it is along Y with knockback only.
     */
    private static void bounceOff(int spin, int push, int unit, int target) {
        int offX = 0;
        int moveX = 0;
        int offY = 0;
        int moveY = 0;

        if(posX[unit] - entityX[target] > 1280) {
            offX = push;
            moveX = spin;
        } else if(posX[unit] - entityX[target] < -1280) {
            offX = -push;
            moveX = -spin;
        } else {
            offY = push;
            moveY = spin;
        }

        if(moveX != 0) {
            impactX[unit] = entityX[target];
            impactY[unit] = entityY[target] + scrollStep;
            impactVelX[unit] = offX;
            hitCooldown[unit] = 200;

            if(Math.abs(angle[unit]) <= 8192) {
                spinRate[unit] = moveX;
            }

            knockVelX[unit] = moveX;
            return;
        }
        if(moveY != 0) {
            impactX[unit] = entityX[target];
            impactY[unit] = entityY[target] + scrollStep;
            impactVelY[unit] = offY;
            hitCooldown[unit] = 200;
            knockVelY[unit] = moveY;
        }

    }
    
    /**
     * Tests one car's move this frame against every object and applies pickups, crashes, jumps,
     * breakables, slow zones and near misses.
     */
    private static void resolveHits(int unit, int x, int y) {
        int y2;
        // x2 and x3 are the car's move this frame; the sweep starts at (x, y).
        int x2 = posX[unit] - x;
        int x3 = posY[unit] - y;
        if (unit < 2) {
            y2 = lookupByAngle(GameData.carFrames, angle[unit] >> 8);
        } else {
            y2 = lookupByAngle(GameData.trafficFrames, angle[unit] >> 8);
        }

        // Only cars near the ground (altitude up to 28672) that are visible and not returning
        // check objects.
        if (altitude[unit] <= 28672 && !offscreen[unit] && crashState[unit] != 2) {
            for (int j = 0; j < entityCount; ++j) {
                int hit = entityKind[j];
                // Removed objects (44, 45) and the flat kinds 17..20 and 30 never collide.
                if (hit != 44 && hit != 45 && hit != 17 && hit != 18 && hit != 20 && hit != 19 && hit != 30) {
                    // Kinds 38..41 behave as kinds 34..37.
                    if (hit == 38) {
                        hit = 34;
                    }
                    if (hit == 39) {
                        hit = 35;
                    }
                    if (hit == 40) {
                        hit = 36;
                    }
                    if (hit == 41) {
                        hit = 37;
                    }
                    // AI cars do not pick up items
                    if (unit > 1 && hit <= 6) {
                        continue;
                    }

                    // This is an overlap test only (testOnly true), so spriteCorners is left
                    // alone.
                    boolean hit2 = hitTestRotated(x, y, x2, x3, angle[unit] >> 8, 0, y2, entityX[j], entityY[j], 0, 0, 0, 0, GameData.kindSprites[hit], true);
                    if (hit2) {
                        switch (hit) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                // Player pickups of kinds 1..5 pay 100 points. The owner drives
                                // the orbit and the HUD icon, and the player also sees the item
                                // message.
                                if (unit == 0) {
                                    if (hit == 2 || hit == 3 || hit == 4 || hit == 1 || hit == 5) {
                                        addPoints(100, 0, false);
                                    }
                                }

                                if (unit == 0) {
                                    itemKind = hit;
                                    orbitTimer = 0;
                                    itemTimer = 0;
                                    itemOwner = 0;
                                    queueMessage(GameData.itemMessageIds[itemKind], 0);
                                }

                                if (unit == 1) {
                                    itemKind = hit;
                                    orbitTimer = 0;
                                    itemTimer = 0;
                                    itemOwner = 1;
                                }

                                // Starts the item timer for the picker. Item 2 also queues a boost
                                // kick, and item 3 restores full health.
                                cooldowns[unit][hit] = itemDurations[hit];
                                if (hit == 2) {
                                    boostPending = true;
                                }

                                if (hit == 3) {
                                    if (unit < 2) {
                                        health[unit] = maxHealth;
                                    }
                                }

                                entityKind[j] = 44;
                                break;
                            case 7:
                            case 14:
                            case 21:
                            case 22:
                            case 23:
                            case 25:
                            case 28:
                            case 29:
                            case 31:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                                if (unit == 1) {
                                    swerveCount = 0;
                                    if (crashState[1] == 0) {
                                        addPoints(100, 3, false);
                                    }
                                }

                                // Solid obstacles throw sparks, then either push the car or crash
                                // it.
                                if (crashState[unit] != 3) {
                                    spawnSparks(posX[unit] + entityX[j] >> 1, posY[unit] - 1216, nextRandom() % 1024, 0, unit);
                                }

                                int pushX = 0;
                                int spin = 0;
                                // Half the object's sprite width, in world units.
                                int halfWidth = Renderer.getSpriteSize(GameData.kindSprites[hit], 0) << 7;
                                // Kinds 37 and 36 always push to a fixed side. Other kinds, except
                                // 31, push the car away when it is off to one side by more than
                                // half the object's width.
                                if (hit == 37) {
                                    pushX = 3000;
                                    spin = 2000;
                                } else if (hit == 36) {
                                    pushX = -3000;
                                    spin = -2000;
                                } else if (posX[unit] - entityX[j] > halfWidth && hit != 31) {
                                    pushX = 3000;
                                    spin = 2000;
                                } else if (posX[unit] - entityX[j] < -halfWidth && hit != 31) {
                                    pushX = -3000;
                                    spin = -2000;
                                } else if (crashState[unit] != 3) {
                                    if (unit == 1 && crashState[1] == 0 && hit == 7) {
                                        if (!bonusGiven[2]) {
                                            bonusGiven[2] = true;
                                            addPoints(4000, 12, false);
                                        } else {
                                            addPoints(3000, 12, false);
                                        }
                                    } else if (unit == 1 && crashState[1] == 0 && hit == 14) {
                                        if (!bonusGiven[3]) {
                                            addPoints(4000, 13, false);
                                            bonusGiven[3] = true;
                                        } else {
                                            addPoints(3000, 13, false);
                                        }
                                    } else if (unit == 1 && crashState[1] == 0 && slowTimer[1] > 0) {
                                        if (!bonusGiven[4]) {
                                            addPoints(4000, 14, false);
                                            bonusGiven[4] = true;
                                        }
                                    }

                                    health[unit] = 0;
                                    if (hit == 7) {
                                        airborne[unit] = true;
                                    }

                                    crashState[unit] = 3;
                                    speedY[unit] = 0;
                                    holdPushX[unit] = 0;
                                    holdPushY[unit] = 0;
                                    if (unit == 0) {
                                        queueMessage(112, 1);
                                    }

                                    resetUnit(unit);
                                    if (hit == 7) {
                                        spawnSmokeRow(posX[unit] + entityX[j] >> 1, posY[unit] - 1216, -17920);
                                        // About four times in ten (|nextRandom() % 10| <= 3), a
                                        // player car also explodes and respawns. Kind 7 gives the
                                        // explosion a push of -17920.
                                        if (Math.abs(nextRandom() % 10) <= 3) {
                                            if (unit < 2) {
                                                resetPosition(posX[unit], posY[unit], -17920, unit);
                                                respawnSlot(unit, false);
                                            }
                                        }
                                    } else {
                                        spawnSmokeRow(posX[unit] + entityX[j] >> 1, posY[unit] - 1216, 0);
                                        if (Math.abs(nextRandom() % 10) <= 3) {
                                            if (unit < 2) {
                                                resetPosition(posX[unit], posY[unit], 0, unit);
                                                respawnSlot(unit, false);
                                            }
                                        }
                                    }
                                }

                                // A sideways push sets the contact point, the impact, a 200 ms
                                // pause, spin for upright cars and knockback.
                                if (pushX != 0) {
                                    spawnDebris(posX[unit] + entityX[j] >> 1, posY[unit] - 1216);
                                    impactX[unit] = entityX[j];
                                    impactY[unit] = entityY[j] + scrollStep;
                                    impactVelX[unit] = pushX;
                                    hitCooldown[unit] = 200;
                                    spinRate[unit] = 0;
                                    if (Math.abs(angle[unit]) <= 8192) {
                                        spinRate[unit] = spin;
                                    }

                                    if (hit != 37 && hit != 36) {
                                        knockVelX[unit] = spin;
                                    } else {
                                        if (spin < 0) {
                                            knockVelX[unit] = spin - 1000;
                                        } else {
                                            knockVelX[unit] = spin + 1000;
                                        }

                                        posY[unit] = y;
                                    }
                                }
                                break;
                            // Kind 9 launches a grounded car at 1200, and also adds 1365 to the
                            // player's gauge target, up to 4096.
                            case 9:
                                if (altitude[unit] == 0) {
                                    verticalSpeed[unit] = 1200;
                                    jumpStrength[unit] = 1200;
                                    if (unit == 0 && boostTarget >= boostGauge) {
                                        boostTarget += 1365;
                                        if (boostTarget > 4096) {
                                            boostTarget = 4096;
                                        }
                                    }
                                }
                                break;
                            // Breakables vanish with debris and a light bounce.
                            case 10:
                            case 32:
                            case 33:
                                entityKind[j] = 44;
                                spawnDebris(posX[unit] + entityX[j] >> 1, posY[unit] - 1216);
                                bounceOff(1300, 0, unit, j);
                                break;
                            // Kinds 12, 24 and 26 fly off as a particle with a sideways kick of at
                            // least 2000 either way and -15000 vertical speed.
                            case 12:
                            case 24:
                            case 26:
                                entityKind[j] = 44;
                                int roll;
                                int kick;
                                if ((roll = nextRandom() % 8192) < 0) {
                                    kick = roll - 2000;
                                } else {
                                    kick = roll + 2000;
                                }

                                spawnParticle(hit == 26 ? (byte)17 : (byte)8, entityX[j], entityY[j], kick, -15000, 0);
                                break;
                            // Kind 13 slows the car for 2000 ms.
                            case 13:
                                slowTimer[unit] = 2000;
                                break;
                            // Kind 16 breaks with smoke and a 5000 bounce. A slowed rival hitting
                            // it is wrecked for a one-time 4000 bonus.
                            case 16:
                                if (unit == 1) {
                                    if (crashState[1] == 0) {
                                        addPoints(100, 3, false);
                                    }
                                }

                                entityKind[j] = 44;
                                spawnSmokeRow(posX[unit] + entityX[j] >> 1, posY[unit] - 1216, 0);
                                spawnDebris(posX[unit] + entityX[j] >> 1, posY[unit] - 1216);
                                bounceOff(1300, 5000, unit, j);
                                if (unit == 1) {
                                    if (crashState[1] == 0 && slowTimer[1] > 0) {
                                        if (!bonusGiven[4]) {
                                            addPoints(4000, 14, false);
                                            bonusGiven[4] = true;
                                            resetUnit(unit);
                                            respawnSlot(unit, true);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (unit == 0) {
                        if (hit == 14 || hit == 7 || hit == 35 || hit == 34 || hit == 31 || hit == 22 || hit == 23 || hit == 21 || hit == 25 || hit == 29) {
                            if (nearMissCooldown <= 0) {
                                // Near miss: the obstacle passed close in front of the player
                                int distX = (x + x2 >> 8) - (entityX[j] >> 8);
                                int distY = (y + x3 >> 8) - (entityY[j] >> 8);
                                if (entityY[j] > y + x3 && distX * distX + distY * distY < 324) {
                                    nearMissCooldown = 500;
                                    if (crashState[0] == 0) {
                                        addPoints(50, 6, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Clears the crash timer and sets bossPhase back to 0.
     */
    private static void resetUnit(int unit) {
        crashTimer[unit] = 0;
        bossPhase = 0;
    }

    private static void takeDamage(int unit, int amount) {
        if (unit < 2) {
            int other = 0;
            if (unit == 0) {
                other = 1;
            }

            // Item 5 on the damaged player blocks the damage; item 1 on the other player doubles
            // it.
            if (cooldowns[unit][5] > 0) {
                amount = 0;
            } else if (cooldowns[other][1] > 0) {
                amount *= 2;
            }
        }

        health[unit] -= amount;
        if (unit == 0) {
            // The player gets a warning message when health first drops to a quarter of maxHealth
            // or below, e.g. 31 for a maxHealth of 126.
            if (health[unit] <= maxHealth / 4 && health[unit] + amount > maxHealth / 4) {
                queueMessage(104, 6);
            }
        }
    }

    /**
     * Turns an impact speed into damage as (speed - 1200) / 80, e.g. 20 for 2800; speeds below
     * 1280 do nothing. The player's damage is further scaled by speedLevel / difficulty.
     */
    private static final void applyImpactDamage(int unit, int x) {
        int damage = (x - 1200) / 80;
        if (unit == 0) {
            damage = damage * speedLevel / difficulty;
        }

        if (damage > 0) {
            int point = 0;
            damageTimer[unit] = 1500;
            int shape;
            if (unit < 2) {
                shape = lookupByAngle(GameData.carFrames, angle[unit] >> 8);
            } else {
                shape = lookupByAngle(GameData.trafficFrames, angle[unit] >> 8);
            }

            // A hit nearest point 4 (the midpoint of the first edge) deals triple damage.
            point = findNearestPoint(posX[unit], posY[unit], impactX[unit], impactY[unit], angle[unit] >> 8, 0, shape);
            takeDamage(unit, damage);
            if (point == 4) {
                takeDamage(unit, damage << 1);
            }

            hitPoint[unit] = point;
            // Damage to the rival charges the player's gauge target by 30 per point, up to 4096,
            // unless boost is being spent.
            if (unit == 1 && boostTarget >= boostGauge) {
                boostTarget += damage * 30;
                if (boostTarget > 4096) {
                    boostTarget = 4096;
                }
            }

            if (unit == 1 && opponentHit && crashState[1] == 0) {
                addPoints(damage, -1, false);
            }

            // A wrecked rival pays 3000 for a takedown during a bonus charge and 2000 for a normal
            // one. If it was spinning out of control (spin over 2100), it pays 4000 the first time
            // and 2000 afterwards.
            if (health[unit] <= 0) {
                spinTakedown = false;
                if (unit == 1) {
                    if (inControl[1] || Math.abs(spinRate[1]) <= 2100) {
                        if (boostHit) {
                            addPoints(3000, 9, false);
                        } else {
                            addPoints(2000, 7, false);
                        }
                    } else if (!bonusGiven[5]) {
                        bonusGiven[5] = true;
                        addPoints(4000, 15, false);
                        spinTakedown = true;
                    } else {
                        bonusGiven[5] = true;
                        addPoints(2000, 15, false);
                        spinTakedown = true;
                    }
                }

                crashState[unit] = 1;
                health[unit] = 0;
                if (unit == 0) {
                    queueMessage(111, 2);
                }

                resetUnit(unit);
            }
        }

    }

    private static final void spawnDebris(int x, int y) {
        // Emits three debris particles within 3 pixels of the point, plus extras at one chance in
        // eight each, but only while both players are driving. lift makes the particles follow the
        // scroll, or after the end sends them a fixed way.
        int anyCrash;
        if (crashState[0] == 0 && crashState[1] == 0) {
            anyCrash = 0;
        } else {
            anyCrash = 1;
        }

        int lift = -(scrollRamp * 7);
        if (endTimer > -1) {
            lift = 3000;
        }

        spawnParticle((byte)2, x + (nextRandom() % 4 << 8), y + (nextRandom() % 4 << 8), nextRandom() % 4096, lift + nextRandom() % 4096, 0);
        spawnParticle((byte)2, x + (nextRandom() % 4 << 8), y + (nextRandom() % 4 << 8), nextRandom() % 4096, lift + nextRandom() % 4096, 0);
        spawnParticle((byte)2, x + (nextRandom() % 4 << 8), y + (nextRandom() % 4 << 8), nextRandom() % 4096, lift + nextRandom() % 4096, 0);
        if ((nextRandom() & 7) == 1 && anyCrash == 0) {
            spawnParticle((byte)6, x, y, 0, lift + nextRandom() % 4096, 0);
        }

        if ((nextRandom() & 7) == 1 && anyCrash == 0) {
            spawnParticle((byte)5, x, y, 0, lift + nextRandom() % 4096, 0);
        }

        for(int i = 0; i < 3; ++i) {
            if ((nextRandom() & 7) == 1 && anyCrash == 0) {
                spawnParticle((byte)1, x, y, nextRandom() % 4096, lift + nextRandom() % 4096, 0);
            }
        }

    }

    private static int medalScore;
    private static int totalScore;
    private static int starScore;
    public static int levelIndex = -1;
    public static byte[] stageStars = new byte[GameData.stageCount];
    public static Image carImage;
    public static Image rivalCarImage;
    public static Image carFlashImage;
    public static Image rivalCarFlashImage;

    /**
     * Fifteen sparks of random type from the set. Vertical speed is speed * 8 plus 1.5 times the
     * scroll lift, with a random spread of up to 4095 either way.
     */
    private static final void spawnSparks(int x, int y, int rotation, int speed, int kind) {
        byte[] types = sparkTypes;
        if (kind == 1) {
            types = sparkTypesAlt;
        }

        int lift = -scrollRamp * 7;
        if (endTimer > -1) {
            lift = 3000;
        }

        int baseVelocity = speed * 8;
        int velocity = baseVelocity + (lift * 3) / 2;

        for(int i = 0; i < 15; ++i) {
            int typeIndex = Math.abs(nextRandom() % types.length);
            int offsetX = nextRandom() % 3 << 8;
            int offsetY = nextRandom() % 3 << 8;
            spawnParticle(types[typeIndex], x + offsetX, y + offsetY, rotation * 2 + nextRandom() % 4096, velocity + nextRandom() % 4096, 0);
        }

    }

    /**
     * Five smoke particles of type 14, which in turn emit smoke each update. They start at -8000
     * plus 1.5 times the lift plus the given velocity.
     */
    private static final void spawnSmoke(int x, int y, int velocity) {
        byte base = 0;
        int lift = -scrollRamp * 4;
        if (endTimer > -1) {
            lift = base + 3000;
        }

        int rise = -8000 + (lift * 3) / 2;
        int totalVelocity = rise + velocity;

        for(int i = 0; i < 5; ++i) {
            spawnParticle((byte)14, x + (nextRandom() % 3 << 8), y + (nextRandom() % 3 << 8), nextRandom() % 8000, totalVelocity + nextRandom() % 4096, 0);
        }

    }

    /**
     * Three puffs at x - 1280, x and x + 1280, each with three extra particles.
     */
    private static final void spawnSmokeRow(int x, int y, int velocity) {
        spawnParticle((byte)5, x, y, 0, velocity, 0);
        spawnParticle((byte)5, x - 1280, y, 0, velocity, 0);
        spawnParticle((byte)5, x + 1280, y, 0, velocity, 0);

        for(int i = 0; i < 3; ++i) {
            spawnParticle((byte)1, x, y, nextRandom() % 4096, velocity + (nextRandom() & 4095), 0);
            spawnParticle((byte)1, x - 1280, y, nextRandom() % 4096, velocity + (nextRandom() & 4095), 0);
            spawnParticle((byte)1, x + 1280, y, nextRandom() % 4096, velocity + (nextRandom() & 4095), 0);
        }

    }

    // Returns which of the sprite's 4 corners, 3 edge midpoints or closing midpoint lies nearest to the target.
    private static final int findNearestPoint(int posX, int posY, int targetX, int targetY, int angleDeg, int variant, int spriteId) {
        // Points are compared in pixels; index 7 is the midpoint between corners 0 and 3.
        int sector = angleToSector(angleDeg);
        int scaleX = Renderer.getSpriteSize(spriteId, 0);
        int scaleY = Renderer.getSpriteSize(spriteId, 1);
        int pivotX = Renderer.getSpriteSize(spriteId, 2);
        int pivotY = Renderer.getSpriteSize(spriteId, 3);
        int base = sector * 8 + variant * 72;
        int bestDist = Integer.MAX_VALUE;
        int pointX = 0;
        int pointY = 0;
        int dx = 0;
        int dy = 0;
        byte best = 0;

        for(int i = 0; i < 8; ++i) {
            if (i < 4) {
                pointX = cornerTable[base + i * 2] * scaleX / 100 - pivotX + (posX >> 8);
                pointY = cornerTable[base + i * 2 + 1] * scaleY / 100 - pivotY + (posY >> 8);
            } else if (i >= 4 && i <= 6) {
                pointX = (cornerTable[base + (i - 4) * 2] * scaleX / 100 - pivotX + (posX >> 8) + (cornerTable[base + (i - 4) * 2 + 2] * scaleX / 100 - pivotX + (posX >> 8))) / 2;
                pointY = (cornerTable[base + (i - 4) * 2 + 1] * scaleY / 100 - pivotY + (posY >> 8) + (cornerTable[base + (i - 4) * 2 + 3] * scaleY / 100 - pivotY + (posY >> 8))) / 2;
            } else if (i == 7) {
                pointX = (cornerTable[base] * scaleX / 100 - pivotX + (posX >> 8) + (cornerTable[base + 6] * scaleX / 100 - pivotX + (posX >> 8))) / 2;
                pointY = (cornerTable[base + 1] * scaleY / 100 - pivotY + (posY >> 8) + (cornerTable[base + 7] * scaleY / 100 - pivotY + (posY >> 8))) / 2;
            }

            dx = (targetX >> 8) - pointX;
            dy = (targetY >> 8) - pointY;
            int dist;
            if ((dist = dx * dx + dy * dy) < bestDist) {
                bestDist = dist;
                best = (byte)i;
            }
        }

        return best;
    }

    /**
     * Stars earned: the highest of the level's four thresholds that starScore reaches, or 0 when
     * none is reached.
     */
    private static int countStars() {
        int stars = 0;

        for(int i = 0; i < 4; ++i) {
            if (starScore >= GameData.starThresholds[levelIndex * 4 + i]) {
                stars = i + 1;
            }
        }

        return stars;
    }

    /**
     * Medal tier 0..3: the highest threshold met. Mode 4 counts a score at or below a threshold as
     * met, so a shorter time is better there.
     */
    private static byte medalTier() {
        byte tier = 0;

        for(int i = 0; i < 3; ++i) {
            if (gameMode == 4) {
                if (medalScore <= medalThresholds[levelIndex * 3 + i]) {
                    tier = (byte)(i + 1);
                }
            } else if (medalScore >= medalThresholds[levelIndex * 3 + i]) {
                tier = (byte)(i + 1);
            }
        }

        return tier;
    }

    /**
     * Draws text in the given font colour code (63 when -1), placed according to the anchor.
     */
    private static void drawCenteredText(String text, int x, int y, int anchor, int color) {
        if (color != -1) {
            Renderer.setFont(color, 3);
        } else {
            Renderer.setFont(63, 3);
        }

        Renderer.drawText(text, 0, text.length(), x, y, anchor);
    }

    private static void drawWaveText(String text, int x, int y, int fontCode, int waveIntensity, int prefixIcon) {
        if (fontCode != -1) {
            Renderer.setFont(fontCode, 3);
        } else {
            Renderer.setFont(63, 3);
        }

        int cursor = 0;
        // The spread follows waveIntensity. 1200 gives (1200 - 850) * 128 / 350 = 128, and
        // anything at or below 850 gives 0, so a new message starts wide and closes up as
        // messageTimer runs down.
        int spread = (waveIntensity - 850) * 128 / 350;
        if (spread < 0) {
            spread = 0;
        }

        int halfWidth = Renderer.measureString(fontCode, text, 0, text.length()) >> 1;

        // Characters are pushed outward from the middle of the text by the spread.
        for(int i = 0; i < text.length(); ++i) {
            int offset;
            if (i < text.length() >> 1) {
                offset = -(spread * ((text.length() >> 1) - i)) >> 1;
            } else {
                offset = spread * (i - (text.length() >> 1) + 1) >> 1;
            }

            // The prefix icon sits just left of the first character.
            if (i == 0 && prefixIcon > -1) {
                Renderer.drawSprite(x + cursor - halfWidth + offset - 9 + 2, y + (Renderer.getFontHeight(63) >> 1) - 1, prefixIcon);
            }

            Renderer.drawText(text, i, 1, x + cursor - halfWidth + offset, y, 20);
            cursor += Renderer.measureString(fontCode, text, i, 1);
        }
    }

    /**
     * Draws mode overlays and the results screen. With skipDraw true nothing is drawn, and the
     * results logic is skipped.
     */
    private static void drawHud(boolean skipDraw) {
        if (gameMode == 0) {
            if (endTimer == -1) {
                int shade = sineTable[tick % 255];
                shade += 63;
                graphics.setColor(shade << 1, 0, 0);
                // Mode 0 draws the four zone sprites at the middle of the centre zone.
                int left = (centerX - cameraX - 6800 >> 8) + 64;
                int top = (basePos - cameraY - 6800 >> 8) + 64;
                int width = (centerX - cameraX + 6800 >> 8) + 64 - left;
                int height = (basePos - cameraY + 6000 >> 8) + 64 - top;
                if (!skipDraw) {
                    int middleX = left + (width >> 1);
                    int middleY = top + (height >> 1);
                    Renderer.drawSprite(middleX, middleY, 223);
                    Renderer.drawSprite(middleX, middleY, 221);
                    Renderer.drawSprite(middleX, middleY, 222);
                    Renderer.drawSprite(middleX, middleY, 224);
                }
            }
        } else if (gameMode == 1 || gameMode == 3 || gameMode == 4) {
            // Mode 4 marks both walls every 35 pixels.
            if (!skipDraw && gameMode == 4) {
                int leftX = (minX - cameraX >> 8) + 64;
                int rightX = (maxX - cameraX >> 8) + 64;
                int rowY = -32;

                do {
                    Renderer.drawSprite(leftX, rowY, 361);
                    Renderer.drawSprite(rightX, rowY, 361);
                    rowY += 35;
                } while(rowY < 128);
            }

            if (!skipDraw && endTimer == -1) {
                int target = 0;
                byte tier;
                if ((tier = medalTier()) < 4) {
                    if (gameMode != 4) {
                        target = medalThresholds[levelIndex * 3 + Math.min(tier, 2)];
                    }

                    if (gameMode == 4) {
                        target = 10;
                    } else if (gameMode == 1) {
                        target /= 2000;
                    } else if (gameMode == 3) {
                        target /= 2000;
                    }
                }

                // blink toggles every 150 ms; while the medal icon flashes, the counter blinks
                // with it.
                int blink = tick % 300 >= 150 ? 1 : 0;
                if (tier < 4) {
                    int iconX = 117;
                    if (target > 9) {
                        iconX -= 8;
                    }

                    if (tier > 0 && medalFlashTimer > 0 && gameMode != 4) {
                        Renderer.drawSprite(iconX - 13 - 8 + 2, 19, medalSprites[tier]);
                    }
                }

                if (medalFlashTimer <= 0 || blink != 0 || gameMode == 4) {
                    drawNumber(117, 29, counterDigitSprites != null ? counterDigitSprites : timerDigitSprites, takedowns[0]);
                }
            }
        }

        // Results timeline: the panel appears at 2000 ms, the value and stars label at 2600, and
        // each earned star 600 ms apart from 3200. The medal label follows at 3200 + 600 * stars,
        // the medal 600 ms later, and the choice becomes active at 4400 + 600 * stars.
        if (endTimer > -1 && !skipDraw) {
            int lineHeight = Renderer.getFontHeight(62) + 1;
            int icon;
            String value;
            switch(gameMode) {
            case 0:
                icon = 234;
                value = Integer.toString(medalScore / 1000 / 60) + (medalScore / 1000 % 60 < 10 ? ":0" : ":") + Integer.toString(medalScore / 1000 % 60);
                break;
            case 1:
                icon = 235;
                value = Integer.toString(takedowns[0]);
                break;
            case 2:
                icon = 237;
                value = Integer.toString(medalScore / 1000 / 60) + (medalScore / 1000 % 60 < 10 ? ":0" : ":") + Integer.toString(medalScore / 1000 % 60);
                break;
            case 4:
                icon = 236;
                value = Integer.toString(medalScore / 1000 / 60) + (medalScore / 1000 % 60 < 10 ? ":0" : ":") + Integer.toString(medalScore / 1000 % 60);
                break;
            default:
                icon = 238;
                value = Integer.toString(takedowns[0]);
                break;
            }

            // The icon height decides whether the panel starts five or four lines above the
            // middle.
            int iconHeight = icon >= 0 ? Renderer.getSpriteSize(icon, 1) : Renderer.getFontHeight(62);
            int top = -lineHeight * (iconHeight > 0 ? 5 : 4);
            if (endTimer > 2000) {
                GameData.fillClipArea(0, 64 + top - lineHeight, 128, lineHeight * 9 + iconHeight, graphics);
                hudDirty = true;

                for(int edgeX = 33; edgeX - 33 < 128; edgeX += 66) {
                    Renderer.drawSprite(edgeX, 64 + top - lineHeight, 364);
                    Renderer.drawSprite(edgeX, 64 + top + lineHeight * 8 + iconHeight, 362);
                }
            } else if (gameMode == 2 && endTimer % 500 >= 250) {
                drawTimer(92, 64, false, false);
            }

            graphics.setColor(16777215);
            int stars = countStars();
            byte tier = medalTier();
            int medalLabelWidth = Renderer.measureString(62, Renderer.getString(91), 0, Renderer.getString(91).length()) + 3;
            int starsLabelWidth = Renderer.measureString(62, Renderer.getString(90), 0, Renderer.getString(90).length()) + 3;
            int retryWidth = Renderer.measureString(62, Renderer.getString(92), 0, Renderer.getString(92).length()) + 4;
            int continueWidth = Renderer.measureString(62, Renderer.getString(93), 0, Renderer.getString(93).length()) + 4;
            int earnedStars = stars;
            resultsReady = false;
            // Once the choice is active, the shown stars follow the medal: tier 3 adds one, tier 1
            // removes one, and no medal clears the stars and the total score. updateProgress
            // stores the same rule.
            if (endTimer > 2400 + earnedStars * 600 + 2000) {
                if (tier == 3) {
                    stars++;
                }

                if (tier == 1) {
                    stars--;
                } else if (tier == 0) {
                    stars = 0;
                    totalScore = 0;
                }

                resultsReady = true;
            }

            if (endTimer > 2000) {
                drawCenteredText(Renderer.getString(89), 64 - (Renderer.measureString(63, Renderer.getString(89), 0, Renderer.getString(89).length()) >> 1), 64 + top, 20, 63);
            }

            if (icon >= 0 && endTimer > 2600) {
                Renderer.drawSprite(6 + (Renderer.getSpriteSize(icon, 0) >> 1), 64 + top + lineHeight, icon);
                drawCenteredText(value, 6 + Renderer.getSpriteSize(icon, 0), 64 + top + lineHeight + (iconHeight >> 1), 6, 62);
            }

            if (endTimer > 2600) {
                drawCenteredText(Renderer.getString(90), 6, 64 + top + lineHeight + iconHeight, 20, 62);

                for(int i = 0; i < 5; ++i) {
                    Renderer.drawSprite(6 + starsLabelWidth + i * 13, 64 + top + lineHeight + iconHeight, 338);
                }
            }

            for(int i = 0; i < stars; ++i) {
                if (endTimer > 1200 + i * 600 + 2000) {
                    Renderer.drawSprite(6 + starsLabelWidth + i * 13, 64 + top + lineHeight + iconHeight, 337);
                }
            }

            if (endTimer > 1200 + earnedStars * 600 + 2000) {
                drawCenteredText(Renderer.getString(91), 6, 64 + top + lineHeight + iconHeight + 10, 20, 62);
            }

            if (endTimer > 1800 + earnedStars * 600 + 2000 && tier > 0) {
                Renderer.drawSprite(6 + medalLabelWidth, 64 + top + lineHeight + iconHeight + 10, medalSprites[tier]);
            }

            if (endTimer > 1800 + earnedStars * 600 + 2000 && tier <= 0) {
                drawCenteredText(Renderer.getString(125), 6 + medalLabelWidth, 64 + top + lineHeight + iconHeight + 10, 20, 62);
            }

            // Arrow markers: only "back" after a world unlock or completion; otherwise continue or
            // retry, as set by retrySelected.
            if (resultsReady) {
                if (worldUnlocked || worldCompleted) {
                    int backWidth = Renderer.measureString(62, Renderer.getString(8), 0, Renderer.getString(8).length()) + 4;
                    Renderer.drawSprite(4, 73 + top + iconHeight + lineHeight * 3 - 1, 242);
                    Renderer.drawSprite(6 + backWidth, 73 + top + iconHeight + lineHeight * 3 - 1, 243);
                    drawCenteredText(Renderer.getString(8), 6, 64 + top + iconHeight + lineHeight * 3, 20, 62);
                } else {
                    if (!retrySelected) {
                        Renderer.drawSprite(4, 73 + top + iconHeight + lineHeight * 3, 242);
                        Renderer.drawSprite(6 + continueWidth, 73 + top + iconHeight + lineHeight * 3, 243);
                    } else {
                        Renderer.drawSprite(4, 73 + top + iconHeight + lineHeight * 4, 242);
                        Renderer.drawSprite(6 + retryWidth, 73 + top + iconHeight + lineHeight * 4, 243);
                    }

                    drawCenteredText(Renderer.getString(93), 6, 64 + top + iconHeight + lineHeight * 3, 20, 62);
                    drawCenteredText(Renderer.getString(92), 6, 64 + top + iconHeight + lineHeight * 4, 20, 62);
                }
            }
        }

    }

    /**
     * Medal requirement panel shown before the round starts. Time modes print m:ss, e.g. 90000 ms
     * as 1:30; modes 1 and 3 print counts at 2000 points each.
     */
    private static void drawResultsPanel() {
        int lineHeight = Renderer.getFontHeight(62) + 1;
        int panelHeight = lineHeight * 3 + 42;
        int panelY = 64 - (panelHeight >> 1);
        GameData.fillClipArea(0, panelY, 128, panelHeight, graphics);

        for(int edgeX = 33; edgeX - 33 < 128; edgeX += 66) {
            Renderer.drawSprite(edgeX, panelY, 364);
            Renderer.drawSprite(edgeX, panelY + panelHeight, 362);
        }

        drawCenteredText(Renderer.getString(120), 64 - (Renderer.measureString(63, Renderer.getString(120), 0, Renderer.getString(120).length()) >> 1), panelY + (lineHeight >> 1), 20, 63);
        Renderer.drawSprite(10, panelY + lineHeight * 2, medalSprites[1]);
        Renderer.drawSprite(10, panelY + lineHeight * 2 + 14, medalSprites[2]);
        Renderer.drawSprite(10, panelY + lineHeight * 2 + 28, medalSprites[3]);
        int wa = 0;
        int wb = 0;
        int wc = 0;
        int ta = medalThresholds[levelIndex * 3];
        int tb = medalThresholds[levelIndex * 3 + 1];
        int tc = medalThresholds[levelIndex * 3 + 2];
        if (gameMode == 0 || gameMode == 4) {
            wa = ta / 1000 % 60;
            ta = ta / 1000 / 60;
            wb = tb / 1000 % 60;
            tb = tb / 1000 / 60;
            wc = tc / 1000 % 60;
            tc = tc / 1000 / 60;
        } else if (gameMode == 2) {
            wa = ta / 1000 % 60;
            ta = ta / 1000 / 60;
            wb = tb / 1000 % 60;
            tb = tb / 1000 / 60;
            wc = tc / 1000 % 60;
            tc = tc / 1000 / 60;
        } else if (gameMode == 1) {
            ta /= 2000;
            tb /= 2000;
            tc /= 2000;
        } else if (gameMode == 3) {
            ta /= 2000;
            tb /= 2000;
            tc /= 2000;
        }

        String unit = null;
        if (gameMode == 0) {
            unit = Renderer.getString(121);
        }

        if (gameMode == 1) {
            unit = Renderer.getString(122);
        }

        if (gameMode == 2 || gameMode == 4) {
            unit = Renderer.getString(121);
        }

        if (gameMode == 3) {
            unit = Renderer.getString(123);
        }

        String line;
        if (gameMode == 3 || gameMode == 1) {
            line = Integer.toString(ta) + " " + unit;
            drawCenteredText(line, 24, panelY + lineHeight * 2, 20, 62);
            line = Integer.toString(tb) + " " + unit;
            drawCenteredText(line, 24, panelY + lineHeight * 2 + 14, 20, 62);
            line = Integer.toString(tc) + " " + unit;
            drawCenteredText(line, 24, panelY + lineHeight * 2 + 28, 20, 62);
        } else {
            line = Integer.toString(ta) + (wa < 10 ? ":0" : ":") + Integer.toString(wa) + " " + unit;
            drawCenteredText(line, 24, panelY + lineHeight * 2, 20, 62);
            line = Integer.toString(tb) + (wb < 10 ? ":0" : ":") + Integer.toString(wb) + " " + unit;
            drawCenteredText(line, 24, panelY + lineHeight * 2 + 14, 20, 62);
            line = Integer.toString(tc) + (wc < 10 ? ":0" : ":") + Integer.toString(wc) + " " + unit;
            drawCenteredText(line, 24, panelY + lineHeight * 2 + 28, 20, 62);
        }

    }

    private static void drawCar(int idx, int x, int y, Image image, Image flashImage, int frame) {
        // Altitude lifts the sprite up and to the left by (altitude >> 12) * 12 / 30 pixels.
        int lift = (altitude[idx] >> 12) * 12 / 30;

        for(int pass = 0; pass < 1; ++pass) {
            if (rollTimer[idx] != 0 && flashImage != null) {
                int[] frames;
                if (idx < 2) {
                    frames = GameData.carRollFramesReverse;
                    if (tipTimer[idx] == 0) {
                        frames = GameData.carRollFrames;
                    }
                } else {
                    frames = GameData.trafficRollFramesReverse;
                    if (tipTimer[idx] == 0) {
                        frames = GameData.trafficRollFrames;
                    }
                }

                int length = frames.length;
                // Roll frames advance every 300 units of rollTimer and loop.
                int step = rollTimer[idx] / 300 % length;
                int animFrame = frames[step];
                // The last step of the animation is drawn from the normal image.
                if (step < length - 1) {
                    drawImageClipped(x - lift, y - lift, animFrame, flashImage);
                } else {
                    drawImageClipped(x - lift, y - lift, animFrame, image);
                }
            } else {
                drawImageClipped(x - lift, y - lift, frame, image);
            }
        }

    }
    
    /**
     * Flames at corners 2 and 3 of the player's quad while the gauge drains or item 2 is active,
     * matching the turbo test in stepCar.
     */
    private static void drawBoostFlames(int frame) {
        if (boostTarget >= boostGauge && cooldowns[0][2] <= 0) {
            return;
        }
        
        layoutSprite(posX[0], posY[0], angle[0], frame, false);
        Renderer.drawSprite((spriteCorners[4] - cameraX >> 8) + 64, (spriteCorners[5] - cameraY >> 8) + 64, 271);
        Renderer.drawSprite((spriteCorners[6] - cameraX >> 8) + 64, (spriteCorners[7] - cameraY >> 8) + 64, 271);
    }
    
    /**
     * Draws the world in this order: background, skid marks, type 9 particles, shadows, ground
     * objects, then the two cars and the object layer in altitude order, then the remaining
     * particles and the flames.
     */
    public static final void renderFrame() {
        int offsetX = 0;
        int offsetY = 0;
        drawWrappedImage(cameraX >> 8, cameraY >> 8, offsetX, offsetY);
        graphics.setClip(0, 0, 128, 113);

        drawHud(true);
        drawSkidMarks();
        drawParticles(true, false, false, false);
        int frame0 = lookupByAngle(GameData.carFrames, angle[0] >> 8);
        int frame1 = lookupByAngle(GameData.carFrames, angle[1] >> 8);
        int car0x = (posX[0] - cameraX >> 8) + offsetX + 64;
        int car0y = (posY[0] - cameraY >> 8) + offsetY + 64;
        int car1x = (posX[1] - cameraX >> 8) + offsetX + 64;
        int car1y = (posY[1] - cameraY >> 8) + offsetY + 64;
        int s1 = (altitude[0] >> 12) * 12 / 30;
        int s2 = (altitude[1] >> 12) * 12 / 30;
        Renderer.drawSprite(car0x + s1, car0y + s1, GameData.carShadows[angleToSector(angle[0] >> 8)]);
        Renderer.drawSprite(car1x + s2, car1y + s2, GameData.carShadows[angleToSector(angle[1] >> 8)]);
        graphics.setClip(0, 0, 128, 113);
        drawEntities(false, true);
        drawEntities(true, false);
        // The object layer gets height 1, so a car on the ground is drawn below the objects and a
        // jumping car above them.
        layerHeights[0] = altitude[0];
        layerHeights[1] = altitude[1];
        layerHeights[2] = 1;

        // Sort the two cars and the entity layer by height, lowest drawn first.
        for(int i = 0; i < 3; ++i) {
            int lowest = Integer.MAX_VALUE;

            for(int j = 0; j < 3; ++j) {
                if (layerHeights[j] < lowest) {
                    lowest = layerHeights[j];
                    drawOrder[i] = j;
                }
            }

            // The chosen index is taken out of the following rounds.
            layerHeights[drawOrder[i]] = Integer.MAX_VALUE;
        }

        for(int i = 0; i < 3; ++i) {
            if (drawOrder[i] == 0) {
                drawCar(0, car0x, car0y, carImage, carFlashImage, frame0);
                graphics.setClip(0, 0, 128, 113);
                if (orbitTimer > -1 && itemOwner == 0) {
                    drawOrbitItems(posX[0], posY[0]);
                }
            } else if (drawOrder[i] == 1) {
                if (rivalCarImage != null) {
                    drawCar(1, car1x, car1y, rivalCarImage, rivalCarFlashImage, frame1);
                } else {
                    drawCar(1, car1x, car1y, carImage, rivalCarFlashImage, frame1);
                }

                graphics.setClip(0, 0, 128, 113);
                if (orbitTimer > -1 && itemOwner == 1) {
                    drawOrbitItems(posX[1], posY[1]);
                }
            } else if (drawOrder[i] == 2) {
                graphics.setClip(0, 0, 128, 113);
                drawEntities(false, false);
            }
        }

        graphics.setClip(0, 0, 128, 113);
        drawParticles(false, false, false, false);
        drawParticles(false, false, false, true);

        drawBoostFlames(frame0);
    }

	public static byte[] bestRanks = new byte[GameData.stageCount];
	public static GameView messageBox;
	private static int distanceScore;
	private static int messageCount;
	private static int messageTimer;
	private static int medalMessage;
	private static int starMessage;
	private static int lastStars;
	private static int lastMedalTier;
	private static int[] decorStartRows;
	private static int[] decorRows;
	private static int[] decorColumns;
	private static int decorCount;
	private static int decorRowStep;
	private static int decorIndex;
	private static int[] decorTypes;
	private static int segmentOffset;
	private static int lastSegmentRow;
	private static int startY;
	private static int trackSpan;
	private static int borderRow;
	private static int levelTheme;
	/** Accumulated frame delta for shifting history entries. */
	private static int[] skidTimers;

	/**
	 * Public frame draw: world, HUD, countdown digit, mode clock, messages, the message box or
	 * start panel, the bottom bar and the bar exhaust.
	 */
	public final static int render(int elapsed)
	{
		graphics = Renderer.getGraphics();
		renderFrame();
		drawHud(false);

		if(startCountdown>0 && initState != 1 && active)
		{
			// The countdown shows 3, 2, 1. Within each second, phase falls from 1999 to 1000 and t
			// = phase² / 1000 from about 3996 to 1000, so the digit shrinks from about 84 to 21
			// pixels wide.
			int level = (startCountdown/1000+1);
			int phase = startCountdown%1000+1000;
			int t = phase*phase;
			t = t/1000;
			drawSegmentDigit(64, 56,  level, 40*t/1000*128/240, 60*t/1000*128/240,(5*t/1000)*128/240, (2*t/1000)*128/240);
		}

		if((gameMode == 0 || gameMode == 2) && endTimer==-1)
		{
			// drawTimer reads modeTimer, so the medal score is swapped in for drawing and restored
			// afterwards.
			int backupScore = modeTimer;

			byte medal = medalTier();
			int flash = tick%300>=150?1:0;
			if(medal<4)
			{
				if(medal>0 && medalFlashTimer>0)
				{
					Renderer.drawSprite(78, 16, medalSprites[medal]);
				}
			}

			if(medalFlashTimer<=0 || flash!=0)
			{
				modeTimer = medalScore;
				drawTimer(136, 32, true,true);
			}
			modeTimer = backupScore;
		}
		if(endTimer==-1)
		{
			drawMessage();
		}
		graphics.setClip(0, 0, 128, 128);
		if (initState == 1)
		{
			// The box is ticked, then its frame is drawn along its top and bottom.
			messageBox.onTick();
			graphics.setClip(messageBox.getX(), 0, messageBox.getWidth(), 128);
			for (int x = messageBox.getX() + 33; x - 33 < 128; x += 66) {
				Renderer.drawSprite(x, messageBox.getY() + 2, 364);
				Renderer.drawSprite(x, messageBox.getY() + messageBox.getHeight() + 2, 362);
			}
		}
		else
		if(!active)
		{
			drawResultsPanel();	
		}
		drawHud();
		if(endTimer==-1)
		{
			drawParticles(false, true, true,false);
		}
		return 0;
	}

	/**
	 * Shows the front message. Id 104 blinks every 100 ms; the others use the wave text, with an
	 * icon chosen by id.
	 */
	private static void drawMessage() {
		if(messageIds[0]!= -1)
		{
			int x=64,y=42;
			if(messageIds[0]==104)
			{
				if(tick%200>=100)
				{
					drawCenteredText(Renderer.getString(104),64,42, 17, 63);
				}
			}
			else
			{
				int t=-1;
				switch (messageIds[0]) 
				{
					case 75:
					case 77:
					case 79:
					case 80:
					case 81:
					case 82:
					case 83:
					case 84:
						t=205;
						break;
					case 78:
						t=206;
						break;
					case 96:
					case 97:
					case 99:
					case 111:
					case 112:
						t=204;						
						break;
					default:
						break;
				}

				drawWaveText(Renderer.getString(messageIds[0]),x,y,63,messageTimer,t);
			}
		}
	}

	private static void queueMessage(int textId, int priority) {
		// -1 is "no message" (itemMessageIds, kindMessageIds): queued, it would block the queue
		if(textId!=-1 && messageCount<messageIds.length)
		{
			// only messages with a higher priority than the one on display are queued
			if(priority>messagePriorities[0])
				{
					messageIds[messageCount]=textId;
					messagePriorities[messageCount] = (byte) priority;
					// When the queue was empty, the new message shows for 1200 ms, or 2400 ms for
					// id 104.
					if(messageCount==0)
					{
						messageTimer = 1200;
						if(textId==104)
							messageTimer*=2;
					}
					messageCount++;
				}
			}
	}

	private static void advanceQueue(int elapsed) {

		// Every 1200 ms (2400 ms for id 104) the queue shifts down by one.
		if(messageIds[0]!= -1)
		{
			messageTimer-=elapsed;
			if(messageTimer<0)
			{
				messageTimer=1200;
				for(int i=0; i<messageIds.length -1; i++)
				{
					messageIds[i]=messageIds[i+1];
					messagePriorities[i]=messagePriorities[i+1];
				}
				messageCount--;
				if(messageCount<0)
					messageCount=0;
				if(messageIds[0]==104)
					messageTimer*=2;
			}
		}	
	}

	/**
	 * Reads level levelIndex from resource 0, where records are chained by a two-byte big-endian
	 * length. Each record holds the cycle length in rows, an entry count, a decor count, and four
	 * bytes per entry: column, two-byte row and type.
	 */
	public static final void loadLevelData()
	{
		spawnTableDone = false;
		byte[] bb = (byte[])Renderer.getResource(0);
		int off = 0;
		short size = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
		for(int i=0; i<levelIndex;i++)
		{
			off+=size;
			size = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
		}
		short gs = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
		// One row is 3072 units, so 100 rows give a cycle of 307200.
		cycleLength = gs * 12 << 8;
		
		// The scroll starts 32768 short of the cycle end, with lastSpawnRow one past the current
		// row, so the first update spawns.
		spawnScroll = cycleLength - 32768;
		lastSpawnRow = (spawnScroll/12>>8)+1;
		spawnIndex = 0;

		entityCount = 0;
			
		decorRowStep = gs;
		
		short count = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
		byte pickups = (byte) (bb[off++]&0xff);
		spawnX = new int[count];
		spawnDistance = new int[count];
		spawnKind = new int[count];
		int woff = 12593664;
		int sy = 0;
		loadedLevel = levelIndex;
		decorIndex = 0;
		decorColumns = new int[pickups];
		decorRows = new int[pickups];
		decorTypes = new int[pickups];
		decorStartRows = new int[pickups];
		decorCount = 0;
		for(int i=0;i<count;i++) 
		{
			byte in = (byte) (bb[off++]&0xff);
			short srx = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
			byte find = (byte) (bb[off++]&0xff);
			// types 46..57 are pickups, everything else is a placed object
			if(find>=46 && find<=57)
			{
				// Decor columns are offset by 3 tiles, and decor rows are counted back from row
				// 16384 by the cycle length.
				decorColumns[decorCount] = in + 3;
				decorRows[decorCount] = decorStartRows[decorCount] = 16384 - gs + srx;
				decorTypes[decorCount++] = find - 46;
			}
			else
			{
				spawnKind[sy] = find;
				// Objects get their X from the column (3072 per column) and their distance from
				// the row.
				spawnX[sy] = woff+(in*12<<8);
				spawnDistance[sy] = srx*12<<8;
				sy++;
			}
		}
	}

	/**
	 * Prepares a round: per-level parameters, timers and flags, the 64 x 16 tile map with its
	 * theme border rows, the track bounds and waypoints, the player and rival, and the scroll.
	 * loadLevelData must have filled the spawn and decor tables first.
	 */
	public static final void resetLevel()
	{
		Renderer.setLayout(2);
		medalFlashTimer = 0;
		backgroundReady = false;
		// Six parameters per level.
		speedLevel = GameData.levelParams[levelIndex * 6];
		difficulty = GameData.levelParams[levelIndex * 6 + 1];
		trailLength = GameData.levelParams[levelIndex * 6 + 2];
		gearLevel = GameData.levelParams[levelIndex * 6 + 3];
		difficultyDen = GameData.levelParams[levelIndex * 6 + 4];
		topSpeed = GameData.levelParams[levelIndex * 6 + 5];

		spawnTableDone = false;
		
		spawnScroll = cycleLength - 32768;
		lastSpawnRow = (spawnScroll/12>>8)+1;
		spawnIndex = 0;

		entityCount = 0;
		active = false;
		firstFrame = true;
		GameData.initSine();

		medalScore = 0;

		pauseTimer = 0;
		if(GameData.selectedOption == 0)
			baseSpeed = 70;		
		else if(GameData.selectedOption == 1)
			baseSpeed = 80;		
		else 
			baseSpeed = 90;
				
		showMessageBox(modeMessageIds[gameMode], -1, -1);		
		lastStars = 0;
		lastMedalTier = 0;
		if(gameMode == 4)
		{
			lastMedalTier = 3;
		}

		for(int i=0;i<offscreen.length;i++)
		{
			offscreen[i] = false;
		}
		retrySelected = false;
		rankUp = false;
		worldUnlocked = false;
		worldCompleted = false;

		nextBossOffered = false;
		hudDirty = true;
		firstFrame = true;
		resultsReady = false;
		
		totalScroll = 0;
		maxHealth = 126;
		spinTakedown = false;
		orbitTimer = -1;
		itemTimer = -1;
		itemKind = -1;
		for (int i = 0; i < messageIds.length; i++)
		{
			messageIds[i] = -1;
			messagePriorities[i] = -1;
		}
		for (int i = 0; i < bonusGiven.length; i++)
		{
			bonusGiven[i] = false;
		}
		messageCount = 0;
		messageTimer = 0;
		medalMessage = -1;
		starMessage = -1;
		for (int i = (0); i < activeIndices.length; i++)
		{
			activeIndices[i] = -1;
		}
		nearMissCooldown = 0;
		boostPending = false;
		bossPhase = 0;
		bonusActive = false;
		boostTimer = 0;
		exitPending = false;
		puffTimer = 0;
		trailTimer = 0;
		tick = 0;
		// Modes 0, 1 and 3 count down from 60 s.
		if(gameMode == 0 || gameMode == 1 || gameMode == 3)
		{
			modeTimer = 60000;
		}
		else
		{
			modeTimer = 0;
		}
		fillArray(takedowns, 0);
		endTimer = -1;
		
		segmentOffset = 0;
		startCountdown = 2999;

		shakeTimer = 0;
		skidding = new boolean[]{false,false,false,false,false,false,false};
		skidTimers = new int[]{0,0,0,0,0,0,0};
		skidPairs = new boolean[][]{{false,true},{false,true},{false,true},{false,true},{false,true},{false,true},{false,true}};
		for (int i = 0; i < 25; i++) {
			skidFirstPairs[0][i] = false;
			skidFirstPairs[1][i] = false;
			skidSecondPairs[0][i] = false;
			skidSecondPairs[1][i] = false;
		}
		for (int i = (0); i < activeIndices.length; i++) {
			for (int j = 0; j < 25; j++) {
				skidFirstPairs[i + 2][j] = false;
				skidSecondPairs[i + 2][j] = false;
			}
		}
		
		// Theme by level index: 0 for 0..7, 1 for 8..12, 2 from 13 up.
		if(levelIndex<8)
		{
			levelTheme = 0;
		}
		else if(levelIndex<13)
		{
			levelTheme = 1;
		}
		else
		{
			levelTheme = 2;
		}

		trackWidth = 9;
		GameData.groundTiles = new short[1024];
				
		// Every tile gets the theme's ground tile and an empty overlay.
		for(int i=0;i<64;i++)
		{
			for(int j=0;j<16;j++)
			{
				GameData.groundTiles[i*16+j]=themeDefaultTiles[levelTheme];
				GameData.overlayTiles[i*16+j] = -1;
			}
		}
		
		if(levelTheme==0)
		{
			fillTiles(0, 1, theme0BorderEven);
			fillTiles(1, 1, theme0BorderOdd);
		}
		else if(levelTheme==1)
		{
			fillTiles(0, 1, theme1BorderEven);
			fillTiles(1, 1, theme1BorderOdd);
		}
		else if(levelTheme==2)
		{
			fillTiles(0, 1, theme2BorderEven);
			fillTiles(1, 1, theme2BorderOdd);
		}
		else if(levelTheme==3)
		{
			fillTiles(0, 1, theme3BorderEven);
			fillTiles(1, 1, theme3BorderOdd);
		}

		// Rows 0 and 1 (32 tiles) are copied over every pair of rows, so the border alternates
		// through the whole map.
		for(int j=0;j<=32;j++)
		{
			for(int k=0;k<32;k++)
			{ 
				GameData.groundTiles[(j*16*2+k)%1024]=GameData.groundTiles[k];
			}
		}
		borderRow = -1;		
		// Terrain segments are counted back from row 16384, so the start lies at 16384 * 3072 =
		// 50331648 units.
		lastSegmentRow = 16384;
		selectTable();
		decorIndex = 0;
		// pickups go back to their loaded rows when the same level is restarted
		if(loadedLevel == levelIndex)
		{
			for(int i=0;i<decorStartRows.length;i++)
			{
				decorRows[i] = decorStartRows[i];
			}
		}

		// The track is 9 columns wide: maxX = minX + 27648 and centerX = minX + 13824.
		minX = 12592128;
		startY = lastSegmentRow*12<<8;
		
		maxX = minX+(trackWidth*12<<8);
		
		trackSpan = maxX - minX;
		centerX = minX+(trackSpan>>1);
		
		// Four waypoints, 2560 inside each wall, at Y offsets of -11520 and +6656 from basePos.
		waypointOffsets = new int[]{-(trackSpan>>1)+2560, -11520, (trackSpan>>1)-2560, -11520, 
			-(trackSpan>>1)+2560, 6656, (trackSpan>>1)-2560, 6656};
		
		holdPushX[0] = 0;
		holdPushY[0] = 0;
		scrollRamp= 0;
		boostGauge = 0;
		boostTarget = 0;
		
		// The player starts at minX + 10240, startY + 5120, with basePos at startY.
		posX[0] = minX + 10240;
		posY[0] = startY + 5120;
		basePos = startY;
		tipTimer[0] = 0;
		rollTimer[0] = 0;
		inControl[0] = true;
		speedY[0] = 0;
		hitCooldown[0] = 0;
		angle[0] = 0;
		crashState[0] = 0;
		crashTimer[0] = 0;
		stunTimer[0] = 0;
		damageTimer[0] = 0;
		altitude[0] = 0;
		verticalSpeed[0] = 0;
		jumpStrength[0] = 0;
		slowTimer[0] = 0;
		spinRate[0] = 0;
		knockVelX[0] = 0;
		knockVelY[0] = 0;
		if(gameMode == 1 || gameMode ==2)
		{
			maxHealth <<= 1;
		}
		health[0] = maxHealth;
		airborne[0] = false;
		fillArray(trailX, posX[0]);
		fillArray(trailY, posY[0]);

		fillArray(stuckCounters[0], 0);
		fillArray(cooldowns[0], 0);

		totalScore = 0;
		distanceScore = 0;
		starScore = 0;
		clearParticles();
		resetSlot(1);
		// The camera starts halfway between the two players.
		smoothCameraX = (posX[0] + posX[1]) / 2;
		syncScroll();
	}
	
	/**
	 * Scoring hub. With isPoints, d goes to distanceScore (a quarter in mode 2, none in mode 4)
	 * and to medalScore. Otherwise it is style points for starScore, raised by 20% or 40%
	 * depending on the option. totalScore is the sum of both.
	 */
	private static void addPoints(int d, int itemCaseType, boolean isPoints) {
		// Nothing counts after the round has ended.
		if(endTimer!=-1)
			return;
		// These bonus types fill the gauge target to the top, unless boost is being spent.
		if(itemCaseType==13 || itemCaseType==10 || itemCaseType==17 || itemCaseType==12 || itemCaseType==16 || itemCaseType==11 || itemCaseType==14 || itemCaseType==15)
			if(boostTarget>=boostGauge)
				boostTarget = 4096;
		// Types 6 and above carry a message.
		if(itemCaseType!=-1 && itemCaseType>=6)
		{
			queueMessage(GameData.kindMessageIds[itemCaseType],3);
		}
				
		if(isPoints)
		{
			if(gameMode==2)
			{
				distanceScore += d>>2;
			}
			else if(gameMode != 4)
			{
				distanceScore += d;
			}
			// Negative amounts lower medalScore only in mode 0, and never below 0.
			if(d>0 || gameMode==0)
			{
				medalScore += d;
				if(medalScore < 0)
					medalScore = 0;
			}
			
			byte b;
			// A tier change queues a message and flashes the medal, except in mode 4.
			if(( b = medalTier())!=lastMedalTier && gameMode != 4)
			{
				if(b>lastMedalTier)
				{
					medalMessage = medalMessages[b-1];
				}
				else
				{
					medalMessage = medalMessages[b+3];
				}
				lastMedalTier = b;
				queueMessage(medalMessage, 5);
				medalFlashTimer = 1200;
			}	
		}
		else
		{
			// For example, 4000 becomes 4800 or 5600.
			if( d > 0)
			{
				if(GameData.selectedOption == 1)
				{
					d = d*120 / 100;
				}
				if(GameData.selectedOption == 2)
				{
					d = d*140 / 100;
				}
			}
			starScore += d;
			
			int stars = countStars();
			if(stars!=lastStars)
			{
				starMessage = starMessages[stars-1];
				lastStars = stars;
				queueMessage(starMessage, 4);
			}
		}

		if(starScore<0)
			starScore = 0;
		if(distanceScore < 0)
			distanceScore = 0;
		totalScore = distanceScore + starScore;
	}
	
	/**
	 * Takes a player car off the track. It optionally explodes, and outside modes 3 and 4 counts a
	 * takedown for the other side, scoring ± in mode 1. It then fully resets the car and parks it
	 * 22200 beyond basePos, past the bottom edge at 14800.
	 */
	private static final void respawnSlot(int index, boolean curPlayer) {
		if(curPlayer)
		{
			resetPosition(posX[index],posY[index],0, index);
		}
		
		if(gameMode != 3 && gameMode != 4)
		{
			if(index == 1)
			{
				takedowns[0]++;
				if(gameMode==1)	
					addPoints(2000,-1, true);
			}		
			else
			{
				takedowns[1]++;
				if(gameMode==1)
					addPoints(-1000,-1, true);
			}
		}
		
		// A rival respawn doubles the gauge target, up to 4096, unless boost is being spent.
		if(index == 1 && boostTarget>=boostGauge)
		{
			boostTarget *=2;
			if(boostTarget > 4096)
				boostTarget = 4096;
		}
		crashState[index] = 2;
		crashTimer[index] = 0;
		hitCooldown[index] = 0;
		speedY[index] = 0;
		damageTimer[index] = 0;
		slowTimer[index] = 0;
		airborne[index] = false;
		holdPushX[index] = 0;
		holdPushY[index] = 0;
		health[index] = maxHealth;
		spinRate[index] = 0;
		knockVelX[index] = 0;
		knockVelY[index] = 0;
		angle[index] = 0;
		inControl[index] = true;
		tipTimer[index] = 0;
		rollTimer[index] = 0;
		altitude[index] = 0;
		verticalSpeed[index] = 0;
		jumpStrength[index] = 0;
		offscreen[index] = true;
		posY[index] = basePos + 22200;
		
		fillArray(stuckCounters[index], 0);
		
		if(index==1)
		{
			swerveCount = 0;
			fillArray(cooldowns[1], 0);
			return;
		}
		// For the player, the trail restarts at its position, the gauge empties when no charge is
		// pending, and its items end.
		fillArray(trailX, posX[0]);
		fillArray(trailY, posY[0]);
		if(boostTarget==0)
		{
			boostGauge = 0;
			hudDirty = true;
		}
		fillArray(cooldowns[0], 0);
		pauseTimer = 0;
	}
	
	/**
	 * Same reset as respawnSlot, without explosion, scoring, health or item changes.
	 */
	private static final void clearSlot(int index) 
	{
		crashState[index] = 2;
		crashTimer[index] = 0;
		hitCooldown[index] = 0;
		speedY[index] = 0;
		damageTimer[index] = 0;
		slowTimer[index] = 0;
		airborne[index] = false;
		holdPushX[index] = 0;
		holdPushY[index] = 0;
		spinRate[index] = 0;
		knockVelX[index] = 0;
		knockVelY[index] = 0;
		angle[index] = 0;
		inControl[index] = true;
		tipTimer[index] = 0;
		rollTimer[index] = 0;
		altitude[index] = 0;
		verticalSpeed[index] = 0;
		jumpStrength[index] = 0;
		offscreen[index] = true;
		posY[index] = basePos + 22200;
		
		fillArray(stuckCounters[index], 0);
		
		if(index==1)
		{
			swerveCount = 0;
			return;
		}
		fillArray(trailX, posX[0]);
		fillArray(trailY, posY[0]);
	}
	
	/**
	 * Up to 20 random tries for an X at least 2560 inside each wall, more than 5120 from car n and
	 * free of objects; falls back to centerX.
	 */
	private static final int findSpawnX(int n)
	{
		int best = centerX;
		for(int attempt=0;attempt<20;attempt++)
		{
			int x = Math.abs(nextRandom()%(maxX-minX-5120))+2560+minX; 
			
			int d =  Math.abs(x-posX[n]);
			if(d>5120 && findObject(x, posY[n],19, -1,0, false)==-1)
			{
				best = x;
				break;
			}
		}
		return best;
	}
		
	/**
	 * Runs once at round end. It stores the best medal and score, converts stars with the same
	 * medal rule as the results screen, detects a rank change from the total stars, and opens
	 * later levels and worlds.
	 */
	private static void updateProgress()
	{
		byte oldMedal = bestRanks[levelIndex];
		byte medal = medalTier();
		if(medal>oldMedal)
		{
			bestRanks[levelIndex] = medal;
		}
		if(totalScore > bestScores[levelIndex] && medal>0)
		{
			bestScores[levelIndex] = totalScore;
		}
			
		int allStars = 0;
		int newStars = 0;
		for(int i=0;i<GameData.stageCount;i++)
		{
			allStars+=stageStars[i];
		}
		byte s = (byte) countStars();

		// No medal means no stars, and retry becomes the default choice.
		if(medal==0)
		{
			s=0;
			retrySelected = true;
		}
		else if(medal == 1 && s > 0)
		{
			s--;
		}
		else if(medal == 3)
		{
			s++;
		}
		if(stageStars[levelIndex] < s)
		{
			newStars = s - stageStars[levelIndex];
			stageStars[levelIndex] = s;
			int oldTrophy = 0;
			newRank = 0;
			// Counts the ranks reached before and after adding the new stars; a difference sets
			// rankUp.
			for(int i=0;i<GameData.levelThresholds.length;i++)
			{
				if(GameData.levelThresholds[i]<=allStars)
				{
					oldTrophy++;
				}
				if(GameData.levelThresholds[i]<=allStars+newStars)
				{
					newRank++;
				}
			}				
			if(newRank!=oldTrophy)
			{
				rankUp = true;
			}
		}

		if(medal==0)
		{
			return;
		}
		
		// w becomes the level's index within the current world.
		int w = levelIndex;
		for(int wr = 0; wr<GameData.currentWorld; wr++)
		{
			w-=GameData.worldSizes[wr];
		}
		if(levelIndex<3)
		{
			// the first world's extra level opens once each of its first three levels has a medal
			if(GameData.currentWorld==0 && !GameData.cleared[GameData.currentWorld][3])
			{
				boolean open = false;
				for(int i=0;i<3;i++)
				{
					if(bestRanks[i]<1)
					{
						open = false;
						break;
					}
					else
					open=true;
				}
				if(open)
				GameData.cleared[GameData.currentWorld][3] = true;
			}
		}
		else if((w+1 == GameData.worldSizes[GameData.currentWorld]-1 && GameData.currentWorld+1<3 && !GameData.cleared[GameData.currentWorld + 1][0]))
		{
			// Finishing the world's second-to-last level opens the last level and the next world's
			// first level, sets GameData.selectedOption to the next world's index and offers the
			// next world.
			GameData.cleared[GameData.currentWorld][w+1] = true;
			GameData.cleared[GameData.currentWorld + 1][0] = true;
			GameData.selectedOption = (byte) (GameData.currentWorld+1<3?GameData.currentWorld+1:GameData.currentWorld);
			GameData.clearIconId();
			nextBossOffered = true;
			worldUnlocked = true;

			retrySelected = false;
		}
		else if(w+1 < GameData.worldSizes[GameData.currentWorld] && !GameData.cleared[GameData.currentWorld][w+1])
		{
			// Otherwise the next level of the world opens.
			GameData.cleared[GameData.currentWorld][w+1] = true;
		}
		else if(w+1 == GameData.worldSizes[GameData.currentWorld])
		{
			// On the world's last level, a first medal marks the world as completed.
			if(oldMedal == 0 && medal>0)
			{
				retrySelected = false;
				worldCompleted = true;
			}
		}
		// Progress is saved.
		Renderer.hud.saveState();
	}
	
	/**
	 * Shows one pending result box, in the order rank, world unlock, world completed; each sets
	 * endTimer to -1 to hide the results, and confirm calls this again for the next. Without
	 * pending boxes it leaves for retry (screen 36), the next-world offer (26), screen 25 with the
	 * retry flag, or screen 5.
	 */
	private static void showResultMessage()
	{
		if(rankUp)
		{
			endTimer = -1;
			showMessageBox(115, GameData.rankLabelIds[newRank],-1);
		}
		else if(worldUnlocked)
		{
			endTimer = -1;
			showMessageBox(116, -1, -1);
		}
		else if(worldCompleted)
		{
			endTimer = -1;
			showMessageBox(117,GameData.worldLabelIds[GameData.currentWorld],-1);
		}
		else if(retrySelected)
		{
			Renderer.showScreen(36);
		}
		else
		{
			Renderer.hud.gameStarted = false;
			if(nextBossOffered)
			{
				Renderer.showScreen(26);			
			}
			else if(GameData.retryFlag)
			{
				Renderer.showScreen(25);
			}
			else {
				Renderer.showScreen(5);
			}
		}
	}

	private static int intersectX;
	private static int intersectY;
	public static Image trafficImage;
	public static Image kind7Image;
	public static Image trafficFlashImage;
	private static boolean exhaustActive;
	// Sprites that circle a car for 2048 ms after it picks up an item (item kinds 1..6), one
	// more every 100 ms.
	private static short[] orbitSprites = GameData.orbitSprites;

	// Intersects segment (a1,b1)-(c1,d1) with segment (a2,b2)-(c2,d2); optionally stores the hit point.
	private static final boolean intersectsSegments(int a1, int b1, int c1, int d1, int a2, int b2, int c2, int d2, boolean storeHit) {
		// ra and rb are the crossing positions along each segment as fractions of 256, and both
		// within 0..256 means the segments cross. Parallel segments (denominator 0) never hit.
		// With storeHit, the crossing point is stored even when it lies outside the segments.
		long denominator;
		if ((denominator = a1 * (d2 - b2) + c1 * (b2 - d2) + c2 * (d1 - b1) + a2 * (b1 - d1)) == 0L)
			return false;

		long ra = (a1 * (d2 - b2) + a2 * (b1 - d2) + c2 * (b2 - b1) << 8) / denominator;
		long rb = -(a1 * (b2 - d1) + c1 * (b1 - b2) + a2 * (d1 - b1) << 8) / denominator;

		if (storeHit) {
			intersectX = (int)(a1 + (ra * (c1 - a1) >> 8));
			intersectY = (int)(b1 + (ra * (d1 - b1) >> 8));
		}

		if (0L <= ra && ra <= 256L && 0L <= rb && rb <= 256L)
			return true;

		return false;
	}

	/**
	 * Writes the sprite's four corners for the heading's sector into spriteCorners, in world units
	 * (pixels << 8). With local set, they are offsets from the centre.
	 */
	private static void layoutSprite(int x, int y, int angle, int spriteId, boolean local) {
		int direction = angleToSector(angle >> 8);
		int width = Renderer.getSpriteSize(spriteId, 0);
		int height = Renderer.getSpriteSize(spriteId, 1);
		int pivotX = Renderer.getSpriteSize(spriteId, 2);
		int pivotY = Renderer.getSpriteSize(spriteId, 3);
		int z = direction*8;
		if(local) {
			x=0;
			y=0;
		}
		for(int i=0;i<8;i++) {
			boolean even = i%2==0;
			if(even) {
				spriteCorners[i] = (((cornerTable[z+i]*width) / 100 - pivotX)+(x>>8))<<8;
			} else {
				spriteCorners[i] = (((cornerTable[z+i]*height) / 100 - pivotY)+(y>>8))<<8;
			}
		}
	}

	// Builds the two scaled edge axes of a quad and the projection of its first corner on each.
	private static final void computeAxes(int[] a1, int[] a2, int[] a3) {
		// Dividing by the squared length makes projections measure 65536 per edge length; e.g. an
		// edge of (10, 0) becomes (6553, 0).
		a2[0] = a1[2] - a1[0];
		a2[1] = a1[3] - a1[1];
		a2[2] = a1[6] - a1[0];
		a2[3] = a1[7] - a1[1];
		for(int i=0;i<2;i++) {
			int m = (a2[i<<1] * a2[i<<1])+
				(a2[(i<<1)+1] * a2[(i<<1)+1]);
			if(m == 0) m = 1;
			a2[i<<1] = (a2[i<<1] << 16) / m;
			a2[(i<<1)+1] = (a2[(i<<1)+1] << 16) / m;
			a3[i] = a1[0]*a2[i<<1]+
				a1[1]*a2[(i<<1)+1];
		}
	}

	/**
	 * Projects the other quad's corners on each axis. Their range must meet the own quad's range
	 * [start, start + 65536] on both axes; otherwise a separating axis exists.
	 */
	private static final boolean projectionsOverlap(int[] a1, int[] a2, int[] a3) {
		for(int i=0;i<2;i++) {
			int a = a3[0]*a1[i<<1]+
				a3[1]*a1[(i<<1)+1];
			int v = a;
			int v1 = a;
			for(int j=1;j<4;j++) {
				int a0 = a3[j<<1]*a1[i<<1]+
					a3[(j<<1)+1]*a1[(i<<1)+1];
				if(a0 < v) {
					v = a0;
				} else if(a0 > v1) {
					v1 = a0;
				}
			}
			if(v > a2[i]+65536 || v1 < a2[i]) return false;
		}
		return true;
	}

	// Tests two rotated sprite quads for overlap; unless testOnly is set, the push-back result goes to spriteCorners.
	private static final boolean hitTestRotated(int cx, int cy, int cdx, int cdy, int angle, int j, int i, int ox, int oy, int odx, int ody, int angle2, int j2, int i2, boolean testOnly) {
		int acx = cx+cdx;
		int acy = cy+cdy;
		int aox = ox+odx;
		int aoy = oy+ody;
		int dy;
		// Quick rejects come first: centres more than 8704 apart in Y or 6912 in X, then the
		// unrotated bounding boxes.
		if((dy = acy-aoy)<=8704&&dy>=-8704) {
			int dx;
			if((dx = acx-aox)<=6912&&dx>=-6912) {
				int ca1 = Renderer.getSpriteSize(i, 0);
				int cb1 = Renderer.getSpriteSize(i, 1);
				int ca2 = Renderer.getSpriteSize(i, 2);
				int cb2 = Renderer.getSpriteSize(i, 3);
				int ca12 = Renderer.getSpriteSize(i2, 0);
				int cb12 = Renderer.getSpriteSize(i2, 1);
				int ca22 = Renderer.getSpriteSize(i2, 2);
				int cb22 = Renderer.getSpriteSize(i2, 3);
				int minX1 = acx-(ca2<<8);
				int minY1 = acy-(cb2<<8);
				int maxX1 = minX1+(ca1<<8);
				int maxY1 = minY1+(cb1<<8);
				int minX2 = aox-(ca22<<8);
				int minY2 = aoy-(cb22<<8);
				if(maxY1>=minY2&&minX1<=minX2+(ca12<<8)&&minY1<=minY2+(cb12<<8)&&maxX1>=minX2) {
					int dir=angleToSector(angle);
					int dir2=angleToSector(angle2);
					int z = dir*8+(j*72);
					int z2 = dir2*8+(j2*72);

					quadA[0] = (cornerTable[z]*ca1) / 100 - ca2 + (acx>>8);
					quadA[1] = (cornerTable[z+1]*cb1) / 100 - cb2 + (acy>>8);
					quadA[2] = (cornerTable[z+2]*ca1) / 100 - ca2 + (acx>>8);
					quadA[3] = (cornerTable[z+3]*cb1) / 100 - cb2 + (acy>>8);
					quadA[4] = (cornerTable[z+4]*ca1) / 100 - ca2 + (acx>>8);
					quadA[5] = (cornerTable[z+5]*cb1) / 100 - cb2 + (acy>>8);
					quadA[6] = (cornerTable[z+6]*ca1) / 100 - ca2 + (acx>>8);
					quadA[7] = (cornerTable[z+7]*cb1) / 100 - cb2 + (acy>>8);

					quadB[0] = (cornerTable[z2]*ca12) / 100 - ca22 + (aox>>8);
					quadB[1] = (cornerTable[z2+1]*cb12) / 100 - cb22 + (aoy>>8);
					quadB[2] = (cornerTable[z2+2]*ca12) / 100 - ca22 + (aox>>8);
					quadB[3] = (cornerTable[z2+3]*cb12) / 100 - cb22 + (aoy>>8);
					quadB[4] = (cornerTable[z2+4]*ca12) / 100 - ca22 + (aox>>8);
					quadB[5] = (cornerTable[z2+5]*cb12) / 100 - cb22 + (aoy>>8);
					quadB[6] = (cornerTable[z2+6]*ca12) / 100 - ca22 + (aox>>8);
					quadB[7] = (cornerTable[z2+7]*cb12) / 100 - cb22 + (aoy>>8);

					// Separating-axis test on the edge axes of both quads.
					computeAxes(quadA, axesA, axisStartsA);
					computeAxes(quadB, axesB, axisStartsB);
					boolean b = projectionsOverlap(axesA, axisStartsA, quadB) && projectionsOverlap(axesB, axisStartsB, quadA);
					if(!b) return false;
					if(testOnly) return true;

					// Penetration depth: a ray along the move from the nearest own corner, where
					// the farthest crossing with the other quad's edges gives the depth. The
					// second pass swaps the roles if the first found no crossing.
					int depth = 0;
					int nx1 = 0;
					int ny1 = 0;
					for(int ai=0;ai<2;ai++) {
						int ownW;
						int ownH;
						int ownOx;
						int ownOy;
						int ownX;
						int ownY;
						int otherW;
						int otherH;
						int otherOx;
						int otherOy;
						int otherCx;
						int otherCy;
						if (ai == 0) {
							ownW = ca1;
							ownH = cb1;
							ownOx = ca2;
							ownOy = cb2;
							ownX = cx;
							ownY = cy;
							otherW = ca12;
							otherH = cb12;
							otherOx = ca22;
							otherOy = cb22;
							otherCx = aox;
							otherCy = aoy;
						} else {
							ownW = ca12;
							ownH = cb12;
							ownOx = ca22;
							ownOy = cb22;
							ownX = ox;
							ownY = oy;
							otherW = ca1;
							otherH = cb1;
							otherOx = ca2;
							otherOy = cb2;
							otherCx = acx;
							otherCy = acy;
						}
						int he1 = Integer.MAX_VALUE;
						nx1 = 0;
						ny1 = 0;
						// nearest own corner to the first sprite's center
						for(int cgi=0;cgi<4;cgi++) {
							int abg1 = cgi*2+z;
							if (ai == 1)
								abg1 = cgi*2+z2;
							int cga1x = cornerTable[abg1]*ownW / 100 - ownOx + (ownX>>8);
							int cga1y = cornerTable[abg1+1]*ownH / 100 - ownOy + (ownY>>8);
							int cge3 = (acx>>8)-cga1x;
							int cge4 = (acy>>8)-cga1y;
							int dis;
							if((dis = cge3*cge3+cge4*cge4) < he1) {
								he1 = dis;
								nx1 = cga1x;
								ny1 = cga1y;
							}
						}
						int cer1;
						int cer2;
						if(ai==0) {
							nx1 += cdx>>8;
							ny1 += cdy>>8;
							cer1 = nx1-(cdx>>8)*100;
							cer2 = ny1-(cdy>>8)*100;
						} else {
							cer1 = nx1+(cdx>>8)*100;
							cer2 = ny1+(cdy>>8)*100;
						}
						depth = 0;
						for(int cgi=0;cgi<4;cgi++) {
							int abg2 = cgi*2+z2;
							if (ai == 1)
								abg2 = cgi*2+z;
							int cqx=0;
							// the last edge closes back to the first corner
							if(cgi==3) cqx-=8;
							if(intersectsSegments(nx1, ny1, cer1, cer2,
								cornerTable[abg2]*otherW/100 - otherOx + (otherCx>>8),
								cornerTable[abg2+1]*otherH/100 - otherOy + (otherCy>>8),
								cornerTable[abg2+2+cqx]*otherW/100 - otherOx + (otherCx>>8),
								cornerTable[abg2+3+cqx]*otherH/100 - otherOy + (otherCy>>8), true
							)) {
								int hx = intersectX-nx1;
								int hy = intersectY-ny1;
								int cqz;
								if((cqz = hx*hx+hy*hy) >= depth) {
									depth = cqz+1;
								}
							}
						}
						if(depth > 0) {
							depth = integerSqrt(depth)<<8;
							break;
						}
					}
					// The car is pushed back along its move by depth + 256 units; e.g. a move of
					// (0, 1000) with depth 512 gives a push-back of about (0, 765).
					int push = depth + 256;
					int dis;
					if((dis = integerSqrt(cdx*cdx+cdy*cdy)) < 1) dis = 1;
					int scale = (push<<8)/dis;
					int backX = cdx*scale>>8;
					int backY = cdy*scale>>8;
					int cgf1 = acx-backX;
					int cgf2 = acy-backY;
					// Results: [0] and [1] hold the pushed-back centre, [2] and [3] the contact
					// point in world units, and [4] and [5] the move times 6/5 * 30/12, which is
					// 3.
					spriteCorners[0] = cgf1;
					spriteCorners[1] = cgf2;
					spriteCorners[2] = nx1-(backX>>8)<<8;
					spriteCorners[3] = ny1-(backY>>8)<<8;
					spriteCorners[4] = cdx*6/5*30/12;
					spriteCorners[5] = cdy*6/5*30/12;
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	// Checks whether any corner of the sprite's quad lies left (side 0) or right (side 1) of limit.
	private static final boolean hasNearbyPoint(int x, int y, int dx, int dy, int angle, int frame, int sprite, int limit, int side) {
		// Only the X of each corner at the moved position is tested; a corner at or beyond the
		// limit, in pixels, counts.
		int d = angleToSector(angle);
		int a1 = Renderer.getSpriteSize(sprite, 0);
		int a2 = Renderer.getSpriteSize(sprite, 2);
		int centerX = x+dx;
		int z = d*8+(frame*72);
		boolean r = false;
		for(int i=0;i<4;i++) {
			int c=i*2+z;
			int s=0;
			if(side == 0&&cornerTable[c]*a1 / 100 - a2 + (centerX>>8) <= limit>>8) {
				r=true;
				break;
			}
			if(side == 1&&cornerTable[c]*a1 / 100 - a2 + (centerX>>8) >= limit>>8) {
				r=true;
				break;
			}
		}
		return r;
	}

	/**
	 * Each sprite starts 100 ms after the previous one and circles the car. The angle advances 3
	 * steps per 6 ms, and the radius sine * 12 / 256 * (2048 - elapsed + 10) / 300 pixels shrinks
	 * as the animation ages.
	 */
	private static void drawOrbitItems(int x, int y) {
		int offsetX=0;
		int offsetY=0;
		short[] sprites = orbitSprites;
		for(int i=0;i<sprites.length;i++) {
			int elapsed;
			if((elapsed = orbitTimer-i*100)>=0&&elapsed<=2048-sprites.length*100) {
				int a=elapsed/6;
				a*=3;
				a%=256;
				int b=a+64;
				if(a>255) a-=256;
				if(b>255) b-=256;
				int waveX = sineTable[b]*12/256*(2048-elapsed+10)/300;
				int waveY = sineTable[a]*12/256*(2048-elapsed+10)/300;
				Renderer.drawSprite(waveX+(x-cameraX>>8)+offsetX+64,waveY+(y-cameraY>>8)+offsetY+64,sprites[i]);
			}
		}
	}

	/**
	 * Puts a car back into a clean driving state at minX + 17408, startY + 5120 and clears
	 * swerveCount. updateObjects then moves AI slots to their object.
	 */
	private static final void resetSlot(int slot) {
		hitCooldown[slot] = 0;
		spinRate[slot] = 0;
		knockVelX[slot] = 0;
		knockVelY[slot] = 0;
		speedY[slot] = 0;
		damageTimer[slot] = 0;
		tipTimer[slot] = 0;
		rollTimer[slot] = 0;
		health[slot] = maxHealth;
		inControl[slot] = true;
		angle[slot] = 0;
		crashState[slot] = 0;
		crashTimer[slot] = 0;
		swerveCount = 0;
		posX[slot] = minX + 0x4400;
		posY[slot] = startY + 0x1400;
		stunTimer[slot] = 0;
		fillArray(stuckCounters[slot], 0);
		altitude[slot] = 0;
		verticalSpeed[slot] = 0;
		jumpStrength[slot] = 0;
		holdPushX[slot] = 0;
		holdPushY[slot] = 0;
		slowTimer[slot] = 0;
		airborne[slot] = false;
		if(slot == 1) {
			fillArray(cooldowns[1], 0);
		}
	}

	/**
	 * Draws objects. groundOnly draws only the flat kinds (12, 13, 9, 17..20, 30), the normal pass
	 * draws everything else, and the shadow pass draws shadows. Kinds 38..41, 44, 45 and 15 are
	 * never drawn, and car objects draw their AI car with its shadow.
	 */
	private static void drawEntities(boolean groundOnly, boolean shadows) {
		for(int i=0;i<entityCount;i++) {

			if(!shadows&&groundOnly&&entityKind[i]!=12&&entityKind[i]!=13&&entityKind[i]!=9&&entityKind[i]!=18&&entityKind[i]!=20&&entityKind[i]!=19&&entityKind[i]!=17&&entityKind[i]!=30) continue;

			if(!shadows&&!groundOnly&&(entityKind[i]==12||entityKind[i]==13||entityKind[i]==9||entityKind[i]==18||entityKind[i]==20||entityKind[i]==19||entityKind[i]==17||entityKind[i]==30))
				continue;

			if(entityKind[i]==38||entityKind[i]==39||entityKind[i]==41||entityKind[i]==40)
				continue;

			int cba = (entityX[i]-cameraX)>>8;
			int cbb = (entityY[i]-cameraY)>>8;
			if(entityKind[i]==44||entityKind[i]==15||entityKind[i]==45)
				continue;
			if(entityKind[i]==8||entityKind[i]==42||entityKind[i]==27){
				int r2 = 0;
				int z;
				// Finds the car slot that owns this object.
				for(z=0;z<activeIndices.length&&activeIndices[z]!=i;z++) {}
				if (trafficImage!=null)
					r2 = lookupByAngle(GameData.trafficFrames, angle[z+2]>>8);
				else
					r2 = lookupByAngle(GameData.carFrames, angle[z+2]>>8);
				Renderer.drawSprite(cba+64,cbb+64,GameData.carShadows[angleToSector(angle[z+2]>>8)]);
				if(trafficImage!=null) {
					drawCar(z+2,cba+64,cbb+64,trafficImage,trafficFlashImage,r2);
				} else {
					drawCar(z+2,cba+64,cbb+64,carImage,carFlashImage,r2);
				}
				graphics.setClip(0,0,128,113);
			} else {
				if(shadows) {
					if(GameData.kindShadows[entityKind[i]]> -1)
						Renderer.drawSprite(cba+64,cbb+64,GameData.kindShadows[entityKind[i]]);
				} else {
					if(entityKind[i] == 7) {
						drawImageClipped(cba+64,cbb+64,GameData.kindSprites[entityKind[i]],kind7Image);
						graphics.setClip(0, 0, 128, 113);
					} else
						Renderer.drawSprite(cba+64,cbb+64,GameData.kindSprites[entityKind[i]]);
				}
			}
		}
	}

	/**
	 * Builds a mirrored image twice as wide and twice as tall from 8-bit pixels that follow a
	 * 4-byte header, and encodes it as an indexed PNG.
	 */
	public static final byte[] mirrorToPng(byte[] pixels, byte[] alpha, byte[] palette, int width, int height) {
		byte[] wide = mirrorHorizontal(pixels, width, height, 8);
		byte[] tall = mirrorVertical(wide, width << 1, height, 8);
		return encodePng(tall, width << 1, height << 1, 8, palette, alpha, 0);
	}

	private static final int lookupByAngle(int[] table, int angle) {
		return table[angleToSector(angle)];
	}

	// Maps a signed angle (-128..128) to one of 23 direction sectors; 11 is straight ahead.
	public static final int angleToSector(int angle) {
		// Sectors are 7 wide near straight ahead (±4 is sector 11) and 14 wide beyond ±32; e.g.
		// -20 falls in sector 8 and 50 in sector 17.
		if (angle < -4 && angle >= -11) {
			return 10;
		}
		if (angle < -11 && angle >= -18) {
			return 9;
		}
		if (angle < -18 && angle >= -25) {
			return 8;
		}
		if (angle < -25 && angle >= -32) {
			return 7;
		}
		if (angle > 4 && angle <= 11) {
			return 12;
		}
		if (angle > 11 && angle <= 18) {
			return 13;
		}
		if (angle > 18 && angle <= 25) {
			return 14;
		}
		if (angle > 25 && angle <= 32) {
			return 15;
		}
		if (angle < -32 && angle >= -46) {
			return 6;
		}
		if (angle < -46 && angle >= -60) {
			return 5;
		}
		if (angle < -60 && angle >= -74) {
			return 4;
		}
		if (angle < -74 && angle >= -88) {
			return 3;
		}
		if (angle < -88 && angle >= -102) {
			return 2;
		}
		if (angle < -102 && angle >= -116) {
			return 1;
		}
		if (angle < -116 && angle >= -128) {
			return 0;
		}
		if (angle > 32 && angle <= 46) {
			return 16;
		}
		if (angle > 46 && angle <= 60) {
			return 17;
		}
		if (angle > 60 && angle <= 74) {
			return 18;
		}
		if (angle > 74 && angle <= 88) {
			return 19;
		}
		if (angle > 88 && angle <= 102) {
			return 20;
		}
		if (angle > 102 && angle <= 116) {
			return 21;
		}
		if (angle > 116 && angle <= 128) {
			return 22;
		}
		return 11;
	}

	/**
	 * Bottom bar: tiled background, radar markers, mode clock, boost gauge and item icon.
	 */
	private static final void drawHud() {
		graphics.setClip(0, 0, 128, 128);
		for (int x = 0; x <= 128; x += 28) {
			Renderer.drawSprite(x, 128, 182);
		}
		drawRadarMarkers(8, false);
		drawRadarMarkers(8, true);
		for (int x = 57; x <= 128; x += 28) {
			Renderer.drawSprite(x, 128, 182);
		}
		drawTimer(126, 128, false, false);
		// exhaustActive lasts for one draw after each gauge change.
		if (hudDirty) {
			exhaustActive = true;
		} else {
			exhaustActive = false;
		}
		drawBoostGauge(10, 128, 47);
		hudDirty = false;
		if (itemTimer > -1 && itemOwner == 0) {
			Renderer.drawSprite(67, 121, GameData.kindSprites[itemKind]);
		}
	}

	/**
	 * For objects beyond the top edge, draws a marker at their X: one sprite for ground kinds, a
	 * blinking pair for the others. Only during play, with no result pending.
	 */
	private static final void drawRadarMarkers(int y, boolean groundMarkers) {
		if (endTimer <= -1 && !resultsReady && !rankUp && !worldUnlocked) {
			for (int i = 0; i < entityCount; i++) {
				if ((groundMarkers ? GameData.tileKinds[entityKind[i]] == 0 : GameData.tileKinds[entityKind[i]] == 2) && entityY[i] < basePos - 14498) {
					int x = (entityX[i] - cameraX >> 8) + 64;
					int markerY = y;
					if (groundMarkers) {
						Renderer.drawSprite(x, markerY, 218);
					} else {
						Renderer.drawSprite(x, markerY, 219);
						if (tick % 200 >= 100) {
							Renderer.drawSprite(x, markerY, 220);
						}
					}
				}
			}
			return;
		}
	}

	private static final void drawBoostGauge(int x, int y, int length) {
		drawBar(x, y, length, length, gaugeBackground, 0, false);
		// Fill width is length * gauge / 4096; e.g. 47 * 2048 >> 12 = 23.
		int filled = length * boostGauge >> 12;
		drawBar(x, y, length, filled, gaugeFill, 1, true);
		// Exhaust particles are emitted at the end of the fill while the gauge moves.
		if (exhaustActive && !firstFrame && endTimer == -1 && !isFrozen) {
			exhaustTimer = 100;
			int offsetX = 0;
			int offsetY = 0;
			spawnParticle((byte) 16, cameraX - 16384 + (x + filled << 8) + offsetX - 512, cameraY + 16384 - 1920 + 256 + offsetY - 256,
					1800 + Math.abs(nextRandom() % 700), 0, Math.abs(nextRandom() % 100));
			spawnParticle((byte) 16, cameraX - 16384 + (x + filled << 8) + offsetX - 512, cameraY + 16384 - 1920 + 256 + offsetY + 256,
					1800 + Math.abs(nextRandom() % 700), 0, Math.abs(nextRandom() % 100));
			spawnParticle((byte) 16, cameraX - 16384 + (x + filled << 8) + offsetX - 512, cameraY + 16384 - 1920 + 256 + offsetY + 512,
					1800 + Math.abs(nextRandom() % 700), 0, Math.abs(nextRandom() % 100));
		}
		graphics.setClip(0, 0, 128, 128);
	}

	private static byte[] blockData;
	private static byte[] groupData;
	private static byte[] segmentTable;
	private static int segmentCount;
	private static int activeParticleCount;

	/**
	 * Draws a bar made of a start piece, a repeated middle piece and an end piece.
	 * When animated, the middle pieces scroll and an overlay (sprite 211) is drawn on top.
	 */
	private static final void drawBar(int x, int y, int height, int width, int[] parts, int fill, boolean animated) {
		// The end piece is drawn first, then the middle pieces clipped to end before it, then the
		// start piece at x + fill - 1. When animated, the middle pieces scroll by tick / 40 and
		// the overlay by tick / 20, wrapping every fillWidth + segmentWidth.
		int segmentWidth = Renderer.getSpriteSize(parts[1], 0);
		int endWidth = Renderer.getSpriteSize(parts[2], 0);
		int clipWidth = width;
		Renderer.getGraphics().setClip(x, 0, clipWidth, 128);
		Renderer.drawSprite(x + width - 2, y, parts[2]);
		int fillWidth;
		if ((fillWidth = width - endWidth) > clipWidth) {
			fillWidth = clipWidth;
		}
		if (fillWidth < 0) {
			fillWidth = 0;
		}
		Renderer.getGraphics().setClip(x, 0, fillWidth, 128);
		int passes = 1;
		if (animated) {
			passes = 2;
		}
		for (int pass = 0; pass < passes; pass++) {
			int drawX = x;
			int baseX = x;
			int offset = 0;
			if (animated) {
				drawX -= segmentWidth;
				baseX -= segmentWidth;
			}
			while (drawX < x + width - endWidth) {
				if (animated) {
					if (pass == 0) {
						Renderer.drawSprite(baseX + (offset + tick / 40) % (fillWidth + segmentWidth), y, parts[1]);
					} else {
						Renderer.drawSprite(baseX + (offset + tick / 20) % (fillWidth + segmentWidth), y, 211);
					}
				} else {
					Renderer.drawSprite(drawX, y, parts[1]);
				}
				drawX += segmentWidth;
				offset += segmentWidth;
			}
		}
		Renderer.getGraphics().setClip(x, 0, clipWidth, 128);
		Renderer.drawSprite(x + fill - 1, y, parts[0]);
	}

	/** Draws a one- or two-digit number: the units digit is centred on x, the tens digit left of it. */
	private static final void drawNumber(int x, int y, int[] digits, int value) {
		int digitWidth = Renderer.getSpriteSize(digits[0], 0);
		int drawX = x - (digitWidth >> 1);
		if (value > 9) {
			int tensX = drawX - digitWidth;
			Renderer.drawSprite(tensX, y, digits[value / 10]);
			Renderer.drawSprite(tensX + digitWidth, y, digits[value % 10]);
			return;
		}
		Renderer.drawSprite(drawX, y, digits[value]);
	}

	/** Draws the remaining time; it blinks while time is running low. */
	private static final void drawTimer(int x, int y, boolean alwaysVisible, boolean shortFormat) {
		int drawX = x - 43;
		splitRadix(modeTimer);
		for (int digit = 0; digit < 5; digit++) {
			// Countdown modes blink below 10 s (125 ms on, 125 ms off) unless alwaysVisible.
			// Separators after digits 1 and 3 give mm:ss.t, and shortFormat stops after the
			// seconds.
			if (gameMode != 3 && gameMode != 0 && gameMode != 1 || modeTimer > 10000 || endTimer > -1 || tick % 250 >= 125 || alwaysVisible) {
				Renderer.drawSprite(drawX, y, timerDigitSprites[timeDigits[digit]]);
			}
			drawX += 7;
			if (shortFormat && digit > 2) {
				return;
			}
			if (digit == 1 || digit == 3) {
				if (gameMode != 3 && gameMode != 0 && gameMode != 1 || modeTimer > 10000 || endTimer > -1 || tick % 250 >= 125 || alwaysVisible) {
					Renderer.drawSprite(drawX, y, 203);
				}
				drawX += 4;
			}
		}
	}

	/** Builds an image twice as wide, each row followed by its mirrored copy. */
	private static final byte[] mirrorHorizontal(byte[] source, int width, int height, int bitsPerPixel) {
		if (bitsPerPixel == 4) {
			width >>= 1;
		}
		byte[] result;
		// An empty result returns null. For 4-bit pixels the width counts bytes, and each mirrored
		// byte has its nibbles swapped. Source rows start after a 4-byte header.
		if ((result = new byte[(width << 1) * height]).length == 0) {
			return null;
		}
		int rowStart = 0;
		for (int row = 0; row < height; row++) {
			int targetStart = rowStart << 1;
			for (int column = 0; column < width; column++) {
				result[targetStart + column] = source[4 + rowStart + column];
				if (bitsPerPixel == 4) {
					byte pixels = source[4 + rowStart + width - 1 - column];
					result[targetStart + width + column] = (byte) (pixels >> 4 & 0xf | pixels << 4);
				} else {
					result[targetStart + width + column] = source[4 + rowStart + width - 1 - column];
				}
			}
			rowStart += width;
		}
		return result;
	}

	/** Builds an image twice as tall, followed by its upside-down copy. */
	private static final byte[] mirrorVertical(byte[] source, int width, int height, int bitsPerPixel) {
		if (bitsPerPixel == 4) {
			width >>= 1;
		}
		byte[] result;
		if ((result = new byte[(height << 1) * width]).length == 0) {
			return null;
		}
		for (int row = 0; row < height; row++) {
			for (int column = 0; column < width; column++) {
				// Row r is also written to row 2h - r - 1.
				result[column + row * width] = source[column + row * width];
				result[column + (2 * height - row - 1) * width] = source[column + row * width];
			}
		}
		return result;
	}

	/** Fills in border rows, decorations and new segments as the camera moves. */
	private static final void updateTerrain() {
		// row is the view's top edge in 12-pixel rows. Border tiles are refreshed for the rows
		// newly wrapped into the 64-row map, starting 10 rows past it.
		int row = ((cameraY >> 8) - 64) / 12;
		int borderStart = (row % 64 + 10) % 64;
		if (borderRow != borderStart + 1) {
			int count;
			if (borderRow > borderStart + 1) {
				count = borderRow - (borderStart + 1);
			} else {
				count = 64 + (borderRow - (borderStart + 1));
			}
			short[] evenTiles = null;
			short[] oddTiles = null;
			switch (levelTheme) {
				case 0:
					evenTiles = theme0BorderEven;
					oddTiles = theme0BorderOdd;
					break;
				case 1:
					evenTiles = theme1BorderEven;
					oddTiles = theme1BorderOdd;
					break;
				case 2:
					evenTiles = theme2BorderEven;
					oddTiles = theme2BorderOdd;
					break;
				default:
					break;
			}
			for (int i = 0; i < count; i++) {
				fillTiles((borderStart + i) % 64, 1, (borderStart + i) % 2 == 0 ? evenTiles : oddTiles);
			}
			borderRow = borderStart + 1;
		}
		while (true) {
			// Decor whose row comes within 14 rows of the view is stamped into the overlay. Its
			// row then moves back by the cycle length, so it appears again next cycle, and the
			// segment row moves back 10.
			if (decorRows.length > 0 && row < decorRows[decorIndex] + 14) {
				short[][] pattern = null;
				int column = decorColumns[decorIndex] & 0xf;
				int top = decorRows[decorIndex] & 0x3f;
				switch (decorTypes[decorIndex]) {
					case 0:
						pattern = decorPattern0;
						break;
					case 1:
						pattern = decorPattern1;
						break;
					case 2:
						pattern = decorPattern2;
						break;
					case 3:
						pattern = decorPattern3;
						break;
					case 4:
						pattern = decorPattern4;
						break;
					case 5:
						pattern = decorPattern5;
						break;
					case 6:
						pattern = decorPattern6;
						break;
					case 7:
						pattern = decorPattern7;
						break;
					case 8:
						pattern = decorPattern8;
						break;
					case 9:
						pattern = decorPattern9;
						break;
					case 10:
						pattern = decorPattern10;
						break;
					case 11:
						pattern = decorPattern11;
						break;
					default:
						break;
				}
				int patternWidth = pattern[0].length;
				int patternHeight = pattern.length;
				for (int py = 0; py < patternHeight; py++) {
					for (int px = 0; px < patternWidth; px++) {
						short tile;
						if ((tile = pattern[py][px]) != -1) {
							GameData.overlayTiles[(top + py & 0x3f) * 16 + (column + px & 0xf)] = tile;
						}
					}
				}
				lastSegmentRow -= 10;
				decorRows[decorIndex] -= decorRowStep;
				decorIndex++;
				if (decorIndex >= decorCount) {
					decorIndex = 0;
				}
			}
			int nextRow;
			// When the next segment's row is within reach, its group is placed and a new segment
			// is drawn from the seeded generator, so each level's terrain repeats the same way.
			if ((nextRow = lastSegmentRow + segmentTable[segmentOffset + 1]) < row) {
				return;
			}
			byte segmentX = segmentTable[segmentOffset];
			int groupOffset = (segmentTable[segmentOffset + 2] & 0xff) << 8 | segmentTable[segmentOffset + 3] & 0xff;
			lastSegmentRow = nextRow;
			segmentOffset = 4 * (Math.abs(nextRandomSeeded()) % segmentCount);
			placeGroup(segmentX, nextRow, groupOffset);
		}
	}

	/** Places every block of the group stored at the given offset. */
	private static final void placeGroup(int x, int y, int offset) {
		for (int remaining = groupData[offset++]; remaining > 0; remaining--) {
			int blockX = x + groupData[offset++];
			int blockY = y + groupData[offset++];
			// Block offsets are two-byte big-endian.
			int blockOffset = (groupData[offset] & 0xff) << 8 | groupData[offset + 1] & 0xff;
			offset += 2;
			placeBlock(blockX, blockY, blockOffset);
		}
	}

	/** Copies a block's tiles into the tile map; -1 tiles are left transparent. */
	private static final void placeBlock(int x, int y, int offset) {
		byte width = blockData[offset++];
		byte height = blockData[offset++];
		byte type = blockData[offset];
		short[][] pattern = null;
		switch (levelTheme) {
			case 0:
				switch (type) {
					case 0:
						pattern = theme0Block0;
						break;
					case 1:
						pattern = theme0Block1;
						break;
					case 2:
						pattern = theme0Block2;
						break;
					case 3:
						pattern = theme0Block3;
						break;
					case 4:
						pattern = theme0Block4;
						break;
					case 5:
						pattern = theme0Block5;
						break;
					case 6:
						pattern = theme0Block6;
						break;
					case 7:
						pattern = theme0Block7;
						break;
					case 8:
						pattern = theme0Block8;
						break;
					case 9:
						pattern = theme0Block9;
						break;
					case 10:
						pattern = theme0Block10;
						break;
					default:
						break;
				}
				break;
			case 1:
				switch (type) {
					case 0:
						pattern = theme1Block0;
						break;
					case 1:
						pattern = theme1Block1;
						break;
					case 2:
						pattern = theme1Block2;
						break;
					case 3:
						pattern = theme1Block3;
						break;
					case 4:
						pattern = theme1Block4;
						break;
					case 5:
						pattern = theme1Block5;
						break;
					case 6:
						pattern = theme1Block6;
						break;
					case 7:
						pattern = theme1Block7;
						break;
					case 8:
						pattern = theme1Block8;
						break;
					case 9:
						pattern = theme1Block9;
						break;
					case 10:
						pattern = theme1Block10;
						break;
					case 11:
						pattern = theme1Block11;
						break;
					case 12:
						pattern = theme1Block12;
						break;
					case 13:
						pattern = theme1Block13;
						break;
					case 14:
						pattern = theme1Block14;
						break;
					case 15:
						pattern = theme1Block15;
						break;
					case 16:
						pattern = theme1Block16;
						break;
					case 17:
						pattern = theme1Block17;
						break;
					case 18:
						pattern = theme1Block18;
						break;
					case 19:
						pattern = theme1Block19;
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (type) {
					case 0:
						pattern = theme2Block0;
						break;
					case 1:
						pattern = theme2Block1;
						break;
					case 2:
						pattern = theme2Block2;
						break;
					case 3:
						pattern = theme2Block3;
						break;
					case 4:
						pattern = theme2Block4;
						break;
					case 5:
						pattern = theme2Block5;
						break;
					case 6:
						pattern = theme2Block6;
						break;
					case 7:
						pattern = theme2Block7;
						break;
					case 8:
						pattern = theme2Block8;
						break;
					case 9:
						pattern = theme2Block9;
						break;
					case 10:
						pattern = theme2Block10;
						break;
					case 11:
						pattern = theme2Block11;
						break;
					case 12:
						pattern = theme2Block12;
						break;
					case 13:
						pattern = theme2Block13;
						break;
					case 14:
						pattern = theme2Block14;
						break;
					case 15:
						pattern = theme2Block15;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// Tile coordinates wrap within the 64 x 16 overlay.
		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				short tile;
				if ((tile = pattern[py][px]) != -1) {
					GameData.overlayTiles[(y + py & 0x3f) * 16 + (x + px & 0xf)] = tile;
				}
			}
		}
	}

	private static final void clearParticles() {
		for (int i = 0; i < 200; i++) {
			particleTypes[i] = 0;
		}
		activeParticleCount = 0;
	}

	private static final void spawnParticle(byte type, int x, int y, int velocityX, int velocityY, int lifeReduction) {
		// At 200 live particles the pool is full; otherwise the first free slot is taken. Life
		// starts at the type's lifetime, minus up to 511 ms at random (except for type 7), minus
		// lifeReduction.
		if (activeParticleCount >= 200) {
			return;
		}
		int slot;
		for (slot = 0; slot < 200 && particleTypes[slot] != 0; slot++) {}
		activeParticles[activeParticleCount++] = (byte) slot;
		particleTypes[slot] = type;
		particleX[slot] = x;
		particleY[slot] = y;
		particleVelocityX[slot] = velocityX;
		particleVelocityY[slot] = velocityY;
		particleLife[slot] = GameData.particleLifetimes[type];
		if (type != 7) {
			particleLife[slot] -= nextRandom() & 0x1ff;
		}
		particleLife[slot] -= lifeReduction;
	}

	private static final void updateParticles(int elapsed) {
		for (int i = 0; i < activeParticleCount; i++) {
			int slot = activeParticles[i] & 0xff;
			switch (particleTypes[slot]) {
				// After their first quarter of life, types 8 and 17 gain 70 Y velocity per ms, up
				// to but never above -4000.
				case 8:
				case 17:
					if (particleLife[slot] < GameData.particleLifetimes[particleTypes[slot]] * 3 / 4) {
						particleVelocityY[slot] += elapsed * 70;
						if (particleVelocityY[slot] > -4000) {
							particleVelocityY[slot] = -4000;
						}
					}
					break;
				case 10:
				case 11:
				case 12:
				case 13:
					if (particleLife[slot] < GameData.particleLifetimes[particleTypes[slot]] * 3 / 4) {
						particleVelocityY[slot] += elapsed * 30;
						if (particleVelocityY[slot] > -4000) {
							particleVelocityY[slot] = -4000;
						}
					}
					break;
				// Smoke of type 14 leaves puffs of types 5 and 15 every frame.
				case 14:
					if (particleLife[slot] < GameData.particleLifetimes[particleTypes[slot]] * 3 / 4) {
						particleVelocityY[slot] += elapsed * 30;
					}
					spawnParticle((byte) 5, particleX[slot], particleY[slot], 0, 0, 0);
					spawnParticle((byte) 15, particleX[slot], particleY[slot], 0, 0, 0);
					break;
				// During play type 16 stays fixed to the screen, and it wobbles along Y with a 600
				// ms period.
				case 16:
					if (endTimer == -1) {
						particleX[slot] += cameraStep;
						particleY[slot] += scrollStep;
					}
					if (particleLife[slot] % 600 > 300) {
						particleVelocityY[slot] += elapsed;
						break;
					}
					particleVelocityY[slot] -= elapsed;
					break;
				default:
					break;
			}
			particleLife[slot] -= elapsed;
			if (particleLife[slot] > 0) {
				// Movement is velocity * elapsed >> 8, scaled by 12/30.
				particleX[slot] += (particleVelocityX[slot] * elapsed >> 8) * 12 / 30;
				particleY[slot] += (particleVelocityY[slot] * elapsed >> 8) * 12 / 30;
			} else {
				// expired: free the slot and move the last active entry into its place
				particleTypes[slot] = 0;
				activeParticles[i] = activeParticles[--activeParticleCount];
				i--;
			}
		}
	}

	/**
	 * Filters: drawType9, drawType16 and drawType7 each draw only that type and otherwise leave it
	 * out; type 16 is also clipped from x 7. skipType8And17 leaves out types 8 and 17.
	 */
	private static final void drawParticles(boolean drawType9, boolean skipType8And17, boolean drawType16, boolean drawType7) {
		if (drawType16) {
			graphics.setClip(7, 0, 128, 128);
		}
		for (int i = 0; i < activeParticleCount; i++) {
			int slot = activeParticles[i] & 0xff;
			if ((!skipType8And17 || particleTypes[slot] != 8) && (!skipType8And17 || particleTypes[slot] != 17) && (!drawType9 || particleTypes[slot] == 9) && (drawType9 || particleTypes[slot] != 9)
					&& (!drawType16 || particleTypes[slot] == 16) && (drawType16 || particleTypes[slot] != 16) && (!drawType7 || particleTypes[slot] == 7) && (drawType7 || particleTypes[slot] != 7)) {
				int screenX = (particleX[slot] - cameraX >> 8) + 64;
				int screenY = (particleY[slot] - cameraY >> 8) + 64;
				switch (particleTypes[slot]) {
					case 1:
						{
							int frame;
							// Life-based frames: frame = life / (lifetime / frame count), clamped
							// to the last frame, so an older particle shows lower frames.
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[1] / particleFrames1.length)) > particleFrames1.length - 1) {
								frame = particleFrames1.length - 1;
							}
							Renderer.drawSprite(screenX, screenY, particleFrames1[frame]);
							continue;
						}
					// Type 2 becomes type 3 on its first draw, which records where its trail
					// starts.
					case 2:
						particleTypes[slot] = 3;
						particlePrevScreenX[slot] = screenX;
						particlePrevScreenY[slot] = screenY;
						break;
					case 3:
						break;
					case 4:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[4] / particleFrames4.length)) > particleFrames4.length - 1) {
								frame = particleFrames4.length - 1;
							}
							Renderer.drawSprite(screenX, screenY, particleFrames4[frame]);
							continue;
						}
					case 5:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[5] / particleFrames5.length)) > particleFrames5.length - 1) {
								frame = particleFrames5.length - 1;
							}
							Renderer.drawSprite(screenX, screenY, particleFrames5[frame]);
							continue;
						}
					case 6:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[6] / particleFrames6.length)) > particleFrames6.length - 1) {
								frame = particleFrames6.length - 1;
							}
							Renderer.drawSprite(screenX, screenY, particleFrames6[frame]);
							continue;
						}
					case 7:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[7] / particleFrames7.length)) > particleFrames7.length - 1) {
								frame = particleFrames7.length - 1;
							}
							Renderer.drawSprite(screenX, screenY, particleFrames7[frame]);
							continue;
						}
					case 8:
						{
							int frame = particleLife[slot] / 50 % particleFrames8.length;
							Renderer.drawSprite(screenX, screenY, particleFrames8[frame]);
							continue;
						}
					case 9:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[9] / particleFrames9.length)) > particleFrames9.length - 1) {
								frame = particleFrames9.length - 1;
							}
							Renderer.drawSprite(screenX, screenY, particleFrames9[frame]);
							continue;
						}
					case 10:
						{
							int frame = particleLife[slot] / 50 % particleFrames10.length;
							Renderer.drawSprite(screenX, screenY, particleFrames10[frame]);
							continue;
						}
					case 11:
						{
							int frame = particleLife[slot] / 50 % particleFrames11.length;
							Renderer.drawSprite(screenX, screenY, particleFrames11[frame]);
							continue;
						}
					case 12:
						{
							int frame = particleLife[slot] / 50 % particleFrames12.length;
							Renderer.drawSprite(screenX, screenY, particleFrames12[frame]);
							continue;
						}
					case 13:
						{
							int frame = particleLife[slot] / 50 % particleFrames13.length;
							Renderer.drawSprite(screenX, screenY, particleFrames13[frame]);
							continue;
						}
					case 15:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[15] / particleFrames15.length)) > particleFrames15.length - 1) {
								frame = particleFrames15.length - 1;
							}
							Renderer.drawSprite(screenX, screenY, particleFrames15[frame]);
							continue;
						}
					case 16:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[16] / particleFrames16.length)) > particleFrames16.length - 1) {
								frame = particleFrames16.length - 1;
							}
							Renderer.drawSprite(screenX, screenY, particleFrames16[frame]);
							continue;
						}
					case 17:
						{
							int frame = particleLife[slot] / 50 % particleFrames17.length;
							Renderer.drawSprite(screenX, screenY, particleFrames17[frame]);
							continue;
						}
					default:
						continue;
				}
				// types 2 and 3 leave a fading trail line behind them
				int deltaX = screenX - particlePrevScreenX[slot];
				int deltaY = screenY - particlePrevScreenY[slot];
				particlePrevScreenX[slot] = screenX;
				particlePrevScreenY[slot] = screenY;
				// The trail line darkens as life runs out (colour life / 4). The type 4 frames are
				// drawn on top, offset by 512 ms of life, once that offset life is non-negative.
				int shade = particleLife[slot] >> 2;
				graphics.setColor(shade, shade, 0);
				graphics.drawLine(screenX, screenY, screenX - deltaX, screenY - deltaY);
				int frame;
				if ((frame = (particleLife[slot] - 512) / (GameData.particleLifetimes[4] / particleFrames4.length)) > particleFrames4.length - 1) {
					frame = particleFrames4.length - 1;
				}
				if (frame >= 0) {
					Renderer.drawSprite(screenX, screenY, particleFrames4[frame]);
				}
			}
		}
	}

	/** Overwrites the data of the image's PLTE chunk with the given palette. */
	public static final void replacePalette(byte[] image, byte[] palette) {
		int position;
		// Finds the chunk type, overwrites the bytes after it with the new palette and rewrites
		// the CRC, so the new palette must have the same length as the old one.
		for (position = 0; position < image.length - 4 && (image[position] != 80 || image[position + 1] != 76 || image[position + 2] != 84 || image[position + 3] != 69); position++) {}
		int chunkTypeStart = position;
		position += 4;
		int index = 0;
		while (index < palette.length) {
			image[position++] = palette[index++];
		}
		writeChunkCrc(image, position, chunkTypeStart);
	}


    // -----------------------------------------------------------------------
    // STATE
    // -----------------------------------------------------------------------

    // RNG state B (seeded from levelIndex)
    private static long levelRandomState;

    private static int bufferWidth;
    private static int bufferHeight;
    private static int halfWidth;
    private static int halfHeight;
    public static Image backgroundImage;
    public static Graphics backgroundGraphics;

    // =======================================================================
    // PNG ENCODER
    // =======================================================================
    private static final byte[] encodePng(byte[] pixels, int width, int height, int bitDepth, byte[] plte, byte[] trns, int dataOffset) {
        // Indexed-colour PNG (colour type 3) without compression. Rows are filtered with type 0
        // and stored in uncompressed deflate blocks, one per IDAT chunk.
        int totalInput = pixels.length - dataOffset;
        int stride = bitDepth == 4 ? width >> 1 : width;

        // Each IDAT chunk holds one stored deflate block of whole filtered rows
        int block_size, blocks_per_idat, num_idat_chunks;
        // Each block holds whole rows of stride + 1 bytes and stays under 32751; e.g. stride 32
        // gives 33 * 992 = 32736 bytes, or 992 rows.
        block_size = 32751 - 32751 % (stride + 1);
        blocks_per_idat = block_size / (stride + 1);
        int raw_per_idat = blocks_per_idat * stride;
        num_idat_chunks = (totalInput + raw_per_idat - 1) / raw_per_idat;

        // Upper bound for the buffer: signature, IHDR, PLTE, data with filter bytes, zlib and
        // block headers, Adler-32 and IEND.
        int maxSize = 33 + plte.length
                + 12 + totalInput + height + 2 + 4 + 17 * num_idat_chunks
                + 12;
        if (trns != null) maxSize += 12 + trns.length;

        byte[] out = new byte[maxSize];
        int p = 0;

        if (!crcTableReady) { initCrcTable(); crcTableReady = true; }

        // PNG signature.
        out[p++] = (byte)0x89; out[p++] = 0x50; out[p++] = 0x4E; out[p++] = 0x47;
        out[p++] = 0x0D; out[p++] = 0x0A; out[p++] = 0x1A; out[p++] = 0x0A;

        out[p++] = 0; out[p++] = 0; out[p++] = 0; out[p++] = 13;
        int ihdr = p;
        out[p++] = 'I'; out[p++] = 'H'; out[p++] = 'D'; out[p++] = 'R';
        out[p++] = (byte)(width >>> 24); out[p++] = (byte)(width >>> 16); out[p++] = (byte)(width >>> 8); out[p++] = (byte)width;
        out[p++] = (byte)(height >>> 24); out[p++] = (byte)(height >>> 16); out[p++] = (byte)(height >>> 8); out[p++] = (byte)height;
        out[p++] = (byte)bitDepth;
        out[p++] = 3;
        out[p++] = 0; out[p++] = 0; out[p++] = 0;
        writeChunkCrc(out, p, ihdr);
        p += 4;

        int l = plte.length;
        out[p++] = (byte)(l >>> 24); out[p++] = (byte)(l >>> 16); out[p++] = (byte)(l >>> 8); out[p++] = (byte)l;
        out[p++] = 'P';  out[p++] = 'L'; out[p++] = 'T'; out[p++] = 'E';
        for (int i = 0; i < plte.length; i++) out[p++] = plte[i];
        writeChunkCrc(out, p, p - plte.length - 4);
        p += 4;

        if (trns != null) {
            l = trns.length;
            out[p++] = (byte)(l >>> 24); out[p++] = (byte)(l >>> 16); out[p++] = (byte)(l >>> 8); out[p++] = (byte)l;
            int trnsChunk = p;
            out[p++] = 't'; out[p++] = 'R'; out[p++] = 'N'; out[p++] = 'S';
            for (int i = 0; i < trns.length; i++) out[p++] = trns[i];
            writeChunkCrc(out, p, trnsChunk);
            p += 4;
        }

        int sp = dataOffset;
        l = pixels.length;
        int adler = 1;
        int blk;
        for (; sp < l; sp += blk) {
            blk = Math.min(l - sp, raw_per_idat);
            int numLines = blk / stride;
            boolean first = sp == dataOffset;
            boolean last = blk + sp >= l;
            int dLen = blk + numLines;
            int zLen = dLen + 5;
            if (first) zLen += 2;
            if (last) zLen += 4;
            out[p++] = (byte)(zLen >>> 24); out[p++] = (byte)(zLen >>> 16);
            out[p++] = (byte)(zLen >>> 8); out[p++] = (byte)zLen;
            int chunk = p;
            out[p++] = 'I'; out[p++] = 'D'; out[p++] = 'A'; out[p++] = 'T';
            // The zlib header goes only into the first chunk and the Adler-32 only after the last
            // block, so the chunks together form one zlib stream.
            if (first) { out[p++] = 0x78; out[p++] = 0x01; }
            // Stored-block header: the BFINAL bit, then LEN and its complement NLEN,
            // little-endian.
            out[p++] = (byte)(last ? 1 : 0);
            out[p++] = (byte)dLen; out[p++] = (byte)(dLen >> 8);
            int nLen = 65535 - dLen;
            out[p++] = (byte)nLen; out[p++] = (byte)(nLen >> 8);
            int raw = sp;
            for (int i = 0; i < numLines; i++) {
                out[p++] = 0;
                for (int x = 0; x < stride; x++) out[p++] = pixels[raw++];
            }
            // Adler-32 runs over the filtered bytes of every block, in order.
            adler = adler32(out, p - (blk + numLines), blk + numLines, adler);
            if (last) {
                out[p++] = (byte)(adler >>> 24); out[p++] = (byte)(adler >>> 16);
                out[p++] = (byte)(adler >>> 8); out[p++] = (byte)adler;
            }
            writeChunkCrc(out, p, chunk);
            p += 4;
        }

        // Fixed IEND chunk with its constant CRC.
        out[p++] = 0; out[p++] = 0; out[p++] = 0; out[p++] = 0;
        out[p++] = 'I'; out[p++] = 'E'; out[p++] = 'N'; out[p++] = 'D';
        out[p++] = (byte)0xAE; out[p++] = 0x42; out[p++] = 0x60; out[p++] = (byte)0x82;
        return out;
    }

    private static final int adler32(byte[] buf, int off, int len, int adler) {
        // h1 sums the bytes and h2 sums the h1 values, both modulo 65521.
        int h1 = adler & 0xFFFF, h2 = (adler >> 16) & 0xFFFF;
        for (int bi = 0; bi < len; bi++) {
            h1 = ((buf[off++] & 0xFF) + h1) % 65521;
            h2 = (h2 + h1) % 65521;
        }
        return (h2 << 16) + h1;
    }

    private static final void writeChunkCrc(byte[] out, int crcOff, int dataOff) {
        // CRC over the chunk type and data (dataOff to crcOff), written big-endian at crcOff.
        int crc = (int)(updateCrc(0xFFFFFFFFL, out, dataOff, crcOff - dataOff) ^ 0xFFFFFFFFL);
        out[crcOff++] = (byte)(crc >>> 24);
        out[crcOff++] = (byte)(crc >>> 16);
        out[crcOff++] = (byte)(crc >>> 8);
        out[crcOff] = (byte)crc;
    }

    private static final void initCrcTable() {
        // Standard reflected CRC-32 table for polynomial 0xedb88320.
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) == 1L) c = 0xedb88320L ^ (c >> 1);
                else c >>= 1;
            }
            crcTable[n] = c;
        }
    }

    private static final long updateCrc(long crc, byte[] buf, int off, int len) {
        long c = crc;
        for (int n = 0; n < len; n++) {
            c = crcTable[(int)((c ^ buf[off++]) & 0xff)] ^ (c >> 8);
        }
        return c;
    }

    // =======================================================================
    // DETERMINISTIC RNG

    public static final int nextRandom() {
        // 48-bit linear congruential step with the java.util.Random constants. It returns bits
        // 16..47 as a signed int, so results can be negative, and callers apply Math.abs or masks.
        rngStateA = (rngStateA * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        return (int)(rngStateA >>> 16);
    }

    public static final int nextRandomSeeded() {
        // Same generator on its own state. selectTable seeds it with levelIndex, so terrain
        // segments come out the same on every run of a level.
        levelRandomState = (levelRandomState * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        return (int)(levelRandomState >>> 16);
    }

    public static final void setBufferSize(int bw, int bh) {
        // A buffer of matching size is reused and cleared to black; otherwise a new mutable image
        // is created. halfWidth and halfHeight centre the view on the camera.
        if (backgroundImage != null && bufferWidth == bw && bufferHeight == bh) {
            backgroundGraphics.setColor(0);
            backgroundGraphics.fillRect(0, 0, bufferWidth, bh);
            return;
        }
        bufferWidth = bw;
        bufferHeight = bh;
        halfWidth = bw >> 1;
        halfHeight = bh >> 1;
        backgroundImage = Image.createImage(bw, bh);
        backgroundGraphics = backgroundImage.getGraphics();
    }

    public static final void releaseBuffer() {
        backgroundImage = null;
        backgroundGraphics = null;
    }

    private static final void drawWrappedImage(int camX, int camY, int ox, int oy) {
        // The buffer is a wrapping window on the world. If it has not been drawn since reset, it
        // is painted at the camera first; it is then shown as up to four pieces.
        if (!backgroundReady) {
            graphics.setClip(0, 0, 128, 113);
            drawAt(cameraX >> 8, cameraY >> 8);
            backgroundReady = true;
        }
        // Adding bufferWidth << 8 before the modulo keeps negative camera values positive.
        camX += bufferWidth << 8;
        camY += bufferHeight << 8;
        camX %= bufferWidth;
        camY %= bufferHeight;
        int x0 = camX - halfWidth;
        int y0 = camY - halfHeight;
        int x1 = camX + halfWidth;
        int y1 = camY + halfHeight;
        // Each case picks which buffer edges the view crosses and draws the four quadrants with
        // matching clips.
        if (x0 <= 0 && y0 <= 0) {
            graphics.setClip(-x0 + ox, -y0 + oy, bufferWidth + x0, bufferHeight + y0);
            graphics.drawImage(backgroundImage, -x0 + ox, -y0 + oy, 0);
            graphics.setClip(ox, -y0 + oy, -x0, bufferHeight + y0);
            graphics.drawImage(backgroundImage, -bufferWidth - x0 + ox, -y0 + oy, 0);
            graphics.setClip(ox, oy, -x0, -y0);
            graphics.drawImage(backgroundImage, -bufferWidth - x0 + ox, -bufferHeight - y0 + oy, 0);
            graphics.setClip(-x0 + ox, oy, bufferWidth + x0, -y0);
            graphics.drawImage(backgroundImage, -x0 + ox, -bufferHeight - y0 + oy, 0);
        } else if (x0 <= 0 && y1 >= bufferHeight) {
            int dy = y1 - bufferHeight;
            graphics.setClip(-x0 + ox, oy, bufferWidth + x0, bufferHeight - dy);
            graphics.drawImage(backgroundImage, -x0 + ox, -dy + oy, 0);
            graphics.setClip(ox, oy, -x0, bufferHeight - dy);
            graphics.drawImage(backgroundImage, -bufferWidth - x0 + ox, -dy + oy, 0);
            graphics.setClip(ox, bufferHeight - dy + oy, -x0, dy);
            graphics.drawImage(backgroundImage, -bufferWidth - x0 + ox, bufferHeight - dy + oy, 0);
            graphics.setClip(-x0 + ox, bufferHeight - dy + oy, bufferWidth + x0, dy);
            graphics.drawImage(backgroundImage, -x0 + ox, bufferHeight - dy + oy, 0);
        } else if (x1 >= bufferWidth && y0 <= 0) {
            int dx = x1 - bufferWidth;
            graphics.setClip(ox, -y0 + oy, bufferWidth - dx, bufferHeight + y0);
            graphics.drawImage(backgroundImage, -dx + ox, -y0 + oy, 0);
            graphics.setClip(bufferWidth - dx + ox, -y0 + oy, dx, bufferHeight + y0);
            graphics.drawImage(backgroundImage, bufferWidth - dx + ox, -y0 + oy, 0);
            graphics.setClip(bufferWidth - dx + ox, oy, dx, -y0);
            graphics.drawImage(backgroundImage, bufferWidth - dx + ox, -bufferHeight - y0 + oy, 0);
            graphics.setClip(ox, oy, bufferWidth - dx, -y0);
            graphics.drawImage(backgroundImage, -dx + ox, -bufferHeight - y0 + oy, 0);
        } else {
            int dx = x1 - bufferWidth;
            int dy = y1 - bufferHeight;
            graphics.setClip(ox, oy, bufferWidth - dx, bufferHeight - dy);
            graphics.drawImage(backgroundImage, -dx + ox, -dy + oy, 0);
            graphics.setClip(bufferWidth - dx + ox, oy, dx, bufferHeight - dy);
            graphics.drawImage(backgroundImage, bufferWidth - dx + ox, -dy + oy, 0);
            graphics.setClip(bufferWidth - dx + ox, bufferHeight - dy + oy, dx, dy);
            graphics.drawImage(backgroundImage, bufferWidth - dx + ox, bufferHeight - dy + oy, 0);
            graphics.setClip(ox, bufferHeight - dy + oy, bufferWidth - dx, dy);
            graphics.drawImage(backgroundImage, -dx + ox, bufferHeight - dy + oy, 0);
        }
    }

    /**
     * Paints a world rectangle (in pixels) into the wrapped buffer tile by tile: the ground tile's
     * low byte, then the overlay tile if present. A tile that straddles the buffer's right or
     * bottom edge is drawn again at the wrapped positions.
     */
    private static final void drawTiles(int x0, int y0, int x1, int y1, short[] map) {
        Renderer.setTarget(backgroundGraphics);
        int tx0 = x0 / 12;
        int ty0 = y0 / 12;
        int tx1 = x1 / 12;
        int ty1 = y1 / 12;
        for (int ty = ty0; ty <= ty1; ty++) {
            int clipY = y0 - ty * 12;
            if (clipY < 0) clipY = 0;
            int clipH = (y1 - ty * 12 + 1);
            if (clipH > 12) clipH = 12;
            clipH -= clipY;
            int rowWrapY = (ty * 12) % bufferHeight;
            int px = rowWrapY + clipY;
            for (int tx = tx0; tx <= tx1; tx++) {
                // Map indices wrap at 64 rows and 16 columns.
                int ti = ty & 63;
                int tj = tx & 15;
                int t0 = map[ti * 16 + tj] & 255;
                short t1 = GameData.overlayTiles[ti * 16 + tj];
                int clipX = x0 - tx * 12;
                if (clipX < 0) clipX = 0;
                int clipW = (x1 - tx * 12 + 1);
                if (clipW > 12) clipW = 12;
                clipW -= clipX;
                int rowWrapX = (tx * 12) % bufferWidth;
                int px2 = rowWrapX + clipX;
                backgroundGraphics.setClip(px2, px, clipW, clipH);
                Renderer.drawTile(rowWrapX, rowWrapY, t0);
                if (t1 >= 0) Renderer.drawTile(rowWrapX, rowWrapY, t1);
                int corners = 0;
                if (px2 + clipW >= bufferWidth) {
                    if (px2 < bufferWidth) backgroundGraphics.setClip(0, px, px2 + clipW - bufferWidth, clipH);
                    else backgroundGraphics.setClip(px2 - bufferWidth, px, clipW, clipH);
                    Renderer.drawTile(rowWrapX - bufferWidth, rowWrapY, t0);
                    if (t1 >= 0) Renderer.drawTile(rowWrapX - bufferWidth, rowWrapY, t1);
                    corners++;
                }
                if (px + clipH >= bufferHeight) {
                    if (px < bufferHeight) backgroundGraphics.setClip(px2, 0, clipW, px + clipH - bufferHeight);
                    else backgroundGraphics.setClip(px2, px - bufferHeight, clipW, clipH);
                    Renderer.drawTile(rowWrapX, rowWrapY - bufferHeight, t0);
                    if (t1 >= 0) Renderer.drawTile(rowWrapX, rowWrapY - bufferHeight, t1);
                    corners++;
                }
                if (corners == 2) {
                    int cx0, cw, cy0, ch;
                    if (px2 < bufferWidth) { cx0 = 0; cw = px2 + clipW - bufferWidth; }
                    else { cx0 = px2 - bufferWidth; cw = clipW; }
                    if (px < bufferHeight) { cy0 = 0; ch = px + clipH - bufferHeight; }
                    else { cy0 = px - bufferHeight; ch = clipH; }
                    backgroundGraphics.setClip(cx0, cy0, cw, ch);
                    Renderer.drawTile(rowWrapX - bufferWidth, rowWrapY - bufferHeight, t0);
                    if (t1 >= 0) Renderer.drawTile(rowWrapX - bufferWidth, rowWrapY - bufferHeight, t1);
                }
            }
        }
        Renderer.setTarget(null);
    }

    /**
     * Repaints the whole view-sized area centred on (x, y).
     */
    public static final void drawAt(int x, int y) {
        int lx = x - halfWidth;
        int rx = x + halfWidth - 1;
        drawTiles(lx, y - halfHeight, rx, y + halfHeight - 1, GameData.groundTiles);
    }


    /**
     * Repaints only the strips newly exposed by moving the camera from (wipeMinX, wipeMaxY) to
     * (ax, ay): one vertical strip for the X move, one horizontal strip for the Y move.
     */
    private static final void drawMoved(int wipeMinX, int wipeMaxY, int ax, int ay) {
        int lx = 0, rx = 0, ty = 0, by = 0;
        ty = ay - halfHeight;
        by = ay + halfHeight - 1;
        if (ax < wipeMinX) { lx = ax - halfWidth; rx = wipeMinX - halfWidth - 1; }
        else if (ax > wipeMinX) { lx = wipeMinX + halfWidth; rx = ax + halfWidth - 1; }
        if (ax != wipeMinX) drawTiles(lx, ty, rx, by, GameData.groundTiles);
        lx = ax - halfWidth;
        rx = ax + halfWidth - 1;
        if (ay < wipeMaxY) { ty = ay - halfHeight; by = wipeMaxY - halfHeight - 1; }
        else if (ay > wipeMaxY) { ty = wipeMaxY + halfHeight; by = ay + halfHeight - 1; }
        if (ay != wipeMaxY) drawTiles(lx, ty, rx, by, GameData.groundTiles);
    }

    private static final void syncScroll() {
        cameraX = smoothCameraX;
        cameraY = basePos;
    }

    /**
     * Bit-by-bit integer square root: returns floor(sqrt(n)) for non-negative n, e.g. 50 for 2500.
     */
    private static final int integerSqrt(int n) {
        int xk, bs, sh;
        xk = 0;
        bs = 32768;
        sh = 15;
        do {
            int bsw = ((xk << 1) + bs) << sh;
            sh--;
            if (n >= bsw) { xk += bs; n -= bsw; }
        } while ((bs >>= 1) != 0);
        return xk;
    }

    /**
     * Draws one sprite from a sheet image, using the sprite's offset inside the image (size fields
     * 4 and 5). It is clipped to the 128 x 113 play area and skipped entirely when outside it.
     */
    private static final void drawImageClipped(int x, int y, int i, Image img) {
        int w = Renderer.getSpriteSize(i, 0);
        int h = Renderer.getSpriteSize(i, 1);
        int rx = Renderer.getSpriteSize(i, 2);
        int ry = Renderer.getSpriteSize(i, 3);
        int ofsx = Renderer.getSpriteSize(i, 4);
        int ofsy = Renderer.getSpriteSize(i, 5);
        int bx = x - rx;
        int by = y - ry;
        if (bx > 128) return;
        if (by > 113) return;
        if (bx + w < 0) return;
        if (by + h < 0) return;
        if (bx + w > 128) w = 128 - bx;
        else if (bx < 0) { int cut = 0 - bx; bx += cut; w -= cut; ofsx += cut; }
        if (by + h > 113) h = 113 - by;
        else if (by < 0) { int cut = 0 - by; by += cut; h -= cut; ofsy += cut; }
        graphics.setClip(bx, by, w, h);
        graphics.drawImage(img, bx - ofsx, by - ofsy, 0);
    }

    private static final void splitRadix(int rest) {
        // Each digit is the quotient by its divisor; the remainder passes on to the next digit.
        for (int i = 0; i < 5; i++) {
            timeDigits[i] = rest / digitDivisors[i];
            rest -= timeDigits[i] * digitDivisors[i];
        }
    }

    /**
     * Seeds the terrain generator with levelIndex and picks the theme's segment, group and block
     * tables. Each segment entry is four bytes: X, row step and a two-byte group offset. Theme 3
     * leaves the tables as they were.
     */
    private static void selectTable() {
        levelRandomState = levelIndex;
        switch (levelTheme) {
            case 0:
                segmentCount = GameData.theme0Segments.length / 4;
                segmentOffset = 4 * (Math.abs(nextRandomSeeded()) % segmentCount);
                segmentTable = GameData.theme0Segments;
                groupData = theme0Groups;
                blockData = GameData.theme0BlockShapes;
                break;
            case 1:
                segmentCount = GameData.theme1Segments.length / 4;
                segmentOffset = 4 * (Math.abs(nextRandomSeeded()) % segmentCount);
                segmentTable = GameData.theme1Segments;
                groupData = theme1Groups;
                blockData = GameData.theme1BlockShapes;
                break;
            case 2:
                segmentCount = GameData.theme2Segments.length / 4;
                segmentOffset = 4 * (Math.abs(nextRandomSeeded()) % segmentCount);
                segmentTable = GameData.theme2Segments;
                groupData = theme2Groups;
                blockData = GameData.theme2BlockShapes;
                break;
        }
    }

    /**
     * Writes a row pattern into map rows, wrapping at 1024 tiles, and clears their overlay.
     */
    private static final void fillTiles(int firstRow, int numRows, short[] row) {
        for (int r = firstRow; r < firstRow + numRows; r++)
            for (int x = 0; x < row.length; x++) {
                GameData.groundTiles[(r * 16 + x) % 1024] = row[x];
                GameData.overlayTiles[(r * 16 + x) % 1024] = -1;
            }
    }

    /**
     * Remembered message box arguments, from which init rebuilds the box.
     */
    private static int messageBoxText;
    private static int messageBoxArg;
    private static int messageBoxArg2;

    /**
     * Draws each slot's marks as lines between matching corners of successive history entries,
     * starting from the live position while skidding. A span is drawn only where both entries had
     * that corner pair on.
     */
    private static void drawSkidMarks()
    {
        for (int key = 0; key < 7; key++)
        {
            // Dark grey, or black while slowed.
            graphics.setColor(1579032);

            if (slowTimer[key] > 0)
            {
                graphics.setColor(0);
            }

            // Start at the live position while recording, otherwise at the newest history entry
            int order = skidding[key] && endTimer == -1 ? 0 : 1;
            int idx;

            if (key < 2)
            {
                if (order == 0)
                {
                    idx = lookupByAngle(GameData.carFrames, angle[key] >> 8);
                }
                else
                {
                    idx = lookupByAngle(GameData.carFrames, skidAngle[key][0] >> 8);
                }
            }
            else if (order == 0)
            {
                idx = lookupByAngle(GameData.trafficFrames, angle[key] >> 8);
            }
            else
            {
                idx = lookupByAngle(GameData.trafficFrames, skidAngle[key][0] >> 8);
            }

            boolean firstPair;
            boolean secondPair;

            if (skidding[key] && endTimer == -1)
            {
                layoutSprite(posX[key], posY[key], angle[key], idx, false);
                firstPair = skidPairs[key][0];
                secondPair = skidPairs[key][1];
            }
            else
            {
                layoutSprite(skidX[key][0], skidY[key][0], skidAngle[key][0], idx, false);
                firstPair = skidFirstPairs[key][0];
                secondPair = skidSecondPairs[key][0];
            }

            for (int j = 0; j < 8; j++)
            {
                // Near straight ahead (within ±8448), the corners are nudged by skidOffsets
                // pixels.
                if (order == 0 ? angle[key] > -8448 && angle[key] < 8448 : skidAngle[key][0] > -8448 && skidAngle[key][0] < 8448)
                {
                    skidPoints[j] = spriteCorners[j] + (skidOffsets[j] << 8);
                }
                else
                {
                    skidPoints[j] = spriteCorners[j];
                }
            }

            // While skidding, each active pair sheds three dust particles per corner each frame.
            if (skidding[key] && endTimer == -1 && slowTimer[key] <= 0)
            {
                int step = -scrollRamp * 7;

                for (int k = 0; k < 3; k++)
                {
                    if (skidPairs[key][0])
                    {
                        spawnParticle((byte) 9, skidPoints[0], skidPoints[1] + k * 1024, nextRandom() % 1024, step, 0);
                        spawnParticle((byte) 9, skidPoints[2], skidPoints[3] + k * 1024, nextRandom() % 1024, step, 0);
                    }

                    if (skidPairs[key][1])
                    {
                        spawnParticle((byte) 9, skidPoints[4], skidPoints[5] + k * 1024, nextRandom() % 1024, step, 0);
                        spawnParticle((byte) 9, skidPoints[6], skidPoints[7] + k * 1024, nextRandom() % 1024, step, 0);
                    }
                }
            }

            for (; order < 25; order++)
            {
                if (key < 2)
                {
                    idx = lookupByAngle(GameData.carFrames, skidAngle[key][order] >> 8);
                }
                else
                {
                    idx = lookupByAngle(GameData.trafficFrames, skidAngle[key][order] >> 8);
                }

                layoutSprite(skidX[key][order], skidY[key][order], skidAngle[key][order], idx, false);

                for (int i = 0; i < 8; i++)
                {
                    if (skidAngle[key][order] > -8448 && skidAngle[key][order] < 8448)
                    {
                        spriteCorners[i] += skidOffsets[i] << 8;
                    }
                }

                boolean nextFirstPair = skidFirstPairs[key][order];
                boolean nextSecondPair = skidSecondPairs[key][order];

                for (int i = 0; i < 8; i += 2)
                {
                    if (firstPair && nextFirstPair && i < 4 || secondPair && nextSecondPair && i >= 4)
                    {
                        int x0 = (skidPoints[i] - cameraX >> 8) + 64;
                        int y0 = (skidPoints[i + 1] - cameraY >> 8) + 64;
                        int x1 = (spriteCorners[i] - cameraX >> 8) + 64;
                        int y1 = (spriteCorners[i + 1] - cameraY >> 8) + 64;

                        // Three adjacent lines give the trail a width of three pixels
                        for (int j = 0; j < 3; j++)
                        {
                            graphics.drawLine(x0 + j - 1, y0, x1 + j - 1, y1);
                        }
                    }
                }

                for (int i = 0; i < 8; i++)
                {
                    skidPoints[i] = spriteCorners[i];
                }

                firstPair = nextFirstPair;
                secondPair = nextSecondPair;
            }
        }
    }

    /**
     * Every 250 ms each slot's history moves down one step. A skidding slot records its position;
     * otherwise an empty entry is inserted, so marks disappear after 25 steps.
     */
    private static void advanceSkidMarks(int elapsed)
    {
        if (endTimer != -1)
        {
            return;
        }

        for (int i = 0; i < 7; i++)
        {
            if ((skidTimers[i] += elapsed) > 250)
            {
                skidTimers[i] -= 250;

                if (skidding[i])
                {
                    recordSkid(i);
                }
                else
                {
                    for (int j = 24; j > 0; j--)
                    {
                        skidX[i][j] = skidX[i][j - 1];
                        skidY[i][j] = skidY[i][j - 1];
                        skidAngle[i][j] = skidAngle[i][j - 1];
                        skidFirstPairs[i][j] = skidFirstPairs[i][j - 1];
                        skidSecondPairs[i][j] = skidSecondPairs[i][j - 1];
                    }

                    skidFirstPairs[i][0] = false;
                    skidSecondPairs[i][0] = false;
                }
            }
        }
    }

    /**
     * Inserts the current position, angle and pair flags at index 0, dropping the oldest entry.
     */
    private static void recordSkid(int key)
    {
        if (endTimer != -1)
        {
            return;
        }

        for (int i = 24; i > 0; i--)
        {
            skidX[key][i] = skidX[key][i - 1];
            skidY[key][i] = skidY[key][i - 1];
            skidAngle[key][i] = skidAngle[key][i - 1];
            skidFirstPairs[key][i] = skidFirstPairs[key][i - 1];
            skidSecondPairs[key][i] = skidSecondPairs[key][i - 1];
        }

        skidX[key][0] = posX[key];
        skidY[key][0] = posY[key];
        skidAngle[key][0] = angle[key];
        skidFirstPairs[key][0] = skidPairs[key][0];
        skidSecondPairs[key][0] = skidPairs[key][1];
    }

    /**
     * Only cars on the ground that are not rolling leave marks; pairs already on stay on.
     */
    private static void startSkid(int key, boolean firstPair, boolean secondPair)
    {
        if (rollTimer[key] != 0 || altitude[key] != 0)
        {
            return;
        }

        skidding[key] = true;

        if (firstPair)
        {
            skidPairs[key][0] = true;
        }

        if (secondPair)
        {
            skidPairs[key][1] = true;
        }
    }

    /**
     * Ends marks and records the final point; does nothing after the round has ended.
     */
    private static void stopSkid(int key, boolean firstPair, boolean secondPair)
    {
        if (endTimer != -1)
        {
            return;
        }

        if (skidding[key])
        {
            recordSkid(key);
        }

        skidding[key] = false;

        if (firstPair)
        {
            skidPairs[key][0] = false;
        }

        if (secondPair)
        {
            skidPairs[key][1] = false;
        }
    }

    /**
     * Rebuilds the open message box from its remembered arguments.
     */
    public static final void init()
    {
        if (initState == 1)
        {
            showMessageBox(messageBoxText, messageBoxArg, messageBoxArg2);
        }
    }

    /**
     * Builds a message box view with one label. Text 116 fills in one of two strings by current
     * world; other texts take zero, one or two string arguments. Opening sets initState to 1,
     * which pauses update.
     */
    private static void showMessageBox(int textId, int argId, int argId2)
    {
        messageBoxText = textId;
        messageBoxArg = argId;
        messageBoxArg2 = argId2;
        Label label;
        String text;
        messageBox = new GameView();
        messageBox.setProp(10, 128);
        messageBox.setProp(3, 32);
        messageBox.setProp(4, 64);
        messageBox.setProp(2, 0);
        messageBox.setProp(12, 63);
        messageBox.setProp(0, 3);

        if (textId == 116)
        {
            if (GameData.currentWorld == 0)
            {
                text = Renderer.getFormattedString(116, new String[] { Renderer.getString(45) });
                label = new Label(text, -1, messageBox, -1);
            }
            else
            {
                text = Renderer.getFormattedString(116, new String[] { Renderer.getString(46) });
                label = new Label(text, -1, messageBox, -1);
            }
        }
        else if (argId < 0)
        {
            text = Renderer.getString(textId);
            label = new Label(text, -1, messageBox, -1);
        }
        else if (argId2 >= 0)
        {
            text = Renderer.getFormattedString(textId, new String[] { Renderer.getString(argId), Renderer.getString(argId2) });
            label = new Label(text, -1, messageBox, -1);
        }
        else
        {
            text = Renderer.getFormattedString(textId, new String[] { Renderer.getString(argId) });
            label = new Label(text, -1, messageBox, -1);
        }

        label.setAttr(9, 62);
        label.setAttr(0, 3);
        label.setText(text, -1);
        messageBox.addItem(label);
        initState = 1;
    }
}
