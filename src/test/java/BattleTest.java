/*
 * Plays one Career battle from the main menu to its results. The menu pages are stepped through
 * with soft keys and fire, and the race is shortened by writing the battle's static timer and
 * scores under the canvas lock. The outcome is checked both in memory and in the BRNT_SAV record,
 * and then fire on the results leads back to the stage carousel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: a battle from the stage choice runs to its results, saves the progress and opens the carousel. */
public class BattleTest {
   @Test
   public void battleRunsToResultAndSavesProgress() throws Exception {
      Phone.bootToMainMenu();
      Phone.choose("Career");
      Phone.await(39);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(34);
      Phone.pressAction(Canvas.FIRE);
      Phone.await(35);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(30);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await("the battle", Phone.IN_BATTLE, 15000);
      assertEquals(0, BattleScene.levelIndex);
      // fire closes the intro boxes and starts the count
      for (int i = 0; i < 5 && !(Boolean)Phone.get(BattleScene.class, "active"); ++i) {
         Phone.pressAction(Canvas.FIRE);
      }

      assertEquals(0, Phone.getInt(BattleScene.class, "initState"));
      Phone.await("the count", new Phone.Check() {
         public boolean ok() throws Exception {
            return Phone.getInt(BattleScene.class, "startCountdown") == 0;
         }
      }, 5000);
      int y = ((int[])Phone.get(BattleScene.class, "posY"))[0];
      int timer = Phone.getInt(BattleScene.class, "modeTimer");
      // The key goes straight to the canvas instead of through press, so it stays held for the
      // whole 1500 ms.
      Phone.canvas.keyPressed(Phone.code(Canvas.UP));
      Thread.sleep(1500);
      Phone.canvas.keyReleased(Phone.code(Canvas.UP));
      // More than 1000 of the 1500 ms must have left the race clock while the car was moving.
      assertTrue(Phone.getInt(BattleScene.class, "modeTimer") < timer - 1000);
      assertTrue(((int[])Phone.get(BattleScene.class, "posY"))[0] != y);

      // time runs on to the last 300 ms, with a gold score and three stars' points
      int gold = BattleScene.medalThresholds[2];
      // Holding the lock keeps the game loop from seeing only some of the four writes.
      synchronized (Phone.canvas) {
         Phone.set(BattleScene.class, "modeTimer", new Integer(300));
         Phone.set(BattleScene.class, "medalScore", new Integer(gold + 5000));
         Phone.set(BattleScene.class, "starScore", new Integer(GameData.starThresholds[2]));
         Phone.set(BattleScene.class, "totalScore", new Integer(GameData.starThresholds[2]));
      }

      Phone.await("the end", new Phone.Check() {
         public boolean ok() throws Exception {
            return Phone.getInt(BattleScene.class, "endTimer") >= 0;
         }
      }, 5000);
      assertEquals(3, BattleScene.bestRanks[0]);
      // Four stars are the three from the star points plus one for gold.
      assertEquals(4, BattleScene.stageStars[0]);
      int best = BattleScene.bestScores[0];
      assertTrue(best >= GameData.starThresholds[2]);
      byte[] saved = Renderer.loadRecord("BRNT_SAV");
      // The first four bytes are stage 0's best score in big-endian order, and & 255 keeps each
      // byte from being sign-extended.
      assertEquals(best, (saved[0] & 255) << 24 | (saved[1] & 255) << 16 | (saved[2] & 255) << 8 | saved[3] & 255);
      assertEquals(3, saved[4]);
      assertEquals(4, saved[5]);

      Phone.await("the results panel", new Phone.Check() {
         public boolean ok() throws Exception {
            return (Boolean)Phone.get(BattleScene.class, "resultsReady");
         }
      }, 15000);
      Phone.pressAction(Canvas.FIRE);
      Phone.await(35);
      // the carousel opens at the first stage without a medal
      assertEquals("Gravel Pit 2/8", Phone.title());
      assertFalse(Renderer.hud.gameStarted);
   }
}
