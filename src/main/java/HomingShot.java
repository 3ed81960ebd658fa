/**
 * Moves a projectile in fixed point, where positions and speeds are pixels times 256. On each move
 * call it steers toward GameCanvas.counterPos, easing its velocity 64 units per call toward a
 * target velocity. It draws an 8 by 8 frame of GameCanvas.bombEffectImage.
 */
public final class HomingShot
{
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public int targetVelX;
  public int targetVelY;
  public int frame;

  public HomingShot(int x, int y, int frame, int speed)
  {
    posX = x;
    posY = y;
    this.frame = frame;

	int mult = 1;
	if (GameCanvas.randomInt(0, 1) == 0) mult = -1;



    // Starts with one of four launch velocities picked by randomInt(0, 3), mirrored when
    // randomInt(0, 1) returned 0.
    switch(GameCanvas.randomInt(0, 3))
    {
      case 0:
        velX = mult * -640;
        velY = mult *  384;
        break;

      case 1:
        velX = mult *  640;
        velY = mult *  384;
        break;

      case 2:
        velX = 0;
        velY = mult * -768;
        break;

      case 3:
        velX = mult * 384;
        velY = 0;
    }
  }

  /**
   * The longer axis gets a speed band by primDist in pixels, from 1280 (5 px per call) above 120
   * up to 3072 at 15 or less. The other axis gets its distance divided by primDist / target speed,
   * the ticks needed to arrive. Example: 100 px left and 10 px below picks -1920, 25600 / -1920 =
   * -13, so targetVelY = |2560 / -13| = 196. Horizontal targets are never positive and vertical
   * targets never negative.
   */
  private void steer(int destX, int destY)
  {
    int horizontal = 0;
    int primDist;
    if(Math.abs(destX - posX) > Math.abs(destY - posY))
    {
      primDist = posX - destX;
      horizontal = 1;
    }
    else
    {
      primDist = destY - posY;
      horizontal = 0;
    }
    if((primDist >> 8) > 120)
    {
      if(horizontal == 1)
        targetVelX = -1280;
      else
        targetVelY = 1280;
    }
    else
    {
      if((primDist >> 8) > 60)
      {
        if(horizontal == 1)
          targetVelX = -1920;
        else
          targetVelY = 1920;
      }
      else
      {
        if((primDist >> 8) > 30)
	{
          if(horizontal == 1)
            targetVelX = -2048;
          else
            targetVelY = 2048;
	}
        else
	{
          if((primDist >> 8) > 15)
	  {
            if(horizontal == 1)
              targetVelX = -2432;
            else
              targetVelY = 2432;
	  }
          else
          {
            if(horizontal == 1)
              targetVelX = -3072;
            else
              targetVelY = 3072;
          }
        }
      }
    }
    try
    {
      if(horizontal == 1)
      {
        if(destY - posY == 0)
	{
          targetVelY = 0;
	}
        else if((primDist / targetVelX) != 0)
        {
          targetVelY = Math.abs((destY - posY) / (primDist / targetVelX));
	}
        else
        {
          targetVelY = Math.abs(destY - posY);
        }
      }
      else
      {
        if(destX - posX == 0)
        {
          targetVelX = 0;
	}
        else if((primDist / targetVelY) != 0)
        {
          targetVelX = -Math.abs((destX - posX) / (primDist / targetVelY));
	}
        else
        {
          targetVelX = -Math.abs(destX - posX);
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    if(velX > targetVelX)
      velX -= 64;
    else if(velX < targetVelX)
      velX += 64;
    if(velY > targetVelY)
      velY -= 64;
    else if(velY < targetVelY)
      velY += 64;
  }

  /**
   * bound is {left, top, right, bottom} in pixels; points on an edge count as outside.
   */
  public final boolean isInside(int bound[])
  {
    int x = posX >> 8;
    int y = posY >> 8;

    if (x > bound[0] && x < bound[2] && y > bound[1] && y < bound[3])
    {
      return true;
    }

    return false;
  }

  public final void move()
  {
    // The target is counterPos shifted 10 px right and 5 px down, converted to fixed point.
    steer((GameCanvas.counterPos[0] + 10) << 8, (GameCanvas.counterPos[1] + 5) << 8);
    posX += velX;
    posY += velY;
  }

  public final void draw()
  {
    // frame picks an 8-pixel column of the effect strip: the image is shifted left by frame * 8
    // under an 8 by 8 clip.
    int xf = (posX >> 8) - (frame * 8);
    int yf = (posY >> 8);

    GameCanvas.gfx.setClip(posX >> 8, posY >> 8, 8, 8);
    GameCanvas.gfx.drawImage(GameCanvas.bombEffectImage, xf, yf, 0);
  }
}
