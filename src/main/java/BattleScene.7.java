import javax.microedition.lcdui.Graphics;

public final class BattleScene
{
	public static int levelIndex = -1;

	private static boolean initialized;
	private static boolean canPush;
	private static boolean holding;
	private static int frameIndex;
	public static boolean visible;
	private static boolean crashed;
	private static boolean boosting;
	private static boolean blinking;
	public static int tick;
	private static int score;
	private static int stage;

	private static int startSpeed = 1;
	private static int speedStep = 2;
	private static int trailLength = 400;
	private static int spawnRate = 1;
	private static int spawnStep = 1;
	private static int spawnDelay = 500;

	public static int[] bestScores = new int[GameData.slotCount];
	public static byte[] byteBuffer = new byte[GameData.slotCount];
	public static byte[] bestRanks = new byte[GameData.slotCount];
	public static GameView loader;
	public static final short[] keyCodes = {105, 106, 107, 109, 108};
	private static int comboCount;
	private static boolean bonusActive;
	private static int[][] collidingItems2D = new int[2][7];
	public static int bsy = 70;
	private static boolean invulnerable = false;
	private static int cpx;
	private static int idleTicks;
	private static int groundY;
	private static int cameraX;

	private static int[] enemyX = new int[7];
	private static int[] enemyY = new int[7];
	private static boolean[] enemyJumping = new boolean[7];
	private static boolean[] enemyHurted = new boolean[7];
	private static boolean[] enemyVisible = new boolean[7];
	private static int[] attackTimer = new int[7];
	private static int[] shootTimer = new int[7];
	private static int[] stunTimer = new int[7];
	private static int[] hitTimer = new int[7];
	private static int[] speedX = new int[7];
	private static int[] speedY = new int[7];
	private static int[] animFrame = new int[7];
	private static boolean[] enemyStood = new boolean[7];
	private static boolean[] enemyBlocked = new boolean[7];
	private static int[] jumpTicks = new int[7];
	private static int[] fallTicks = new int[7];
	private static int[] enemyBehaviour = new int[7];
	private static int[] behaviourTimer = new int[7];
	private static int[] powerTimer = new int[7];
	private static int[] shieldTimer = new int[7];
	private static int[] speedTimer = new int[7];
	private static int[] idleCount = new int[7];
	private static int[][] enemyAttackCounter = new int[7][5];
	private static int[] pushTimer = new int[7];
	// trail length is read through a null reference of this class, as the static field allows
	private static int[] trailX = new int[((BattleScene) null).trailLength / 100];
	private static int[] trailY = new int[((BattleScene) null).trailLength / 100];

	private static int blockState;
	private static int blockTimer;
	private static int blockFrame;
	private static int keyCooldown;
	private static boolean levelCleared;
	private static int bossPhase;
	private static int opponentTimer;
	private static int[] offsetX = new int[7];
	private static int[] offsetY = new int[7];
	public static int gameMode;
	private static int holdTimer;
	private static int distanceScore;
	private static int rowIndex;
	private static int endTimer;
	private static int[] mapRows;
	private static boolean isCutscene;
	private static int pauseTimer;
	private static boolean[] itemTaken;
	private static int boostTimer;
	public static final short[] bossPalette;
	private static int targetIndex;
	private static Graphics graphics;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleVx;
	private static int[] activeIndices;
	private static int bgOffset;
	private static int baseY;
	private static int gravity_and_2;
	public static boolean dirty2;
	private static int messageTimer;
	private static int cycleLength;
	private static int[] hiScoreValues;
	private static int continueCount;
	private static int bannerTimer;
	private static boolean active;
	public static boolean clipReady;

	private static int[] bgScroll;
	private static byte[] compressedData;
	private static int cloudX;
	private static int cloudY;
	private static int cloudSpeed;
	private static int hazardX;
	private static int activeSlot;
	private static int hintTimer;
	private static final short[] itemCostDeltas;
	private static final short[] itemRewards;
	private static int lastItemCat;
	private static int lastItemIdx;
	private static int bonusTimer;
	private static int currentWeapon;
	public static boolean hudDirty;
	public static int loadedLevel;
	private static int[] pickupStartY;
	private static int[] pickupY;
	private static int[] pickupX;
	private static int pickupCount;
	private static int lastEvent;
	private static int pickupIndex;
	private static int[] pickupKind;
	private static final short[][] effectStamp0;
	private static int entryOffset;
	private static int baseRow;
	private static int minX;
	private static int maxX;
	private static int baseY2;
	private static int ropeY;
	private static int centerX;
	private static int audioIndex;
	private static int[] energy;
	private static int startEnergy;
	private static int audioVolume;
	private static final short[] keyMapA;
	private static final short[] keyMapB;
	private static final short[] keyMapC;
	private static final short[] keyMapD;
	private static final short[] keyMapE;
	private static final short[] themeCTilesA;
	private static final short[] heightTable;
	private static final short[] pathX;
	private static final short[] pathY;
	private static boolean[] hitFlags;
	private static int[] ages;
	private static boolean[][] collisionA;
	private static boolean[][] collisionB;
	private static boolean[][] collisionC;

