/*
 * A party hero in battle, run by the same status-and-frame scheme as the enemies: update calls the
 * handler for the current status, then tick advances frames and moves to nextStatus. Attack states
 * make the targeted enemy react, and skill and power states defer to the LevelController. Status
 * 13 moves the hero beside the target before the stored mode runs. takeDamage turns the acting
 * enemy's attack into hp lost, and addExperience with grow handles levelling.
 */
package unnamed;

public final class Soldier extends Fighter {
    /**
     * Index of the hero currently acting; hit rolls and the enemy's damage formula use this hero's
     * stats, not the instance's.
     */
    public static int actingHero;
    public static boolean hitPending;

    /**
     * damage holds the loss from the latest takeDamage; initialLevel keeps the level given at
     * setup.
     */
    public int damage, initialLevel;
    public LevelController controller =
            new LevelController(this);

    public final void setup(
            int type,
            int facing,
            int x,
            int y,
            int level,
            int exp,
            int hp,
            int maxHp,
            int mp,
            int maxMp,
            int speed,
            int attack,
            int defense,
            int agility,
            int evasion,
            int critRate,
            int accuracy) {
        this.type = (byte) type;
        this.facing = facing;
        this.level = level;
        this.exp = exp;
        this.hp = hp;
        this.maxHp = maxHp;
        this.mp = mp;
        this.maxMp = maxMp;
        this.speed = speed;
        this.attack = attack;
        this.defense = defense;
        this.agility = agility;
        this.evasion = evasion;
        this.critRate = critRate;
        this.accuracy = accuracy;
        this.alive = true;
        this.rageOn = false;
        // Position is relative to the camera and becomes home for later returns; every hero's size
        // is fixed at 32 by 54.
        homeX = this.x = MapRenderer.camX + x;
        homeY = this.y = MapRenderer.camY + y;
        this.initialLevel = this.level;
        this.frameOffset = 0;
        this.facingDir = 0;
        this.status = 0;
        this.nextStatus = 0;
        this.width = 32;
        this.height = 54;
        this.frameDelay = 2;
        this.frame = 0;
        this.attackFlag = 0;
    }

    /**
     * Called after level has already risen. Type 0 gains 20 hp and 3 mp, type 1 gains 12 and 5,
     * and type 2 gains 15 and 4, each refilled to the new maximum. Every type gains attack,
     * evasion and accuracy, plus crit at levels divisible by 9 and agility at those divisible by
     * 15.
     */
    public final void grow() {
        switch (this.type) {
            case 0:
                hp = maxHp =
                        maxHp + 20;
                maxMp = mp =
                        maxMp + 3;
                break;
            case 1:
                hp = maxHp =
                        maxHp + 12;
                maxMp = mp =
                        maxMp + 5;
                break;
            case 2:
                hp = maxHp =
                        maxHp + 15;
                maxMp = mp =
                        maxMp + 4;
                break;
            default:

                break;
        }

        attack++;

        evasion++;
        accuracy++;

        if (level % 9 == 0) {
            critRate++;
        }

        if (level % 15 == 0) {
            this.agility++;
        }
    }

    public final void setState(byte newStatus) {
        status = newStatus;
        frameOffset = facingDir;
        // Each status change re-enables the level controller; tick turns it off while skill
        // effects play.
        LevelController.enabled = true;

        // Guard bonus survives only idle and the hit state, where takeDamage uses and clears it.
        if (status != 0 &&
                status != 3) {
            guardBonus = 0;
        }

        if (status == 2 ||
                status == 10 ||
                status == 11) {
            // Rolls use the acting hero's crit and accuracy against the targeted enemy's evasion.
            Fighter.hitRoll = ResourceLoader.randomRange(1, 100);
            Fighter.rollHit(Fighter.hitRoll,
                    GameCanvas.party[actingHero].critRate,
                    GameCanvas.enemies[targetedEnemy].evasion,
                    GameCanvas.party[actingHero].accuracy);
        }
        // Status 13 is the approach step; the mode stored earlier runs when it ends.
        if (status == 13) {
            nextStatus = mode;
        } else {
            nextStatus = 0;
        }

        frame = 0;

        dx = 0;
        dy = 0;

        switch (status) {
            default:
                break;
            case 8:
                rageOn = false;
                // Death chains into itself, so the hero stays in status 8 and checkDeath sees each
                // replay end.
                nextStatus = 8;
                break;
            case 6:
                // Dodging steps 20 right and 15 up; update walks the hero home afterwards.
                x += 20;
                y -= 15;
                return;
            case 3:
                if (critical) {
                    GameCanvas.flashScreen(0xFF0000,
                            2);
                }
                break;
        }
    }

