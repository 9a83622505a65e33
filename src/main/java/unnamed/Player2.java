package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Entity {
    public static int[][] emptyGrid = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
    public int frame;
    public static int score = 0;
    public static int[][] smallEntries = new int[20][5];
    public static int[][] entries = new int[160][16];
    private static int pendingDir = -1;
    public static int[][] frameStates = (int[][]) null;

    public Player2(int kind, int frames) {
        this.type = (byte) kind;
        this.frame = frames;
        this.active = true;
        this.alive = true;
        this.width = 8;
        this.height = 8;
        this.frameDelay = 2;
        this.dy = 0;
        this.dx = 0;
    }

    public Player2() {
        this.frameDelay = 2;
        this.paused = true;
        this.type = 0;
    }

    public final void setup(int x, int y, int dir, int score) {
        GameObject.applyDefaults(GameObject.defaults);
        this.x = x;
        this.y = y;
        Player2.score = score;
        this.width = 8;
        this.height = 8;
        this.active = true;
        this.alive = true;
        this.paused = true;
        this.dir = dir;
        this.targetDir = this.dir;
        this.nextMode = this.mode = 1;
        this.dy = 0;
        this.dx = 0;
    }

    public final void refresh() {
        GameObject.applyDefaults(GameObject.defaults);
        this.width = 8;
        this.height = 8;
        this.active = true;
        this.alive = true;
        this.paused = true;
        this.dy = 0;
        this.dx = 0;
    }

    public static final void syncFrames() {
        int i;
        for (i = 0; i < frameStates.length; ++i) {
            for (int i2 = 0; i2 < frameStates[i2].length; ++i2) {
                frameStates[i][i2] = 0;
            }
        }

        for (i = 0; i < GameCanvas.heroCount; ++i) {
            GameCanvas.heroes[i].frame = GameCanvas.heroStride * i;
            GameCanvas.heroes[i].mode = 1;
            GameCanvas.heroes[i].x = GameCanvas.heroes[0].x;
            GameCanvas.heroes[i].y = GameCanvas.heroes[0].y;
        }
    }

    // Categories below 11 are counted in smallEntries, the rest get a full slot in entries.
    public static final boolean register(int itemId, int category, int x, int y, boolean autoQuery, int extraMask) {
        if (category < 11) {
            int freeSlot = -1;
            for (int i = 0; i < smallEntries.length; ++i) {
                if (smallEntries[i][0] == itemId) {
                    ++smallEntries[i][4];
                    return true;
                }
                if (freeSlot == -1 && smallEntries[i][0] == -1) {
                    freeSlot = i;
                }
            }
            if (freeSlot != -1 && smallEntries[freeSlot][0] == -1) {
                smallEntries[freeSlot][0] = itemId;
                smallEntries[freeSlot][1] = category;
                smallEntries[freeSlot][2] = x;
                smallEntries[freeSlot][3] = y;
                smallEntries[freeSlot][4] = 1;
                return true;
            } else {
                return false;
            }
        }
        int[] extra = ResourceLoader.shopExtras[itemId];
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i][0] == itemId) {
                ++entries[i][15];
                return true;
            }
        }
        if (extraMask == -1) {
            extraMask = findFreeSlot();
        }
        if (extraMask == -1) {
            return false;
        }
        entries[extraMask][0] = itemId;
        entries[extraMask][1] = category;
        entries[extraMask][2] = x;
        entries[extraMask][3] = y;
        entries[extraMask][4] = extra[4];
        entries[extraMask][15] = 1;
        switch (category) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                entries[extraMask][5] = extra[5];
                entries[extraMask][6] = extra[6];
                entries[extraMask][7] = extra[7];
                entries[extraMask][8] = extra[8];
                entries[extraMask][9] = extra[9];
                break;
            default:
                entries[extraMask][5] = extra[5];
                entries[extraMask][6] = extra[6];
                entries[extraMask][7] = extra[7];
                break;
        }
        return true;
    }

    public static final int findFreeSlot() {
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i][0] == -1) {
                return i;
            }
        }
        return -1;
    }

    public static final boolean release(int index, int kind) {
        if (kind < 11) {
            if (smallEntries[index][0] != -1) {
                if (smallEntries[index][4] > 1) {
                    --smallEntries[index][4];
                    return true;
                } else {
                    int len = smallEntries[index].length;
                    for (int i = 0; i < len; ++i) {
                        smallEntries[index][i] = -1;
                    }
                    return true;
                }
            }
            return false;
        }
        if (entries[index][0] != -1) {
            if (entries[index][15] > 1) {
                --entries[index][15];
            } else {
                int len = entries[index].length;
                for (int i = 0; i < len; ++i)
                    entries[index][i] = -1;
            }
        }
        return true;
    }

    public static final void addScore(int s) {
        score += s;
    }

    public static final void subScore(int s) {
        score -= s;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
        this.dir = this.targetDir;
        this.nextMode = 1;
        this.animFrame = 0;
        this.dx = this.dy = 0;
        switch (this.mode) {
            case 4:
                this.nextMode = 4;
                break;
            case 3:
                this.moveFlag = true;
                if (GameCanvas.gameState == 10) {
                    this.nextMode = 3;
                    return;
                }
                switch (this.dir) {
                    case 0:
                        this.dy = -Entity.speeds[0];
                        break;
                    case 1:
                        this.dy = Entity.speeds[0];
                        break;
                    case 2:
                        this.dx = -Entity.speeds[0];
                        break;
                    case 3:
                        this.dx = Entity.speeds[0];
                        break;
                }
                break;
            case 1:
                this.moveFlag = false;
        }
        return;
    }

    public final void tick() {
        if (this.animFrame < getFrameCount()) {
            if (this.mode == 2) {
                if (this.holdTimer-- < 0) {
                    updateFrameTimer();
                }
            } else {
                updateFrameTimer();
            }
        } else {
            this.animFrame = 0;
        }
        if (this.mode != this.nextMode) {
            this.holdTimer = 35;
            this.setMode(this.nextMode);
        }
    }

    public final void think() {
        this.tick();
        if (!CartoonPlayer.playing) {
            switch (this.mode) {
                case 3:
                    this.moveFlag = true;
                    this.handleCollision();
                    byte speedy = 0;
                    byte speedx = 0;
                    speedx = Entity.speeds[0];
                    speedy = Entity.speeds[0];
                    switch (this.dir) {
                        case 0:
                            this.dx = 0;
                            this.dy = -speedy;
                            break;
                        case 1:
                            this.dx = 0;
                            this.dy = speedy;
                            break;
                        case 2:
                            this.dx = -speedx;
                            this.dy = 0;
                            break;
                        case 3:
                            this.dx = speedx;
                            this.dy = 0;
                            break;
                    }
                    break;
                case 1:
                    this.moveFlag = false;
                    break;
            }
            if (GameCanvas.findCollider(this, 1) != -1)
                return;
            if (Trap.traps != null) {
                for (int i = 0; i < Trap.traps.length; ++i) {
                    if (Trap.traps[i] != null) {
                        this.intersects(Trap.traps[i]);
                    }
                }
            }
            if (Door.doors != null) {
                for (int i = 0; i < Door.doors.length; ++i)
                    if (Door.doors[i] != null) {
                        Door.doors[i].canEnter = this.intersects(Door.doors[i]);
                    }
            }
            if (TreasureBox.boxes != null) {
                int i = 0;
                while (true) {
                    if (i >= TreasureBox.boxes.length) {
                        return;
                    }
                    if (TreasureBox.boxes[i] != null) {
                        TreasureBox.boxes[i].canOpen = this.intersects(TreasureBox.boxes[i]);
                    }
                    ++i;
                }
            }
        } else {
            this.scriptStep();
        }
    }

    public final void handleCollision() {
        int indexNpc = 0;
        if ((indexNpc = GameCanvas.findCollider(this, 1)) != -1) {
            if (GameCanvas.npcs[1][indexNpc].mode != 2) {
                this.setMode((byte) 1);
                GameCanvas.enemyKind = GameCanvas.npcs[1][indexNpc].kind;
                GameCanvas.enemyIndex = GameCanvas.npcs[1][indexNpc].indexInGroup;
                GameCanvas.enemyFlags = GameCanvas.npcs[1][indexNpc].spriteFlags;
                GameCanvas.npcs[1][GameCanvas.enemyIndex].alive = false;
                GameCanvas.npcs[1][GameCanvas.enemyIndex].respawnTimer = 400;
                Effect.start(GameCanvas.effectId, 25, this.x, this.y);
                TaskFlow.recordProgress(GameCanvas.npcs[1][GameCanvas.enemyIndex]);
                System.out.println("碰撞到了敌人");
                return;
            }
        }
        if ((indexNpc = GameCanvas.findCollider(this, 0)) != -1) {
            this.setMode((byte) 1);
            GameCanvas.npcs[0][indexNpc].touched = true;
            GameCanvas.npcs[0][indexNpc].setMode((byte) 1);
            return;
        }
        if (this.hitsTrap()) {
            if (this.dir != pendingDir && pendingDir != -1) {
                this.targetDir = pendingDir;
                this.setMode((byte) 3);
            }
        } else if (ResourceLoader.canMoveTo(this.nextPosition())) {
            this.commitMove();
            if (this.dir != pendingDir && pendingDir != -1) {
                this.targetDir = pendingDir;
                this.setMode((byte) 3);
            }
        } else if (!ResourceLoader.canMoveTo(this.nextPosition())) {
            this.steer();
        }
    }

    public final boolean hitsTrap() {
        for (int i = 0; i < Trap.traps.length; ++i) {
            if (this.intersects(Trap.traps[i]) && Trap.traps[i].alive) {
                return true;
            }
        }
        return false;
    }

    public final Trap findTrap() {
        for (int i = 0; i < Trap.traps.length; ++i) {
            if (this.intersects(Trap.traps[i]) && Trap.traps[i].alive) return Trap.traps[i];
        }
        return null;
    }

    // Followers replay the lead hero's recorded positions with a frame delay.
    public final void render(Graphics g) {
        if (this.frame > Player2.frameStates.length - 1) {
            this.frame = 0;
        }
        if (GameCanvas.heroes[0].frame > Player2.frameStates.length - 1) {
            GameCanvas.heroes[0].frame = 0;
        }
        int frame;
        if ((frame = this.frame) < 0) {
            frame = 0;
        }
        for (int i = 1; i < GameCanvas.heroes.length; ++i) {
            if (this.equals(GameCanvas.heroes[i])) {
                GameCanvas.heroes[i].tick();
            }
        }
        Player2.frameStates[GameCanvas.heroes[0].frame][0] = GameCanvas.heroes[0].x;
        Player2.frameStates[GameCanvas.heroes[0].frame][1] = GameCanvas.heroes[0].y;
        Player2.frameStates[GameCanvas.heroes[0].frame][2] = GameCanvas.heroes[0].dir;
        Player2.frameStates[GameCanvas.heroes[0].frame][3] = GameCanvas.heroes[0].mode;
        this.x = Player2.frameStates[frame][0];
        this.y = Player2.frameStates[frame][1];
        this.dir = Player2.frameStates[frame][2];
        if (GameCanvas.heroes[0].mode == 1) {
            this.nextMode = 1;
        } else {
            this.nextMode = (byte) Player2.frameStates[frame][3];
        }
        if (this.animFrame > getFrameCount()) {
            this.animFrame = getFrameCount();
        }
        this.draw(g);
    }

    public final void nextFrame() {
        ++this.frame;
        for (int i = 1; i < GameCanvas.heroes.length; ++i)
            GameCanvas.heroes[i].frame++;
    }

    public final void command(int cmd) {
        switch (cmd) {
            case 1:
                nextFrame();
                nextMode = (byte) 3;
                targetDir = Player2.pendingDir = 0;
                return;
            case 2:
                nextFrame();
                nextMode = (byte) 3;
                targetDir = Player2.pendingDir = 1;
                return;
            case 3:
                nextFrame();
                nextMode = (byte) 3;
                targetDir = Player2.pendingDir = 2;
                return;
            case 4:
                nextFrame();
                nextMode = (byte) 3;
                targetDir = Player2.pendingDir = 3;
                return;
            case 5:
                nextMode = 1;
                dx = dy = 0;
                GameCanvas.talkToNpc(GameCanvas.talkTarget);
                return;
            default:
                if (GameCanvas.pointerDown) {
                    return;
                }
                if (this.mode != 1) {
                    this.nextMode = 1;
                    this.animFrame = getFrameCount();
                }
                this.dx = this.dy = 0;
                pendingDir = -1;
                return;
        }
    }

    public final boolean inRange(int x, int y, int s, int sps) {
        int i = this.x - x;
        int j = this.y - (y - s / 2);
        if (i * i + j * j <= sps * sps) {
            return true;
        }
        return false;
    }

    public static final void clearTables() {
        int i;
        for (i = 0; i < Player2.smallEntries.length; ++i)
            for (int j = 0; j < Player2.smallEntries[i].length; ++j)
                Player2.smallEntries[i][j] = -1;
        for (i = 0; i < Player2.entries.length; ++i)
            for (int j = 0; j < Player2.entries[i].length; ++j)
                Player2.entries[i][j] = -1;
        try {
            for (i = 0; i < Player2.emptyGrid.length; ++i)
                for (int j = 0; j < Player2.emptyGrid[i].length; ++j)
                    Player2.emptyGrid[i][j] = -1;
        } catch (Exception ar_er) {
            System.out.println(" array er : " + ar_er);
        }
    }

    // Slides around tile corners when the way ahead is partly blocked.
    public final void steer() {
        int row = x / MapRenderer.TILE_SIZE;
        int col = (y - this.height / 2) / MapRenderer.TILE_SIZE;
        byte[] corner = new byte[5];
        if (col > 0 && row > 0 && col < MapRenderer.mapTiles.length - 1 && row < MapRenderer.mapTiles[0].length - 1) {
            switch (Player2.pendingDir) {
                case 0:
                    corner[0] = MapRenderer.mapTiles[col - 1][row - 1];
                    corner[1] = MapRenderer.mapTiles[col - 1][row];
                    corner[2] = MapRenderer.mapTiles[col - 1][row + 1];
                    corner[3] = MapRenderer.mapTiles[col][row - 1];
                    corner[4] = MapRenderer.mapTiles[col][row + 1];
                    break;
                case 1:
                    corner[0] = MapRenderer.mapTiles[col + 1][row - 1];
                    corner[1] = MapRenderer.mapTiles[col + 1][row];
                    corner[2] = MapRenderer.mapTiles[col + 1][row + 1];
                    corner[3] = MapRenderer.mapTiles[col][row - 1];
                    corner[4] = MapRenderer.mapTiles[col][row + 1];
                    break;
                case 2:
                    corner[0] = MapRenderer.mapTiles[col - 1][row - 1];
                    corner[1] = MapRenderer.mapTiles[col][row - 1];
                    corner[2] = MapRenderer.mapTiles[col + 1][row - 1];
                    corner[3] = MapRenderer.mapTiles[col - 1][row];
                    corner[4] = MapRenderer.mapTiles[col + 1][row];
                    break;
                case 3:
                    corner[0] = MapRenderer.mapTiles[col - 1][row + 1];
                    corner[1] = MapRenderer.mapTiles[col][row + 1];
                    corner[2] = MapRenderer.mapTiles[col + 1][row + 1];
                    corner[3] = MapRenderer.mapTiles[col - 1][row];
                    corner[4] = MapRenderer.mapTiles[col + 1][row];
            }
            if (this.isBlocked(corner[0]) && !this.isBlocked(corner[2]) || !this.isBlocked(corner[0]) && this.isBlocked(corner[2])) {
                switch (Player2.pendingDir) {
                    case 0:
                    case 1:
                        if (this.isBlocked(corner[3]) && this.isBlocked(corner[4])) {
                            return;
                        }

                        if (this.isBlocked(corner[0]) && !this.isBlocked(corner[4])) {
                            this.nudge(4, 0, 3);
                            return;
                        }

                        if (this.isBlocked(corner[2]) && !this.isBlocked(corner[3])) {
                            this.nudge(-4, 0, 2);
                            return;
                        }
                        return;
                    case 2:
                    case 3:
                        if (this.isBlocked(corner[3]) && this.isBlocked(corner[4])) {
                            return;
                        }

                        if (this.isBlocked(corner[0]) && !this.isBlocked(corner[4])) {
                            this.nudge(0, 4, 1);
                            return;
                        }

                        if (this.isBlocked(corner[2]) && !this.isBlocked(corner[3])) {
                            this.nudge(0, -4, 0);
                        }
                        break;
                }
            } else if (!this.isBlocked(corner[0]) && !this.isBlocked(corner[2])) {
                switch (Player2.pendingDir) {
                    case 0:
                    case 1:
                        if (!this.isBlocked(corner[3])) {
                            this.nudge(-4, 0, 2);
                            return;
                        } else {
                            if (!this.isBlocked(corner[4])) {
                                this.nudge(4, 0, 3);
                                return;
                            }
                            this.nudge(4, 0, 3);
                        }
                        return;
                    case 2:
                    case 3:
                        if (!this.isBlocked(corner[3])) {
                            this.nudge(0, -4, 0);
                            return;
                        } else {
                            if (!this.isBlocked(corner[4])) {
                                this.nudge(0, 4, 1);
                                return;
                            }
                            this.nudge(0, 4, 1);
                        }
                        break;
                }
            } else if (this.isBlocked(corner[0]) && this.isBlocked(corner[2]) && !this.isBlocked(corner[1])) {
                switch (Player2.pendingDir) {
                    case 0:
                    case 1:
                        this.x = row * MapRenderer.TILE_SIZE + this.width / 2;
                        break;
                    case 2:
                    case 3:
                        this.y = col * MapRenderer.TILE_SIZE + this.height;
                        break;
                }
            }
        }
    }

    public final boolean isBlocked(byte tiles) {
        int mapTile = Math.abs(tiles);
        int itemIndex = 0;
        for (int i = 0; i < MapRenderer.mapFlags.length; ++i) {
            if (mapTile == MapRenderer.mapFlags[i]) {
                return false;
            }
            if (itemIndex >= MapRenderer.mapFlags.length - 1) {
                return true;
            }
            ++itemIndex;
        }
        return false;
    }
}
