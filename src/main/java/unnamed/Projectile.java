/*
 * Pooled world objects of many numeric types (pickups, hazards, timed effects and breakable
 * objects) share one class whose behaviour branches on type and frameIndex. obtain takes an
 * instance from GameWorld and resets it through setup, while loadFromBytes prepares instances read
 * from level data; both point target at the level's hero. Each frame, think or tick runs the
 * per-type logic, mostly overlap tests against the hero or the arm the hero holds. A hit then
 * grants items, reports to level.onKill, or ends the object through destroy or level.releaseActor.
 * While ready is false, think, update and draw return at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import tjge.GameMIDlet;

public final class Projectile extends Actor {

    /**
     * Set by checkHit while touching the hero or its arm, and by type 29 once its animation ends;
     * while true, isOnScreen reports false.
     */
    public boolean blocked;

    /**
     * Index into GameWorld.specFired that type 28 clears when its recoil countdown runs out; setup
     * leaves it untouched.
     */
    public int slot;
    /**
     * tryPickup state for type 30: at 0 it waits for the hero to arrive, and at 1 it waits for the
     * hero to leave before checking again.
     */
    public int step;
    /**
     * Gold added to Hero.gold when a type 14 pickup in frame 21 is collected; setup zeroes it.
     */
    public int reward;

    /**
     * The level's hero, resolved again in setup and loadFromBytes; overlap tests use it or the arm
     * it holds.
     */
    public Hero target;

    /**
     * HP a type 14 pickup in frame 0 adds, capped at 100.
     */
    public static int healAmount = 20;
    public static int healLevel;

    /**
     * Tick counter for type 12 in think, reset by setup and loadFromBytes.
     */
    public int frameCount = 0;

    public Projectile(int type, Animation fs) {
        super(type, fs);
    }

    /**
     * Resets motion, timers and flags so a reused pooled instance starts fresh at the spawn point.
     * setFrame runs first, so health comes from frameCountByType and the type 13 check sees the
     * new frameIndex.
     */
    public void setup(int frame, int spawnX, int spawnY) {
        setFrame(frame, 0);
        health = frameCountByType[type];
        posX = spawnX;
        this.posY = spawnY;
        stepY = 0;
        stepX = 0;
        speedY = 0;
        speedX = 0;
        hitCooldown = 0;
        bounceCount = 0;
        targetDx = 0;
        targetDistSq = 0;
        loops = true;
        recoil = 0;
        aiState = 2;
        super.solid = false;
        blocked = false;
        super.ready = true;
        frameCount = 0;
        // Type 13 in frame 2 gets health 8, type 28 gets a 20-tick recoil countdown, and type 30
        // restarts tryPickup at step 0.
        if (type == 13) {
            if (frameIndex == 2) {
                health = 8;
            }
        } else if (type == 28) {
            recoil = 20;
        } else if (type == 30) {
            step = 0;
        } else if (type == 44) {
        }
        reward = 0;
        target = level.getHero();
    }

    /**
     * Lets Actor read the stored fields first, then applies per-type defaults: type 8 gets aiState
     * 4, types 22 and 23 and some frames of 9 and 33 become solid, and type 11 checks at once
     * whether it already touches the hero. Returns true in every case.
     */
    protected boolean loadFromBytes(byte[] data) {

        super.loadFromBytes(data);

        target = level.getHero();
        this.blocked = false;

        switch (type) {
            case 8:
                aiState = 4;
                break;

            case 9:
                if (frameIndex == 0) {
                    aiState = 3;
                    super.solid = true;
                } else if (frameIndex == 1) {
                    aiState = 4;
                    super.solid = true;
                } else if (frameIndex == 2) {
                    aiState = 2;
                }
                break;
            case 11:
                checkHit();
                break;
            case 22:
            case 23:
                super.solid = true;
                aiState = 4;
                break;
            case 33:
                if (frameIndex != 1) {
                    aiState = 4;
                    super.solid = true;
                } else {
                    aiState = 2;
                    super.solid = false;
                }
                break;
        }
        frameCount = 0;
        return true;
    }

    /**
     * damage, hitter and kind are not read; the reaction depends only on type and frame. Type 23
     * switches to frame 3 keeping modeBits and reports kill code 8. Types 8 and 22 are released.
     * Type 9 spawns a Missile and a type 12 object from frame 0, or a frame 3 type 14 pickup with
     * 13312 added to posY from frames 3 and 4, then is released. Type 33 outside frame 1 is
     * released through level.
     */
    public void onHit(int damage, Actor hitter, int kind) {
        if (type == 23) {
            setFrame(3 | modeBits, 0);
            aiState = 2;
            level.onKill(8);
        } else if (type == 8|| type == 22) {
            release();
        } else if (type == 9) {
            if (frameIndex == 0) {
                Missile.spawn(owner, 10, 0, posX, posY, 0, 0, 0, 0, true);
                obtain(12, 0, posX, posY);
            } else if (frameIndex == 3) {
                setFrame(5, 0);
                obtain(14, 3, posX, posY + 13312);
            } else if (frameIndex == 4) {
                setFrame(5, 0);
                obtain(14, 3, posX, posY + 13312);
            }
            release();
        } else if (type == 33) {
            if (frameIndex != 1) {
                level.releaseActor(actorId);
            }
        }
    }

    /**
     * A type 23 object in frame 3, the frame onHit gives it, goes to level.releaseActor; every
     * other case goes to level.removeActor.
     */
    public void destroy() {
        if (type == 23 && frameIndex == 3) {
            level.releaseActor(actorId);
        } else {
            level.removeActor(actorId);
        }
    }

    /**
     * Fetches an instance of the type from GameWorld and runs setup on it; when fetchActor yields
     * null it returns null and skips setup.
     */
    public static Projectile obtain(int type, int frame, int spawnX, int spawnY) {
        Projectile proj = (Projectile) GameWorld.getInstance().fetchActor(type, -1);
        if (proj != null) {
            proj.setup(frame, spawnX, spawnY);
        }
        return proj;
    }

    /**
     * Uses the hero's arm when one is held, otherwise the hero, and stores the overlap result in
     * blocked.
     */
    public void checkHit() {
        Actor aTarget;
        if (this.target.arm == null) {
            aTarget = this.target;
        } else {
            aTarget = this.target.arm;
        }
        if (overlapsActor(aTarget, 0)) {
            blocked = true;
        } else {
            blocked = false;
        }
    }

    public void think() {
        if (!super.ready) {
            return;
        }

        Actor aTarget;
        switch (type) {
            // Touching the hero or its arm spawns a Missile at this position and releases this
            // object.
            case 8:
                if (this.target.arm == null) {
                    aTarget = this.target;
                } else {
                    aTarget = this.target.arm;
                }
                if (overlapsActor(aTarget, 0)) {
                    Missile.spawn(owner, 10, 0, posX, posY, 0, 0, 0, 0, true);
                    level.releaseActor(actorId);
                }
                break;

            case 9:
                // Steps from frame 2 to 3 to 4 as each animation finishes; frame 5, set by onHit,
                // drops a type 14 pickup with 10240 added to posY when done, then destroys itself.
                if (frameIndex == 2) {
                    if (isAnimDone()) {
                        setFrame(3, 0);
                    }
                } else if (frameIndex == 3) {
                    aiState = 3;
                    if (isAnimDone()) {
                        aiState = 3;
                        setFrame(4, 0);
                    }
                }
                if (frameIndex == 5 && isAnimDone()) {
                    obtain(14, 3, posX, posY + 10240);
                    destroy();
                }
                break;

            case 11:
                checkHit();
                break;

            case 12:
                // Hits the hero for 1 on each overlapping tick. The inner break keeps it alive
                // only while on screen and while frameCount, pre-incremented, stays below 40, so
                // the 40th counted tick falls through to destroy.
                if (isOnScreen()) {
                    if (++frameCount < 40) {
                        if (overlapsActor(this.target, 0)) {
                            this.target.onHit(1, this, Actor.STATE_NONE);
                        }
                        break;
                    }
                }
                destroy();
                break;

            case 13:
                // wakeNearby runs only on the tick where animTick equals 1.
                if (animTick == 1) {
                    wakeNearby();
                }
                if (isAnimDone()) {
                    destroy();
                }
                break;

            case 14:
                // Collected only when the hero holds no arm. For example, frame 0 with hp 90 gives
                // min(90 + 20, 100) = 100. Any frame, including ones with no branch, still shows
                // the key popup and releases the pickup.
                if (this.target.arm == null && overlapsActor(this.target, 0)) {
                    level.needsRedraw = true;
                    if (frameIndex == 0) {
                        this.target.hp = Math.min(this.target.hp + healAmount, 100);
                    } else if (frameIndex == 1) {
                        this.target.hp = 100;
                        level.onKill(13);
                    } else if (frameIndex == 2) {
                        this.target.refillAmmo();
                        level.onKill(9);
                        level.enqueueMessage("\u5f97\u5230\u5b50\u5f39\uff01", 8, 0, 9502463, false);
                    } else if (frameIndex == 4 || frameIndex == 3) {
                        level.onKill(9);
                        this.target.refillGrenades();
                        level.enqueueMessage("\u624b\u96f7\u5f97\u5230\u8865\u5145\uff01", 8, 0, 9502463, false);
                    } else if (frameIndex == 21) {
                        Hero.gold += reward;
                        level.enqueueMessage(new StringBuffer().append("\u5f97\u5230\u91d1\u94b1").append(reward).toString(),
                                8, 0, 9502463, false);
                    }
                    this.target.showPopup(Actor.KIND_KEY);
                    level.releaseActor(actorId);
                }
                break;

            case 15:
                // Acts only when the held arm is type 4 and overlaps; its attached object, if any,
                // gets currentHp 100.
                if (this.target.arm != null && this.target.arm.type == 4 && overlapsActor(this.target.arm, 0)) {
                    Arm tank = this.target.arm;
                    if (tank.attached != null) {
                        tank.attached.currentHp = 100;
                    }
                    level.releaseActor(actorId);
                }
                break;

            case 17:
                if (isAnimDone()) {
                    destroy();
                }
                break;

            case 28:
                // The check follows the decrement, so a countdown of 20 from setup lasts 21
                // decrements, until recoil reaches -1, before the slot is freed.
                recoil--;
                if (recoil < 0) {
                    GameWorld.specFired[slot] = false;
                    destroy();
                }
                break;

            case 29:
                // Frame 0 tracks the camera at offset (240 / 2) << 10 = 122880 in x and 102400 in
                // y, while other frames track the hero. When the animation ends it only sets
                // blocked and is not destroyed.
                if (frameIndex == 0) {
                    if (isAnimDone()) {
                        this.blocked = true;
                    } else {
                        posX = MainScreen.cameraX + ((240 / 2) << 10);
                        posY = MainScreen.cameraY + 102400;
                    }
                } else if (isAnimDone()) {
                    this.blocked = true;
                } else {
                    posX = level.getHero().posX;
                    posY = level.getHero().posY;
                }
                break;

            case 30:
                tryPickup();
                break;

            case 31:
                // Types 31, 33 and 44 report kill codes 2, 1 and 6 on touching the hero. 31 and 33
                // are released, while 44 only clears ready, which halts its think, update and
                // draw.
                if (overlapsActor(this.target, 0)) {
                    level.onKill(2);
                    level.releaseActor(actorId);
                }
                break;

            case 33:
                if (frameIndex == 1) {
                    if (overlapsActor(this.target, 0)) {
                        level.onKill(1);
                        level.releaseActor(actorId);
                    }
                }
                break;

            case 44:
                if (overlapsActor(this.target, 0)) {
                    level.onKill(6);
                    super.ready = false;
                }
                break;
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (!super.ready) {
            return;
        }
        super.draw(g, x, y);
    }

    public void update() {
        if (!super.ready) {
            return;
        }
        super.update();
    }

    /**
     * At step 0, a frame 1 or 2 object touched by an armless hero asks level.checkWin. On success
     * it changes to frame 0 or 3, which stops a repeat. It also sets bit levelId % 8 of byte
     * levelId / 8 in unlockBits (levelId 10 sets bit 2 of byte 1) and stores levelId in header[0].
     * On failure step becomes 1, and the check waits until the hero steps off.
     */
    private final void tryPickup() {
        switch (step) {
            case 0:
                if (frameIndex == 1 || frameIndex == 2) {
                    if (target.arm == null) {
                        if (overlapsActor(target, 0)) {
                            if (level.checkWin()) {
                                if (frameIndex == 1) {
                                    setFrame(0, 0);
                                } else if (frameIndex == 2) {
                                    setFrame(3, 0);
                                }
                                GameWorld.unlockBits[GameWorld.levelId / 8] |= 1 << GameWorld.levelId % 8;
                                GameMIDlet.header[0] = (byte) GameWorld.levelId;
                            } else {
                                step = 1;
                            }
                        }
                    }
                }
                break;

            case 1:
                if (!overlapsActor(target, 0)) {
                    step = 0;
                }
                break;
        }
    }

    /**
     * blocked overrides Actor's own visibility test.
     */
    public boolean isOnScreen() {
        if (this.blocked)
            return false;
        return super.isOnScreen();
    }

    public void onTick() {}

    /**
     * Runs update, then a subset of think's per-type logic. It does not test ready itself, so with
     * ready false update returns early but the switch still runs. Here type 12 ends as soon as it
     * is off screen, with no tick limit, and type 29 follows the camera in every frame.
     */
    public void tick() {
        update();

        switch (type) {
            case 11:
                checkHit();
                break;

            case 12:
                if (!isOnScreen()) {
                    destroy();
                }
                break;

            case 13:
                if (isAnimDone()) {
                    destroy();
                }
                break;

            case 17:
                if (isAnimDone()) {
                    destroy();
                }
                break;

            case 28:
                recoil--;
                if (recoil < 0) {
                    GameWorld.specFired[slot] = false;
                    destroy();
                }
                break;

            case 29:
                if (isAnimDone()) {
                    this.blocked = true;
                } else {
                    posX = MainScreen.cameraX + ((240 / 2) << 10);
                    posY = MainScreen.cameraY + 102400;
                }
                break;
        }
    }
}
