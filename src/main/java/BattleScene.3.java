import javax.microedition.lcdui.Image;

public final class BattleScene {
    private static boolean started;
    private static boolean paused;
    private static boolean finished;
    private static boolean hudVisible;
    public static int state;
    private static int modeTimer;
    public static int level;
    private static int difficultyNum = 1;
    private static int difficultyDen = 1;
    public static final short[] actionIds = {105, 106, 107, 109, 108};
    private static boolean boostActive;
    private static int[][] powerUps = new int[2][7];
    private static boolean jumpPending = false;
    private static int forceScale = 3000;
    private static int forceFactor = 25;
    private static int throttle;
    private static int centerY;
    private static int[] posX = new int[7];
    private static int[] posY = new int[7];
    private static boolean[] enabled = new boolean[7];
    private static boolean[] stunned = new boolean[7];
    private static boolean[] ghost = new boolean[7];
    private static int[] altitude = new int[7];
    private static int[] momentum = new int[7];
    private static int[] spinLock = new int[7];
    private static int[] angle = new int[7];
    private static boolean[] upright = new boolean[7];
    private static boolean[] carried = new boolean[7];
    private static int[] thrustY = new int[7];
    private static int[] crashState = new int[7];
    private static int[] crashTimer = new int[7];
    private static int[] spin = new int[7];
    private static int[] velX = new int[7];
    private static int[] velY = new int[7];
    private static int[] impactX = new int[7];
    private static int[] impactY = new int[7];
    private static int[] impactVelX = new int[7];
    private static int[] impactVelY = new int[7];
    private static int[] hitCooldown = new int[7];
    private static int[][] stuckCounters = new int[7][5];
    private static int[] graceTimer = new int[7];
    private static int turboDuration;
    private static int turboTime;
    private static int distance;
    private static boolean boostHit;
    private static int bumpTime;
    private static int bumpCount;
    private static int bumpDirection;
    private static int[] moveX = new int[7];
    private static int[] moveY = new int[7];
    private static int[] pushX = new int[7];
    private static int[] pushY = new int[7];
    public static int gameMode;
    private static int endTimer;
    private static int cameraY;
    private static boolean opponentHit;
    private static boolean[] bonusGiven;
    private static int[] unitObject;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectType;
    private static int objectCount;
    private static int[] hits;
    private static int[] contact;
    public static Image sheet;
    private static int leftWall;
    private static int rightWall;
    private static int centerX;
    public static byte[] sineTable;
    private static int[] crashFrame;

