/*
 * A battle enemy driven by a numbered status: update runs the handler for the current status, then
 * tick advances the frame and switches to nextStatus when the animation ends. setup fills stats
 * from the enemy table. In idle, chooseTarget picks a hero and chooseAttackMode picks the attack,
 * while setState rolls the hit. The hero's takeDamage reads the static actingEnemy and attackType
 * set here. Skill states wait until every skill effect has died before the enemy walks home and
 * clears sceneBusy, and applyDamage handles damage dealt by Soldier.actingHero.
 */
package unnamed;

public final class Monster extends Fighter {
    // enemy types grouped by row; the row index becomes the facing
    private static int[][] facingGroups =
            new int[][]{
                    new int[]{0, 1, 2, 6, 7, 16, 17,
                            18, 19, 20, 21, 34},
                    new int[]{3, 4, 9, 10, 12,
                            15, 22, 23, 24, 25, 26},
                    new int[]{8, 5, 11, 13, 14,
                            27, 28, 29, 30, 31, 33},
                    new int[]{32}
            };
    /**
     * Index of the enemy whose attack is in progress; Soldier.takeDamage reads its attack and
     * weakened flag.
     */
    public static int actingEnemy;
    /**
     * 2, 9 or 11, matching the status the enemy will take; Soldier.takeDamage picks its damage
     * formula by it.
     */
    public static int attackType;
    /**
     * Cleared by tick while skill effects are alive, so the effect-spawning frame spawns nothing
     * more as the animation replays; restored once the effects end.
     */
    public static boolean canAct = true;

    public final void setup(
            int slot,
            int enemyId,
            int x,
            int y) {

        // Row columns 0 to 11 fill type, level, hp, attack, defense, agility, evasion, crit rate,
        // accuracy, width, height and gold in that order.
        short[] stats = ResourceLoader.enemyStats[enemyId];
        type = (byte) stats[0];

        level = stats[1];

        hp = stats[2];
        maxHp = stats[2];

        attack = stats[3];
        defense = stats[4];
        agility = stats[5];
        evasion = stats[6];
        critRate = stats[7];
        accuracy = stats[8];
        width = stats[9];
        height = stats[10];

        gold = stats[11];

        spriteId = enemyId;

        this.slot = slot;

        homeX =
                this.x = MapRenderer.camX +x;
        homeY =
                this.y = MapRenderer.camY + y;

        frameOffset = 0;

        facingDir = 0;
        alive = true;

        weakened = false;
        sealed = false;
        freezeOn = false;

        attackFlag = 0;
        status = 0;
        nextStatus = 0;

        frameDelay = 2;
        frame = 0;

        Fighter.defeatedCount = 0;

        // ordinary enemies get a random level shift with scaled stats
        if (spriteId < 9) {
            // With randomRange(-1, 1) the level moves by a tenth of level plus 10, so level 20
            // becomes 17, 20 or 23. hp and attack are then rescaled through scaleStat by new level
            // over table level, which is 1.15 for 23. Each setup also resets the shared defeated
            // count that getAttackType reads.
            level +=

                    (level + 10) * ResourceLoader.randomRange(-1, 1) / 10;
            hp = maxHp =
                    GameCanvas.scaleStat((double) level / stats[1] * hp);
            attack = GameCanvas.scaleStat((double) level / stats[1] * attack);
        }

        // An id found in row i faces i; an id in no row keeps the facing it had.
        for (int i = 0; i < facingGroups.length; i++) {
            for (int j = 0; j < facingGroups[i].length; j++) {
                if (enemyId == facingGroups[i][j]) {
                    facing = i;
                    break;
                }
            }
        }
    }

    /**
     * On the second-to-last frame the targeted hero enters 6 when evaded or 3 when hit, so its
     * damage runs while this enemy finishes; on the last frame the enemy walks home.
     */
    public final void updateHit(int enemyIndex) {
        actingEnemy = enemyIndex;

        if (frame == (getFrameCount() - 1)) {
            if (evaded) {
                GameCanvas.party[targetedHero].setState((byte) 6);
            } else {
                GameCanvas.party[targetedHero].setState((byte) 3);
            }
        }

        if (frame == getFrameCount()) {
            this.moveTo(homeX, homeY);
            attackFlag = 0;
        }
    }

