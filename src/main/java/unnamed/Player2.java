/*
 * Runs the party heroes on the field map and also holds the shared static item tables and gold.
 * Input arrives through command, which advances the follower trail and sets nextStatus and
 * pendingDir. tick then switches into nextStatus through setMode, which sets velocity from the
 * facing direction. think runs each frame: for a walking hero it checks enemies, NPCs, traps and
 * walkable tiles in handleCollision, and falls back to steer and nudge to slide round tile
 * corners. render writes the lead hero's state into the shared trail and places each follower at
 * its own older slot. clearTables must run before register, because an empty row is marked -1, not
 * by Java's default 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Mover {
    /**
     * Three rows of 15 slots; -1 marks an empty slot and clearTables resets all of them to -1.
     */
    public static int[][] equipment = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
    public int trailIndex;
    public static int gold = 0;
    /**
     * Each row is [itemId, category, x, y, count] for items of category below 11; itemId -1 means
     * free.
     */
    public static int[][] smallEntries = new int[20][5];
    /**
     * Each row holds itemId, category, x, y, copied item stats in columns 4 to 9 and the stack
     * count in column 15; itemId -1 means free.
     */
    public static int[][] entries = new int[160][16];
    /**
     * Last direction requested by command (0 to 3), or -1 when no direction is held;
     * handleCollision turns toward it and steer picks which tiles to test with it.
     */
    private static int pendingDir = -1;
    /**
     * Ring of recorded lead-hero states, one row per step as [x, y, frameOffset, status]; it stays
     * null until allocated, and resetTrail and render need it allocated.
     */
    public static int[][] trail = null;
    public boolean active;

    /**
     * Builds a visible party member that starts reading the trail at the given index.
     */
    public Player2(int type, int trailIndex) {
        this.type = (byte) type;
        this.trailIndex = trailIndex;
        this.active = true;
        this.alive = true;
        this.width = 8;
        this.height = 8;
        this.frameDelay = 2;
        this.dy = 0;
        this.dx = 0;
    }

    /**
     * Builds a hidden hero of type 0 with no trail position set.
     */
    public Player2() {
        this.frameDelay = 2;
        this.hidden = true;
        this.type = 0;
    }

    /**
     * Places the hero facing dir in idle mode. The gold argument sets the static total shared by
     * every instance. status and nextStatus are both 1, so the first tick does not trigger a mode
     * switch.
     */
    public final void setup(int x, int y, int dir, int gold) {
        this.x = x;
        this.y = y;
        Player2.gold = gold;
        this.width = 8;
        this.height = 8;
        this.active = true;
        this.alive = true;
        this.hidden = true;
        this.frameOffset = dir;
        this.facingDir = this.frameOffset;
        this.nextStatus = this.status = 1;
        this.dy = 0;
        this.dx = 0;
    }

    public final void refresh() {
        this.width = 8;
        this.height = 8;
        this.active = true;
        this.alive = true;
        this.hidden = true;
        this.dy = 0;
        this.dx = 0;
    }

    /**
     * Zeroes every trail row, then gives hero i the start index heroStride*i and stacks the whole
     * party on hero 0's position in idle mode. For example, with heroStride 10 hero 2 starts at
     * slot 20. advanceTrail moves all indices together, so these gaps stay fixed.
     */
    public static final void resetTrail() {
        int i;
        for (i = 0; i < trail.length; ++i) {
            for (int j = 0; j < trail[j].length; ++j) {
                trail[i][j] = 0;
            }
        }

        for (i = 0; i < GameCanvas.partySize; ++i) {
            GameCanvas.heroes[i].trailIndex = GameCanvas.heroStride * i;
            GameCanvas.heroes[i].status = 1;
            GameCanvas.heroes[i].x = GameCanvas.heroes[0].x;
            GameCanvas.heroes[i].y = GameCanvas.heroes[0].y;
        }
    }

    // Categories below 11 are counted in smallEntries, the rest get a full slot in entries.
    public static final boolean register(int itemId, int category, int x, int y, boolean autoQuery, int slot) {
        // For a small category, an id already present only raises its count in column 4; otherwise
        // the first row whose id is -1 is remembered as the free slot.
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
            // When no row is free, the item is refused and false is returned.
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
        // The item's stat row is read from itemTable before the duplicate check, so itemId must be
        // a valid index even when the item is already held.
        int[] item = ResourceLoader.itemTable[itemId];
        // An id already in entries only has its stack count in column 15 raised.
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i][0] == itemId) {
                ++entries[i][15];
                return true;
            }
        }
        // A caller can force a slot; -1 asks for the first free row, and the method returns false
        // when none is left.
        if (slot == -1) {
            slot = findFreeSlot();
        }
        if (slot == -1) {
            return false;
        }
        entries[slot][0] = itemId;
        entries[slot][1] = category;
        entries[slot][2] = x;
        entries[slot][3] = y;
        entries[slot][4] = item[4];
        entries[slot][15] = 1;
        // Categories 11 to 15 copy five stat columns (5 to 9) from the item row. Any other
        // category copies three (5 to 7).
        switch (category) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                entries[slot][5] = item[5];
                entries[slot][6] = item[6];
                entries[slot][7] = item[7];
                entries[slot][8] = item[8];
                entries[slot][9] = item[9];
                break;
            default:
                entries[slot][5] = item[5];
                entries[slot][6] = item[6];
                entries[slot][7] = item[7];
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

    /**
     * Takes one unit from the given row. A count of 3 becomes 2, while a count of 1 resets the
     * whole row to -1 so register and findFreeSlot can reuse it. For small categories an empty row
     * returns false; the entries path returns true in every case.
     */
    public static final boolean release(int index, int category) {
        if (category < 11) {
            if (smallEntries[index][0] != -1) {
                if (smallEntries[index][4] > 1) {
                    --smallEntries[index][4];
                    return true;
                } else {
                    for (int i = 0; i < smallEntries[index].length; ++i) {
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
                for (int i = 0; i < entries[index].length; ++i)
                    entries[index][i] = -1;
            }
        }
        return true;
    }

    public static final void addGold(int amount) {
        gold += amount;
    }

    public static final void subGold(int amount) {
        gold -= amount;
    }

    /**
     * Enters a mode from a clean state: frame 0, no velocity, facing facingDir. nextStatus falls
     * back to 1, so any mode other than 4 or the gameState 10 walk drops back to idle on the next
     * tick unless command asks for walking again.
     */
    public final void setMode(byte mode) {
        this.status = mode;
        this.frameOffset = this.facingDir;
        this.nextStatus = 1;
        this.frame = 0;
        this.dx = this.dy = 0;
        switch (this.status) {
            case 4:
                this.nextStatus = 4;
                break;
            // Walking sets a single-axis velocity of speeds[0]: direction 0 gives negative dy, 1
            // positive dy, 2 negative dx, 3 positive dx. In gameState 10 the walk is held as
            // nextStatus 3 but velocity stays zero.
            case 3:
                this.moving = true;
                if (GameCanvas.gameState == 10) {
                    this.nextStatus = 3;
                    return;
                }
                switch (this.frameOffset) {
                    case 0:
                        this.dy = -Mover.speeds[0];
                        break;
                    case 1:
                        this.dy = Mover.speeds[0];
                        break;
                    case 2:
                        this.dx = -Mover.speeds[0];
                        break;
                    case 3:
                        this.dx = Mover.speeds[0];
                        break;
                }
                break;
            case 1:
                this.moving = false;
        }
    }

    public final void setState(byte mode) {
        setMode(mode);
    }

    /**
     * Advances the animation while frames remain and wraps to 0 at the end. In status 2 the
     * post-decrement lets 36 ticks pass after a mode change, with idleTimer at 35, before frames
     * advance again. After that they advance every tick.
     */
    public final void tick() {
        if (this.frame < getFrameCount()) {
            if (this.status == 2) {
                if (this.idleTimer-- < 0) {
                    updateFrameTimer();
                }
            } else {
                updateFrameTimer();
            }
        } else {
            this.frame = 0;
        }
        // A pending mode switch resets the status-2 delay before entering the new mode.
        if (this.status != this.nextStatus) {
            this.idleTimer = 35;
            this.setMode(this.nextStatus);
        }
    }

    /**
     * Per-frame update. While CartoonPlayer.playing is set, only updateMovement runs. Otherwise a
     * walking hero runs handleCollision, then has its velocity rebuilt from frameOffset in case a
     * turn or nudge changed it.
     */
    public final void think() {
        this.tick();
        if (!CartoonPlayer.playing) {
            switch (this.status) {
                case 3:
                    this.moving = true;
                    this.handleCollision();
                    byte speed = Mover.speeds[0];
                    switch (this.frameOffset) {
                        case 0:
                            this.dx = 0;
                            this.dy = -speed;
                            break;
                        case 1:
                            this.dx = 0;
                            this.dy = speed;
                            break;
                        case 2:
                            this.dx = -speed;
                            this.dy = 0;
                            break;
                        case 3:
                            this.dx = speed;
                            this.dy = 0;
                            break;
                    }
                    break;
                case 1:
                    this.moving = false;
                    break;
            }
            // While touching a group 1 NPC, the trap, door and box checks are skipped for this
            // frame.
            if (GameCanvas.findCollider(this, 1) != -1)
                return;
            if (Trap.traps != null) {
                for (int i = 0; i < Trap.traps.length; ++i) {
                    if (Trap.traps[i] != null) {
                        this.intersects(Trap.traps[i]);
                    }
                }
            }
            // Door and box flags are rewritten every frame from the current overlap, so stepping
            // off one clears its flag.
            if (Door.doors != null) {
                for (int i = 0; i < Door.doors.length; ++i)
                    if (Door.doors[i] != null) {
                        Door.doors[i].active = this.intersects(Door.doors[i]);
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
            this.updateMovement();
        }
    }

    /**
     * Checks in a fixed priority order and stops at the first match: enemy NPC, friendly NPC, live
     * trap, free path, blocked path.
     */
    public final void handleCollision() {
        int npcIndex = GameCanvas.findCollider(this, 1);
        if (npcIndex != -1) {
            // Enemies in status 2 are ignored. Otherwise the hero stops, the encounter size, spawn
            // index and sprite group are copied into GameCanvas, and the group 1 NPC at that spawn
            // index is disabled with huntTimer 400 before the effect starts.
            if (GameCanvas.npcs[1][npcIndex].status != 2) {
                this.setMode((byte) 1);
                GameCanvas.encounterSize = GameCanvas.npcs[1][npcIndex].enemyCount;
                GameCanvas.enemyIndex = GameCanvas.npcs[1][npcIndex].spawnIndex;
                GameCanvas.encounterGroup = GameCanvas.npcs[1][npcIndex].spriteId;
                GameCanvas.npcs[1][GameCanvas.enemyIndex].alive = false;
                GameCanvas.npcs[1][GameCanvas.enemyIndex].huntTimer = 400;
                Effect.setup(GameCanvas.encounterEffect, 25, this.x, this.y);
                TaskFlow.recordProgress(GameCanvas.npcs[1][GameCanvas.enemyIndex]);
                System.out.println("碰撞到了敌人");
                return;
            }
        }
        // Touching a group 0 NPC stops the hero and makes that NPC follow and switch to mode 1.
        npcIndex = GameCanvas.findCollider(this, 0);
        if (npcIndex != -1) {
            this.setMode((byte) 1);
            GameCanvas.npcs[0][npcIndex].followPlayer = true;
            GameCanvas.npcs[0][npcIndex].setState((byte) 1);
            return;
        }
        // On a live trap the hero does not move but may still turn; setMode(3) rebuilds velocity
        // for the new facing.
        if (this.hitsTrap()) {
            if (this.frameOffset != pendingDir && pendingDir != -1) {
                this.facingDir = pendingDir;
                this.setMode((byte) 3);
            }
        } else if (ResourceLoader.canMoveTo(this.getBounds())) {
            this.move();
            if (this.frameOffset != pendingDir && pendingDir != -1) {
                this.facingDir = pendingDir;
                this.setMode((byte) 3);
            }
        } else if (!ResourceLoader.canMoveTo(this.getBounds())) {
            this.steer();
        }
    }

    /**
     * Only traps that are alive count; a dead trap the hero overlaps is ignored, and a null traps
     * array gives false.
     */
    public final boolean hitsTrap() {
        for (int i = 0; Trap.traps != null && i < Trap.traps.length; ++i) {
            if (Trap.traps[i] != null && this.intersects(Trap.traps[i]) && Trap.traps[i].alive) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as hitsTrap but returns the first matching trap, or null when none overlaps.
     */
    public final Trap findTrap() {
        for (int i = 0; Trap.traps != null && i < Trap.traps.length; ++i) {
            if (Trap.traps[i] != null && this.intersects(Trap.traps[i]) && Trap.traps[i].alive) return Trap.traps[i];
        }
        return null;
    }

    // Followers replay the lead hero's recorded positions with a frame delay.
    public final void render(Graphics g) {
        // Any index past the last row restarts at 0, so writing and reading wrap around the trail.
        if (this.trailIndex > Player2.trail.length - 1) {
            this.trailIndex = 0;
        }
        if (GameCanvas.heroes[0].trailIndex > Player2.trail.length - 1) {
            GameCanvas.heroes[0].trailIndex = 0;
        }
        int trailPos = this.trailIndex;
        // A negative index is read as slot 0.
        if (trailPos < 0) {
            trailPos = 0;
        }
        // Only a follower ticks its own animation here; the loop never reaches index 0.
        for (int i = 1; i < GameCanvas.heroes.length; ++i) {
            if (this.equals(GameCanvas.heroes[i])) {
                GameCanvas.heroes[i].tick();
            }
        }
        // The lead hero's current state is stored at its own index on every render. When this is
        // the lead hero, trailPos is that same slot, so it reads back its own position.
        Player2.trail[GameCanvas.heroes[0].trailIndex][0] = GameCanvas.heroes[0].x;
        Player2.trail[GameCanvas.heroes[0].trailIndex][1] = GameCanvas.heroes[0].y;
        Player2.trail[GameCanvas.heroes[0].trailIndex][2] = GameCanvas.heroes[0].frameOffset;
        Player2.trail[GameCanvas.heroes[0].trailIndex][3] = GameCanvas.heroes[0].status;
        this.x = Player2.trail[trailPos][0];
        this.y = Player2.trail[trailPos][1];
        this.frameOffset = Player2.trail[trailPos][2];
        // When the leader stands still, followers go idle at once instead of replaying an older
        // walking status from the trail.
        if (GameCanvas.heroes[0].status == 1) {
            this.nextStatus = 1;
        } else {
            this.nextStatus = (byte) Player2.trail[trailPos][3];
        }
        // A frame past the end of the current sequence, possible after a mode change, is clamped
        // to its last frame.
        if (this.frame > getFrameCount()) {
            this.frame = getFrameCount();
        }
        this.paint(g);
    }

    /**
     * Moves this hero's index and every follower's index one slot, keeping their gaps in the trail
     * unchanged.
     */
    public final void advanceTrail() {
        ++this.trailIndex;
        for (int i = 1; i < GameCanvas.heroes.length; ++i)
            GameCanvas.heroes[i].trailIndex++;
    }

    /**
     * Commands 1 to 4 step the trail, request walking and set facing and pendingDir to 0 to 3, the
     * directions setMode maps to velocity.
     */
    public final void command(int cmd) {
        switch (cmd) {
            case 1:
                advanceTrail();
                nextStatus = 3;
                facingDir = Player2.pendingDir = 0;
                return;
            case 2:
                advanceTrail();
                nextStatus = 3;
                facingDir = Player2.pendingDir = 1;
                return;
            case 3:
                advanceTrail();
                nextStatus = 3;
                facingDir = Player2.pendingDir = 2;
                return;
            case 4:
                advanceTrail();
                nextStatus = 3;
                facingDir = Player2.pendingDir = 3;
                return;
            // Command 5 stops the hero and talks to talkTarget.
            case 5:
                nextStatus = 1;
                dx = dy = 0;
                GameCanvas.talkToNpc(GameCanvas.talkTarget);
                return;
            // Any other command is ignored while the pointer is down. Otherwise it requests idle,
            // jumps to the last frame, clears velocity and drops pendingDir so no turn stays
            // queued.
            default:
                if (GameCanvas.pointerDown) {
                    return;
                }
                if (this.status != 1) {
                    this.nextStatus = 1;
                    this.frame = getFrameCount();
                }
                this.dx = this.dy = 0;
                pendingDir = -1;
                return;
        }
    }

    /**
     * Compares squared distances, so no square root is needed. The target point is raised by half
     * of targetHeight. Example: hero at (10, 20), target (13, 28) with height 8 gives a center of
     * (13, 24) and offsets (-3, -4); 9 + 16 = 25 ≤ 25 for radius 5, so the result is true.
     */
    public final boolean inRange(int x, int y, int targetHeight, int radius) {
        int distX = this.x - x;
        int distY = this.y - (y - targetHeight / 2);
        if (distX * distX + distY * distY <= radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * Sets every item and equipment cell to -1, the empty marker register, release and
     * findFreeSlot test for; any exception during the equipment reset is printed and the method
     * still returns.
     */
    public static final void clearTables() {
        int i;
        for (i = 0; i < Player2.smallEntries.length; ++i)
            for (int j = 0; j < Player2.smallEntries[i].length; ++j)
                Player2.smallEntries[i][j] = -1;
        for (i = 0; i < Player2.entries.length; ++i)
            for (int j = 0; j < Player2.entries[i].length; ++j)
                Player2.entries[i][j] = -1;
        try {
            for (i = 0; i < Player2.equipment.length; ++i)
                for (int j = 0; j < Player2.equipment[i].length; ++j)
                    Player2.equipment[i][j] = -1;
        } catch (Exception ex) {
            System.out.println(" array er : " + ex);
        }
    }

    // Slides around tile corners when the way ahead is partly blocked.
    public final void steer() {
        // The tile is taken at the point half a sprite height above y.
        int tileX = x / MapRenderer.TILE_SIZE;
        int tileY = (y - this.height / 2) / MapRenderer.TILE_SIZE;
        byte[] corner = new byte[5];
        // Runs only when the tile is not on the map border, so every ±1 neighbor lookup stays
        // inside tiles.
        if (tileY > 0 && tileX > 0 && tileY < MapRenderer.tiles.length - 1 && tileX < MapRenderer.tiles[0].length - 1) {
            // Moving vertically (0 or 1), corner[0..2] is the row ahead from left to right and
            // corner[3], corner[4] are the tiles to the left and right. Moving horizontally (2 or
            // 3), corner[0..2] is the column ahead from top to bottom and corner[3], corner[4] are
            // the tiles above and below.
            switch (Player2.pendingDir) {
                case 0:
                    corner[0] = MapRenderer.tiles[tileY - 1][tileX - 1];
                    corner[1] = MapRenderer.tiles[tileY - 1][tileX];
                    corner[2] = MapRenderer.tiles[tileY - 1][tileX + 1];
                    corner[3] = MapRenderer.tiles[tileY][tileX - 1];
                    corner[4] = MapRenderer.tiles[tileY][tileX + 1];
                    break;
                case 1:
                    corner[0] = MapRenderer.tiles[tileY + 1][tileX - 1];
                    corner[1] = MapRenderer.tiles[tileY + 1][tileX];
                    corner[2] = MapRenderer.tiles[tileY + 1][tileX + 1];
                    corner[3] = MapRenderer.tiles[tileY][tileX - 1];
                    corner[4] = MapRenderer.tiles[tileY][tileX + 1];
                    break;
                case 2:
                    corner[0] = MapRenderer.tiles[tileY - 1][tileX - 1];
                    corner[1] = MapRenderer.tiles[tileY][tileX - 1];
                    corner[2] = MapRenderer.tiles[tileY + 1][tileX - 1];
                    corner[3] = MapRenderer.tiles[tileY - 1][tileX];
                    corner[4] = MapRenderer.tiles[tileY + 1][tileX];
                    break;
                case 3:
                    corner[0] = MapRenderer.tiles[tileY - 1][tileX + 1];
                    corner[1] = MapRenderer.tiles[tileY][tileX + 1];
                    corner[2] = MapRenderer.tiles[tileY + 1][tileX + 1];
                    corner[3] = MapRenderer.tiles[tileY - 1][tileX];
                    corner[4] = MapRenderer.tiles[tileY + 1][tileX];
            }
            // Exactly one diagonal ahead is blocked, so the hero slides 4 pixels toward the open
            // side unless both side tiles are blocked. Example: moving up with the upper-left tile
            // blocked and the right tile open gives nudge(4, 0, 3).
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
                        this.x = tileX * MapRenderer.TILE_SIZE + this.width / 2;
                        break;
                    case 2:
                    case 3:
                        this.y = tileY * MapRenderer.TILE_SIZE + this.height;
                        break;
                }
            }
        }
    }

    // Side step of the corner slide: moves by (dx, dy) facing dir when the way is free.
    public final void nudge(int dx, int dy, int dir) {
        // Facing changes even when canMoveTo refuses the step; the velocity is then rebuilt from
        // this facing in think.
        this.dx = dx;
        this.dy = dy;
        this.frameOffset = dir;
        if (ResourceLoader.canMoveTo(this.getBounds())) {
            this.move();
        }
    }

    /**
     * Negative tile codes are tested by their magnitude. A tile is walkable when it appears in
     * walkableTiles, and blocked once the last entry has been checked without a match.
     */
    public final boolean isBlocked(byte tile) {
        int mapTile = Math.abs(tile);
        for (int i = 0; i < MapRenderer.walkableTiles.length; ++i) {
            if (mapTile == MapRenderer.walkableTiles[i]) {
                return false;
            }
            if (i >= MapRenderer.walkableTiles.length - 1) {
                return true;
            }
        }
        return false;
    }
}
