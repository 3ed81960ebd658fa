/*
 * Plays one animation of a FrameSet loaded from a data resource and an image. update draws the
 * current frame on each call and moves to the next step after the tick count stored for that step,
 * returning true when the animation wraps. setAnimation switches animations and resets the step,
 * while computeBounds caches each animation's horizontal extent.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation
{
  public short frameBounds[];
  public FrameSet sprite;
  public int animIndex;
  public int frameStep;
  public byte frameTicks;
  public int frameId;
  public int offsetX;
  public boolean flags[];
  public int remainingTicks = -1;

  public FrameAnimation(String dataPath, String imgPath)
  {
    try
    {
      flags = new boolean[4];

      sprite = new FrameSet();

      DataInputStream in = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
			try
			{
				sprite.load(in);
			}
			finally
			{
				in.close();
			}

      sprite.spriteSheet = Image.createImage(imgPath);
      sprite.imageWidth = sprite.spriteSheet.getWidth();
      sprite.imageHeight = sprite.spriteSheet.getHeight();
      computeBounds();
    }
	  catch (Exception e)
	  {
      // On any load failure the trace is printed and GameCanvas.tick is set to 7; fields set
      // before the failure keep their values.
      GameCanvas.tick = 7;
	    e.printStackTrace();
	  }
  }

  /**
   * Three shorts per animation: the smallest rects[0] across its frames, the span up to the
   * largest rects[1], and half that span. Example: -5 and 15 give {-5, 20, 10}.
   */
  private void computeBounds()
  {
    int i, j;
    frameBounds = new short[sprite.lengths.length * 3];
    int minX = 0;
    int maxX = 0;
    int boundsIndex = 0;

    for(i = 0; i < sprite.lengths.length; i++)
    {
      for(j = 0; j < sprite.lengths[i]; j++)
      {
        int tile = sprite.getFrameTile(i, j);
	      int[] rects = sprite.getBounds(tile);

        if(j == 0)
        {
          minX = rects[0];
          maxX = rects[1];
        }
	else
        {
          if(minX > rects[0])
          {
            minX = rects[0];
	  }
          if(maxX < rects[1])
          {
            maxX = rects[1];
	  }
        }
      }
      frameBounds[boundsIndex] = (short)minX;
      frameBounds[boundsIndex + 1] = (short)(maxX - minX);
      frameBounds[boundsIndex + 2] = (short)(frameBounds[boundsIndex + 1] >> 1);
      boundsIndex += 3;
    }
  }

  public final void setAnimation(int index)
  {
    if (index == animIndex)
    {
      return;
    }

    remainingTicks = 1;
    animIndex = index;
    frameStep = 0;
    frameTicks = 0;
    frameId = sprite.getFrameTile(animIndex, frameStep);
    applyFlip();
  }

  private void applyFlip()
  {
    try
    {
      // Bit 0 of the animation's flags takes an x offset from the first of its four rects entries,
      // negated when flags[0] mirrors the sprite.
      if((sprite.flags[animIndex] & 1) != 0)
      {
        offsetX = sprite.rects[animIndex << 2];

        if(flags[0])
        {
          offsetX = -offsetX;
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public final boolean update(Graphics graphics, int x, int y)
  {
    boolean end = false;
    // remainingTicks counts down once per call on step 0 and stops at 0; setAnimation sets it to
    // 1.
    if (frameStep == 0 && remainingTicks != 0)
    {
      remainingTicks--;
    }
    sprite.drawFrame(graphics, x, y, flags[0], false, frameId);
    frameTicks++;
    // Durations sit at odd positions of indexData, two ints per step, so step 2 reads index 5.
    if(frameTicks < sprite.indexData[animIndex][(frameStep << 1) + 1])
    {
      return end;
    }

    frameStep++;
    if(frameStep > sprite.lengths[animIndex] - 1)
    {
      frameStep = 0;
      end = true;
    }

    frameId = sprite.getFrameTile(animIndex, frameStep);
    frameTicks = 0;

    return end;
  }
}
