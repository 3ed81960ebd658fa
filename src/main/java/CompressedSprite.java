/*
 * Builds animated sprites from an image and a frame-data resource, both loaded through static
 * path-keyed caches so that sprites naming the same paths share one Image and one LevelData.
 * readResource reads a length-prefixed resource and, when its four-byte tag marks it compressed,
 * expands it with decompress before LevelData parses it. advanceAndDraw steps through a sequence
 * of frame numbers, drawFrame paints each frame's tile commands, and drawTransformed applies flips
 * and rotations through DirectGraphics. Culling and clip resets assume a 240 by 320 screen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CompressedSprite
{
  //Image Cache
  public Image image;
  public static int loadedCount = 0;
  public static int capacity = 30;
  public static Image images[] = new Image[capacity];
  public static String imageNames[] = new String[capacity];

  //Data Cache
  public LevelData frameData;
  public static byte loadedDataCount = 0;
  public static String dataNames[] = new String[20];
  public static LevelData dataCache[] = new LevelData[20];

  //Frame Definitions
  public int[] frameCounts;
  /**
   * tileRects[group][rect] is source x, y, width and height in the image; frameCounts[group]
   * counts a group's rects.
   */
  public int[][][] tileRects;
  /**
   * drawCommands[frame][0] is the command count, followed by five ints per command: group, rect,
   * transform code, x offset, y offset.
   */
  public int[][] drawCommands;
  public int[][] sequences;

  //Data Loader Specific
  public static final byte magicCompressed[] = {'s', 'l', 'h', '!'};
  public static final byte magicPlain[] = {'s', 'l', 'h', '.'};

  //Rendering Variables
  public int originX;
  public int originY;
  public int drawX;
  public int drawY;
  public int currentFrame;
  /**
   * When false, the next drawFrame prints each command, then sets this back to true.
   */
  public boolean quiet = true;

  //Sequencing
  public int sequencePos = 0;
  public int sequenceIndex = 0;
  public boolean finished;

  public CompressedSprite(String dataPath, String imagePath)
  {
    try
    {
      image = loadImage(imagePath);
      frameData = loadData(dataPath);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    if(frameData != null)
    {
      frameCounts = frameData.groupSizes;
      tileRects = frameData.groups;
      drawCommands = frameData.frames;
      sequences = frameData.sequences;
    }
    frameData = null;
  }

  public CompressedSprite(String dataPath, Image image)
  {
    try
    {
      this.image = image;
      frameData = loadData(dataPath);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    if(frameData != null) 
    {
      frameCounts = frameData.groupSizes;
      tileRects = frameData.groups;
      drawCommands = frameData.frames;
      sequences = frameData.sequences;
    }
    frameData = null;
  }

  /**
   * Linear lookup by path. A new path takes the next slot even if creation throws, so later
   * lookups of that path return the slot's null. A null result from creation is retried once.
   */
  private Image loadImage(String path)
  {
    int loadedIndex = -1;
    for(int i = 0; i < loadedCount; i++)
    {
      if(path.compareTo(imageNames[i]) == 0)
      {
        loadedIndex = i;
        break;
      }
    }
    if (loadedIndex == -1)
    {
      imageNames[loadedCount] = path;
      try
      {
        images[loadedCount] = Image.createImage(path);
        if(images[loadedCount] == null)
        {
          images[loadedCount] = Image.createImage(path);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      loadedCount++;
      return images[loadedCount - 1];
    }
    else
    {
      return images[loadedIndex];
    }
  }

  private static LevelData loadData(String path)
  {
    for(int i = 0; i < loadedDataCount; i++)
    {
      if(path.compareTo(dataNames[i]) == 0)
      {
	return dataCache[i];
      }
    }
    byte data[] = null;
    if((data = readResource(path)) != null)
    {
      dataNames[loadedDataCount] = path;
      dataCache[loadedDataCount] = new LevelData(data);
      loadedDataCount++;
      return dataCache[loadedDataCount - 1];
    }
    else
    {
      return null;
    }
  }

  /**
   * Layout: an 8-byte header whose bytes 4 to 7 are a big-endian payload length, then the payload.
   * Returns the first four header bytes followed by the payload, or its decompressed form. Returns
   * null for a null name, a trimmed name under two characters, or a read failure.
   */
  private static byte[] readResource(String name)
  {
    if(name != null)
    {
      if(name.trim().length() > 1)
      {
        InputStream in = "o".getClass().getResourceAsStream(name);
        int size = 0;
        byte data[] = null;
        byte sizeBytes[] = new byte[8];
        try
        {
          DataInputStream din = new DataInputStream(in);
          din.readFully(sizeBytes);
          size = ((sizeBytes[4] & 0xff) << 24) | ((sizeBytes[5] & 0xff) << 16) | ((sizeBytes[6] & 0xff) << 8) | (sizeBytes[7] & 0xff);
          data = new byte[size];
          din.readFully(data);
        }
        catch(Exception e)
        {
          e.printStackTrace();
          return null;
        }
        finally
        {
          try
          {
            in.close();
          }
          catch(Exception e)
          {}
        }
        byte returnData[] = new byte[size + 4];
        System.arraycopy(sizeBytes, 0, returnData, 0, 4);
        System.arraycopy(data, 0, returnData, 4, size);
        sizeBytes = returnData;
        // 0 means the tag is 'slh!', 2 means 'slh.', and 1 means anything else; for 1 and 2 the
        // buffer is returned with its tag still in front.
        int compressed = 0;
        ByteArrayInputStream input = new ByteArrayInputStream(sizeBytes);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try
        {
          byte headerBytes[] = new byte[4];
          input.read(headerBytes, 0, headerBytes.length);
          for(int i = 2; i >= 0; i--)
          {
            if(headerBytes[i] != magicCompressed[i])
              compressed = 1;
          }
          if(compressed == 0 && headerBytes[3] != magicCompressed[3])
          {
            if(headerBytes[3] == magicPlain[3])
              compressed = 2;
            else
              compressed = 1;
          }
          // The stream has already passed the tag, so decompression starts at the payload. An
          // exception here is swallowed, and the buffer is returned undecompressed.
          if(compressed == 0)
          {
            decompress(input, output, 0);
            sizeBytes = output.toByteArray();
          }
          input.close();
          output.close();
        }
        catch(Exception e)
        {}
        return sizeBytes;
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }


  /**
   * Each flag byte, read from its low bit, covers eight tokens: the 0xff00 padding keeps bit 8 set
   * until eight shifts pass, then a new flag byte is read. A set bit copies one literal byte; a
   * clear bit reads two bytes for a 12-bit window offset and a length. The 4096-byte window starts
   * zeroed and is written from 4078 with wrap. Returns the number of bytes written, or -1 for
   * none.
   */
  private static int decompress(ByteArrayInputStream input, ByteArrayOutputStream output, int debugLevel)
  {
    //Variable Declarations
    int start = 0;
    int marker =0;
    int paddedStep =0;
    int matchLength = 0;
    int matchOffset = 0;
    int count = 0;
    byte window[] = new byte[4113];
    int writePointer = 0;
    int windowPointer = 4078;
    int flags = 0;

    while(true)
    {
      if(start == 2 && count <= matchLength)
      {
        //Still copying a back-reference
      }
      else
      {
        flags = flags >>> 1;
        if((flags & 256) == 0)
        {
          if((marker = input.read()) == -1)
          {
            //EOS - we're done
            break;
          }
          flags = 0xff00 | marker;
        }
        if((flags & 1) == 1)
        {
          if((marker = input.read()) != -1)
          {
            //Output the byte as is.
            window[windowPointer++] = (byte)marker;
            windowPointer &= 4095;
            output.write(marker);
            writePointer++;
            start = 1;
            continue;
          }
          else
          {
            //Weird behavior in compressed file - safest bail
            break;
          }
        }
        else
        {
          if((marker = input.read()) != -1)
          {
            paddedStep = input.read();
            if(paddedStep != -1)
            {
              //Fetch the rest of the information
              matchOffset = marker | ((paddedStep & 240) << 4);
              matchLength = (paddedStep & 15) + 2;
              count = 0;
              start = 2;
              continue;
            }
          }
          //EOS - Again, we're done.
          break;
        }
      }
      // Copied bytes go back into the window, so a match may overlap the bytes it is producing.
      byte tempMarker = window[(count + matchOffset) & 4095];
      window[windowPointer++] = tempMarker;
      output.write(tempMarker);
      windowPointer &= 4095;
      count++;
      writePointer++;
    }
    if(writePointer == 0)
      return -1;
    else
      return writePointer;
  }

  /**
   * Commands stop at the first rect number beyond its group's count. Culling uses drawX and drawY,
   * which include the origin, while drawing uses frameX and frameY plus the command offsets. Only
   * group 0 is drawn.
   */
  private void drawFrame(Graphics g, int frameX, int frameY, int frame)
  {
    int i;
    drawX = originX + frameX;
    drawY = originY + frameY;
    //Paint each group in order with control values
    if(drawCommands != null)
    {
      for(i = 0; i < drawCommands[frame][0]; i++)
      {
        int iId = drawCommands[frame][1 + i * 5];
        int rId = drawCommands[frame][2 + i * 5];
        
        if(rId >= frameCounts[iId])
        {
          break;
        }

        if(!quiet)
        {
          System.out.println("drawframe iId = " + iId + " rId = " + rId + " tileRects[0].length = " + tileRects[0].length + " e");
        }

        if(drawX + drawCommands[frame][4 + i * 5] + tileRects[iId][rId][2] >= 0 && drawX + drawCommands[frame][4 + i * 5] < 240 && drawY + drawCommands[frame][5 + i * 5] + tileRects[iId][rId][3] >= 0  && drawY + drawCommands[frame][5 + i * 5] < 320)
        {
          if(iId == 0)
          {
            drawTransformed(g, image, tileRects[iId][rId][0], tileRects[iId][rId][1], tileRects[iId][rId][2], tileRects[iId][rId][3], drawCommands[frame][3 + i * 5], frameX + drawCommands[frame][4 + i * 5], frameY + drawCommands[frame][5 + i * 5], 0);
          }
        }
      }
    }
    quiet = true;
  }

//Transforms image using DirectGraphics
  private static void drawTransformed(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
  {
    // the direct graphics object is got from the graphics object
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

    // Codes 4 and up swap the clip's width and height; codes 5 and 6 are the quarter turns.
    if(transform < 4)
    {
      g.setClip(x_dest, y_dest, width, height);
      g.clipRect(x_dest, y_dest, width, height);
    }
    else
    {
      g.setClip(x_dest, y_dest, height, width);
      g.clipRect(x_dest, y_dest, height, width);
    }

    // Each case places the whole transformed image so the tile lands at the destination, with
    // flips mirroring the source rect inside the image. Example: in an image 100 wide, a tile at
    // x_src 10 with width 20, flipped horizontally, sits at 100 - 20 - 10 = 70, so the image goes
    // at x_dest - 70. Other codes draw untransformed at LEFT | TOP.
    switch(transform)
    {
      case 1:
        dg.drawImage(img, x_dest - x_src, y_dest - (img.getHeight() - height - y_src), anchor, DirectGraphics.FLIP_VERTICAL);
        break;

      case 2:
        dg.drawImage(img, x_dest - (img.getWidth() - width - x_src), y_dest - y_src, anchor, DirectGraphics.FLIP_HORIZONTAL);
        break;

      case 3:
        dg.drawImage(img, x_dest - (img.getWidth() - width - x_src), y_dest - (img.getHeight() - height - y_src), anchor, DirectGraphics.ROTATE_180);
        break;

      case 5:
        dg.drawImage(img, x_dest - (img.getHeight() - height - y_src), y_dest - x_src, anchor, DirectGraphics.ROTATE_270);
        break;

      case 6:
        dg.drawImage(img, x_dest - y_src, y_dest - (img.getWidth() - width - x_src), anchor, DirectGraphics.ROTATE_90);
        break;

      default:
        dg.drawImage(img, x_dest - x_src, y_dest - y_src, Graphics.LEFT | Graphics.TOP, 0);
        break;
    }

    g.setClip(0, 0, 240, 320);
  }

  /**
   * sequencePos is kept as it is; advanceAndDraw resets it to 0 when it is not below the new
   * sequence's last index.
   */
  public final void setSequence(int newIndex)
  {
    sequenceIndex = newIndex;
    finished = false;
  }

  /**
   * Advances before drawing, so after a reset to 0 the next call shows entry 1. Returns true and
   * sets finished on the call that wraps back to entry 0.
   */
  public final boolean advanceAndDraw(Graphics g, int x, int y)
  {
    boolean evt = false;
    drawX = originX + x;
    drawY = originY + y;
    if(sequencePos < sequences[sequenceIndex].length - 1)
    {
      sequencePos++;
    }
    else
    {
      sequencePos = 0;
      finished = true;
      evt = true;
    }
    currentFrame = sequences[sequenceIndex][sequencePos];
    drawFrame(g, x, y, currentFrame);
    return evt;
  }
}
