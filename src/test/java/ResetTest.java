/*
 * Plants progress for stage 4 and two cells, then opens the reset confirmation from Settings.
 * Declining with the right soft key must change nothing, while accepting with the left soft key
 * must clear memory and the save record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: Settings, the confirmation page 20 and command 11 clear the progress and save it. */
public class ResetTest {
   @Test
   public void resetClearsAndSaves() throws Exception {
      Phone.bootToMainMenu();
      synchronized (Phone.canvas) {
         BattleScene.bestScores[4] = 7000;
         BattleScene.bestRanks[4] = 2;
         BattleScene.stageStars[4] = 3;
         GameData.cleared[0][5] = true;
         GameData.cleared[1][0] = true;
      }

      Phone.choose("Settings");
      Phone.await(19);
      Phone.choose("Reset progress");
      Phone.await(20);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await(19);
      assertEquals(7000, BattleScene.bestScores[4]);
      Phone.choose("Reset progress");
      Phone.await(20);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(19);
      assertEquals(0, BattleScene.bestScores[4]);
      assertEquals(0, BattleScene.bestRanks[4]);
      assertEquals(0, BattleScene.stageStars[4]);
      assertFalse(GameData.cleared[0][5]);
      assertFalse(GameData.cleared[1][0]);
      // The first three stages of world 0 stay open after a reset.
      assertTrue(GameData.cleared[0][2]);
      byte[] saved = Renderer.loadRecord("BRNT_SAV");
      // Bytes 0 to 107 hold 18 stages of six bytes each (a score int, then rank and stars), and
      // the open flags follow.
      for (int i = 0; i < 108; ++i) {
         assertEquals("byte " + i, 0, saved[i]);
      }

      // only the first three stages stay open
      for (int i = 0; i < 18; ++i) {
         assertEquals("stage " + i, i < 3 ? 1 : 0, saved[108 + i]);
      }
   }
}
