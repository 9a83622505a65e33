/*
 * Models battle combatants: per-type sprite tables loaded from image and data files, per-instance
 * stats and timed status effects, and static battle state shared with Effect, such as target
 * indices and the outcome of the last hit roll. fillGauge is called repeatedly to charge a
 * fighter's turn and counts its status timers down while doing so. rollHit sets the static
 * critical and evaded flags that Effect.hitTargetedHero reads. getFrameCount adds frameOffset to
 * getStateIndex, which returns -1 in this class and can be overridden.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter extends GameObject {
    public static Image[] fighterImages;
    public static short[][] fighterCoords;
    public static short[][][] fighterSeqs;
    public static byte[][][] fighterActions;

    public static int defaultSpeed;
    public int level;
    public int exp;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int speed;
    public int attack;
    public int defense;
    public int guardBonus;
    public int agility;
    public int evasion;
    public int accuracy;
    public int critRate;
    public int facing;
    public int gold;
    public int slot;
    public int actionGauge;
    public int homeX;
    public int homeY;
    public int attackFlag;
    /**
     * Both flags are set by rollHit and hold until the next roll.
     */
    public static boolean evaded;
    public static boolean critical;
    /**
     * Index into GameCanvas.enemies that Effect kinds strike or give a status to.
     */
    public static int targetedEnemy;
    public static int defeatedCount;
    public static byte mode;
    /**
     * Index into GameCanvas.party used by enemy projectiles and getEdgeX.
     */
    public static int targetedHero;
    public static Vector targetCandidates;
    public static boolean paused;
    public static int sceneId;
    public boolean sealed;
    public int sealTime;
    public boolean weakened;
    public int weakenTime;
    public boolean freezeOn;
    public int freezeTime;
    public boolean rageOn;
    public int rageTime;
    public static int hitRoll;

    static {
        Fighter.fighterImages = new Image[17];
        Fighter.fighterCoords = new short[17][];
        Fighter.fighterSeqs = new short[17][][];
        Fighter.fighterActions = new byte[17][][];
        Fighter.defaultSpeed = 100;
        Fighter.targetCandidates = new Vector();
    }

    public static final void loadImage(final int type) {
        // Loads each type once, and the data file is read only alongside the image.
        if (Fighter.fighterImages[type] == null) {
            Fighter.fighterImages[type] = ResourceLoader.loadResImage(0, "f" + type);
            readFightImgData(type);
        }
    }

    public static final void unloadImage(final int type) {
        Fighter.fighterImages[type] = null;
        Fighter.fighterCoords[type] = null;
        Fighter.fighterSeqs[type] = null;
        Fighter.fighterActions[type] = null;
    }

    public static final void unloadAll() {
        // Unlike Effect.unloadAllEffects, this keeps no types loaded.
        for (int i = 0; i < Fighter.fighterImages.length; ++i) {
            unloadImage(i);
        }
    }

    public final void moveTo(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    // Fills the action gauge up to full; returns true once it is full.
    public final boolean fillGauge(final int full) {
        // Pausing also leads to the else branch, so freezeTime falls by agility even for a fighter
        // that is not frozen.
        if (!GameCanvas.isPaused() && !this.freezeOn) {
            if (this.actionGauge < full) {
                // The gain is clamped at full: with agility 5 and full 100, about 20 calls fill
                // the gauge.
                this.actionGauge += this.agility + ResourceLoader.randomRange(-1, 1);
                if (this.actionGauge > full) {
                    this.actionGauge = full;
                }
                // The rage, seal and weaken timers count down only while the gauge is charging,
                // and stop once it is full.
                this.rageTime -= 4;
                if (this.rageTime < 0) {
                    this.rageOn = false;
                }
                // Seal and weakness wear off faster for higher-level fighters.
                this.sealTime -= this.level;
                if (this.sealTime < 0) {
                    this.sealed = false;
                }
                this.weakenTime -= this.level;
                if (this.weakenTime < 0) {
                    this.weakened = false;
                }
                return false;
            }
            return true;
        }
        else {
            this.freezeTime -= this.agility;
            if (this.freezeTime < 0) {
                this.freezeOn = false;
            }
            return false;
        }
    }

    public static final void rollHit(final int roll, final int critRate, final int evasion, final int accuracy) {
        // One roll decides both outcomes. With critRate 10, accuracy 50 and evasion 40, hitLimit
        // is 90: a roll of 8 is a critical hit, and a roll of 95 is evaded and not critical.
        if (roll <= critRate) {
            Fighter.critical = true;
        }
        else {
            Fighter.critical = false;
        }
        int hitLimit = accuracy - evasion + 80;
        // The floor of 5 means rolls of 5 or less always hit, however high evasion is.
        if (hitLimit < 5) {
            hitLimit = 5;
        }
        if (roll <= hitLimit) {
            Fighter.evaded = false;
            return;
        }
        Fighter.evaded = true;
    }

    public final int getEdgeX() {
        // Measured from the targeted hero, not from this fighter.
        return GameCanvas.party[Fighter.targetedHero].x - GameCanvas.party[Fighter.targetedHero].width - 10;
    }

    public final void drawIcon(final Graphics g, final int x, final int y, final int frame, final Image image) {
        MapRenderer.drawFrame(g, x, y, 20, 18, frame, image);
    }

    public final void aimAt(final int targetX, final int targetY) {
        ResourceLoader.computeAngle(targetX - this.x, targetY - this.y);
    }

    public static final void readFightImgData(final int type) {
        // Same file layout as Effect.readEffectData, placed under the fighter folder.
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/fighter/" + type + ".mf"));
        try {
            Fighter.fighterCoords[type] = new short[dataInputStream.readShort()];
            for (int i = 0; i < Fighter.fighterCoords[type].length; ++i) {
                Fighter.fighterCoords[type][i] = dataInputStream.readShort();
            }
            Fighter.fighterSeqs[type] = new short[dataInputStream.readByte()][];
            for (int j = 0; j < Fighter.fighterSeqs[type].length; ++j) {
                Fighter.fighterSeqs[type][j] = new short[dataInputStream.readShort()];
                for (int k = 0; k < Fighter.fighterSeqs[type][j].length; ++k) {
                    Fighter.fighterSeqs[type][j][k] = dataInputStream.readShort();
                }
            }
            Fighter.fighterActions[type] = new byte[dataInputStream.readByte()][];
            for (int l = 0; l < Fighter.fighterActions[type].length; ++l) {
                Fighter.fighterActions[type][l] = new byte[dataInputStream.readByte()];
                for (int m = 0; m < Fighter.fighterActions[type][l].length; ++m) {
                    Fighter.fighterActions[type][l][m] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
            System.out.println("readFightImgData ex = " + ex);
        }
    }

    public final int getDrawMode() {
        // frameOffset 2 selects draw mode 1, and every other offset gives 0.
        if (this.frameOffset == 2) {
            return 1;
        }
        return 0;
    }

    public final short getSequence(final int index) {
        return Fighter.fighterActions[this.type][index][this.frame];
    }

    public final short[] getOffsets(final int sequence) {
        return Fighter.fighterSeqs[this.type][sequence - 1];
    }

    public final short[] getPartBounds(final int part, final int image) {
        final int partIndex = Math.abs(part) - 1;
        final short[] bounds = new short[4];
        for (int i = 0; i < bounds.length; ++i) {
            bounds[i] = Fighter.fighterCoords[this.type][(partIndex << 2) + i];
        }
        return bounds;
    }

    public final Image getImage(final int image) {
        return Fighter.fighterImages[this.type];
    }

    public int getStateIndex(final int status) {
        return -1;
    }

    public final int getFrameCount() {
        // A subclass whose getStateIndex returns 4, with frameOffset 1, reads action row 5 and
        // returns its length minus 1.
        return Fighter.fighterActions[this.type][this.getStateIndex(this.status) + this.frameOffset].length - 1;
    }
}
