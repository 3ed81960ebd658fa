/*
 * MIDlet entry point that creates the shared GameCanvas and loads its assets once, shows it, and
 * runs it on a new thread; QuitApp shuts the MIDlet down through a static reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet {
    public static main midlet = null;
    public static GameCanvas m_game = null;

    public main() {
        // Stores the instance statically so startApp and the static QuitApp can reach it.
        midlet = this;
    }

    public void startApp() {
        if (m_game == null)//如果游戏画布还未创建，则新建
        {
            //新建一个游戏画布
            m_game = new GameCanvas();
            //加载游戏所需资源
            GameCanvas.loadAssets();
        }
        //获得当前显示对象，并设置当前要显示的游戏画布
        Display.getDisplay(midlet).setCurrent(m_game);
        //新建线程，开始游戏
        new Thread(m_game).start();

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void QuitApp() {
        midlet.destroyApp(false);
        // Tells the platform the MIDlet has finished; the reference is cleared afterwards.
        midlet.notifyDestroyed();
        midlet = null;
    }
}
