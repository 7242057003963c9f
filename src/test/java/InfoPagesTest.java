/*
 * Walks from the sound question through the main menu into Help, About, More games and the exit
 * question, leaving each with the right soft key.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 4: Help, About with the MIDlet version, More games (MoreGames_Impl static) and the exit question. */
public class InfoPagesTest {
   @Test
   public void infoPagesAndExitQuestion() throws Exception {
      Phone.boot("en", "MoreGames_Impl: static\n");
      Phone.await(16);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await(45);
      Phone.press(Phone.LEFT_SOFT);
      Phone.await(17);
      Phone.choose("Help");
      Phone.await(22);
      assertTrue(Arrays.asList(Phone.rows()).contains(Phone.text(49)));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await(17);
      Phone.choose("About");
      Phone.await(21);
      // Phone.boot writes MIDlet-Version 1.0.0 into the JAD, and this row shows it.
      assertEquals("Version 1.0.0", Phone.rows()[0]);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await(17);
      Phone.choose("More games");
      Phone.await(41);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await(17);
      Phone.choose("Exit");
      Phone.await(23);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.await(17);
   }
}
