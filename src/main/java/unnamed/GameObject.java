package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameObject {

    public GameObject() {
        this.moving = false;
        this.frameDelay = 1;
    }

    public static final void setWorld(GameCanvas gameCanvas) {
        world = gameCanvas;
    }

    /**
     * Box anchored at bottom-centre, returned as {left, top, width, height}. While moving it uses
     * the next position (x + dx, y + dy). Example: x=100, y=50, width 20, height 30 gives {90, 20,
     * 20, 30}.
     */
    public final int[] getBounds() {
        int x = this.moving ? this.x + this.dx : this.x;
        int y = this.moving ? this.y + this.dy : this.y;
        final int[] objectBounds = new int[4];
        objectBounds[0] = x - (this.width >> 1);
        objectBounds[1] = y - this.height;
        objectBounds[2] = this.width;
        objectBounds[3] = this.height;
        return objectBounds;
    }

    public final boolean intersects(GameObject other) {
        int[] bounds = getBounds();
        int[] otherBounds = other.getBounds();
        // The comparisons are strict, so boxes that only share an edge still count as
        // intersecting.
        if (bounds[0] > otherBounds[0] + otherBounds[2] || bounds[0] + bounds[2] < otherBounds[0] || bounds[1] > otherBounds[1] + otherBounds[3] || bounds[1] + bounds[3] < otherBounds[1]) {
            return false;
        }
        return true;
    }

    public void move() {
        this.x += this.dx;
        this.y += this.dy;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getDrawMode() {
        return 0;
    }

    public abstract short getSequence(final int index);

    public abstract short[] getOffsets(final int sequence);

    public abstract short[] getPartBounds(final int part, final int image);

    public abstract Image getImage(final int image);

    public abstract int getStateIndex(final int status);
    public int getFrameCount() {
        return 0;
    }

    /**
     * Zero counts as non-negative, so (0, 0) falls in quadrant 0.
     */
    private static final int quadrant(final int x, final int y) {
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

    public final void paint(final Graphics graphics) {
        try {
            int screenX = 0;
            int screenY = 0;
            int quadrant = 0;
            // The offsets hold four shorts per part: image, part, x offset, y offset. Any trailing
            // elements short of a full group of four are skipped.
            final short[] offsets = getOffsets(getSequence(getStateIndex(this.status) + this.frameOffset));
            for (int i = 0; i < offsets.length >> 2; ++i) {
                final short[] bounds = getPartBounds(offsets[(i << 2) + 1], offsets[i << 2]);
                // The image index is made positive because the sign of this entry also feeds the
                // quadrant value.
                final Image image = getImage(Math.abs(offsets[i << 2]));
                switch (getDrawMode()) {
                case 0:
                    quadrant = quadrant(offsets[i << 2], offsets[(i << 2) + 1]);
                    screenX = MapRenderer.toScreenX(this.x) + offsets[(i << 2) + 2];
                    screenY = MapRenderer.toScreenY(this.y) + offsets[(i << 2) + 3];
                    break;
                case 1:
                    quadrant = quadrant(offsets[i << 2], -offsets[(i << 2) + 1]);
                    // The mirrored modes subtract the offset and the part's own width or height,
                    // so the part lands on the opposite side of the anchor.
                    screenX = MapRenderer.toScreenX(this.x) - offsets[(i << 2) + 2] - bounds[2];
                    screenY = MapRenderer.toScreenY(this.y) + offsets[(i << 2) + 3];
                    break;
                case 2:
                    quadrant = quadrant(-offsets[i << 2], offsets[(i << 2) + 1]);
                    screenX = MapRenderer.toScreenX(this.x) + offsets[(i << 2) + 2];
                    screenY = MapRenderer.toScreenY(this.y) - offsets[(i << 2) + 3] - bounds[3];
                    break;
                case 3:
                    quadrant = quadrant(-offsets[i << 2], -offsets[(i << 2) + 1]);
                    screenX = MapRenderer.toScreenX(this.x) + offsets[(i << 2) + 2] - bounds[2];
                    screenY = MapRenderer.toScreenY(this.y) - offsets[(i << 2) + 3] - bounds[3];
                    break;
                }
                ResourceLoader.drawSpriteFrame(graphics, bounds, screenX, screenY, quadrant, image);
            }
        }
        catch (Exception ex) {
            // A failing object only logs here, so the rest of the frame still paints. The class
            // name is taken from the default toString form.
            String objectName = toString();
            objectName = objectName.substring(objectName.indexOf(".") + 1, objectName.indexOf("@"));
            System.out.println("MyObject paint err: " + ex + "  object = " + objectName + "  type = " + this.type + "  status = " + this.status + "  frame = " + this.frame);
        }
    }

    public void tick() {
        updateFrameTimer();
        // The frame wraps only after it passes getFrameCount(), so getFrameCount() is itself a
        // valid last frame.
        if (this.frame > getFrameCount()) {
            this.frame = 0;
        }
    }

    public final void updateFrameTimer() {
        // The timer is compared before it is decremented. With frameDelay 1 and the timer at 0,
        // the frame advances on every second call, i.e. every frameDelay + 1 calls.
        if (this.frameTimer-- <= 0) {
            this.frameTimer = this.frameDelay;
            ++this.frame;
        }
    }

    public int x;
    public int y;
    public int width;
    public int height;
    public byte type;
    public int spriteId;
    public int frameOffset;
    public int frame;
    public byte status;
    public byte nextStatus;
    public int facingDir;
    public int dx;
    public int dy;
    public boolean alive;
    public boolean moving;
    public byte frameDelay;
    public byte frameTimer;
    public static GameCanvas world;
}
