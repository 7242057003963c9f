import javax.microedition.lcdui.Graphics;

public final class BattleScene
{
    public static GameView loader;

    public static final short[] keyCodes = new short[] { 105, 106, 107, 109, 108 };

    private static int phaseA;
    private static int[] posX = new int[7];
    private static int[] posY = new int[7];
    private static boolean[] airborne = new boolean[7];
    private static int[] delay = new int[7];
    private static int[] enemyHits = new int[7];
    private static int[] animTimer = new int[7];
    /** Current facing angle of each actor. */
    private static int[] angle = new int[7];
    /** Whether the trail of each actor is currently being recorded. */
    private static boolean[] hitFlags;
    /** Accumulated frame delta for shifting history entries. */
    private static int[] ages;
    /** Trail corner points of the history entry being drawn. */
    private static int[] checkpointPoints;
    /** Trail corner points of the previously drawn entry. */
    private static int[] curPoints;
    /** Per-corner offsets added to the trail points when the angle is small. */
    private static final int[] hitOffsets;
    private static boolean[][] collisionA;
    private static boolean[][] collisionB;
    private static boolean[][] collisionC;
    /** Recorded X positions, newest first. */
    private static int[][] histX;
    /** Recorded Y positions, newest first. */
    private static int[][] histY;
    /** Recorded angles, newest first. */
    private static int[][] histZ;

    private static byte initState;
    private static int initCode;
    private static int actionCount;
    private static int actionTimer;

    private static int arenaSize = 400;
    private static int gearLevel = 1;
    private static int jumpLevel = 1;

    public static int stage;
    private static boolean paused;
    private static boolean holding;
    public static int cameraX;
    public static int cameraY;

    private static Graphics graphics;
    private static int mode;

    private static void drawTrails()
    {
        for (int key = 0; key < 7; key++)
        {
            graphics.setColor(1579032);

            if (enemyHits[key] > 0)
            {
                graphics.setColor(0);
            }

            // Start at the live position while recording, otherwise at the newest history entry
            int order = hitFlags[key] && mode == -1 ? 0 : 1;
            int idx;

            if (key < 2)
            {
                if (order == 0)
                {
                    idx = lookupByAngle(GameData.playerFrameTable, angle[key] >> 8);
                }
                else
                {
                    idx = lookupByAngle(GameData.playerFrameTable, histZ[key][0] >> 8);
                }
            }
            else if (order == 0)
            {
                idx = lookupByAngle(GameData.enemyFrameTable, angle[key] >> 8);
            }
            else
            {
                idx = lookupByAngle(GameData.enemyFrameTable, histZ[key][0] >> 8);
            }

            boolean butt;
            boolean fetchTurn;

            if (hitFlags[key] && mode == -1)
            {
                layoutSprite(posX[key], posY[key], angle[key], idx, false);
                butt = collisionA[key][0];
                fetchTurn = collisionA[key][1];
            }
            else
            {
                layoutSprite(histX[key][0], histY[key][0], histZ[key][0], idx, false);
                butt = collisionB[key][0];
                fetchTurn = collisionC[key][0];
            }

            for (int j = 0; j < 8; j++)
            {
                if (order == 0 ? angle[key] > -8448 && angle[key] < 8448 : histZ[key][0] > -8448 && histZ[key][0] < 8448)
                {
                    curPoints[j] = checkpointPoints[j] + (hitOffsets[j] << 8);
                }
                else
                {
                    curPoints[j] = checkpointPoints[j];
                }
            }

            if (hitFlags[key] && mode == -1 && enemyHits[key] <= 0)
            {
                int step = -phaseA * 7;

                for (int k = 0; k < 3; k++)
                {
                    if (collisionA[key][0])
                    {
                        spawnParticle((byte) 9, curPoints[0], curPoints[1] + k * 1024, nextRandom() % 1024, step, 0);
                        spawnParticle((byte) 9, curPoints[2], curPoints[3] + k * 1024, nextRandom() % 1024, step, 0);
                    }

                    if (collisionA[key][1])
                    {
                        spawnParticle((byte) 9, curPoints[4], curPoints[5] + k * 1024, nextRandom() % 1024, step, 0);
                        spawnParticle((byte) 9, curPoints[6], curPoints[7] + k * 1024, nextRandom() % 1024, step, 0);
                    }
                }
            }

            for (; order < 25; order++)
            {
                if (key < 2)
                {
                    idx = lookupByAngle(GameData.playerFrameTable, histZ[key][order] >> 8);
                }
                else
                {
                    idx = lookupByAngle(GameData.enemyFrameTable, histZ[key][order] >> 8);
                }

                layoutSprite(histX[key][order], histY[key][order], histZ[key][order], idx, false);

                for (int i = 0; i < 8; i++)
                {
                    if (histZ[key][order] > -8448 && histZ[key][order] < 8448)
                    {
                        checkpointPoints[i] += hitOffsets[i] << 8;
                    }
                }

                boolean repPostRep = collisionB[key][order];
                boolean nextTurn = collisionC[key][order];

                for (int i = 0; i < 8; i += 2)
                {
                    if (butt && repPostRep && i >= 4 || fetchTurn && nextTurn && i < 4)
                    {
                        int x0 = (curPoints[i] - cameraX >> 8) + 0 + 64;
                        int y0 = (curPoints[i + 1] - cameraY >> 8) + 0 + 64;
                        int x1 = (checkpointPoints[i] - cameraX >> 8) + 0 + 64;
                        int y1 = (checkpointPoints[i + 1] - cameraY >> 8) + 0 + 64;

                        // Three adjacent lines give the trail a width of three pixels
                        for (int j = 0; j < 3; j++)
                        {
                            graphics.drawLine(x0 + j - 1, y0, x1 + j - 1, y1);
                        }
                    }
                }

                for (int i = 0; i < 8; i++)
                {
                    curPoints[i] = checkpointPoints[i];
                }

                butt = repPostRep;
                fetchTurn = nextTurn;
            }
        }
    }