    // Moves one car for a frame, then resolves hits with other cars and with the side walls.
    private static final void updateCar(int dt, int slot) {
        int savedAngle = angle[slot];
        carried[slot] = false;
        moveX[slot] = 0;
        moveY[slot] = 0;
        int other = 0;
        if (slot == 0) {
            other = 1;
        }
        prepareCar(dt, slot);
        if (slot == 1) {
            updateSpeed(dt);
        } else if (slot == 0) {
            if (jumpPending) {
                jumpPending = false;
                velY[slot] -= 2500;
            }
            updatePlayer(dt);
        } else {
            updateSteering(slot, dt);
        }
        int stepX = 0 + (velX[slot] * dt >> 6);
        int stepY = 0 + (velY[slot] * dt >> 6);
        int turbo = 0;
        if (slot == 0 && turboTime < turboDuration || slot == 0 && powerUps[0][2] > 0) {
            turbo = 1;
            layoutSprite(posX[0], posY[0], angle[0], lookupByAngle(GameData.carShapes, angle[0] >> 8), false);
            spawnParticle((byte) 6, contact[4], contact[5], nextRandom() % 4096, -(nextRandom() & 0xfff), 0);
            spawnParticle((byte) 6, contact[6], contact[7], nextRandom() % 4096, -(nextRandom() & 0xfff), 0);
        }
        if (hitCooldown[slot] == 0 && (slot <= 1 || !stunned[slot])) {
            int nextStepY;
            if (turbo != 0) {
                nextStepY = stepY + (thrustY[slot] * dt * 3 >> 5) / 1;
            } else {
                nextStepY = stepY + (thrustY[slot] * dt >> 4) / 1;
            }
            stepY = nextStepY + (pushY[slot] * dt >> 4) / 1;
        }
        if (spinLock[slot] == 0) {
            int turn = spin[slot] * dt >> 5;
            angle[slot] += turn;
            if (upright[slot]) {
                if (angle[slot] < -8192) {
                    angle[slot] = -8192;
                }
                if (angle[slot] > 8192) {
                    angle[slot] = 8192;
                }
            } else {
                if (slot == 1 && crashState[1] == 0) {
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
        byte sine = sineTable[angle[slot] >> 8 & 0xff];
        int force = -(throttle * forceFactor * dt) / forceScale;
        if (Math.abs(angle[slot]) <= 8192 && hitCooldown[slot] == 0 && (slot <= 1 || !stunned[slot])) {
            int nextStepX;
            if (slot == 0) {
                if (turbo != 0) {
                    nextStepX = stepX + (-(sine * force * 3) >> 6) * 1 / 1 / 1;
                } else {
                    nextStepX = stepX + (-(sine * force) >> 5) * 1 / 1 / 1;
                }
            } else if (slot == 1 && bumpCount > 0) {
                nextStepX = stepX + (-(sine * force) >> 5) * difficultyNum / difficultyDen * 1 / 2 / 1;
                activate(1, true, true);
            } else {
                nextStepX = stepX + (-(sine * force) >> 5) * difficultyNum / difficultyDen / 1;
            }
            stepX = nextStepX + (pushX[slot] * dt >> 4) / 1;
        }
        hitCooldown[slot] -= dt;
        if (hitCooldown[slot] < 0) {
            hitCooldown[slot] = 0;
        }
        graceTimer[slot] -= dt;
        if (graceTimer[slot] < 0) {
            graceTimer[slot] = 0;
        }
        int shape;
        if (slot < 2) {
            shape = lookupByAngle(GameData.carShapes, angle[slot] >> 8);
        } else {
            shape = lookupByAngle(GameData.unitShapes, angle[slot] >> 8);
        }
        int collided = 0;
        int hitLeft = 0;
        int hitRight = 0;
        int hitIndex = -1;
        int dx = stepX * 12 / 30;
        int dy = stepY * 12 / 30;
        if (slot == 0 && posY[0] + dy > centerY + 9936 && crashState[0] == 0 && !carried[0] && !boostActive && distance < 99999999) {
            dy = centerY + 9936 - posY[0];
            thrustY[0] = 0;
            pushY[0] = 0;
        }
        if (slot == 1 && posY[1] + dy > centerY + 9936 && crashState[1] == 0 && !carried[1] && distance < 99999999) {
            dy = centerY + 9936 - posY[1];
        }
        if (endTimer == -1) {
            if (slot == 1 && posY[1] + dy < centerY - 14498) {
                dy = centerY - 14498 - posY[1];
            }
            if (slot == 0 && posY[0] + dy < centerY - 14498) {
                dy = centerY - 14498 - posY[0];
                thrustY[0] = 0;
                pushY[0] = 0;
            }
        }
        for (int target = 0; target < 7; target++) {
            if (target != slot && (target <= 1 || unitObject[target - 2] != -1)) {
                int otherShape;
                if (target < 2) {
                    otherShape = lookupByAngle(GameData.carShapes, angle[target] >> 8);
                } else {
                    otherShape = lookupByAngle(GameData.unitShapes, angle[target] >> 8);
                }
                int sameLevel = 0;
                int heightDiff;
                if ((heightDiff = altitude[slot] - altitude[target]) >= 0 && heightDiff <= 28672 || heightDiff <= 0 && heightDiff >= -28672) {
                    sameLevel = 1;
                }
                if (ghost[slot] || ghost[target]) {
                    sameLevel = 0;
                }
                if (sameLevel != 0 && carsCollide(posX[slot], posY[slot], dx, dy, angle[slot] >> 8, 0, shape, posX[target], posY[target], 0, 0,
                        angle[target] >> 8, 0, otherShape, false)) {
                    hitIndex = target;
                    other = target;
                    break;
                }
            }
        }
        if (hitIndex != -1) {
            int unitHitCar = 0;
            if (slot > 1 && other < 2) {
                unitHitCar = 1;
            }
            int carHitUnit = 0;
            if (slot < 2 && other > 1) {
                carHitUnit = 1;
            }
            if (gameMode == 3 && (unitHitCar != 0 || carHitUnit != 0) && endTimer == -1) {
                if (unitHitCar != 0 && crashState[slot] == 0) {
                    hits[other]++;
                    if (other == 0) {
                        addPoints(2000, -1, true);
                    } else {
                        addPoints(-1000, -1, true);
                    }
                }
                if (carHitUnit != 0 && crashState[other] == 0) {
                    hits[slot]++;
                    if (slot == 0) {
                        addPoints(2000, -1, true);
                    } else {
                        addPoints(-1000, -1, true);
                    }
                }
            }
            int hitSlot = other;
            if (dx != 0 || dy != 0) {
                impactX[other] = contact[2];
                impactY[other] = contact[3] + cameraY;
                impactVelX[other] = contact[4] * 50 / dt;
                impactVelY[other] = contact[5] * 50 / dt;
                if (unitHitCar != 0) {
                    velY[slot] = -impactVelY[other];
                    int jitter = Math.abs(nextRandom() % 500);
                    int spinJitter = nextRandom() % 2200;
                    if (posX[slot] < posX[other]) {
                        velX[slot] = -2300 - jitter;
                    } else {
                        velX[slot] = 2300 + jitter;
                    }
                    spin[slot] = (velX[slot] + spinJitter) * 3 >> 1;
                    upright[slot] = false;
                    impactVelY[other] = impactVelY[other] / 2;
                    if (crashState[slot] == 0) {
                        crashState[slot] = 1;
                        crashFrame[slot] = 0;
                        crashTimer[slot] = 0;
                    }
                }
                int maxImpact = 4000 * difficultyNum / difficultyDen;
                if (slot == 0) {
                    maxImpact = 4000;
                    if (boostActive) {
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
                hitCooldown[other] = 200;
                if (carHitUnit != 0 && crashState[other] == 0) {
                    crashState[other] = 1;
                    crashFrame[other] = 0;
                    crashTimer[other] = 0;
                }
                spin[other] = 0;
                if (Math.abs(angle[other]) <= 8192) {
                    int direction = 1;
                    int contactY = impactY[other] - cameraY;
                    if (posY[other] - contactY < 0) {
                        direction = -1;
                    }
                    spin[other] += impactVelX[other] * direction * 4 / 5;
                    int below = posY[hitSlot] - contactY >= 1824 ? 1 : 0;
                    int above = contactY - posY[hitSlot] >= 1824 ? 1 : 0;
                    int offCenter;
                    if ((offCenter = below == 0 && above == 0 ? 0 : 1) != 0) {
                        int impact;
                        if ((impact = Math.abs(impactVelX[other])) > 2500) {
                            upright[other] = false;
                            int mul = 1;
                            int div = 1;
                            if (impact < 2650) {
                                mul = 2;
                                div = 3;
                            } else if (impact > 2800) {
                                mul = 3;
                                div = 2;
                            }
                            spin[other] *= mul;
                            spin[other] /= div;
                        } else if (impact > 1800 && other == 1) {
                            if (below != 0) {
                                bumpTime = 14000;
                                bumpCount = 1;
                                if (posX[0] > posX[1]) {
                                    bumpDirection = 1;
                                } else {
                                    bumpDirection = 0;
                                }
                            } else if (above != 0) {
                                bumpTime = 650 + Math.abs(nextRandom() % 81);
                                bumpCount = Math.abs(nextRandom() % 2) + 3;
                                if (posX[0] > posX[1]) {
                                    bumpDirection = 0;
                                } else {
                                    bumpDirection = 1;
                                }
                            }
                        }
                    }
                }
                if (unitHitCar == 0 && impactVelX[slot] == 0 && impactVelY[slot] == 0) {
                    velX[slot] = -(impactVelX[other] * 5) / 6;
                    velY[slot] = -(impactVelY[other] * 5) / 6;
                }
                if (other == 1) {
                    opponentHit = true;
                }
                if (carried[slot]) {
                    int carriedStep = dy * 12 / 30;
                    posY[slot] += carriedStep;
                    moveY[slot] = carriedStep;
                    posY[hitSlot] += carriedStep;
                    moveY[hitSlot] = carriedStep;
                }
                if (other == 1) {
                    velX[other] = impactVelX[other];
                    velY[other] = impactVelY[other];
                } else {
                    velX[other] = impactVelX[other];
                    velY[other] = impactVelY[other];
                }
                if (slot < 2 && powerUps[slot][4] > 0) {
                    velX[other] *= 2;
                    velY[other] *= 2;
                }
                if ((altitude[slot] < 28672 || altitude[hitSlot] < 28672) && momentum[slot] >= 600) {
                    if (hitSlot < 2) {
                        if (hitSlot == 1 && slot == 0 && spinLock[0] == 0 && crashState[1] == 0 && !bonusGiven[1]) {
                            resetUnit(hitSlot);
                            respawnSlot(hitSlot, true);
                            addPoints(6000, 11, false);
                            bonusGiven[1] = true;
                        } else if (hitSlot != 0 || spinLock[slot] == 0) {
                            resetUnit(hitSlot);
                            respawnSlot(hitSlot, true);
                            if (hitSlot == 1) {
                                if (spinLock[0] == 0 && slot == 0) {
                                    addPoints(2000, 11, false);
                                } else {
                                    addPoints(2000, 7, false);
                                }
                            }
                        }
                    } else {
                        resetPosition(posX[hitSlot], posY[hitSlot], 0, hitSlot);
                        objectType[unitObject[hitSlot - 2]] = 44;
                        unitObject[hitSlot - 2] = -1;
                    }
                }
            }
            if (slot < 2 && other < 2) {
                boostActive = false;
            }
            collided = 1;
            int impactSum;
            if ((impactSum = Math.abs(impactVelX[other]) + Math.abs(impactVelY[other])) > 1500) {
                spawnSparks(posX[slot] + posX[hitSlot] >> 1, (posY[slot] + posY[hitSlot] >> 1) - 1216, impactVelX[other], impactVelY[other], other);
            }
            spawnDebris(posX[slot] + posX[hitSlot] >> 1, (posY[slot] + posY[hitSlot] >> 1) - 1216);
            angle[slot] = savedAngle;
        } else {
            int wall = -1;
            if (!ghost[slot] && hitsWall(posX[slot], posY[slot], dx, dy, angle[slot] >> 8, 0, shape, leftWall, 0)) {
                wall = 0;
                hitLeft = 1;
            } else if (!ghost[slot] && hitsWall(posX[slot], posY[slot], dx, dy, angle[slot] >> 8, 0, shape, rightWall, 1)) {
                wall = 1;
                hitRight = 1;
            }
            if (wall >= 0) {
                if (slot == 1) {
                    bumpCount = 0;
                }
                collided = 1;
                if (wall == 0) {
                    spawnDebris(leftWall, posY[slot] - 2432);
                } else {
                    spawnDebris(rightWall, posY[slot] - 2432);
                }
                angle[slot] = savedAngle;
                if (impactVelX[slot] == 0 && impactVelY[slot] == 0) {
                    if (wall == 0) {
                        impactX[slot] = leftWall;
                    } else {
                        impactX[slot] = rightWall;
                    }
                    impactY[slot] = posY[slot] - (Shapes.size(shape, 1) << 7) + cameraY;
                    impactVelX[slot] = -(dx * 8 / 5 * 50) / dt;
                    impactVelY[slot] = 0;
                    int maxImpact = 6000 * difficultyNum / difficultyDen;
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
                    spin[slot] = 0;
                    if (Math.abs(angle[slot]) <= 8192) {
                        spin[slot] = impactVelX[slot] >> 1;
                    }
                    velX[slot] = impactVelX[slot] >> 1;
                    if (slot == 1 && crashState[1] == 0 && Math.abs(impactVelX[slot]) > 4000 && !bonusGiven[0] && gameMode != 4) {
                        bonusGiven[0] = true;
                        resetUnit(slot);
                        respawnSlot(slot, true);
                        addPoints(4000, 10, false);
                    }
                }
                if (gameMode == 4 && slot < 2) {
                    resetUnit(slot);
                    respawnSlot(slot, true);
                    if (slot == 1) {
                        addPoints(0, 20, true);
                        hits[0]++;
                        addPoints(1000, -1, false);
                    } else if (slot == 0) {
                        hits[1]++;
                    }
                }
            } else {
                posX[slot] += dx;
                posY[slot] += dy;
                moveX[slot] = dx;
                moveY[slot] = dy;
            }
        }
        // count frames spent blocked in each direction and push the car free when stuck
        if (collided != 0) {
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
            if (stuckCounters[slot][4] >= 20 && slot < 2) {
                fillArray(stuckCounters[slot], 0);
                resetUnit(slot);
                respawnSlot(slot, true);
            }
            for (int dir = 0; dir < 4; dir++) {
                if (stuckCounters[slot][dir] >= 5) {
                    switch (dir) {
                        case 0:
                            velX[slot] = 2000;
                            break;
                        case 1:
                            velX[slot] = -2000;
                            break;
                        case 2:
                            velY[slot] = 2000;
                            break;
                        case 3:
                            velY[slot] = -2000;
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
            case 2:
                if (endTimer == -1) {
                    modeTimer += dt;
                    addPoints(dt, -1, true);
                }
                if (hits[1] >= 1 && endTimer == -1) {
                    endTimer = 0;
                    updateProgress();
                }
                break;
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
            case 4:
                if (endTimer == -1) {
                    modeTimer += dt;
                    addPoints(dt, -1, true);
                }
                if (hits[0] >= 10 && endTimer == -1) {
                    endTimer = 0;
                    updateProgress();
                }
                break;
            default:
                break;
        }
        if (endTimer >= 0) {
            endTimer += dt;
        }
    }

    // True when the point lies within the circle around the center (radius 9216).
    private static boolean isNearCenter(int x, int y) {
        int dx = x - centerX;
        int dy = y - centerY;
        if (dx * dx + dy * dy < 84934656) {
            return true;
        }
        return false;
    }

    // Looks for an object in reach; returns its x when returnX is set, else its index, or -1 if none.
    private static int findObject(int x, int y, int reach, int skip, int lift, boolean returnX) {
        for (int index = 0; index < objectCount; index++) {
            if (index != skip && (returnX ? GameData.objectKinds[objectType[index]] == 0 : GameData.objectKinds[objectType[index]] == 2)) {
                int left = objectX[index] - 3686;
                int top = objectY[index] - (10 + lift << 8) * 12 / 30;
                int right = objectX[index] + 3686;
                int bottom = objectY[index] + reach * 2560;
                if (returnX) {
                    if (y >= top && y <= bottom) {
                        return objectX[index];
                    }
                } else if (x >= left && x <= right && y >= top && y <= bottom) {
                    return index;
                }
            }
        }
        return -1;
    }
}
