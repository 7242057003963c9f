import javax.microedition.lcdui.Graphics;

public final class BattleScene {
   private static boolean paused;
   private static final byte[] fontData;
   private static int[] mapTop;
   private static int[] mapLeft;
   private static boolean[] slotBusy;
   public static final short[] bossPalette;
   private static int[] bossX;
   private static int[] bossY;
   private static int stage;
   private static Graphics graphics;
   public static int soundId;
   private static boolean isFrozen;
   private static int[] activeIndices;
   private static int[] entityX;
   private static int[] entityY;
   private static int[] entityKind;
   public static boolean dirty2;
   private static final int[] hiScoreTable;
   private static int[] hiScoreValues;
   private static int[] bgScroll;
   private static byte[] compressedData;
   private static final short[] itemCostDeltas;
   private static final short[] itemRewards;
   private static int[] coinX;
   private static int[] checkpointPoints;
   private static int[] boxA;
   private static int[] boxB;
   private static int[] axesA;
   private static int[] axesB;
   private static int[] projA;
   private static int[] doorFrame;
   private static final int[] defaultIcons;
   private static final int[] iconOverrides;
   private static int lockTimer;
   public static boolean hasDrawn;
   private static final int[] orbitX;
   private static final int[] orbitY;
   public static int pauseMenuIndex;
   private static final short[][] effectStamp0;
   private static final short[][] effectStamp1;
   private static final short[][] effectStamp6;
   private static final short[][] effectStamp7;
   private static final short[][] effectStamp2;
   private static final short[][] effectStamp3;
   private static final short[][] effectStamp8;
   private static final short[][] effectStamp9;
   private static final short[][] effectStamp4;
   private static final short[][] effectStamp5;
   private static final short[][] effectStamp10;
   private static final short[][] effectStamp11;
   private static final byte[] keyTableA;
   private static final byte[] keyTableB;
   private static short[] rowStartA;
   private static short[] archerFrames;
   private static short[] flameFrames;
   private static short[] knightFrames;
   private static short[] mageFrames;
   private static short[] rogueFrames;
   private static short[] orbFrames;
   private static short[] rowStartH;
   private static short[] rowStartI;
   private static short[] dustFrames;
   private static short[] bloodFrames;
   private static short[] dropFrames;
   private static short[] bulletFrames;
   private static short[] explosionFrames;
   private static byte[] encodedTable;
   private static int[] particleX2;
   private static int[] particleY2;
   private static int[] particleLastX;
   private static int[] particleLastY;
   private static int[] particleVelX;
   private static int[] particleVelY;
   private static int[] particleLife;
   private static byte[] packedTiles;
   private static long[] crcTable;
   private static boolean crcTableReady;
   private static long rngStateA;
   public static byte[] sineTable;
   private static int[] ammo;
   private static int[] audioLengths;
   private static final int[] audioRates;
   private static final short[] keyMapA;
   private static final short[] keyMapB;
   private static final short[] keyMapC;
   private static final short[] keyMapD;
   private static final short[] keyMapE;
   private static final short[][] textRowsA;
   private static final short[][] textRowsB;
   private static final short[][] textRowsC;
   private static final short[][] textRowsD;
   private static final short[][] textRowsE;
   private static final short[][] textRowsF;
   private static final short[][] textRowsG;
   private static final short[][] textRowsH;
   private static final short[][] textRowsI;
   private static final short[][] textRowsJ;
   private static final short[][] textRowsK;
   private static final byte[] tableA;
   private static final short[] themeCTilesA;
   private static final short[] heightTable;
   private static final short[][] menuRowsA;
   private static final short[][] menuRowsB;
   private static final short[][] menuRowsC;
   private static final short[][] menuRowsD;
   private static final short[][] menuRowsE;
   private static final short[][] menuRowsF;
   private static final short[][] menuRowsG;
   private static final short[][] menuRowsH;
   private static final short[][] menuRowsI;
   private static final short[][] menuRowsJ;
   private static final short[][] menuRowsK;
   private static final short[][] menuRowsL;
   private static final short[][] menuRowsM;
   private static final short[][] menuRowsN;
   private static final short[][] menuRowsO;
   private static final short[][] menuRowsP;
   private static final short[][] menuRowsQ;
   private static final short[][] menuRowsR;
   private static final short[][] menuRowsS;
   private static final short[][] menuRowsT;
   private static final byte[] tableB;
   private static final short[] pathX;
   private static final short[] pathXAlt;
   private static final short[][] pathRowsA;
   private static final short[][] pathRowsB;
   private static final short[][] pathRowsC;
   private static final short[][] pathRowsD;
   private static final short[][] pathRowsE;
   private static final short[][] pathRowsF;
   private static final short[][] pathRowsG;
   private static final short[][] pathRowsH;
   private static final short[][] pathRowsI;
   private static final short[][] pathRowsJ;
   private static final short[][] pathRowsK;
   private static final short[][] pathRowsL;
   private static final short[][] pathRowsM;
   private static final short[][] pathRowsN;
   private static final short[][] pathRowsO;
   private static final short[][] pathRowsP;
   private static final byte[] tableC;
   private static int[][] histX;
   private static int[][] histY;
   private static int[][] histZ;
   private static boolean[] hitFlags;
   private static final int[] hitOffsets;
   private static int[] curPoints;
   private static boolean[][] collisionA;
   private static boolean[][] collisionB;
   private static boolean[][] collisionC;
   private static int[] collisionCounts;
   public static final int[] colorPalette;