    /**
     * Types 12 to 16 only spawn their effect on the second-to-last frame and return; going home
     * waits for tick to see every skill effect gone. Other types walk home when the frame count is
     * reached.
     */
    public final void updateSkillAttack(int enemyIndex) {
        actingEnemy = enemyIndex;

        if (type == 12) {
            if (frame == (getFrameCount() - 1) && canAct) {
                Effect.spawn(x + 60, y - 20, 26, 0, -1, 11, 0, 26);
            }
            return;
        }
        if (type == 13) {
            if (frame == (getFrameCount() - 1) && canAct) {
                Effect.spawn(x + 50, y - 12, 29, 0, -1, 10, 0, 29);
            }
            return;
        }
        if (type == 14) {
            if (frame == (getFrameCount() - 1) && canAct) {
                for (int i = 0; i < GameCanvas.party.length; i++) {
                    Effect.spawn(GameCanvas.party[i].x,
                            GameCanvas.party[i].y, 30, 0, -1, 0, 0,
                            30);
                }
            }
            return;
        }
        if (type == 15) {
            if (frame == (getFrameCount() - 1) && canAct) {
                Effect.spawn(GameCanvas.party[0].x - 30, GameCanvas.party[0].y + 148, 31, 0, -1, 0, 0, 31);
            }
            return;
        }
        if (type == 16) {
            if (frame == (getFrameCount() - 1) && canAct) {
                Effect.spawn(x + 110, y + 140, 33, 0, -1, 0, 0,
                        33);
            }
            return;
        }

        if (frame == getFrameCount()) {
            this.moveTo(homeX, homeY);
            attackFlag = 0;
        }
    }

    /**
     * Only sprite 13 has an effect here, spawned one frame before the end; its power attack below
     * spawns two frames before.
     */
    public final void updateSpecialAttack(int enemyIndex) {
        actingEnemy = enemyIndex;
        if (spriteId == 13) {
            if (frame == (getFrameCount() - 1) && canAct) {
                Effect.spawn(x + 70, y - 5, 32, 0, -1, 4, 0,
                        32);
            }
        }
    }

    public final void updatePowerAttack(int enemyIndex) {
        actingEnemy = enemyIndex;
        if (spriteId == 13) {
            if (frame == (getFrameCount() - 2) && canAct) {
                Effect.spawn(x + 67, y - 116, 34, 0, -1, 0, 0,
                        34);
            }
        }
    }

    /**
     * Does nothing while sceneBusy or until fillGauge(200) returns true; if the picked hero is not
     * alive nothing else happens this call.
     */
    public final void chooseTarget() {
        if (GameCanvas.sceneBusy) {
            return;
        }

        if (!fillGauge(200)) {
            return;
        }

        targetedHero = pickTarget();
        if (GameCanvas.party[targetedHero].alive) {
            aimAt(GameCanvas.party[targetedHero].x,
                    GameCanvas.party[targetedHero].y +
                            GameCanvas.queueOffsetY(this.type, slot));

            chooseAttackMode();

            // In hard mode an enemy below 7500 hp switches to fixed high attack, accuracy and crit
            // values, overwriting its own.
            if (GameCanvas.hardMode && hp < 7500) {
                attack = 1000;
                accuracy = 300;
                critRate = 100;
            }

            if (attackType == 2) {
                // Sprite 13 takes special status 10 half the time after moving level with the
                // hero. Otherwise the enemy is placed at getEdgeX() on the hero's y, 60 further
                // left for sprite 13, and enters status 2.
                if (spriteId == 13 && ResourceLoader.randomRange(0, 1) == 0) {
                    moveTo(x,
                            GameCanvas.party[targetedHero].y);
                    this.setState((byte) 10);
                    return;
                }

                this.x = getEdgeX();
                this.y = GameCanvas.party[targetedHero].y;
                if (spriteId == 13) {
                    x -= 60;
                }
                this.setState((byte) 2);
            } else if (attackType == 11) {
                // Types 12 and 13 first run status 7, which setState chains into 11.
                switch (type) {
                    case 12:
                    case 13:
                        moveTo(x,
                                GameCanvas.party[targetedHero].y);
                        this.setState((byte) 7);
                        return;
                    default:
                        this.setState((byte) 11);
                        return;
                }
            } else if (attackType == 9) {
                this.setState((byte) 9);
            }
        }
    }

