/*
 * Entry point: the constructor builds the game canvas, stores itself in a static for quit(), and
 * hands both to the launcher; pausing forwards to the canvas.
 */
package legend;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Launcher;

public class MyMIDlet extends MIDlet{
	/**
	 * 游戏主界面
	 */
	public GameCanvas gameView;
	public static MyMIDlet instance;
	public void startApp() {}
	public void pauseApp() {
		gameView.hideNotify();
	}
	public void destroyApp(boolean unconditional) {}
	public MyMIDlet() {
		gameView = new GameCanvas();
		instance = this;
		new Launcher(this, gameView);
	}
	public static void quit() {
		instance.notifyDestroyed();
		instance = null;
	}
}