	private static byte initState;

	public final static int render(int elapsed)
	{
		graphics = MainCanvas.beginFrame();
		renderFrame();
		drawHud(false);

		if(bannerTimer>0 && initState != 1 && active)
		{
			int level = (bannerTimer/1000+1);
			int phase = bannerTimer%1000+1000;
			int t = phase*phase;
			t = t/1000;
			drawBadge(64, 56,  level, 40*t/1000*128/240, 60*t/1000*128/240,(5*t/1000)*128/240, (2*t/1000)*128/240);
		}

		if((gameMode == 0 || gameMode == 2) && endTimer==-1)
		{
			int backupScore = score;

			byte medal = medalTier();
			int flash = tick%300>=150?1:0;
			if(medal<4)
			{
				if(medal>0 && hintTimer>0)
				{
					MainCanvas.drawSprite(78, 16, bossPalette[medal]);
				}
			}

			if(hintTimer<=0 || flash!=0)
			{
				score = continueCount;
				drawIconRow(136, 32, true,true);
			}
			score = backupScore;
		}
		if(endTimer==-1)
		{
			drawNextItem();
		}
		graphics.setClip(0, 0, 128, 128);
		if (initState == 1)
		{
			loader.update();
			graphics.setClip(loader.getX(), 0, loader.getWidth(), 128);
			for (int x = loader.getX() + 33; x - 33 < 128; x += 66) {
				MainCanvas.drawSprite(x, loader.getY() + 2, 364);
				MainCanvas.drawSprite(x, loader.getY() + loader.getHeight() + 2, 362);
			}
		}
		else
		if(!active)
		{
			drawResultsPanel();	
		}
		drawFrame();
		if(endTimer==-1)
		{
			drawParticles(false, true, true,false);
		}
		return 0;
	}

	private static void drawNextItem() {
		if(bgScroll[0]!= -1)
		{
			int x=64,y=42;
			if(bgScroll[0]==104)
			{
				if(tick%200>=100)
				{
					aimAt(MainCanvas.spriteFor(104),64,42, 17, 63);
				}
			}
			else
			{
				int t=-1;
				switch (bgScroll[0]) 
				{
					case 75:
					case 77:
					case 79:
					case 80:
					case 81:
					case 82:
					case 83:
					case 84:
						t=205;
						break;
					case 78:
						t=206;
						break;
					case 96:
					case 97:
					case 99:
					case 111:
					case 112:
						t=204;						
						break;
					default:
						break;
				}

				drawIconSlot(MainCanvas.spriteFor(bgScroll[0]),x,y,63,cloudY,t);
			}
		}
	}

	private static void enqueueItem(int item, int time) {
		if(cloudX<bgScroll.length)
		{
			// only items with a higher priority than the one on display are queued
			if(time>compressedData[0])
				{
					bgScroll[cloudX]=item;
					compressedData[cloudX] = (byte) time;
					if(cloudX==0)
					{
						cloudY = 1200;
						if(item==104)
							cloudY*=2;
					}
					cloudX++;
				}
			}
	}

	private static void advanceQueue(int elapsed) {

		if(bgScroll[0]!= -1)
		{
			cloudY-=elapsed;
			if(cloudY<0)
			{
				cloudY=1200;
				for(int i=0; i<bgScroll.length -1; i++)
				{
					bgScroll[i]=bgScroll[i+1];
					compressedData[i]=compressedData[i+1];
				}
				cloudX--;
				if(cloudX<0)
					cloudX=0;
				if(bgScroll[0]==104)
					cloudY*=2;
			}
		}	
	}