   // Draws the enabled segments (seven per kind) of a segment-style glyph centred on x, y.
   public static final void drawEdgeBox(int x, int y, int kind, int width, int height, int count, int offset) {
      int halfW = width >> 1;
      int halfH = height >> 1;
      if (kind == 1) {
         x -= halfW;
      }

      if (GameData.sideFlags[kind * 7]) {
         drawSegment(x - halfW, y - halfH, x + halfW, y - halfH, count, offset);
      }

      if (GameData.sideFlags[kind * 7 + 1]) {
         drawSegment(x - halfW, y - halfH, x - halfW, y, count, offset);
      }

      if (GameData.sideFlags[kind * 7 + 2]) {
         drawSegment(x + halfW, y - halfH, x + halfW, y, count, offset);
      }

      if (GameData.sideFlags[kind * 7 + 3]) {
         drawSegment(x - halfW, y, x + halfW, y, count, offset);
      }

      if (GameData.sideFlags[kind * 7 + 4]) {
         drawSegment(x - halfW, y, x - halfW, y + halfH, count, offset);
      }

      if (GameData.sideFlags[kind * 7 + 5]) {
         drawSegment(x + halfW, y, x + halfW, y + halfH, count, offset);
      }

      if (GameData.sideFlags[kind * 7 + 6]) {
         drawSegment(x - halfW, y + halfH, x + halfW, y + halfH, count, offset);
      }
   }

