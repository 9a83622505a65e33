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

    public static int[] leftWalls;
    public static int[] rightWalls;
    public static int[] floorWalls;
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
      
        leftWalls[0] = Math.abs(random.nextInt() % screenWidth);
        rightWalls[0] = leftWalls[0];
        floorWalls[0] = leftWalls[0];
      
        int rightStart = Math.abs(random.nextInt() % (screenHeight - 2)) + 2;
        int floorStart = Math.abs(random.nextInt() % (screenHeight - 2)) + 2;
        int rightEnd = rightStart + ((Math.abs(random.nextInt() % screenHeight)) >> 1) + 1;
        int floorEnd = floorStart + ((Math.abs(random.nextInt() % screenHeight)) >> 1) + 1;

        for (int i = 1; i < screenHeight; i++) {
            leftWalls[i] = leftWalls[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? 1 : -1);
            rightWalls[i] = -1;
            floorWalls[i] = -1;
        }
        rightWalls[rightStart] = leftWalls[rightStart];
        for (int i = rightStart + 1; i < screenHeight; i++) {
            if (rightWalls[i - 2] > rightWalls[i - 1]) {
                rightWalls[i] = rightWalls[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? -1 : 0);
                continue;
            }
            rightWalls[i] = rightWalls[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? 0 : 1);
        }
        floorWalls[floorStart] = leftWalls[floorStart];
        for (int i = floorStart + 1; i < screenHeight; i++) {
            if (floorWalls[i - 2] > floorWalls[i - 1]) {
                floorWalls[i] = floorWalls[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? -1 : 0);
                
                continue;
            }
            floorWalls[i] = floorWalls[i - 1] + ((Math.abs(random.nextInt() % 10) > 5) ? 0 : 1);
        }
        for (int i = rightEnd; i < screenHeight; i++) {
            rightWalls[i] = -1;
        }
        for (int i = floorEnd; i < screenHeight; i++) {
            floorWalls[i] = -1;
        }
    }

    public final static void drawTunnel(Graphics graphics) {
        int counter = 0;

        for (int i = 1; i < screenHeight; i++) {
            if (leftWalls[i] >= 2 && leftWalls[i] < screenWidth - 2) {
                graphics.setColor(9498879);
                graphics.drawLine(leftWalls[i] - 1, i, leftWalls[i] - 1, i);
                graphics.drawLine(leftWalls[i] + 1, i, leftWalls[i] + 1, i);
          
                graphics.setColor(-1);
          
                graphics.drawLine(leftWalls[i], i, leftWalls[i], i);
            }
            if (rightWalls[i] >= 2 && rightWalls[i] < screenWidth - 2) {
                graphics.setColor(9498879);
                graphics.drawLine(rightWalls[i] - 1, i, rightWalls[i] - 1, i);
                graphics.drawLine(rightWalls[i] + 1, i, rightWalls[i] + 1, i);
          
                graphics.setColor(-1);
          
                graphics.drawLine(rightWalls[i], i, rightWalls[i], i);
            }
            if (floorWalls[i] >= 2 && floorWalls[i] < screenWidth - 2) {
                graphics.setColor(9498879);
                graphics.drawLine(floorWalls[i] - 1, i, floorWalls[i] - 1, i);
                graphics.drawLine(floorWalls[i] + 1, i, floorWalls[i] + 1, i);
          
                graphics.setColor(-1);
          
                graphics.drawLine(floorWalls[i], i, floorWalls[i], i);
            }
        }
    }

    public final static void allocate() {
        leftWalls = new int[screenHeight];
        rightWalls = new int[screenHeight];
        floorWalls = new int[screenHeight];
    }

    public final static void render(Graphics graphics) {
        if (active) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int counter;
          if ((counter = Math.abs(random.nextInt() % 100)) < 12) {
            int color;
                color = Math.abs(random.nextInt() % 64) + 192;
                graphics.setColor(color, color, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if ((counter = Math.abs(random.nextInt() % 100)) < 50) {
                generate();
                drawTunnel(graphics);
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
