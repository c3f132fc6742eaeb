/*
 * Drives pooled projectiles and effects, with behaviour chosen by type number: 6, 7, 10, 20 and
 * 26. spawn takes a free instance from the world's pool and launch resets its motion, timers and
 * owner. update applies acceleration, runs wall collision for type 6 and wall-hitting type 7, and
 * moves. Per-type logic then runs: types 7 and 20 turn into a type-10 burst when their animation
 * ends, type 10 spawns follow-up frames and attacks at fixed ticks, and type 26 sweeps in from a
 * screen edge dropping type-20 missiles near its target. tick picks the order of update and that
 * logic based on Hero.timeStopped.
 */
package unnamed;

import tjge.GameMIDlet;

public final class Missile extends Actor {

    public Hero hero;
    private int idleTicks = 0;
    public int limitX;
    public int limitY;
    public boolean hitsWalls;
    public boolean spreadMode;
    /**
     * Offset tables for type 6: aimOffsets serves frames 0..4 and ringOffsets frames 5..9; entries
     * are shifted left by 10 to match position units and the x value is negated when modeBits is
     * non-zero.
     */
    public int[][] ringOffsets;
    public int[][] aimOffsets;

    public Missile(int type, Animation anim) {
        super(type, anim);
        this.ringOffsets = new int[][]{{0, -8}, {-7, -7}, {-10, 0}, {-7, 7}, {0, 10}};
        this.aimOffsets = new int[][]{{0, -14}, {-14, -14}, {-14, 0}, {-14, 14}, {0, 14}};
    }