	public static final void loadLevelData()
	{
		dirty2 = false;
		byte[] bb = (byte[])MainCanvas.loadBytes(0);
		int off = 0;
		short size = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
		for(int i=0; i<levelIndex;i++)
		{
			off+=size;
			size = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
		}
		short gs = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
		cycleLength = gs * 12 << 8;
		
		baseY = cycleLength - 32768;
		gravity_and_2 = (baseY/12>>8)+1;
		messageTimer = 0;

		bgOffset = 0;
			
		lastEvent = gs;
		
		short count = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
		byte pickups = (byte) (bb[off++]&0xff);
		particleX = new int[count];
		particleY = new int[count];
		particleVx = new int[count];
		int woff = 12593664;
		int sy = 0;
		loadedLevel = levelIndex;
		pickupIndex = 0;
		pickupX = new int[pickups];
		pickupY = new int[pickups];
		pickupKind = new int[pickups];
		pickupStartY = new int[pickups];
		pickupCount = 0;
		for(int i=0;i<count;i++) 
		{
			byte in = (byte) (bb[off++]&0xff);
			short srx = (short) (((bb[off++]&0xff)<<8)+(bb[off++]&0xff));
			byte find = (byte) (bb[off++]&0xff);
			// types 46..57 are pickups, everything else is a placed object
			if(find>=46 && find<=57)
			{
				pickupX[pickupCount] = in + 3;
				pickupY[pickupCount] = pickupStartY[pickupCount] = 16384 - gs + srx;
				pickupKind[pickupCount++] = find - 46;
			}
			else
			{
				particleVx[sy] = find;
				particleX[sy] = woff+(in*12<<8);
				particleY[sy] = srx*12<<8;
				sy++;
			}
		}
	}

