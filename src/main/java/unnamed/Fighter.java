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
    public int targetIndex;
    public int defense;
    public int cooldown;
    public int agility;
    public int intellect;
    public int wisdom;
    public int bounceCount;
    public int facing;
    public int colorIndex;
    public int rangeX;
    public int walked;
    public int lifeSpan;
    public int phase;
    public int attackFlag;
    public static boolean inRange;
    public static boolean leftSide;
    public static int heroIndex;
    public static int enemyIndex;
    public static byte mode;
    public static int playerIndex;
    public static Vector pendingSprites;
    public static boolean paused;
    public static int sceneId;
    public boolean shieldOn;
    public int shieldTime;
    public boolean speedBoost;
    public int speedTime;
    public boolean freezeOn;
    public int freezeTime;
    public boolean rageOn;
    public int rageTime;
    public static int lastEventId;

    static {
        Fighter.fighterImages = new Image[17];
        Fighter.fighterCoords = new short[17][];
        Fighter.fighterSeqs = new short[17][][];
        Fighter.fighterTiming = new byte[17][][];
        Fighter.defaultSpeed = 100;
        Fighter.pendingSprites = new Vector();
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
    public final boolean updateChase(final int n) {
        if (!GameCanvas.isPaused() && !this.freezeOn) {
            if (this.walked < n) {
                this.walked += this.agility + ResourceLoader.randomRange(-1, 1);
                if (this.walked > n) {
                    this.walked = n;
                }
                this.rageTime -= 4;
                if (this.rageTime < 0) {
                    this.rageOn = false;
                }
                this.shieldTime -= this.level;
                if (this.shieldTime < 0) {
                    this.shieldOn = false;
                }
                this.speedTime -= this.level;
                if (this.speedTime < 0) {
                    this.speedBoost = false;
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

    public static final void updateSide(final int n, final int n2, final int n3, final int n4) {
        if (n <= n2) {
            Fighter.leftSide = true;
        }
        else {
            Fighter.leftSide = false;
        }
        int n5;
        if ((n5 = n4 - n3 + 80) < 5) {
            n5 = 5;
        }
        if (n <= n5) {
            Fighter.inRange = false;
            return;
        }
        Fighter.inRange = true;
    }

    public final int getEdgeX() {
        return GameCanvas.party[Fighter.playerIndex].x - GameCanvas.party[Fighter.playerIndex].width - 10;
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
