import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
	private static boolean started;
	private static boolean gameOver;
	private static boolean paused;
	private static boolean showingMessage;
	private static boolean raceWon;
	public static int frameCounter;
	private static int currentLap;
	public static int cameraX;
	public static int cameraY;
	public static GameView gameView;
	public static final short[] iconSprites = new short[] { 105, 106, 107, 109, 108 };
	private static int[][] playerRecords = new int[2][7];
	public static int baseHeight = 70;
	private static int scrollY;
	private static int[] slotX = new int[7];
	private static int[] slotY = new int[7];
	private static boolean[] slotBraking = new boolean[7];
	private static boolean[] slotVisible = new boolean[7];
	private static int[] slotDamage = new int[7];
	private static int[] slotBoost = new int[7];
	private static int[] slotDelay = new int[7];
	private static int[] slotBounce = new int[7];
	private static int[] slotSteer = new int[7];
	private static int[] slotSkid = new int[7];
	private static int[] slotAngle = new int[7];
	private static boolean[] slotAlive = new boolean[7];
	private static int[] slotPushX = new int[7];
	private static int[] slotPushY = new int[7];
	private static int[] slotTurnRate = new int[7];
	private static int[] slotSpin = new int[7];
	private static int[] slotVelX = new int[7];
	private static int[] slotVelY = new int[7];
	private static int[] slotAccel = new int[7];
	private static int[] slotSpeed = new int[7];
	private static int[][] slotCheckpoints = new int[7][5];
	private static int[] slotLap = new int[7];
	private static int gaugeValue;
	private static int hitCounter;
	private static int[] slotWaypoint = new int[7];
	private static int[] slotProgress = new int[7];
	private static int activeMessage;
	private static boolean crashed;
	private static int orbitTime;
	private static int hudMode;
	private static Graphics graphics;
	private static boolean exploding;
	private static int[] carEntityIndex;
	private static int[] entityX;
	private static int[] entityY;
	private static int[] entityKind;
	private static int bgOffset;
	private static int hudIconKind;
	private static int[] coinX;
	private static int coinY;
	private static int intersectY;
	private static int[] resultBuffer;
	private static int[] polygonA;
	private static int[] polygonB;
	private static int[] axesA;
	private static int[] axesB;
	private static int[] offsetsA;
	private static int[] offsetsB;
	public static Image carImage;
	public static Image imageB;
	public static Image specialImage;
	public static Image carOverlay;
	public static Image carOverlayAlt;
	private static int selectedItem;
	public static boolean exhaustRequested;
	private static final int[] gaugeBackground;
	private static boolean exhaustActive;
	private static short exhaustTimer;
	private static final int[] gaugeFill;
	private static int minX;
	private static int baseY2;
	private static short[] orbitSprites;
	public static byte[] sineTable;
	private static int[] slotTimer;
	private static int startTimer;

	// Intersects segment (a1,b1)-(c1,d1) with segment (a2,b2)-(c2,d2); optionally stores the hit point.
	private static final boolean intersectsSegments(int a1, int b1, int c1, int d1, int a2, int b2, int c2, int d2, boolean flag1) {
		long denominator;
		if ((denominator = a1 * (d2 - b2) + c1 * (b2 - d2) + c2 * (d1 - b1) + a2 * (b1 - d1)) == 0L)
			return false;

		long ra = (a1 * (d2 - b2) + a2 * (b1 - d2) + c2 * (b2 - b1) << 8) / denominator;
		long rb = -(a1 * (b2 - d1) + c1 * (b1 - b2) + a2 * (d1 - b1) << 8) / denominator;

		if (flag1) {
			coinY = (int)(a1 + (ra * (c1 - a1) >> 8));
			intersectY = (int)(b1 + (ra * (d1 - b1) >> 8));
		}

		if (0L <= ra && ra <= 256L && 0L <= rb && rb <= 256L)
			return true;

		return false;
	}

	private static void layoutSprite(int a1, int b1, int angle, int spriteId, boolean m) {
		int direction = angleToSector(angle >> 8);
		int a11 = loader.spriteValue(spriteId, 0);
		int b11 = loader.spriteValue(spriteId, 1);
		int a12 = loader.spriteValue(spriteId, 2);
		int b12 = loader.spriteValue(spriteId, 3);
		int z = direction*8;
		if(m) {
			a1=0;
			b1=0;
		}
		for(int i=0;i<8;i++) {
			boolean even = i%2==0;
			if(even) {
				resultBuffer[i] = (((coinX[z+i]*a11) / 100 - a12)+(a1>>8))<<8;
			} else {
				resultBuffer[i] = (((coinX[z+i]*b11) / 100 - b12)+(b1>>8))<<8;
			}
		}
	}

	// Builds the two scaled edge axes of a quad and the projection of its first corner on each.
	private static final void computeAxes(int[] a1, int[] a2, int[] a3) {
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
			a3[i] = (int)(a1[0]*a2[i<<1])+
				(int)(a1[1]*a2[(i<<1)+1]);
		}
	}

	private static final boolean projectionsOverlap(int[] a1, int[] a2, int[] a3) {
		for(int i=0;i<2;i++) {
			int a = (int)(a3[0]*a1[i<<1])+
				(int)(a3[1]*a1[(i<<1)+1]);
			int v = a;
			int v1 = a;
			for(int j=1;j<4;j++) {
				int a0 = (int)(a3[j<<1]*a1[i<<1])+
					(int)(a3[(j<<1)+1]*a1[(i<<1)+1]);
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

	// Tests two rotated sprite quads for overlap; unless flag1 is set, the push-back result goes to resultBuffer.
	private static final boolean hitTestRotated(int cx, int cy, int cdx, int cdy, int angle, int j, int i, int ox, int oy, int odx, int ody, int angle2, int j2, int i2, boolean flag1) {
		int acx = cx+cdx;
		int acy = cy+cdy;
		int aox = ox+odx;
		int aoy = oy+ody;
		int dy;
		if((dy = acy-aoy)<=8704&&dy>=-8704) {
			int dx;
			if((dx = acx-aox)<=6912&&dx>=-6912) {
				int ca1 = loader.spriteValue(i, 0);
				int cb1 = loader.spriteValue(i, 1);
				int ca2 = loader.spriteValue(i, 2);
				int cb2 = loader.spriteValue(i, 3);
				int ca12 = loader.spriteValue(i2, 0);
				int cb12 = loader.spriteValue(i2, 1);
				int ca22 = loader.spriteValue(i2, 2);
				int cb22 = loader.spriteValue(i2, 3);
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
					int ae = 0;

					polygonA[0] = (coinX[z]*ca1) / 100 - ca2 + (acx>>8);
					polygonA[1] = (coinX[z+1]*cb1) / 100 - cb2 + (acy>>8);
					polygonA[2] = (coinX[z+2]*ca1) / 100 - ca2 + (acx>>8);
					polygonA[3] = (coinX[z+3]*cb1) / 100 - cb2 + (acy>>8);
					polygonA[4] = (coinX[z+4]*ca1) / 100 - ca2 + (acx>>8);
					polygonA[5] = (coinX[z+5]*cb1) / 100 - cb2 + (acy>>8);
					polygonA[6] = (coinX[z+6]*ca1) / 100 - ca2 + (acx>>8);
					polygonA[7] = (coinX[z+7]*cb1) / 100 - cb2 + (acy>>8);

					polygonB[0] = (coinX[z2]*ca12) / 100 - ca22 + (aox>>8);
					polygonB[1] = (coinX[z2+1]*cb12) / 100 - cb22 + (aoy>>8);
					polygonB[2] = (coinX[z2+2]*ca12) / 100 - ca22 + (aox>>8);
					polygonB[3] = (coinX[z2+3]*cb12) / 100 - cb22 + (aoy>>8);
					polygonB[4] = (coinX[z2+4]*ca12) / 100 - ca22 + (aox>>8);
					polygonB[5] = (coinX[z2+5]*cb12) / 100 - cb22 + (aoy>>8);
					polygonB[6] = (coinX[z2+6]*ca12) / 100 - ca22 + (aox>>8);
					polygonB[7] = (coinX[z2+7]*cb12) / 100 - cb22 + (aoy>>8);

					computeAxes(polygonA, axesA, offsetsA);
					computeAxes(polygonB, axesB, offsetsB);
					boolean b = projectionsOverlap(axesA, offsetsA, polygonB) && projectionsOverlap(axesB, offsetsB, polygonA);
					if(!b) return false;
					if(flag1) return true;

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
							int cga1x = coinX[abg1]*ownW / 100 - ownOx + (ownX>>8);
							int cga1y = coinX[abg1+1]*ownH / 100 - ownOy + (ownY>>8);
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
							boolean b2;
							if(b2=intersectsSegments(nx1, ny1, cer1, cer2,
								coinX[abg2]*otherW/100 - otherOx + (otherCx>>8),
								coinX[abg2+1]*otherH/100 - otherOy + (otherCy>>8),
								coinX[abg2+2+cqx]*otherW/100 - otherOx + (otherCx>>8),
								coinX[abg2+3+cqx]*otherH/100 - otherOy + (otherCy>>8), true
							)) {
								int hx = coinY-nx1;
								int hy = intersectY-ny1;
								int cqz;
								if((cqz = hx*hx+hy*hy) >= depth) {
									depth = cqz+1;
								}
							}
						}
						if(depth > 0) {
							depth = intSqrt(depth)<<8;
							break;
						}
					}
					int push = depth + 256;
					int dis;
					if((dis = intSqrt(cdx*cdx+cdy*cdy)) < 1) dis = 1;
					int scale = (push<<8)/dis;
					int backX = cdx*scale>>8;
					int backY = cdy*scale>>8;
					int cgf1 = acx-backX;
					int cgf2 = acy-backY;
					resultBuffer[0] = cgf1;
					resultBuffer[1] = cgf2;
					resultBuffer[2] = nx1-(backX>>8)<<8;
					resultBuffer[3] = ny1-(backY>>8)<<8;
					resultBuffer[4] = cdx*6/5*30/12;
					resultBuffer[5] = cdy*6/5*30/12;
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
		int d = angleToSector(angle);
		int a1 = loader.spriteValue(sprite, 0);
		int a2 = loader.spriteValue(sprite, 2);
		int centerX = x+dx;
		int z = d*8+(frame*72);
		boolean r = false;
		for(int i=0;i<4;i++) {
			int c=i*2+z;
			int s=0;
			if(side == 0&&coinX[c]*a1 / 100 - a2 + (centerX>>8) <= limit>>8) {
				r=true;
				break;
			}
			if(side == 1&&coinX[c]*a1 / 100 - a2 + (centerX>>8) >= limit>>8) {
				r=true;
				break;
			}
		}
		return r;
	}

	private static void drawOrbitItems(int x, int y) {
		int offsetX=0;
		int offsetY=0;
		short[] sprites = orbitSprites;
		for(int i=0;i<sprites.length;i++) {
			int elapsed;
			if((elapsed = orbitTime-i*100)>=0&&elapsed<=2048-sprites.length*100) {
				int a=elapsed/6;
				a*=3;
				a%=256;
				int b=a+64;
				if(a>255) a-=256;
				if(b>255) b-=256;
				int waveX = sineTable[b]*12/256*(2048-elapsed+10)/300;
				int waveY = sineTable[a]*12/256*(2048-elapsed+10)/300;
				loader.drawSprite(waveX+(x-cameraX>>8)+offsetX+64,waveY+(y-cameraY>>8)+offsetY+64,sprites[i]);
			}
		}
	}

	private static final void resetSlot(int slot) {
		slotSpeed[slot] = 0;
		slotVelX[slot] = 0;
		slotVelY[slot] = 0;
		slotAccel[slot] = 0;
		slotPushX[slot] = 0;
		slotPushY[slot] = 0;
		slotSteer[slot] = 0;
		slotSkid[slot] = 0;
		slotTimer[slot] = startTimer;
		slotAlive[slot] = true;
		slotAngle[slot] = 0;
		slotTurnRate[slot] = 0;
		slotSpin[slot] = 0;
		hitCounter = 0;
		slotX[slot] = minX + 0x4400;
		slotY[slot] = baseY2 + 0x1400;
		slotLap[slot] = 0;
		fillArray(slotCheckpoints[slot], 0);
		slotDamage[slot] = 0;
		slotBoost[slot] = 0;
		slotBounce[slot] = 0;
		slotWaypoint[slot] = 0;
		slotProgress[slot] = 0;
		slotDelay[slot] = 0;
		slotBraking[slot] = false;
		if(slot == 1) {
			fillArray(playerRecords[1], 0);
		}
	}

	private static void drawEntities(boolean flag1, boolean flag2) {
		for(int i=0;i<bgOffset;i++) {

			if(!flag2&&flag1&&entityKind[i]!=12&&entityKind[i]!=13&&entityKind[i]!=9&&entityKind[i]!=18&&entityKind[i]!=20&&entityKind[i]!=19&&entityKind[i]!=17&&entityKind[i]!=30) continue;

			if(!flag2&&!flag1&&(entityKind[i]==12||entityKind[i]==13||entityKind[i]==9||entityKind[i]==18||entityKind[i]==20||entityKind[i]==19||entityKind[i]==17||entityKind[i]==30))
				continue;

			if(entityKind[i]==38||entityKind[i]==39||entityKind[i]==41||entityKind[i]==40)
				continue;

			int cba = (entityX[i]-cameraX)>>8;
			int cbb = (entityY[i]-cameraY)>>8;
			if(entityKind[i]==44||entityKind[i]==15||entityKind[i]==45)
				continue;
			if(entityKind[i]==8||entityKind[i]==42||entityKind[i]==27){
				int r2 = 0;
				int r3 = 0;
				int z;
				for(z=0;z<carEntityIndex.length&&carEntityIndex[z]!=i;z++) {}
				if (imageB!=null)
					r2 = lookupByAngle(GameData.carFramesAlt, slotAngle[z+2]>>8);
				else
					r2 = lookupByAngle(GameData.carFrames, slotAngle[z+2]>>8);
				loader.drawSprite(cba+64,cbb+64,GameData.carShadowSprites[angleToSector(slotAngle[z+2]>>8)]);
				if(imageB!=null) {
					drawCar(z+2,cba+64,cbb+64,imageB,carOverlayAlt,r2);
				} else {
					drawCar(z+2,cba+64,cbb+64,carImage,carOverlay,r2);
				}
				graphics.setClip(0,0,128,113);
			} else {
				if(flag2) {
					if(GameData.enemySpecialSprites[entityKind[i]]> -1)
						loader.drawSprite(cba+64,cbb+64,GameData.enemySpecialSprites[entityKind[i]]);
				} else {
					if(entityKind[i] == 7) {
						drawImageClipped(cba+64,cbb+64,GameData.spriteIds[entityKind[i]],specialImage);
						graphics.setClip(0, 0, 128, 113);
					} else
						loader.drawSprite(cba+64,cbb+64,GameData.spriteIds[entityKind[i]]);
				}
			}
		}
	}

	public static final byte[] upscale(byte[] pixels, byte[] colors, byte[] mask, int width, int height) {
		byte[] wide = doubleWidth(pixels, width, height, 8);
		byte[] tall = doubleHeight(wide, width << 1, height, 8);
		return remap(tall, width << 1, height << 1, 8, mask, colors, 0);
	}

	private static final int lookupByAngle(int[] table, int angle) {
		return table[angleToSector(angle)];
	}

	// Maps a signed angle (-128..128) to one of 23 direction sectors; 11 is straight ahead.
	public static final int angleToSector(int angle) {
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

	private static final void drawHud() {
		graphics.setClip(0, 0, 128, 128);
		int offsetX = 0;
		int offsetY = 0;
		for (int x = 0; x <= 128; x += 28) {
			loader.drawSprite(x, 128, 182);
		}
		drawRadarMarkers(8, false);
		drawRadarMarkers(8, true);
		for (int x = 57; x <= 128; x += 28) {
			loader.drawSprite(x, 128, 182);
		}
		drawHudValue(126, 128, false, false);
		if (exhaustRequested) {
			exhaustActive = true;
		} else {
			exhaustActive = false;
		}
		drawBoostGauge(10, 128, 47);
		exhaustRequested = false;
		if (selectedItem > -1 && hudMode == 0) {
			loader.drawSprite(67, 121, GameData.spriteIds[hudIconKind]);
		}
	}

	private static final void drawRadarMarkers(int y, boolean groundMarkers) {
		if (activeMessage <= -1 && !gameOver && !paused && !showingMessage) {
			for (int i = 0; i < bgOffset; i++) {
				if ((groundMarkers ? GameData.radarType[entityKind[i]] == 0 : GameData.radarType[entityKind[i]] == 2) && entityY[i] < scrollY - 14498) {
					int x = (entityX[i] - cameraX >> 8) + 0 + 64;
					int markerY = y;
					if (groundMarkers) {
						loader.drawSprite(x, markerY, 218);
					} else {
						loader.drawSprite(x, markerY, 219);
						if (frameCounter % 200 >= 100) {
							loader.drawSprite(x, markerY, 220);
						}
					}
				}
			}
			return;
		}
	}

	private static final void drawBoostGauge(int x, int y, int length) {
		drawGaugeBar(x, y, length, length, gaugeBackground, 0, false);
		int filled = length * gaugeValue >> 12;
		drawGaugeBar(x, y, length, filled, gaugeFill, 1, true);
		if (exhaustActive && !crashed && activeMessage == -1 && !exploding) {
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

}