    private static void advance2(int elapsed)
    {
        if (mode != -1)
        {
            return;
        }

        for (int i = 0; i < 7; i++)
        {
            if ((ages[i] += elapsed) > 250)
            {
                ages[i] -= 250;

                if (hitFlags[i])
                {
                    recordHistory(i);
                }
                else
                {
                    for (int j = 24; j > 0; j--)
                    {
                        histX[i][j] = histX[i][j - 1];
                        histY[i][j] = histY[i][j - 1];
                        histZ[i][j] = histZ[i][j - 1];
                        collisionB[i][j] = collisionB[i][j - 1];
                        collisionC[i][j] = collisionC[i][j - 1];
                    }

                    collisionB[i][0] = false;
                    collisionC[i][0] = false;
                }
            }
        }
    }

    private static void recordHistory(int key)
    {
        if (mode != -1)
        {
            return;
        }

        for (int i = 24; i > 0; i--)
        {
            histX[key][i] = histX[key][i - 1];
            histY[key][i] = histY[key][i - 1];
            histZ[key][i] = histZ[key][i - 1];
            collisionB[key][i] = collisionB[key][i - 1];
            collisionC[key][i] = collisionC[key][i - 1];
        }

        histX[key][0] = posX[key];
        histY[key][0] = posY[key];
        histZ[key][0] = angle[key];
        collisionB[key][0] = collisionA[key][0];
        collisionC[key][0] = collisionA[key][1];
    }

    private static void activate(int key, boolean record, boolean deactivate)
    {
        if (animTimer[key] != 0 || delay[key] != 0)
        {
            return;
        }

        hitFlags[key] = true;

        if (record)
        {
            collisionA[key][0] = true;
        }

        if (deactivate)
        {
            collisionA[key][1] = true;
        }
    }

    private static void deactivate(int key, boolean record, boolean deactivate)
    {
        if (mode != -1)
        {
            return;
        }

        if (hitFlags[key])
        {
            recordHistory(key);
        }

        hitFlags[key] = false;

        if (record)
        {
            collisionA[key][0] = false;
        }

        if (deactivate)
        {
            collisionA[key][1] = false;
        }
    }

    public static final void init()
    {
        if (initState == 1)
        {
            buildLabel(initCode, actionCount, actionTimer);
        }
    }

    private static void buildLabel(int mode, int count, int count2)
    {
        initCode = mode;
        actionCount = count;
        actionTimer = count2;
        Label label;
        String text;
        loader = new GameView();
        loader.setStyle(10, 128);
        loader.setStyle(3, 32);
        loader.setStyle(4, 64);
        loader.setStyle(2, 0);
        loader.setStyle(12, 63);
        loader.setStyle(0, 3);

        if (mode == 116)
        {
            if (GameData.variant == 0)
            {
                text = Renderer.formatString(116, new String[] { Renderer.getString(45) });
                label = new Label(text, -1, loader, -1);
            }
            else
            {
                text = Renderer.formatString(116, new String[] { Renderer.getString(46) });
                label = new Label(text, -1, loader, -1);
            }
        }
        else if (count < 0)
        {
            text = Renderer.getString(mode);
            label = new Label(text, -1, loader, -1);
        }
        else if (count2 >= 0)
        {
            text = Renderer.formatString(mode, new String[] { Renderer.getString(count), Renderer.getString(count2) });
            label = new Label(text, -1, loader, -1);
        }
        else
        {
            text = Renderer.formatString(mode, new String[] { Renderer.getString(count) });
            label = new Label(text, -1, loader, -1);
        }

        label.setStyle(9, 62);
        label.setStyle(0, 3);
        label.setText(text, -1);
        loader.addLabel(label);
        initState = 1;
    }
}
