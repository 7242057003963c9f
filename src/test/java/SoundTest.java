/*
 * Drives the phone from the sound question on page 16, where the left soft key turns sound on,
 * then flips the Settings sound row twice, checking both its label and Renderer's state after each
 * flip.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the sound question on page 16 and the sound row in Settings. */
public class SoundTest {
   @Test
   public void questionAndToggleSetSound() throws Exception {
      Phone.boot("en", "");
      Phone.await(16);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(45);
      assertTrue(Renderer.isSoundOn());
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(17);
      Phone.choose("Settings");
      Phone.await(19);
      assertEquals("Sound: on", Phone.rows()[1]);
      Phone.choose("Sound: on");
      assertFalse(Renderer.isSoundOn());
      assertEquals("Sound: off", Phone.rows()[1]);
      // Turning sound off also leaves Renderer's music field null.
      assertNull(Phone.get(Renderer.class, "music"));
      Phone.choose("Sound: off");
      assertTrue(Renderer.isSoundOn());
      assertEquals("Sound: on", Phone.rows()[1]);
   }
}
