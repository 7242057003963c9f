/*
 * One row of a GameView: a text, wrapped to the row width at layout, an optional icon sprite drawn
 * left of it, and the command id the row runs when activated (-1 for none; only rows with a
 * command can take the focus). Attributes it does not set itself are copied from its view when it
 * is added: 0 alignment (bit 1 centres), 9 font id, 13 gap between icon and text, 15 text colour.
 */
public final class Label {
   /** The view the label belongs to; addItem sets it. */
   public GameView owner;
   /** A value the front end keeps with the row (the locale code on the language pages). */
   public String value;
   String text;
   int icon;
   int cmd;
   int[] attrs = new int[16];
   /** Bit i is set once attribute i was set on the label itself, so the view does not overwrite it. */
   int setMask;
   /** Wrapped lines as triples of start, end and pixel width, filled by GameView.layout. */
   int[] lines = new int[12];
   int lineCount;
   /** Widest line, row top relative to the first row, and row height, in pixels. */
   int textWidth;
   int y;
   int height;

   public Label(String text, int icon, GameView owner, int cmd) {
      this.text = text;
      this.icon = icon;
      this.owner = owner;
      this.cmd = cmd;
   }

   public Label() {
      this(null, -1, null, -1);
   }

   public void setAttr(int idx, int v) {
      attrs[idx] = v;
      setMask |= 1 << idx;
   }

   /**
    * Replaces the text; the next layout wraps it with the label's current font. The second
    * argument (the row index or -1 in the callers) does not change the row.
    */
   public void setText(String text, int n) {
      this.text = text;
   }
}
