/*
 * Walks career mode from the main menu through the world list on page 34, the stage carousel on
 * page 35 and opponent page 30 into battle, then checks the battle's stage, mode and retry flag.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: world list, stage carousel, opponent page and start. */
public class StageChoiceTest {
   @Test
   public void chooseStageAndOpponent() throws Exception {
      Phone.bootToMainMenu();
      // Four stars on stage index 1, shown as Sand Trap 4/5 below, opens the third stage.
      BattleScene.stageStars[1] = 4;
      Phone.choose("Career");
      Phone.await(39);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(34);
      assertArrayEquals(new String[]{"Gravel Pit 3/8", "Dockyard 0/5", "Canyon 0/5"}, Phone.rows());
      Phone.pressAction(Canvas.DOWN);
      // Down leaves focus on row 0, so Fire opens Gravel Pit.
      assertEquals(0, Phone.menu().focusIndex);
      Phone.pressAction(Canvas.FIRE);
      Phone.await(35);
      // In the carousel the title counts the shown stage, 1/8 for the first.
      assertEquals("Gravel Pit 1/8", Phone.title());
      assertArrayEquals(new String[]{"Pit Edge", "0/5"}, Phone.rows());
      Phone.pressAction(Canvas.RIGHT);
      Phone.pressAction(Canvas.RIGHT);
      assertEquals("Gravel Pit 3/8", Phone.title());
      // the fourth stage is locked
      Phone.pressAction(Canvas.RIGHT);
      assertEquals("Gravel Pit 3/8", Phone.title());
      Phone.pressAction(Canvas.LEFT);
      assertArrayEquals(new String[]{"Sand Trap", "4/5"}, Phone.rows());
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(30);
      assertEquals("Rusty", Phone.rows()[1]);
      // no other opponent is open yet
      Phone.pressAction(Canvas.RIGHT);
      assertEquals(0, GameData.selectedOption);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await("the battle", Phone.IN_BATTLE, 15000);
      // The battle takes Sand Trap's index and its gameMode from cellColorIndex at that index.
      assertEquals(1, BattleScene.levelIndex);
      assertEquals(GameData.cellColorIndex[1], BattleScene.gameMode);
      assertTrue(GameData.retryFlag);
   }
}
