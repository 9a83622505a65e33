/*
 * Provides map walkers whose sprite data comes from static tables indexed by walker type (0..63).
 * loadSprite fills a type's entry once, every mover of that type shares it, and clearSprites
 * empties every entry. The frame lookups read a mover's action row, frame offsets and part
 * rectangles from those tables. updateMovement steps a mover in status 3 toward targetX/targetY
 * and calls setState(1) once both axes have arrived.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Map walker: heroes (Player2) and NPCs (WanderingNpc).
// Action rows 0-3 stand facing up/down/left/right, rows 4-7 walk.
public abstract class Mover extends GameObject {
    /**
     * The four tables are filled together by loadSprite. A non-null image marks the type as
     * already loaded.
     */
    public static Image[] walkerImages = new Image[64];
    public static short[][] walkerParts = new short[64][];
    public static short[][][] walkerFrames = new short[64][][];
    public static byte[][][] walkerActions = new byte[64][][];
    // [0] hero step, [1] NPC step
    public static byte[] speeds = {4, 2};

    public int idleTimer;
    public int lastX;
    public int lastY;
    public boolean followsTrack;
    public boolean pathDone;
    public boolean hidden;
    public boolean flipped;
    public boolean mustWalk;
    public int targetX;
    public int targetY;

    public abstract void setState(byte status);

    // Scripted walk: steps by dx/dy until targetX/targetY is reached, then stands.
    public void updateMovement() {
        if (this.status != 3) {
            return;
        }
        this.x += this.dx;
        this.y += this.dy;
        // An axis that reaches or passes its target snaps to it and stops, so a step never
        // overshoots. For example, x=10, dx=4, target 20 gives 14, 18, 22, which becomes 20.
        if (this.dx > 0 && this.x >= this.targetX || this.dx < 0 && this.x <= this.targetX) {
            this.x = this.targetX;
            this.dx = 0;
        }
        if (this.dy > 0 && this.y >= this.targetY || this.dy < 0 && this.y <= this.targetY) {
            this.y = this.targetY;
            this.dy = 0;
        }
        // A walk that starts with dx and dy both 0 stands at once.
        if (this.dx == 0 && this.dy == 0) {
            setState((byte) 1);
        }
    }

    public static final void loadSprite(int type) {
        if (Mover.walkerImages[type] != null) {
            return;
        }
        // The image is stored before the data is read, so after a failed read later calls still
        // return at the image check.
        Mover.walkerImages[type] = ResourceLoader.loadResImage(13, "w" + type);
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/walker/" + type + ".mf"));
        try {
            // The part table, frame table and action table are read in this order from one stream.
            Mover.walkerParts[type] = ResourceLoader.readShortArray(dis);
            Mover.walkerFrames[type] = ResourceLoader.readShortArray2D(dis);
            Mover.walkerActions[type] = ResourceLoader.readByteArray2D(dis);
            dis.close();
            System.gc();
        } catch (IOException ex) {
            System.out.println("readWalkerData ex = " + ex);
        }
    }

    // Party walker heroIndex stands still with its sprite loaded (scene change).
    public static final void stopMover(int heroIndex) {
        loadSprite(GameCanvas.heroes[heroIndex].type);
        GameCanvas.heroes[heroIndex].setState((byte) 1);
    }

    public static final void clearSprites() {
        for (int i = 0; i < Mover.walkerImages.length; ++i) {
            Mover.walkerImages[i] = null;
            Mover.walkerParts[i] = null;
            Mover.walkerFrames[i] = null;
            Mover.walkerActions[i] = null;
        }
        System.gc();
    }

    public int getDrawMode() {
        if (this.flipped) {
            return 1;
        }
        return 0;
    }

    public int getFrameCount() {
        // Status 3 (walking) uses rows from 4 on, other states rows from 0, plus frameOffset. The
        // count is one less than the row length.
        return Mover.walkerActions[this.type][getStateIndex(this.status) + this.frameOffset].length - 1;
    }

    public final short getSequence(int index) {
        return Mover.walkerActions[this.type][index][this.frame];
    }

    public final short[] getOffsets(int index) {
        // Frame indices are 1-based.
        return Mover.walkerFrames[this.type][index - 1];
    }

    public final short[] getPartBounds(int part, int image) {
        // The sign of part is dropped, and the value is 1-based. Each part takes four shorts, so
        // part -3 reads entries 8..11.
        part = Math.abs(part) - 1;
        final short[] bounds = new short[4];
        for (int i = 0; i < bounds.length; ++i) {
            bounds[i] = Mover.walkerParts[this.type][(part << 2) + i];
        }
        return bounds;
    }

    public final Image getImage(int index) {
        // Each type has one image, so index is ignored.
        return Mover.walkerImages[this.type];
    }

    public int getStateIndex(int status) {
        if (status == 3) {
            return 4;
        }
        return 0;
    }
}
