package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect extends Actor {
    public static Image[] effectImages;
    public static short[][] effectCoords;
    public static short[][][] effectSeqs;
    public static byte[][][] effectTiming;

    public int timer;
    public int kind;
    private int drawParam;
    private static int drawColor;
    public static boolean active;
    public static boolean pendingFlag;
    public static int lastKind;

    public Effect() {
        Actor.register(Actor.world);
    }

    static {
        Effect.effectImages = new Image[36];
        Effect.effectCoords = new short[36][];
        Effect.effectSeqs = new short[36][][];
        Effect.effectTiming = new byte[36][][];
    }

    public static final void spawn(final int x, final int y, final int type, final int status, final int timer, final int dy, final int dx, final int kind) {
        final Effect effect;
        if ((effect = (Effect)GameData.findEntity(GameData.effectList)) == null) {
            return;
        }
        effect.x = x;
        effect.y = y;
        effect.type = (byte)type;
        effect.kind = kind;
        lastKind = kind;
        effect.status = (byte)status;
        effect.frame = 0;
        effect.timer = timer;
        effect.alive = true;
        effect.frameOffset = 0;
        effect.dy = dy;
        effect.dx = dx;
        effect.status = 0;
        effect.width = 20;
        effect.height = 20;
        Effect.active = effect.alive;
    }

    public final void reset(final int x, final int y, final int type) {
        this.x = x;
        this.y = y;
        this.type = (byte)type;
        this.status = 0;
        this.alive = true;
        this.timer = -1;
    }

    public final void resetAt(final int x, final int y) {
        this.x = x;
        this.y = y;
        this.type = 20;
        this.status = 0;
        this.alive = true;
        this.timer = -1;
    }

    public static final void setup(final Effect effect, final int type, final int x, final int y) {
        effect.type = (byte)type;
        effect.x = x;
        effect.y = y;
        effect.frame = 0;
        effect.kind = -1;
        effect.timer = Effect.effectTiming[effect.type][effect.getStateIndex(effect.status)].length - 2;
        effect.alive = true;
    }

    public final void render(final Graphics g) {
        this.paint(g);
        if (this.timer != -1 && this.timer-- <= 0) {
            this.alive = false;
        }
    }

    public final void start(final int x, final int y, final int drawParam, final int drawColor) {
        this.x = x;
        this.y = y;
        this.alive = true;
        this.timer = 15;
        this.drawParam = drawParam;
        Effect.drawColor = drawColor;
    }

    public final void drawFrame(final Graphics g) {
        if (this.alive) {
            DrawUtil.drawNumberCentered(g, this.drawParam, TileMap.toScreenX(this.x), TileMap.toScreenY(this.y + this.timer), DrawUtil.colorNumImage.getWidth() / 10, DrawUtil.colorNumImage.getHeight() / 5, Effect.drawColor, DrawUtil.colorNumImage);
            if (this.timer != -1 && this.timer-- <= 0) {
                this.alive = false;
            }
        }
    }

    public final void tickLooping() {
        this.updateByKind();
        if (this.frame < this.getFrameCount()) {
            ++this.frame;
        }
        else {
            this.frame = 0;
        }
    }

    public final void tickOnce() {
        if (this.frame < Effect.effectTiming[this.type][this.getStateIndex(this.status)].length - 1) {
            ++this.frame;
        }
        else {
            this.frame = 0;
            this.alive = false;
        }
    }

    // Runs the behaviour tied to this effect's kind once per tick.
    private void updateByKind() {
        this.move();
        switch (this.kind) {
            case 0: {
                if (this.frame == 45) {
                    GameData.shakeScreen(0, 10, 0, 30);
                }
                GameData.sprites[PlayerStats.activeIndex].frame = 7;
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    stopAll();
                }
                break;
            }
            case 1: {
                if (this.status == 0 && this.frame == this.getFrameCount()) {
                    ++this.status;
                    this.frame = 0;
                    this.y += 5;
                }
                if (this.status == 1) {
                    this.dy = -8;
                    if (this.x < GameData.enemies[Fighter.heroIndex].x && PlayerStats.pendingReset) {
                        PlayerStats.restart();
                        this.alive = false;
                    }
                }
                break;
            }
            case 2: {
                if (this.frame == 1) {
                    GameData.shakeScreen(0, 10, 0, 10);
                    GameData.flashScreen(0, 16711680, 3);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    stopAll();
                }
                break;
            }
            case 3: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    GameData.sprites[DrawUtil.selectedIndex].rageTime = 200;
                    GameData.sprites[DrawUtil.selectedIndex].rageOn = true;
                }
                break;
            }
            case 4: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    GameData.enemies[Fighter.heroIndex].speedBoost = true;
                    GameData.enemies[Fighter.heroIndex].speedTime = 6000;
                }
                break;
            }
            case 5: {
                if (GameData.sprites[PlayerStats.activeIndex].frame >= 5) {
                    GameData.sprites[PlayerStats.activeIndex].frame = 5;
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    spawn(120 + TileMap.camX, 320 + TileMap.camY, 0, 0, -1, 0, 0, 0);
                    GameData.sprites[PlayerStats.activeIndex].frame = 6;
                }
                break;
            }
            case 6: {
                switch (PlayerStats.activeIndex) {
                    case 0: {
                        if (GameData.sprites[PlayerStats.activeIndex].frame >= 5) {
                            GameData.sprites[PlayerStats.activeIndex].frame = 5;
                        }
                        break;
                    }
                    case 1: {
                        if (GameData.sprites[PlayerStats.activeIndex].frame >= 7) {
                            GameData.sprites[PlayerStats.activeIndex].frame = 7;
                        }
                        break;
                    }
                    case 2: {
                        if (GameData.sprites[PlayerStats.activeIndex].frame >= 10) {
                            GameData.sprites[PlayerStats.activeIndex].frame = 10;
                        }
                        break;
                    }
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    switch (PlayerStats.activeIndex) {
                        case 0: {
                            spawn(GameData.sprites[PlayerStats.activeIndex].x - 35, GameData.sprites[PlayerStats.activeIndex].y - 59, 5, 0, -1, 0, 0, 5);
                            GameData.setPhase(-1, 3);
                            break;
                        }
                        case 1: {
                            spawn(GameData.sprites[PlayerStats.activeIndex].x, GameData.sprites[PlayerStats.activeIndex].y, 15, 0, -1, 0, 0, 15);
                            GameData.setPhase(-1, 3);
                            break;
                        }
                        case 2: {
                            spawn(GameData.sprites[PlayerStats.activeIndex].x, GameData.sprites[PlayerStats.activeIndex].y, 23, 0, -1, 0, 0, 23);
                            break;
                        }
                    }
                }
                break;
            }
            case 7: {
                if (GameData.sprites[PlayerStats.activeIndex].frame >= 5) {
                    GameData.sprites[PlayerStats.activeIndex].frame = 5;
                }
                if (this.x < 200 + TileMap.camX) {
                    this.dy = 0;
                    if (this.timer == -1) {
                        this.timer = 11;
                        spawn(200 + TileMap.camX, 84 + TileMap.camY, 6, 0, -1, 0, 0, 6);
                    }
                }
                break;
            }
            case 8: {
                if (GameData.sprites[PlayerStats.activeIndex].frame >= 7) {
                    GameData.sprites[PlayerStats.activeIndex].frame = 7;
                }
                if (this.x < 210 + TileMap.camX) {
                    this.dy = 0;
                    if (this.timer == -1) {
                        this.timer = 11;
                        spawn(200 + TileMap.camX - 7, 84 + TileMap.camY - 10, 6, 0, -1, 0, 0, 6);
                    }
                }
                break;
            }
            case 9: {
                if (GameData.sprites[PlayerStats.activeIndex].frame >= 7) {
                    GameData.sprites[PlayerStats.activeIndex].frame = 7;
                }
                if (this.x < 200 + TileMap.camX) {
                    this.dy = 0;
                    if (this.timer == -1) {
                        this.timer = 11;
                        spawn(200 + TileMap.camX - 7, 84 + TileMap.camY - 10, 6, 0, -1, 0, 0, 6);
                    }
                }
                break;
            }
            case 10:
            case 11: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    PlayerStats.restart();
                }
                break;
            }
            case 12: {
                if (this.frame == 0) {
                    GameData.shakeScreen(0, 6, 0, 6);
                }
                if (this.frame == 9) {
                    GameData.flashScreen(0, 16711680, 3);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    stopAll();
                }
                break;
            }
            case 13: {
                if (this.frame == 8) {
                    this.dy = 0;
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    GameData.enemies[Fighter.heroIndex].shieldOn = true;
                    GameData.enemies[Fighter.heroIndex].shieldTime = 3000;
                }
                break;
            }
            case 14: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    if (GameData.sprites[DrawUtil.selectedIndex].status == 8) {
                        GameData.sprites[DrawUtil.selectedIndex].setState((byte)0);
                        GameData.owners[DrawUtil.selectedIndex] = (byte)DrawUtil.selectedIndex;
                    }
                    GameData.sprites[DrawUtil.selectedIndex].hp += GameData.sprites[DrawUtil.selectedIndex].maxHp >> 2;
                    if (GameData.sprites[DrawUtil.selectedIndex].hp > GameData.sprites[DrawUtil.selectedIndex].maxHp) {
                        GameData.sprites[DrawUtil.selectedIndex].hp = GameData.sprites[DrawUtil.selectedIndex].maxHp;
                    }
                    GameData.showNumber(GameData.sprites[DrawUtil.selectedIndex].x - 5, GameData.sprites[DrawUtil.selectedIndex].y - 45, GameData.sprites[DrawUtil.selectedIndex].maxHp >> 2, 2);
                }
                break;
            }
            case 15: {
                if (GameData.sprites[PlayerStats.activeIndex].frame >= 7) {
                    GameData.sprites[PlayerStats.activeIndex].frame = 7;
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    Effect.pendingFlag = true;
                    Scene.end();
                    Scene.start();
                }
                break;
            }
            case 17: {
                if (this.dy == 0) {
                    final int computeAngle = DrawUtil.computeAngle(GameData.enemies[Fighter.heroIndex].x - this.x, GameData.enemies[Fighter.heroIndex].y - (this.y + GameData.enemies[Fighter.heroIndex].height / 2));
                    this.dy = 32 * DrawUtil.sineTable[computeAngle] >> 6;
                    this.dx = 32 * DrawUtil.sineTable[(computeAngle + 10) % 40] >> 6;
                }
                if (this.x < GameData.enemies[Fighter.heroIndex].x) {
                    this.alive = false;
                    PlayerStats.restart();
                }
                break;
            }
            case 18: {
                if (this.frame == 6) {
                    final int computeAngle2 = DrawUtil.computeAngle(GameData.enemies[Fighter.heroIndex].x - this.x + 70, GameData.enemies[Fighter.heroIndex].y - (this.y - 20 + GameData.enemies[Fighter.heroIndex].height / 2));
                    this.dy = 24 * DrawUtil.sineTable[computeAngle2] >> 6;
                    this.dx = 24 * DrawUtil.sineTable[(computeAngle2 + 10) % 40] >> 6;
                }
                if (this.dy != 0) {
                    this.frame = 7;
                }
                if (this.x < GameData.enemies[Fighter.heroIndex].x + 70) {
                    this.alive = false;
                    PlayerStats.restart();
                }
                break;
            }
            case 19: {
                if (this.frame == 20) {
                    GameData.shakeScreen(0, 10, 0, 15);
                    GameData.flashScreen(0, -1, 6);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    stopAll();
                }
                break;
            }
            case 21: {
                if (this.frame == this.getFrameCount()) {
                    GameData.enemies[Fighter.heroIndex].freezeOn = true;
                    GameData.enemies[Fighter.heroIndex].freezeTime = 600;
                    this.alive = false;
                }
                break;
            }
            case 22: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    GameData.sprites[DrawUtil.selectedIndex].hp += GameData.sprites[2].level * 15 + 25;
                    if (GameData.sprites[DrawUtil.selectedIndex].hp > GameData.sprites[DrawUtil.selectedIndex].maxHp) {
                        GameData.sprites[DrawUtil.selectedIndex].hp = GameData.sprites[DrawUtil.selectedIndex].maxHp;
                    }
                    GameData.showNumber(GameData.sprites[DrawUtil.selectedIndex].x - 5, GameData.sprites[DrawUtil.selectedIndex].y - 45, GameData.sprites[2].level * 15 + 25, 2);
                }
                break;
            }
            case 23: {
                if (this.frame >= 17) {
                    GameData.sprites[PlayerStats.activeIndex].frame = 13;
                }
                else {
                    GameData.sprites[PlayerStats.activeIndex].frame = 10;
                }
                if (this.frame == 17) {
                    GameData.shakeScreen(0, 10, 0, 10);
                }
                if (this.frame == 6) {
                    GameData.setPhase(-1, 3);
                }
                if (this.frame == this.getFrameCount() - 2) {
                    GameData.sprites[PlayerStats.activeIndex].frame = GameData.sprites[PlayerStats.activeIndex].getFrameCount() - 1;
                    spawn(120 + TileMap.camX, 320 + TileMap.camY, 24, 0, -1, 0, 0, 24);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                }
                break;
            }
            case 24: {
                if (this.frame == 29) {
                    GameData.shakeScreen(0, 6, 0, 56);
                }
                if (this.frame == 68) {
                    GameData.setPhase(-1, 10);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    stopAll();
                }
                if (GameData.sprites[PlayerStats.activeIndex].frame >= GameData.sprites[PlayerStats.activeIndex].getFrameCount() - 1) {
                    GameData.sprites[PlayerStats.activeIndex].frame = GameData.sprites[PlayerStats.activeIndex].getFrameCount() - 1;
                }
                break;
            }
            case 26:
            case 29:
            case 32: {
                if (this.x > GameData.sprites[Fighter.playerIndex].x) {
                    this.alive = false;
                    endStage();
                }
                break;
            }
            case 27: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    GameData.sprites[PlayerStats.activeIndex].walked = 0;
                    GameData.sprites[PlayerStats.activeIndex].cooldown = 30;
                    GameData.dialogOpen = false;
                }
                break;
            }
            case 28: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                }
                break;
            }
            case 30: {
                if (this.frame == 6) {
                    GameData.shakeScreen(0, 10, 0, 10);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    for (int i = 0; i < GameData.spriteCount; ++i) {
                        if (GameData.sprites[i].status != 8) {
                            GameData.sprites[i].setState((byte)3);
                        }
                    }
                }
                break;
            }
            case 31: {
                if (this.frame == 20) {
                    GameData.shakeScreen(5, 0, 16, 0);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    for (int j = 0; j < GameData.spriteCount; ++j) {
                        if (GameData.sprites[j].status != 8) {
                            GameData.sprites[j].setState((byte)3);
                        }
                    }
                }
                break;
            }
            case 33: {
                if (this.frame == 6) {
                    GameData.shakeScreen(0, 10, 0, 10);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    for (int k = 0; k < GameData.spriteCount; ++k) {
                        if (GameData.sprites[k].status != 8) {
                            GameData.sprites[k].setState((byte)3);
                        }
                    }
                }
                break;
            }
            case 34: {
                if (GameData.enemies[0].frame >= GameData.enemies[0].getFrameCount() - 1) {
                    GameData.enemies[0].frame = 0;
                    Monster.canAct = false;
                }
                if (this.frame == 0) {
                    GameData.flashScreen(0, 7632994, 4);
                }
                if (this.frame == this.getFrameCount()) {
                    GameData.enemies[0].frame = GameData.enemies[0].getFrameCount() - 1;
                    this.alive = false;
                    spawn(GameData.enemies[0].x + 130, GameData.enemies[0].y + 30, 35, 0, -1, 0, 0, 35);
                }
                break;
            }
            case 35: {
                if (this.frame == 12) {
                    GameData.shakeScreen(0, 10, 0, 10);
                }
                GameData.enemies[0].frame = GameData.enemies[0].getFrameCount() - 1;
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    for (int l = 0; l < GameData.spriteCount; ++l) {
                        if (GameData.sprites[l].status != 8) {
                            GameData.sprites[l].setState((byte)3);
                        }
                    }
                }
                break;
            }
        }
        Effect.active = this.alive;
    }

    public static final void loadEffect(final int n) {
        if (Effect.effectImages[n] == null) {
            Effect.effectImages[n] = DrawUtil.loadResImage(12, new StringBuffer("e").append(n).toString());
            readEffectData(n);
        }
    }

    public static final void unloadEffect(final int n) {
        Effect.effectImages[n] = null;
        Effect.effectCoords[n] = null;
        Effect.effectSeqs[n] = null;
        Effect.effectTiming[n] = null;
    }

    // Effects 16 and 25 stay loaded.
    public static final void unloadAllEffects() {
        for (int i = 0; i < 36; ++i) {
            if (i != 25) {
                if (i == 16) {
                    continue;
                }
                unloadEffect(i);
            }
        }
    }

    public static final void readEffectData(final int n) {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer("/res/effect/").append(n).append(".mf").toString()));
        try {
            Effect.effectCoords[n] = new short[dataInputStream.readShort()];
            for (int i = 0; i < Effect.effectCoords[n].length; ++i) {
                Effect.effectCoords[n][i] = dataInputStream.readShort();
            }
            Effect.effectSeqs[n] = new short[dataInputStream.readByte()][];
            for (int j = 0; j < Effect.effectSeqs[n].length; ++j) {
                Effect.effectSeqs[n][j] = new short[dataInputStream.readShort()];
                for (int k = 0; k < Effect.effectSeqs[n][j].length; ++k) {
                    Effect.effectSeqs[n][j][k] = dataInputStream.readShort();
                }
            }
            Effect.effectTiming[n] = new byte[dataInputStream.readByte()][];
            for (int l = 0; l < Effect.effectTiming[n].length; ++l) {
                Effect.effectTiming[n][l] = new byte[dataInputStream.readByte()];
                for (int n2 = 0; n2 < Effect.effectTiming[n][l].length; ++n2) {
                    Effect.effectTiming[n][l][n2] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
            System.out.println(new StringBuffer("readEffectData ex = ").append(ex).toString());
        }
    }

    public static final void stopAll() {
        for (int i = 0; i < GameData.enemies.length; ++i) {
            if (GameData.enemies[i].alive) {
                GameData.enemies[i].setState((byte)3);
            }
        }
    }

    public static final void endStage() {
        if (Fighter.inRange) {
            GameData.sprites[Fighter.playerIndex].setState((byte)6);
        }
        else {
            GameData.sprites[Fighter.playerIndex].setState((byte)3);
        }
    }

    public final int getFrameCount() {
        return Effect.effectTiming[this.type][this.getStateIndex(this.status)].length - 1;
    }

    public final short getSequence(final int n) {
        return Effect.effectTiming[this.type][n][this.frame];
    }

    public final short[] getOffsets(final int n) {
        return Effect.effectSeqs[this.type][n - 1];
    }

    public final short[] getPartBounds(final int n, final int n2) {
        final int n3 = Math.abs(n) - 1;
        final short[] array = new short[4];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Effect.effectCoords[this.type][(n3 << 2) + i];
        }
        return array;
    }

    public final Image getImage(final int n) {
        return Effect.effectImages[this.type];
    }

    public final int getStateIndex(final int n) {
        return n;
    }
}
