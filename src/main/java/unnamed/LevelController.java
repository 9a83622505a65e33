/*
 * Drives a hero's skill animation in battle, frame by frame. chooseSkill checks the acting hero's
 * MP against that hero's cost table and picks the next fight state. updateAttacks or
 * updatePowerSkill then runs on each update: it moves the selected party member into place, spawns
 * effects on set frames and charges MP. All of it reads shared static state, chiefly
 * Soldier.actingHero (0, 1 or 2, which picks the cost table and branch), ResourceLoader.skillIndex
 * and selectedIndex, and GameCanvas's party and enemy arrays.
 */
package unnamed;

public final class LevelController {

    /**
     * Soldier whose frame counter, MP and home position the update methods read and change. The
     * party member they reposition is taken from GameCanvas.party instead.
     */
    public Soldier soldier;

    public LevelController(Soldier soldier) {
        this.soldier = soldier;
    }

    /**
     * Plays a power skill. On frame 0 the selected party member is placed: hero 0 shifts 40 px
     * left, and heroes 1 and 2 go 60 px left of party[0], on its row. On one later frame an effect
     * spawns at a fixed screen point plus the camera offset. Speed is zeroed on every call.
     */
    public final void updatePowerSkill() {
        this.soldier.speed = 0;
        GameObject attacker = GameCanvas.party[ResourceLoader.selectedIndex];
        switch (Soldier.actingHero) {
        case 0:
            if (this.soldier.frame == 0) {
                // Relative shift, so it repeats on every call made while the frame is still 0.
                attacker.x -= 40;
            }
            if (this.soldier.frame == 4) {
                Effect.spawn(290 + MapRenderer.camX, 80 + MapRenderer.camY, 7, 0, -1, -10, 0, 7);
            }
            break;
        case 1:
            if (this.soldier.frame == 0) {
                attacker.x = GameCanvas.party[0].x - 60;
                attacker.y = GameCanvas.party[0].y;
            }
            if (this.soldier.frame == 6) {
                Effect.spawn(285 + MapRenderer.camX, 80 + MapRenderer.camY, 8, 0, -1, -10, 0, 8);
            }
            break;
        case 2:
            if (this.soldier.frame == 0) {
                attacker.x = GameCanvas.party[0].x - 60;
                attacker.y = GameCanvas.party[0].y;
            }
            if (this.soldier.frame == 6) {
                Effect.spawn(290 + MapRenderer.camX, 80 + MapRenderer.camY, 9, 0, -1, -10, 0, 9);
            }
            break;
        }
        // Reaching getFrameCount() ends the skill: the soldier goes back to homeX/homeY and
        // lastKind is cleared.
        if (this.soldier.frame == this.soldier.getFrameCount()) {
            this.soldier.moveTo(this.soldier.homeX, this.soldier.homeY);
            Effect.lastKind = -1;
        }
    }

    /**
     * Runs only on frame 0 and while enabled. Some moves shift the current x, others snap to
     * party[0]; taking enemy.y puts the attacker on the target's row. Unlisted combinations, such
     * as any hero's skill 3, leave the attacker where it is.
     */
    public final void updateMovement() {
        if (this.soldier.frame == 0 && enabled) {
            // Read before the switch, so targetedEnemy must be a valid index even for moves that
            // ignore the enemy.
            GameObject enemy = GameCanvas.enemies[Fighter.targetedEnemy];
            GameObject attacker = GameCanvas.party[ResourceLoader.selectedIndex];
            switch (Soldier.actingHero) {
            case 0:
                switch (ResourceLoader.skillIndex) {
                case 0:
                    attacker.x -= 40;
                    attacker.y = enemy.y;
                    return;
                case 1:
                    attacker.x -= 90;
                    return;
                default:
                    return;
                }
            case 1:
                switch (ResourceLoader.skillIndex) {
                case 0:
                case 2:
                    attacker.x -= 40;
                    attacker.y = enemy.y;
                    return;
                case 1:
                    attacker.x = GameCanvas.party[0].x - 50;
                    attacker.y = GameCanvas.party[0].y;
                    return;
                default:
                    return;
                }
            case 2:
                switch (ResourceLoader.skillIndex) {
                case 1:
                    attacker.x = GameCanvas.party[0].x - 40;
                    attacker.y = GameCanvas.party[0].y + 10;
                    return;
                case 2:
                    attacker.x -= 60;
                    attacker.y = enemy.y;
                    return;
                default:
                    return;
                }
            }
        }
    }

