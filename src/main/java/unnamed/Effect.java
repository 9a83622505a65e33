/*
 * Runs short-lived effects, both animated skill effects and floating numbers. Their images and
 * frame tables are loaded per effect type into static arrays. spawn takes a free Effect from the
 * GameCanvas.skillEffects pool. On each tickLooping the effect moves, runs the behaviour for its
 * kind, then advances a frame. Kind behaviours fire game consequences at chosen frames: screen
 * shakes and flashes, hits on enemies or heroes, healing, timed status, and follow-up spawns. An
 * effect's type must have been loaded with loadEffect before its tables are read. The static
 * active flag copies the alive flag of whichever effect was spawned or updated last.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect extends GameObject {
    /**
     * The four tables are indexed by effect type 0 to 35 and stay null until loadEffect or
     * readEffectData fills that type.
     */
    public static Image[] effectImages;
    public static short[][] effectCoords;
    public static short[][][] effectSeqs;
    public static byte[][][] effectActions;

    /**
     * Calls left before render or drawFrame clears alive. A value of -1 means no time limit.
     */
    public int timer;
    /**
     * Selects the branch in updateByKind. setup stores -1, which matches no case.
     */
    public int kind;
    private int value;
    private int colorRow;
    /**
     * Written by spawn and at the end of updateByKind, so it reflects only the most recently
     * touched effect.
     */
    public static boolean active;
    public static boolean lightningPending;
    public static int lastKind;

    static {
        Effect.effectImages = new Image[36];
        Effect.effectCoords = new short[36][];
        Effect.effectSeqs = new short[36][][];
        Effect.effectActions = new byte[36][][];
    }

    public static final void spawn(final int x, final int y, final int type, final int status, final int timer, final int dx, final int dy, final int kind) {
        final Effect effect = (Effect)GameCanvas.findFreeObject(GameCanvas.skillEffects);
        // When the pool has no free object, the request is dropped without notice.
        if (effect == null) {
            return;
        }
        effect.x = x;
        effect.y = y;
        effect.type = (byte)type;
        effect.kind = kind;
        lastKind = kind;
        effect.status = (byte)status;
        effect.frame = 0;
        // Passing -1 leaves the effect alive until its kind behaviour ends it.
        effect.timer = timer;
        effect.alive = true;
        effect.frameOffset = 0;
        effect.dx = dx;
        effect.dy = dy;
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
        // With -1 the render countdown never expires this effect.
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
        // The timer becomes the action row's length minus 2. For a 10-entry row that is 8, and
        // render then clears alive on its ninth call.
        effect.timer = Effect.effectActions[effect.type][effect.getStateIndex(effect.status)].length - 2;
        effect.alive = true;
    }

    public final void render(final Graphics g) {
        this.paint(g);
        // Post-decrement means alive clears on the call where timer was already 0. A timer of 3
        // allows four calls, the last of which ends the effect after painting.
        if (this.timer != -1 && this.timer-- <= 0) {
            this.alive = false;
        }
    }

    public final void start(final int x, final int y, final int value, final int colorRow) {
        this.x = x;
        this.y = y;
        this.alive = true;
        // The number is drawn at y + timer, so as timer counts from 15 down to 0 the drawn y drops
        // by one per call. It stays alive for 16 calls.
        this.timer = 15;
        this.value = value;
        this.colorRow = colorRow;
    }

    public final void drawFrame(final Graphics g) {
        if (this.alive) {
            // Treats colorNumImage as a grid 10 cells wide and 5 high, with colorRow choosing the
            // row.
            ResourceLoader.drawNumberCentered(g, this.value, MapRenderer.toScreenX(this.x), MapRenderer.toScreenY(this.y + this.timer), ResourceLoader.colorNumImage.getWidth() / 10, ResourceLoader.colorNumImage.getHeight() / 5, this.colorRow, ResourceLoader.colorNumImage);
            if (this.timer != -1 && this.timer-- <= 0) {
                this.alive = false;
            }
        }
    }

    public final void tickLooping() {
        // Behaviour runs before the frame advances, so checks such as frame == getFrameCount() see
        // the last frame once before it wraps to 0.
        this.updateByKind();
        if (this.frame < this.getFrameCount()) {
            ++this.frame;
        }
        else {
            this.frame = 0;
        }
    }

    public final void tickOnce() {
        // Unlike tickLooping, this neither moves nor runs kind behaviour, and it ends the effect
        // after the last frame instead of looping.
        if (this.frame < Effect.effectActions[this.type][this.getStateIndex(this.status)].length - 1) {
            ++this.frame;
        }
        else {
            this.frame = 0;
            this.alive = false;
        }
    }

    public final void move() {
        this.x += this.dx;
        this.y += this.dy;
    }

    // Runs the behaviour tied to this effect's kind once per tick.
    private void updateByKind() {
        // Movement comes before the kind logic, so a dx change made below takes effect on the next
        // tick.
        this.move();
        switch (this.kind) {
            case 0: {
                if (this.frame == 45) {
                    GameCanvas.shakeScreen(0, 10, 0, 30);
                }
                // Holds the acting hero on frame 7 for as long as this effect runs.
                GameCanvas.party[Soldier.actingHero].frame = 7;
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    hitAllEnemies();
                }
                break;
            }
            case 1: {
                // Two phases: state 0 plays once, then state 1 drops 5 pixels and flies left 8
                // pixels per tick. It hits when it passes the targeted enemy's x, but only while
                // Soldier.hitPending is set.
                if (this.status == 0 && this.frame == this.getFrameCount()) {
                    ++this.status;
                    this.frame = 0;
                    this.y += 5;
                }
                if (this.status == 1) {
                    this.dx = -8;
                    if (this.x < GameCanvas.enemies[Fighter.targetedEnemy].x && Soldier.hitPending) {
                        Soldier.hitTargetedEnemy();
                        this.alive = false;
                    }
                }
                break;
            }
            case 2: {
                if (this.frame == 1) {
                    GameCanvas.shakeScreen(0, 10, 0, 10);
                    GameCanvas.flashScreen(0, 0xFF0000, 3);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    hitAllEnemies();
                }
                break;
            }
            case 3: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    // fillGauge subtracts 4 from rageTime per call, so 200 keeps rage on for 50
                    // calls and clears it on the 51st.
                    GameCanvas.party[ResourceLoader.selectedIndex].rageTime = 200;
                    GameCanvas.party[ResourceLoader.selectedIndex].rageOn = true;
                }
                break;
            }
            case 4: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    GameCanvas.enemies[Fighter.targetedEnemy].weakened = true;
                    // fillGauge subtracts the enemy's level per call, so a level-10 enemy stays
                    // weakened for 600 calls and recovers on the 601st.
                    GameCanvas.enemies[Fighter.targetedEnemy].weakenTime = 6000;
                }
                break;
            }
            case 5: {
                // Caps the hero at frame 5 so it holds its pose until this effect finishes.
                if (GameCanvas.party[Soldier.actingHero].frame >= 5) {
                    GameCanvas.party[Soldier.actingHero].frame = 5;
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    // Chains into a kind 0 effect at a fixed position relative to the camera.
                    spawn(120 + MapRenderer.camX, 320 + MapRenderer.camY, 0, 0, -1, 0, 0, 0);
                    GameCanvas.party[Soldier.actingHero].frame = 6;
                }
                break;
            }
            case 6: {
                // The pose cap and the follow-up effect depend on which hero, 0, 1 or 2, is
                // acting. Any other index gets neither.
                switch (Soldier.actingHero) {
                    case 0: {
                        if (GameCanvas.party[Soldier.actingHero].frame >= 5) {
                            GameCanvas.party[Soldier.actingHero].frame = 5;
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.party[Soldier.actingHero].frame >= 7) {
                            GameCanvas.party[Soldier.actingHero].frame = 7;
                        }
                        break;
                    }
                    case 2: {
                        if (GameCanvas.party[Soldier.actingHero].frame >= 10) {
                            GameCanvas.party[Soldier.actingHero].frame = 10;
                        }
                        break;
                    }
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    switch (Soldier.actingHero) {
                        case 0: {
                            spawn(GameCanvas.party[Soldier.actingHero].x - 35, GameCanvas.party[Soldier.actingHero].y - 59, 5, 0, -1, 0, 0, 5);
                            GameCanvas.setPhase(-1, 3);
                            break;
                        }
                        case 1: {
                            spawn(GameCanvas.party[Soldier.actingHero].x, GameCanvas.party[Soldier.actingHero].y, 15, 0, -1, 0, 0, 15);
                            GameCanvas.setPhase(-1, 3);
                            break;
                        }
                        case 2: {
                            spawn(GameCanvas.party[Soldier.actingHero].x, GameCanvas.party[Soldier.actingHero].y, 23, 0, -1, 0, 0, 23);
                            break;
                        }
                    }
                }
                break;
            }
            case 7: {
                if (GameCanvas.party[Soldier.actingHero].frame >= 5) {
                    GameCanvas.party[Soldier.actingHero].frame = 5;
                }
                // Stops at 200 pixels right of the camera. The timer == -1 check lets the
                // follow-up spawn happen only once, because the timer is set to 11 right
                // afterwards.
                if (this.x < 200 + MapRenderer.camX) {
                    this.dx = 0;
                    if (this.timer == -1) {
                        this.timer = 11;
                        spawn(200 + MapRenderer.camX, 84 + MapRenderer.camY, 6, 0, -1, 0, 0, 6);
                    }
                }
                break;
            }
            case 8: {
                if (GameCanvas.party[Soldier.actingHero].frame >= 7) {
                    GameCanvas.party[Soldier.actingHero].frame = 7;
                }
                if (this.x < 210 + MapRenderer.camX) {
                    this.dx = 0;
                    if (this.timer == -1) {
                        this.timer = 11;
                        spawn(200 + MapRenderer.camX - 7, 84 + MapRenderer.camY - 10, 6, 0, -1, 0, 0, 6);
                    }
                }
                break;
            }
            case 9: {
                if (GameCanvas.party[Soldier.actingHero].frame >= 7) {
                    GameCanvas.party[Soldier.actingHero].frame = 7;
                }
                if (this.x < 200 + MapRenderer.camX) {
                    this.dx = 0;
                    if (this.timer == -1) {
                        this.timer = 11;
                        spawn(200 + MapRenderer.camX - 7, 84 + MapRenderer.camY - 10, 6, 0, -1, 0, 0, 6);
                    }
                }
                break;
            }
            case 10:
            case 11: {
                // Kinds 10 and 11 strike only the targeted enemy, and only when the animation
                // ends.
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    Soldier.hitTargetedEnemy();
                }
                break;
            }
            case 12: {
                if (this.frame == 0) {
                    GameCanvas.shakeScreen(0, 6, 0, 6);
                }
                if (this.frame == 9) {
                    GameCanvas.flashScreen(0, 0xFF0000, 3);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    hitAllEnemies();
                }
                break;
            }
            case 13: {
                if (this.frame == 8) {
                    this.dx = 0;
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    GameCanvas.enemies[Fighter.targetedEnemy].sealed = true;
                    // Counted down by the enemy's level in fillGauge, just like weakenTime.
                    GameCanvas.enemies[Fighter.targetedEnemy].sealTime = 3000;
                }
                break;
            }
            case 14: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    // A hero in status 8 is first set back to state 0 and given its own slot owner
                    // entry.
                    if (GameCanvas.party[ResourceLoader.selectedIndex].status == 8) {
                        GameCanvas.party[ResourceLoader.selectedIndex].setState((byte)0);
                        GameCanvas.slotOwners[ResourceLoader.selectedIndex] = (byte)ResourceLoader.selectedIndex;
                    }
                    // Heals a quarter of maxHp, capped at maxHp: with maxHp 120 that is +30.
                    GameCanvas.party[ResourceLoader.selectedIndex].hp += GameCanvas.party[ResourceLoader.selectedIndex].maxHp >> 2;
                    if (GameCanvas.party[ResourceLoader.selectedIndex].hp > GameCanvas.party[ResourceLoader.selectedIndex].maxHp) {
                        GameCanvas.party[ResourceLoader.selectedIndex].hp = GameCanvas.party[ResourceLoader.selectedIndex].maxHp;
                    }
                    GameCanvas.showDamageNumber(GameCanvas.party[ResourceLoader.selectedIndex].x - 5, GameCanvas.party[ResourceLoader.selectedIndex].y - 45, GameCanvas.party[ResourceLoader.selectedIndex].maxHp >> 2, 2);
                }
                break;
            }
            case 15: {
                if (GameCanvas.party[Soldier.actingHero].frame >= 7) {
                    GameCanvas.party[Soldier.actingHero].frame = 7;
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    Effect.lightningPending = true;
                    TunnelRenderer.stop();
                    TunnelRenderer.start();
                }
                break;
            }
            case 17: {
                // The aim is worked out while dx is still 0. If the aim gives dx 0, it is worked
                // out again on the next tick.
                if (this.dx == 0) {
                    final int angle = ResourceLoader.computeAngle(GameCanvas.enemies[Fighter.targetedEnemy].x - this.x, GameCanvas.enemies[Fighter.targetedEnemy].y - (this.y + GameCanvas.enemies[Fighter.targetedEnemy].height / 2));
                    // (angle + 10) % 40 reads the table a quarter turn further on to get the
                    // second component. The >> 6 scales the result, so a table value of 64 yields
                    // 32 pixels per tick.
                    this.dx = 32 * ResourceLoader.cosTable[angle] >> 6;
                    this.dy = 32 * ResourceLoader.cosTable[(angle + 10) % 40] >> 6;
                }
                if (this.x < GameCanvas.enemies[Fighter.targetedEnemy].x) {
                    this.alive = false;
                    Soldier.hitTargetedEnemy();
                }
                break;
            }
            case 18: {
                if (this.frame == 6) {
                    // The target point is shifted 70 pixels right and 20 up, matching the +70 in
                    // the arrival test below.
                    final int angle = ResourceLoader.computeAngle(GameCanvas.enemies[Fighter.targetedEnemy].x - this.x + 70, GameCanvas.enemies[Fighter.targetedEnemy].y - (this.y - 20 + GameCanvas.enemies[Fighter.targetedEnemy].height / 2));
                    this.dx = 24 * ResourceLoader.cosTable[angle] >> 6;
                    this.dy = 24 * ResourceLoader.cosTable[(angle + 10) % 40] >> 6;
                }
                if (this.dx != 0) {
                    // While the effect is flying, the animation stays pinned on frame 7.
                    this.frame = 7;
                }
                if (this.x < GameCanvas.enemies[Fighter.targetedEnemy].x + 70) {
                    this.alive = false;
                    Soldier.hitTargetedEnemy();
                }
                break;
            }
            case 19: {
                if (this.frame == 20) {
                    GameCanvas.shakeScreen(0, 10, 0, 15);
                    GameCanvas.flashScreen(0, -1, 6);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    hitAllEnemies();
                }
                break;
            }
            case 21: {
                if (this.frame == this.getFrameCount()) {
                    GameCanvas.enemies[Fighter.targetedEnemy].freezeOn = true;
                    GameCanvas.enemies[Fighter.targetedEnemy].freezeTime = 600;
                    this.alive = false;
                }
                break;
            }
            case 22: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    // The heal amount comes from party member 2's level, not the healed hero's:
                    // level 4 gives 4*15+25 = 85.
                    GameCanvas.party[ResourceLoader.selectedIndex].hp += GameCanvas.party[2].level * 15 + 25;
                    if (GameCanvas.party[ResourceLoader.selectedIndex].hp > GameCanvas.party[ResourceLoader.selectedIndex].maxHp) {
                        GameCanvas.party[ResourceLoader.selectedIndex].hp = GameCanvas.party[ResourceLoader.selectedIndex].maxHp;
                    }
                    GameCanvas.showDamageNumber(GameCanvas.party[ResourceLoader.selectedIndex].x - 5, GameCanvas.party[ResourceLoader.selectedIndex].y - 45, GameCanvas.party[2].level * 15 + 25, 2);
                }
                break;
            }
            case 23: {
                // The acting hero shows frame 10 before effect frame 17 and frame 13 from then on.
                if (this.frame >= 17) {
                    GameCanvas.party[Soldier.actingHero].frame = 13;
                }
                else {
                    GameCanvas.party[Soldier.actingHero].frame = 10;
                }
                if (this.frame == 17) {
                    GameCanvas.shakeScreen(0, 10, 0, 10);
                }
                if (this.frame == 6) {
                    GameCanvas.setPhase(-1, 3);
                }
                // Two frames before the end, the hero is frozen near the end of its own animation
                // and the kind 24 finale is spawned.
                if (this.frame == this.getFrameCount() - 2) {
                    GameCanvas.party[Soldier.actingHero].frame = GameCanvas.party[Soldier.actingHero].getFrameCount() - 1;
                    spawn(120 + MapRenderer.camX, 320 + MapRenderer.camY, 24, 0, -1, 0, 0, 24);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                }
                break;
            }
            case 24: {
                if (this.frame == 29) {
                    GameCanvas.shakeScreen(0, 6, 0, 56);
                }
                if (this.frame == 68) {
                    GameCanvas.setPhase(-1, 10);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    hitAllEnemies();
                }
                // Keeps the acting hero on its second-to-last frame while the finale runs.
                if (GameCanvas.party[Soldier.actingHero].frame >= GameCanvas.party[Soldier.actingHero].getFrameCount() - 1) {
                    GameCanvas.party[Soldier.actingHero].frame = GameCanvas.party[Soldier.actingHero].getFrameCount() - 1;
                }
                break;
            }
            case 26:
            case 29:
            case 32: {
                // These are projectiles moving right that hit the targeted hero once they pass its
                // x.
                if (this.x > GameCanvas.party[Fighter.targetedHero].x) {
                    this.alive = false;
                    hitTargetedHero();
                }
                break;
            }
            case 27: {
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    // Empties the hero's gauge, grants a guard bonus of 30 and releases sceneBusy.
                    GameCanvas.party[Soldier.actingHero].actionGauge = 0;
                    GameCanvas.party[Soldier.actingHero].guardBonus = 30;
                    GameCanvas.sceneBusy = false;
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
                    GameCanvas.shakeScreen(0, 10, 0, 10);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    // Heroes in status 8 are skipped, and every other hero within partySize is put
                    // into state 3.
                    for (int i = 0; i < GameCanvas.partySize; ++i) {
                        if (GameCanvas.party[i].status != 8) {
                            GameCanvas.party[i].setState((byte)3);
                        }
                    }
                }
                break;
            }
            case 31: {
                if (this.frame == 20) {
                    GameCanvas.shakeScreen(5, 0, 16, 0);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    for (int j = 0; j < GameCanvas.partySize; ++j) {
                        if (GameCanvas.party[j].status != 8) {
                            GameCanvas.party[j].setState((byte)3);
                        }
                    }
                }
                break;
            }
            case 33: {
                if (this.frame == 6) {
                    GameCanvas.shakeScreen(0, 10, 0, 10);
                }
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    for (int k = 0; k < GameCanvas.partySize; ++k) {
                        if (GameCanvas.party[k].status != 8) {
                            GameCanvas.party[k].setState((byte)3);
                        }
                    }
                }
                break;
            }
            case 34: {
                // Loops enemy 0's animation back to frame 0 and keeps it from acting while this
                // effect plays.
                if (GameCanvas.enemies[0].frame >= GameCanvas.enemies[0].getFrameCount() - 1) {
                    GameCanvas.enemies[0].frame = 0;
                    Monster.canAct = false;
                }
                if (this.frame == 0) {
                    GameCanvas.flashScreen(0, 0x747862, 4);
                }
                if (this.frame == this.getFrameCount()) {
                    // Holds enemy 0 on its second-to-last frame, then hands off to a kind 35
                    // effect.
                    GameCanvas.enemies[0].frame = GameCanvas.enemies[0].getFrameCount() - 1;
                    this.alive = false;
                    spawn(GameCanvas.enemies[0].x + 130, GameCanvas.enemies[0].y + 30, 35, 0, -1, 0, 0, 35);
                }
                break;
            }
            case 35: {
                if (this.frame == 12) {
                    GameCanvas.shakeScreen(0, 10, 0, 10);
                }
                GameCanvas.enemies[0].frame = GameCanvas.enemies[0].getFrameCount() - 1;
                if (this.frame == this.getFrameCount()) {
                    this.alive = false;
                    for (int l = 0; l < GameCanvas.partySize; ++l) {
                        if (GameCanvas.party[l].status != 8) {
                            GameCanvas.party[l].setState((byte)3);
                        }
                    }
                }
                break;
            }
        }
        // Copied after every branch, so kinds without a case also update the flag.
        Effect.active = this.alive;
    }

    public static final void loadEffect(final int type) {
        if (Effect.effectImages[type] == null) {
            // The data file is read only when the image slot was empty, so a type loads once until
            // it is unloaded.
            Effect.effectImages[type] = ResourceLoader.loadResImage(12, "e" + type);
            readEffectData(type);
        }
    }

    public static final void unloadEffect(final int type) {
        Effect.effectImages[type] = null;
        Effect.effectCoords[type] = null;
        Effect.effectSeqs[type] = null;
        Effect.effectActions[type] = null;
    }

    // Effects 16 and 25 stay loaded.
    public static final void unloadAllEffects() {
        // Every other type slot is cleared, whether or not it was loaded.
        for (int i = 0; i < Effect.effectImages.length; ++i) {
            if (i != 25) {
                if (i == 16) {
                    continue;
                }
                unloadEffect(i);
            }
        }
    }

    public static final void readEffectData(final int type) {
        // File layout: a short count followed by that many shorts; a byte count of sequences, each
        // a short length followed by shorts; then a byte count of actions, each a byte length
        // followed by bytes.
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/effect/" + type + ".mf"));
        try {
            Effect.effectCoords[type] = new short[dataInputStream.readShort()];
            for (int i = 0; i < Effect.effectCoords[type].length; ++i) {
                Effect.effectCoords[type][i] = dataInputStream.readShort();
            }
            Effect.effectSeqs[type] = new short[dataInputStream.readByte()][];
            for (int j = 0; j < Effect.effectSeqs[type].length; ++j) {
                Effect.effectSeqs[type][j] = new short[dataInputStream.readShort()];
                for (int k = 0; k < Effect.effectSeqs[type][j].length; ++k) {
                    Effect.effectSeqs[type][j][k] = dataInputStream.readShort();
                }
            }
            Effect.effectActions[type] = new byte[dataInputStream.readByte()][];
            for (int l = 0; l < Effect.effectActions[type].length; ++l) {
                Effect.effectActions[type][l] = new byte[dataInputStream.readByte()];
                for (int m = 0; m < Effect.effectActions[type][l].length; ++m) {
                    Effect.effectActions[type][l][m] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
            System.out.println("readEffectData ex = " + ex);
        }
    }

    public static final void hitAllEnemies() {
        for (int i = 0; i < GameCanvas.enemies.length; ++i) {
            // Enemy slots that are not alive are skipped, and every live one is put into state 3.
            if (GameCanvas.enemies[i].alive) {
                GameCanvas.enemies[i].setState((byte)3);
            }
        }
    }

    public static final void hitTargetedHero() {
        // Uses the evaded flag left by the last Fighter.rollHit: an evaded hit gives state 6, and
        // a landed one gives state 3.
        if (Fighter.evaded) {
            GameCanvas.party[Fighter.targetedHero].setState((byte)6);
        }
        else {
            GameCanvas.party[Fighter.targetedHero].setState((byte)3);
        }
    }

    public final int getFrameCount() {
        // Returns the last index of the current status's action row.
        return Effect.effectActions[this.type][this.getStateIndex(this.status)].length - 1;
    }

    public final short getSequence(final int index) {
        // index picks the action row, and the current frame picks the entry in it.
        return Effect.effectActions[this.type][index][this.frame];
    }

    public final short[] getOffsets(final int sequence) {
        // Sequence numbers start at 1.
        return Effect.effectSeqs[this.type][sequence - 1];
    }

    public final short[] getPartBounds(final int part, final int image) {
        // Parts start at 1 with their sign ignored, so part 2 reads coords 4 to 7 of this effect
        // type.
        final int partIndex = Math.abs(part) - 1;
        final short[] bounds = new short[4];
        for (int i = 0; i < bounds.length; ++i) {
            bounds[i] = Effect.effectCoords[this.type][(partIndex << 2) + i];
        }
        return bounds;
    }

    public final Image getImage(final int image) {
        return Effect.effectImages[this.type];
    }

    public final int getStateIndex(final int status) {
        return status;
    }
}
