/*
 * Runs a hostile actor through an integer state machine: think counts stateTimer down and calls
 * updateAI, which reads the target distances that update recomputes on each physics step, while
 * tick is a separate driver for scripted walking, firing and dying. Behaviour depends on mode:
 * when calm, mode 0 turns in place and mode 2 patrols one axis around home; mode 1 walks to and
 * mans the Arm actor indexed by targetId; mode 3 stays hidden until stateTimer runs out. Sight
 * combines squared pixel distances, a view cone and a tile line test. onHit drives the enemy into
 * state 29, and death goes through state 32 until destroy removes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import tjge.GameMIDlet;

/**
 * Positions and speeds are fixed point with 10 fractional bits, so 5120 is 5 pixels and a value
 * shifted right by 10 is in pixels.
 */
public final class Enemy extends PathFollower {

    // Sight ranges, compared with the squared distance to the target
    public static int CALM_SIGHT_SQ   = 12100;
    /**
     * 120 pixels squared: the calm range for mode 1 when this enemy is not the occupant of its
     * arm.
     */
    public static int GUNNER_SIGHT_SQ = 14400;
    /**
     * 130 pixels squared: the alert range when neither the boost nor the occupied-arm case
     * applies.
     */
    public static int ALERT_SIGHT_SQ   = 16900;
    /**
     * Calm range for mode 3; calmSightSq returns it before any other test.
     */
    private static int AMBUSH_SIGHT_SQ   = 14400;
    private static int SIGHT_RANGE  = 3600;
    /**
     * 1000 pixels squared, reached by no normal distance, so a boosted mode 2 enemy that is
     * alerted sees the target at any range.
     */
    private static int BOOSTED_SIGHT_SQ   = 1000000;

    public boolean alerted;
    /**
     * Four-way facing: 0 is +y, 1 is +x, 2 is -y and 3 is -x, matching the speeds that the dash
     * methods and onDirection set.
     */
    public int facing;
    /**
     * Eight-way aim 0..7, where frame 2 * f is the straight aim for facing f and the odd frames
     * are diagonals; facing is kept at frame / 2 wherever frame is chosen at an arm.
     */
    public int frame;
    /**
     * Current behaviour state; updateAI, tick and onTick each switch on it, and draw and
     * isInteractable test it.
     */
    public int state;
    public int phase;
    /**
     * Selects the behaviour set described for the class; loadFromBytes reads it from byte 7 and
     * setup and spawnGroup force 2.
     */
    public int mode;
    /**
     * Squared attack range in pixels, taken from the stats table or 12100 for unlisted types.
     */
    public int rangeSq;
    /**
     * Squared sight range in use; alert and checkAggro set the alerted value and calmDown sets the
     * calm one.
     */
    public int sightSq;

    /**
     * Spawn point from loadFromBytes; isNearHome, the patrol code and resetPosition all measure
     * against it.
     */
    public int homeX;
    public int homeY;

    public int hp;
    public int maxHealth;
    /**
     * Its meaning depends on mode: an index into GameWorld.actors for the arm in mode 1 (and
     * states 24 to 26), and the patrol axis in mode 2, where 0 means vertical and 1 horizontal.
     */
    public int targetId;

    private int lastHitKind;
    protected int variant;
    /**
     * Ticks passed to setCooldown when an attack starts.
     */
    private int attackDelay;
    private String animName;
    /**
     * Ticks passed to setCooldown when an attack falls back into state 6.
     */
    private int recoilTime;
    private int deathTime;
    public Hero target;
    /**
     * Counted down once per think; returnToIdle sets 25 and startAttack sets 15, and mode 3 stays
     * hidden while it is not negative.
     */
    private int stateTimer;

    /**
     * Each row lists actor types for spawnGroup, which fetches one enemy per entry, so row 2
     * yields four type 1 enemies.
     */
    private static int[][] GROUP_TABLE = {
        {1, 2, 3},
        {1, 1},
        {1, 1, 1, 1},
        {1, 1, 3}
    };
    /**
     * Set only by a stun hit; draw uses it in state 6 to pick drawBadge over drawHud, and
     * returnToIdle clears it.
     */
    public boolean stunned;
    /**
     * Chebyshev distance to the arm in 5-pixel steps, computed in state 25.
     */
    public int dist;
    /**
     * Makes state 24 nudge the aim and snap onto the arm once, on the first tick after setup or
     * loading.
     */
    private boolean armTurnPending = true;
    /**
     * Arms the wind-up blink: while it is true, draw counts cooldown down.
     */
    private boolean attacking;
    /**
     * Added to the base hit threshold in fire; it comes from column 1 of the level's bonus row.
     */
    public int hitBonus;
    /**
     * Wind-up counter: restartCooldown sets 16, draw is the only code that decrements it, and
     * startAttack and the type 18 arm only act once it reaches 0.
     */
    private int cooldown;
    
    
    public int getCooldown() {
		return cooldown;
	}

	public Enemy(int type, Animation spriteSet) {
        super(type, spriteSet);
    }

    /**
     * Reuses a pooled instance for a spawn: clears the motion, timers and arm flag inherited from
     * a previous life, then makes it an alerted mode 2 enemy aimed at the level's hero. initStats
     * must run after variant is set because the stats row depends on it.
     */
    public void setup(int x, int y, int v) {
        posX = x;
        posY = y;
        spawnWeight = 0;
        stepY = 0;
        stepX = 0;
        speedY = 0;
        speedX = 0;
        accelY = 0;
        accelX = 0;
        targetDistSq = 0;
        targetDy = 0;
        targetDx = 0;
        waitTimer = 0;
        ticksAlive = 0;
        lifeTicks = 0;
        hitCooldown = 0;
        bounceCount = 0;
        loops = true;
        armTurnPending = true;
        recoil = 0;
        // Starts the inherited health counter from the per-type table, separate from the hp used
        // for damage.
        health = frameCountByType[type];
        solid = false;
        ready = true;
        variant = v;
        aiState = 1;
        alert();
        state = 0;
        facing = 0;
        setFourWayFrame(0, state, facing, 0);
        mode = 2;
        phase = 3;
        targetId = 0;
        target = level.getHero();
        initStats();
        hitBonus = GameData.enemyBonus[GameWorld.levelId][1];
    }

    /**
     * Picks the alerted sight range: unlimited for a boosted mode 2 enemy, 160 pixels (25600) for
     * a mode 1 enemy that currently occupies its arm, otherwise 130 pixels.
     */
    private final int alertSightSq() {
        if (mode == 2 && isBoosted()) {
            return BOOSTED_SIGHT_SQ;
        }
        if (findArm() != null && mode == 1 && findArm().getOccupantId() == actorId) {
            return 25600;
        }
        return ALERT_SIGHT_SQ;
    }