    /**
     * Resets everything a reused pool instance could carry over from its last flight, then applies
     * type-specific setup; a launch can end by removing the missile at once.
     */
    public void launch(Actor owner, int frame, int x, int y, int speedX, int speedY, int accelX, int accelY, boolean hitsWalls) {
        this.blinking = false;
        this.setFrame(frame, 0);
        // Health starts from a per-type table and is zeroed again for type 10 frame 1 below.
        this.health = Actor.frameCountByType[this.type];
        this.hitsWalls = hitsWalls;
        this.posX = x;
        this.posY = y;
        this.stepY = 0;
        this.stepX = 0;
        this.speedX = speedX;
        this.speedY = speedY;
        this.accelX = accelX;
        this.accelY = accelY;
        this.hitCooldown = 0;
        this.bounceCount = 0;
        this.loops = true;
        this.ready = true;
        this.ticksAlive = 0;
        this.idleTicks = 0;
        this.aiState = 2;
        this.hero = this.level.getHero();
        this.owner = owner;
        // Type 6 checks the cell one step back along its velocity; if it is blocked it becomes a
        // type-10 frame-0 burst there and returns before fireAttack.
        if (this.type == 6) {
            if (this.isBlocked(this.posX - this.speedX, this.posY - this.speedY)) {
                spawn(this.owner, 10, 0, this.posX - this.speedX, this.posY - this.speedY, 0, 0, 0, 0, false);
                this.remove();
                return;
            }

            this.fireAttack();
        } else if (this.type == 26) {
            // For type 26 recoil is a drop budget: think and tick use --recoil > 0, so starting at
            // 6 it allows five type-20 drops (5, 4, 3, 2, 1) and then none.
            this.recoil = 6;
        } else if (this.type == 10) {
            if (this.frameIndex == 1) {
                this.recoil = 15;
                this.health = 0;
            }
        } else {
            this.recoil = 0;
        }

        // A wall-hitting type 7 launched inside a blocked cell bursts on the spot instead of
        // flying.
        if (this.type == 7 && this.hitsWalls && this.isBlocked(this.posX, this.posY)) {
            spawn(this.owner, 10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
            this.remove();
        }

    }

    /**
     * Speed gains acceleration and is copied into the step; the bump and landing routines may trim
     * the step before it is added to the position.
     */
    public void update() {
        this.advanceFrame();
        this.speedX += this.accelX;
        this.speedY += this.accelY;
        this.stepX = this.speedX;
        this.stepY = this.speedY;
        if (this.type == 6 || this.type == 7 && this.hitsWalls) {
            this.bumpLeft();
            this.bumpRight();
            this.landOnFloor();
            this.bumpCeiling();
        }

        this.posX += this.stepX;
        this.posY += this.stepY;
    }

    /**
     * Returns null when the pool has no free instance of the type; callers that use the result
     * check for null first.
     */
    public static Missile spawn(Actor owner, int type, int frame, int x, int y, int speedX, int speedY, int accelX, int accelY, boolean hitsWalls) {
        Missile missile = (Missile)GameWorld.getInstance().fetchActor(type, -1);
        if (missile != null) {
            missile.launch(owner, frame, x, y, speedX, speedY, accelX, accelY, hitsWalls);
        }

        return missile;
    }

    /**
     * Sends a type-26 missile in from a camera edge toward the target: edge 0 starts at cameraY
     * moving +15360 in y, edge 2 at cameraY + 286720 moving -15360, edge 1 at cameraX moving
     * +15360 in x, edge 3 at cameraX + 245760 moving -15360. The target's other coordinate is
     * kept, so the sweep crosses it.
     */
    public static void spawnWave(int edge, int targetX, int targetY, boolean spread) {
        int modeIndex = edge;
        int startX;
        int startY;
        int directionX;
        int directionY;
        if (edge % 2 == 0) {
            startX = targetX;
            startY = MainScreen.cameraY + (edge == 0 ? 0 : 286720);
            directionX = 0;
            directionY = edge == 0 ? 15360 : -15360;
        } else {
            startX = MainScreen.cameraX + (edge == 1 ? 0 : 245760);
            startY = targetY;
            directionX = edge == 1 ? 15360 : -15360;
            directionY = 0;
        }

        if (edge > 1) {
            // Edges 2 and 3 reuse frames 0 and 1 with a flip flag.
            modeIndex = edge - 2 | (edge == 2 ? 1073741824 : Integer.MIN_VALUE);
        }

        // Unlike spawn, the fetched actor is cast and used without a null check.
        Missile missile = (Missile)GameWorld.getInstance().fetchActor(26, -1);
        // attackPower is set before launch; launch does not touch it.
        missile.attackPower = 1000;
        missile.launch(null, modeIndex, startX, startY, directionX, directionY, 0, 0, false);
        // Limits and spread mode are set after launch, so they are in place before the missile's
        // first think or tick.
        missile.limitX = targetX;
        missile.spreadMode = spread;
        missile.limitY = targetY;
    }

    /**
     * Per-type behaviour used when time is stopped; tick runs a variant of it in normal time.
     */
    public void think() {
        int targetX;
        int targetY;
        switch(this.type) {
            case 6:
                if (!this.isOnScreen()) {
                    this.remove();
                    return;
                }

                if (this.frameIndex >= 5) {
                    // Example: frameIndex 6 uses ringOffsets[1] = {-7, -7}, giving an x shift of
                    // -7 << 10 = -7168, which becomes +7168 when modeBits is non-zero.
                    targetX = this.posX + (this.ringOffsets[this.frameIndex - 5][0] << 10) * (this.modeBits == 0 ? 1 : -1);
                    targetY = this.posY + (this.ringOffsets[this.frameIndex - 5][1] << 10);
                } else {
                    targetX = this.posX + (this.aimOffsets[this.frameIndex][0] << 10) * (this.modeBits == 0 ? 1 : -1);
                    targetY = this.posY + (this.aimOffsets[this.frameIndex][1] << 10);
                }

                // A type-13 projectile is requested at the aimed point on every call, and the
                // missile attacks each time.
                Projectile.obtain(13, 0, targetX, targetY);
                this.fireAttack();
                break;
            case 7:
            case 20:
                if (this.isAnimDone()) {
                    // A blinking type 7 bursts as frame 2, which spawns frame 3 later; otherwise
                    // it bursts as frame 0, which spawns frame 1.
                    if (this.blinking && this.type == 7) {
                        spawn(this.owner, 10, 2, this.posX, this.posY, 0, 0, 0, 0, false);
                    } else {
                        spawn(this.owner, 10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                    }

                    this.remove();
                }
                break;
            case 10:
                if (this.frameIndex == 0) {
                    if (this.isAnimDone()) {
                        this.animTick = this.frameLength - 1;
                        this.remove();
                        return;
                    }

                    // At tick 3 of frame 0 the burst wakes nearby actors and, unless it sits in a
                    // blocked cell, adds a frame-1 fragment that keeps the same owner.
                    if (this.animTick == 3) {
                        this.wakeNearby();
                        if (!this.isBlocked(this.posX, this.posY)) {
                            Actor fragment = spawn(this.owner, 10, 1, this.posX, this.posY, 0, 0, 0, 0, false);
                            if (fragment != null) {
                                fragment.owner = this.owner;
                            }
                        }
                    }

                    // Damage is dealt only during ticks 0 and 1 of the burst frame.
                    if (this.animTick == 0 || this.animTick == 1) {
                        this.fireAttack();
                    }
                } else if (this.frameIndex == 2) {
                    if (this.isAnimDone()) {
                        this.remove();
                        return;
                    }

                    if (this.animTick == 1) {
                        this.wakeNearby();
                        if (!this.isBlocked(this.posX, this.posY)) {
                            Actor fragment = spawn(this.owner, 10, 3, this.posX, this.posY, 0, 0, 0, 0, false);
                            if (fragment != null) {
                                fragment.owner = this.owner;
                            }
                        }
                    }

                    if (this.animTick == 0 || this.animTick == 1) {
                        this.fireAttack();
                    }
                } else if (!this.isOnScreen() || ++this.idleTicks >= 40) {
                    this.remove();
                    this.idleTicks = 0;
                }
                break;
            case 26:
                if (this.spreadMode) {
                    // targetX is reused here as a random sideways offset: randomNonNegative(50) <<
                    // 10, negated on odd frame counts; for example 12 gives 12288, or -12288 on an
                    // odd frame.
                    targetX = GameMIDlet.randomNonNegative(50) << 10;
                    targetX *= MainScreen.frameCount % 2 == 0 ? 1 : -1;
                    if (this.speedX > 0) {
                        // Drops start once the missile is within 30720 (30 << 10) of its limit on
                        // the axis it travels; the last branch covers moving up and also zero
                        // speed.
                        if (this.posX > this.limitX - 30720 && --this.recoil > 0) {
                            // Here the drop is owned by this wave missile; in tick it is owned by
                            // this.owner, which is null for waves from spawnWave.
                            spawn(this, 20, 0, this.posX, this.posY + targetX, 0, 0, 0, 0, false);
                        }
                    } else if (this.speedX < 0) {
                        if (this.posX < this.limitX + 30720 && --this.recoil > 0) {
                            spawn(this, 20, 0, this.posX, this.posY + targetX, 0, 0, 0, 0, false);
                        }
                    } else if (this.speedY > 0) {
                        if (this.posY > this.limitY - 30720 && --this.recoil > 0) {
                            spawn(this, 20, 0, this.posX + targetX, this.posY, 0, 0, 0, 0, false);
                        }
                    } else if (this.posY < this.limitY + 30720 && --this.recoil > 0) {
                        spawn(this, 20, 0, this.posX + targetX, this.posY, 0, 0, 0, 0, false);
                    }

                    if (!this.isOnScreen()) {
                        this.remove();
                    }
                } else if (!this.isOnScreen()) {
                    ((Projectile)this.level.fetchActor(9, -1)).setup(2, this.hero.posX, this.hero.posY - 16384);
                    this.remove();
                }
        }

    }

    /**
     * Shifts the position right by 10, adds the box edges, and scans the box with the tile map's
     * step sizes; the last row or column is checked only if the step lands on it. Tile values 4
     * and 6 count as blocked.
     */
    public boolean isBlocked(int x, int y) {
        int tileLeft = (x >> 10) + this.boxLeft;
        int tileRight = (x >> 10) + this.boxRight;
        int tileTop = (y >> 10) + this.boxTop;
        int tileBottom = (y >> 10) + this.boxBottom;

        for(int row = tileTop; row <= tileBottom; row += this.tileMap.scanStepY) {
            for(int col = tileLeft; col <= tileRight; col += this.tileMap.scanStepX) {
                int tile = this.tileMap.getTileAt(col, row);
                if (tile == 6 || tile == 4) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does nothing for every type.
     */
    public void onTick() {
        switch(this.type) {
            default:
                return;
        }
    }


    /**
     * With time stopped, think runs before update. Otherwise update runs first and the inline
     * logic differs from think: type 6 and type 10 do not attack, type 7 always bursts as frame 0,
     * type 10 frame 2 falls through to the off-screen or idle removal without resetting idleTicks,
     * and type 26 always drops missiles whatever spreadMode is and never sets up the type-9 actor.
     */
    public void tick() {
        if (Hero.timeStopped) {
            this.think();
            this.update();
        } else {
            this.update();
            switch(this.type) {
                case 6:
                    if (!this.isOnScreen()) {
                        this.remove();
                        return;
                    }

                    int targetY;
                    int targetX;
                    if (this.frameIndex >= 5) {
                        targetX = this.posX + (this.ringOffsets[this.frameIndex - 5][0] << 10) * (this.modeBits == 0 ? 1 : -1);
                        targetY = this.posY + (this.ringOffsets[this.frameIndex - 5][1] << 10);
                    } else {
                        targetX = this.posX + (this.aimOffsets[this.frameIndex][0] << 10) * (this.modeBits == 0 ? 1 : -1);
                        targetY = this.posY + (this.aimOffsets[this.frameIndex][1] << 10);
                    }

                    Projectile.obtain(13, 0, targetX, targetY);
                    break;
                case 7:
                case 20:
                    if (this.isAnimDone()) {
                        spawn(this.owner, 10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                        this.remove();
                    }
                    break;
                case 10:
                    if (this.frameIndex == 0) {
                        if (this.isAnimDone()) {
                            this.animTick = this.frameLength - 1;
                            this.remove();
                            return;
                        }

                        if (this.animTick == 3) {
                            this.wakeNearby();
                            if (!this.isBlocked(this.posX, this.posY)) {
                                Actor fragment = spawn(this.owner, 10, 1, this.posX, this.posY, 0, 0, 0, 0, false);
                                if (fragment != null) {
                                    fragment.owner = this.owner;
                                }
                            }
                        }
                    } else if (!this.isOnScreen() || ++this.idleTicks >= 40) {
                        this.remove();
                    }
                    break;
                case 26:
                    int offset = GameMIDlet.randomNonNegative(50) << 10;
                    offset *= MainScreen.frameCount % 2 == 0 ? 1 : -1;
                    if (this.speedX > 0) {
                        if (this.posX > this.limitX - 30720 && --this.recoil > 0) {
                            spawn(this.owner, 20, 0, this.posX, this.posY + offset, 0, 0, 0, 0, false);
                        }
                    } else if (this.speedX < 0) {
                        if (this.posX < this.limitX + 30720 && --this.recoil > 0) {
                            spawn(this.owner, 20, 0, this.posX, this.posY + offset, 0, 0, 0, 0, false);
                        }
                    } else if (this.speedY > 0) {
                        if (this.posY > this.limitY - 30720 && --this.recoil > 0) {
                            spawn(this.owner, 20, 0, this.posX + offset, this.posY, 0, 0, 0, 0, false);
                        }
                    } else if (this.posY < this.limitY + 30720 && --this.recoil > 0) {
                        spawn(this.owner, 20, 0, this.posX + offset, this.posY, 0, 0, 0, 0, false);
                    }

                    if (!this.isOnScreen()) {
                        this.remove();
                    }
            }

        }
    }
}
