/**
 * Main game screen: computer car targeting and spawning of scrolled objects.
 */
public final class BattleScene {

    /**
     * Maximum number of spawned objects.
     */
    public static final int MAX_ENEMIES = 30;
    public static final int WORLD_SCALE = 256;   // Fixed-point scale factor for world units
    private static boolean paused;
    private static boolean blocked;
    public static int tick;                      // Drives the sine-wave wander
    private static int stage;
    public static final short[] keyCodes = {
        105, 106, 107, 109, 108};
    private static int basePos;                  // Base world scroll position
    private static int[] posX = new int[7];      // Entity world-space X
    private static int[] posY = new int[7];      // Entity world-space Y
    private static boolean[] dirty = new boolean[7];
    private static boolean[] fastMode = new boolean[7];
    private static int[] delay = new int[7];
    private static int[] angle = new int[7];     // Entity facing angles
    private static int[] enemyState2 = new int[7];
    private static int[] blockX = new int[blockSpan / 100];
    private static int[] blockY = new int[blockSpan / 100];
    private static int targetX;                  // AI target world X
    private static int targetY;                  // AI target world Y
    private static int[] deltaX = new int[7];    // Per-entity X velocity delta
    private static int[] deltaY = new int[7];    // Per-entity Y velocity delta
    public static int gameMode;                  // Current AI mode
    private static boolean arrived;              // AI target is the box itself
    private static int[] mapRows;
    private static final byte[] fontData;        // Sideways offsets tried around a blocked target
    private static int[] particleX;              // Spawn table X
    private static int[] particleY;              // Spawn table distance
    private static int[] particleVx;             // Spawn table object kind
    private static int[] activeIndices;
    private static int[] entityX;                // Spawned entity X table
    private static int[] entityY;                // Spawned entity Y table
    private static int[] entityKind;             // Spawned entity type/kind index
    private static int bgOffset;                 // Current spawned entity count
    private static int baseY;                    // Base Y scroll offset
    private static int bgX;                      // Last processed scroll row
    public static boolean dirty2;                // Whether the spawn table is exhausted
    private static int messageTimer;             // Next spawn table entry
    private static int cycleLength;              // Full map cycle length
    private static int[] coinX;
    private static int[] checkpointPoints;
    private static int minX;
    private static int maxX;
    private static int centerX;
    public static byte[] sineTable;              // Sine wave lookup table