    /**
     * Reports event 7 to level.onKill on every call, even when the enemy is already alerted.
     */
    public final void alert() {
        alerted = true;
        sightSq = alertSightSq();
        level.onKill(7);
    }

    /**
     * Picks the calm sight range: 120 pixels for mode 3, 160 for a mode 1 occupant, 120 for other
     * mode 1 enemies and 110 for the rest.
     */
    private final int calmSightSq() {
        if (mode == 3) {
            return AMBUSH_SIGHT_SQ;
        }
        if (mode == 1) {
            if (findArm() != null && findArm().getOccupantId() == actorId) {
                return 25600;
            }
            return GUNNER_SIGHT_SQ;
        } else {
            return CALM_SIGHT_SQ;
        }
    }

    public final void calmDown() {
        alerted = false;
        sightSq = calmSightSq();
    }

    /**
     * Linear scan of GameWorld.boostIds for this actorId; an empty list means no boost.
     */
    private final boolean isBoosted() {
        for (int id : GameWorld.boostIds) {
            if (id == actorId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an enemy from level data. After the common fields, byte 7 is the mode, byte 8 the arm
     * id or patrol axis, byte 9 equal to 1 clears ready, and byte 10 the variant; shorter arrays
     * keep whatever mode and variant the instance already had. Ends calm, so level enemies start
     * unalerted.
     */
    protected boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        aiState = 1;
        state = 0;
        // The stored frame index becomes the starting facing; mode 1 replaces it below.
        facing = frameIndex;
        target = level.getHero();
        phase = 3;
        homeX = posX;
        homeY = posY;
        targetId = 0;
        // Level 56 never takes the per-level bonus; on other levels it applies only when
        // GameState.isPaused() is true, the same rule loadStats uses for health.
        if (GameWorld.levelId != 56 && GameState.isPaused()) {
            hitBonus = GameData.enemyBonus[GameWorld.levelId][1];
        }
        if (data.length > 7) {
            mode = data[7];
            if (data.length > 9 && data[9] == 1) {
                ready = false;
            }
            if (mode == 2) {
                // In mode 2 byte 8 chooses the patrol axis read by states 0 and 3.
                targetId = data[8];
            } else if (mode == 1) {
                // The frame index is offset by 24 and mirrored when modeBits is set: frame index
                // 26 gives frame 2 and facing 1, or frame 6 and facing 3 when mirrored.
                if (modeBits == 0) {
                    frame = frameIndex - 24;
                } else {
                    frame = 8 - (frameIndex - 24);
                }
                facing = frame / 2;
                targetId = data[8];
                // A mode 1 enemy starts already manning its arm in state 24.
                state = 24;
            } else if (mode == 3) {
                stateTimer = 0;
            }
            if (data.length > 10) {
                variant = data[10];
            }
        }
        armTurnPending = true;
        initStats();
        // calmDown runs last because calmSightSq depends on the mode and the arm just read.
        calmDown();
        return true;
    }

    /**
     * Maps type and variant to a stats row: type 1 uses rows 0 or 2, type 2 row 5, type 3 rows 3
     * or 4. Variants other than 0 and 1 for types 1 and 3 load nothing and keep the previous
     * stats.
     */
    public void initStats() {
        switch (type) {
            case 1:
                if (variant == 0) {
                    loadStats(0);
                } else if (variant == 1) {
                    loadStats(2);
                }
                break;
            case 2:
                loadStats(5);
                break;
            case 3:
                if (variant == 0) {
                    loadStats(3);
                } else if (variant == 1) {
                    loadStats(4);
                }
                break;
            default:
                // Types without a row get 4 hp and a 110-pixel attack range.
                hp = 4;
                maxHealth = 4;
                rangeSq = 12100;
                break;
        }
    }

    /**
     * Reads one stats row: column 0 health, 1 attack power, 3 attack range in pixels, 5 recoil
     * time, 6 attack delay, 8 death time. hp and maxHealth start equal, with the level bonus added
     * under the isPaused rule.
     */
    private void loadStats(int index) {
        animName = GameData.statNames[index];
        if (GameWorld.levelId != 56) {
            if (GameState.isPaused()) {
                maxHealth = hp = GameData.stats[index][0] + GameData.enemyBonus[GameWorld.levelId][0];
            } else {
                maxHealth = hp = GameData.stats[index][0];
            }
        } else {
            maxHealth = hp = GameData.stats[index][0];
        }
        attackPower = GameData.stats[index][1];
        // The range is squared to compare with targetDistSq; a column value of 110 gives 12100.
        rangeSq = GameData.stats[index][3] * GameData.stats[index][3];
        recoilTime = GameData.stats[index][5];
        attackDelay = GameData.stats[index][6];
        deathTime = GameData.stats[index][8];
    }

    /**
     * Hidden ambushers (mode 3 in state 0), enemies with no hp left and dead ones cannot be
     * targeted or hit.
     */
    public boolean isInteractable() {
        if (mode == 3 && state == 0) {
            return false;
        }
        if (hp <= 0 || state == 32) {
            return false;
        }
        return true;
    }

    /**
     * The low 16 bits of damage are the amount and the high 16 bits a kind flag. A 0x01000000 flag
     * only stuns. Any other hit shows a heart and, unless the enemy is hidden or already dead,
     * subtracts hp, alerts it, moves it to state 29 facing the attacker and pushes it one step.
     */
    public void onHit(int damage, Actor attacker, int kind) {
        this.lastHitKind = kind;
        // For example 0x20000003 gives amount 3 and kindBits 0x20000000.
        int amount = damage & 0xFFFF;
        int kindBits = damage & 0xFFFF0000;
        // A stun does no damage and ignores the hidden check; draw shows the badge while state 6
        // lasts.
        if (kindBits == 16777216) {
            setCooldown(40);
            stunned = true;
            state = 6;
            setFourWayFrame(0, state, facing, 0);
        } else {
            showPopup(Actor.KIND_HEART);
            if (mode == 3 && state == 0) {
                return;
            }
            if (state != 32 && hp > 0) {
                // A hit whose kind equals Actor.STATE_ATTACK does double damage, so amount 3
                // removes 6 hp.
                if (kind == Actor.STATE_ATTACK) {
                    hp -= amount * 2;
                } else {
                    hp -= amount;
                }
                // Hits flagged 0x20000000 do not alert the enemy.
                if (kindBits != 536870912) {
                    alert();
                }
                // An enemy at its arm stays there while hp remains, skipping the hit reaction;
                // only the killing hit releases the arm and continues.
                if (state == 24) {
                    if (kindBits != 134217728 && kindBits != 67108864) {
                        Projectile.obtain(13, 3, posX, posY);
                    }
                    if (hp > 0) {
                        return;
                    }
                    Arm arm = (Arm) GameWorld.actors[targetId];
                    if (arm != null) {
                        if (arm.type == 18) {
                            // Type 18 arms go to state 10 on release and other arms to 0, with
                            // recoil and holdMode cleared and the aim left at this enemy's frame.
                            arm.state = 10;
                        } else {
                            arm.state = 0;
                        }
                        arm.recoil = 0;
                        arm.holdMode = 0;
                        arm.setAimFrame(frame, 0);
                    }
                }
                facing = relativeSide(attacker);
                // Every kind ends in state 29 with motion stopped; only the first group also
                // spawns the type 13 effect.
                switch (kindBits) {
                    case -2147483648:
                    case 268435456:
                    case 1073741824:
                        state = 29;
                        speedY = 0;
                        speedX = 0;
                        if (type == 3) {
                            setFourWayFrame(0, 29, facing, 0);
                        } else {
                            setFourWayFrame(0, state, facing, 0);
                        }
                        Projectile.obtain(13, 3, posX, posY);
                        break;
                    case 67108864:
                    case 134217728:
                    case 536870912:
                        state = 29;
                        speedY = 0;
                        speedX = 0;
                        if (type == 3) {
                            setFourWayFrame(0, 29, facing, 0);
                        } else {
                            setFourWayFrame(0, state, facing, 0);
                        }
                        break;
                    default:
                        state = 29;
                        speedY = 0;
                        speedX = 0;
                        if (type == 3) {
                            setFourWayFrame(0, 29, facing, 0);
                        } else {
                            setFourWayFrame(0, state, facing, 0);
                        }
                        break;
                }
                // Pushes the enemy one DIRECTIONS step along its new facing, only when isPathFree
                // allows that spot.
                if (isPathFree(posX + Actor.DIRECTIONS[facing][0], posY + Actor.DIRECTIONS[facing][1])) {
                    posX += Actor.DIRECTIONS[facing][0];
                    posY += Actor.DIRECTIONS[facing][1];
                }
            }
        }
    }

    /**
     * Ticks between idle turns and before a patrol walk restarts.
     */
    private final int getTurnDelay() {
        return 30;
    }

    /**
     * The timer must drop before updateAI so that a mode 3 enemy loaded with stateTimer 0 acts on
     * its first call.
     */
    public void think() {
        stateTimer--;
        updateAI();
    }

    /**
     * One AI step for the current state. Most states return to idle when level.state is 4, and
     * several read targetDx, targetDy and targetDistSq, which only update refreshes, so update
     * must have run since the target last moved.
     */
    public void updateAI() {
        // A mode 1 enemy that is not hurt or dead, and whose arm is free and not already being
        // reached or manned, is sent to state 25 to walk to it.
        if (mode == 1 && state != 29 && state != 32 && findArm() != null && !findArm().isOccupied() && state != 25 && state != 24 && state != 26) {
            state = 25;
        }
        switch (state) {
            case 0:
                if (level.state == 4) {
                    return;
                }
                // A mode 3 enemy stays hidden while stateTimer is not negative; returnToIdle gives
                // it 26 calls hidden.
                if (mode == 3 && stateTimer >= 0) {
                    return;
                }
                if (alerted) {
                    // loseTarget calms the enemy and ends this step when the target is out of
                    // sight range or behind a wall.
                    if (loseTarget()) {
                        return;
                    }
                    updateFacing();
                    if (tryAmbush()) {
                        return;
                    } else {
                        switch (mode) {
                            case 0:
                            case 3:
                                // targetDistSq >= 0 rejects an overflowed distance; startAttack
                                // may only arm the wind-up blink on this call.
                                if (targetDistSq >= 0 && targetDistSq < rangeSq) {
                                    startAttack();
                                }
                                break;
                            case 2:
                                if (targetDistSq >= 0 && targetDistSq < rangeSq) {
                                    startAttack();
                                    break;
                                }
                                // A mode 2 enemy more than 150 pixels from home stops chasing; off
                                // screen it jumps home.
                                if (!isNearHome()) {
                                    if (!isOnScreen()) {
                                        resetPosition();
                                    }
                                    return;
                                }
                                // The dash tries the axis with the larger gap first: with dx 20
                                // and dy 40 pixels it tries the y axis, and falls back to x only
                                // if that dash is not possible.
                                if (targetDx < targetDy) {
                                    if (tryDashY()) {
                                        break;
                                    }
                                    tryDashX();
                                    break;
                                }
                                if (tryDashX()) {
                                    break;
                                }
                                tryDashY();
                                break;
                        }
                        break;
                    }
                } else {
                    // A calm enemy first checks whether it now sees the target; otherwise calmDown
                    // refreshes the calm range each tick.
                    if (checkAggro()) {
                        return;
                    }
                    calmDown();
                    switch (mode) {
                        case 0:
                            // Mode 0 turns one step left or right every 30 ticks, wrapping 3 to 0
                            // and 0 to 3.
                            if (--recoil <= 0) {
                                facing += GameMIDlet.randomNonNegative(2) == 0 ? 1 : -1;
                                if (facing > 3) {
                                    facing = 0;
                                } else if (facing < 0) {
                                    facing = 3;
                                }
                                setFourWayFrame(0, state, facing, 0);
                                recoil = getTurnDelay();
                            }
                            break;
                        case 2:
                            // Away from home, a patrolling enemy off screen jumps home, and one on
                            // screen looks in a random direction every 30 ticks.
                            if (!isNearHome()) {
                                if (!isOnScreen()) {
                                    resetPosition();
                                } else if (--recoil <= 0) {
                                        facing = GameMIDlet.randomNonNegative(4);
                                        setFourWayFrame(0, state, facing, 0);
                                        recoil = getTurnDelay();
                                }
                                return;
                            } else {
                                // When the turn delay runs out it walks at 5 pixels per tick
                                // toward home along its patrol axis: vertically when targetId is
                                // 0, otherwise horizontally.
                                if (--recoil <= 0) {
                                    state = 3;
                                    if (targetId == 0) {
                                        speedY = posY > homeY ? -5120 : 5120;
                                        facing = posY > homeY ? 2 : 0;
                                    } else {
                                        speedX = posX > homeX ? -5120 : 5120;
                                        facing = posX > homeX ? 3 : 1;
                                    }
                                    setFourWayFrame(0, state, facing, 0);
                                    break;
                                } else if (recoil == 10) {
                                    facing = GameMIDlet.randomNonNegative(4);
                                    setFourWayFrame(0, state, facing, 0);
                                }
                            }
                            break;
                    }
                    break;
                }
            // Walking state, entered from patrol, dashes or onDirection, and moved by update using
            // speedX and speedY.
            case 3:
                if (level.state == 4) {
                    returnToIdle();
                    return;
                }
                if (!isNearHome()) {
                    if (isOnScreen()) {
                        returnToIdle();
                    } else {
                        resetPosition();
                    }
                    return;
                }
                if (alerted) {
                    if (tryAmbush()) {
                        return;
                    }
                    // An alerted walker stops once the target is in attack range or behind its
                    // facing, so the next idle step can attack or turn.
                    if (targetDistSq >= 0 && targetDistSq < rangeSq || isFacingAway()) {
                        returnToIdle();
                        break;
                    }
                    return;
                } else {
                    if (checkAggro()) {
                        return;
                    }
                    calmDown();
                    // A calm patroller keeps walking until it is more than 50 pixels (51200) from
                    // home on its patrol axis, for example 51 pixels on y when targetId is 0.
                    if ((targetId != 0 || Math.abs(posY - homeY) <= 51200) && (targetId != 1 || Math.abs(posX - homeX) <= 51200)) {
                        return;
                    }
                    recoil = getTurnDelay();
                    returnToIdle();
                    break;
                }
            // Stun or recoil: waits until tickCooldown reports expiry and the animation ends, then
            // resets phase and idles.
            case 6:
                if (tickCooldown() && isAnimDone()) {
                    phase = 3;
                    returnToIdle();
                    break;
                }
                return;
            case 9:
                if (level.state == 4) {
                    returnToIdle();
                    return;
                }
                // Strikes the target once, on animation tick 1.
                if (animTick == 1) {
                    target.onHit(Actor.DEFAULT_RANGE, this, Actor.STATE_NONE);
                }
                if (isAnimDone()) {
                    returnToIdle();
                    return;
                }
                return;
            case 14:
                if (level.state == 4) {
                    returnToIdle();
                    return;
                }
                // Type 3 throws on tick 2; after the animation, an expired cooldown sends it to
                // state 6 with recoilTime, and otherwise it re-aims and repeats.
                if (type == 3) {
                    if (animTick == 2) {
                        fireProjectile(target, frame, facing, Actor.STATE_ATTACK, false);
                    } else if (tickCooldown() && isAnimDone()) {
                        state = 6;
                        setCooldown(recoilTime);
                        setFourWayFrame(0, 0, facing, 0);
                        speedY = 0;
                        speedX = 0;
                    } else if (isAnimDone()) {
                        state = 14;
                        speedY = 0;
                        speedX = 0;
                        chooseFacing();
                        setEightWayFrame(0, 14, frame, 0);
                    }
                } else if (animTick == 2) {
                    fireProjectile(target, frame, facing, Actor.STATE_ATTACK, false);
                } else if (isAnimDone()) {
                    state = 0;
                    setFourWayFrame(0, state, facing, 0);
                    speedY = 0;
                    speedX = 0;
                }
                return;
            case 19:
                if (level.state == 4) {
                    returnToIdle();
                    return;
                }
                // fire runs on animation tick 3.
                if (animTick == 3) {
                    fire();
                }
                if (mode == 3) {
                    if (isAnimDone()) {
                        // Once the 15-tick timer from startAttack has run out, an ambusher
                        // randomly hides again; otherwise it re-aims for another shot.
                        if (stateTimer < 0 && GameMIDlet.randomNonNegative(3) == 0) {
                            returnToIdle();
                        } else {
                            chooseFacing();
                        }
                        return;
                    }
                    return;
                } else if (tickCooldown()) {
                    state = 6;
                    setCooldown(recoilTime);
                    setFourWayFrame(0, state, facing, 0);
                    return;
                } else if (isAnimDone()) {
                    chooseFacing();
                    return;
                }
                return;
            // Manning an arm. Each tick re-claims it by setting held, attachment, occupant and
            // holdMode, and counts gun.recoil down. Calm enemies sweep the aim; alerted ones aim
            // at the target and fire, with type 18 and type 19 arms differing in who drives the
            // animation.
            case 24:
                Arm gun = (Arm) GameWorld.actors[targetId];
                if (gun == null) {
                    return;
                }
                if (level.state == 4) {
                    // While the level is in state 4 the arm is put back to rest at the current
                    // aim.
                    if (gun.state != 0) {
                        gun.state = 0;
                        gun.setAimFrame(frame, 0);
                    }
                    return;
                }
                // Another occupant wins: this enemy gives up the arm and idles.
                if (gun.isOccupied() && gun.getOccupantId() != actorId) {
                    returnToIdle();
                    return;
                }
                if (armTurnPending) {
                    armTurnPending = false;
                    int nextFrame = frame + (GameMIDlet.randomNonNegative(2) == 0 ? 1 : -1);
                    if (nextFrame > 7) {
                        nextFrame = 0;
                    } else if (nextFrame < 0) {
                        nextFrame = 7;
                    }
                    frame = nextFrame;
                    facing = frame / 2;
                    attachToArm(gun);
                }
                // Claiming happens every tick, so the arm stays bound to this enemy while it
                // remains in state 24.
                gun.setHeld(true);
                gun.attachTo(this);
                gun.setOccupantId(actorId);
                gun.holdMode = 2;
                gun.recoil--;
                if (alerted) {
                    // A type 19 arm that has finished its firing animation, with the wind-up at 0,
                    // rests for 20 of its own recoil ticks.
                    if (gun.type == 19 && gun.state == 5 && gun.isAnimDone() && getCooldown() <= 0) {
                        gun.recoil = 20;
                        gun.state = 0;
                        gun.setAimFrame(frame, 0);
                        return;
                    }
                } else {
                    if (checkAggro())
						return;
                    // When calm, every 41 ticks it turns one frame left or right, wrapping 7 to 0,
                    // but only if the arm can aim there.
                    if (--recoil < 0) {
                        recoil = 40;
                        int nextFrame = frame + (GameMIDlet.randomNonNegative(2) == 0 ? 1 : -1);
                        if (nextFrame > 7) {
                            nextFrame = 0;
                        } else if (nextFrame < 0) {
                            nextFrame = 7;
                        }
                        if (gun.canAim(nextFrame)) {
                            frame = nextFrame;
                            facing = frame / 2;
                            attachToArm(gun);
                        }
                    }
                    break;
                }
                // Type 18 arms track at any time and type 19 arms only between bursts.
                if (gun.type == 18 || gun.type == 19 && gun.state != 5) {
                    // Stores the absolute pixel-unit distances from arm to hero in the hero's
                    // lifeTicks and ticksAlive fields.
                    target.lifeTicks = Math.abs(target.posX - gun.posX);
                    target.ticksAlive = Math.abs(target.posY - gun.posY);
                    int aimFrame = directionBetween(gun, target);
                    if (frame != aimFrame && gun.canAim(aimFrame)) {
                        frame = aimFrame;
                        facing = frame / 2;
                        attachToArm(gun);
                    }
                    if (loseTarget() || !isTargetInView()) {
                        calmDown();
                        if (gun.state != 0) {
                            gun.state = 0;
                            gun.setAimFrame(frame, 0);
                        }
                        return;
                    }
                }
                // A type 19 arm does not fire while its recoil countdown is positive.
                if (gun.type == 19 && gun.recoil > 0) {
                    return;
                }
                // Starting a burst restarts the 16-tick wind-up before setting attacking, which
                // makes draw count it down.
                if (gun.state != 5) {
                    restartCooldown();
                    attacking = true;
                    gun.state = 5;
                }
                if (gun.state != 5) {
                    attacking = false;
                }
                // For type 18 this enemy advances its own frame and copies the tick to the arm,
                // after the wind-up when attacking; for type 19 the arm animates and this enemy
                // derives its tick from it.
                if (gun.type == 18) {
                    if (attacking) {
                        if (cooldown <= 0) {
                            advanceFrame();
                            gun.animTick = animTick;
                            break;
                        }
                    } else {
                        advanceFrame();
                        gun.animTick = animTick;
                        break;
                    }
                } else {
                    gun.advanceFrame();
                    // Parsed as (gun.animTick / 2) ^ 1: arm ticks 4 and 5 give 3, and tick 6 gives
                    // 2.
                    animTick = gun.animTick / 2 ^ 1;
                    break;
                }
                break;
            // Starts the walk to the arm: faces along x first, then y, and either mounts or idles
            // if already there, or sets a speed that covers the gap in dist ticks and moves to
            // state 26.
            case 25:
                Actor goal = GameWorld.actors[targetId];
                if (goal == null) {
                    return;
                }
                // For example 20 pixels on x and 5 on y give dist max(4, 1) = 4, so the speeds
                // below are 5120 and 1280.
                dist = Math.max(Math.abs((goal.posX - posX) / 5120), Math.abs((goal.posY - posY) / 5120));
                if (posX > goal.posX) {
                    onDirection(0);
                } else if (posX < goal.posX) {
                    onDirection(1);
                } else if (posY > goal.posY) {
                    onDirection(2);
                } else if (posY < goal.posY) {
                    onDirection(3);
                }
                if (dist <= 0) {
                    // Only a mode 1 enemy and an arm that is not mounted lead to state 24;
                    // anything else idles.
                    if (mode == 1 && !((Arm) goal).mounted) {
                        state = 24;
                        setFourWayFrame(0, 0, facing, 0);
                    } else {
                        returnToIdle();
                    }
                } else if (overlapsActor(goal, 0)) {
                    if (mode == 1 && !((Arm) goal).mounted) {
                        state = 24;
                        setFourWayFrame(0, 0, facing, 0);
                    } else {
                        returnToIdle();
                    }
                    speedX = 0;
                    speedY = 0;
                } else {
                    speedX = (goal.posX - posX) / dist;
                    speedY = (goal.posY - posY) / dist;
                    // onDirection set state 3 for the facing; 26 replaces it so update moves the
                    // enemy on the computed speeds.
                    state = 26;
                }
                return;
            // Keeps moving until it overlaps the arm, then mounts with recoil 0 so calm sweeping
            // starts at once, or idles.
            case 26:
                Actor reached = GameWorld.actors[targetId];
                if (overlapsActor(reached, 0)) {
                    if (mode == 1 && !((Arm) reached).mounted) {
                        state = 24;
                        recoil = 0;
                        setFourWayFrame(0, 0, facing, 0);
                    } else {
                        returnToIdle();
                    }
                    speedX = 0;
                    speedY = 0;
                    return;
                }
                return;
            // Hit reaction. When the animation ends, a dead enemy grants reward kind 1 (type 3) or
            // 0 to the hero, queues the reward message if granted, dies and releases an arm it
            // occupied; a survivor idles.
            case 29:
                cooldown = 0;
                if (isAnimDone()) {
                    if (hp <= 0) {
                        if (type == 3) {
                            if (target.grantReward(1, this)) {
                                level.enqueueMessage("金钱加5", 8, 0, 9502463, false);
                            }
                        } else {
                            if (target.grantReward(0, this)) {
                                level.enqueueMessage("金钱加5", 8, 0, 9502463, false);
                            }
                        }
                        die();
                        Arm arm = findArm();
                        // Only an arm whose occupant is still this enemy is released.
                        if (mode == 1 && arm != null && arm.getOccupantId() == actorId) {
                            if (arm.isOccupied()) {
                                arm.setHeld(false);
                            }
                        }
                        if (type != 3) {
                            setFourWayFrame(0, state, facing, 0);
                        } else {
                            setFourWayFrame(0, 32, facing, 0);
                        }
                        // The inherited health counter is zeroed as well as hp.
                        health = 0;
                        return;
                    } else {
                        returnToIdle();
                        setFourWayFrame(0, state, facing, 0);
                        return;
                    }
                }
                return;
            // Death countdown: die sets recoil to 10, so destroy runs on the eleventh tick.
            case 32:
                cooldown = 0;
                recoil--;
                if (recoil < 0)
					destroy();
                return;
        }
    }

    public boolean isDying() {
        return false;
    }

    /**
     * Teleports home and drops back to calm idle.
     */
    public void resetPosition() {
        posX = homeX;
        posY = homeY;
        calmDown();
        returnToIdle();
    }

    /**
     * Finishing a path while calm and idle or walking alerts the enemy, stops it, faces the target
     * and sets a 10-tick recoil.
     */
    public void onPathComplete() {
        if (!alerted && (state == 0 || state == 3)) {
            alert();
            speedY = 0;
            speedX = 0;
            recoil = 10;
            state = 0;
            updateFacing();
        }
    }

    /**
     * Aggro needs three things: the target inside the alerted sight range, inside the view cone,
     * and reachable by sweepPath. The enemy idles first unless it is at an arm, so it leaves any
     * walk, then alerts.
     */
    public boolean checkAggro() {
        sightSq = alertSightSq();
        if (!(targetDistSq >= sightSq || !isTargetInView() || !sweepPath(posX, posY, target.posX, target.posY))) {
            if (state != 24) {
                returnToIdle();
            }
            alert();
            return true;
        }
        return false;
    }

    /**
     * Line-of-sight test in pixels over the tile map: it samples about one point per tile width
     * from the start and fails on any tile of value 4.
     */
    public boolean sweepPath(int x0, int y0, int x1, int y1) {
        int cx = x0 >> 10;
        int tx = x1 >> 10;
        int cy = y0 >> 10;
        int ty = y1 >> 10;
        // The start point is raised 6 pixels, so the line runs from above the enemy's origin.
        cy -= 6;
        int stepXs = tx - cx;
        int stepYs = ty - cy;
        int steps = Math.max(Math.abs(stepXs), Math.abs(stepYs)) / tileMap.tileWidth;
        // With a gap shorter than one tile, only the midpoint is tested: (100, 194) to (110, 200)
        // with tileWidth 16 samples (105, 197).
        if (steps == 0) {
            cx += stepXs >> 1;
            cy += stepYs >> 1;
            steps = 1;
        } else {
            // Steps use integer division: a gap of (64, 16) with tileWidth 16 gives 4 samples of
            // (16, 4) from the start point.
            stepXs /= steps;
            stepYs /= steps;
        }
        for (int j = 0; j < steps; j++) {
            if (tileMap.getTileAt(cx, cy) == 4) {
                return false;
            }
            cx += stepXs;
            cy += stepYs;
        }
        return true;
    }

    /**
     * Mode 2 enemies never lose the target here; other modes calm down when it leaves sightSq or a
     * wall blocks the line.
     */
    public boolean loseTarget() {
        if (mode == 2) {
            return false;
        }
        if (targetDistSq > sightSq || !sweepPath(posX, posY, target.posX, target.posY)) {
            calmDown();
            return true;
        }
        return false;
    }

    /**
     * Aims the arm at frame and places the enemy at the hero's armOffsets for that arm and frame;
     * the row is arm.type - 18, so arm types 18 and 19 use rows 0 and 1.
     */
    public void attachToArm(Arm arm) {
        arm.setAimFrame(frame, 0);
        posX = arm.posX + (target.armOffsets[arm.type - 18][frame][0] << 10);
        posY = arm.posY + (target.armOffsets[arm.type - 18][frame][1] << 10);
        setEightWayFrame(0, state, frame, 0);
    }

    /**
     * Arms the wind-up every call, but only starts an attack once draw has counted cooldown to 0:
     * the first call after returnToIdle starts a 16-frame blink and a later call fires. Type 3
     * goes to state 14, others to state 19 with a 15-tick timer.
     */
    public void startAttack() {
        attacking = true;
        if (cooldown <= 0) {
            if (type == 3) {
                state = 14;
                speedY = 0;
                speedX = 0;
                chooseFacing();
                setEightWayFrame(0, 14, frame, 0);
                setCooldown(attackDelay);
                return;
            }
            state = 19;
            stateTimer = 15;
            setCooldown(attackDelay);
            chooseFacing();
        }
    }

    /**
     * Chooses the eight-way frame within the current facing: straight when the side gap is under
     * 0.4 times the forward gap, else the diagonal toward the target. Facing 0 with dx 10, dy 40
     * gives 50 < 80 and frame 0; dx 30 gives a diagonal, 7 or 1.
     */
    public void chooseFacing() {
        if (facing == 2) {
            if (targetDx * 5 < targetDy * 2) {
                frame = 4;
            } else if (posX > target.posX) {
                frame = 5;
            } else {
                frame = 3;
            }
        } else if (facing == 0) {
            if (targetDx * 5 < targetDy * 2) {
                frame = 0;
            } else if (posX > target.posX) {
                frame = 7;
            } else {
                frame = 1;
            }
        } else if (facing == 1) {
            if (targetDy * 5 < targetDx * 2) {
                frame = 2;
            } else if (posY < target.posY) {
                frame = 1;
            } else {
                frame = 3;
            }
        } else if (targetDy * 5 < targetDx * 2) {
            frame = 6;
        } else if (posY < target.posY) {
            frame = 7;
        } else {
            frame = 5;
        }
        setEightWayFrame(0, state, frame, 0);
    }

    /**
     * Shoots from a muzzle point that depends on type. Type 2 spawns a child projectile; others
     * trace a hitscan shot that hits the hero on a roll of randomNonNegative(20) no greater than 3
     * + hitBonus, and otherwise scatters an effect near the hero.
     */
    public void fire() {
        int shotX;
        int shotY;
        if (type == 3) {
            shotX = posX + (target.aimOffsets[frame][0] << 10);
            shotY = posY + (target.aimOffsets[frame][1] << 10);
        } else if (type == 1) {
            shotX = posX + (Hero.fireOffsets[frame][0] << 10);
            shotY = posY + (Hero.fireOffsets[frame][1] << 10);
        } else {
            shotX = posX + (target.defaultOffsets[frame][0] << 10);
            shotY = posY + (target.defaultOffsets[frame][1] << 10);
        }
        if (type == 2) {
            spawnChild(frame, 0, shotX, shotY);
        } else {
            // This seven-argument sweepPath belongs to the parent; no shot is resolved when it
            // fails.
            if (sweepPath(shotX, shotY, target.posX, target.posY, 0, true, target)) {
                int hitX;
                int hitY;
                if (target.arm == null || target.arm.type != 4) {
                    // A non-interactable hero is never damaged and the shot falls through to the
                    // miss branch.
                    if (GameMIDlet.randomNonNegative(20) <= 3 + hitBonus && target.isInteractable()) {
                        hitX = target.posX;
                        hitY = target.posY;
                        target.onHit(attackPower, this, Actor.STATE_NONE);
                    } else {
                        hitX = target.posX + GameMIDlet.randomSigned(10240);
                        hitY = target.posY + GameMIDlet.randomSigned(10240);
                        Projectile.obtain(13, 2, hitX, hitY);
                    }
                } else {
                    // When the hero holds a type 4 arm, shots land around that arm instead of the
                    // hero.
                    hitX = target.arm.posX + GameMIDlet.randomSigned(15360);
                    hitY = target.arm.posY + GameMIDlet.randomSigned(10240);
                    Projectile.obtain(13, 1, hitX, hitY);
                }
                // A tracer line is drawn only for a positive distance.
                if (targetDistSq > 0) {
                    level.addLine(shotX, shotY, hitX, hitY);
                    return;
                }
                return;
            }
        }
    }

    /**
     * True when the target is level with or behind the facing, for example facing 2 (-y) with the
     * target at the same or larger y.
     */
    private boolean isFacingAway() {
        if (facing == 2) {
            if (posY <= target.posY) {
                return true;
            }
        } else if (facing == 0) {
            if (posY >= target.posY) {
                return true;
            }
        } else if (facing == 1) {
            if (posX >= target.posX) {
                return true;
            }
        } else if (posX <= target.posX) {
            return true;
        }
        return false;
    }

    /**
     * Dashes 5 pixels per tick along x toward a target more than 5 pixels away, only if the point
     * 8 pixels ahead is free.
     */
    private boolean tryDashX() {
        if (posX - target.posX > 5120) {
            if (isPathFree(posX - 8192, posY)) {
                state = 3;
                facing = 3;
                speedX = -5120;
                speedY = 0;
                setFourWayFrame(0, state, facing, 0);
                return true;
            }
        } else if (target.posX - posX > 5120 && isPathFree(posX + 8192, posY)) {
            state = 3;
            facing = 1;
            speedX = 5120;
            speedY = 0;
            setFourWayFrame(0, state, facing, 0);
            return true;
        }
        return false;
    }

    private boolean tryDashY() {
        if (posY - target.posY > 5120) {
            if (isPathFree(posX, posY - 8192)) {
                state = 3;
                facing = 2;
                speedX = 0;
                speedY = -5120;
                setFourWayFrame(0, state, facing, 0);
                return true;
            }
        } else if (target.posY - posY > 5120 && isPathFree(posX, posY + 8192)) {
            state = 3;
            facing = 0;
            speedX = 0;
            speedY = 5120;
            setFourWayFrame(0, state, facing, 0);
            return true;
        }
        return false;
    }

    /**
     * Re-sets the animation only when the facing really changed, so an unchanged walk cycle is not
     * restarted.
     */
    public void updateFacing() {
        int oldFacing = facing;
        facing = relativeSide(target);
        if (oldFacing != facing) {
            setFourWayFrame(0, state, facing, 0);
        }
    }

    /**
     * A cone of about 60 degrees each side of the facing: the side gap may be up to 1.7 times the
     * forward gap, so forward 10 with side 17 is in view and side 18 is not. Mode 3 sees in all
     * directions.
     */
    public boolean isTargetInView() {
        if (mode == 3) {
            return true;
        }
        int near = 10;
        int far = 17;
        if (facing == 1) {
            if (posX < target.posX && targetDy * near <= targetDx * far) {
                return true;
            }
        } else if (facing == 3) {
            if (posX > target.posX && targetDy * near <= targetDx * far) {
                return true;
            }
        } else if (facing == 2) {
            if (posY > target.posY && targetDx * near <= targetDy * far) {
                return true;
            }
        } else {
            if (posY < target.posY && targetDx * near <= targetDy * far) {
                return true;
            }
        }
        return false;
    }

    /**
     * Within 150 pixels (153600) of home on both axes; while GameState.isPaused() is true every
     * position counts as near.
     */
    public boolean isNearHome() {
        if (GameState.isPaused()) {
            return true;
        }
        if (Math.abs(posY - homeY) > 153600 || Math.abs(posX - homeX) > 153600) {
            return false;
        }
        return true;
    }

    /**
     * Only type 1 enemies with a non-zero variant use this. On a random roll (chance 15, or 30
     * when the hero holds a type 4 arm) and with the target within 130 pixels, they jump straight
     * into state 14 without a wind-up.
     */
    public boolean tryAmbush() {
        if (variant != 0 && type != 2 && type != 3) {
            int chance;
            if (target.arm == null || target.arm.type != 4) {
                chance = 15;
            } else {
                chance = 30;
            }
            if (GameMIDlet.randomNonNegative(chance) != 0 || targetDistSq <= 0 || targetDistSq >= 16900) {
                return false;
            }
            state = 14;
            speedY = 0;
            speedX = 0;
            chooseFacing();
            return true;
        }
        return false;
    }

    /**
     * Spawns one enemy per entry of the chosen GROUP_TABLE row, each scattered by
     * randomSigned(5120) around (x, y), with variant 0 and mode 2; entries that fetchActor cannot
     * supply are skipped.
     */
    public static void spawnGroup(int x, int y, int groupIndex) {
        for (int j = 0; j < GROUP_TABLE[groupIndex].length; j++) {
            Enemy unit = (Enemy) GameWorld.getInstance().fetchActor(GROUP_TABLE[groupIndex][j], -1);
            if (unit != null) {
                unit.setup(x + GameMIDlet.randomSigned(5120), y + GameMIDlet.randomSigned(5120), 0);
                unit.mode = 2;
            }
        }
    }

    /**
     * Common exit from most states: clears the stun, stops motion, restarts the 25-tick timer and
     * the 16-tick wind-up.
     */
    public void returnToIdle() {
        stunned = false;
        state = 0;
        speedY = 0;
        speedX = 0;
        setFourWayFrame(0, state, facing, 0);
        stateTimer = 25;
        restartCooldown();
    }

    public void restartCooldown() {
        cooldown = 16;
        attacking = false;
    }

    /**
     * A dead enemy is released back to the level; any other is removed.
     */
    public void destroy() {
        if (state == 32) {
            level.releaseActor(actorId);
        } else {
            level.removeActor(actorId);
        }
    }

    /**
     * Physics step: the arm drives animation in state 24. Speeds are applied as this tick's step,
     * a wall, floor, ceiling or actor collision cancels into idle with a 20-tick recoil, and the
     * target distances used by the AI are recomputed.
     */
    public void update() {
        if (state != 24) {
            advanceFrame();
        }
        speedX += accelX;
        speedY += accelY;
        stepX = speedX;
        stepY = speedY;
        // The bump checks short-circuit: once one reports a hit, the later ones are not called
        // this tick.
        if (bumpLeft() || bumpRight() || landOnFloor() || bumpCeiling()) {
            recoil = 20;
            returnToIdle();
        }
        posX += stepX;
        posY += stepY;
        if (resolveActorCollision()) {
            recoil = 20;
            returnToIdle();
        }
        targetDx = Math.abs(target.posX - posX);
        targetDy = Math.abs(target.posY - posY);
        // targetDx and targetDy stay fixed point; the squared distance is in pixels, so 30 and 40
        // pixels give 900 + 1600 = 2500.
        targetDistSq = square(Math.abs(targetDx >> 10)) + square(targetDy >> 10);
    }

    /**
     * Only mode 1 has an arm; a missing actor logs its id and returns null, which every caller
     * checks.
     */
    private Arm findArm() {
        if (mode == 1) {
            Arm arm = (Arm) GameWorld.actors[targetId];
            if (arm == null) {
                System.out.println("Arm is null id::"+targetId);
                return null;
            }
            return arm;
        }
        return null;
    }

    /**
     * At an arm it rests the gun and turns one frame left or right if the arm can aim there; in
     * the walking, stun, attack and hit states it idles. Idle, approach and dead states are left
     * as they are.
     */
    public void onTick() {
        Arm gun;
        switch (state) {
            case 24:
                gun = (Arm) GameWorld.actors[targetId];
                if (gun == null) {
                    return;
                }
                if (gun.state != 0) {
                    gun.state = 0;
                    gun.setAimFrame(frame, 0);
                }
                int nextFrame = frame + (GameMIDlet.randomNonNegative(2) == 0 ? 1 : -1);
                if (nextFrame > 7) {
                    nextFrame = 0;
                } else if (nextFrame < 0) {
                    nextFrame = 7;
                }
                if (gun.canAim(nextFrame)) {
                    frame = nextFrame;
                    attachToArm(gun);
                    return;
                }
                return;
            case 3:
            case 6:
            case 9:
            case 14:
            case 19:
            case 29:
                returnToIdle();
                return;
        }
    }

    /**
     * Hidden mode 3 enemies draw nothing while idle or dead. This is also where the wind-up
     * counts: each draw while attacking lowers cooldown by one and blinks until it reaches 0.
     */
    public void draw(Graphics graphics, int cameraX, int cameraY) {
        if (mode == 3) {
            if (state != 0 && state != 32) {
                paintSprite(graphics, cameraX, cameraY);
            }
            if (attacking && cooldown != 0 && --cooldown > 0) {
                drawBlink(graphics);
            }
        } else {
            paintSprite(graphics, cameraX, cameraY);
            if (state == 6) {
                if (stunned) {
                    drawBadge(graphics);
                } else {
                    drawHud(graphics);
                }
            }
            if (attacking && cooldown != 0 && --cooldown > 0) {
                drawBlink(graphics);
            }
        }
        paintEffect(graphics, cameraX, cameraY);
    }
    /**
     * Converts fixed point to screen pixels relative to the camera; mode 3 passes drawFrameFlags
     * an extra value made from sy + 4 with bit 30 set.
     */
    public final void paintSprite(Graphics graphics, int cameraX, int cameraY) {
        int sx = (posX >> 10) - cameraX;
        int sy = (posY >> 10) - cameraY;
        if (mode == 3) {
            spriteSet.drawFrameFlags(graphics, sx, sy, frameFlags, animTick, sy + 4 | 0x40000000);
        } else {
            spriteSet.drawFrame(graphics, sx, sy, frameFlags, animTick);
        }
    }

    private int deathFrame;

    /**
     * Plays row 4 of cached animation 13 once over a dead enemy, advancing one frame per draw.
     */
    private final void paintEffect(Graphics graphics, int cameraX, int cameraY) {
        if (state != 32) {
            return;
        }
        Animation anim = Animation.getCached(13);
        if (deathFrame >= anim.getFrameLength(4)) {
            return;
        }
        anim.drawFrame(graphics, (posX >> 10) - cameraX, (posY >> 10) - cameraY, 4, deathFrame++);
    }
    /**
     * Enters the death countdown and reports kill events by type: 3 for type 3, 5 and 10 for type
     * 1, 11 for type 2, then 12 for all of them.
     */
    private final void die() {
        state = 32;
        deathFrame = 0;
        recoil = 10;
        if (type == 3) {
            level.onKill(3);
        } else if (type == 1) {
            level.onKill(5);
            level.onKill(10);
        } else if (type == 2) {
            level.onKill(11);
        }
        level.onKill(12);
    }


    public void onPathComplete2() {
        returnToIdle();
    }

    /**
     * Starts walking in a cardinal direction at 5 pixels per tick: 0 is -x, 1 is +x, 2 is -y, 3 is
     * +y. When already walking it keeps animTick so the walk cycle does not restart.
     */
    public void onDirection(int direction) {
        int savedFrame = state == 3 ? animTick : 0;
        int newFacing = 0;
        switch (direction) {
            case 0:
                speedX = -5120;
                speedY = 0;
                newFacing = 3;
                break;
            case 1:
                speedX = 5120;
                speedY = 0;
                newFacing = 1;
                break;
            case 2:
                speedX = 0;
                speedY = -5120;
                newFacing = 2;
                break;
            case 3:
                speedX = 0;
                speedY = 5120;
                newFacing = 0;
                break;
        }
        state = 3;
        facing = newFacing;
        setFourWayFrame(0, state, facing, savedFrame);
    }

    /**
     * Walking enemies report false here.
     */
    public boolean canBeHit() {
        return state != 3;
    }

    public void scriptWalk(int tileX, int tileY) {
        super.scriptWalk(tileX, tileY);
    }

    /**
     * Scripted driver: walking follows the path through step and resume, and every other state
     * runs physics and then only plays animations, with shots that draw tracers but deal no
     * damage.
     */
    public void tick() {
        if (state == 3) {
            step();
            resume();
            return;
        }
        update();
        switch (state) {
            case 6:
                if (isAnimDone()) {
                    phase = 3;
                    returnToIdle();
                }
                break;
            case 9:
                if (isAnimDone()) {
                    returnToIdle();
                }
                break;
            case 14:
                if (animTick == 2) {
                    fireProjectile(target, frame, facing, Actor.STATE_ATTACK, false);
                } else if (isAnimDone()) {
                    state = 0;
                    setFourWayFrame(0, state, facing, 0);
                    speedY = 0;
                    speedX = 0;
                }
                break;
            case 19:
                if (animTick == 3) {
                    // Shoots a tracer 100 pixels (102400) from the muzzle, jittered by
                    // randomSigned(5120) on each axis; frames 0 and 4 go along y, frame 2 toward
                    // +x, and any other frame toward -x, lowered by the type's size.
                    int shotX = posX + (Hero.fireOffsets[frame][0] << 10);
                    int shotY = posY + (Hero.fireOffsets[frame][1] << 10);
                    int spread = 102400;
                    int endX;
                    int endY;
                    if (frame == 0 || frame == 4) {
                        endX = shotX;
                        endY = shotY + (frame == 0 ? 1 : -1) * spread;
                    } else {
                        endX = shotX + (frame == 2 ? 1 : -1) * spread;
                        endY = shotY + (Actor.sizeByType[type] << 10);
                    }
                    endX += GameMIDlet.randomSigned(5120);
                    endY += GameMIDlet.randomSigned(5120);
                    if (sweepPath(shotX, shotY, endX, endY, 0, true, null)) {
                        level.addLine(shotX, shotY, endX, endY);
                    }
                }
                if (isAnimDone()) {
                    setEightWayFrame(0, state, frame, 0);
                }
                break;
            // Scripted death skips the reward and arm release that updateAI handles in state 29.
            case 29:
                if (isAnimDone()) {
                    die();
                    if (type == 3) {
                        setFourWayFrame(0, 32, facing, 0);
                    } else {
                        setFourWayFrame(0, state, facing, 0);
                    }
                }
                break;
            case 32:
                cooldown = 0;
                recoil--;
                if (recoil < 0) {
                    destroy();
                }
                break;
        }
    }

    /**
     * Faces the given direction, or keeps the current one when -1, and aims straight along it, for
     * example facing 3 gives frame 6.
     */
    public void scriptWait(int newFacing) {
        facing = newFacing == -1 ? facing : newFacing;
        frame = facing << 1;
        returnToIdle();
    }

    /**
     * Starts the firing animation at the given frame, or the current one when -1, with facing =
     * frame / 2; tick then plays the shots.
     */
    public void scriptFire(int newFrame) {
        state = 19;
        frame = newFrame == -1 ? frame : newFrame;
        facing = frame >> 1;
        setEightWayFrame(0, state, frame, 0);
    }

    /**
     * Plays the hit reaction without damage, facing the given direction or the current one when
     * -1; tick then finishes it as a death.
     */
    public void scriptDead(int newFacing) {
        facing = newFacing == -1 ? facing : newFacing;
        state = 29;
        speedY = 0;
        speedX = 0;
        setFourWayFrame(0, state, facing, 0);
        Projectile.obtain(13, 3, posX, posY);
    }

	/**
	 * The kind argument from the most recent onHit, stored even when that hit did no damage.
	 */
	public int getLastHitKind() {
		return lastHitKind;
	}
}
