/*
 * Switches to German, writes progress for stage 9 and world 1 straight into the static arrays, and
 * exits through the German exit question. Memory is then cleared and the MIDlet restarted, so the
 * final checks pass only if the values were read back from the saved records.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 and 11: Exit saves and ends the MIDlet; progress and language survive a restart. */
public class PersistenceTest {
   @Test
   public void progressAndLanguageSurviveRestart() throws Exception {
      Phone.bootToMainMenu();
      Phone.choose("Settings");
      Phone.await(19);
      Phone.choose("Language");
      Phone.await(15);
      Phone.pressAction(javax.microedition.lcdui.Canvas.DOWN);
      Phone.pressAction(javax.microedition.lcdui.Canvas.FIRE);
      Phone.await(19);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await(17);
      // The lock keeps the game loop from running between these writes.
      synchronized (Phone.canvas) {
         BattleScene.bestScores[9] = 8765;
         BattleScene.bestRanks[9] = 2;
         BattleScene.stageStars[9] = 4;
         GameData.cleared[1][0] = true;
      }

      Phone.choose("Beenden");
      Phone.await(23);
      Phone.press(Phone.LEFT_SOFT);
      // The left soft key confirms the exit, and running turning false shows that the game loop
      // stopped.
      assertFalse((Boolean)Phone.get(Renderer.class, "running"));

      // a new start must read it all back, not find it in memory
      BattleScene.bestScores[9] = 0;
      BattleScene.bestRanks[9] = 0;
      BattleScene.stageStars[9] = 0;
      GameData.cleared[1][0] = false;
      Renderer.setLanguage(0);
      Phone.restart();
      Phone.await(16);
      assertEquals(1, Renderer.getLanguage());
      // Ja on the sound question shows that the stored language was loaded at start, since
      // setLanguage(0) had reset it.
      assertEquals("Ja", Phone.option(0));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await("the main menu", new Phone.Check() {
         public boolean ok() throws Exception {
            return Phone.page() == 17 || Phone.page() == 45;
         }
      }, 15000);
      assertEquals(8765, BattleScene.bestScores[9]);
      assertEquals(2, BattleScene.bestRanks[9]);
      assertEquals(4, BattleScene.stageStars[9]);
      assertTrue(GameData.cleared[1][0]);
   }
}
