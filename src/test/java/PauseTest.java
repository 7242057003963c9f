import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: the left soft key or an interruption pauses a battle into the main menu, Continue resumes it, Career asks first. */
public class PauseTest {
   @Test
   public void pauseResumeAndLeave() throws Exception {
      Phone.bootToMainMenu();
      Phone.choose("Quick play");
      Phone.await("the battle", Phone.IN_BATTLE, 15000);
      int stage = BattleScene.levelIndex;
      for (int i = 0; i < 5 && !(Boolean)Phone.get(BattleScene.class, "active"); ++i) {
         Phone.pressAction(Canvas.FIRE);
      }

      Thread.sleep(500);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(17);
      assertEquals("Resume game", Phone.rows()[0]);
      int tick = BattleScene.tick;
      assertTrue(tick > 0);
      Phone.choose("Resume game");
      Phone.await("the battle again", Phone.IN_BATTLE, 15000);
      // the same battle goes on: its clock was not reset
      assertEquals(stage, BattleScene.levelIndex);
      assertTrue(BattleScene.tick >= tick);

      // an interruption pauses too (MicroEmulator pauses the MIDlet while its window is minimised)
      org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(Renderer.midlet);
      access.pauseApp();
      access.startApp();
      Phone.await(17);
      assertEquals("Resume game", Phone.rows()[0]);
      Phone.choose("Career");
      Phone.await(47);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(39);
      assertFalse(Renderer.hud.gameStarted);
   }
}
