import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: a first start goes from the language step through sound question, splash and notice to the main menu. */
public class StartupTest {
   @Test
   public void firstStartReachesMainMenu() throws Exception {
      // the device locale de-AT picks German without the language page
      Phone.boot("de-AT", "");
      Phone.await(16);
      assertEquals(1, Renderer.getLanguage());
      assertEquals("Ja", Phone.option(0));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await("the splash", new Phone.Check() {
         public boolean ok() throws Exception {
            return Phone.screenState() == 2;
         }
      }, 5000);
      Phone.await(45);
      long shown = System.currentTimeMillis();
      Phone.await(17);
      long waited = System.currentTimeMillis() - shown;
      assertTrue("notice left after " + waited + " ms", waited > 5000 && waited < 8000);
      assertEquals(Phone.text(18), Phone.rows()[0]);
      assertEquals("Schnellstart", Phone.rows()[0]);
      assertFalse(Renderer.isSoundOn());
      // without MoreGames_Impl there is no More games row
      assertFalse(java.util.Arrays.asList(Phone.rows()).contains(Phone.text(137)));
   }
}
