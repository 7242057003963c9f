/*
 * The MIDlet that starts the game: it hands itself to the engine, creates the engine canvas and
 * the one GameData object the engine drives, shows the canvas, and passes the lifecycle on.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
   private Renderer canvas;

   protected void startApp() {
      if (this.canvas == null) {
         Renderer.midlet = this;
         this.canvas = new Renderer();
         Renderer.hud = new GameData();
         Display.getDisplay(this).setCurrent(this.canvas);
         synchronized (this.canvas) {
            Renderer.hud.handleAction(1);
         }

         this.canvas.start();
      } else {
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   protected void pauseApp() {
      synchronized (this.canvas) {
         Renderer.hud.handleAction(3);
      }
   }

   protected void destroyApp(boolean unconditional) {
      synchronized (this.canvas) {
         Renderer.hud.onDestroy();
      }
   }
}
