import javax.microedition.midlet.MIDlet;

public final class UrlLauncher extends Thread
{
  public final void run()
  {
    try
    {
      ((MIDlet) main.midlet).platformRequest(GameCanvas.appUrlProperty);
    }
    catch(Exception e) 
    {}
  }
}