	public static final void resetLevel()
	{
		MainCanvas.reset(2);
		hintTimer = 0;
		clipReady = false;
		startSpeed = GameData.levelParams[levelIndex * 6];
		speedStep = GameData.levelParams[levelIndex * 6 + 1];
		trailLength = GameData.levelParams[levelIndex * 6 + 2];
		spawnRate = GameData.levelParams[levelIndex * 6 + 3];
		spawnStep = GameData.levelParams[levelIndex * 6 + 4];
		spawnDelay = GameData.levelParams[levelIndex * 6 + 5];

		dirty2 = false;
		
		baseY = cycleLength - 32768;
		gravity_and_2 = (baseY/12>>8)+1;
		messageTimer = 0;

		bgOffset = 0;
		active = false;
		isCutscene = true;
		GameData.resetStats();

		continueCount = 0;

		pauseTimer = 0;
		if(GameData.worldIndex == 0)
			bsy = 70;		
		else if(GameData.worldIndex == 1)
			bsy = 80;		
		else 
			bsy = 90;
				
		buildLabel(keyCodes[gameMode], -1, -1);		
		lastItemCat = 0;
		lastItemIdx = 0;
		if(gameMode == 4)
		{
			lastItemIdx = 3;
		}

		for(int i=0;i<enemyVisible.length;i++)
		{
			enemyVisible[i] = false;
		}
		blinking = false;
		holding = false;
		crashed = false;
		boosting = false;

		visible = false;
		hudDirty = true;
		isCutscene = true;
		canPush = false;
		
		keyCooldown = 0;
		startEnergy = 126;
		levelCleared = false;
		targetIndex = -1;
		currentWeapon = -1;
		activeSlot = -1;
		for (int i = 0; i < bgScroll.length; i++)
		{
			bgScroll[i] = -1;
			compressedData[i] = -1;
		}
		for (int i = 0; i < itemTaken.length; i++)
		{
			itemTaken[i] = false;
		}
		cloudX = 0;
		cloudY = 0;
		cloudSpeed = -1;
		hazardX = -1;
		for (int i = (0); i < activeIndices.length; i++)
		{
			activeIndices[i] = -1;
		}
		bossPhase = 0;
		invulnerable = false;
		boostTimer = 0;
		bonusActive = false;
		comboCount = 0;
		initialized = false;
		idleTicks = 0;
		blockState = 0;
		tick = 0;
		if(gameMode == 0 || gameMode == 1 || gameMode == 3)
		{
			score = 60000;
		}
		else
		{
			score = 0;
		}
		fillArray(hiScoreValues, 0);
		endTimer = -1;
		
		entryOffset = 0;
		bannerTimer = 2999;

		bonusTimer = 0;
		hitFlags = new boolean[]{false,false,false,false,false,false,false};
		ages = new int[]{0,0,0,0,0,0,0};
		collisionA = new boolean[][]{{false,true},{false,true},{false,true},{false,true},{false,true},{false,true},{false,true}};
		for (int i = 0; i < 25; i++) {
			collisionB[0][i] = false;
			collisionB[1][i] = false;
			collisionC[0][i] = false;
			collisionC[1][i] = false;
		}
		for (int i = (0); i < activeIndices.length; i++) {
			for (int j = 0; j < 25; j++) {
				collisionB[i + 2][j] = false;
				collisionC[i + 2][j] = false;
			}
		}
		
		if(levelIndex<8)
		{
			audioVolume = 0;
		}
		else if(levelIndex<13)
		{
			audioVolume = 1;
		}
		else
		{
			audioVolume = 2;
		}

		stage = 9;
		GameData.tileMap = new short[1024];
				
		for(int i=0;i<64;i++)
		{
			for(int j=0;j<16;j++)
			{
				GameData.tileMap[i*16+j]=keyMapA[audioVolume];
				GameData.tileOwners[i*16+j] = -1;
			}
		}
		
		if(audioVolume==0)
		{
			fillTiles(0, 1, keyMapD);
			fillTiles(1, 1, keyMapE);
		}
		else if(audioVolume==1)
		{
			fillTiles(0, 1, themeCTilesA);
			fillTiles(1, 1, heightTable);
		}
		else if(audioVolume==2)
		{
			fillTiles(0, 1, pathX);
			fillTiles(1, 1, pathY);
		}
		else if(audioVolume==3)
		{
			fillTiles(0, 1, keyMapB);
			fillTiles(1, 1, keyMapC);
		}

		for(int j=0;j<=32;j++)
		{
			for(int k=0;k<32;k++)
			{ 
				GameData.tileMap[(j*16*2+k)%1024]=GameData.tileMap[k];
			}
		}
		audioIndex = -1;		
		baseRow = 16384;
		buildArena();
		pickupIndex = 0;
		// pickups go back to their loaded rows when the same level is restarted
		if(loadedLevel == levelIndex)
		{
			for(int i=0;i<pickupStartY.length;i++)
			{
				pickupY[i] = pickupStartY[i];
			}
		}

		minX = 12592128;
		baseY2 = baseRow*12<<8;
		
		maxX = minX+(stage*12<<8);
		
		ropeY = maxX - minX;
		centerX = minX+(ropeY>>1);
		
		mapRows = new int[]{-(ropeY>>1)+2560, -11520, (ropeY>>1)-2560, -11520, 
			-(ropeY>>1)+2560, 6656, (ropeY>>1)-2560, 6656};
		
		offsetX[0] = 0;
		offsetY[0] = 0;
		cpx= 0;
		blockTimer = 0;
		blockFrame = 0;
		
		enemyX[0] = minX + 10240;
		enemyY[0] = baseY2 + 5120;
		groundY = baseY2;
		speedX[0] = 0;
		speedY[0] = 0;
		enemyStood[0] = true;
		jumpTicks[0] = 0;
		idleCount[0] = 0;
		animFrame[0] = 0;
		enemyBehaviour[0] = 0;
		behaviourTimer[0] = 0;
		pushTimer[0] = 0;
		fallTicks[0] = 0;
		attackTimer[0] = 0;
		shootTimer[0] = 0;
		hitTimer[0] = 0;
		stunTimer[0] = 0;
		powerTimer[0] = 0;
		shieldTimer[0] = 0;
		speedTimer[0] = 0;
		if(gameMode == 1 || gameMode ==2)
		{
			startEnergy <<= 1;
		}
		energy[0] = startEnergy;
		enemyJumping[0] = false;
		fillArray(trailX, enemyX[0]);
		fillArray(trailY, enemyY[0]);

		fillArray(enemyAttackCounter[0], 0);
		fillArray(collidingItems2D[0], 0);

		holdTimer = 0;
		distanceScore = 0;
		rowIndex = 0;
		spawnPlayers();
		switchPlayer(1);
		cameraX = (enemyX[0] + enemyX[1]) / 2;
		updateCamera();
	}
	