    public final void tick() {
        switch (status) {
            default:
                if (frame < getFrameCount()) {
                    frame++;
                } else {
                    setState(nextStatus);
                }
                break;
            // After the animation the hero holds this state while any skill effect lives, with the
            // controller disabled except in status 9.
            case 9:
            case 10:
            case 11:
                if (frame < getFrameCount()) {
                    frame++;
                } else {
                    for (int i = 0; i < GameCanvas.skillEffects.length;
                         i++) {
                        if (GameCanvas.skillEffects[i].alive) {
                            if (status != 9) {
                                LevelController.enabled = false;
                            }
                            return;
                        }
                    }
                    LevelController.enabled = true;

                    attackFlag = 0;
                    GameCanvas.sceneBusy = false;

                    setState(nextStatus);
                }
                break;
            case 0:
                // Idle frames advance every frameDelay + 1 ticks, which is three with the delay of
                // 2.
                if (frame < getFrameCount()) {
                    if (frameTimer-- <= 0) {
                        frameTimer = frameDelay;
                        frame++;
                    }
                } else {
                    setState(nextStatus);
                }
                break;
            case 13:
                if (frame < getFrameCount()) {
                    frame++;
                } else {
                    // The approach ends beside the target. Hero 0 goes to the enemy's x plus its
                    // width capped at 60 plus 15, so x 100 and width 80 give 175. Hero 1 goes 40
                    // left of the acting hero, and any other hero stays put.
                    int enemyWidth = GameCanvas.enemies[targetedEnemy].width;
                    if (enemyWidth > 60) {
                        enemyWidth = 60;
                    }
                    switch (actingHero) {
                        default:
                            break;
                        case 1:
                            moveTo(GameCanvas.party[actingHero].x - 40,
                                    GameCanvas.enemies[targetedEnemy].y);
                            break;
                        case 0:
                            moveTo(GameCanvas.enemies[targetedEnemy].x +
                                            enemyWidth + 15,
                                    GameCanvas.enemies[targetedEnemy].y);
                            break;
                    }

                    setState(nextStatus);
                }
                break;
            case 15:
                break;
        }
    }

    public final void update() {
        if (!this.alive) {
            return;
        }
        switch (status) {
            case 6:
                if (frame == getFrameCount()) {
                    moveTo(homeX, homeY);
                }
                break;
            case 8:
                checkDeath();
                break;
            case 3:
                applyDamage();
                break;
            case 15:
                showEffect();
                break;
            case 2:
            case 9:
            case 10:
            case 11:
                updateAttack();
                break;
        }
        tick();
    }

    public final void showEffect() {
        if (frame == 1) {
            Effect.spawn(GameCanvas.party[ResourceLoader.selectedIndex].x,
                    GameCanvas.party[ResourceLoader.selectedIndex].y,
                    2,
                    0,
                    16,
                    0, 0,
                    9);
        }

    }

    /**
     * Frame 0 starts the first idle hit effect and the last frame applies the enemy's blow; unlike
     * the enemy's version, death is checked on every frame.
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
            takeDamage();
        }
        if (hp <= 0) {
            this.setState((byte) 8);
        }
    }

    /**
     * Acts once per death: clearing the slot owner keeps repeats of status 8 from counting again.
     * When the dead count reaches deadGoal the fade starts, and outside hard mode the fight state
     * becomes 7 first.
     */
    public final void checkDeath() {
        if (frame == getFrameCount()) {
            if (GameCanvas.slotOwners[facing] !=
                    -1) {
                GameCanvas.slotOwners[facing] =
                        -1;
                if (GameCanvas.countDeadFighters() ==
                        GameCanvas.deadGoal) {
                    if (!GameCanvas.hardMode) {
                        GameCanvas.setFightState((byte) 7);
                    }
                    GameCanvas.startFade();
                }
            }
        }
    }