    /**
     * updateMovement runs first, so the attacker is in place before effects spawn from its
     * coordinates. Each skill spawns its effect and charges MP on one trigger frame. For example,
     * hero 1's skill 2 spawns effect 13 at 40 px left of and 20 px above the soldier on frame
     * getFrameCount() - 1, and takes 100 MP.
     */
    public final void updateAttacks() {
        updateMovement();

        if (enabled) {
            GameObject attacker = GameCanvas.party[ResourceLoader.selectedIndex];
            // Set on every enabled call, not just on the trigger frame.
            Soldier.hitPending = true;

            int skillCost;
            switch (Soldier.actingHero) {
            case 0:
                // Looked up before the inner switch, so skillIndex must be 0 to 3 here: each table
                // holds four entries, and a larger index throws ArrayIndexOutOfBoundsException.
                skillCost = bulletCosts[ResourceLoader.skillIndex];
                switch (ResourceLoader.skillIndex) {
                case 0:
                    // Matching a single frame value means MP is taken once per attack.
                    if (this.soldier.frame == 20) {
                        Effect.spawn(attacker.x - 60, attacker.y - 14, 1, 0, -1, 0, 0, 1);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                case 1:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        Effect.spawn(attacker.x - 55, attacker.y + 10, 2, 0, -1, 0, 0, 2);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                case 2:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        Effect.spawn(GameCanvas.party[ResourceLoader.selectedIndex].x, GameCanvas.party[ResourceLoader.selectedIndex].y, 3, 0, -1, 0, 0, 3);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                case 3:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        Effect.spawn(GameCanvas.enemies[Fighter.targetedEnemy].x, GameCanvas.enemies[Fighter.targetedEnemy].y, 4, 0, -1, 0, 0, 4);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 1:
                skillCost = missileCosts[ResourceLoader.skillIndex];

                switch (ResourceLoader.skillIndex) {
                case 0:
                    if (this.soldier.frame == 9) {
                        Effect.spawn(attacker.x - 30, attacker.y - 2, 11, 0, -1, 0, 0, 11);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                case 1:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        // One effect per living enemy, but MP is charged once: with three living
                        // enemies, three effects spawn and MP still drops by 50.
                        for (int i = 0; i < GameCanvas.enemies.length; i++) {
                            if (GameCanvas.enemies[i].alive) {
                                Effect.spawn(GameCanvas.enemies[i].x, GameCanvas.enemies[i].y, 12, 0, -1, 0, 0, 12);
                            }
                        }
                        this.soldier.mp -= skillCost;
                    }
                    break;
                case 2:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        Effect.spawn(this.soldier.x - 40, this.soldier.y - 20, 13, 0, -1, -8, 0, 13);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                case 3:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        Effect.spawn(GameCanvas.party[ResourceLoader.selectedIndex].x, GameCanvas.party[ResourceLoader.selectedIndex].y, 14, 0, -1, 0, 0, 14);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 2:
                skillCost = bombCosts[ResourceLoader.skillIndex];

                switch (ResourceLoader.skillIndex) {
                case 0:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        Effect.spawn(this.soldier.x - 25, this.soldier.y, 18, 0, -1, 0, 0, 18);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                case 1:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        Effect.spawn(attacker.x - 35, attacker.y + 18, 19, 0, -1, 0, 0, 19);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                case 2:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        Effect.spawn(attacker.x - 5, attacker.y - 18, 21, 0, -1, -10, 0, 21);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                case 3:
                    if (this.soldier.frame == this.soldier.getFrameCount() - 1) {
                        Effect.spawn(GameCanvas.party[ResourceLoader.selectedIndex].x, GameCanvas.party[ResourceLoader.selectedIndex].y + 16, 22, 0, -1, 0, 0, 22);
                        this.soldier.mp -= skillCost;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
        }

        // for these effect kinds the attack ends once the effect is no longer active
        if ((Effect.lastKind != 1) && (Effect.lastKind != 2) && (Effect.lastKind != 11) && (Effect.lastKind != 12) && (Effect.lastKind != 13) && (Effect.lastKind != 19) && (Effect.lastKind != 21)) {
            // Frame-count ending for every other kind, including -1 after a reset.
            if (this.soldier.frame == this.soldier.getFrameCount()) {
                this.soldier.moveTo(this.soldier.homeX, this.soldier.homeY);
                Effect.lastKind = -1;
            }
        } else if (!Effect.active) {
            // Pushing the frame to getFrameCount() leaves the soldier in the same end state as the
            // frame-count branch.
            this.soldier.moveTo(this.soldier.homeX, this.soldier.homeY);
            this.soldier.frame = this.soldier.getFrameCount();
            Effect.lastKind = -1;
        }
    }

    /**
     * Clears shaking first, so only hero 1's skill 3 leaves it set. With enough MP the state goes
     * through setFightState, and ResourceLoader.dirty is raised for each hero's skill 1. When MP
     * is short, fightState is written directly as 11; for example, 120 MP against skill 3's cost
     * of 200 gives 11.
     */
    public final static void chooseSkill() {
        ResourceLoader.selectedIndex = Soldier.actingHero;

        GameCanvas.shaking = false;

        switch (Soldier.actingHero) {
        case 0:
            if (GameCanvas.party[Soldier.actingHero].mp >= bulletCosts[ResourceLoader.skillIndex]) {
                switch (ResourceLoader.skillIndex) {
                case 0:
                case 3:
                    GameCanvas.setFightState((byte) 4);
                    break;
                case 1:
                    ResourceLoader.dirty = true;
                    GameCanvas.setFightState((byte) 4);
                    break;
                case 2:
                    GameCanvas.setFightState((byte) 9);
                    break;
                case 4:
                    GameCanvas.party[0].setState((byte) 11);
                    GameCanvas.setFightState((byte) 1);
                    break;
                }
            } else {
                GameCanvas.fightState = 11;
            }
            break;
        case 1:
            if (GameCanvas.party[1].mp >= missileCosts[ResourceLoader.skillIndex]) {
                switch (ResourceLoader.skillIndex) {
                case 1:
                    ResourceLoader.dirty = true;
                    GameCanvas.setFightState((byte) 4);
                    break;
                case 3:
                    GameCanvas.shaking = true;
                    GameCanvas.setFightState((byte) 9);
                    break;
                default:
                    GameCanvas.setFightState((byte) 4);
                    break;
                }
            } else {
                GameCanvas.fightState = 11;
            }
            break;
        case 2:
            if (GameCanvas.party[2].mp >= bombCosts[ResourceLoader.skillIndex]) {
                switch (ResourceLoader.skillIndex) {
                case 0:
                case 2:
                    GameCanvas.setFightState((byte) 4);
                    break;
                case 1:
                    ResourceLoader.dirty = true;
                    GameCanvas.setFightState((byte) 4);
                    break;
                case 3:
                    GameCanvas.setFightState((byte) 9);
                    break;
                }
            } else {
                GameCanvas.fightState = 11;
            }
            break;
        }
    }

    /**
     * MP costs indexed by skillIndex: bullet for hero 0, missile for hero 1, bomb for hero 2.
     * chooseSkill checks them and updateAttacks deducts the same values.
     */
    public static short[] bulletCosts = { 30, 50, 60, 60 };
    public static short[] missileCosts = { 30, 50, 100, 200 };
    public static short[] bombCosts = { 30, 50, 100, 60 };

    /**
     * While false, updateMovement does nothing and updateAttacks skips repositioning, spawning and
     * charges, but still runs its end checks.
     */
    public static boolean enabled = true;
}
