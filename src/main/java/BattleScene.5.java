public final class BattleScene
{
    private static boolean paused;
    private static boolean blocked;
    private static boolean holding;
    private static int frameIndex;
    public static boolean isVisible;
    private static boolean crashed;
    private static boolean blinking;
    public static int tick;
    private static int stage;
    public static int cameraX;
    public static int cameraY;
    private static int speedLevel = 1;
    private static int difficulty = 2;
    private static int arenaSize = 400;
    public static int[] bestScores = new int[GameData.scoreCount];
    public static final short[] keyCodes = new short[] { 105, 106, 107, 109, 108 };
    private static int boostTimer;
    private static boolean bonusActive;

    /**
     * Remaining item time per player and item.
     */
    private static int[][] cooldowns = new int[2][7];

    public static int baseSpeed = 70;
    private static boolean gameOver = false;
    private static int massScale = 3000;
    private static int accelFactor = 25;
    private static int phaseA;
    private static int idleTicks;
    private static int basePos;
    private static int cameraVelocity;

    /**
     * Positions of the cars: [0, 1] are the players, [2..6] the AI cars.
     */
    private static int[] posX = new int[7];
    private static int[] posY = new int[7];

    private static boolean[] airborne = new boolean[7];
    private static boolean[] dirty = new boolean[7];
    private static boolean[] enemyVisible = new boolean[7];
    private static int[] delay = new int[7];
    private static int[] spriteAnim = new int[7];
    private static int[] enemyState = new int[7];
    private static int[] enemyHits = new int[7];
    private static int[] enemyKills = new int[7];
    private static int[] animTimer = new int[7];
    private static int[] angle = new int[7];
    private static boolean[] brakeReady = new boolean[7];
    private static int[] enemyAnim = new int[7];
    private static int[] enemyKind = new int[7];
    private static int[] enemyFrame = new int[7];
    private static int[] enemyState2 = new int[7];
    private static int[] enemyTimer = new int[7];
    private static int cameraStep;
    private static int cameraTargetX;
    private static int[] angularAccel = new int[7];
    private static int[] bulletY = new int[7];
    private static int[] bulletDir = new int[7];
    private static int[] bulletSpeed = new int[7];
    private static int[] bulletAlive = new int[7];
    private static int[] bounceX = new int[7];
    private static int[] bounceY = new int[7];
    private static int[] cooldown = new int[7];
    private static int[][] counters = new int[7][5];

    /**
     * Trail of the first player's positions, sampled every 100 ticks.
     */
    private static int[] blockX = new int[arenaSize / 100];
    private static int[] blockY = new int[arenaSize / 100];

    private static int blockTimer;
    private static int blockFrameMin;
    private static int blockFrame;
    private static int totalScroll;
    private static boolean isCleared;
    private static boolean enemyNearby;
    private static int alertCooldown;
    private static int activeSlot;
    private static int[] entityAnimA = new int[7];
    private static int[] entityAnimB = new int[7];
    private static int endTimer;
    private static int cameraOffset;
    private static int[] mapTop;
    private static int[] mapLeft;
    private static boolean isCutscene;
    private static int pauseTimer;
    private static boolean isBossActive;
    private static boolean[] achievementUnlocked;
    private static int bossPhase;
    private static int shotTimer;
    private static int bossHealth;

    /**
     * Entity index of each AI car, or -1 when the slot is empty.
     */
    private static int[] activeIndices;

    private static int[] entityX;
    private static int[] entityY;
    private static int[] entityKind;

    /**
     * Number of entities in use.
     */
    private static int bgOffset;

    private static int targetY;
    private static final int[] hiScoreTable;
    private static int bannerTimer;
    private static boolean active;
    private static int currentWeapon;
    private static int hintTimer;
    private static int bonusTimer;
    private static int maxGap;
    private static int lockTimer;
    private static int cursorIndex;
    private static int centerX;
    public static byte[] sineTable;
    private static int[] ammo;
    private static int audioIndex;
    private static int[] collisionCounts;
    private static byte initState;

    public static final int update(int ignored) {
        if (BattleScene.initState == 1) {
            return 0;
        }
        if (!active) {
            return 0;
        }
        int elapsed = Renderer.frameDelta;
        if (BattleScene.lockTimer > 0) {
            BattleScene.lockTimer -= elapsed;
        }

        if (elapsed <= 0) {
            elapsed = 1;
        }

        if (elapsed > 150) {
            elapsed = 150;
        }

        isBossActive = false;
        enemyNearby = false;
        spriteAnim[0] = delay[0];
        spriteAnim[1] = delay[1];
        boostTimer -= elapsed;
        if (boostTimer < 0) {
            boostTimer = 0;
        }

        BattleScene.pauseTimer -= elapsed;
        if (BattleScene.pauseTimer < 0) {
            BattleScene.pauseTimer = 0;
        }

        int playerStep = elapsed;
        tick += elapsed;

        if (bannerTimer > 0) {
            bannerTimer -= elapsed;
            if (bannerTimer < 0) {
                bannerTimer = 0;
            }

            return 0;
        }

        if (hintTimer > 0) {
            hintTimer -= elapsed;
            if (hintTimer < 0) {
                hintTimer = 0;
            }
        }

        for (int slot = 0; slot < 7; ++slot) {
            deactivate(slot, true, true);
        }

        phaseA += elapsed;
        if (phaseA < massScale >> 1) {
            for (int slot = 0; slot < 2; ++slot) {
                activate(slot, false, true);
            }
        }

        if (phaseA > massScale) {
            phaseA = massScale;
        }

        if (bonusTimer > 0) {
            bonusTimer -= elapsed;
        }

        bounceX[0] = 0;
        bounceY[0] = 0;
        bounceX[1] = 0;
        bounceY[1] = 0;
        int prevX0 = posX[0];
        int prevY0 = posY[0];
        int prevX1 = posX[1];
        int prevY1 = posY[1];

        for (int slot = 0; slot < 5; ++slot) {
            mapTop[slot] = posX[slot + 2];
            mapLeft[slot] = posY[slot + 2];
        }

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
        if (shotTimer > -1) {
            BattleScene.shotTimer += elapsed;
            if (BattleScene.shotTimer >= 2048) {
                BattleScene.shotTimer = -1;
            }
        }

        if (cursorIndex > -1) {
            cursorIndex += elapsed;
            if (cursorIndex >= (currentWeapon == 3 ? 2048 : hiScoreTable[currentWeapon])) {
                cursorIndex = -1;
            }
        }

        int count = posX[0] - centerX;
        if (endTimer == -1) {
            cameraTargetX = centerX + count * 2 / 5;
        }

        // Move the camera towards its target by at most 32 units per tick
        if (cameraTargetX > cameraVelocity) {
            cameraStep = elapsed << 5;
            if (cameraStep + cameraVelocity > cameraTargetX) {
                cameraStep = cameraTargetX - cameraVelocity;
            }
        } else if (cameraTargetX < cameraVelocity) {
            cameraStep = -elapsed << 5;
            if (cameraStep + cameraVelocity < cameraTargetX) {
                cameraStep = cameraTargetX - cameraVelocity;
            }
        } else {
            cameraStep = 0;
        }

        if (bonusTimer > 0) {
            cameraStep += nextRandom() % maxGap * 12 / 30;
        }

        cameraVelocity += cameraStep;
        blockTimer -= elapsed;
        if (blockTimer <= 0) {
            blockTimer = 100;

            for (int slot = blockX.length - 1; slot >= 1; --slot) {
                blockX[slot] = blockX[slot - 1];
                blockY[slot] = blockY[slot - 1];
            }

            blockX[0] = posX[0];
            blockY[0] = posY[0];
        }

        idleTicks += elapsed;
        if (idleTicks > 50) {
            int drift = (delay[0] >> 4) * 12 / 30;
            if (enemyState2[0] == 1) {
                spawnParticle((byte)5, posX[0] - drift, posY[0] - 1216 - drift, 0, 0, 0);
            }

            if (enemyState2[1] == 1) {
                spawnParticle((byte)5, posX[1] - drift, posY[1] - 1216 - drift, 0, 0, 0);
            }

            for (int slot = 0; slot < activeIndices.length; ++slot) {
                if (enemyState2[slot + 2] == 1) {
                    spawnParticle((byte)5, posX[slot + 2], posY[slot + 2] - 1216, 0, 0, 0);
                }
            }

            idleTicks = 0;
        }

        int fall = -(phaseA * accelFactor * elapsed) / massScale;
        cameraOffset = sineTable[63] * fall / 22 * 12 / 15 * baseSpeed / 100;
        int scroll = cameraOffset;
        if (BattleScene.bonusTimer > 0) {
            scroll += nextRandom() % maxGap * 12 / 30;
        }

        if (BattleScene.endTimer > -1) {
            scroll = 0;
        }

        BattleScene.collisionCounts[0] = posX[0] - prevX0;
        BattleScene.collisionCounts[1] = posX[1] - prevX1;
        BattleScene.basePos += scroll;
        if (BattleScene.enemyState2[0] != 3) {
            BattleScene.posY[0] += cameraOffset;
        } else if (BattleScene.airborne[0]) {
            BattleScene.posY[0] -= 70 * elapsed * 12 / 30;
        }

        if (BattleScene.enemyState2[1] != 3) {
            BattleScene.posY[1] += cameraOffset;
        } else if (BattleScene.airborne[1]) {
            BattleScene.posY[1] -= 70 * elapsed * 12 / 30;
        }

        for (int slot = 0; slot < activeIndices.length; ++slot) {
            if (activeIndices[slot] != -1) {
                if (!dirty[slot + 2]) {
                    if (enemyState2[slot + 2] != 3 && (BattleScene.posY[slot + 2] >= BattleScene.basePos - 14498 || BattleScene.endTimer > -1)) {
                        posY[slot + 2] += cameraOffset;
                    } else if (airborne[slot + 2]) {
                        posY[slot + 2] -= 70 * elapsed * 12 / 30;
                    }
                }

                BattleScene.entityX[activeIndices[slot]] = posX[slot + 2];
                BattleScene.entityY[activeIndices[slot]] = posY[slot + 2];
            }
        }

        BattleScene.targetY += scroll;
        totalScroll += cameraOffset;
        resolveHits(0, prevX0, prevY0);
        resolveHits(1, prevX1, prevY1);

        for (int slot = 0; slot < activeIndices.length; ++slot) {
            if (activeIndices[slot] != -1) {
                resolveHits(slot + 2, mapTop[slot], mapLeft[slot]);
            }
        }

        int speed0 = integerSqrt(bounceX[0] * bounceX[0] + bounceY[0] * bounceY[0]);
        int speed1 = integerSqrt(bounceX[1] * bounceX[1] + bounceY[1] * bounceY[1]);
        if (speed0 > speed1 && enemyState2[0] == 0 && endTimer == -1) {
            attackUnit(0, speed0);
        } else if (speed1 > speed0 && enemyState2[1] == 0 && endTimer == -1) {
            attackUnit(1, speed1);
        }

        for (int slot = 0; slot < blockX.length; ++slot) {
            blockY[slot] += cameraOffset;
        }

        if (posY[1] <= basePos + 14800 + 768 && enemyVisible[1]) {
            enemyVisible[1] = false;
            posX[1] = findSpawnX(0);
        }

        if (posY[0] <= basePos + 14800 + 768 && enemyVisible[0]) {
            enemyVisible[0] = false;
            posX[0] = findSpawnX(1);
        }

        if (posY[1] > basePos + 14800 && enemyState2[1] != 2) {
            posY[1] = basePos + 14800;
            if (enemyState2[1] == 0) {
                if (animTimer[1] != 0) {
                    addPoints(1000, 5, false);
                } else {
                    addPoints(500, 4, false);
                }

                clearSlot(1);
            }

            bossPhase = 0;
        }

        if (posY[0] > basePos + 14800 && enemyState2[0] != 2) {
            posY[0] = basePos + 14800;
            if (enemyState2[0] == 0) {
                clearSlot(0);
                bonusActive = false;
            }

            bossPhase = 0;
        }

        drawMoved(cameraX >> 8, cameraY >> 8, cameraX + cameraStep >> 8, cameraY + scroll >> 8);
        syncScroll();
        updateScene();
        updateTarget(elapsed);
        advanceEffects(elapsed);
        updateParticles(elapsed);
        if (paused) {
            paused = false;
            showResultMessage();
        }

        isCutscene = false;
        return 0;
    }

    private static void launchProjectile(int spin, int push, int unit, int target) {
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
            bulletSpeed[unit] = entityX[target];
            bulletAlive[unit] = entityY[target] + cameraOffset;
            bounceX[unit] = offX;
            cooldown[unit] = 200;

            if(Math.abs(angle[unit]) <= 8192) {
                angularAccel[unit] = moveX;
            }

            bulletY[unit] = moveX;
            return;
        }
        if(moveY != 0) {
            bulletSpeed[unit] = entityX[target];
            bulletAlive[unit] = entityY[target] + cameraOffset;
            bounceY[unit] = offY;
            cooldown[unit] = 200;
            bulletDir[unit] = moveY;
        }

    }
    
    private static void resolveHits(int unit, int x, int y) {
        int y2;
        int x2 = posX[unit] - x;
        int x3 = posY[unit] - y;
        if (unit < 2) {
            y2 = lookupByAngle(GameData.playerShapes, angle[unit] >> 8);
        } else {
            y2 = lookupByAngle(GameData.enemyShapes, angle[unit] >> 8);
        }

        if (delay[unit] <= 28672 && !enemyVisible[unit] && enemyState2[unit] != 2) {
            for (int j = 0; j < bgOffset; ++j) {
                int hit = entityKind[j];
                if (hit != 44 && hit != 45 && hit != 17 && hit != 18 && hit != 20 && hit != 19 && hit != 30) {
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

                    boolean hit2 = hitTestRotated(x, y, x2, x3, angle[unit] >> 8, 0, y2, entityX[j], entityY[j], 0, 0, 0, 0, GameData.objectShapes[hit], true);
                    if (hit2) {
                        switch (hit) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                if (unit == 0) {
                                    if (hit == 2 || hit == 3 || hit == 4 || hit == 1 || hit == 5) {
                                        addPoints(100, 0, false);
                                    }
                                }

                                if (unit == 0) {
                                    currentWeapon = hit;
                                    shotTimer = 0;
                                    cursorIndex = 0;
                                    bossHealth = 0;
                                    enqueueItem(GameData.itemMessageIds[currentWeapon], 0);
                                }

                                if (unit == 1) {
                                    currentWeapon = hit;
                                    shotTimer = 0;
                                    cursorIndex = 0;
                                    bossHealth = 1;
                                }

                                cooldowns[unit][hit] = hiScoreTable[hit];
                                if (hit == 2) {
                                    gameOver = true;
                                }

                                if (hit == 3) {
                                    if (unit < 2) {
                                        ammo[unit] = audioIndex;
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
                                    activeSlot = 0;
                                    if (enemyState2[1] == 0) {
                                        addPoints(100, 3, false);
                                    }
                                }

                                if (enemyState2[unit] != 3) {
                                    spawnSparks(posX[unit] + entityX[j] >> 1, posY[unit] - 1216, nextRandom() % 1024, 0, unit);
                                }

                                int pushX = 0;
                                int spin = 0;
                                int halfWidth = Renderer.spriteWidth(GameData.objectShapes[hit], 0) << 7;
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
                                } else if (enemyState2[unit] != 3) {
                                    if (unit == 1 && enemyState2[1] == 0 && hit == 7) {
                                        if (!achievementUnlocked[2]) {
                                            achievementUnlocked[2] = true;
                                            addPoints(4000, 12, false);
                                        } else {
                                            addPoints(3000, 12, false);
                                        }
                                    } else if (unit == 1 && enemyState2[1] == 0 && hit == 14) {
                                        if (!achievementUnlocked[3]) {
                                            addPoints(4000, 13, false);
                                            achievementUnlocked[3] = true;
                                        } else {
                                            addPoints(3000, 13, false);
                                        }
                                    } else if (unit == 1 && enemyState2[1] == 0 && enemyHits[1] > 0) {
                                        if (!achievementUnlocked[4]) {
                                            addPoints(4000, 14, false);
                                            achievementUnlocked[4] = true;
                                        }
                                    }

                                    ammo[unit] = 0;
                                    if (hit == 7) {
                                        airborne[unit] = true;
                                    }

                                    enemyState2[unit] = 3;
                                    enemyAnim[unit] = 0;
                                    entityAnimA[unit] = 0;
                                    entityAnimB[unit] = 0;
                                    if (unit == 0) {
                                        enqueueItem(112, 1);
                                    }

                                    resetUnit(unit);
                                    if (hit == 7) {
                                        drawPickupRow(posX[unit] + entityX[j] >> 1, posY[unit] - 1216, -17920);
                                        if (Math.abs(nextRandom() % 10) <= 3) {
                                            if (unit < 2) {
                                                resetPosition(posX[unit], posY[unit], -17920, unit);
                                                respawnSlot(unit, false);
                                            }
                                        }
                                    } else {
                                        drawPickupRow(posX[unit] + entityX[j] >> 1, posY[unit] - 1216, 0);
                                        if (Math.abs(nextRandom() % 10) <= 3) {
                                            if (unit < 2) {
                                                resetPosition(posX[unit], posY[unit], 0, unit);
                                                respawnSlot(unit, false);
                                            }
                                        }
                                    }
                                }

                                if (pushX != 0) {
                                    spawnDebris(posX[unit] + entityX[j] >> 1, posY[unit] - 1216);
                                    bulletSpeed[unit] = entityX[j];
                                    bulletAlive[unit] = entityY[j] + cameraOffset;
                                    bounceX[unit] = pushX;
                                    cooldown[unit] = 200;
                                    angularAccel[unit] = 0;
                                    if (Math.abs(angle[unit]) <= 8192) {
                                        angularAccel[unit] = spin;
                                    }

                                    if (hit != 37 && hit != 36) {
                                        bulletY[unit] = spin;
                                    } else {
                                        if (spin < 0) {
                                            bulletY[unit] = spin - 1000;
                                        } else {
                                            bulletY[unit] = spin + 1000;
                                        }

                                        posY[unit] = y;
                                    }
                                }
                                break;
                            case 9:
                                if (delay[unit] == 0) {
                                    enemyState[unit] = 1200;
                                    enemyKills[unit] = 1200;
                                    if (unit == 0 && blockFrame >= blockFrameMin) {
                                        blockFrame += 1365;
                                        if (blockFrame > 4096) {
                                            blockFrame = 4096;
                                        }
                                    }
                                }
                                break;
                            case 10:
                            case 32:
                            case 33:
                                entityKind[j] = 44;
                                spawnDebris(posX[unit] + entityX[j] >> 1, posY[unit] - 1216);
                                launchProjectile(1300, 0, unit, j);
                                break;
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

                                int drift = 0;
                                spawnParticle(hit == 26 ? (byte)17 : (byte)8, entityX[j], entityY[j], kick, -15000, 0);
                                break;
                            case 13:
                                enemyHits[unit] = 2000;
                                break;
                            case 16:
                                if (unit == 1) {
                                    if (enemyState2[1] == 0) {
                                        addPoints(100, 3, false);
                                    }
                                }

                                entityKind[j] = 44;
                                drawPickupRow(posX[unit] + entityX[j] >> 1, posY[unit] - 1216, 0);
                                spawnDebris(posX[unit] + entityX[j] >> 1, posY[unit] - 1216);
                                launchProjectile(1300, 5000, unit, j);
                                if (unit == 1) {
                                    if (enemyState2[1] == 0 && enemyHits[1] > 0) {
                                        if (!achievementUnlocked[4]) {
                                            addPoints(4000, 14, false);
                                            achievementUnlocked[4] = true;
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
                            if (alertCooldown <= 0) {
                                // Near miss: the obstacle passed close in front of the player
                                int distX = (x + x2 >> 8) - (entityX[j] >> 8);
                                int distY = (y + x3 >> 8) - (entityY[j] >> 8);
                                if (entityY[j] > y + x3 && distX * distX + distY * distY < 324) {
                                    alertCooldown = 500;
                                    if (enemyState2[0] == 0) {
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

    private static void resetUnit(int unit) {
        enemyTimer[unit] = 0;
        bossPhase = 0;
    }

    private static void consumeAmmo(int unit, int amount) {
        if (unit < 2) {
            int other = 0;
            if (unit == 0) {
                other = 1;
            }

            if (cooldowns[unit][5] > 0) {
                amount = 0;
            } else if (cooldowns[other][1] > 0) {
                amount *= 2;
            }
        }

        ammo[unit] -= amount;
        if (unit == 0) {
            if (ammo[unit] <= audioIndex / 4 && ammo[unit] + amount > audioIndex / 4) {
                enqueueItem(104, 6);
            }
        }
    }

    private static final void attackUnit(int unit, int x) {
        int excess;
        int damage = (excess = x - 1200) / 80;
        if (unit == 0) {
            damage = damage * speedLevel / difficulty;
        }

        if (damage > 0) {
            int point = 0;
            enemyKind[unit] = 1500;
            int shape;
            if (unit < 2) {
                shape = lookupByAngle(GameData.playerShapes, angle[unit] >> 8);
            } else {
                shape = lookupByAngle(GameData.enemyShapes, angle[unit] >> 8);
            }

            point = findNearestPoint(posX[unit], posY[unit], bulletSpeed[unit], bulletAlive[unit], angle[unit] >> 8, 0, shape);
            consumeAmmo(unit, damage);
            if (point == 4) {
                consumeAmmo(unit, damage << 1);
            }

            enemyFrame[unit] = point;
            if (unit == 1 && blockFrame >= blockFrameMin) {
                blockFrame += damage * 30;
                if (blockFrame > 4096) {
                    blockFrame = 4096;
                }
            }

            if (unit == 1 && isBossActive && enemyState2[1] == 0) {
                addPoints(damage, -1, false);
            }

            if (ammo[unit] <= 0) {
                isCleared = false;
                if (unit == 1) {
                    if (brakeReady[1] || Math.abs(angularAccel[1]) <= 2100) {
                        if (enemyNearby) {
                            addPoints(3000, 9, false);
                        } else {
                            addPoints(2000, 7, false);
                        }
                    } else if (!achievementUnlocked[5]) {
                        achievementUnlocked[5] = true;
                        addPoints(4000, 15, false);
                        isCleared = true;
                    } else {
                        achievementUnlocked[5] = true;
                        addPoints(2000, 15, false);
                        isCleared = true;
                    }
                }

                enemyState2[unit] = 1;
                ammo[unit] = 0;
                if (unit == 0) {
                    enqueueItem(111, 2);
                }

                resetUnit(unit);
            }
        }

    }

    private static final void spawnDebris(int x, int y) {
        int var3;
        if (enemyState2[0] == 0 && enemyState2[1] == 0) {
            var3 = 0;
        } else {
            var3 = 1;
        }

        int var4 = -(phaseA * 7);
        if (endTimer > -1) {
            var4 = 3000;
        }

        spawnParticle((byte)2, x + (nextRandom() % 4 << 8), y + (nextRandom() % 4 << 8), nextRandom() % 4096, var4 + nextRandom() % 4096, 0);
        spawnParticle((byte)2, x + (nextRandom() % 4 << 8), y + (nextRandom() % 4 << 8), nextRandom() % 4096, var4 + nextRandom() % 4096, 0);
        spawnParticle((byte)2, x + (nextRandom() % 4 << 8), y + (nextRandom() % 4 << 8), nextRandom() % 4096, var4 + nextRandom() % 4096, 0);
        if ((nextRandom() & 7) == 1 && var3 == 0) {
            spawnParticle((byte)6, x, y, 0, var4 + nextRandom() % 4096, 0);
        }

        if ((nextRandom() & 7) == 1 && var3 == 0) {
            spawnParticle((byte)5, x, y, 0, var4 + nextRandom() % 4096, 0);
        }

        for(int var5 = 0; var5 < 3; ++var5) {
            if ((nextRandom() & 7) == 1 && var3 == 0) {
                spawnParticle((byte)1, x, y, nextRandom() % 4096, var4 + nextRandom() % 4096, 0);
            }
        }

    }
}