    public final void updateAttack() {
        switch (status) {
            case 2:
            case 10: {
                // A plain attack makes the enemy react two frames before the end: 6 on a miss, 3
                // on a hit.
                if (status == 2) {
                    if (frame == (getFrameCount() - 2)) {
                        if (evaded) {
                            GameCanvas.enemies[targetedEnemy].setState((byte) 6);
                        } else {
                            GameCanvas.enemies[targetedEnemy].setState((byte) 3);
                        }
                    }
                }

                if (status == 10) {
                    if ((actingHero == 1) &&
                            (frame == (getFrameCount() - 1))) {
                        Effect.spawn(x - 60, y - 14, 10, 0, -1, 0, 0, 10);
                    }

                    if ((actingHero == 2) &&
                            (frame == (getFrameCount() - 1))) {
                        Effect.spawn(x - 48, y - 44, 17, 0, -1, 0, 0, 17);
                    }
                }

                // The hero returns home only once no skill effect is alive and the animation has
                // ended.
                boolean allDead = true;
                for (int i = 0; i < GameCanvas.skillEffects.length; i++) {
                    if (GameCanvas.skillEffects[i].alive) {
                        allDead = false;
                    }
                }

                if (allDead && frame == getFrameCount()) {
                    moveTo(homeX, homeY);
                    attackFlag = 0;
                    this.setState((byte) 0);
                    GameCanvas.sceneBusy = false;
                    return;
                }
                break;
            }
            case 9:
                critical = true;
                controller.updatePowerSkill();
                return;
            case 11:
                controller.updateAttacks();
                break;
            default:
                break;
        }
    }

    /**
     * Delivers the stored hit outcome to the targeted enemy apart from the animation timing;
     * evaded and targetedEnemy are static, since this static method reads them.
     */
    public final static void hitTargetedEnemy() {
        if (evaded) {
            GameCanvas.enemies[targetedEnemy].setState((byte) 6);
        } else {
            GameCanvas.enemies[targetedEnemy].setState((byte) 3);
        }
        hitPending = false;
    }

    /**
     * Speed climbs back by 10 per hit taken, up to defaultSpeed, so 95 of 100 becomes 100.
     */
    public final void restoreEnergy() {
        if (speed < defaultSpeed) {
            speed += 10;
            if (speed > defaultSpeed) {
                speed = defaultSpeed;
            }
        }
    }

    /**
     * Levels up while the total covers the current level's need, carrying the remainder. At level
     * 1 with 0 exp, gaining 20 passes the need of 15 and reaches level 2 with 5 left against a
     * need of 28.
     */
    public final void addExperience(int exp) {
        int total = this.exp + exp;
        while (total >= expForLevel(this.level)) {
            this.level++;
            total -= expForLevel(this.level - 1);
            grow();
        }
        this.exp = total;
    }

    public final static int expForLevel(int level) {
        // The need grows quadratically and the linear term doubles from level 10: level 1 needs
        // 15, level 10 needs 264.
        return (level + 2) * (level + 2) + ((level / 10) + 1) * level * 6;
    }

    public final void takeDamage() {
        // Uses the enemy at Monster.actingEnemy; weakness cuts its attack to two thirds.
        int base =
                GameCanvas.enemies[Monster.actingEnemy].attack;
        if (GameCanvas.enemies[Monster.actingEnemy].weakened) {
            base = base * 2 / 3;
        }
        int armor = defense + guardBonus;
        if (armor > 100) {
            armor = 100;
        }


        // Normal attacks deal 100 - armor percent of attack plus 1, so attack 60 against armor 40
        // gives 37. Criticals ignore armor at 1.5 times plus 5, and power attacks are triple
        // attack plus 5 regardless of armor. Skills double the normal or critical result.
        switch (Monster.attackType) {
            default:
                break;
            case 2:
                damage = (100 - armor) * base / 100 + 1;
                if (critical) {
                    damage = base * 3 / 2 + 5;
                }
                break;
            case 9:
                damage = base * 3 + 5;
                break;
            case 11:
                damage = (100 - armor) * base / 100 + 1;
                if (critical) {
                    damage = base * 3 / 2 + 5;
                }
                damage *= 2;
                break;
        }

        // After the spread of a tenth either way, a guarding hero loses 5 less, only when the hit
        // is at least 6 so it stays positive.
        damage += ResourceLoader.randomRange(-damage * 10 / 100,
                damage * 10 / 100);
        if (guardBonus != 0 && damage >= 6) {
            damage -= 5;
        }
        hp -= damage;
        guardBonus = 0;
        if (critical) {
            GameCanvas.showDamageNumber(x - 4, y -
                            45,
                    damage, 1);
        } else {
            GameCanvas.showDamageNumber(x - 4, y -
                            45,
                    damage, 0);
        }
        // hp is clamped at 0 after the number is shown, so applyDamage's check sees 0.
        if (hp < 0) {
            hp = 0;
        }
        restoreEnergy();
    }

    public final int
    getStateIndex(int status) {
        switch (status) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 13:
            case 15:
            case 16:
                return 0;
            case 2:
            case 10:
                return 1;
            case 3:
                return 2;
            case 8:
                return 3;
            case 9:
                return 4;
            case 11:
                // Skill states use row 5 plus the skill index.
                return 5 + ResourceLoader.skillIndex;
        }
        return -1;
    }

}
