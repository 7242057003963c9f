/*
 * Boots with a German device locale and the Force-Locale menu setting. It picks English on the
 * first-run language page, then German from Settings, and checks that each choice is stored as one
 * byte in record L and reloads the menu texts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: the language pages 14 (first run, Force-Locale menu) and 15 (Settings). */
public class LanguageTest {
   @Test
   public void choosingLanguageStoresRecordAndReloadsTexts() throws Exception {
      // the device says German, so page 14 opens preselecting Deutsch
      Phone.boot("de-DE", "Force-Locale: menu\n");
      Phone.await(14);
      assertArrayEquals(new String[]{"English", "Deutsch"}, Phone.rows());
      // The language is already German before any choice, so the option label comes out in German.
      assertEquals(1, Renderer.getLanguage());
      assertEquals("Wählen", Phone.option(0));
      // Moving the focus previews that language in the title without storing it.
      Phone.pressAction(Canvas.DOWN);
      assertEquals("Sprache", Phone.title());
      Phone.pressAction(Canvas.UP);
      assertEquals("Language", Phone.title());
      Phone.pressAction(Canvas.FIRE);
      Phone.await(16);
      // English is stored as 0, and German as 1 further down.
      assertArrayEquals(new byte[]{0}, Renderer.loadRecord("L"));
      assertEquals("Enable sound?", Phone.rows()[0]);

      Phone.press(Phone.RIGHT_SOFT);
      Phone.await(45);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(17);
      Phone.choose("Settings");
      Phone.await(19);
      Phone.choose("Language");
      Phone.await(15);
      assertEquals(0, Phone.menu().focusIndex);
      Phone.pressAction(Canvas.DOWN);
      assertEquals("Sprache", Phone.title());
      assertEquals("Zurück", Phone.option(1));
      Phone.pressAction(Canvas.FIRE);
      Phone.await(19);
      assertArrayEquals(new byte[]{1}, Renderer.loadRecord("L"));
      assertEquals("Optionen", Phone.title());
      assertEquals("Zurücksetzen", Phone.rows()[0]);
   }
}