    /**
     * Damage this enemy takes from Soldier.actingHero: frame 0 starts the first idle hit effect
     * and the last frame computes the loss.
     */
    public final void applyDamage() {
        if (frame == 0) {
            for (int i = 0; i < GameCanvas.hitEffects.length; i++) {
                if (!GameCanvas.hitEffects[i].alive) {
                    GameCanvas.hitEffects[i].resetAt(x, y);
                    break;
                }
            }
        }
        if (frame == getFrameCount()) {
            // A raging hero turns a normal hit critical 30 percent of the time.
            if (GameCanvas.party[Soldier.actingHero].rageOn) {
                if (!critical && ResourceLoader.randomRange(1, 100) <= 30) {
                    critical = true;
                }
            }

            int loss = 0;
            // Base loss is (100 - defense) percent of hero attack plus 1, so defense 20 and attack
            // 50 give 41. Skill 0 triples it and skill 1 doubles it, and a critical replaces the
            // base with 1.5 times attack. Mode 9 is five times attack, and any other skill index
            // yields 0.
            if (mode == 11) {
                switch (ResourceLoader.skillIndex) {
                    default:
                        break;
                    case 0:
                        loss =
                                (100 - defense) *
                                        GameCanvas.party[Soldier.actingHero].attack / 100 + 1;

                        if (critical) {
                            loss =
                                    GameCanvas.party[Soldier.actingHero].attack * 3 / 2;
                        }
                        loss *= 3;
                        break;
                    case 1:
                        loss =
                                (100 - defense) *
                                        GameCanvas.party[Soldier.actingHero].attack / 100 + 1;
                        if (critical) {
                            loss =
                                    GameCanvas.party[Soldier.actingHero].attack * 3 / 2;
                        }
                        loss *= 2;
                        break;
                }
            } else if (mode == 9) {
                loss = GameCanvas.party[Soldier.actingHero].attack * 5;
            } else if (mode == 2 || mode == 10) {
                loss =
                        (100 - defense) * GameCanvas.party[Soldier.actingHero].attack / 100 + 1;
                if (critical) {
                    loss =
                            GameCanvas.party[Soldier.actingHero].attack * 3 / 2 + 5;

                }
            }

            // Loss shifts by up to a tenth either way, so 41 gives 37 to 45; rage then multiplies
            // it by 1.5, rounding down.
            loss += ResourceLoader.randomRange(-loss * 10 / 100, loss * 10 / 100);
            if (GameCanvas.party[Soldier.actingHero].rageOn) {
                loss = loss * 3 / 2;
            }
            hp -= loss;
            if (critical) {
                GameCanvas.showDamageNumber(x - 4,
                        y - 45, loss, 1);
            } else {
                GameCanvas.showDamageNumber(x - 4,
                        y - 45, loss, 0);
            }
        }
        if (frame == getFrameCount()) {
            if (hp <= 0) {
                this.setState((byte) 8);
            }
        }
    }

