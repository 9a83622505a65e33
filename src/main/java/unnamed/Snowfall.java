/*
 * Runs a snow-burst transition: 72 flakes fly out from near the screen center over a black
 * background, then a white overlay fades in and the game state changes. Each Snowfall instance is
 * one flake with its own position, velocity and direction. The flake list, image, frame count and
 * fade pixels are static and shared. spawnFlakes, initPixels and loadImage must run before draw,
 * and fadeOut later fades the overlay away and calls release.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Snowfall {
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    /**
     * Signed pair index: a positive sign sends the flake right and a negative sign sends it left,
     * while an odd magnitude sends it down and an even one sends it up.
     */
    private int direction;
    private static Vector flakes =
            new Vector();
    private static Image snowImage;
    /**
     * Counts draw calls; velocities are renewed at 30 and the fade starts after 50.
     */
    public static int frameCount;
    /**
     * Overlay alpha, moved in steps of 15, so 17 steps span 0 to 255.
     */
    private static int fadeAlpha;
    /**
     * 240x320 ARGB overlay drawn with drawRGB.
     */
    private static int[] pixels;

    public static final int getFadeAlpha() {
        return fadeAlpha;
    }

    /**
     * 生成雪花的方法
     */
    public static final void spawnFlakes() {
        // 重置帧计数
        frameCount = 0;
        // 初始化雪花向量
        flakes = new Vector();
        int i = 0;
        // 36 pairs with directions 1 to 36 give 72 flakes, all starting near (120, 160).
        while (i < 36) {
            // 生成雪花对
            spawnPair(i + 1);

            i++;
        }
    }

    /**
     * The first flake starts left of center and the second right of it, and the two have opposite
     * directions.
     */
    private static void spawnPair(int direction) {
        // 添加第一个雪花，指定初始坐标和方向
        addFlake(120 - ResourceLoader.randomRange(2, 10),
                160 + ResourceLoader.randomRange(2, 10),
                direction);
        // 添加第二个雪花，反向运动
        addFlake(120 + ResourceLoader.randomRange(2, 10),
                160 + ResourceLoader.randomRange(2, 10),
                -direction);
    }

    /**
     * initPixels方法用于初始化像素数组，供屏幕的渐变效果使用。
     */
    public static final void initPixels() {
        //pixels数组用于存储图像的像素数据
        //240 * 320分别是屏幕的宽度和高度
        pixels = new int[240 * 320];
        // 初始化透明度为0
        fadeAlpha = 0;
        // Every pixel is white with alpha 0, so the overlay starts invisible.
        for (int index = 0; index < pixels.length; index++) {
            // 每个像素初始化为白色，透明
            pixels[index] = 0xffffff;
        }
    }

    private static void addFlake(int posX, int posY, int direction) {
        // 创建一个新的Snowfall对象，表示一个雪花
        Snowfall flake = new Snowfall();

        // 设置雪花的X坐标
        flake.posX = posX;
        // 设置雪花的Y坐标
        flake.posY = posY;
        // 设置雪花的移动方向
        flake.direction = direction;
        // Example: direction 3 gives a rightward, downward velocity, and direction -4 gives a
        // leftward, upward one. Either component can come out 0.
        flake.setVelocity(direction > 0
                        ? ResourceLoader.randomRange(0, 8)
                        : -ResourceLoader.randomRange(0, 8),
                Math.abs(direction) % 2 == 0
                        ? -ResourceLoader.randomRange(0, 8)
                        : ResourceLoader.randomRange(0, 8));
        // A flake with no speed would never move, so it gets a speed from randomRange(6, 12) on
        // the vertical axis for a positive direction and on the horizontal axis for a negative
        // one.
        if (flake.velX == 0 && flake.velY == 0) {
            if (direction > 0) {
                flake.setVelocity(0,
                        Math.abs(direction) % 2 == 0
                                ? -ResourceLoader.randomRange(6, 12)
                                : ResourceLoader.randomRange(6, 12));
            } else {
                flake.setVelocity(Math.abs(direction) % 2 == 0
                                ? -ResourceLoader.randomRange(6, 12)
                                : ResourceLoader.randomRange(6, 12),
                        0);
            }
        }

        // 将雪花添加到雪花向量中
        flakes.addElement(flake);
    }

    /**
     * After release, draw needs spawnFlakes and initPixels to run again.
     */
    public static final void release() {
        // 重置透明度为0
        fadeAlpha = 0;
        // 释放像素数组的内存
        pixels = null;

        // 清空雪花向量，释放雪花对象的引用
        flakes = null;

        // 释放雪花图像的内存
        snowImage = null;
    }

    public static final void draw(Graphics g) {
        // Clearing to black on each call erases the previous flake positions.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        tick();

        for (int i = 0; i < flakes.size(); i++) {
            //遍历雪花对象集合，获取每个雪花对象
            //paint雪花对象，绘制雪花
            ((Snowfall) flakes.elementAt(i)).paint(g);
        }

        // From frame 51 the overlay gains 15 alpha per call. Once alpha reaches 255,
        // GameCanvas.changeState(3) is called on every further call while the opaque overlay keeps
        // drawing.
        if (frameCount > 50) {
            if (fadeAlpha < 255) {
                fadeAlpha += 15;
                //当fadeAlpha小于255时，逐渐增加fadeAlpha的值，以实现渐变效果
                for (int i = 0; i < pixels.length; i++) {
                    //将fadeAlpha转换为高8位，与去除透明度的原像素值进行位运算，得到新像素值
                    pixels[i] = fadeAlpha << 24 | pixels[i] & 0xffffff;
                }
            } else {
                GameCanvas.changeState(3);

            }

            //在指定区域内以逐像素绘制的方式绘制像素数组
            g.drawRGB(pixels, 0, 240, 0, 0,
                    240, 320, true);
        }
    }

    /***
     * 逐步减小透明度直到为0，然后释放资源。
     ***/

    public static final void fadeOut(Graphics g) {
        //检查fadeAlpha是否大于0，如果是，则继续执行渐显效果；否则，释放粒子效果。
        if (fadeAlpha > 0) {
            //每次减少fadeAlpha的值
            fadeAlpha -= 15;
            //循环遍历像素数组
            for (int i = 0; i < pixels.length; i++) {
                //将fadeAlpha转换为透明度，并与每个像素的RGB值进行位运算，得到新的像素值
                pixels[i] = fadeAlpha << 24 | pixels[i] & 0xffffff;
            }
        } else {
            // Reached once alpha has dropped to 0, 17 calls after 255. release clears pixels, so
            // the drawRGB below is skipped from then on.
            release();
        }

        if (pixels != null) {
            g.drawRGB(pixels, 0, 240, 0, 0,
                    240, 320, true);
        }
    }

    /***
     * 帧计数加一。
     */
    public static final void tick() {
        frameCount++;
    }

    //加载雪花图片
    public static final void loadImage() {
        snowImage = ResourceLoader.loadResImage(3, "sonw");
    }

    private void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }

    private void move() {
        //更新雪花对象的位置
        posX += velX;
        posY += velY;
    }

    /**
     * At frame 30, a flake slower than 8 on either axis gets a fresh velocity from randomRange(6,
     * 12) on both axes; the second check sees the velocity set by the first.
     */
    private void update() {
        move();
        if (frameCount == 30) {
            if (Math.abs(velX) < 8) {
                setVelocity(direction > 0
                                ? ResourceLoader.randomRange(6, 12)
                                : -ResourceLoader.randomRange(6, 12),
                        Math.abs(direction) % 2 == 0
                                ? -ResourceLoader.randomRange(6, 12)
                                : ResourceLoader.randomRange(6, 12));
            }
            if (Math.abs(velY) < 8) {
                setVelocity(direction > 0
                                ? ResourceLoader.randomRange(6, 12)
                                : -ResourceLoader.randomRange(6, 12),
                        Math.abs(direction) % 2 == 0
                                ? -ResourceLoader.randomRange(6, 12)
                                : ResourceLoader.randomRange(6, 12));
            }

        }

        //如果小于左边界，则重新生成雪花对象
        if (posX < -40) {
            respawn();
        }
        //如果大于右边界，则重新生成雪花对象
        if (posX > 280) {
            respawn();
        }
        //如果大于下边界，则重新生成雪花对象
        if (posY > 360) {
            respawn();
        }
        //如果小于上边界，则重新生成雪花对象
        if (posY < -40) {
            respawn();
        }
    }

    /**
     * Returns the flake to near the center with a faster velocity from randomRange(8, 16), keeping
     * the heading its direction gives it.
     */
    private void respawn() {
        posX = 120;
        // 根据移动方向设置初始坐标
        posX += direction > 0
                ? ResourceLoader.randomRange(3, 8)
                : -ResourceLoader.randomRange(3, 8);
        posY = 160;
        posY += Math.abs(direction) % 2 == 0
                ? -ResourceLoader.randomRange(3, 8)
                : ResourceLoader.randomRange(3, 8);
        // 设置雪花对象的移动速度
        setVelocity(direction > 0
                        ? ResourceLoader.randomRange(8, 16)
                        : -ResourceLoader.randomRange(8, 16),
                Math.abs(direction) % 2 == 0
                        ? -ResourceLoader.randomRange(8, 16)
                        : ResourceLoader.randomRange(8, 16));
    }

    private void paint(Graphics g) {
        // 在指定位置以锚点左上角的方式绘制雪花图片
        g.drawImage(snowImage,
                posX, posY,
                Graphics.LEFT | Graphics.TOP);

        // Updating after drawing means each move shows on the next frame.
        update();
    }
}
