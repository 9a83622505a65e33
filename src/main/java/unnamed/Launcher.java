/*
 * Shows the game canvas and runs the game loop on its own thread. Each pass advances a frame,
 * repaints and blocks until the paint is done, then sleeps so that a pass lasts about 80 ms. The
 * loop ends when GameCanvas.runState is -1, and then the MIDlet quits.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import legend.MyMIDlet;

public final class Launcher implements Runnable {
    private GameCanvas canvas;

    public Launcher(MIDlet midlet, GameCanvas gameCanvas) {
        this.canvas = gameCanvas;
        Display.getDisplay(midlet).setCurrent(gameCanvas);
        new Thread(this).start();
    }

    // 游戏主循环
    public final void run() {
        while (GameCanvas.runState != -1) {
            long start = System.currentTimeMillis();
            try {
                this.canvas.nextFrame();
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            catch (Exception ex) {
                System.out.println("game loop er: " + ex);
                ex.printStackTrace();
            }
            // A frame that took 30 ms sleeps 50 ms; one over 70 ms still sleeps 10 ms.
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            }
            catch (InterruptedException ex) {
            }
        }
        MyMIDlet.quit();
    }
}
