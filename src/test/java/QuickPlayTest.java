import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: Quick play starts a random unlocked stage and opponent, through the loading screen. */
public class QuickPlayTest {
   @Test
   public void quickPlayReachesBattle() throws Exception {
      Phone.bootToMainMenu();
      Phone.choose("Quick play");
      Phone.await("the battle", Phone.IN_BATTLE, 15000);
      int stage = BattleScene.levelIndex;
      assertTrue("stage " + stage, stage >= 0 && stage < 3);
      assertEquals(GameData.cellColorIndex[stage], BattleScene.gameMode);
      assertEquals(0, GameData.selectedOption);
      assertFalse(GameData.retryFlag);
      assertNotNull(BattleScene.carImage);
      assertTrue(Renderer.hud.gameStarted);
   }
}
