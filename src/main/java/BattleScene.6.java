import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    public static boolean hasDrawn;
    private static Graphics graphics;
    private static int minX;
    private static int maxX;
    private static int centerX;
    private static boolean paused;
    private static int continueCount;
    public static int gameMode;
    public static int cameraX;
    public static int cameraY;
    private static int stepCount = 1;
    private static int phaseA;
    private static int basePos;
    private static int[] posX = new int[7];
    private static int[] posY = new int[7];
    private static boolean[] airborne = new boolean[7];
    private static boolean[] fastMode = new boolean[7];
    private static int[] delay = new int[7];
    private static int[] dipTimer = new int[7];
    private static boolean blocked;
    private static int blockTimer;
    private static boolean crashed;
    private static int blockFrame;
    private static int animTimer[] = new int[7];
    private static int[] angle = new int[7];
    private static boolean blinking;
    private static int hintTimer;
    private static boolean boosting;
    public static int tick;
    private static int holdTimer;
    private static int endTimer;
    private static int rowIndex;
    private static int targetIndex;
    private static int bossHealth;
    private static int[] bossX;
    private static int[] bossY;
    public static int levelIndex = -1;
    public static int[] bestScores = new int[GameData.levelCount];
    public static byte[] byteBuffer = new byte[GameData.levelCount];
    public static final short[] bossPalette;
    public static final short[] keyCodes = {105, 106, 107, 109, 108};
    private static int[] hiScoreValues;
    private static int[] checkpointPoints;
    private static int[] coinX;
    public static Image cachedImage;
    public static Image altCarImage;
    public static Image imageD;
    public static Image altShadowImage;
    private static int[][] cooldowns = new int[2][7];
    private static final int[] defaultIcons;
    private static final int[] iconOverrides;
    private static final byte[] keyTableA;
    private static final byte[] keyTableB;
    public static byte[] sineTable;
    public static final int[] colorPalette;

    private static final void spawnSparks(int x, int y, int rotation, int speed, int kind) {
        byte[] types = keyTableA;
        if (kind == 1) {
            types = keyTableB;
        }

        int lift = -phaseA * 7;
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

    private static final void spawnSmoke(int x, int y, int velocity) {
        byte base = 0;
        int lift = -phaseA * 4;
        if (endTimer > -1) {
            lift = base + 3000;
        }

        int rise = -8000 + (lift * 3) / 2;
        int totalVelocity = rise + velocity;

        for(int i = 0; i < 5; ++i) {
            spawnParticle((byte)14, x + (nextRandom() % 3 << 8), y + (nextRandom() % 3 << 8), nextRandom() % 8000, totalVelocity + nextRandom() % 4096, 0);
        }

    }

    private static final void drawPickupRow(int x, int y, int velocity) {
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
        int sector = angleToSector(angleDeg);
        int scaleX = Renderer.getSpriteInfo(spriteId, 0);
        int scaleY = Renderer.getSpriteInfo(spriteId, 1);
        int pivotX = Renderer.getSpriteInfo(spriteId, 2);
        int pivotY = Renderer.getSpriteInfo(spriteId, 3);
        int base = sector * 8 + variant * 72;
        int bestDist = Integer.MAX_VALUE;
        int pointX = 0;
        int pointY = 0;
        int dx = 0;
        int dy = 0;
        byte best = 0;

        for(int i = 0; i < 8; ++i) {
            if (i < 4) {
                pointX = coinX[base + i * 2] * scaleX / 100 - pivotX + (posX >> 8);
                pointY = coinX[base + i * 2 + 1] * scaleY / 100 - pivotY + (posY >> 8);
            } else if (i >= 4 && i <= 6) {
                pointX = (coinX[base + (i - 4) * 2] * scaleX / 100 - pivotX + (posX >> 8) + (coinX[base + (i - 4) * 2 + 2] * scaleX / 100 - pivotX + (posX >> 8))) / 2;
                pointY = (coinX[base + (i - 4) * 2 + 1] * scaleY / 100 - pivotY + (posY >> 8) + (coinX[base + (i - 4) * 2 + 3] * scaleY / 100 - pivotY + (posY >> 8))) / 2;
            } else if (i == 7) {
                pointX = (coinX[base + 0] * scaleX / 100 - pivotX + (posX >> 8) + (coinX[base + 6] * scaleX / 100 - pivotX + (posX >> 8))) / 2;
                pointY = (coinX[base + 1] * scaleY / 100 - pivotY + (posY >> 8) + (coinX[base + 7] * scaleY / 100 - pivotY + (posY >> 8))) / 2;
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

    private static int countStars() {
        int stars = 0;

        for(int i = 0; i < 4; ++i) {
            if (rowIndex >= GameData.starThresholds[levelIndex * 4 + i]) {
                stars = i + 1;
            }
        }

        return stars;
    }

    private static byte medalTier() {
        byte tier = 0;

        for(int i = 0; i < 3; ++i) {
            if (gameMode == 4) {
                if (continueCount <= colorPalette[levelIndex * 3 + i]) {
                    tier = (byte)(i + 1);
                }
            } else if (continueCount >= colorPalette[levelIndex * 3 + i]) {
                tier = (byte)(i + 1);
            }
        }

        return tier;
    }

    private static void drawCenteredText(String text, int x, int y, int anchor, int color) {
        if (color != -1) {
            Renderer.setFontStyle(color, 3);
        } else {
            Renderer.setFontStyle(63, 3);
        }

        Renderer.drawStringAt(text, 0, text.length(), x, y, anchor);
    }

    private static void drawWaveText(String text, int x, int y, int fontCode, int waveIntensity, int prefixIcon) {
        int spare = 0;
        if (fontCode != -1) {
            Renderer.setFontStyle(fontCode, 3);
        } else {
            Renderer.setFontStyle(63, 3);
        }

        int cursor = 0;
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

            if (i == 0 && prefixIcon > -1) {
                Renderer.drawSprite(x + cursor - halfWidth + offset - 9 + 2 + 0, y + (Renderer.getFontHeight(63) >> 1) - 1 + 0, prefixIcon);
            }

            Renderer.drawStringAt(text, i, 1, x + cursor - halfWidth + offset + 0, y + 0, 20);
            cursor += Renderer.measureString(fontCode, text, i, 1);
        }
    }

    private static void drawHud(boolean skipDraw) {
        if (gameMode == 0) {
            if (endTimer == -1) {
                int shade = sineTable[tick % 255];
                shade += 63;
                graphics.setColor(shade << 1, 0, 0);
                int left = (minX - cameraX - 6800 >> 8) + 0 + 64;
                int top = (basePos - cameraY - 6800 >> 8) + 0 + 64;
                int width = (minX - cameraX + 6800 >> 8) + 0 + 64 - left;
                int height = (basePos - cameraY + 6000 >> 8) + 0 + 64 - top;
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
            if (!skipDraw && gameMode == 4) {
                int leftX = (centerX - cameraX >> 8) + 0 + 64;
                int rightX = (maxX - cameraX >> 8) + 0 + 64;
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
                        target = colorPalette[levelIndex * 3 + tier];
                    }

                    if (gameMode == 4) {
                        target = 10;
                    } else if (gameMode == 1) {
                        target /= 2000;
                    } else if (gameMode == 3) {
                        target /= 2000;
                    }
                }

                int blink = tick % 300 >= 150 ? 1 : 0;
                if (tier < 4) {
                    int spareX = 0;
                    int iconX = 117;
                    if (target > 9) {
                        iconX -= 8;
                    }

                    int spareY = 0;
                    if (tier > 0 && hintTimer > 0 && gameMode != 4) {
                        Renderer.drawSprite(iconX - 13 - 8 + 2, 19, bossPalette[tier]);
                    }
                }

                if (hintTimer <= 0 || blink != 0 || gameMode == 4) {
                    drawNumber(117, 29, iconOverrides != null ? iconOverrides : defaultIcons, hiScoreValues[0]);
                }
            }
        }

        if (endTimer > -1 && !skipDraw) {
            int lineHeight = Renderer.getFontHeight(62) + 1;
            int icon;
            String value;
            switch(gameMode) {
            case 0:
                icon = 234;
                value = Integer.toString(continueCount / 1000 / 60) + (continueCount / 1000 % 60 < 10 ? ":0" : ":") + Integer.toString(continueCount / 1000 % 60);
                break;
            case 1:
                icon = 235;
                value = Integer.toString(hiScoreValues[0]);
                break;
            case 2:
                icon = 237;
                value = Integer.toString(continueCount / 1000 / 60) + (continueCount / 1000 % 60 < 10 ? ":0" : ":") + Integer.toString(continueCount / 1000 % 60);
                break;
            case 4:
                icon = 236;
                value = Integer.toString(continueCount / 1000 / 60) + (continueCount / 1000 % 60 < 10 ? ":0" : ":") + Integer.toString(continueCount / 1000 % 60);
                break;
            default:
                icon = 238;
                value = Integer.toString(hiScoreValues[0]);
                break;
            }

            int iconHeight = icon >= 0 ? Renderer.getSpriteInfo(icon, 1) : Renderer.getFontHeight(62);
            int top = -lineHeight * (iconHeight > 0 ? 5 : 4) + 0;
            if (endTimer > 2000) {
                GameData.fillPanel(0, 64 + top - lineHeight, 128, lineHeight * 9 + iconHeight, graphics);
                hasDrawn = true;

                for(int edgeX = 33; edgeX - 33 < 128; edgeX += 66) {
                    Renderer.drawSprite(edgeX, 64 + top - lineHeight, 364);
                    Renderer.drawSprite(edgeX, 64 + top + lineHeight * 8 + iconHeight, 362);
                }
            } else if (gameMode == 2 && endTimer % 500 >= 250) {
                int spare = 0;
                drawIconRow(92, 64, false, false);
            }

            graphics.setColor(16777215);
            int stars = countStars();
            byte tier = medalTier();
            int medalLabelWidth = Renderer.measureString(62, Renderer.getString(91), 0, Renderer.getString(91).length()) + 3;
            int starsLabelWidth = Renderer.measureString(62, Renderer.getString(90), 0, Renderer.getString(90).length()) + 3;
            int retryWidth = Renderer.measureString(62, Renderer.getString(92), 0, Renderer.getString(92).length()) + 4;
            int continueWidth = Renderer.measureString(62, Renderer.getString(93), 0, Renderer.getString(93).length()) + 4;
            int spareLine = 0;
            int earnedStars = stars;
            blocked = false;
            if (endTimer > 2400 + earnedStars * 600 + 2000) {
                if (tier == 3) {
                    stars++;
                }

                if (tier == 1) {
                    stars--;
                } else if (tier == 0) {
                    stars = 0;
                    holdTimer = 0;
                }

                blocked = true;
            }

            int spareRow = 0;
            if (endTimer > 2000) {
                drawCenteredText(Renderer.getString(89), 64 - (Renderer.measureString(63, Renderer.getString(89), 0, Renderer.getString(89).length()) >> 1), 64 + top, 20, 63);
            }

            if (icon >= 0 && endTimer > 2600) {
                Renderer.drawSprite(6 + (Renderer.getSpriteInfo(icon, 0) >> 1), 64 + top + lineHeight, icon);
                drawWaveText(value, 6 + Renderer.getSpriteInfo(icon, 0), 64 + top + lineHeight + (iconHeight >> 1), 6, 62);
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
                Renderer.drawSprite(6 + medalLabelWidth, 64 + top + lineHeight + iconHeight + 10, bossPalette[tier]);
            }

            if (endTimer > 1800 + earnedStars * 600 + 2000 && tier <= 0) {
                drawCenteredText(Renderer.getString(125), 6 + medalLabelWidth, 64 + top + lineHeight + iconHeight + 10, 20, 62);
            }

            if (blocked) {
                if (crashed || boosting) {
                    int backWidth = Renderer.measureString(62, Renderer.getString(8), 0, Renderer.getString(8).length()) + 4;
                    Renderer.drawSprite(4, 73 + top + iconHeight + lineHeight * 3 - 1, 242);
                    Renderer.drawSprite(6 + backWidth, 73 + top + iconHeight + lineHeight * 3 - 1, 243);
                    drawCenteredText(Renderer.getString(8), 6, 64 + top + iconHeight + lineHeight * 3, 20, 62);
                } else {
                    if (!blinking) {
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

    private static void drawResultsPanel() {
        int lineHeight = Renderer.getFontHeight(62) + 1;
        int spareX = 0;
        int spareY = 0;
        int panelHeight = lineHeight * 3 + 42;
        int panelY = 64 - (panelHeight >> 1) + 0;
        int spareRow = 0;
        GameData.fillPanel(0, panelY, 128, panelHeight, graphics);

        for(int edgeX = 33; edgeX - 33 < 128; edgeX += 66) {
            Renderer.drawSprite(edgeX, panelY, 364);
            Renderer.drawSprite(edgeX, panelY + panelHeight, 362);
        }

        drawCenteredText(Renderer.getString(120), 64 - (Renderer.measureString(63, Renderer.getString(120), 0, Renderer.getString(120).length()) >> 1), panelY + (lineHeight >> 1), 20, 63);
        Renderer.drawSprite(10, panelY + lineHeight * 2, bossPalette[1]);
        Renderer.drawSprite(10, panelY + lineHeight * 2 + 14, bossPalette[2]);
        Renderer.drawSprite(10, panelY + lineHeight * 2 + 28, bossPalette[3]);
        int wa = 0;
        int wb = 0;
        int wc = 0;
        int ta = colorPalette[levelIndex * 3];
        int tb = colorPalette[levelIndex * 3 + 1];
        int tc = colorPalette[levelIndex * 3 + 2];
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
        int spareX = 0;
        int spareY = 0;
        int lift = (delay[idx] >> 12) * 12 / 30;

        for(int pass = 0; pass < 1; ++pass) {
            if (animTimer[idx] != 0 && flashImage != null) {
                int[] frames;
                if (idx < 2) {
                    frames = GameData.playerDipFrames;
                    if (dipTimer[idx] == 0) {
                        frames = GameData.playerFrames;
                    }
                } else {
                    frames = GameData.otherDipFrames;
                    if (dipTimer[idx] == 0) {
                        frames = GameData.otherFrames;
                    }
                }

                int length = frames.length;
                int step = animTimer[idx] / 300 % length;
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
    
    private static void drawCheckpoints(int frame) {
        if (blockFrame >= blockTimer && cooldowns[0][2] <= 0) {
            return;
        }
        
        layoutSprite(posX[0], posY[0], angle[0], frame, false);
        Renderer.drawSprite(0 + (checkpointPoints[4] - cameraX >> 8) + 64, 0 + (checkpointPoints[5] - cameraY >> 8) + 64, 271);
        Renderer.drawSprite(0 + (checkpointPoints[6] - cameraX >> 8) + 64, 0 + (checkpointPoints[7] - cameraY >> 8) + 64, 271);
    }
    
    public static final void renderFrame() {
        int offsetX = 0;
        int offsetY = 0;
        drawWrappedImage(cameraX >> 8, cameraY >> 8, offsetX, offsetY);
        graphics.setClip(0, 0, 128, 113);

        drawHud(true);
        drawTrails();
        drawParticles(true, false, false, false);
        int frame0 = lookupByAngle(GameData.angleTable, angle[0] >> 8);
        int frame1 = lookupByAngle(GameData.angleTable, angle[1] >> 8);
        int car0x = 0 + (posX[0] - cameraX >> 8) + offsetX + 64;
        int car0y = 0 + (posY[0] - cameraY >> 8) + offsetY + 64;
        int car1x = 0 + (posX[1] - cameraX >> 8) + offsetX + 64;
        int car1y = 0 + (posY[1] - cameraY >> 8) + offsetY + 64;
        int s1 = (delay[0] >> 12) * 12 / 30;
        int s2 = (delay[1] >> 12) * 12 / 30;
        Renderer.drawSprite(car0x + s1, car0y + s1, GameData.shadowSprites[angleToSector(angle[0] >> 8)]);
        Renderer.drawSprite(car1x + s2, car1y + s2, GameData.shadowSprites[angleToSector(angle[1] >> 8)]);
        graphics.setClip(0, 0, 128, 113);
        drawEntities(false, true);
        drawEntities(true, false);
        bossY[0] = delay[0];
        bossY[1] = delay[1];
        bossY[2] = 1;

        // Sort the two cars and the entity layer by height, lowest drawn first.
        for(int i = 0; i < 3; ++i) {
            int lowest = Integer.MAX_VALUE;

            for(int j = 0; j < 3; ++j) {
                if (bossY[j] < lowest) {
                    lowest = bossY[j];
                    bossX[i] = j;
                }
            }

            bossY[bossX[i]] = Integer.MAX_VALUE;
        }

        for(int i = 0; i < 3; ++i) {
            if (bossX[i] == 0) {
                drawCar(0, car0x, car0y, cachedImage, imageD, frame0);
                graphics.setClip(0, 0, 128, 113);
                if (targetIndex > -1 && bossHealth == 0) {
                    drawOrbitItems(posX[0], posY[0]);
                }
            } else if (bossX[i] == 1) {
                if (altCarImage != null) {
                    drawCar(1, car1x, car1y, altCarImage, altShadowImage, frame1);
                } else {
                    drawCar(1, car1x, car1y, cachedImage, altShadowImage, frame1);
                }

                graphics.setClip(0, 0, 128, 113);
                if (targetIndex > -1 && bossHealth == 1) {
                    drawOrbitItems(posX[1], posY[1]);
                }
            } else if (bossX[i] == 2) {
                graphics.setClip(0, 0, 128, 113);
                drawEntities(false, false);
            }
        }

        graphics.setClip(0, 0, 128, 113);
        drawParticles(false, false, false, false);
        drawParticles(false, false, false, true);

        drawCheckpoints(frame0);
    }
}
