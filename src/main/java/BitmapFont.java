/*
 * Renders text from a glyph atlas image. The constructor reads glyph rectangles, a sorted
 * character map and the trailing image bytes from one stream. drawText then finds each character's
 * glyphs by binary search and places them along a pen position. For text in a box, wrapLines turns
 * the text into {first index, last index, width} rows, which drawLines positions and drawLine
 * draws. setClip turns on culling of glyphs that are not wholly inside a rectangle.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  /**
   * One row per glyph piece: source x, y, width and height in fontImage, then signed x and y
   * offsets that drawGlyph subtracts from the pen position.
   */
  public short glyphMetrics[][];
  /**
   * Must be in ascending order, since searchGlyph does a binary search over it.
   */
  public char glyphChars[];
  /**
   * Parallel to glyphChars: the glyphMetrics rows drawn for each character, read back unsigned
   * with & 0xff.
   */
  public byte glyphIndices[][];

  public Image fontImage;

  public int height;
  public int spacing;
  public int baseline;
  public int spaceWidth;

  public int metricCount;
  public int charCount;

  public boolean clipped;
  public int clipX;
  public int clipY;
  public int clipW;
  public int clipH;

  private static final int STATE_ENDLINE = 78;
  private static final int STATE_ENDWORD = 83;
  private static final int STATE_READCHARACTER = 67;
  private static final int STATE_WHITESPACE = 48;

  public BitmapFont() 
  {}

  /**
   * Read order: one ignored byte, the metrics, the four layout values, the character map, then all
   * remaining bytes as the image. size is only the chunk length for that last copy. On an
   * exception the trace is printed, the stream is closed, and the fields read so far stay set.
   */
  public BitmapFont(DataInputStream in, int size)
  {
    try 
    {
      /* read the texel boxes */
      in.readByte();
      metricCount = in.readUnsignedByte();
      glyphMetrics = new short[metricCount][6];
      for(int i = 0; i < metricCount; i++) 
      {
        glyphMetrics[i][0] = (short)in.readUnsignedByte();
        glyphMetrics[i][1] = (short)in.readUnsignedByte();
        glyphMetrics[i][2] = (short)in.readUnsignedByte();
        glyphMetrics[i][3] = (short)in.readUnsignedByte();
        glyphMetrics[i][4] = (short)in.readByte();
        glyphMetrics[i][5] = (short)in.readByte();
      }

      /* the bounds of a character starting from the next vertical location */
      height = in.readUnsignedByte();

      /* the horiontal spacing between adjacent characters */
      spacing = in.readByte();

      /* the vertical spacing between two adjacent lines */
      baseline = in.readUnsignedByte();

      spaceWidth = in.readUnsignedByte();

      /* read the character maps */
      charCount = in.readUnsignedByte();
      glyphChars = new char[charCount];
      glyphIndices = new byte[charCount][];
      for(int i = 0; i < charCount; i++)
      {
        glyphChars[i] = in.readChar();

        int numIndices = in.readUnsignedByte();
        glyphIndices[i] = new byte[numIndices];
        for(int j = 0; j < numIndices; j++)
        {
          glyphIndices[i][j] = (byte)in.readUnsignedByte();
        }
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte buffer[] = new byte[size];
      for(int read; (read = in.read(buffer)) > 0;)
      {
        baos.write(buffer, 0, read);
      }
      buffer = baos.toByteArray();
      fontImage = Image.createImage(buffer, 0, buffer.length);
      baos.close();
      in.close();
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
      try
      {
        in.close();
      }
      catch (Exception closeEx)
      {}
    }
  }

  public final void setClip(boolean enable, int x, int y, int w, int h)
  {
    clipped = enable;
    clipX = x;
    clipY = y;
    clipW = w;
    clipH = h;
  }

  /**
   * x tracks the pen advance. A space records the end and width of the word before it, and a
   * newline or the last character ends the line. A row is emitted once x reaches width or the line
   * ends, and widths leave out the trailing spacing. Example with char width 5, spacing 1 and
   * spaceWidth 4 on "ab cd": x reaches 29 at 'd', the last char, so the row is {0, 4, 28} and x
   * falls back to 0.
   */
  private short[][] wrapLines(String text, int width)
  {
    char chars[] = text.toCharArray();
    Vector vector = new Vector();
    int start = 0;
    int finish = 0;
    int wordWidth = 0;
    int startWord = 1;
    int lastStart = 0;
    int x = 0;
    int lastState = STATE_WHITESPACE;
    for(int pos = 0; pos < chars.length; pos++)
    {
      switch(chars[pos])
      {
        case 32: /* ' ' */
          if(lastState == STATE_READCHARACTER)
          {
            finish = pos - 1;
            wordWidth = x - spacing;
          }
          x += spaceWidth + spacing;
          lastState = STATE_ENDWORD;
          break;

        case 10: /* '\n' */
          finish = pos - 1;
          wordWidth = x - spacing;
          lastState = STATE_ENDLINE;
          break;

        default:
          if(startWord != 0)
          {
            start = pos;
            startWord = 0;
          }
          if(lastState == STATE_ENDWORD)
          {
            lastStart = pos;
          }
          else if(lastState == STATE_ENDLINE)
          {
            lastStart = pos;
          }
          x += charWidth(chars[pos]) + spacing;
          lastState = STATE_READCHARACTER;
          break;
      }
      if(pos == chars.length - 1)
      {
        finish = pos;
        wordWidth = x - spacing;
        lastState = STATE_ENDLINE;
      }
      if(x >= width || lastState == STATE_ENDLINE)
      {
        short txt[] = new short[3];
        // A row stays all zeros when no word has started; drawLines skips rows whose width is 0.
        if(startWord == 0)
        {
          txt[0] = (short)start;
          txt[1] = (short)finish;
          txt[2] = (short)wordWidth;
        }
        vector.addElement(txt);
        if(lastStart <= finish)
        {
          startWord = 1;
        }
        else
        {
          start = lastStart;
          x -= (lastStart - finish) * spaceWidth - 2;
        }
        x -= wordWidth + spacing;
      }
    }
    short lines[][] = new short[vector.size()][];
    Enumeration e = vector.elements();
    for(int i = 0; i < lines.length; i++)
    {
      lines[i] = (short[])e.nextElement();
    }
    return lines;
  }

  /**
   * Width of the first glyph piece. A space missing from the map counts as spaceWidth, and any
   * other unknown character prints a message and counts as 0.
   */
  private int charWidth(char c)
  {
    int width = 0;
    short metrics[] = findMetrics(c, 0);
    if(metrics == null)
    {
      if(c == 32)
      {
        width += spaceWidth;
      }
      else
      {
        System.out.println("Character " + c + " not found");
      }
      return width;
    }
    else
    {
      return metrics[2];
    }
  }

  private short[] findMetrics(char c, int iteration)
  {
    int index = searchGlyph(c, 0, glyphChars.length - 1);
    if(index == -1)
    {
      return null;
    }
    else
    {
      return glyphMetrics[glyphIndices[index][iteration] & 0xff];
    }
  }

  /**
   * Searches glyphChars[a..b] inclusive, returning -1 once the range is empty. Example: map {A, B,
   * C}, search C: mid 1 holds B, C is greater, so it recurses on 2..2 and returns 2.
   */
  private int searchGlyph(char c, int a, int b)
  {
    if(b < a)
    {
      return -1;
    }
    int mid = (a + b) / 2;
    if(glyphChars[mid] == c)
    {
      return mid;
    }
    if(c < glyphChars[mid])
    {
      return searchGlyph(c, a, mid - 1);
    }
    else
    {
      return searchGlyph(c, mid + 1, b);
    }
  }

  /**
   * A space always advances spaceWidth and draws nothing, even if it is mapped. All glyph pieces
   * of a character are drawn at the same pen position and the widest sets the advance; unknown
   * characters return 0.
   */
  private int drawChar(Graphics graphics, char c, int x, int y)
  {
    if(c == 32)
    {
      return spaceWidth;
    }
    int index = searchGlyph(c, 0, glyphChars.length - 1);
    if(index == -1)
    {
      return 0;
    }
    else
    {
      byte glyphs[] = glyphIndices[index];
      int width = drawGlyph(graphics, glyphMetrics[glyphs[0] & 0xff], x, y);
      for(int i = 1; i < glyphs.length; i++)
      {
        width = Math.max(width, drawGlyph(graphics, glyphMetrics[glyphs[i] & 0xff], x, y));
      }
      return width;
    }
  }

  /**
   * Spacing goes only between characters: three of width 5 with spacing 1 give 5 + 6 + 6 = 17.
   */
  private int measureText(char text[])
  {
    int pos = 0;
    if(text.length < 1)
    {
      return 0;
    }
    pos += charWidth(text[0]);
    for(int i = 1; i < text.length; i++)
    {
      pos += charWidth(text[i]) + spacing;
    }
    return pos;
  }

  /**
   * Clips to the glyph's screen rectangle and draws the whole atlas shifted so the glyph's source
   * corner lands there; 0x14 is Graphics.TOP | Graphics.LEFT. The clip stays set afterwards. A
   * glyph culled by setClip still returns its width, so the pen keeps moving.
   */
  private int drawGlyph(Graphics g, short data[], int x, int y)
  {
    x -= data[4];
    y -= data[5];

    if(clipped)
    {
      if(x < clipX)
        return data[2];
      if(x + data[2] > clipX + clipW)
        return data[2];
      if(y < clipY)
        return data[2];
      if(y + data[3] > clipY + clipH)
        return data[2];
    }

    g.setClip(x, y, data[2], data[3]);
    g.drawImage(fontImage, x - data[0], y - data[1], 0x14);
    return data[2];
  }

  /**
   * style bits match the Graphics anchors: 0x10 TOP, 0x20 BOTTOM, 2 VCENTER, 8 RIGHT, 1 HCENTER.
   * Left aligned, it returns the pen advance including the trailing spacing; right aligned or
   * centered, it returns the measured width.
   */
  public final int drawText(Graphics g, String text, int x, int y, int style)
  {
    char arr[] = text.toCharArray();
    int width = 0;
    if((style & 0x10) != 0)
    {
      y += height;
    }
    else
    {
      if((style & 0x20) != 0)
      {
        y -= baseline;
      }
      else
      {
        if((style & 2) != 0)
        {
          y += height / 2;
        }
      }
    }
    if((style & 8) != 0)
    {
      width = measureText(arr);
      x -= width;
    }
    else
    {
      if((style & 1) != 0)
      {
        width = measureText(arr);
        x -= width / 2;
      }
    }
    int pos = 0;
    if(width == 0)
    {
      for(int i = 0; i < arr.length; i++)
      {
        pos += drawChar(g, arr[i], x + pos, y) + spacing;
      }
      return pos;
    }
    for(int i = 0; i < arr.length; i++)
    {
      x += drawChar(g, arr[i], x, y) + spacing;
    }
    return width;
  }

  public final short[][] drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int style)
  {
    short lines[][] = wrapLines(text, width);
    drawLines(g, text, lines, x, y, width, height, style);
    return lines;
  }

  /**
   * The height parameter is the box height and shadows the font's this.height. Lines fit at a
   * pitch of this.height + baseline, at least one and no more than the table holds. Example: box
   * 50, font height 10, baseline 2 gives 4 lines and a total of 48, and VCENTER starts at y + 10 +
   * 1.
   */
  private short[][] drawLines(Graphics g, String text, short lines[][], int x, int y, int width, int height, int style)
  {
    int lineCount = height / (this.height + baseline);
    if(lineCount < 1)
    {
      lineCount = 1;
    }
    if(lines.length < lineCount)
    {
      lineCount = lines.length;
    }
    int total = lineCount == 1 ? lineCount * this.height : lineCount * (baseline + this.height);
    if((style & 0x20) != 0)
    {
      y -= total;
    }
    else
    {
      if((style & 2) != 0)
      {
        y += this.height + ((height - total) >> 1);
      }
      else
      {
        y += this.height;
      }
    }
    if((style & 8) != 0)
    {
      x += width;
    }
    else
    {
      if((style & 1) != 0)
      {
        x += width / 2;
      }
    }
    for(int i = 0; i < lineCount; i++)
    {
      if(lines[i][2] != 0)
      {
        drawLine(g, text.toCharArray(), x, y, style, lines[i]);
      }
      y += baseline + this.height;
    }
    return lines;
  }

  private void drawLine(Graphics g, char text[], int x, int y, int style, short info[])
  {
    if((style & 8) != 0)
    {
      x -= info[2];
    }
    else
    {
      if((style & 1) != 0)
      {
        x -= info[2] / 2;
      }
    }

    for(int i = info[0]; i < info[1] + 1; i++)
    {
      x += drawChar(g, text[i], x, y) + spacing;
    }
  }
}
