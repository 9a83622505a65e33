/*
 * Draws the speaker portrait shown with dialogue, using portrait and expression numbers that
 * setHeadType and setExpression keep in static state. draw relies on loadHeadData and loadImages
 * having run. Heads 0 to 2 are built from rectangle pieces of their image, laid out per
 * expression; higher heads draw one whole image.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeadSprites {
    public static Image[] images = new Image[6];
    private static short[][] partBounds = null;
    /**
     * Indexed by head, then expression; each entry holds four shorts per piece: two values whose
     * signs pick the transform, the part number, and the x and y offsets.
     */
    private static short[][][] offsets = null;
    private static int currentHead, currentExpression;

    public static final void setHeadType(int speakerId) {
        // Ids 23 to 25 become heads 0 to 2, and ids 5 to 12 shift the same way to negative
        // numbers, for which draw shows nothing. Ids 13 and 22 use head 5, and other ids pass
        // through unchanged.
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

    public static final void setExpression(int expression) {
        currentExpression = expression;
    }

    public static final void loadImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = ResourceLoader.loadResImage(6,
                    "" + i);
        }
    }

    private static short[] getPartBounds(int part) {
        short[] bounds = new short[4];
        // Part numbers start at 1 and may be negative, the sign only feeding getQuadrant; part 3
        // or -3 reads shorts 8 to 11 of the head's list.
        int partIndex = Math.abs(part) - 1;
        for (int k = 0; k < bounds.length; k++) {
            bounds[k] = partBounds[currentHead][(partIndex << 2) + k];
        }

        return bounds;
    }

    private static short[] getOffsets(int expression) {
        return offsets[currentHead][expression];
    }

    public static final void draw(Graphics g, int x, int y) {
        try {
            if (currentHead >= images.length ||
                    currentHead < 0) {
                return;
            }
            if (currentHead < 3) {
                short[] data = getOffsets(currentExpression);

                for (int part = 0; part < (data.length >> 2); part++) {
                    int quadrant = getQuadrant(data[part << 2],
                            data[(part << 2) + 1]);
                    // Every piece's x also adds data[2], the first piece's own x offset.
                    ResourceLoader.drawSpriteFrame(g,
                            getPartBounds(data[(part << 2) + 1]),
                            x + data[(part << 2) + 2] + data[2], y + data[(part << 2) + 3],
                            quadrant,
                            images[currentHead]);
                }
            } else {
                // Heads 3 and up are whole pictures whose bottom-right corner sits at x, y.
                g.drawImage(images[currentHead], x, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } catch (Exception ex) {
            System.out.println("画对话头像出错 图片那张 = " + currentHead +
                    "  ex = " +
                    ex);
        }
    }

    /**
     * Maps the signs of the two values to 0 to 3, passed on as the draw transform; 5 and -2 give
     * 1.
     */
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
            // Data is read only once; later calls return while partBounds is set.
            if (partBounds != null) {
                return;
            }
            DataInputStream stream =
                    new DataInputStream("".getClass().getResourceAsStream(
                            "/res/data/head"));
            // Head count is a byte, then each head gives a short length followed by that many
            // shorts.
            partBounds = new short[stream.readByte()][];
            for (int i = 0; i < partBounds.length; i++) {
                partBounds[i] = new short[stream.readShort()];
                for (int j = 0; j < partBounds[i].length; j++) {
                    partBounds[i][j] = stream.readShort();
                }
            }

            offsets = null;
            // Head count here is a short, then per head an expression count, and per expression a
            // length and its shorts.
            offsets = new short[stream.readShort()][][];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = new short[stream.readShort()][];
                for (int j = 0; j < offsets[i].length; j++) {
                    offsets[i][j] = new short[stream.readShort()];
                    for (int k = 0; k < offsets[i][j].length; k++) {
                        offsets[i][j][k] = stream.readShort();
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
