/**
 * Thread that passes GameCanvas.appUrlProperty to main.midlet.platformRequest, discarding any
 * exception.
 */
public final class UrlLauncher extends Thread
{
  public final void run()
  {
    try
    {
      main.midlet.platformRequest(GameCanvas.appUrlProperty);
    }
    catch(Exception e) 
    {}
  }
}
