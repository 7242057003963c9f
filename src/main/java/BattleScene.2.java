public final class BattleScene {

   private static boolean paused;
   private static boolean blocked;
   private static boolean holding;
   private static int sceneCounter;
   private static boolean crashed;
   private static boolean boosting;
   private static boolean blinking;
   public static int tick;
   public static int cameraY;
   private static int bonusLimit = 500;
   private static int boostTimer;
   private static boolean bonusActive;
   private static int[][] cooldowns = new int[2][7];
   private static boolean gameOver = false;
   private static int massScale = 3000;
   private static int phaseA;
   private static int basePos;
   private static int[] posX = new int[7];
   private static int[] posY = new int[7];
   private static boolean[] airborne = new boolean[7];
   private static boolean[] fastMode = new boolean[7];
   private static boolean[] enemyVisible = new boolean[7];
   private static int[] delay = new int[7];
   private static int[] enemyState = new int[7];
   private static int[] enemyHits = new int[7];
   private static int[] enemyKills = new int[7];
   private static int[] dipTimer = new int[7];
   private static int[] bounceCount = new int[7];
   private static int[] animTimer = new int[7];
   private static int[] angle = new int[7];
   private static boolean[] brakeReady = new boolean[7];
   private static boolean[] enemyDying = new boolean[7];
   private static int[] enemyAnim = new int[7];
   private static int[] enemyKind = new int[7];
   private static int[] enemyState2 = new int[7];
   private static int[] enemyTimer = new int[7];
   private static int[] angularAccel = new int[7];
   private static int[] bulletY = new int[7];
   private static int[] bulletDir = new int[7];
   private static int[] stunTimer = new int[7];
   private static int blockTimer;
   private static int blockFrame;
   private static int closeCall;
   private static int targetX;
   private static int targetY;
   private static boolean isCleared;
   private static int alertCooldown;
   private static int hudY;
   private static int activeSlot;
   private static int hudHeight;
   private static int[] entityAnimA = new int[7];
   private static int[] bonusPoints = new int[7];
   private static int endTimer;
   private static boolean arrived;
   private static boolean[] achievementUnlocked;
   private static int bossState;
   private static int[] activeIndices;
   private static int[] entityKind;
   private static boolean active;
   public static boolean clipReady;
   private static int bonusTimer;
   private static int bonusGap;
   public static boolean hasDrawn;
   private static short energy;
   private static int[] ammo;
   private static byte initState;

   public static final void handleCommand(int command) {
      switch(command) {
      case 1:
      case 2:
         if (blocked && !crashed && !boosting && (!holding || initState != 1)) {
            blinking = !blinking;
            return;
         }

         if (command == 2) {
            if (boostTimer > 0 && blockTimer >= 1365 && endTimer == -1 && initState != 1) {
               bonusActive = true;
               blockTimer -= 1365;
               blockFrame = blockTimer;
               hasDrawn = true;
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
         if (initState == 1) {
            if (GameData.phase == 0 && GameData.ready) {
               buildLabel(110, -1, -1);
               GameData.phase = 1;
            } else if (!holding) {
               if (crashed || boosting) {
                  initState = 0;
                  crashed = false;
                  boosting = false;
                  showResultMessage();
               } else {
                  initState = 0;
               }
            } else {
               initState = 0;
               holding = false;
               showResultMessage();
               break;
            }
         } else if (!active) {
            active = true;
         }

         if (endTimer > -1) {
            endTimer = 20000;
            if (blocked) {
               paused = true;
               initState = 0;
            }
         }

         if (enemyState2[0] == 0 && blockFrame >= blockTimer && endTimer == -1) {
            blockFrame -= 1024;
            if (blockFrame < 0) {
               blockFrame = 0;
            }

            if (blockTimer > 0) {
               gameOver = true;
            }
         }
         break;
      case 20:
         bossState -= 1;
         if (bossState < 0) {
            bossState = 2;
            return;
         }
         break;
      case 21:
         bossState += 1;
         if (bossState > 2) {
            bossState = 0;
            return;
         }
      }

   }

   private static void resetPosition(int x, int y, int layer, int slot) {
      spawnParticle((byte)7, x, y - 1216, 0, layer, 0);
      spawnSmoke(x, y, layer);
      bonusGap = 1200;
      bonusTimer = 500;
   }

   private static final void fillArray(int[] array, int value) {
      for(int index = 0; index < array.length; ++index) {
         array[index] = value;
      }

   }

   private static final void updateSpeed(int delta) {
      // move the shown value towards its target
      if (blockTimer < blockFrame) {
         hasDrawn = true;
         blockTimer += delta;
         if (blockTimer > blockFrame) {
            blockTimer = blockFrame;
         }
      } else if (blockTimer > blockFrame) {
         hasDrawn = true;
         blockTimer -= delta;
         if (blockTimer < blockFrame) {
            blockTimer = blockFrame;
         }
      }

      if (hasDrawn) {
         energy -= delta;
      }

      int baseAccel;
      int accel = baseAccel = delta * 3 >> 1;
      if (enemyHits[0] > 0) {
         accel /= 5;
      }

      int step = delta;
      if (enemyHits[0] > 0) {
         step /= 5;
      }

      boolean pastFinish = false;
      if (posY[0] > basePos + 14800) {
         pastFinish = true;
      }

      boolean nearFinish = false;
      if (enemyState2[0] == 0) {
         if (stunTimer[0] > 0) {
            enemyAnim[0] -= baseAccel;
            if (enemyAnim[0] < -500) {
               enemyAnim[0] = -500;
            }
         } else if (angle[0] >= -8192 && angle[0] <= 8192) {
            if (bonusActive && endTimer == -1) {
               enemyAnim[0] += accel * 2;
               if (enemyAnim[0] > 1500) {
                  enemyAnim[0] = 1500;
               }

               activate(0, true, true);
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

               if (forward && posY[0] >= basePos + 9936) {
                  closeCall += delta;
                  nearFinish = true;
               }

               if (pastFinish) {
                  forward = true;
                  backward = false;
               }

               if (forward && endTimer == -1) {
                  enemyAnim[0] += accel;
                  if (enemyAnim[0] > 500) {
                     enemyAnim[0] = 500;
                     bonusPoints[0] += step * 1;
                  }

                  if (phaseA >= massScale && enemyAnim[0] != 0 && Math.abs(enemyAnim[0]) < 100) {
                     activate(0, true, true);
                  }
               } else if (backward && endTimer == -1) {
                  enemyAnim[0] -= accel;
                  if (enemyAnim[0] < -500) {
                     enemyAnim[0] = -500;
                     bonusPoints[0] -= step * 1;
                  }
               } else if (enemyAnim[0] > 0) {
                  enemyAnim[0] -= accel;
                  if (enemyAnim[0] < 0) {
                     enemyAnim[0] = 0;
                  }
               } else if (enemyAnim[0] < 0) {
                  enemyAnim[0] += accel;
                  if (enemyAnim[0] > 0) {
                     enemyAnim[0] = 0;
                  }
               }
            }
         } else {
            enemyDying[0] = true;
            enemyAnim[0] += step * 2 / 3;
            if (enemyAnim[0] > bonusLimit * 4) {
               enemyAnim[0] = bonusLimit * 4;
            }
         }
      }

      if (enemyState2[0] == 1) {
         if (angle[0] >= -8192 && angle[0] <= 8192) {
            enemyAnim[0] += step;
            if (enemyAnim[0] > bonusLimit) {
               enemyAnim[0] = bonusLimit;
            }
         } else {
            enemyDying[0] = true;
            enemyAnim[0] += step * 2 / 3;
            if (enemyAnim[0] > bonusLimit * 4) {
               enemyAnim[0] = bonusLimit * 4;
            }
         }
      }

      if (enemyState2[0] == 2) {
         enemyAnim[0] = -250;
      }

      if (!nearFinish && !pastFinish) {
         closeCall = 0;
      }

      int turn = delta * 34;
      if (enemyHits[0] > 0) {
         turn /= 5;
      }

      if (Math.abs(angle[0]) > 8192) {
         turn = 0;
         activate(0, true, true);
      }

      if ((enemyState2[0] == 0 || !enemyVisible[0]) && animTimer[0] == 0) {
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
            if (turn > 0 && angle[0] < -8192) {
               angle[0] = -8192;
               entityAnimA[0] -= step * 1;
            }

            if (phaseA >= massScale && angle[0] != 0 && Math.abs(angle[0]) < 2560) {
               activate(0, true, false);
            }
         } else if (right && endTimer == -1) {
            angle[0] += turn;
            if (turn > 0 && angle[0] > 8192) {
               angle[0] = 8192;
               entityAnimA[0] += step * 1;
            }

            if (phaseA >= massScale && angle[0] != 0 && Math.abs(angle[0]) < 2560) {
               activate(0, true, false);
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

   private static final void updateSteering(int slot, int delta) {
      int accel = delta;
      if (enemyHits[slot] > 0) {
         accel /= 5;
      }

      if (enemyState2[slot] == 0) {
         if (angle[slot] >= -8192 && angle[slot] <= 8192) {
            if (posY[slot] >= basePos - 14498 - 7249) {
               if (fastMode[slot]) {
                  enemyAnim[slot] = bonusLimit;
               } else {
                  enemyAnim[slot] = bonusLimit * 2;
               }
            } else {
               enemyAnim[slot] = 0;
            }
         } else {
            enemyDying[slot] = true;
            enemyAnim[slot] += accel / 3;
            if (enemyAnim[slot] > bonusLimit * 4) {
               enemyAnim[slot] = bonusLimit * 4;
            }
         }
      } else if (enemyState2[slot] == 1) {
         if (angle[slot] >= -8192 && angle[slot] <= 8192) {
            enemyAnim[slot] += accel;
            if (enemyAnim[slot] > bonusLimit * 3) {
               enemyAnim[slot] = bonusLimit * 3;
            }
         } else {
            enemyDying[slot] = true;
            enemyAnim[slot] += accel / 3;
            if (enemyAnim[slot] > bonusLimit * 4) {
               enemyAnim[slot] = bonusLimit * 4;
            }
         }
      }

      int turn = delta * 16;
      if (enemyHits[slot] > 0) {
         turn /= 5;
      }

      if (Math.abs(angle[slot]) > 8192) {
         turn = 0;
         activate(slot, true, true);
      }

      // straighten the steering back to the centre
      if (enemyState2[slot] == 0 && animTimer[slot] == 0) {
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

   private static final void updatePlayer(int delta) {
      // swerve from side to side for a number of random intervals
      if (activeSlot > 0) {
         hudY -= delta;
         if (hudY <= 0) {
            hudY = 650 + nextRandom() % 162;
            activeSlot -= 1;
            if (hudHeight == 0) {
               hudHeight = 1;
            } else {
               hudHeight = 0;
            }
         }
      }

      int dx = targetX - posX[1];
      int dy = targetY - posY[1];
      int distance = Math.abs(dx) + Math.abs(dy);
      int speed = enemyAnim[1];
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
      if (enemyHits[1] > 0) {
         accel /= 5;
      }

      if (enemyState2[1] == 0) {
         if (stunTimer[1] > 0) {
            enemyAnim[1] -= delta;
            if (enemyAnim[1] < -bonusLimit) {
               enemyAnim[1] = -bonusLimit;
            }
         } else if (angle[1] >= -8192 && angle[1] <= 8192) {
            if ((dy < 0 && dy < 17 * speed * 12 / 30 || dy > 0 && dy > 17 * speed * 12 / 30 || arrived) && endTimer == -1 && activeSlot == 0) {
               if (posY[1] < targetY) {
                  enemyAnim[1] += accel;
                  if (enemyAnim[1] > bonusLimit) {
                     enemyAnim[1] = bonusLimit;
                  }

                  if (phaseA >= massScale && enemyAnim[1] != 0 && Math.abs(enemyAnim[1]) < bonusLimit / 5 && distance > 2560) {
                     activate(1, true, true);
                  }
               } else if (posY[1] > targetY) {
                  enemyAnim[1] -= accel;
                  if (enemyAnim[1] < -bonusLimit) {
                     enemyAnim[1] = -bonusLimit;
                  }
               }
            } else if (enemyAnim[1] < 0) {
               enemyAnim[1] += accel;
               if (enemyAnim[1] > 0) {
                  enemyAnim[1] = 0;
               }
            } else if (enemyAnim[1] > 0) {
               enemyAnim[1] -= accel;
               if (enemyAnim[1] < 0) {
                  enemyAnim[1] = 0;
               }
            }
         } else {
            enemyDying[1] = true;
            enemyAnim[1] += accel * 2 / 3;
            if (enemyAnim[1] > bonusLimit * 4) {
               enemyAnim[1] = bonusLimit * 4;
            }
         }
      } else if (enemyState2[1] == 1) {
         if (angle[1] >= -8192 && angle[1] <= 8192) {
            enemyAnim[1] += accel;
            if (enemyAnim[1] > bonusLimit) {
               enemyAnim[1] = bonusLimit;
            }
         } else {
            enemyDying[1] = true;
            enemyAnim[1] += accel * 2 / 3;
            if (enemyAnim[1] > bonusLimit * 4) {
               enemyAnim[1] = bonusLimit * 4;
            }
         }
      } else if (enemyState2[1] == 2) {
         enemyAnim[1] = -250;
      }

      int turn = delta * 16;
      if (enemyHits[1] > 0) {
         turn /= 5;
      }

      if (Math.abs(angle[1]) > 8192) {
         turn = 0;
         activate(1, true, true);
      }

      if (enemyState2[1] == 0 && animTimer[1] == 0 && !enemyVisible[1]) {
         if (activeSlot > 0) {
            if (hudHeight == 0) {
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

               if (phaseA >= massScale && angle[1] != 0 && Math.abs(angle[1]) < 2560 && distance > 2560) {
                  activate(1, true, false);
               }
            } else if (posX[1] > targetX) {
               angle[1] -= turn;
               if (turn > 0 && angle[1] < -8192) {
                  angle[1] = -8192;
               }

               if (phaseA >= massScale && angle[1] != 0 && Math.abs(angle[1]) < 2560 && distance > 2560) {
                  activate(1, true, false);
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

   private static final void updateCar(int delta, int slot) {
      if (slot == 0) {
         alertCooldown -= delta;
         if (alertCooldown < 0) {
            alertCooldown = 0;
         }
      }

      if (slot < 2) {
         for(int index = 0; index < cooldowns[slot].length; ++index) {
            cooldowns[slot][index] -= delta;
            if (cooldowns[slot][index] < 0) {
               cooldowns[slot][index] = 0;
            }
         }
      }

      int decay = 50 * delta >> 4;
      if (entityAnimA[slot] < 0) {
         entityAnimA[slot] += delta / 2;
         if (entityAnimA[slot] > 0) {
            entityAnimA[slot] = 0;
         }
      }

      if (entityAnimA[slot] > 0) {
         entityAnimA[slot] -= delta / 2;
         if (entityAnimA[slot] < 0) {
            entityAnimA[slot] = 0;
         }
      }

      if (bonusPoints[slot] < 0) {
         bonusPoints[slot] += delta / 2;
         if (bonusPoints[slot] > 0) {
            bonusPoints[slot] = 0;
         }
      }

      if (bonusPoints[slot] > 0) {
         bonusPoints[slot] -= delta / 2;
         if (bonusPoints[slot] < 0) {
            bonusPoints[slot] = 0;
         }
      }

      if (animTimer[slot] > 0) {
         animTimer[slot] += delta * bounceCount[slot];
      } else if ((angle[slot] < -8192 && angle[slot] >= -18944 || angle[slot] > 8192 && angle[slot] <= 18944)
            && (ammo[slot] > 0 || slot != 1 || !isCleared)) {
         // steered too far for too long: the car starts bouncing
         dipTimer[slot] += delta;
         if (slot == 1 && ammo[1] == 0 && !isCleared) {
            if (!achievementUnlocked[6]) {
               achievementUnlocked[6] = true;
               addPoints(4000, 16, false);
            } else {
               addPoints(2000, 16, false);
            }
         }

         if (dipTimer[slot] >= 300) {
            dipTimer[slot] = 0;
            animTimer[slot] = 1;
            if (angle[slot] > 8192 && angle[slot] <= 18944) {
               dipTimer[slot] = 1;
            }

            enemyState[slot] = 600;
            enemyKills[slot] = 600;
            bounceCount[slot] = Math.abs(nextRandom() % 6) + 4;
            spawnDebris(posX[slot] - 1280, posY[slot]);
            spawnDebris(posX[slot] + 1280, posY[slot]);
         }
      } else {
         dipTimer[slot] = 0;
      }

      if (enemyState[slot] != 0 || delay[slot] != 0) {
         delay[slot] += enemyState[slot] * delta >> 2;
         if (enemyKills[slot] == 1200) {
            enemyState[slot] -= 9 * delta >> 2;
         } else {
            enemyState[slot] -= 10 * delta >> 2;
         }

         if (delay[slot] <= 0) {
            delay[slot] = 0;
            enemyState[slot] = 0;
            if (animTimer[slot] != 0) {
               enemyState[slot] = 600;
               enemyKills[slot] = 600;
               bounceCount[slot] = Math.abs(nextRandom() % 6) + 4;
               spawnDebris(posX[slot] - 1280, posY[slot]);
               spawnDebris(posX[slot] + 1280, posY[slot]);
            } else {
               spawnDebris(posX[slot] - 640, posY[slot]);
               spawnDebris(posX[slot] + 640, posY[slot]);
               if (enemyKills[slot] >= 400) {
                  if (enemyKills[slot] == 1200) {
                     enemyState[slot] = enemyKills[slot] / 3;
                  } else {
                     enemyState[slot] = enemyKills[slot] * 2 / 3;
                  }

                  enemyKills[slot] = enemyState[slot];
               } else {
                  enemyKills[slot] = 0;
               }
            }
         }
      }

      if (endTimer == -1) {
         if (enemyState2[slot] == 1 || enemyState2[slot] == 3) {
            enemyTimer[slot] += delta;
            if (enemyTimer[slot] >= 1500 || posY[slot] >= basePos + 14800 || enemyTimer[slot] >= 800 && slot > 1) {
               boolean timedOut = (enemyState2[slot] == 1 || enemyState2[slot] == 3) && enemyTimer[slot] >= 1500;
               if (slot < 2) {
                  respawnSlot(slot, timedOut);
               } else {
                  resetPosition(posX[slot], posY[slot], 0, slot);
                  entityKind[activeIndices[slot - 2]] = 44;
                  activeIndices[slot - 2] = -1;
               }
            }
         }

         if (enemyState2[slot] == 2 && !enemyVisible[slot]) {
            enemyTimer[slot] += delta;
            if (posY[slot] <= basePos + 14800 - 4864) {
               enemyState2[slot] = 0;
               enemyTimer[slot] = 0;
            }
         }
      }

      enemyKind[slot] -= delta;
      if (enemyKind[slot] < 0) {
         enemyKind[slot] = 0;
      }

      enemyHits[slot] -= delta;
      if (enemyHits[slot] < 0) {
         enemyHits[slot] = 0;
      } else {
         activate(slot, true, true);
      }

      if (angularAccel[slot] != 0) {
         if (Math.abs(angularAccel[slot]) > 1000) {
            if (slot == 1 && enemyState2[1] == 0 && brakeReady[1]) {
               addPoints(delta / 5, 1, false);
            }

            activate(slot, true, true);
         }

         if (angularAccel[slot] > 0) {
            if (brakeReady[slot]) {
               angularAccel[slot] -= decay;
            } else {
               angularAccel[slot] -= decay >> 2;
            }

            if (angularAccel[slot] < 0) {
               angularAccel[slot] = 0;
               if (angle[slot] >= -8192 && angle[slot] <= 8192) {
                  brakeReady[slot] = true;
               }
            }
         } else {
            if (brakeReady[slot]) {
               angularAccel[slot] += decay;
            } else {
               angularAccel[slot] += decay >> 2;
            }

            if (angularAccel[slot] > 0) {
               angularAccel[slot] = 0;
               if (angle[slot] >= -8192 && angle[slot] <= 8192) {
                  brakeReady[slot] = true;
               }
            }
         }
      }

      if (bulletY[slot] != 0) {
         if (bulletY[slot] > 0) {
            bulletY[slot] -= decay;
            if (bulletY[slot] < 0) {
               bulletY[slot] = 0;
            }
         } else {
            bulletY[slot] += decay;
            if (bulletY[slot] > 0) {
               bulletY[slot] = 0;
            }
         }
      }

      if (bulletDir[slot] != 0) {
         if (bulletDir[slot] > 0) {
            bulletDir[slot] -= decay;
            if (bulletDir[slot] < 0) {
               bulletDir[slot] = 0;
            }
         } else {
            bulletDir[slot] += decay;
            if (bulletDir[slot] > 0) {
               bulletDir[slot] = 0;
            }
         }
      }

   }

}
