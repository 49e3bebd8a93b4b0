package ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text by id: the font, the text table and drawing of text as short[] chars.
 */
public final class Icons {
  private static final short[] EMPTY = new short[0];

  private static Font font;
  /**
   * Used until loadFont reads a file: index 2 is the plain colour, 3 yellow.
   */
  private static int[] colours = {0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFF00};
  /** Text table indexed by id; null until the first look-up. */
  private static short[][] texts;

  private Icons() {
  }

  /** Reads face, style, size, colour count and the colours (0xRRGGBB). */
  public static void loadFont(String name) {
    try {
      DataInputStream in = new DataInputStream(Icons.class.getResourceAsStream(name));
      int face = in.readByte(), style = in.readByte(), size = in.readByte();
      // Read unsigned, so the count is 0 to 255.
      int count = in.readByte() & 0xFF;
      int[] c = new int[count];
      for(int i = 0;i < count;i++) c[i] = in.readInt();
      in.close();
      font = Font.getFont(face, style, size);
      // Font and colours are set only after the whole file reads; on failure the colours stay and
      // the default font is used.
      colours = c;
    } catch(Exception e) {
      font = Font.getDefaultFont();
    }
  }

  /** Parses /text.txt ("id=text" per line, UTF-8) into the table. */
  private static void loadTable() {
    Vector ids = new Vector(), values = new Vector();
    int max = -1;
    try {
      InputStream in = Icons.class.getResourceAsStream("/text.txt");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[512];
      // The whole file is read first, so a UTF-8 sequence is never split at a buffer edge.
      for(int n;(n = in.read(buf)) > 0;) out.write(buf, 0, n);
      in.close();
      String s = new String(out.toByteArray(), "UTF-8");
      int len = s.length(), start = 0;
      while(start < len) {
        int end = s.indexOf('\n', start);
        if(end < 0) end = len;
        // The first '=' from the line start splits it; if the first '=' lies on a later line the
        // line is skipped, and later '=' stay in the text.
        int eq = s.indexOf('=', start);
        if(eq > start && eq < end) {
          // Id digits before '='; a line without a number is skipped.
          int id = 0;
          boolean ok = true;
          // Spaces and a byte-order mark among the digits are ignored; any other char drops the
          // line.
          for(int i = start;i < eq;i++) {
            char ch = s.charAt(i);
            if(ch >= '0' && ch <= '9') id = id * 10 + (ch - '0');
            else if(ch != ' ' && ch != '\uFEFF') ok = false;
          }
          if(ok) {
            StringBuffer sb = new StringBuffer();
            for(int i = eq + 1;i < end;i++) {
              char ch = s.charAt(i);
              // CR is dropped, so CRLF files give the same texts as LF files.
              if(ch != '\r') sb.append(ch);
            }
            ids.addElement(new Integer(id));
            values.addElement(sb.toString());
            if(id > max) max = id;
          }
        }
        start = end + 1;
      }
    } catch(Exception e) {
      // A missing table leaves every text empty.
    }
    // With nothing read max stays -1 and the table is empty, so every id gives EMPTY.
    texts = new short[max + 1][];
    for(int i = 0;i < ids.size();i++) {
      String v = (String) values.elementAt(i);
      short[] t = new short[v.length()];
      for(int j = 0;j < t.length;j++) t[j] = (short) v.charAt(j);
      // A repeated id keeps its last text.
      texts[((Integer) ids.elementAt(i)).intValue()] = t;
    }
  }

  /** The text of id as short[]; empty for an unknown id. */
  public static short[] getItemList(int id) {
    // Loaded once; after that texts is never null, even when the file is missing.
    if(texts == null) loadTable();
    if(id < 0 || id >= texts.length || texts[id] == null) return EMPTY;
    return texts[id];
  }

  public static void drawIcon(Graphics g, int id, int x, int y, int anchor) {
    drawValue(g, id, x, y, anchor, 2);
  }

  /** Draws the text of id in colour index colour. */
  public static void drawValue(Graphics g, int id, int x, int y, int anchor, int colour) {
    short[] t = getItemList(id);
    draw(g, t, 0, t.length, x, y, anchor, colour);
  }

  /** Draws chars from..to (exclusive) of text in the plain colour. */
  public static void drawItemRow(Graphics g, short[] text, int x, int y, int from, int to, int anchor) {
    draw(g, text, from, to, x, y, anchor, 2);
  }

  private static void draw(Graphics g, short[] text, int from, int to, int x, int y, int anchor, int colour) {
    // The range is cut to the text; an empty range draws nothing.
    if(to > text.length) to = text.length;
    if(from < 0) from = 0;
    if(to <= from) return;
    Font f = font();
    g.setFont(f);
    // A colour index outside the table draws white.
    g.setColor(colour >= 0 && colour < colours.length ? colours[colour] : 0xFFFFFF);
    // VCENTER is not accepted by drawChars: shift by half the height and draw from the top.
    if((anchor & Graphics.VCENTER) != 0) {
      y -= f.getHeight() >> 1;
      anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
    }
    // drawChars needs a vertical and a horizontal anchor; the missing one becomes TOP or LEFT.
    if((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) anchor |= Graphics.TOP;
    if((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) anchor |= Graphics.LEFT;
    g.drawChars(chars(text, from, to), 0, to - from, x, y, anchor);
  }

  /** Pixel width of the whole text of id. */
  public static int textWidth(int id) {
    short[] t = getItemList(id);
    return textWidth(t, 0, t.length);
  }

  /** Pixel width of chars from..to (exclusive). */
  public static int textWidth(short[] text, int from, int to) {
    if(to > text.length) to = text.length;
    if(from < 0) from = 0;
    if(to <= from) return 0;
    return font().charsWidth(chars(text, from, to), 0, to - from);
  }

  /**
   * Cuts text into rows no wider than w, char by char; each row holds at least one char.
   * Result: {rowCount, from0, to0, from1, to1, ...}, to exclusive.
   */
  public static short[] wrapLines(short[] text, int w) {
    Font f = font();
    // At most one row per char: two entries each plus the count.
    short[] rows = new short[text.length * 2 + 1];
    int count = 0, from = 0, width = 0;
    for(int i = 0;i < text.length;i++) {
      int cw = f.charWidth((char) text[i]);
      // i > from keeps at least one char per row, even a char wider than w.
      if(i > from && width + cw > w) {
        // With five 4 px chars and w 10 the result is {3, 0,2, 2,4, 4,5}.
        rows[++count * 2 - 1] = (short) from;
        rows[count * 2] = (short) i;
        from = i;
        width = 0;
      }
      width += cw;
    }
    // Empty text gives {0}.
    if(from < text.length) {
      rows[++count * 2 - 1] = (short) from;
      rows[count * 2] = (short) text.length;
    }
    rows[0] = (short) count;
    short[] result = new short[count * 2 + 1];
    System.arraycopy(rows, 0, result, 0, result.length);
    return result;
  }

  private static Font font() {
    if(font == null) font = Font.getDefaultFont();
    return font;
  }

  /**
   * drawChars and charsWidth take char[], so the range is copied over.
   */
  private static char[] chars(short[] text, int from, int to) {
    char[] c = new char[to - from];
    for(int i = from;i < to;i++) c[i - from] = (char) text[i];
    return c;
  }
}
