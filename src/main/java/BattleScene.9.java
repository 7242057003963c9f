import javax.microedition.lcdui.Graphics;

public final class BattleScene {
	private static boolean sceneActive;
	private static boolean sceneReady;
	public static int ticks;
	private static int remainingTime;
	private static int stageProgress;
	public static int cameraX;
	public static int cameraY;
	private static int speedLevel = 1;
	private static int livesLeft = 2;
	private static boolean[] slotUsed = new boolean[7];
	private static boolean[] slotCleared = new boolean[7];
	private static int scrollDeltaX;
	public static int gameState;
	private static int targetIndex;
	private static int scrollDeltaY;
	private static Graphics graphics;
	private static byte[] blockData;
	private static byte[] groupData;
	public static boolean finished;
	private static final int[] digitSprites;
	private static int[] decorRows;
	private static int[] decorColumns;
	private static int decorCount;
	private static int decorRowStep;
	private static int decorIndex;
	private static int[] decorTypes;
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
	private static byte[] segmentTable;
	private static int segmentCount;
	private static int segmentOffset;
	private static int lastSegmentRow;
	private static int borderRow;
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
	private static byte[] particleTypes;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particlePrevScreenX;
	private static int[] particlePrevScreenY;
	private static int[] particleVelocityX;
	private static int[] particleVelocityY;
	private static int[] particleLife;
	private static byte[] activeParticles;
	private static int activeParticleCount;
	private static int[] timeDigits;
	private static int theme;
	private static final short[] theme0BorderEven;
	private static final short[] theme0BorderOdd;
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
	private static final short[] theme1BorderEven;
	private static final short[] theme1BorderOdd;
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
	private static final short[] theme2BorderEven;
	private static final short[] theme2BorderOdd;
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
	 * Draws a bar made of a start piece, a repeated middle piece and an end piece.
	 * When animated, the middle pieces scroll and an overlay (sprite 211) is drawn on top.
	 */
	private static final void drawBar(int x, int y, int height, int width, int[] parts, int fill, boolean animated) {
		int segmentWidth = Screen.getSpriteSize(parts[1], 0);
		int endWidth = Screen.getSpriteSize(parts[2], 0);
		int clipWidth = width;
		Screen.getGraphics().setClip(x, 0, clipWidth, 128);
		Screen.drawSprite(x + width - 2, y, parts[2]);
		int fillWidth;
		if ((fillWidth = width - endWidth) > clipWidth) {
			fillWidth = clipWidth;
		}
		if (fillWidth < 0) {
			fillWidth = 0;
		}
		Screen.getGraphics().setClip(x, 0, fillWidth, 128);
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
						Screen.drawSprite(baseX + (offset + ticks / 40) % (fillWidth + segmentWidth), y, parts[1]);
					} else {
						Screen.drawSprite(baseX + (offset + ticks / 20) % (fillWidth + segmentWidth), y, 211);
					}
				} else {
					Screen.drawSprite(drawX, y, parts[1]);
				}
				drawX += segmentWidth;
				offset += segmentWidth;
			}
		}
		Screen.getGraphics().setClip(x, 0, clipWidth, 128);
		Screen.drawSprite(x + fill - 1, y, parts[0]);
	}

	/** Draws a one- or two-digit number centred on x. */
	private static final void drawNumber(int x, int y, int[] digits, int value) {
		int digitWidth = Screen.getSpriteSize(digits[0], 0);
		int drawX = x - (digitWidth >> 1);
		if (value > 9) {
			int tensX = drawX - digitWidth;
			Screen.drawSprite(tensX, y, digits[value / 10]);
			Screen.drawSprite(tensX + digitWidth, y, digits[value % 10]);
			return;
		}
		Screen.drawSprite(drawX, y, digits[value]);
	}

	/** Draws the remaining time; it blinks while time is running low. */
	private static final void drawTimer(int x, int y, boolean alwaysVisible, boolean shortFormat) {
		int drawX = x - 43;
		splitDigits(remainingTime);
		for (int digit = 0; digit < 5; digit++) {
			if (gameState != 3 && gameState != 0 && gameState != 1 || remainingTime > 10000 || targetIndex > -1 || ticks % 250 >= 125 || alwaysVisible) {
				Screen.drawSprite(drawX, y, digitSprites[timeDigits[digit]]);
			}
			drawX += 7;
			if (shortFormat && digit > 2) {
				return;
			}
			if (digit == 1 || digit == 3) {
				if (gameState != 3 && gameState != 0 && gameState != 1 || remainingTime > 10000 || targetIndex > -1 || ticks % 250 >= 125 || alwaysVisible) {
					Screen.drawSprite(drawX, y, 203);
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
		if ((result = new byte[(width << 1) * height]).length == 0) {
			return null;
		}
		int rowStart = 0;
		for (int row = 0; row < height; row++) {
			int targetStart = rowStart << 1;
			for (int column = 0; column < width; column++) {
				result[targetStart + column] = source[4 + rowStart + column];
				if (bitsPerPixel == 4) {
					byte pixels = source[rowStart + width - 1 - column];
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
				result[column + row * width] = source[column + row * width];
				result[column + (2 * height - row - 1) * width] = source[column + row * width];
			}
		}
		return result;
	}

	/** Fills in border rows, decorations and new segments as the camera moves. */
	private static final void updateTerrain() {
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
			switch (theme) {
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
				fillRow((borderStart + i) % 64, 1, (borderStart + i) % 2 == 0 ? evenTiles : oddTiles);
			}
			borderRow = borderStart + 1;
		}
		while (true) {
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
							GameData.tiles[(top + py & 0x3f) * 16 + (column + px & 0xf)] = tile;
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
			if ((nextRow = lastSegmentRow + segmentTable[segmentOffset + 1]) < row) {
				return;
			}
			byte segmentX = segmentTable[segmentOffset];
			int groupOffset = (segmentTable[segmentOffset + 2] & 0xff) << 8 | segmentTable[segmentOffset + 3] & 0xff;
			lastSegmentRow = nextRow;
			segmentOffset = 4 * (Math.abs(levelRandom()) % segmentCount);
			placeGroup(segmentX, nextRow, groupOffset);
		}
	}

	/** Places every block of the group stored at the given offset. */
	private static final void placeGroup(int x, int y, int offset) {
		for (int remaining = groupData[offset++]; remaining > 0; remaining--) {
			int blockX = x + groupData[offset++];
			int blockY = y + groupData[offset++];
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
		switch (theme) {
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
		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				short tile;
				if ((tile = pattern[py][px]) != -1) {
					GameData.tiles[(y + py & 0x3f) * 16 + (x + px & 0xf)] = tile;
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
			particleLife[slot] -= random() & 0x1ff;
		}
		particleLife[slot] -= lifeReduction;
	}

	private static final void updateParticles(int elapsed) {
		for (int i = 0; i < activeParticleCount; i++) {
			int slot = activeParticles[i] & 0xff;
			switch (particleTypes[slot]) {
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
				case 14:
					if (particleLife[slot] < GameData.particleLifetimes[particleTypes[slot]] * 3 / 4) {
						particleVelocityY[slot] += elapsed * 30;
					}
					spawnParticle((byte) 5, particleX[slot], particleY[slot], 0, 0, 0);
					spawnParticle((byte) 15, particleX[slot], particleY[slot], 0, 0, 0);
					break;
				case 16:
					if (targetIndex == -1) {
						particleX[slot] += scrollDeltaX;
						particleY[slot] += scrollDeltaY;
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
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[1] / particleFrames1.length)) > particleFrames1.length - 1) {
								frame = particleFrames1.length - 1;
							}
							Screen.drawSprite(screenX, screenY, particleFrames1[frame]);
							continue;
						}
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
							Screen.drawSprite(screenX, screenY, particleFrames4[frame]);
							continue;
						}
					case 5:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[5] / particleFrames5.length)) > particleFrames5.length - 1) {
								frame = particleFrames5.length - 1;
							}
							Screen.drawSprite(screenX, screenY, particleFrames5[frame]);
							continue;
						}
					case 6:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[6] / particleFrames6.length)) > particleFrames6.length - 1) {
								frame = particleFrames6.length - 1;
							}
							Screen.drawSprite(screenX, screenY, particleFrames6[frame]);
							continue;
						}
					case 7:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[7] / particleFrames7.length)) > particleFrames7.length - 1) {
								frame = particleFrames7.length - 1;
							}
							Screen.drawSprite(screenX, screenY, particleFrames7[frame]);
							continue;
						}
					case 8:
						{
							int frame = particleLife[slot] / 50 % particleFrames8.length;
							Screen.drawSprite(screenX, screenY, particleFrames8[frame]);
							continue;
						}
					case 9:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[9] / particleFrames9.length)) > particleFrames9.length - 1) {
								frame = particleFrames9.length - 1;
							}
							Screen.drawSprite(screenX, screenY, particleFrames9[frame]);
							continue;
						}
					case 10:
						{
							int frame = particleLife[slot] / 50 % particleFrames10.length;
							Screen.drawSprite(screenX, screenY, particleFrames10[frame]);
							continue;
						}
					case 11:
						{
							int frame = particleLife[slot] / 50 % particleFrames11.length;
							Screen.drawSprite(screenX, screenY, particleFrames11[frame]);
							continue;
						}
					case 12:
						{
							int frame = particleLife[slot] / 50 % particleFrames12.length;
							Screen.drawSprite(screenX, screenY, particleFrames12[frame]);
							continue;
						}
					case 13:
						{
							int frame = particleLife[slot] / 50 % particleFrames13.length;
							Screen.drawSprite(screenX, screenY, particleFrames13[frame]);
							continue;
						}
					case 15:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[15] / particleFrames15.length)) > particleFrames15.length - 1) {
								frame = particleFrames15.length - 1;
							}
							Screen.drawSprite(screenX, screenY, particleFrames15[frame]);
							continue;
						}
					case 16:
						{
							int frame;
							if ((frame = particleLife[slot] / (GameData.particleLifetimes[16] / particleFrames16.length)) > particleFrames16.length - 1) {
								frame = particleFrames16.length - 1;
							}
							Screen.drawSprite(screenX, screenY, particleFrames16[frame]);
							continue;
						}
					case 17:
						{
							int frame = particleLife[slot] / 50 % particleFrames17.length;
							Screen.drawSprite(screenX, screenY, particleFrames17[frame]);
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
				int shade = particleLife[slot] >> 2;
				graphics.setColor(shade, shade, 0);
				graphics.drawLine(screenX, screenY, screenX - deltaX, screenY - deltaY);
				int frame;
				if ((frame = (particleLife[slot] - 512) / (GameData.particleLifetimes[4] / particleFrames4.length)) > particleFrames4.length - 1) {
					frame = particleFrames4.length - 1;
				}
				if (frame >= 0) {
					Screen.drawSprite(screenX, screenY, particleFrames4[frame]);
				}
			}
		}
	}

	/** Overwrites the data of the image's PLTE chunk with the given palette. */
	public static final void replacePalette(byte[] image, byte[] palette) {
		int position;
		for (position = 0; position < image.length - 4 && (image[position] != 80 || image[position + 1] != 76 || image[position + 2] != 84 || image[position + 3] != 69); position++) {}
		int chunkTypeStart = position;
		position += 4;
		int index = 0;
		while (index < palette.length) {
			image[position++] = palette[index++];
		}
		writeChunkCrc(image, position, chunkTypeStart);
	}
}