    /**
     * Enemy tier for chooseAttackMode: 0 normal only, 1 adds skills, 2 adds power. Sprite 9 rises
     * to 1 once the defeated count reaches 2.
     */
    public final int getAttackType() {
        switch (spriteId) {
            case 9:
                if (defeatedCount == 2) {
                    return 1;
                } else {
                    return 0;
                }
            case 10:
            case 11:
            case 12:
                return 1;
            case 13:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Picks at random among heroes whose status is not 8, rebuilding the shared Vector on each
     * call.
     */
    public final static int pickTarget() {
        targetCandidates.removeAllElements();
        for (int i = 0; i < GameCanvas.party.length; i++) {
            if (GameCanvas.party[i].status != 8) {
                targetCandidates.addElement(new Integer(i));
            }
        }
        return ((Integer) targetCandidates.elementAt(ResourceLoader.randomRange(0,
                targetCandidates.size() - 1))).intValue();
    }

    /**
     * Every change restarts the animation and clears movement; status 7 is followed by 11, and all
     * others by 0.
     */
    public final void setState(byte newStatus) {
        status = newStatus;
        frameOffset = facingDir;
        nextStatus = status == 7 ? (byte) 11 : 0;

        frame = 0;

        dx = 0;
        dy = 0;

        switch (status) {
            case 2:
            case 10:
            case 11:

                // Attack states roll 1 to 100 once at their start; weakness lowers accuracy by 30.
                Fighter.hitRoll = ResourceLoader.randomRange(1, 100);
                if (weakened) {
                    Fighter.rollHit(Fighter.hitRoll,
                            critRate,
                            GameCanvas.party[targetedHero].evasion,
                            accuracy - 30);
                } else {
                    Fighter.rollHit(Fighter.hitRoll,
                            critRate,
                            GameCanvas.party[targetedHero].evasion,
                            accuracy);
                }
                break;
            case 8:
                TaskFlow.onMonsterKilled(this);
                break;
            case 6:
                x -= 20;
                y -= 15;
                return;
            case 0:
                // Idle immediately looks for a target, which may move the enemy into an attack
                // state.
                chooseTarget();
                return;
            case 3:
                // Critical hits flash the screen red except in mode 9.
                if (!critical || mode == 9) {
                    break;
                }
                GameCanvas.flashScreen(0xFF0000, 2);
                break;
        }
    }

    public final void chooseAttackMode() {
        // Tier 0 or sealed enemies always make normal attacks. Otherwise a roll of 0 to 4 decides:
        // 0 to 2 normal; 3 skill, or power in hard mode at 7500 hp or less; 4 skill for tier 1,
        // power for tier 2 unless hard mode above 7500 hp.
        if (getAttackType() == 0 || sealed) {
            attackType = 2;
            return;
        }

        switch (ResourceLoader.randomRange(0, 4)) {

            case 3:
                attackType = 11;
                if (GameCanvas.hardMode && hp <= 7500) {
                    attackType = 9;
                }
                break;
            case 4:
                if (getAttackType() == 1) {
                    attackType = 11;
                } else {
                    attackType = 9;
                    if (GameCanvas.hardMode && hp > 7500) {
                        attackType = 11;
                    }
                }
                break;
            default:
                attackType = 2;
                break;
        }
    }

    public final void tick() {
        switch (status) {
            default:
            case 7:
                // Default and status 7 advance one frame per tick.
                if (frame < getFrameCount()) {
                    frame++;
                } else {
                    setState(nextStatus);
                }
                break;
            case 0:
                // The counter is tested before it drops, so with frameDelay 2 idle advances one
                // frame every three ticks.
                if (frame < getFrameCount()) {
                    if (frameTimer-- <= 0) {
                        frameTimer = frameDelay;
                        frame++;
                    }
                } else {
                    setState(nextStatus);
                }
                break;
            case 9:
            case 10:
            case 11:
                if (frame < getFrameCount()) {
                    frame++;
                } else {
                    // After the animation ends the enemy stays in this state while any skill
                    // effect lives; types other than 12 to 14 replay from frame 0 meanwhile.
                    for (int i = 0; i < GameCanvas.skillEffects.length; i++) {
                        if (GameCanvas.skillEffects[i].alive) {
                            canAct = false;
                            if (type != 12 && type != 13 &&
                                    type != 14) {
                                frame = 0;
                            }
                            return;
                        }
                    }
                    // With every effect gone the enemy walks home and releases sceneBusy for the
                    // next actor.
                    moveTo(homeX, homeY);
                    attackFlag = 0;
                    GameCanvas.sceneBusy = false;

                    setState(nextStatus);
                    canAct = true;
                }
                break;
        }
    }

    public final void update(int enemyIndex) {
        switch (status) {
            case 0:
                chooseTarget();
                break;
            case 2:
                updateHit(enemyIndex);
                break;
            case 11:
                updateSkillAttack(enemyIndex);
                break;
            case 10:
                updateSpecialAttack(enemyIndex);
                break;
            case 9:
                critical = true;
                updatePowerAttack(enemyIndex);
                break;
            case 3:
                applyDamage();
                break;
            case 6:
                if (frame == getFrameCount()) {
                    moveTo(homeX, homeY);
                }
                break;
            case 8:
                // Frame 1 grants exp of level times 6 for sprites below 9 and level squared times
                // 6 otherwise, so level 10 gives 60 or 600. It also adds gold, plus a death effect
                // if a slot is free.
                if (frame == 1) {
                    if (spriteId < 9) {
                        ResourceLoader.battleExp += level * 6;
                    } else {
                        ResourceLoader.battleExp += level * level * 6;
                    }
                    ResourceLoader.battleGold += gold;
                    int effectSlot = GameCanvas.findFreeEffect();
                    if (effectSlot !=
                            -1) {
                        GameCanvas.effects[effectSlot].reset(x,
                                y - 10,
                                16);
                    }
                }
                // At frame 3 the enemy counts as defeated and stops being an active sprite.
                if (frame == 3) {
                    Fighter.defeatedCount++;
                    this.alive = false;
                    spriteId = -1;
                }
                break;
        }
        tick();
    }

    /**
     * Maps a status to an animation row; sprite 13 uses row 5 for status 10, and unknown statuses
     * give -1.
     */
    public final int getStateIndex(int status) {
        switch (status) {
            case 0:
            case 6:
            case 7:
            case 16:
                return 0;
            case 2:
            case 10:
                if (spriteId == 13 && status == 10) {
                    return 5;
                } else {
                    return 1;
                }
            case 3:
            case 8:
                return 2;
            case 9:
                return 4;
            case 11:
                return 3;
        }
        return -1;
    }
}
