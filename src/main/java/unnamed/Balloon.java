/*
 * Draws animated speech balloons from one shared image and from static tables of part bounds,
 * offsets and frame sequences, read from a data file once. The constructor loads both. render
 * paints through the inherited paint and then advances the frame with tick. getSequence,
 * getOffsets, getPartBounds and getImage read from those shared tables. The static resetAll and
 * selectBalloon switch the shown flag on the balloons held in GameCanvas by comparing each
 * balloon's type with a type derived from a speaker id.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Balloon extends GameObject {
    /**
     * Shared by every Balloon. The image is fetched again on each loadBalloon call, but the tables
     * below are read only once.
     */
    public static Image balloonImage;
    /**
     * Flat array with four shorts per part, so part n sits at indices (n-1)*4 to (n-1)*4+3.
     */
    private static short[] partBounds;
    private static short[][] offsets;
    /**
     * Rows are indexed by status plus frameOffset, and each row holds one entry per animation
     * frame.
     */
    private static byte[][] sequences;
    public boolean shown;

    public Balloon() {
        loadBalloon();
        this.alive = false;
        this.frameDelay = 2;
        this.width = 20;
        this.height = 16;
    }

    public static final void loadBalloon() {
        Balloon.balloonImage = ResourceLoader.loadResImage(3, "balloon");
        readBalloonFile();
    }

    /**
     * Restarts the animation at frame 0 of the new state with the timer set to the constructor's
     * frame delay of 2.
     */
    public final void setState(final byte status) {
        this.status = status;
        this.frameTimer = 2;
        this.frame = 0;
    }

    public final void render(final Graphics g) {
        // The frame is painted before it is advanced, so each call draws the frame chosen by the
        // previous call.
        this.paint(g);
        this.tick();
    }

    // States 1, 2, 6 and 7 hold on their last frame; the others loop.
    public final void tick() {
        this.updateFrameTimer();
        // getFrameCount is the last valid index, so with a 4-entry sequence it returns 3, and
        // reaching frame 4 either wraps to 0 or clamps back to 3.
        if (this.frame > this.getFrameCount()) {
            if (this.status != 1 && this.status != 2 && this.status != 6 && this.status != 7) {
                this.frame = 0;
                return;
            }
            this.frame = this.getFrameCount();
        }
    }

    private static void readBalloonFile() {
        try {
            // A non-null partBounds means the file was read already, which keeps repeated
            // constructor calls cheap.
            if (Balloon.partBounds != null) {
                return;
            }
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/data/balloon.mf"));
            Balloon.partBounds = null;
            // The reads must follow the file's layout of a short array, then a 2D short array,
            // then a 2D byte array.
            Balloon.partBounds = ResourceLoader.readShortArray(dataInputStream);
            Balloon.offsets = null;
            Balloon.offsets = ResourceLoader.readShortArray2D(dataInputStream);
            Balloon.sequences = null;
            Balloon.sequences = ResourceLoader.readByteArray2D(dataInputStream);
            System.gc();
            System.out.println("readBalloonFile OK");
        }
        catch (Exception ex) {
            // Errors are only printed. If partBounds was assigned before the failure, later calls
            // skip the read.
            System.out.println(" read head file er : " + ex);
        }
    }

    public final int getFrameCount() {
        // Returns the last index, not the length: a row of 5 entries gives 4.
        return Balloon.sequences[this.getStateIndex(this.status) + this.frameOffset].length - 1;
    }

    public final int getStateIndex(final int state) {
        return state;
    }

    public final short getSequence(final int index) {
        return Balloon.sequences[index][this.frame];
    }

    public final Image getImage(final int index) {
        return Balloon.balloonImage;
    }

    public final short[] getPartBounds(final int part, final int image) {
        final short[] bounds = new short[4];
        // Parts are numbered from 1 and the sign is dropped, so parts 3 and -3 both read indices 8
        // to 11. The image argument is ignored.
        final int partIndex = Math.abs(part) - 1;
        for (int i = 0; i < bounds.length; ++i) {
            bounds[i] = Balloon.partBounds[(partIndex << 2) + i];
        }
        return bounds;
    }

    public final short[] getOffsets(final int sequence) {
        // Sequence numbers start at 1.
        return Balloon.offsets[sequence - 1];
    }

    public static final void resetAll() {
        for (int i = 0; i < GameCanvas.speakerBalloons.length; ++i) {
            GameCanvas.speakerBalloons[i].shown = false;
        }
        // Only the first row of dialogBalloons is cleared.
        for (int j = 0; j < GameCanvas.dialogBalloons[0].length; ++j) {
            GameCanvas.dialogBalloons[0][j].shown = false;
        }
        // Unlike selectBalloon, this goes through setState, so the hero balloon's frame and timer
        // restart too.
        GameCanvas.heroBalloon.setState((byte)0);
    }

    public static final void selectBalloon(final int speakerId) {
        // Sets status directly, leaving frame and timer as they were.
        GameCanvas.heroBalloon.status = 0;
        final int balloonType = mapBalloonType(speakerId);
        for (int i = 0; i < GameCanvas.speakerBalloons.length; ++i) {
            if (balloonType == GameCanvas.speakerBalloons[i].type) {
                GameCanvas.speakerBalloons[i].shown = true;
            }
            else {
                GameCanvas.speakerBalloons[i].shown = false;
            }
        }
        for (int j = 0; j < GameCanvas.dialogBalloons[0].length; ++j) {
            if (balloonType == GameCanvas.dialogBalloons[0][j].type) {
                GameCanvas.dialogBalloons[0][j].shown = true;
            }
            else {
                GameCanvas.dialogBalloons[0][j].shown = false;
            }
        }
    }

    /**
     * Ids without a case map to themselves, so 10 gives 10. Several ids share a type: 5 and 14
     * both give 3.
     */
    private static int mapBalloonType(final int speakerId) {
        switch (speakerId) {
            default: {
                return speakerId;
            }
            case 5:
            case 14: {
                return 3;
            }
            case 23: {
                return 0;
            }
            case 24: {
                return 1;
            }
            case 9:
            case 25: {
                return 2;
            }
            case 7: {
                return 4;
            }
            case 4: {
                return 5;
            }
            case 3: {
                return 6;
            }
            case 15: {
                return 8;
            }
            case 19: {
                return 9;
            }
            case 18: {
                return 11;
            }
            case 11:
            case 16: {
                return 13;
            }
            case 13:
            case 22: {
                return 19;
            }
            case 21:
            case 28: {
                return 12;
            }
            case 6:
            case 27: {
                return 14;
            }
            case 8: {
                return 15;
            }
            case 17: {
                return 17;
            }
            case 20: {
                return 18;
            }
        }
    }
}
