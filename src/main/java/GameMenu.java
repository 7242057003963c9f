/*
 * Runs the game's front end: the start-up splash sequence, every menu screen, saving and loading
 * of progress, and the staged loading of race assets before a race begins. handleCommand works one
 * step per call and returns the next step number, or 0 when the command is finished. The ids
 * passed to GameEngine.changeState match its cases, so the usual start-up order is event 1, then
 * 0, then 2 (sound prompt), then 3 or 4, then 1 (splashes and save load), then the menus.
 * onCommand takes the command ids carried by soft keys and items, and either hands them to
 * GameEngine.changeState or calls buildScreen, which refills the single shared mainMenu. Level
 * progress lives in static arrays here and in GameData; saveGame writes them in a fixed order that
 * loadGame reads back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * After the static initializer this is only ever 0 or 1. "static" stays 1, "wapstatic" goes to
     * 2 and then to 1, "wap" goes to 2 and then back to 0, and any other value or a missing
     * property gives 0. In the main menu, 1 links the extra item to screen 41 and any other
     * non-zero value links it to screen 40.
     */
    public static int moreGamesMode = 0;

    /**
     * Indexed by currentWorld when a race starts in handleCommand case 6; only a positive entry is
     * passed to playMusic. With every entry at -1, no music starts there unless other code stores
     * a positive id.
     */
    public static final int[] pendingActions = new int[]{-1, -1, -1};

    /**
     * The last byte of the save record. Every fresh start sets it to 3, and each splash sequence
     * that ends while hasLives is true uses up one.
     */
    private static byte livesLeft = 0;
    /**
     * When true at the end of the splash sequence, advanceSplash shows screen 45 instead of the
     * main menu and then clears this flag. It is set whenever livesLeft is above zero on load, and
     * always on a fresh start.
     */
    private static boolean hasLives = false;
    /**
     * While true, update subtracts each frame's milliseconds from countdown. When the countdown
     * reaches zero, it jumps to the main menu as if command 17 had been chosen.
     */
    private static boolean timerActive = false;
    private static int countdown = 6000;
    /**
     * Screen 27 adds two summary items, stars and rank, before its three world items. Command 28
     * subtracts this value, so the first world item at menu index 2 gives worldIndex 0.
     */
    private static final int menuOffset = 2;
    /**
     * splashImages, splashScreens, splashDurations and splashColors are parallel arrays indexed by
     * splashIndex. The screens are the resources loaded per step of command 1, the images are the
     * sprites drawn, the durations are in milliseconds, and the colors are the background fill.
     */
    private static final int[] splashImages;
    private static final int[] splashScreens;
    private static final int[] splashDurations;
    private static final int[] splashColors;
    /**
     * Width of each row of unlocked, which must be at least the largest entry of rowSizes.
     */
    public static final int slotsPerRow = 6;
    /**
     * Levels per world. A level's flat index, as used by GameData's arrays and themeMap, is the
     * sum of the earlier worlds' sizes plus its slot, so world 2 slot 1 is 6 + 4 + 1 = 11. The
     * three sizes add up to totalSlots.
     */
    public static final int[] rowSizes = new int[]{6, 4, 4};
    /**
     * Number of distinct theme values in themeMap (0 to 3), and the size of the availability table
     * in the quick-race pick.
     */
    public static final int themeCount = 4;
    public static final int totalSlots = 14;
    public static final int[] worldLabelIds = new int[]{59, 60, 61};
    /**
     * Theme of each level, indexed by flat level index. Choosing a level copies its entry into
     * currentTheme and GameData.currentTheme.
     */
    public static final byte[] themeMap = new byte[]{0, 3, 0, 3, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2};
    /**
     * Text id of each level's name, indexed by world and then slot, with the same row lengths as
     * rowSizes.
     */
    public static final int[][] levelNameIds = new int[][]{{26, 28, 29, 31, 32, 33}, {34, 35, 37, 38}, {40, 41, 42, 43}};
    /**
     * Must stay ascending. The player's rank is the number of these totals that the summed stars
     * reach, from 0 to 7, which indexes the eight entries of rankNameIds. For example, 25 stars
     * reaches 6, 12 and 22, giving rank 3.
     */
    public static final byte[] starThresholds = new byte[]{6, 12, 22, 32, 42, 52, 62};
    public static final int[] rankNameIds;
    public static final int[] levelData;
    public static final int[] prices = new int[]{5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500,
            10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500,
            10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500};
    public static final short[] menuTextIds = new short[]{-1, -1, -1, -1, -1, -1, 76, 75, 75, 84, 77, 78, 79, 80, 81, 82, 83, -1, -1, -1, 88, 111, 112};

    public static final byte[] levelFlags;
    public static final short[] iconIds;
    public static final short[] altIconIds;
    public static final int[] menuItemIdsA = new int[]{84, 85, 86, 87, 88, 94, 101, 100, 99, 98, 97, 96, 102, 103, 104, 105, 106, 95, 93, 92, 91, 90, 89};
    public static final int[] menuItemIdsB;
    /**
     * Null while no menu is shown, which is the case during the race and during splashes.
     * Otherwise it always refers to mainMenu, the one Menu instance that buildScreen clears and
     * refills for every screen.
     */
    private Menu currentScreen = null;
    private Menu mainMenu = new Menu();
    /**
     * Top-level mode: 1 before start-up, 2 while splashes run, 3 while menus run and 4 while
     * racing. Key handling, updating and drawing all branch on it.
     */
    private int state = 1;
    /**
     * Frame counter for drawSplash. It cycles 0 to 2 while the loading sprite is available and 0
     * to 20 for the fallback progress bar.
     */
    private int animFrame = 0;
    /**
     * Index into the splash tables. It is -1 while the loading animation plays before the first
     * splash image.
     */
    private int splashIndex;
    private long lastTickMillis;
    /**
     * Saved with progress. A value of 1 sends the world-selection item to screen 34, and any other
     * value sends it to information screen 39 first.
     */
    public static byte selectedMode;
    /**
     * Selection phase. 0 is the plain menus, 1 is the option detail screen (30 or 38), where
     * handleSelectKey cycles selectedIndex, and 2 is the level list of one world. Vertical
     * centering in buildScreen applies only in phases 0 and 2.
     */
    private byte phase;
    /**
     * Option shown on the detail screens, from 0 up to the number of extra unlocked worlds.
     * Command 26 sets it from the world just played, and the quick race sets it at random.
     */
    public static byte selectedIndex = 0;
    /**
     * Icon id of the first item on the detail screens. clearSelection sets it to -1 just before
     * that item is built.
     */
    private static int selectedItem;
    /**
     * Becomes true when a race starts and false when progress is wiped or a new selection starts.
     * While true, the main menu offers the resume item, and leaving for a new race or world
     * selection goes through confirmation screens 46 and 47.
     */
    public boolean inGame = false;
    /**
     * Set by key 5 during the race or by event 3. The next processKey call then changes to state 5
     * instead of updating the race.
     */
    private boolean stopRequested;
    /**
     * World whose levels screen 28 lists. It is set by command 28 from the selected stats item.
     */
    public static int worldIndex = 0;
    /**
     * Holds a slot within currentWorld while screen 35 is shown, and holds a flat level index
     * after a level is picked (commands 29 and 30, and the quick race). Screen 35 therefore resets
     * any value beyond the current row.
     */
    private static int levelOffset = 0;
    private static int currentTheme;
    /**
     * unlocked[world][slot]. Only the first rowSizes[world] entries of each row are used, saved or
     * loaded. Slot 0 of a world decides whether that world can be entered at all.
     */
    public static boolean[][] unlocked = new boolean[3][slotsPerRow];
    public static byte currentWorld = 0;
    /**
     * Chooses where the OK soft key of screen 38 leads: world selection (34) after a level was
     * picked by hand, or the main menu (18) after a quick race.
     */
    public static boolean needsRebuild = false;

    static {
        String moreGamesImpl;
        // A missing property leaves the "more games" entry off the main menu.
        if ((moreGamesImpl = GameEngine.midlet.getAppProperty("MoreGames_Impl")) == null) {
            moreGamesMode = 0;
        } else {
            // Lowercasing first makes the property match regardless of case.
            String impl = moreGamesImpl.toLowerCase();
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

            // A mode of 2 is only an intermediate value here: "wap" falls back to 0 and
            // "wapstatic" settles on 1.
            if (moreGamesMode != 0) {
                GameEngine.midlet.getAppProperty("MoreGames_WAP_URI");
                if (impl.equals("wap")) {
                    moreGamesMode = 0;
                }

                if (impl.equals("wapstatic")) {
                    moreGamesMode = 1;
                }
            }
        }

        splashImages = new int[]{3, 0};
        splashScreens = new int[]{8, 7};
        splashDurations = new int[]{3000, 3000};
        splashColors = new int[]{0, 0};
        // Tables built here but not referenced anywhere
        short[] worldSpriteIds = {-78, -79, -77};
        byte[] padding = {11, 13, 11, 13};
        // Eight rank names, one for each rank value 0 to 7 produced from starThresholds.
        rankNameIds = new int[]{64, 66, 67, 68, 70, 72, 73, 74};
        levelData = new int[]{1, 2, 400, 2, 3, 400, 1, 2, 400, 2, 3, 400, 2, 3, 370, 1, 1, 510, 2, 3, 350, 1, 1, 510, 2, 3, 340, 9, 8, 530, 4, 5, 330, 9, 8, 530, 4, 5, 320, 9, 8, 530, 4, 5, 310, 9, 8, 530, 5, 6, 290, 9, 8, 600, 5, 6, 280, 5, 4, 600, 9, 8, 200, 5, 4, 700, 9, 8, 150, 5, 4, 700, 9, 8, 100, 5, 4, 700, 6, 5, 100, 3, 2, 750};
        boolean[] layoutFlags = {true, true, true, false, true, true, true, false, false, true, false, false, true, false, true,
                false, true, true, true, false, true, true, false, true, true, false, true, true, false, true, true,
                true, false, true, false, true, true, false, true, false, true, true, true, true, false, true, true,
                true, true, true, false, true, false, false, true, false, true, true, true, true, true, true, true,
                true, true, true, true, false, true, false};
        boolean[] levelEnabled = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true,
                true, true, true, true, true, true, true, true, true, true, true, true, true, true};
        levelFlags = new byte[]{0, 0, 0, 0, 0, 0, 2, 2, 1, 0, 1, 1, 1, 2, 2, 0, 2, 1, 1, 1, 1, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1};
        short[] altIconOrder = {72, 70, 71, 69, 75, 73, 66};
        iconIds = new short[]{77, 62, 76, 64, 63, 78, 61, 131, 120, 44, 40, 55, 48, 47, 39, 61, 41, 25, 26, 28, 27, 56, 42, 53,
                -486, 43, 30, 120, 45, 54, -481, 60, 58, 59, 35, 38, 37, 36, -1, -1, -1, -1, 120, -1, -1, -1};
        short[] iconOverrides = {-1, -1, -1, -1, -1, -1, -1, -511, -1, -505, -503, -510, -509, -1, -502, -1, -503, -1, -1, -1, -1,
                -1, -1, -510, -1, -510, -510, -1, -1, -1, -1, -1, -507, -508, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1};
        altIconIds = new short[]{-1, -1, 85, 86, -1, 87, -1};
        int[] thresholdValues = {0, 768, 1023, 1023, 511, 640, 400, 640, 2023, 1023, 2023, 2023, 2023, 2023, 1023, 1023, 480, 2023};
        menuItemIdsB = new int[]{108, 109, 110, 111, 112, 118, 125, 124, 123, 122, 121, 120, 126, 127, 128, 129, 130, 119, 117, 116, 115, 114,
                113};
        int[] menuSpriteIds = {-566, -567, -568, -569, -570, -571, -578, -577, -576, -575, -574, -573, -579, -580, -581, -582,
                -583, -572, -565, -564, -563, -562, -561};
    }

    /**
     * Clears every item, soft key and focus reference left over from the previous screen,
     * reapplies the base style, and then fills the menu according to type, which is also stored in
     * menu.type for onItemFocus and handleCommand case 2. The number passed with each soft key and
     * item matches a case of onCommand, where -1 means the item does nothing when chosen. The
     * method ends by making mainMenu current, refreshing it, forcing a full redraw and, in phases
     * 0 and 2, centering it vertically.
     */
    private void buildScreen(int type) {
        mainMenu.clear();
        mainMenu.removeSoftKey(0);
        mainMenu.removeSoftKey(1);
        // The item links are cleared by hand so that focus cannot point into the items of the
        // previous screen.
        mainMenu.firstItem = null;
        mainMenu.focusedItem = null;
        mainMenu.type = type;
        mainMenu.setStyle(9, 22);
        mainMenu.setLayout(12, 22);
        mainMenu.setStyle(5, 256);
        mainMenu.setStyle(8, 0);
        switch (type) {
            // Sound prompt shown at start-up. The two soft keys carry commands 3 and 4, which
            // onCommand passes to GameEngine.changeState, and handleCommand turns sound on for 3
            // and off for 4.
            case 16: {
                mainMenu.setLayout(2, 16);
                mainMenu.setTitle(null, 0, 1);
                mainMenu.setSoftKey(0, GameEngine.getText(9), 0, 3, false);
                mainMenu.setSoftKey(1, GameEngine.getText(10), 0, 4, false);
                mainMenu.addItem(new MenuItem(GameEngine.getText(17), -1, mainMenu, -1));
                break;
            }
            case 17:
            case 18: {
                // Opening the main menu by any route stops the countdown started with screen 45.
                timerActive = false;
                mainMenu.setStyle(9, 22);
                mainMenu.setLayout(12, 22);
                mainMenu.setTitle(null, 0, 1);
                mainMenu.setSoftKey(0, GameEngine.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameEngine.getText(7), 0, 23, false);
                // The resume item (command 6) appears only after a race has been started in this
                // session.
                if (inGame) {
                    mainMenu.addItem(new MenuItem(GameEngine.getText(25), -1, mainMenu, 6));
                }
                mainMenu.addItem(new MenuItem(GameEngine.getText(18), -1, mainMenu, 7));
                // Both branches show the same label; only the target differs, following
                // selectedMode.
                if (selectedMode == 1) {
                    mainMenu.addItem(new MenuItem(GameEngine.getText(58), -1, mainMenu, 34));
                } else {
                    mainMenu.addItem(new MenuItem(GameEngine.getText(58), -1, mainMenu, 39));
                }
                mainMenu.addItem(new MenuItem(GameEngine.getText(19), -1, mainMenu, 27));
                mainMenu.addItem(new MenuItem(GameEngine.getText(20), -1, mainMenu, 19));
                mainMenu.addItem(new MenuItem(GameEngine.getText(21), -1, mainMenu, 22));
                mainMenu.addItem(new MenuItem(GameEngine.getText(22), -1, mainMenu, 21));
                if (moreGamesMode != 0) {
                    int moreGamesTarget;
                    if (moreGamesMode == 1) {
                        moreGamesTarget = 41;
                    } else {
                        moreGamesTarget = 40;
                    }

                    mainMenu.addItem(new MenuItem(GameEngine.getText(137), -1, mainMenu, moreGamesTarget));
                }

                mainMenu.addItem(new MenuItem(GameEngine.getText(7), -1, mainMenu, 23));
                break;
            }
            // Options screen. The sound item's label is chosen from the current setting, and
            // command 12 later rewrites it in place when the setting changes.
            case 19: {
                mainMenu.setTitle(GameEngine.getText(20), -1, 1);
                mainMenu.setSoftKey(0, GameEngine.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameEngine.getText(133), -1, mainMenu, 20));
                mainMenu.addItem(new MenuItem(GameEngine.getText(GameEngine.isSoundOn() ? 135 : 136), -1, mainMenu, 12));
                break;
            }
            // Confirmation for wiping progress. Yes runs command 11 and no goes back to options
            // (19).
            case 20: {
                mainMenu.setTitle(GameEngine.getText(133), -1, 1);
                mainMenu.setSoftKey(0, GameEngine.getText(9), 0, 11, false);
                mainMenu.setSoftKey(1, GameEngine.getText(10), 0, 19, true);
                mainMenu.addItem(new MenuItem(GameEngine.getText(134), -1, mainMenu, -1));
                break;
            }
            case 21: {
                mainMenu.setStyle(9, 22);
                mainMenu.setLayout(12, 22);
                mainMenu.setTitle(GameEngine.getText(22), -1, 1);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 17, true);
                // Inserts the MIDlet-Version attribute from the application descriptor into text
                // 52.
                mainMenu.addItem(new MenuItem(GameEngine.formatText(52, new String[]{GameEngine.midlet.getAppProperty("MIDlet-Version")}), -1, mainMenu, -1));
                break;
            }
            case 22: {
                mainMenu.setStyle(9, 22);
                mainMenu.setLayout(12, 22);
                mainMenu.setTitle(GameEngine.getText(21), -1, 1);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameEngine.formatText(130, new String[]{GameEngine.getText(50)}), -1, mainMenu, -1));
                mainMenu.addItem(new MenuItem(GameEngine.getText(49), -1, mainMenu, -1));
                // Footer item added without a target, with style 1 set before its text.
                MenuItem footer;
                (footer = new MenuItem()).setStyle(1, 0);
                mainMenu.addItem(footer);
                footer.setText(GameEngine.getText(47), -1);
                break;
            }
            // Quit confirmation. Yes sends command 10, which calls GameEngine.quit, and no returns
            // to the main menu.
            case 23: {
                mainMenu.setTitle(GameEngine.getText(7), -1, 1);
                mainMenu.setSoftKey(0, GameEngine.getText(9), 0, 10, false);
                mainMenu.setSoftKey(1, GameEngine.getText(10), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameEngine.getText(134), -1, mainMenu, -1));
                break;
            }
            // Stats screen. It totals the stars of all 14 levels, turns the total into a rank
            // through starThresholds, and then lists the three worlds with command 28. The two
            // summary items come first, which is why command 28 subtracts menuOffset.
            case 27: {
                mainMenu.setTitle(GameEngine.getText(19), -1, 1);
                byte rank = 0;
                int totalStars = 0;

                int i;
                for (i = 0; i < totalSlots; ++i) {
                    totalStars += GameData.levelStars[i];
                }

                // Counts every threshold reached rather than stopping early, which gives the same
                // result only because the thresholds ascend.
                for (i = 0; i < starThresholds.length; ++i) {
                    if (starThresholds[i] <= totalStars) {
                        ++rank;
                    }
                }

                MenuItem starsItem;
                (starsItem = new MenuItem(new StringBuffer().append("").append(totalStars).toString(), 81, mainMenu, -1)).setStyle(15, 5592405);
                mainMenu.addItem(starsItem);
                MenuItem rankItem;
                (rankItem = new MenuItem(new StringBuffer().append(GameEngine.getText(63)).append(" ").append(GameEngine.getText(rankNameIds[rank])).toString(), -1, mainMenu, -1)).setStyle(15, 5592405);
                mainMenu.addItem(rankItem);
                rankItem.setStyle(15, 5592405);
                mainMenu.setSoftKey(0, GameEngine.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 17, true);
                for (i = 0; i < 3; ++i) {
                    mainMenu.addItem(new MenuItem(GameEngine.getText(worldLabelIds[i]), -1, mainMenu, 28));
                }
                break;
            }
            // Read-only level list for worldIndex, with every item's target set to -1. Icon 24
            // marks a locked level without a score, an unlocked level without a score has no icon
            // (-1), and a scored level shows the rank icon for its stored rank.
            case 28: {
                mainMenu.setLayout(14, GameEngine.screenWidth >> 3);
                mainMenu.setLayout(15, GameEngine.screenWidth >> 3);
                mainMenu.setTitle(GameEngine.getText(19), -1, 1);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 27, true);
                int offset = 0;

                int level;
                // Converts the world into the flat index of its first level, for example
                // worldIndex 2 gives 6 + 4 = 10.
                for (level = 0; level < worldIndex; ++level) {
                    offset += rowSizes[level];
                }

                for (level = 0; level < rowSizes[worldIndex]; ++level) {
                    short icon;
                    if (GameData.levelScores[level + offset] <= 0) {
                        if (!unlocked[worldIndex][level]) {
                            icon = 24;
                        } else {
                            icon = -1;
                        }
                    } else {
                        icon = GameData.rankIcons[GameData.levelRanks[level + offset]];
                    }

                    MenuItem levelItem;
                    mainMenu.setStyle(9, 22);
                    (levelItem = new MenuItem(GameEngine.getText(levelNameIds[worldIndex][level]), icon, mainMenu, -1)).setStyle(13, 8);
                    if (!unlocked[worldIndex][level]) {
                        levelItem.setStyle(15, 5592405);
                    }

                    mainMenu.addItem(levelItem);
                }
                break;
            }
            // Detail screen for option selectedIndex. Types 29 and 30 offer start (command 8) and
            // back to the level list (35). Type 38, used after a race or a quick-race pick, has a
            // single OK key whose target follows needsRebuild. Indexes 0 and 1 have their own
            // texts, and every other value shows the third set.
            case 29:
            case 30:
            case 38: {
                if (type == 38) {
                    mainMenu.setTitle(GameEngine.getText(124), -1, 1);
                    if (needsRebuild) {
                        mainMenu.setSoftKey(0, GameEngine.getText(8), 0, 34, true);
                    } else {
                        mainMenu.setSoftKey(0, GameEngine.getText(8), 0, 18, true);
                    }
                } else {
                    mainMenu.setTitle(GameEngine.getText(16), -1, 1);
                    mainMenu.setSoftKey(0, GameEngine.getText(5), 0, 8, true);
                    mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 35, true);
                }

                String heading;
                String details;
                String summary;
                if (selectedIndex == 0) {
                    heading = GameEngine.getText(44);
                    details = GameEngine.formatText(131, new String[]{Integer.toString(270), Integer.toString(167)});
                    summary = GameEngine.formatText(132, new String[]{Integer.toString(360)});
                } else if (selectedIndex == 1) {
                    heading = GameEngine.getText(45);
                    details = GameEngine.formatText(131, new String[]{Integer.toString(280), Integer.toString(173)});
                    summary = GameEngine.formatText(132, new String[]{Integer.toString(406)});
                } else {
                    heading = GameEngine.getText(46);
                    details = GameEngine.formatText(131, new String[]{Integer.toString(300), Integer.toString(186)});
                    summary = GameEngine.formatText(132, new String[]{Integer.toString(420)});
                }

                // The first item takes selectedItem as its icon, so resetting it here always
                // leaves that item without an icon.
                clearSelection();
                mainMenu.addItem(new MenuItem((String) null, selectedItem, mainMenu, -1));
                mainMenu.addItem(new MenuItem(heading, -1, mainMenu, -1));
                mainMenu.setStyle(9, 22);
                mainMenu.addItem(new MenuItem(details, -1, mainMenu, -1));
                mainMenu.addItem(new MenuItem(summary, -1, mainMenu, -1));
                break;
            }
            // World selection. Each label shows how many levels at the start of the world are
            // unlocked against the world size, for example "… 3/6". A world with slot 0 locked
            // gets icon 24, no target and the dimmed style, while an open world leads to command
            // 35.
            case 34: {
                mainMenu.setLayout(14, GameEngine.screenWidth >> 3);
                mainMenu.setLayout(15, GameEngine.screenWidth >> 3);
                mainMenu.setTitle(GameEngine.getText(58), -1, 1);
                mainMenu.setSoftKey(0, GameEngine.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 17, true);

                for (int world = 0; world < 3; ++world) {
                    // Count the unlocked levels at the start of this world
                    int unlockedCount;
                    // Counts only the unbroken run of unlocked slots from slot 0, stopping at the
                    // first locked slot or at the end of the row.
                    for (unlockedCount = 0; unlockedCount < unlocked[world].length && unlocked[world][unlockedCount]; ++unlockedCount) {
                    }

                    MenuItem worldItem = new MenuItem(
                            new StringBuffer().append(GameEngine.getText(worldLabelIds[world])).append(" ").append(unlockedCount).append("/").append(rowSizes[world])
                                    .toString(), unlocked[world][0] ? -1 : 24, mainMenu, unlocked[world][0] ? 35 : -1);
                    if (!unlocked[world][0]) {
                        worldItem.setStyle(15, 5592405);
                    }
                    mainMenu.addItem(worldItem);
                }
                break;
            }
            case 35: {
                // levelOffset may still hold a flat index from an earlier choice, so any value at
                // or beyond this world's row size is dropped to 0.
                levelOffset = levelOffset >= rowSizes[currentWorld] ? 0 : levelOffset;
                mainMenu.setSoftKey(0, GameEngine.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 34, true);
                int offset = 0;

                int level;
                for (level = 0; level < currentWorld; ++level) {
                    offset += rowSizes[level];
                }

                // Same icon rules as screen 28, but unlocked levels carry command 30 so that
                // choosing one opens its detail screen.
                mainMenu.setLayout(14, GameEngine.screenWidth >> 3);
                mainMenu.setLayout(15, GameEngine.screenWidth >> 3);
                mainMenu.setTitle(GameEngine.getText(worldLabelIds[currentWorld]), -1, 1);

                for (level = 0; level < rowSizes[currentWorld]; ++level) {
                    short icon;
                    if (GameData.levelScores[level + offset] <= 0) {
                        if (!unlocked[currentWorld][level]) {
                            icon = 24;
                        } else {
                            icon = -1;
                        }
                    } else {
                        icon = GameData.rankIcons[GameData.levelRanks[level + offset]];
                    }

                    MenuItem levelItem;
                    (levelItem = new MenuItem(GameEngine.getText(levelNameIds[currentWorld][level]), icon, mainMenu, unlocked[currentWorld][level] ? 30 : -1)).setStyle(13, 6);
                    if (!unlocked[currentWorld][level]) {
                        levelItem.setStyle(15, 5592405);
                    }

                    mainMenu.addItem(levelItem);
                }

                // Focus lands on the first level of the world without a rank, or on slot 0 when
                // every level has one.
                levelOffset = firstEmptySlot(currentWorld);
                mainMenu.setSelectedIndex(levelOffset);
                break;
            }
            // Information screen shown before world selection while selectedMode is not 1. OK
            // continues to 34.
            case 39: {
                mainMenu.setTitle(GameEngine.getText(58), -1, 1);
                mainMenu.setSoftKey(0, GameEngine.getText(8), 0, 34, true);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameEngine.getText(129), -1, mainMenu, -1));
                break;
            }
            case 40: {
                mainMenu.setTitle(GameEngine.getText(137), -1, 1);
                mainMenu.setSoftKey(0, GameEngine.getText(9), 0, 43, false);
                mainMenu.setSoftKey(1, GameEngine.getText(10), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameEngine.getText(139), -1, mainMenu, -1));
                break;
            }
            case 41: {
                mainMenu.setStyle(9, 22);
                mainMenu.setLayout(12, 22);
                mainMenu.setTitle(GameEngine.getText(137), -1, 1);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameEngine.getText(138), -1, mainMenu, -1));
                break;
            }
            case 44: {
                mainMenu.setStyle(9, 22);
                mainMenu.setLayout(12, 22);
                mainMenu.setTitle(GameEngine.getText(140), -1, 1);
                mainMenu.setSoftKey(1, GameEngine.getText(4), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameEngine.getText(141), -1, mainMenu, -1));
                break;
            }
            // Shown once at the end of the splash sequence while hasLives is set. OK goes to the
            // main menu, and the 6000 ms countdown started alongside goes there on its own.
            case 45: {
                mainMenu.addItem(new MenuItem(GameEngine.getText(127), -1, mainMenu, -1));
                mainMenu.setSoftKey(0, GameEngine.getText(8), 0, 17, true);
                break;
            }
            // Confirmation before abandoning a started race. Yes sends 48 (quick race) for type 46
            // or 49 (world selection) for type 47, and no returns to the main menu.
            case 46:
            case 47: {
                mainMenu.addItem(new MenuItem(GameEngine.getText(128), -1, mainMenu, -1));
                if (type == 46) {
                    mainMenu.setSoftKey(0, GameEngine.getText(9), 0, 48, true);
                } else {
                    mainMenu.setSoftKey(0, GameEngine.getText(9), 0, 49, true);
                }
                mainMenu.setSoftKey(1, GameEngine.getText(10), 0, 17, true);
            }
        }

        currentScreen = mainMenu;
        mainMenu.refresh();
        GameEngine.setRedrawMode(2);
        GameEngine.redraw();
        // Center the menu vertically when it is shorter than the canvas
        int topMargin;
        // Only positive margins are applied. For example, a 320-pixel canvas, a layout value of 20
        // and a menu 160 pixels high give 160 - 20 - 80 = 60.
        if ((phase == 0 || phase == 2) && (topMargin = (GameEngine.getCanvasHeight() >> 1) - mainMenu.getLayout(2) - (mainMenu.getHeight() >> 1)) > 0) {
            mainMenu.setLayout(16, topMargin);
        }
    }

    /**
     * Hides the menus for the race. It drops the current screen, replaces all soft keys with a
     * single one and forces a full redraw.
     */
    private void resetScreen() {
        currentScreen = null;
        GameEngine.clearSoftKeys();
        GameEngine.setSoftKey(0, GameEngine.getText(11), 1);
        GameEngine.setRedrawMode(2);
        GameEngine.redraw();
    }

    /**
     * Lets keys 3 or 14 and 4 or 16 step selectedIndex down or up while the option detail screen
     * is shown in phase 1. The range is 0 to the number of worlds after the first whose slot 0 is
     * unlocked, with wrap-around at both ends. Returning true consumes the key so the menu does
     * not also act on it. Nothing happens when no extra world is open or GameData.selectionLocked
     * is set.
     */
    private boolean handleSelectKey(int key, Menu menu) {
        if (phase == 2) {
            return false;
        } else {
            byte extraWorlds;
            if (phase == 1) {
                extraWorlds = 0;

                for (int world = 1; world < 3; ++world) {
                    if (unlocked[world][0]) {
                        ++extraWorlds;
                    }
                }

                if (extraWorlds > 0 && !GameData.selectionLocked) {
                    if (key != 3 && key != 14) {
                        if (key == 4 || key == 16) {
                            // With one extra world open, selectedIndex 1 plus 1 exceeds 1 and
                            // wraps to 0, and going down from 0 wraps back to 1.
                            if (selectedIndex + 1 > extraWorlds) {
                                selectedIndex = 0;
                            } else {
                                ++selectedIndex;
                            }

                            // Rebuilds as type 30 whichever detail variant was shown, so the new
                            // option's texts appear.
                            buildScreen(30);
                            return true;
                        }
                    } else {
                        selectedIndex = (byte) (selectedIndex - 1 < 0 ? extraWorlds : selectedIndex - 1);
                        buildScreen(30);
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Drawing hook for menu items. Before start-up it always returns true, and on layer 2 it
     * always returns false. On layer 1 while menus run, it paints the whole screen black and
     * returns false. In phase 1 or while selection is locked, and only outside a running game, it
     * also draws sprites 1 and 2 just left and right of the item once another option can be
     * chosen.
     */
    public final boolean onDrawItem(Menu menu, MenuItem item, int layer, int x, int y, int width, int height) {
        if (state == 1) {
            return true;
        } else if (layer == 2) {
            return false;
        } else {
            if (layer == 1 && state == 3) {
                GameEngine.getGraphics().setColor(0);
                GameEngine.getGraphics().fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                y += mainMenu.getLayout(2);
                if (phase == 1 || GameData.selectionLocked) {
                    if (inGame) {
                        return false;
                    }

                    // Moves the side sprites a quarter of the item height plus 30 pixels below the
                    // item top, after the menu's own offset.
                    y += height >> 2;
                    byte extraWorlds = 0;

                    for (int world = 1; world < 3; ++world) {
                        if (unlocked[world][0]) {
                            ++extraWorlds;
                        }
                    }

                    if (extraWorlds <= 0 || GameData.selectionLocked) {
                        return false;
                    }

                    y += 30;
                    GameEngine.drawSprite(x - 2, y, 1);
                    GameEngine.drawSprite(x + width + 1, y, 2);
                }

                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Used only by menu types 14 and 15, which buildScreen here does not create. On focus, the
     * title becomes column 3 of the text-table row matching the focused index, and type 15 also
     * puts column 4 on the right soft key.
     */
    public final void onItemFocus(Menu menu, MenuItem item, boolean focused) {
        if (focused) {
            if (menu.type == 15 || menu.type == 14) {
                String[][] texts = GameEngine.getTextTable();
                menu.setTitle(texts[menu.selectedIndex][3], -1, 1);
                if (menu.type == 15) {
                    mainMenu.setSoftKeyText(1, texts[menu.selectedIndex][4], 0);
                }
            }

        }
    }

    /**
     * Routes a key press. While a menu is shown, handleSelectKey gets first refusal and the menu
     * receives the rest. During the race (state 4) the key goes to forwardKey. In the splash and
     * menu states without a current screen, the key is dropped.
     */
    public final void handleKeyPress(int key) {
        if (currentScreen != null) {
            if (handleSelectKey(key, currentScreen)) {
                return;
            }

            currentScreen.handleKey(key);
        } else if (state == 2) {
            return;
        } else if (state == 3) {
            return;
        } else if (state == 4) {
            forwardKey(key);
        }

    }

    /**
     * Runs once per frame. It advances the screen-45 countdown, lets the current menu refresh and
     * animate, and while racing returns the value of processKey. In every other case it returns 0.
     */
    public final int update(int key) {
        if (timerActive) {
            countdown -= GameEngine.frameMillis;
            if (countdown <= 0) {
                // Command 17 never touches its menu argument, so passing null is accepted there.
                onCommand(17, (Menu) null, (MenuItem) null);
                timerActive = false;
            }
        }

        if (currentScreen != null) {
            currentScreen.refresh();
            currentScreen.animate();
        } else {
            if (state == 2) {
                return 0;
            }

            if (state == 4) {
                return processKey(key);
            }
        }

        return 0;
    }

    /**
     * Draws one frame. During splashes, the loading animation plays while splashIndex is -1 and
     * advanceSplash is tried every frame; after that each splash image stays until its duration
     * passes. Otherwise layer 1 paints the race in state 4, returning its non-zero result at once
     * without painting a menu, or else paints the current menu, while layer 2 shows the loading
     * screen.
     */
    public final int drawFrame(int key, int layer) {
        Graphics graphics = GameEngine.getGraphics();
        if (state == 2) {
            if (splashIndex < 0) {
                drawSplashScreen(graphics);
                advanceSplash();
            } else {
                drawSplashImage(graphics);
                if (System.currentTimeMillis() - lastTickMillis > (long) splashDurations[splashIndex]) {
                    advanceSplash();
                }
            }
        } else {
            if (layer == 1) {
                int slotState;
                if (state == 4 && (slotState = getSlotState(key)) != 0) {
                    return slotState;
                }

                if (currentScreen != null) {
                    currentScreen.paint();
                }
            } else if (layer == 2) {
                drawSplash(graphics);
            }

        }
        return 0;
    }

    /**
     * Type 1 ignores text and draws sprite 23 when anchor is exactly 0 or 16 and sprite 22
     * otherwise. It sits on the panel's left edge when anchor has bit 4 set and near its right
     * edge otherwise, and 2 pixels lower. For example, anchor 4 puts sprite 22 at panelX + 1.
     * Every other type draws the string at textX with a fixed font and colors, so text must not be
     * null there.
     */
    public final void drawText(int x, String text, int type, int textX, int y, int anchor) {
        if (type == 1) {
            y += 2;
            if ((anchor & 4) != 0) {
                x = GameData.panelX + 1;
            } else {
                x = GameData.panelX + GameData.panelWidth - 3 - 1;
            }

            type = (anchor | 16) == 16 ? 23 : 22;
            GameEngine.drawAnchoredSprite(x, y, anchor, type);
        } else {
            GameEngine.setFont(-3, 3);
            GameEngine.setTextColor(0, 16777215);
            GameEngine.setTextColor(1, 0);
            GameEngine.drawString(text, 0, text.length(), textX, y, anchor);
        }
    }

    /**
     * Event 1 clears the overlay, queues the loading-screen resources and starts state 0, whose
     * command moves on to state 2. Event 3 during a race asks for the race to stop on the next
     * update.
     */
    public final void onEvent(int event) {
        if (event == 1) {
            GameData.overlayIndex = -1;
            buildHud();
            GameEngine.changeState(0);
        }

        if (event == 3 && state == 4) {
            stopRequested = true;
        }

    }

    public final void autoSave() {
        saveGame();
    }

    /**
     * Runs one step of an engine state and returns the step number for its next call, with 0
     * meaning the command is done. For example, with two splash screens, command 1 loads one per
     * step (steps 0 and 1, returning 1 and 2), and step 2 releases race assets, plays the start
     * sound, loads the save and returns 0.
     */
    public final int handleCommand(int command, int step) {
        switch (command) {
            case 0:
                GameEngine.changeState(2);
                return 0;
            case 1:
                if (step >= 0 && step < splashScreens.length) {
                    // Step 0 switches to splash mode and puts splashIndex at -1 so that the
                    // loading animation plays until the first splash resource is loaded.
                    if (step == 0) {
                        splashIndex = -1;
                        state = 2;
                    }

                    GameEngine.loadResource(splashScreens[step]);
                    return step + 1;
                } else {
                    if (step == splashScreens.length) {
                        releaseAssets();
                        if (GameEngine.isSoundOn()) {
                            GameEngine.playSound(0);
                        }

                        loadGame();
                    }

                    return 0;
                }
            case 2:
                // Unloads and then reloads resources 19, 20 and 18 across two steps. Step 2 shows
                // the sound prompt at start-up (no screen, or a type-14 screen) and the options
                // screen otherwise.
                if (step == 0) {
                    GameEngine.unloadResource(19);
                    GameEngine.unloadResource(20);
                    GameEngine.unloadResource(18);
                    return 1;
                } else if (step == 1) {
                    GameEngine.loadResource(19);
                    GameEngine.loadResource(20);
                    GameEngine.loadResource(18);
                    return 2;
                } else {
                    if (step == 2) {
                        if (currentScreen == null || currentScreen.type == 14) {
                            GameEngine.loadResource(7);
                            buildScreen(16);
                        } else {
                            buildScreen(19);
                        }
                    }

                    return 0;
                }
            case 3:
            case 4:
                // Command 3 turns sound on and 4 turns it off, and both continue with the splash
                // sequence in state 1.
                GameEngine.setSoundOn(command == 3);
                GameEngine.changeState(1);
                currentScreen = null;
                GameEngine.clearSoftKeys();
                return 0;
            case 5:
            case 25:
            case 26: {
                // Return from a race in two steps: stop sound and swap race assets for menu
                // assets, then choose the next screen. Command 26 opens the option detail for the
                // next world, capped at index 2. Command 25 reopens the level list on the first
                // unranked level, and command 5 opens the main menu.
                if (step == 0) {
                    GameEngine.stopSound();
                    releaseAssets();
                    return 1;
                } else {
                    if (step == 1) {
                        state = 3;
                        if (command == 26) {
                            selectedIndex = (byte) (currentWorld + 1);
                            if (selectedIndex >= 3) {
                                selectedIndex = 2;
                            }

                            clearSelection();
                            phase = 1;
                            buildScreen(38);
                        } else if (command == 25) {
                            levelOffset = firstEmptySlot(currentWorld);
                            phase = 2;
                            buildScreen(35);
                        } else {
                            buildScreen(17);
                        }

                        GameEngine.playMusic(21, -1);
                    }

                    return 0;
                }
            }
            case 6: {
                // Race start. Step 0 moves into the asset steps 100 to 198 handled by
                // loadAssetStep, whose final value 199 is turned into step 1. Step 1 resets race
                // data only for the first race since leaving a game, sets restartPending, enters
                // state 4 and hides the menus.
                if (step == 0) {
                    GameEngine.stopSound();
                    return 100;
                } else if (step >= 100 && step < 200) {
                    int nextStep;
                    return (nextStep = loadAssetStep(step)) == 199 ? 1 : nextStep;
                } else {
                    if (step == 1) {
                        if (!inGame) {
                            inGame = true;
                            resetProgress();
                        }

                        stopRequested = false;
                        GameData.restartPending = true;
                        state = 4;
                        resetScreen();
                        if (!stopRequested && pendingActions[currentWorld] > 0) {
                            GameEngine.playMusic(pendingActions[currentWorld], -1);
                        }
                    }

                    return 0;
                }
            }
            // Wipes all progress the same way a fresh start does. It clears every score, rank,
            // star count and unlock, unlocks the first three levels of world 0, resets the mode
            // and option, saves at once and clears inGame.
            case 11: {
                byte index = 0;
                int world;
                for (world = 0; world < 3; ++world) {
                    for (int imsi = 0; imsi < rowSizes[world]; ++imsi) {
                        GameData.levelScores[index] = 0;
                        GameData.levelRanks[index] = 0;
                        GameData.levelStars[index++] = 0;
                        unlocked[world][imsi] = false;
                    }
                }

                selectedMode = 0;
                unlocked[0][0] = true;
                unlocked[0][1] = true;
                unlocked[0][2] = true;

                selectedIndex = 0;
                saveGame();
                inGame = false;
                buildScreen(19);
                return 0;
            }
            case 12:
                // Toggles sound and relabels the focused item in place, keeping its icon. When
                // sound was just turned on, it plays sound 0 and returns 1, so the next step
                // restarts menu music 21.
                if (step == 0) {
                    GameEngine.setSoundOn(!GameEngine.isSoundOn());
                    MenuItem soundItem;
                    (soundItem = currentScreen.getFocusedItem()).setText(GameEngine.getText(GameEngine.isSoundOn() ? 135 : 136), soundItem.icon.id);
                    if (GameEngine.isSoundOn()) {
                        GameEngine.playSound(0);
                        return 1;
                    }
                } else if (step == 1) {
                    GameEngine.playMusic(21, -1);
                }

                return 0;
            case 15:
            case 37:
                return 0;
            // Resets race data and asks GameData for a restart without going through the asset
            // steps.
            case 36:
                resetProgress();
                GameData.restartPending = true;
                return 0;
            case 21:
            case 22:
            case 46:
            case 47:
                buildScreen(command);
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Handles a command id from a soft key or menu item. Some ids go straight to
     * GameEngine.changeState, some rebuild a screen, and commands 7 (outside a game) and 48 fall
     * out of the switch into the quick-race pick below it.
     */
    public final void onCommand(int command, Menu menu, MenuItem item) {
        switch (command) {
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
                GameEngine.changeState(command);
                return;
            // Outside a game this breaks out of the switch into the quick-race code, and inside
            // one it asks for confirmation first.
            case 7:
                if (inGame) {
                    GameEngine.changeState(46);
                    return;
                }
                break;
            // Start the race from the detail screen. Clearing inGame makes handleCommand case 6
            // reset race data and loadAssetStep prepare the level again. needsRebuild makes the
            // later post-race screen's OK lead back to world selection.
            case 8:
                inGame = false;
                phase = 0;
                needsRebuild = true;
                GameEngine.changeState(6);
                return;
            case 10:
                GameEngine.quit();
                return;
            case 13:
                return;
            // With a game running this asks for confirmation. Otherwise it deliberately falls
            // through into case 18, clearing the selection lock, and then into the common rebuild.
            case 34:
            case 39:
                if (inGame) {
                    GameData.selectionLocked = false;
                    GameEngine.changeState(47);
                    return;
                }
            case 18:
                GameData.selectionLocked = false;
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
                phase = 0;
                buildScreen(command);
                return;
            case 28:
                // The menu index counts the two summary items of screen 27, so menuOffset is taken
                // off.
                worldIndex = menu.selectedIndex - menuOffset;
                buildScreen(command);
                return;
            case 29:
            case 30:
                // Turns the chosen row into a flat level index, for example currentWorld 1 and
                // selectedIndex 2 give 6 + 2 = 8, and themeMap[8] gives theme 1.
                levelOffset = 0;

                for (byte world = 0; world < currentWorld; ++world) {
                    levelOffset += rowSizes[world];
                }

                levelOffset += menu.selectedIndex;
                GameData.currentLevel = levelOffset;
                currentTheme = themeMap[GameData.currentLevel];
                GameData.currentTheme = currentTheme;
                clearSelection();
                phase = 1;
                buildScreen(command);
                return;
            case 35:
                // Only a choice made from the world list (phase 0) changes currentWorld. Coming
                // back from a detail screen keeps the current world and its levelOffset.
                if (phase == 0) {
                    currentWorld = (byte) menu.selectedIndex;
                    levelOffset = firstEmptySlot(currentWorld);
                }

                phase = 2;
                buildScreen(command);
                return;
            case 48:
                break;
            case 49:
                // The game is abandoned first, so the forwarded 34 or 39 builds its screen instead
                // of asking again.
                inGame = false;
                if (selectedMode == 1) {
                    onCommand(34, (Menu) null, (MenuItem) null);
                    return;
                } else {
                    onCommand(39, (Menu) null, (MenuItem) null);
                    return;
                }
            default:
                return;
        }

        // Quick race: pick a random theme among the unlocked levels, then a level with that theme
        inGame = false;
        phase = 0;
        int levelCount = 0;
        int worldCount = 0;
        boolean[] themeAvailable = new boolean[themeCount];

        // Walks worlds in order while slot 0 is unlocked, and within each world the unbroken run
        // of unlocked slots. It marks each of those levels' themes and counts them, so levelCount
        // also serves as the next flat index into themeMap.
        for (int world = 0; world < 3 && unlocked[world][0]; ++world) {
            ++worldCount;

            for (int slot = 0; slot < rowSizes[world] && unlocked[world][slot]; ++slot) {
                themeAvailable[themeMap[levelCount]] = true;
                ++levelCount;
            }
        }

        // Math.abs keeps the remainder of a negative random value in range, for example -7 % 4 =
        // -3 gives theme 3. Stepping forward with wrap-around then finds an available theme.
        int theme = Math.abs(GameData.nextRandom() % themeCount);
        while (!themeAvailable[theme]) {
            ++theme;
            if (theme >= themeCount) {
                theme = 0;
            }
        }

        // Starts at a random level below levelCount and steps forward with wrap-around. The loop
        // ends because the chosen theme was marked from one of themeMap[0] to themeMap[levelCount
        // - 1].
        int level = Math.abs(GameData.nextRandom() % levelCount);
        while (themeMap[level] != theme) {
            if (++level >= levelCount) {
                level = 0;
            }
        }

        currentTheme = theme;
        GameData.currentTheme = currentTheme;
        levelOffset = level;
        GameData.currentLevel = levelOffset;
        // Picks a random option below the number of worlds walked, and needsRebuild = false sends
        // the post-race OK to the main menu.
        selectedIndex = (byte) Math.abs(GameData.nextRandom() % worldCount);
        needsRebuild = false;
        GameEngine.changeState(6);
    }

    /**
     * Reads the save record in the order saveGame writes it. For each of the 14 levels it reads an
     * int score, a byte rank and a byte stars, then reads 14 unlock flags, the mode byte, one
     * ignored byte and the lives byte, 101 bytes in all. If the record ends early, values read
     * before the failure are kept and the rest stay unchanged. With no record, progress starts
     * over with three lives and the first three levels of world 0 unlocked.
     */
    private void loadGame() {
        byte[] data;
        if ((data = GameEngine.loadRecord("BRNT_SAV")) != null) {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                byte index = 0;

                int world;
                for (world = 0; world < 3; ++world) {
                    for (int imsi = 0; imsi < rowSizes[world]; ++imsi) {
                        GameData.levelScores[index] = in.readInt();
                        GameData.levelRanks[index] = in.readByte();
                        GameData.levelStars[index++] = in.readByte();
                    }
                }

                for (world = 0; world < 3; ++world) {
                    for (int imsi = 0; imsi < rowSizes[world]; ++imsi) {
                        unlocked[world][imsi] = in.readBoolean();
                    }
                }

                selectedMode = in.readByte();
                in.readByte();
                livesLeft = in.readByte();
                // hasLives is only ever switched on here, and advanceSplash clears it.
                if (livesLeft > 0) {
                    hasLives = true;
                }
            } catch (IOException e) {
            }
        } else {
            livesLeft = 3;
            hasLives = true;
            // A fresh array replaces any earlier unlock state, after which the loop still clears
            // each used slot.
            unlocked = new boolean[3][slotsPerRow];
            byte index = 0;

            int world;
            for (world = 0; world < 3; ++world) {
                for (int imsi = 0; imsi < rowSizes[world]; ++imsi) {
                    GameData.levelScores[index] = 0;
                    GameData.levelRanks[index] = 0;
                    GameData.levelStars[index++] = 0;
                    unlocked[world][imsi] = false;
                }
            }

            unlocked[0][0] = true;
            unlocked[0][1] = true;
            unlocked[0][2] = true;

            selectedMode = 0;
        }
    }

    /**
     * Writes the record that loadGame reads, in the same field order and widths. The initial
     * capacity works out to 19 * 4 + 18 + 2 = 96 bytes, and ByteArrayOutputStream grows past it as
     * needed for the full 101 bytes. The second-to-last byte is always written as 0.
     */
    public final void saveGame() {
        try {
            int capacity = 3 * slotsPerRow + 1;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(capacity * 4 + 3 * slotsPerRow + 1 + 1);
            DataOutputStream out = new DataOutputStream(bytes);
            byte index = 0;

            int world;
            int slot;
            for (world = 0; world < 3; ++world) {
                for (slot = 0; slot < rowSizes[world]; ++slot) {
                    out.writeInt(GameData.levelScores[index]);
                    out.writeByte(GameData.levelRanks[index]);
                    out.writeByte(GameData.levelStars[index++]);
                }
            }

            for (world = 0; world < 3; ++world) {
                for (slot = 0; slot < rowSizes[world]; ++slot) {
                    out.writeBoolean(unlocked[world][slot]);
                }
            }

            out.writeByte(selectedMode);
            out.writeByte(0);

            // A negative count is stored as 0, so a later load does not grant lives.
            if (livesLeft > 0) {
                out.writeByte(livesLeft);
            } else {
                out.writeByte(0);
            }

            GameEngine.saveRecord("BRNT_SAV", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Loading screen. Once resource -50 is loaded it cycles three sprites, one per call, with text
     * 6 under them when the font and text resources are present. Before that it draws a 60 by 10
     * bar whose fill grows with animFrame over 21 calls, for example frame 10 fills 60 * 10 / 20 -
     * 2 = 28 pixels.
     */
    private void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (GameEngine.isResourceLoaded(-50)) {
            int sprite = -1;
            switch (animFrame) {
                case 0:
                    sprite = -439;
                    break;
                case 1:
                    sprite = -440;
                    break;
                case 2:
                    sprite = -441;
            }

            if (sprite > -1) {
                GameEngine.drawSprite(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, sprite);
            }

            String loadingText;
            if (GameEngine.isResourceLoaded(22) && GameEngine.isResourceLoaded(19) && (loadingText = GameEngine.getText(6)) != null) {
                GameEngine.setFont(22, 3);
                if (sprite > -1) {
                    GameEngine.drawString(loadingText, 0, loadingText.length(), GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + (GameEngine.getSpriteSize(sprite, 1) >> 1) + 2, 17);
                }
            }

            // The animation advances one frame per call, so its speed follows the frame rate.
            ++animFrame;
            if (animFrame > 2) {
                animFrame = 0;
            }
        } else {
            graphics.setColor(0x000000);
            graphics.fillRect((GameEngine.screenWidth - 60) / 2, (GameEngine.screenHeight - 10) / 2, 60, 10);
            graphics.setColor(0x999999);
            graphics.fillRect((GameEngine.screenWidth - 60) / 2 + 1, (GameEngine.screenHeight - 10) / 2 + 1, 58, 8);
            graphics.setColor(0x555555);
            graphics.fillRect((GameEngine.screenWidth - 60) / 2 + 1, (GameEngine.screenHeight - 10) / 2 + 1, 60 * animFrame / 20 - 2, 8);
            ++animFrame;
            if (animFrame > 20) {
                animFrame = 0;
            }
        }
    }

    /**
     * Moves to the next splash image only once its resource has finished loading, and restarts the
     * display timer for it. After the last image the menus take over, with screen 45 shown first
     * while hasLives is set. That path uses up one life and starts the countdown back to the main
     * menu.
     */
    private void advanceSplash() {
        if (splashIndex + 1 < splashScreens.length) {
            if (GameEngine.isResourceLoaded(splashScreens[splashIndex + 1])) {
                ++splashIndex;
                lastTickMillis = System.currentTimeMillis();
            }
        } else {
            state = 3;
            if (hasLives) {
                buildScreen(45);
                --livesLeft;
                hasLives = false;
                timerActive = true;
            } else {
                buildScreen(17);
            }

            GameEngine.playMusic(21, -1);
        }

    }

    private void drawSplashScreen(Graphics graphics) {
        drawSplash(graphics);
    }

    private void drawSplashImage(Graphics graphics) {
        graphics.setColor(splashColors[splashIndex]);
        graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        GameEngine.drawSprite(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, splashImages[splashIndex]);
    }

    public static final void clearSelection() {
        selectedItem = -1;
    }

    /**
     * Returns the slot within world of the first level whose rank is 0 or below, or 0 when every
     * level is ranked. For example, in world 1 (offset 6), if level 6 is ranked and level 7 is
     * not, it returns 1.
     */
    private int firstEmptySlot(byte world) {
        int offset = 0;

        int slot;
        for (slot = 0; slot < world; ++slot) {
            offset += rowSizes[slot];
        }

        for (slot = 0; slot < rowSizes[world]; ++slot) {
            if (GameData.levelRanks[offset + slot] <= 0) {
                return slot;
            }
        }

        return 0;
    }

    /**
     * One loading step per call, in the order 100, 101, 102, then 104, 105, 114, 115 and 117,
     * ending at 199. Step 102 jumps straight to 199 when the track image already exists, which
     * skips rebuilding both images. Any other step returns -1.
     */
    private int loadAssetStep(int step) {
        if (step == 100) {
            GameEngine.unloadResource(12);
            GameEngine.unloadResource(-51);
            GameEngine.unloadResource(-61);
            GameEngine.unloadResource(-59);
            GameEngine.unloadResource(-60);
            GameEngine.unloadResource(-39);
            GameEngine.setLoadMode(1);
            GameEngine.unloadResource(20);
            // Leaving the menus resets the selection phase so the post-race screens start from
            // phase 0.
            if (phase != 0) {
                phase = 0;
            }

            return 101;
        } else if (step == 101) {
            if (!inGame) {
                GameEngine.loadResource(0);
            }

            return 102;
        } else if (step == 102) {
            if (!inGame) {
                GameData.prepareLevel();
                GameEngine.unloadResource(0);
            }

            return GameData.trackImage != null ? 199 : 104;
        } else if (step == 104) {
            GameEngine.loadResource(1);
            GameEngine.loadResource(2);
            GameEngine.loadResource(3);
            return 105;
        } else if (step == 105) {
            byte[] imageData = (byte[]) GameEngine.getResource(1);
            // The first four bytes of the first part hold two big-endian 16-bit values passed to
            // assembleImageData, for example bytes 1 and 64 give 320. The three parts are released
            // as soon as the image is built.
            imageData = GameData.assembleImageData(imageData, (byte[]) GameEngine.getResource(2), (byte[]) GameEngine.getResource(3), (imageData[0] & 255) << 8 | imageData[1] & 255, (imageData[2] & 255) << 8 | imageData[3] & 255);
            GameData.trackImage = Image.createImage(imageData, 0, imageData.length);
            GameEngine.unloadResource(1);
            GameEngine.unloadResource(2);
            GameEngine.unloadResource(3);
            return 114;
        } else if (step == 114) {
            GameEngine.loadResource(4);
            GameEngine.loadResource(5);
            GameEngine.loadResource(6);
            return 115;
        } else if (step == 115) {
            byte[] imageData = (byte[]) GameEngine.getResource(4);
            imageData = GameData.assembleImageData(imageData, (byte[]) GameEngine.getResource(5), (byte[]) GameEngine.getResource(6), (imageData[0] & 255) << 8 | imageData[1] & 255, (imageData[2] & 255) << 8 | imageData[3] & 255);
            GameData.sceneryImage = Image.createImage(imageData, 0, imageData.length);
            GameEngine.unloadResource(4);
            GameEngine.unloadResource(5);
            GameEngine.unloadResource(6);

            return 117;

        } else if (step == 117) {
            // Resource -49 is loaded only for theme 0.
            if (GameData.currentTheme == 0) {
                GameEngine.loadResource(-49);
            }

            GameEngine.loadResource(16);
            GameEngine.loadResource(17);
            GameEngine.loadResource(-66);
            GameEngine.loadResource(13);
            GameEngine.loadResource(-62);
            GameEngine.loadResource(-63);
            GameEngine.loadResource(-67);
            GameEngine.loadResource(15);
            GameEngine.loadResource(9);
            GameEngine.loadResource(-53);
            GameEngine.loadResource(-43);
            GameEngine.loadResource(-54);
            GameEngine.loadResource(-57);
            GameEngine.loadResource(14);

            return 199;
        } else {
            return -1;
        }
    }

    /**
     * Drops every race image reference so loadAssetStep rebuilds them next time, unloads the race
     * resources and loads the menu resources, then plays sound 1.
     */
    private void releaseAssets() {
        GameData.trackImage = null;
        GameData.trackBuffer = null;
        GameData.trackShadow = null;
        GameData.sceneryImage = null;
        GameData.sceneryBuffer = null;
        GameData.spriteSheet = null;
        GameData.spriteBuffer = null;
        GameEngine.unloadResource(8);
        GameEngine.unloadResource(-56);
        GameEngine.unloadResource(16);
        GameEngine.unloadResource(17);
        GameEngine.unloadResource(13);
        GameEngine.unloadResource(-62);
        GameEngine.unloadResource(-63);
        GameEngine.unloadResource(15);
        GameEngine.unloadResource(-42);
        GameEngine.unloadResource(-40);
        GameEngine.unloadResource(-35);
        GameEngine.unloadResource(9);
        GameEngine.unloadResource(-53);
        GameEngine.unloadResource(-43);
        GameEngine.unloadResource(-44);
        GameEngine.unloadResource(-36);
        GameEngine.unloadResource(-54);
        GameEngine.unloadResource(-49);
        GameEngine.unloadResource(-45);
        GameEngine.unloadResource(-37);
        GameEngine.unloadResource(-33);
        GameEngine.unloadResource(-46);
        GameEngine.unloadResource(-38);
        GameEngine.unloadResource(-34);
        GameEngine.unloadResource(-41);
        GameEngine.loadResource(20);
        GameEngine.loadResource(7);

        GameEngine.loadResource(12);
        GameEngine.loadResource(-51);
        GameEngine.loadResource(-52);
        GameEngine.loadResource(-61);
        GameEngine.loadResource(-59);
        GameEngine.loadResource(-60);
        GameEngine.loadResource(-39);

        GameEngine.loadResource(11);
        GameEngine.playSound(1);
    }

    /**
     * Queues the resources used by the loading screen and its text.
     */
    private void buildHud() {
        GameEngine.loadResource(-50);
        GameEngine.loadResource(10);
        GameEngine.loadResource(22);
        GameEngine.loadResource(22);
        GameEngine.loadResource(-3);
    }

    public final void resetProgress() {
        GameData.resetGame();
    }

    /**
     * Paints the race and passes on GameData's result, where a non-zero value makes drawFrame
     * return at once.
     */
    private int getSlotState(int key) {
        return GameData.paintGame(key);
    }

    /**
     * Once a stop has been requested, it moves to state 5, which runs the return-to-menu steps,
     * and it no longer updates the race.
     */
    private int processKey(int key) {
        if (stopRequested) {
            if (state == 4) {
                GameEngine.changeState(5);
            }

            return 0;
        } else {
            key = GameData.updateGame(key);
            return key;
        }
    }

    /**
     * Key 5 stops the race on the next update, and every other key goes to the race logic.
     */
    private void forwardKey(int key) {
        switch (key) {
            case 5:
                stopRequested = true;
                break;
            default:
                GameData.handleKey(key);
        }

    }

    /**
     * Fills the 256-entry table once, where index 0 to 255 covers a full turn. The quarter table
     * has 65 entries so that quarter[64 - i] is valid at i = 0. For example, sinTable[64] =
     * quarter[64] = 63 at the peak, sinTable[128] = 0 and sinTable[192] = -63.
     */
    public static final void initSinTable() {
        if (GameData.sinTable == null) {
            GameData.sinTable = new byte[256];
            // First quarter of a sine wave scaled to 0..63; the other quarters are mirrored from it
            byte[] quarter = new byte[]{0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15, 17, 18, 20, 21, 23, 24, 25, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 54, 55, 56, 57, 57, 58, 59, 59, 60, 60, 61, 61, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63};

            for (int i = 0; i < 64; ++i) {
                GameData.sinTable[i] = quarter[i];
                GameData.sinTable[64 + i] = quarter[64 - i];
                GameData.sinTable[128 + i] = (byte) (-quarter[i]);
                GameData.sinTable[192 + i] = (byte) (-quarter[64 - i]);
            }
        }

    }
}
