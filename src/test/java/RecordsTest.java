import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: the records page 27 with total stars and rank, and page 28 per world. */
public class RecordsTest {
   @Test
   public void recordsShowStarsRankAndStages() throws Exception {
      Phone.bootToMainMenu();
      synchronized (Phone.canvas) {
         // 13 stars in all, a gold medal on the first stage of the second world, its second open
         BattleScene.stageStars[0] = 5;
         BattleScene.stageStars[8] = 5;
         BattleScene.stageStars[13] = 3;
         BattleScene.bestScores[8] = 9000;
         BattleScene.bestRanks[8] = 3;
         GameData.cleared[1][0] = true;
         GameData.cleared[1][1] = true;
      }

      Phone.choose("Records");
      Phone.await(27);
      assertEquals("13", Phone.rows()[0]);
      assertEquals("Rank: Driver", Phone.rows()[1]);
      Phone.pressAction(Canvas.DOWN);
      Phone.choose("Dockyard");
      Phone.await(28);
      assertEquals("Pier", Phone.rows()[0]);
      java.util.Vector items = (java.util.Vector)Phone.get(Phone.menu(), "items");
      assertEquals(BattleScene.medalSprites[3], ((Label)items.elementAt(0)).icon);
      assertEquals(-1, ((Label)items.elementAt(1)).icon);
      assertEquals(239, ((Label)items.elementAt(2)).icon);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await(27);
   }
}