    /**
     * Picks the next point the computer car (slot 1) drives to, depending on
     * the game mode, then shifts it sideways until a free spot with a clear
     * path is found.
     */
    private static void updateTarget(int ammo) {
        int prevTargetY = targetY;

        arrived = false;

        int boxX = blockX[blockX.length - 1];
        int boxY = blockY[blockY.length - 1];
        int guardIdx = findCollidingIndex(posX[1], posY[1], 14, -1, 0, true);

        if (gameMode == 0) {
            boolean playerOnRight = isNearCenter(boxX, boxY);
            boolean npcOnRight = isNearCenter(posX[1], posY[1]);

            int edgeY = (basePos << 1) - 6800 + 6000 >> 1;

            if (delay[1] > delay[0] && enemyState2[0] == 0) {
                targetX = boxX;
                targetY = boxY;
                arrived = true;
            } else if (enemyState2[0] == 0
                    && (playerOnRight || npcOnRight)
                    && (playerOnRight || !npcOnRight)) {
                targetX = boxX;
                targetY = boxY;
                arrived = true;
            } else {
                targetX = centerX;
                targetY = edgeY;

                int distX = 0;
                int distY = 0;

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
                int moveSigX = moveX * ((sigX << 3) * 12 / 30);
                int moveSigY = moveY * ((sigY << 3) * 12 / 30);

                targetX += moveSigX;
                targetY += moveSigY;
            }
        } else if (gameMode == 1) {
            aimAt(boxX, boxY, ammo, guardIdx, prevTargetY);
        } else if (gameMode == 3) {
            aimAt(boxX, boxY, ammo, guardIdx, prevTargetY);
            for (int k = 0; k < bgOffset; k++) {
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
            aimAtWithSearch(posX[0], posY[0], ammo, guardIdx, prevTargetY);
        }

        int x2 = 0;
        // Index of the first offset whose spot was free, -1 for the original spot
        int firstDes = -2;

        int original = targetX;
        int moveLeft = posX[0] < posX[1] ? 1 : 0;
        int sign = 1;
        if (moveLeft != 0) {
            sign = -1;
        }

        int guardIdx2 = findCollidingIndex(posX[1], posY[1], 14, -1, 0, false);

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
            if (targetX >= minX + (5 * WORLD_SCALE)
                    && targetX <= maxX - (5 * WORLD_SCALE)
                    && targetY >= basePos - 14498
                    && targetY <= basePos + 14800
                    && findCollidingIndex(targetX, targetY, 14, -1, 0, false) <= -1) {
                if (firstDes == -2) {
                    firstDes = x2 - 1;
                }
            } else {
                x = 1;
            }

            if (x == 0) {
                // Walk sideways from the car to the target and look for obstacles
                while (true) {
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
                            && findCollidingIndex(outCount, targetY, 14, guardIdx2, 0, false) <= -1) {
                        continue;
                    }
                    pathBlocked = 1;
                    temp2 = 1;
                }
            }

            if (x == 0
                    && pathBlocked == 0) {
                return;
            }

            targetX = original
                    + (fontData[x2] * 12 << 8) * sign;
            x2++;
        } while (x2 < fontData.length);
        if (firstDes > -2) {
            if (firstDes > -1) {
                targetX = original + (fontData[firstDes] * 12 << 8) * sign;
            } else {
                targetX = original;
            }
        } else {
            targetX = original;
        }
    }

    private static void aimAt(int boxX, int boxY, int ammo, int guardIdx, int maxSpeed) {
        if (delay[1] > delay[0] && enemyState2[0] == 0) {
            targetX = boxX;
            targetY = boxY;
            arrived = true;
        } else if (enemyState2[0] != 0) {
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
                closingX = deltaX[1] + deltaX[0];
            } else {
                closingX = -deltaX[1] - deltaX[0];
            }

            if (boxY > posY[1]) {
                closingY = deltaY[1] + deltaY[0];
            } else {
                closingY = -deltaY[1] - deltaY[0];
            }

            int closingIn = 0;
            if (((closingX + closingY) / ammo) > 0) {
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
                int ownFrame = lookupByAngle(Assets.angleFrames, angle[0] >> 8);
                int npcFrame = lookupByAngle(Assets.angleFrames, angle[1] >> 8);
                layoutSprite(posX[1], posY[1], angle[1], npcFrame, true);

                int found = 0;
                int bestIdx = -1;
                for (int i = 0; i < mapRows.length >> 1; i++) {
                    int pointX = centerX + mapRows[i << 1];
                    int pointY = basePos + mapRows[(i << 1) + 1];
                    int dx = (boxX - pointX) >> 8;
                    int dy = (boxY - pointY) >> 8;
                    int distSq = dx * dx + dy * dy;
                    if (distSq > bestDist) {
                        int sector = angleToSector(angle[0] >> 8);

                        // Sprite scale (percent) and offset of the car frame
                        int scaleX = Renderer.frameMetric(ownFrame, 0);
                        int scaleY = Renderer.frameMetric(ownFrame, 1);
                        int offsetX = Renderer.frameMetric(ownFrame, 2);
                        int offsetY = Renderer.frameMetric(ownFrame, 3);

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
                                        (coinX[idx] * scaleX) / 100 - offsetX + (boxX >> 8),
                                        (coinX[idx + 1] * scaleY) / 100 - offsetY + (boxY >> 8),
                                        (coinX[idx + 2 + over] * scaleX) / 100 - offsetX + (boxX >> 8),
                                        (coinX[idx + 3 + over] * scaleY) / 100 - offsetY + (boxY >> 8),
                                        (checkpointPoints[j << 1] >> 8) + (posX[1] >> 8),
                                        (checkpointPoints[(j << 1) + 1] >> 8) + (posY[1] >> 8),
                                        (checkpointPoints[j << 1] >> 8) + (pointX >> 8),
                                        (checkpointPoints[(j << 1) + 1] >> 8) + (pointY >> 8),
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
                if (found != 0) {
                    targetX = bestX;
                    targetY = bestY;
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

    private static void aimAtWithSearch(int boxX, int boxY, int ammo, int guardIdx, int maxSpeed) {
        if (delay[1] > delay[0] && enemyState2[0] == 0) {
            targetX = boxX;
            targetY = boxY;
            arrived = true;
        } else if (enemyState2[0] != 0) {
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
                closingX = deltaX[1] + deltaX[0];
            } else {
                closingX = -deltaX[1] - deltaX[0];
            }

            if (boxY > posY[1]) {
                closingY = deltaY[1] + deltaY[0];
            } else {
                closingY = -deltaY[1] - deltaY[0];
            }

            int closingIn = 0;
            int closing = (closingX + closingY) / ammo;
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
                int centerPickX = -666;
                int centerPickY = -666;
                int ownFrame = lookupByAngle(Assets.angleFrames, angle[0] >> 8);
                int npcFrame = lookupByAngle(Assets.angleFrames, angle[1] >> 8);
                layoutSprite(posX[1], posY[1], angle[1], npcFrame, true);

                int found = 0;
                int bestIdx = -1;
                for (int i = 0; i < (mapRows.length >> 1) + 2; i++) {
                    int pointX;
                    int pointY;
                    if (i == 0) {
                        pointX = centerX;
                        pointY = basePos - (45 << 8);
                    } else if (i == 1) {
                        pointX = centerX;
                        pointY = basePos + (45 << 8);
                    } else {
                        pointX = centerX + mapRows[i - 2 << 1];
                        pointY = basePos + mapRows[(i - 2 << 1) + 1];
                    }

                    int dx = (boxX - pointX) >> 8;
                    int dy = (boxY - pointY) >> 8;
                    int distSq = dx * dx + dy * dy;
                    if (distSq > bestDist) {
                        int sector = angleToSector(angle[0] >> 8);

                        // Sprite scale (percent) and offset of the car frame
                        int scaleX = Renderer.frameMetric(ownFrame, 0);
                        int scaleY = Renderer.frameMetric(ownFrame, 1);
                        int offsetX = Renderer.frameMetric(ownFrame, 2);
                        int offsetY = Renderer.frameMetric(ownFrame, 3);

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
                                        (coinX[idx] * scaleX) / 100 - offsetX + (boxX >> 8),
                                        (coinX[idx + 1] * scaleY) / 100 - offsetY + (boxY >> 8),
                                        (coinX[idx + 2 + over] * scaleX) / 100 - offsetX + (boxX >> 8),
                                        (coinX[idx + 3 + over] * scaleY) / 100 - offsetY + (boxY >> 8),
                                        (checkpointPoints[j << 1] >> 8) + (posX[1] >> 8),
                                        (checkpointPoints[(j << 1) + 1] >> 8) + (posY[1] >> 8),
                                        (checkpointPoints[j << 1] >> 8) + (pointX >> 8),
                                        (checkpointPoints[(j << 1) + 1] >> 8) + (pointY >> 8),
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
    private static void updateObjects(int ammo) {
        int respawn = 51200;

        // Wrap around at the start of the map cycle
        if (baseY < 0) {
            baseY += cycleLength;
            messageTimer = 0;
            bgX = baseY / 12 >> 8;
        }

        for (int i = 0; i < bgOffset; i++) {
            // Remove object once it has left the bottom
            if (entityY[i] > basePos + 14800) {
                if (entityKind[i] == 8 || entityKind[i] == 42
                        || entityKind[i] == 27) {
                    for (int j = 0; j < activeIndices.length; j++) {
                        if (activeIndices[j] == i) {
                            activeIndices[j] = -1;
                            break;
                        }
                    }
                }

                if (i == bgOffset - 1) {
                    bgOffset--;
                } else {
                    // Move the last object into the freed slot
                    if (entityKind[bgOffset - 1] == 8
                            || entityKind[bgOffset - 1] == 42
                            || entityKind[bgOffset - 1] == 27) {
                        for (int j = 0; j < activeIndices.length; j++) {
                            if (activeIndices[j] == bgOffset - 1) {
                                activeIndices[j] = i;
                                break;
                            }
                        }
                    }
                    entityX[i] = entityX[bgOffset - 1];
                    entityY[i] = entityY[bgOffset - 1];
                    entityKind[i] = entityKind[bgOffset - 1];
                    bgOffset--;
                    i--;
                }
            } else if (entityKind[i] == 7
                    && entityY[i] >= basePos - 14498 - 7249) {
                entityY[i] -= (70 * ammo * 12 / 30);
            }
        }

        int j = baseY / 12 >> 8;
        if (j < bgX) {
            bgX = j;

            if (baseY - respawn <= 0 && dirty2) {
                dirty2 = false;
                messageTimer = 0;
            }

            if (dirty2) {
                return;
            }

            int checkTime = baseY - respawn > 0 ? baseY - respawn
                    : baseY - respawn + cycleLength;

            while (particleY[messageTimer] > checkTime) {
                if (bgOffset >= MAX_ENEMIES) {
                    return;
                }

                // A special object may only be on screen once
                boolean allowEntry = true;
                if (particleVx[messageTimer] == 8
                        || particleVx[messageTimer] == 42
                        || particleVx[messageTimer] == 27) {
                    for (j = 0; j < activeIndices.length; j++) {
                        if (activeIndices[j] == messageTimer) {
                            allowEntry = false;
                            break;
                        }
                    }
                }

                if (allowEntry) {
                    entityX[bgOffset] = particleX[messageTimer];
                    entityKind[bgOffset] = particleVx[messageTimer];

                    entityY[bgOffset] = basePos - 32768 - respawn
                            + (particleY[messageTimer] - checkTime);
                    if (entityKind[bgOffset] == 8 || entityKind[bgOffset] == 42
                            || entityKind[bgOffset] == 27) {
                        for (j = 0; j < activeIndices.length; j++) {
                            if (activeIndices[j] == -1) {
                                activeIndices[j] = bgOffset;

                                // Slots 0 and 1 are the two cars
                                resetSlot(j + 2);

                                posX[j + 2] = entityX[bgOffset];
                                posY[j + 2] = entityY[bgOffset];
                                if (entityKind[bgOffset] != 8
                                        && entityKind[bgOffset] != 42) {
                                    dirty[j + 2] = true;
                                    fastMode[j + 2] = false;
                                } else {
                                    dirty[j + 2] = false;
                                    if (entityKind[bgOffset] == 8) {
                                        fastMode[j + 2] = false;
                                    } else {
                                        fastMode[j + 2] = true;
                                    }
                                }
                                bgOffset++;
                                break;
                            }
                        }
                    } else {
                        bgOffset++;
                    }
                }

                if (messageTimer + 1 >= particleVx.length) {
                    dirty2 = true;
                    return;
                }
                messageTimer++;
            }
        }
    }
}
