package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeadSprites {
    public static Image[] images = new Image[6];
    private static short[][] headData = null;
    private static short[][][] frameData = null;
    private static int currentHead, currentExpression;

    public static final void setHeadType(int speakerId) {
        if ((speakerId >= 23 &&
                speakerId <= 25) ||
                (speakerId >= 5 && speakerId <= 12)) {
            speakerId -= 23;
        }
        if (speakerId == 13 || speakerId == 22) {
            speakerId = 5;
        }
        currentHead = speakerId;
    }

    public static final void setExpression(int exp) {
        currentExpression = exp;
    }

    public static final void loadImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = ResourceLoader.loadResImage(6,
                    "" + i);
        }
    }

    private static short[] getPartBounds(int part) {
        short[] bounds = new short[4];
        int partIndex = Math.abs(part) - 1;
        for (int k = 0; k < bounds.length; k++) {
            bounds[k] = headData[currentHead][(partIndex << 2) + k];
        }

        return bounds;
    }

    private static short[] getFrameData(int index) {
        return frameData[currentHead][index];
    }

    public static final void draw(Graphics g, int x, int y) {
        try {
            if (currentHead >= images.length ||
                    currentHead < 0) {
                return;
            }
            if (currentHead < 3) {
                short[] data = getFrameData(currentExpression);

                for (int part = 0; part < (data.length >> 2); part++) {
                    int quadrant = getQuadrant(data[part << 2],
                            data[(part << 2) + 1]);
                    ResourceLoader.drawSpriteFrame(g,
                            getPartBounds(data[(part << 2) + 1]),
                            x + (data[(part << 2) +
                                    2]) + data[2], y + data[(part << 2) + 3],
                            quadrant,
                            images[currentHead]);
                }
            } else {
                g.drawImage(images[currentHead], x, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } catch (Exception ex) {
            System.out.println("画对话头像出错 图片那张 = " + currentHead +
                    "  ex = " +
                    ex);
        }
    }

    private static final int getQuadrant(int x, int y) {
        if (x >= 0 && y >= 0) {
            return 0;
        }
        if (x >= 0 && y < 0) {
            return 1;
        }
        if (x < 0 && y >= 0) {
            return 2;
        }
        return 3;
    }

    public static final void loadHeadData() {
        try {
            if (headData != null) {
                return;
            }
            DataInputStream stream =
                    new DataInputStream("".getClass().getResourceAsStream(
                            "/res/data/head"));
            headData = null;
            headData = new short[stream.readByte()][];
            for (int i = 0; i < headData.length; i++) {
                headData[i] = new short[stream.readShort()];
                for (int j = 0; j < headData[i].length; j++) {
                    headData[i][j] = stream.readShort();
                }
            }

            frameData = null;
            frameData = new short[stream.readShort()][][];
            for (int i = 0; i < frameData.length; i++) {
                frameData[i] = new short[stream.readShort()][];
                for (int j = 0; j < frameData[i].length; j++) {
                    frameData[i][j] = new short[stream.readShort()];
                    for (int k = 0; k < frameData[i][j].length; k++) {
                        frameData[i][j][k] = stream.readShort();
                    }
                }
            }

            System.gc();
        } catch (Exception ex) {
            System.out.println(" read head file er : " +
                    ex);
        }
    }

}
