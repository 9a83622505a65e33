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
    public static byte[][][] fighterTiming;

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
    public int cooldown;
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
    public static boolean evaded;
    public static boolean critical;
    public static int targetedEnemy;
    public static int defeatedCount;
    public static byte mode;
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
        Fighter.fighterTiming = new byte[17][][];
        Fighter.defaultSpeed = 100;
        Fighter.targetCandidates = new Vector();
    }

    public static final void loadImage(final int n) {
        if (Fighter.fighterImages[n] == null) {
            Fighter.fighterImages[n] = ResourceLoader.loadResImage(0, new StringBuffer("f").append(n).toString());
            readFightImgData(n);
        }
    }

    public static final void unloadImage(final int n) {
        Fighter.fighterImages[n] = null;
        Fighter.fighterCoords[n] = null;
        Fighter.fighterSeqs[n] = null;
        Fighter.fighterTiming[n] = null;
    }

    public static final void unloadAll() {
        for (int i = 0; i < 17; ++i) {
            unloadImage(i);
        }
    }

    public final void moveTo(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    // Advances toward the target distance; returns true once it has been reached.
    public final boolean fillGauge(final int n) {
        if (!GameCanvas.isPaused() && !this.freezeOn) {
            if (this.actionGauge < n) {
                this.actionGauge += this.agility + ResourceLoader.randomRange(-1, 1);
                if (this.actionGauge > n) {
                    this.actionGauge = n;
                }
                this.rageTime -= 4;
                if (this.rageTime < 0) {
                    this.rageOn = false;
                }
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

    public static final void rollHit(final int n, final int n2, final int n3, final int n4) {
        if (n <= n2) {
            Fighter.critical = true;
        }
        else {
            Fighter.critical = false;
        }
        int n5;
        if ((n5 = n4 - n3 + 80) < 5) {
            n5 = 5;
        }
        if (n <= n5) {
            Fighter.evaded = false;
            return;
        }
        Fighter.evaded = true;
    }

    public final int getEdgeX() {
        return GameCanvas.party[Fighter.targetedHero].x - GameCanvas.party[Fighter.targetedHero].width - 10;
    }

    public final void drawIcon(final Graphics g, final int n, final int n2, final int n3, final Image image) {
        MapRenderer.drawFrame(g, n, n2, 20, 18, n3, image);
    }

    public final void aimAt(final int n, final int n2) {
        ResourceLoader.computeAngle(n - this.x, n2 - this.y);
    }

    public static final void readFightImgData(final int n) {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer("/res/fighter/").append(n).append(".mf").toString()));
        try {
            Fighter.fighterCoords[n] = new short[dataInputStream.readShort()];
            for (int i = 0; i < Fighter.fighterCoords[n].length; ++i) {
                Fighter.fighterCoords[n][i] = dataInputStream.readShort();
            }
            Fighter.fighterSeqs[n] = new short[dataInputStream.readByte()][];
            for (int j = 0; j < Fighter.fighterSeqs[n].length; ++j) {
                Fighter.fighterSeqs[n][j] = new short[dataInputStream.readShort()];
                for (int k = 0; k < Fighter.fighterSeqs[n][j].length; ++k) {
                    Fighter.fighterSeqs[n][j][k] = dataInputStream.readShort();
                }
            }
            Fighter.fighterTiming[n] = new byte[dataInputStream.readByte()][];
            for (int l = 0; l < Fighter.fighterTiming[n].length; ++l) {
                Fighter.fighterTiming[n][l] = new byte[dataInputStream.readByte()];
                for (int n2 = 0; n2 < Fighter.fighterTiming[n][l].length; ++n2) {
                    Fighter.fighterTiming[n][l][n2] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
            System.out.println(new StringBuffer("readFightImgData ex = ").append(ex).toString());
        }
    }

    public final int getDrawMode() {
        if (this.frameOffset == 2) {
            return 1;
        }
        return 0;
    }

    public final short getSequence(final int n) {
        return Fighter.fighterTiming[this.type][n][this.frame];
    }

    public final short[] getOffsets(final int n) {
        return Fighter.fighterSeqs[this.type][n - 1];
    }

    public final short[] getPartBounds(final int n, final int n2) {
        final int n3 = Math.abs(n) - 1;
        final short[] array = new short[4];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Fighter.fighterCoords[this.type][(n3 << 2) + i];
        }
        return array;
    }

    public final Image getImage(final int n) {
        return Fighter.fighterImages[this.type];
    }

    public int getStateIndex(final int n) {
        return -1;
    }

    public final int getFrameCount() {
        return Fighter.fighterTiming[this.type][this.getStateIndex(this.status) + this.frameOffset].length - 1;
    }
}
