/*
 * Loads the traps of the current map, animates them and records which ones have been used up.
 * Per-map records and typeIds are filled first. Then rebuild drops graphics no group uses,
 * allocates the traps and lets loadRecords fill them and load any missing images and frame data.
 * updateAll ticks the live traps every frame. A mode change marks a trap dirty, and when that
 * animation ends it is killed and its "mapId,trapType" key is stored, so init keeps that trap type
 * dead when the map loads again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Trap extends GameObject {

    public static Trap[] traps;
    /**
     * One row per group, holding a flat run of recordSize shorts per trap laid out as status, x,
     * y, width, height.
     */
    public static short[][] records;
    /**
     * The trap type of each group, used as the index into the 15-entry image and frame tables.
     */
    public static byte[] typeIds;
    public static byte recordSize;
    public static Image[] images = new Image[15];
    public static short[][] partBounds = new short[15][];
    public static short[][][] offsets = new short[15][][];
    public static byte[][][] sequences = new byte[15][][];
    // Entries are "mapId,trapType" for traps already used up.
    public static Vector usedTraps = new Vector();
    /**
     * Set when setMode changes the status; the end of the next animation cycle then retires the
     * trap.
     */
    public boolean dirty;

    /**
     * Copies the record fields. It then splits each usedTraps key on ',' and marks the trap dead
     * when both the current map id and its type match, which covers every trap of that type on the
     * map.
     */
    public final void init(short[] data, int group) {
        this.alive = true;
        this.type = Trap.typeIds[group];
        this.frameOffset = 0;
        this.dy = 0;
        this.dx = 0;
        this.status = (byte) data[0];
        this.x = data[1];
        this.y = data[2];
        this.width = data[3];
        this.height = data[4];
        this.frameDelay = 2;
        for (int i = 0; i < Trap.usedTraps.size(); i++) {
            short[] entry = new short[2];
            String[] fields = ResourceLoader.splitText(Trap.usedTraps.elementAt(i).toString(), GameCanvas.smallFont, 100, ',');
            entry[0] = (short) Integer.parseInt(fields[0]);
            entry[1] = (short) Integer.parseInt(fields[1]);
            if (MapRenderer.getMapId() == entry[0] && this.type == entry[1]) {
                this.alive = false;
            }
        }
    }

    /**
     * Only a real change of status marks the trap dirty; setting the same mode again has no effect
     * on it.
     */
    public final void setMode(byte mode) {
        if (mode != this.status) {
            this.dirty = true;
        }
        this.status = mode;
    }

    public final void draw(Graphics g) {
        if (this.alive) {
            this.paint(g);
        }
    }

    public final void refresh() {
        this.tick();
    }

    /**
     * When the frame passes the last index, a dirty trap is retired through markUsed and a clean
     * trap loops back to frame 0.
     */
    public final void tick() {
        this.updateFrameTimer();
        if (this.frame > this.getFrameCount()) {
            if (this.dirty) {
                Trap.markUsed(this);
                return;
            }
            this.frame = 0;
        }
    }

    public static final void updateAll() {
        if (Trap.traps != null) {
            for (int i = 0; i < Trap.traps.length; ++i) {
                if (Trap.traps[i] != null && Trap.traps[i].alive) {
                    Trap.traps[i].refresh();
                }
            }
        }
    }

    /**
     * Type ids that no group uses lose their image and frame data. The trap count is the sum of
     * records[i].length / recordSize; for example, rows of 10 and 15 shorts with recordSize 5 give
     * 2 + 3 = 5 traps. records and typeIds are cleared at the end, so they must be refilled before
     * rebuild runs again.
     */
    public static final void rebuild() {
        for (int i = 0; i < Trap.images.length; ++i) {
            boolean unload = true;
            for (int j = 0; j < Trap.typeIds.length; ++j) {
                if (Trap.typeIds[j] == i) {
                    unload = false;
                    break;
                }
            }
            if (unload) {
                Trap.images[i] = null;
                Trap.partBounds[i] = null;
                Trap.offsets[i] = null;
                Trap.sequences[i] = null;
            }
        }
        int count = 0;
        for (int i = 0; i < Trap.records.length; ++i) {
            count += Trap.records[i].length / recordSize;
        }
        Trap.traps = new Trap[count];
        for (int i = 0; i < Trap.traps.length; ++i) {
            Trap.traps[i] = new Trap();
        }
        for (int i = 0; i < Trap.records.length; ++i) {
            Trap.loadRecords(Trap.records[i].length / recordSize, i);
        }
        Trap.records = null;
        Trap.typeIds = null;
        System.gc();
    }

    public static final void loadRecords(int count, int group) {
        // A single buffer is reused for every record, which works because init reads its fields
        // straight away.
        short[] data = new short[recordSize];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < recordSize; ++j) {
                data[j] = records[group][i * recordSize + j];
            }
            for (int j = 0; j < traps.length; ++j) {
                if (!Trap.traps[j].alive) {
                    Trap.traps[j].init(data, group);
                    break;
                }
            }
        }
        // Loads the image "t" plus the type id and the frame data for every type id still missing
        // an image, across all groups and not only this one.
        for (int i = 0; i < Trap.typeIds.length; ++i) {
            if (Trap.images[Trap.typeIds[i]] == null) {
                Trap.images[Trap.typeIds[i]] = ResourceLoader.loadResImage(10, "t" + Trap.typeIds[i]);
                Trap.loadData(Trap.typeIds[i]);
            }
        }
    }

    public static final void unload() {
        for (int i = 0; i < Trap.images.length; ++i) {
            Trap.images[i] = null;
            Trap.partBounds[i] = null;
            Trap.offsets[i] = null;
            Trap.sequences[i] = null;
        }
        Trap.traps = null;
    }

    /**
     * Reads the three tables in stream order: part bounds, then offsets, then frame sequences. An
     * IOException is printed, and tables not yet read stay null.
     */
    public static final void loadData(int id) {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/trap/" + id + ".mf"));
        try {
            Trap.partBounds[id] = ResourceLoader.readShortArray(dis);
            Trap.offsets[id] = ResourceLoader.readShortArray2D(dis);
            Trap.sequences[id] = ResourceLoader.readByteArray2D(dis);
            dis.close();
            System.gc();
        } catch (IOException ex) {
            System.out.println("readTrapImgData ex = " + ex);
        }
    }

    public final short getSequence(int index) {
        return sequences[this.type][index][this.frame];
    }

    public final short[] getOffsets(int index) {
        return offsets[this.type][index - 1];
    }

    /**
     * part is one-based and its sign is dropped. Part -3 maps to index 2 and returns entries 8 to
     * 11 of the type's bounds.
     */
    public final short[] getPartBounds(int part, int image) {
        part = Math.abs(part) - 1;
        final short[] bounds = new short[4];
        for (int i = 0; i < bounds.length; ++i) {
            bounds[i] = partBounds[this.type][part * 4 + i];
        }
        return bounds;
    }

    public final Image getImage(int index) {
        return Trap.images[this.type];
    }

    /**
     * Returns the last frame index of the sequence for the current status, not the number of
     * frames.
     */
    public final int getFrameCount() {
        return sequences[this.type][getStateIndex(this.status)].length - 1;
    }

    public final int getStateIndex(int state) {
        return state;
    }

    /**
     * Kills the trap and stores its "mapId,trapType" key only once, so repeat calls do not
     * duplicate entries.
     */
    public static final void markUsed(Trap trap) {
        trap.alive = false;
        boolean done = false;
        for (int i = 0; i < Trap.usedTraps.size(); ++i) {
            if (Trap.usedTraps.elementAt(i).toString().equals(MapRenderer.getMapId() + "," + trap.type)) {
                done = true;
                break;
            }
        }
        if (!done) {
            Trap.usedTraps.addElement(MapRenderer.getMapId() + "," + trap.type);
        }
    }
}
