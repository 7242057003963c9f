/*
 * The menu widget: a title (text or sprite), a vertical list of Labels and two soft-key options
 * (slot 0 left, slot 1 right). It lays the rows out with wrapped text, moves the focus over the
 * rows that carry a command, scrolls to keep the focused row visible, and runs commands through
 * the front end Renderer.hud. Each paint asks the front end first through handleRender: reason 1
 * for the whole view, 2 for the background clear, 4 for the row panel, 9 for the focus highlight
 * and 8 for each row; a false answer skips the widget's own drawing of that part.
 *
 * Attributes (setAttr) are the defaults a Label takes when added: 0 alignment (bit 1 centres),
 * 9 font id, 13 gap after an icon, 15 text colour. Properties (setProp) shape the view itself:
 * 0 bit 2 centres the rows vertically in a fixed panel, 2 title section height (-1 = from the
 * title), 3 view top, 4 panel height (-1 = the rows' height), 10 width (-1 = screen width),
 * 12 title font, 14 and 15 left and right margins, 16 gap between title section and rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameView {
   /** Cleared by the front end on every rebuild; the widget does not read them. */
   public Label currentMenuOwner;
   public Label title;
   /** The page id the front end built into the view. */
   public int menuId;
   /** Index of the focused row in the full row list, or -1 when no row has a command. */
   public int focusIndex;
   private Vector items = new Vector();
   private int[] attrs = new int[16];
   private int[] props = new int[17];
   private String titleText;
   private int titleSprite;
   private String[] optText = new String[2];
   private int[] optKind = new int[2];
   private int[] optCmd = new int[2];
   /** Option flag; a set flag on slot 0 lets fire run the option when no row has the focus. */
   private boolean[] optFlag = new boolean[2];
   private int titleHeight;
   private int contentHeight;
   /** Scroll of the rows in pixels as drawn, and the value update() moves it towards. */
   private int scroll;
   private int scrollTarget;

   public GameView() {
      this.reset();
   }

   /** Drops rows, title, options, focus and scroll, and restores the default attributes and properties. */
   public void reset() {
      items.removeAllElements();
      focusIndex = -1;
      scroll = scrollTarget = 0;
      titleText = null;
      titleSprite = -1;
      setFlag(0);
      setFlag(1);
      for (int i = 0; i < 17; ++i) {
         props[i] = 0;
         if (i < 16) {
            attrs[i] = 0;
         }
      }

      attrs[0] = 1;
      attrs[9] = 62;
      attrs[13] = 2;
      attrs[15] = 0xFFFFFF;
      props[2] = props[4] = props[10] = -1;
      props[12] = 63;
      props[14] = props[15] = 4;
   }

   /** Empties option slot 0 or 1. */
   public void setFlag(int slot) {
      optText[slot] = null;
      optKind[slot] = 0;
      optCmd[slot] = -1;
      optFlag[slot] = false;
   }

   public void setAttr(int idx, int v) {
      attrs[idx] = v;
   }

   public void setProp(int idx, int v) {
      props[idx] = v;
   }

   /** Property idx; for 2 while unset, the height of the title section found by the last layout. */
   public int getSectionHeight(int idx) {
      return idx == 2 && props[2] < 0 ? titleHeight : props[idx];
   }

   /** Title text (null for none) and title sprite (-1 for none); n, always 1, is not used. */
   public void addText(String text, int sprite, int n) {
      titleText = text;
      titleSprite = sprite;
   }

   /** Sets soft-key slot to text drawn as kind, running cmd (-2 = the focused row's command). */
   public void addOption(int slot, String text, int kind, int cmd, boolean flag) {
      addOption(slot, text, kind);
      optCmd[slot] = cmd;
      optFlag[slot] = flag;
   }

   /** Replaces only the text and kind of a soft-key slot. */
   public void addOption(int slot, String text, int kind) {
      optText[slot] = text;
      optKind[slot] = kind;
   }

   /** Adds a row, gives it the attributes it did not set itself, and focuses the first row with a command. */
   public void addItem(Label label) {
      label.owner = this;
      for (int i = 0; i < 16; ++i) {
         if ((label.setMask & 1 << i) == 0) {
            label.attrs[i] = attrs[i];
         }
      }

      items.addElement(label);
      if (focusIndex < 0 && label.cmd != -1) {
         setSelected(items.size() - 1);
      }
   }

   /** Moves the focus to row index and tells the front end through updateItemLabel. */
   public void setSelected(int index) {
      if (index == focusIndex || index < 0 || index >= items.size()) {
         return;
      }

      Label old = getFocusedLabel();
      focusIndex = index;
      if (old != null) {
         Renderer.hud.updateItemLabel(this, old, false);
      }

      Renderer.hud.updateItemLabel(this, getFocusedLabel(), true);
   }

   public Label getFocusedLabel() {
      return focusIndex < 0 || focusIndex >= items.size() ? null : (Label)items.elementAt(focusIndex);
   }

   /** The panel holding the rows: left edge, top, width and height (prop 4, or all rows). */
   public int getX() {
      return 0;
   }

   public int getY() {
      return props[3] + getSectionHeight(2) + props[16];
   }

   public int getWidth() {
      return props[10] < 0 ? Renderer.screenWidth : props[10];
   }

   public int getHeight() {
      return props[4] < 0 ? contentHeight : props[4];
   }

   /** Height of the part of the panel that is on screen above the soft keys. */
   private int visibleHeight() {
      return Math.min(getHeight(), Renderer.getAreaHeight() - getY());
   }

   /**
    * Measures the title, wraps every row to the width between the margins and stacks the rows,
    * then sets the scroll target so the focused row is visible. Safe to run every tick.
    */
   public void layout() {
      titleHeight = titleSprite >= 0 ? Renderer.getSpriteSize(titleSprite, 1) + 4
         : (titleText != null ? Renderer.getFontHeight(props[12]) + 4 : 0);
      int width = getWidth() - props[14] - props[15];
      contentHeight = 0;
      for (int i = 0; i < items.size(); ++i) {
         Label l = (Label)items.elementAt(i);
         int iconW = l.icon >= 0 ? Renderer.getSpriteSize(l.icon, 0) + l.attrs[13] : 0;
         wrap(l, width - iconW);
         int h = l.lineCount * Renderer.getFontHeight(l.attrs[9]);
         if (l.icon >= 0) {
            h = Math.max(h, Renderer.getSpriteSize(l.icon, 1));
         }

         l.y = contentHeight;
         l.height = h > 0 ? h + 4 : 0;
         contentHeight += l.height;
      }

      int visible = visibleHeight();
      Label f = getFocusedLabel();
      if (f != null) {
         if (f.y + f.height > scrollTarget + visible) {
            scrollTarget = f.y + f.height - visible;
         }

         if (f.y < scrollTarget) {
            scrollTarget = f.y;
         }
      }

      scrollTarget = Math.max(0, Math.min(scrollTarget, contentHeight - visible));
   }

   /**
    * Breaks the label's text into lines no wider than maxW, at spaces where possible and always at
    * '\n', and records them as start, end and width triples.
    */
   private static void wrap(Label l, int maxW) {
      String s = l.text;
      int font = l.attrs[9];
      int len = s == null ? 0 : s.length();
      l.lineCount = 0;
      l.textWidth = 0;
      int pos = 0;
      while (pos < len) {
         int end = pos;
         int space = -1;
         for (int w = 0; end < len && s.charAt(end) != '\n'; ++end) {
            w += Renderer.measureString(font, s, end, 1);
            if (w > maxW && end > pos) {
               break;
            }

            if (s.charAt(end) == ' ') {
               space = end;
            }
         }

         if (end < len && s.charAt(end) != ' ' && s.charAt(end) != '\n' && space > pos) {
            end = space;
         }

         if (l.lineCount * 3 + 3 > l.lines.length) {
            int[] grown = new int[l.lines.length * 2];
            System.arraycopy(l.lines, 0, grown, 0, l.lines.length);
            l.lines = grown;
         }

         int w = Renderer.measureString(font, s, pos, end - pos);
         l.lines[l.lineCount * 3] = pos;
         l.lines[l.lineCount * 3 + 1] = end;
         l.lines[l.lineCount * 3 + 2] = w;
         ++l.lineCount;
         l.textWidth = Math.max(l.textWidth, w);
         pos = end < len && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
      }
   }

   /** Per tick, no painting: moves the drawn scroll half way to its target. */
   public void update() {
      scroll += scrollTarget - scroll + (scrollTarget > scroll ? 1 : 0) >> 1;
   }

   /** Paints the view into Renderer.getGraphics(), laying it out first, and restores the clip. */
   public void onTick() {
      layout();
      GameData hud = Renderer.hud;
      Graphics g = Renderer.getGraphics();
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int sw = Renderer.screenWidth;
      int sh = Renderer.screenHeight;
      int x = getX() + props[14];
      int w = getWidth() - props[14] - props[15];
      hud.handleRender(this, null, 1, x, props[3], w, Renderer.getAreaHeight() - props[3]);
      if (hud.handleRender(this, null, 2, 0, 0, sw, sh)) {
         g.setClip(0, 0, sw, sh);
         g.setColor(0);
         g.fillRect(0, 0, sw, sh);
      }

      hud.handleRender(this, null, 4, getX(), getY(), getWidth(), getHeight());
      g.setClip(0, 0, sw, sh);
      if (titleSprite >= 0) {
         Renderer.drawSprite(getX() + (getWidth() >> 1), props[3] + 2, 17, titleSprite);
      }

      if (titleText != null) {
         Renderer.setFont(props[12], 3);
         Renderer.setStyle(0, attrs[15]);
         Renderer.drawText(titleText, 0, titleText.length(), getX() + (getWidth() >> 1), props[3] + 2, 17);
      }

      int top = getY();
      int visible = visibleHeight();
      // Rows centred in a fixed panel when prop 0 asks for it and they fit, else scrolled.
      int rowsY = (props[0] & 2) != 0 && contentHeight < visible ? top + (visible - contentHeight >> 1) : top - scroll;
      Label f = getFocusedLabel();
      g.setClip(getX(), top, getWidth(), visible);
      if (f != null && hud.handleRender(this, f, 9, getX(), rowsY + f.y, getWidth(), f.height)) {
         g.setClip(getX(), top, getWidth(), visible);
         g.setColor(0x3060A0);
         g.fillRect(getX(), rowsY + f.y, getWidth(), f.height);
      }

      for (int i = 0; i < items.size(); ++i) {
         Label l = (Label)items.elementAt(i);
         int ry = rowsY + l.y;
         if (l.height == 0 || ry + l.height <= top || ry >= top + visible) {
            continue;
         }

         boolean centred = (l.attrs[0] & 1) != 0;
         int iconW = l.icon >= 0 ? Renderer.getSpriteSize(l.icon, 0) + l.attrs[13] : 0;
         int tx = (centred ? x + (w - iconW - l.textWidth >> 1) : x) + iconW;
         g.setClip(getX(), top, getWidth(), visible);
         if (hud.handleRender(this, l, 8, tx, ry, l.textWidth, l.height)) {
            g.setClip(getX(), top, getWidth(), visible);
            if (l.icon >= 0) {
               Renderer.drawSprite(tx - iconW, ry + (l.height >> 1), 6, l.icon);
            }

            int fh = Renderer.getFontHeight(l.attrs[9]);
            int ty = ry + (l.height - l.lineCount * fh >> 1);
            Renderer.setFont(l.attrs[9], 3);
            Renderer.setStyle(0, l.attrs[15]);
            for (int k = 0; k < l.lineCount; ++k) {
               int start = l.lines[k * 3];
               int end = l.lines[k * 3 + 1];
               if (end > start) {
                  Renderer.drawText(l.text, start, end - start, centred ? tx + (l.textWidth - l.lines[k * 3 + 2] >> 1) : tx, ty + k * fh, 20);
               }
            }
         }
      }

      g.setClip(0, 0, sw, sh);
      for (int s = 0; s < 2; ++s) {
         if (optText[s] != null) {
            hud.drawLabel(s, optText[s], optKind[s], s == 0 ? 2 : sw - 2, sh - 1, s == 0 ? 36 : 40);
         }
      }

      g.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Game key codes: 1/12 up and 2/18 down move the focus to the next row with a command, or
    * scroll a line when there is none; 7/15 fire runs the focused row (or option 0 when no row has
    * the focus and its flag is set); 5 and 6 run option 0 and 1.
    */
   public void onKey(int key) {
      Label f = getFocusedLabel();
      if (key == 1 || key == 12 || key == 2 || key == 18) {
         int step = key == 1 || key == 12 ? -1 : 1;
         for (int i = focusIndex + step; focusIndex >= 0 && i >= 0 && i < items.size(); i += step) {
            if (((Label)items.elementAt(i)).cmd != -1) {
               setSelected(i);
               return;
            }
         }

         scrollTarget += step * Renderer.getFontHeight(attrs[9]);
      } else if (key == 7 || key == 15) {
         if (f != null) {
            run(f.cmd, f);
         } else if (optFlag[0]) {
            runOption(0);
         }
      } else if (key == 5 || key == 6) {
         runOption(key - 5);
      }
   }

   /** Runs option slot's command; -2 runs the focused row's command. */
   private void runOption(int slot) {
      Label f = getFocusedLabel();
      run(optCmd[slot] == -2 ? (f == null ? -1 : f.cmd) : optCmd[slot], f);
   }

   /** Passes cmd to the front end with focusIndex on the row; -1 does nothing. */
   private void run(int cmd, Label label) {
      if (cmd != -1) {
         Renderer.hud.handleCommand(cmd, this, label);
      }
   }
}