   // Draws a tapered segment of count lines, alternating sides, with a black outline.
   private static void drawSegment(int x1, int y1, int x2, int y2, int count, int offset) {
      int toggle = 1;
      int horizontal = x1 != x2 ? 1 : 0;

      for(int step = 0; step < count; ++step) {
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
      fontData = new byte[]{-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};
      mapTop = new int[5];
      mapLeft = new int[5];
      slotBusy = new boolean[8];
      bossPalette = new short[]{-1, 228, 230, 229};
      int[] widthSteps = new int[]{1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 1};
      bossX = new int[3];
      bossY = new int[3];
      stage = 1;
      soundId = 0;
      isFrozen = false;
      activeIndices = new int[5];
      entityX = new int[30];
      entityY = new int[30];
      entityKind = new int[30];
      dirty2 = false;
      hiScoreTable = new int[]{10000, 5000, 5000, 0, 5000, 5000, 5000};
      hiScoreValues = new int[2];
      bgScroll = new int[10];
      compressedData = new byte[10];
      itemCostDeltas = new short[]{98, 94, 95, 99, 96, 97};
      itemRewards = new short[]{100, 101, 102, 103};
      coinX = new int[]{
         0, 92, 86, 100, 100, 7, 20, 0, 0, 88, 67, 100, 100, 14, 38, 0, 0, 76, 49, 100, 100, 28, 51, 0, 0, 67, 33, 100, 100, 35, 65, 0,
         0, 37, 21, 100, 100, 58, 85, 0, 0, 0, 100, 0, 100, 100, 0, 100, 0, 63, 21, 0, 100, 42, 85, 100, 0, 33, 33, 0, 110, 75, 75, 110,
         0, 24, 49, 0, 110, 82, 61, 110, 0, 12, 67, 0, 110, 96, 48, 110, 0, 8, 86, 0, 110, 103, 30, 110, 0, 0, 100, 0, 100, 100, 0, 100,
         14, 0, 100, 10, 76, 110, 0, 102, 35, 0, 100, 17, 58, 110, 0, 96, 59, 0, 100, 24, 41, 110, 0, 81, 74, 0, 105, 30, 30, 110,
         0, 71, 90, 0, 100, 63, 20, 100, 0, 40, 0, 0, 100, 0, 100, 100, 0, 100, 80, 100, 100, 37, 20, 0, 0, 60, 69, 100,
         100, 70, 35, 0, 0, 39, 59, 100, 100, 76, 51, 0, 0, 29, 35, 100, 100, 83, 68, 0, 0, 14, 14, 100, 100, 90, 86, 0, 0, 8
      };
      checkpointPoints = new int[8];
      boxA = new int[8];
      boxB = new int[8];
      axesA = new int[4];
      axesB = new int[4];
      projA = new int[2];
      doorFrame = new int[2];
      defaultIcons = new int[]{193, 194, 195, 196, 197, 198, 199, 200, 201, 202};
      iconOverrides = new int[]{183, 184, 185, 186, 187, 188, 189, 190, 191, 192};
      lockTimer = 0;
      hasDrawn = true;
      orbitX = new int[]{208, 207, 209};
      orbitY = new int[]{215, 210, 216};
      pauseMenuIndex = -1;
      effectStamp0 = new short[][]{{178, -1}, {180, 179}, {137, 174}, {137, 174}, {137, 174}, {177, 176}, {175, -1}};
      effectStamp1 = new short[][]{{-1, 171}, {172, 173}, {167, 137}, {167, 137}, {167, 137}, {169, 170}, {-1, 168}};
      effectStamp6 = new short[][]{
         {178, -1}, {180, 179}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {137, 174}, {177, 176}, {175, -1}
      };
      effectStamp7 = new short[][]{
         {-1, 171}, {172, 173}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {167, 137}, {169, 170}, {-1, 168}
      };
      effectStamp2 = new short[][]{{55, -1}, {54, 56}, {54, 51}, {54, 51}, {54, 51}, {54, 53}, {52, -1}};
      effectStamp3 = new short[][]{{-1, 49}, {50, 48}, {45, 48}, {45, 48}, {45, 48}, {47, 48}, {-1, 46}};
      effectStamp8 = new short[][]{{55, -1}, {54, 56}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 51}, {54, 53}, {52, -1}};
      effectStamp9 = new short[][]{{-1, 49}, {50, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {45, 48}, {47, 48}, {-1, 46}};
      effectStamp4 = new short[][]{{20, -1}, {22, 21}, {19, 15}, {19, 15}, {19, 15}, {18, 17}, {16, -1}};
      effectStamp5 = new short[][]{{-1, 12}, {13, 14}, {7, 11}, {7, 11}, {7, 11}, {9, 10}, {-1, 8}};
      effectStamp10 = new short[][]{
         {20, -1}, {22, 21}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {19, 15}, {18, 17}, {16, -1}
      };
      effectStamp11 = new short[][]{
         {-1, 12}, {13, 14}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {7, 11}, {9, 10}, {-1, 8}
      };
      keyTableA = new byte[]{10, 11, 12};
      keyTableB = new byte[]{10, 11, 13};
      bloodFrames = null;
      dropFrames = null;
      rowStartA = new short[]{111, 112, 113, 114};
      archerFrames = new short[]{360, 359, 358};
      flameFrames = new short[]{214, 213, 212};
      orbFrames = new short[]{101, 100, 99};
      rowStartH = new short[]{104, 103, 102};
      rowStartI = new short[]{110, 109, 108};
      dustFrames = new short[]{107, 106, 105};
      bloodFrames = new short[]{299, 298, 297, 296, 295};
      dropFrames = new short[]{277, 278, 279};
      bulletFrames = new short[]{352, 351, 350, 349, 348};
      explosionFrames = new short[]{357, 356, 355, 354, 353};
      knightFrames = new short[]{119, 118, 117, 116, 115};
      rogueFrames = new short[]{124, 123, 122, 121, 120};
      mageFrames = new short[]{267, 266, 265};
      encodedTable = new byte[200];
      particleX2 = new int[200];
      particleY2 = new int[200];
      particleLastX = new int[200];
      particleLastY = new int[200];
      particleVelX = new int[200];
      particleVelY = new int[200];
      particleLife = new int[200];
      packedTiles = new byte[200];
      crcTable = new long[256];
      crcTableReady = false;
      rngStateA = System.currentTimeMillis();
      sineTable = null;
      ammo = new int[7];
      audioLengths = new int[5];
      audioRates = new int[]{600000, 60000, 10000, 1000, 100};
      keyMapA = new short[]{133, 64, 80, 80};
      keyMapB = new short[]{-40, -40, -40, -38, -21, -43, -21, -14, -21, -43, -21, -42, -40, -40, -40};
      keyMapC = new short[]{-40, -40, -40, -38, -21, -18, -21, -14, -21, -18, -21, -42, -40, -40, -40};
      keyMapD = new short[]{133, 134, 129, 154, 142, 155, 142, 140, 142, 155, 142, 153, 131, 133, 134};
      keyMapE = new short[]{135, 136, 130, 154, 142, 141, 142, 140, 142, 141, 142, 153, 132, 135, 136};
      textRowsA = new short[][]{{135}};
      textRowsB = new short[][]{{136, 139}, {134, 136}};
      textRowsC = new short[][]{{139}};
      textRowsD = new short[][]{{143, 144}, {145, 146}};
      textRowsE = new short[][]{{147, 148}, {149, 150}};
      textRowsF = new short[][]{{330}};
      textRowsG = new short[][]{{333}, {336}};
      textRowsH = new short[][]{
         {-1, -1, 133, 159}, {-1, -1, 133, 158}, {162, 162, 162, 158}, {166, 166, 166, 158}, {164, 164, 164, 158}, {165, 165, 165, 158}, {163, 163, 163, 158}, {-1, -1, -1, 156}
      };
      textRowsI = new short[][]{
         {160, 133, -1, -1}, {161, 133, -1, -1}, {161, 162, 162, 162}, {161, 166, 166, 166}, {161, 164, 164, 164}, {161, 165, 165, 165}, {161, 163, 163, 163}, {157, -1, -1, -1}
      };
      textRowsJ = new short[][]{{151}};
      textRowsK = new short[][]{{152}};
      tableA = new byte[]{
         1, 1, -6, 0, 0, 1, 13, -6, 0, 0, 1, 1, -6, 0, 6, 1, 13, -6, 0, 6, 1, 1, -6, 0, 12, 1, 13, -6,
         0, 15, 2, 0, -6, 0, 18, 13, -6, 0, 9, 2, 1, -6, 0, 12, 13, -6, 0, 21, 1, 0, -6, 0, 24, 1, 15, -6, 0, 27,
         2, 1, -6, 0, 18, 5, -6, 0, 30, 2, 9, -6, 0, 33, 13, -6, 0, 21, 1, 5, -6, 0, 36, 1, 9, -6, 0, 39,
         2, 0, -8, 0, 42, 11, -8, 0, 45, 2, 1, -6, 0, 18, 14, -6, 0, 27, 2, 1, -6, 0, 24, 13, -6, 0, 21,
         2, 1, -6, 0, 9, 12, -6, 0, 3, 2, 0, -6, 0, 9, 13, -6, 0, 9
      };
      themeCTilesA = new short[]{64, 67, 27, 39, 33, 41, 33, 31, 33, 41, 33, 40, 57, 57, 57};
      heightTable = new short[]{64, 67, 27, 39, 33, 32, 33, 31, 33, 32, 33, 40, 57, 57, 57};
      menuRowsA = new short[][]{{25, 26}};
      menuRowsB = new short[][]{{62}, {63}};
      menuRowsC = new short[][]{{329}};
      menuRowsD = new short[][]{{332}, {335}};
      menuRowsE = new short[][]{{28}};
      menuRowsF = new short[][]{{29}};
      menuRowsG = new short[][]{{30}};
      menuRowsH = new short[][]{{30}, {29}};
      menuRowsI = new short[][]{{38}};
      menuRowsJ = new short[][]{{58, -1}, {-1, -1}, {60, -1}};
      menuRowsK = new short[][]{{60, -1}, {-1, -1}, {60, 59}};
      menuRowsL = new short[][]{{58, 61}, {-1, 61}, {-1, -1}};
      menuRowsM = new short[][]{{58, 59}, {-1, 59}, {-1, 61}};
      menuRowsN = new short[][]{{42}, {42}, {42}};
      menuRowsO = new short[][]{{43}, {-1}, {43}};
      menuRowsP = new short[][]{{44}, {44}};
      menuRowsQ = new short[][]{{65, 66}};
      menuRowsR = new short[][]{{68}};
      menuRowsS = new short[][]{{35, 34}, {37, 36}};
      menuRowsT = new short[][]{{65, 66}, {68, -1}, {65, 66}};
      tableB = new byte[]{
         1, 1, -2, 0, 0, 1, 14, -2, 0, 3, 1, 5, -2, 0, 6, 1, 9, -2, 0, 9, 2, 5, -2, 0, 12, 12, -2, 0,
         45, 2, 8, -2, 0, 15, 12, -2, 0, 48, 1, 5, -2, 0, 18, 1, 9, -2, 0, 21, 1, 6, -2, 0, 24, 1, 9, -2, 0, 27,
         2, 4, -2, 0, 30, 12, -2, 0, 51, 2, 11, -2, 0, 33, 12, -2, 0, 45, 2, 5, -2, 0, 36, 12, -2, 0, 54, 2, 10,
         -2, 0, 39, 12, -2, 0, 48, 1, 2, -2, 0, 42, 1, 11, -2, 0, 57, 1, 11, -2, 0, 60, 2, 3, -2, 0, 63, 12, -2,
         0, 51, 2, 1, -2, 0, 66, 12, -2, 0, 48, 2, 2, -2, 0, 69, 12, -2, 0, 45, 2, 2, -2, 0, 72, 12, -2, 0, 48,
         2, 1, -2, 0, 75, 12, -2, 0, 45
      };
      pathX = new short[]{86, 87, 85, 79, 78, 84, 78, 76, 78, 84, 78, 83, 86, 87, 85};
      pathXAlt = new short[]{86, 87, 85, 79, 78, 77, 78, 76, 78, 77, 78, 83, 86, 87, 85};
      pathRowsA = new short[][]{{97, 74, 75}, {2, 3, 81}, {4, 5, 81}, {73, 71, 72}};
      pathRowsB = new short[][]{{97, 74, 75}, {82, 81, 81}, {80, 82, 81}, {73, 71, 72}};
      pathRowsC = new short[][]{{91}};
      pathRowsD = new short[][]{{6}};
      pathRowsE = new short[][]{{334}};
      pathRowsF = new short[][]{{23, 23, 23, 24, 23, 23, 23}};
      pathRowsG = new short[][]{{328}};
      pathRowsH = new short[][]{{331}, {334}};
      pathRowsI = new short[][]{{95}};
      pathRowsJ = new short[][]{{92}};
      pathRowsK = new short[][]{{93}};
      pathRowsL = new short[][]{{94}};
      pathRowsM = new short[][]{{96}};
      pathRowsN = new short[][]{{88}};
      pathRowsO = new short[][]{{89}};
      pathRowsP = new short[][]{{90}};
      tableC = new byte[]{
         2, 0, -4, 0, 0, 12, -5, 0, 0, 2, 0, -4, 0, 3, 12, -5, 0, 3, 2, 1, -4, 0, 6, 13, -5, 0, 6, 1, 5,
         -2, 0, 9, 1, 10, -2, 0, 9, 1, 10, -2, 0, 12, 1, 4, -2, 0, 15, 2, 5, -5, 0, 18, 12, -5, 0, 0, 2, 9, -5,
         0, 21, 0, -4, 0, 3, 2, 0, -2, 0, 27, 12, -2, 0, 27, 2, 0, -3, 0, 30, 12, -5, 0, 0, 2, 12, -2, 0, 33, 0,
         -4, 0, 3, 2, 0, -2, 0, 36, 12, -2, 0, 36, 2, 2, -2, 0, 39, 14, -2, 0, 39, 2, 2, -3, 0, 42, 12, -5, 0, 0,
         2, 14, -2, 0, 45, 0, -4, 0, 3
      };
      histX = new int[7][25];
      histY = new int[7][25];
      histZ = new int[7][25];
      hitFlags = new boolean[7];
      hitOffsets = new int[]{3, 4, -3, 4, -3, -4, 3, -4};
      curPoints = new int[8];
      collisionA = new boolean[7][2];
      collisionB = new boolean[7][25];
      collisionC = new boolean[7][25];
      collisionCounts = new int[7];
      colorPalette = new int[]{
         8000, 14000, 20000, 150000, 120000, 90000, 8000, 12000, 16000, 10000, 18000, 25000, 135000, 105000, 75000, 4000, 8000, 12000, 4000, 8000, 12000, 30000, 45000, 60000, 6000, 12000, 18000,
         10000, 15000, 20000, 120000, 90000, 60000, 4000, 8000, 12000, 35000, 50000, 65000, 120000, 90000, 60000, 8000, 12000, 20000, 10000, 15000, 20000, 6000, 10000, 14000, 30000, 40000, 50000
      };
   }
}
