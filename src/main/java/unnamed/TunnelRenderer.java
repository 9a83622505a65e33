/*
 * Draws bolt flashes on a 240x320 screen for 50 render calls after start. While active, each
 * render call may flash the screen pale blue and may draw a freshly generated bolt. A bolt is
 * three per-row x arrays: a main path wandering one pixel per row, and two branches that split off
 * it and end partway down, with -1 marking rows without a branch.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class TunnelRenderer {

    private final static Random random = new Random();
    public static int screenWidth;
    public static int screenHeight;

    static {
        new Random(System.currentTimeMillis());
    }

    public static int[] boltX;
    public static int[] branchAX;
    public static int[] branchBX;
    public static boolean active;
    public static int timer;

    public final static void start() {
        active = true;
        timer = 50;
    }

    public final static void generate() {
        screenWidth = 240;
        screenHeight = 320;

        allocate();
      
        // Start column 0 to 239, shared by both branches.
        boltX[0] = Math.abs(random.nextInt() % screenWidth);
        branchAX[0] = boltX[0];
        branchBX[0] = boltX[0];
      
        // Branches begin on rows 2 to 319, so the i - 2 lookback stays in bounds, and run 1 to 160
        // rows. For example, start 100 with a draw of 201 gives end 100 + 100 + 1 = 201. An end
        // past 319 leaves the branch reaching the bottom.
        int branchAStart = Math.abs(random.nextInt() % (screenHeight - 2)) + 2;
        int branchBStart = Math.abs(random.nextInt() % (screenHeight - 2)) + 2;
        int branchAEnd = branchAStart + (Math.abs(random.nextInt() % screenHeight) >> 1) + 1;
        int branchBEnd = branchBStart + (Math.abs(random.nextInt() % screenHeight) >> 1) + 1;

        for (int i = 1; i < screenHeight; i++) {
            // Steps +1 on digits 6 to 9 and -1 otherwise, so the path leans left and may leave the
            // screen.
            boltX[i] = boltX[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? 1 : -1);
            branchAX[i] = -1;
            branchBX[i] = -1;
        }
        branchAX[branchAStart] = boltX[branchAStart];
        for (int i = branchAStart + 1; i < screenHeight; i++) {
            // A branch steps left only right after a left step; otherwise it holds or steps right.
            if (branchAX[i - 2] > branchAX[i - 1]) {
                branchAX[i] = branchAX[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? -1 : 0);
                continue;
            }
            branchAX[i] = branchAX[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? 0 : 1);
        }
        branchBX[branchBStart] = boltX[branchBStart];
        for (int i = branchBStart + 1; i < screenHeight; i++) {
            if (branchBX[i - 2] > branchBX[i - 1]) {
                branchBX[i] = branchBX[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? -1 : 0);
                
                continue;
            }
            branchBX[i] = branchBX[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? 0 : 1);
        }
        for (int i = branchAEnd; i < screenHeight; i++) {
            branchAX[i] = -1;
        }
        for (int i = branchBEnd; i < screenHeight; i++) {
            branchBX[i] = -1;
        }
    }

    public final static void drawBolt(Graphics graphics) {
        for (int i = 1; i < screenHeight; i++) {
            // Skipping columns outside 2..width-3, including the -1 markers, keeps the side pixels
            // on screen.
            if (boltX[i] >= 2 && boltX[i] < screenWidth - 2) {
                graphics.setColor(0x90F0FF);
                graphics.drawLine(boltX[i] - 1, i, boltX[i] - 1, i);
                graphics.drawLine(boltX[i] + 1, i, boltX[i] + 1, i);
          
                graphics.setColor(-1);
          
                graphics.drawLine(boltX[i], i, boltX[i], i);
            }
            if (branchAX[i] >= 2 && branchAX[i] < screenWidth - 2) {
                graphics.setColor(0x90F0FF);
                graphics.drawLine(branchAX[i] - 1, i, branchAX[i] - 1, i);
                graphics.drawLine(branchAX[i] + 1, i, branchAX[i] + 1, i);
          
                graphics.setColor(-1);
          
                graphics.drawLine(branchAX[i], i, branchAX[i], i);
            }
            if (branchBX[i] >= 2 && branchBX[i] < screenWidth - 2) {
                graphics.setColor(0x90F0FF);
                graphics.drawLine(branchBX[i] - 1, i, branchBX[i] - 1, i);
                graphics.drawLine(branchBX[i] + 1, i, branchBX[i] + 1, i);
          
                graphics.setColor(-1);
          
                graphics.drawLine(branchBX[i], i, branchBX[i], i);
            }
        }
    }

    public final static void allocate() {
        boltX = new int[screenHeight];
        branchAX = new int[screenHeight];
        branchBX = new int[screenHeight];
    }

    public final static void render(Graphics graphics) {
        if (active) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // About 12% of calls flash a shade of 192 to 255 in red and green with full blue. Half
            // of the calls draw a new bolt.
            if (Math.abs(random.nextInt() % 100) < 12) {
                int color = Math.abs(random.nextInt() % 64) + 192;
                graphics.setColor(color, color, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (Math.abs(random.nextInt() % 100) < 50) {
                generate();
                drawBolt(graphics);
            }
            --timer;
            if (timer <= 0) {
                timer = 0;
          
                stop();
            }
        }
    }

    public static final void stop() {
        active = false;
    }
}