	private static void addPoints(int d, int itemCaseType, boolean isPoints) {
		if(endTimer!=-1)
			return;
		if(itemCaseType==13 || itemCaseType==10 || itemCaseType==17 || itemCaseType==12 || itemCaseType==16 || itemCaseType==11 || itemCaseType==14 || itemCaseType==15)
			if(blockFrame>=blockTimer)
				blockFrame = 4096;
		if(itemCaseType!=-1 && itemCaseType>=6)
		{
			enqueueItem(GameData.itemIds[itemCaseType],3);
		}
				
		if(isPoints)
		{
			if(gameMode==2)
			{
				distanceScore += d>>2;
			}
			else if(gameMode != 4)
			{
				distanceScore += d;
			}
			if(d>0 || gameMode==0)
			{
				continueCount += d;
				if(continueCount < 0)
					continueCount = 0;
			}
			
			byte b;
			if(( b = medalTier())!=lastItemIdx && gameMode != 4)
			{
				if(b>lastItemIdx)
				{
					cloudSpeed = itemCostDeltas[b-1];
				}
				else
				{
					cloudSpeed = itemCostDeltas[b+3];
				}
				lastItemIdx = b;
				enqueueItem(cloudSpeed, 5);
				hintTimer = 1200;
			}	
		}
		else
		{
			if( d > 0)
			{
				if(GameData.worldIndex == 1)
				{
					d = d*120 / 100;
				}
				if(GameData.worldIndex == 2)
				{
					d = d*140 / 100;
				}
			}
			rowIndex += d;
			
			int stars = countStars();
			if(stars!=lastItemCat)
			{
				hazardX = itemRewards[stars-1];
				lastItemCat = stars;
				enqueueItem(hazardX, 4);
			}
		}

		if(rowIndex<0)
			rowIndex = 0;
		if(distanceScore < 0)
			distanceScore = 0;
		holdTimer = distanceScore + rowIndex;
	}
	
	private static final void respawnSlot(int index, boolean curPlayer) {
		if(curPlayer)
		{
			resetPosition(enemyX[index],enemyY[index],0, index);
		}
		
		if(gameMode != 3 && gameMode != 4)
		{
			if(index == 1)
			{
				hiScoreValues[0]++;
				if(gameMode==1)	
					addPoints(2000,-1, true);
			}		
			else
			{
				hiScoreValues[1]++;
				if(gameMode==1)
					addPoints(-1000,-1, true);
			}
		}
		
		if(index == 1 && blockFrame>=blockTimer)
		{
			blockFrame *=2;
			if(blockFrame > 4096)
				blockFrame = 4096;
		}
		enemyBehaviour[index] = 2;
		behaviourTimer[index] = 0;
		idleCount[index] = 0;
		jumpTicks[index] = 0;
		fallTicks[index] = 0;
		stunTimer[index] = 0;
		enemyJumping[index] = false;
		offsetX[index] = 0;
		offsetY[index] = 0;
		energy[index] = startEnergy;
		powerTimer[index] = 0;
		shieldTimer[index] = 0;
		speedTimer[index] = 0;
		animFrame[index] = 0;
		enemyStood[index] = true;
		speedX[index] = 0;
		speedY[index] = 0;
		attackTimer[index] = 0;
		shootTimer[index] = 0;
		hitTimer[index] = 0;
		enemyVisible[index] = true;
		enemyY[index] = groundY + 22200;
		
		fillArray(enemyAttackCounter[index], 0);
		
		if(index==1)
		{
			opponentTimer = 0;
			fillArray(collidingItems2D[1], 0);
			return;
		}
		fillArray(trailX, enemyX[0]);
		fillArray(trailY, enemyY[0]);
		if(blockFrame==0)
		{
			blockTimer = 0;
			hudDirty = true;
		}
		fillArray(collidingItems2D[0], 0);
		pauseTimer = 0;
	}
	
	private static final void clearSlot(int index) 
	{
		enemyBehaviour[index] = 2;
		behaviourTimer[index] = 0;
		idleCount[index] = 0;
		jumpTicks[index] = 0;
		fallTicks[index] = 0;
		stunTimer[index] = 0;
		enemyJumping[index] = false;
		offsetX[index] = 0;
		offsetY[index] = 0;
		powerTimer[index] = 0;
		shieldTimer[index] = 0;
		speedTimer[index] = 0;
		animFrame[index] = 0;
		enemyStood[index] = true;
		speedX[index] = 0;
		speedY[index] = 0;
		attackTimer[index] = 0;
		shootTimer[index] = 0;
		hitTimer[index] = 0;
		enemyVisible[index] = true;
		enemyY[index] = groundY + 22200;
		
		fillArray(enemyAttackCounter[index], 0);
		
		if(index==1)
		{
			opponentTimer = 0;
			return;
		}
		fillArray(trailX, enemyX[0]);
		fillArray(trailY, enemyY[0]);
	}
	
	private static final int findSpawnX(int n)
	{
		int best = centerX;
		for(int attempt=0;attempt<20;attempt++)
		{
			int x = Math.abs(nextRandom()%(maxX-minX-5120))+2560+minX; 
			
			int d =  Math.abs(x-enemyX[n]);
			if(d>5120 && findCollidingIndex(x, enemyY[n],19, -1,0, false)==-1)
			{
				best = x;
				break;
			}
		}
		return best;
	}
		
	private static void updateProgress()
	{
		byte oldMedal = bestRanks[levelIndex];
		byte medal = medalTier();
		if(medal>oldMedal)
		{
			bestRanks[levelIndex] = medal;
		}
		if(holdTimer > bestScores[levelIndex] && medal>0)
		{
			bestScores[levelIndex] = holdTimer;
		}
			
		int allStars = 0;
		int newStars = 0;
		for(int i=0;i<GameData.slotCount;i++)
		{
			allStars+=byteBuffer[i];
		}
		byte s = (byte) countStars();

		if(medal==0)
		{
			s=0;
			blinking = true;
		}
		else if(medal == 1 && s > 0)
		{
			s--;
		}
		else if(medal == 3)
		{
			s++;
		}
		if(byteBuffer[levelIndex] < s)
		{
			newStars = s - byteBuffer[levelIndex];
			byteBuffer[levelIndex] = s;
			int oldTrophy = 0;
			frameIndex = 0;
			for(int i=0;i<GameData.scoreThresholds.length;i++)
			{
				if(GameData.scoreThresholds[i]<=allStars)
				{
					oldTrophy++;
				}
				if(GameData.scoreThresholds[i]<=allStars+newStars)
				{
					frameIndex++;
				}
			}				
			if(frameIndex!=oldTrophy)
			{
				holding = true;
			}
		}

		if(medal==0)
		{
			return;
		}
		
		int w = levelIndex;
		for(int wr = 0; wr<GameData.currentWorld; wr++)
		{
			w-=GameData.levelCounts[wr];
		}
		if(levelIndex<3)
		{
			// the first world's extra level opens once each of its first three levels has a medal
			if(GameData.currentWorld==0 && !GameData.levelUnlocked[GameData.currentWorld][3])
			{
				boolean open = false;
				for(int i=0;i<3;i++)
				{
					if(bestRanks[i]<1)
					{
						open = false;
						break;
					}
					else
					open=true;
				}
				if(open)
				GameData.levelUnlocked[GameData.currentWorld][3] = true;
			}
		}
		else if((w+1 == GameData.levelCounts[GameData.currentWorld]-1 && GameData.currentWorld+1<3 && !GameData.levelUnlocked[GameData.currentWorld + 1][0]))
		{
			GameData.levelUnlocked[GameData.currentWorld][w+1] = true;
			GameData.levelUnlocked[GameData.currentWorld + 1][0] = true;
			GameData.worldIndex = (byte) (GameData.currentWorld+1<3?GameData.currentWorld+1:GameData.currentWorld);
			GameData.advanceWorld();
			visible = true;
			crashed = true;

			blinking = false;
		}
		else if(w+1 < GameData.levelCounts[GameData.currentWorld] && !GameData.levelUnlocked[GameData.currentWorld][w+1])
		{
			GameData.levelUnlocked[GameData.currentWorld][w+1] = true;
		}
		else if(w+1 == GameData.levelCounts[GameData.currentWorld])
		{
			if(oldMedal == 0 && medal>0)
			{
				blinking = false;
				boosting = true;
			}
		}
		MainCanvas.hud.refresh();
	}
	
	private static void showResultMessage()
	{
		if(holding)
		{
			endTimer = -1;
			buildLabel(115, GameData.enemyNames[frameIndex],-1);
		}
		else if(crashed)
		{
			endTimer = -1;
			buildLabel(116, -1, -1);
		}
		else if(boosting)
		{
			endTimer = -1;
			buildLabel(117,GameData.rewards[GameData.currentWorld],-1);
		}
		else if(blinking)
		{
			MainCanvas.playCue(36);
		}
		else
		{
			MainCanvas.hud.needsRedraw = false;
			if(visible)
			{
				MainCanvas.playCue(26);			
			}
			else if(GameData.levelCleared)
			{
				MainCanvas.playCue(25);
			}
			else {
				MainCanvas.playCue(5);
			}
		}
	}
}
