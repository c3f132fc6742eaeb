/*
 * Base game object with a fixed-point position, a velocity and an animated sprite frame whose flip
 * bits also flip its collision box. It supplies the shared physics, tile and actor collision,
 * line-of-sight, projectile and drawing helpers that subtypes build on. An instance is built once
 * with its animation and filled from a spawn record by loadFromBytes. activate then binds it to
 * the GameWorld singleton, its screen and tile map, and must run before any tile or world method
 * is used. Each tick, update turns acceleration into speed, speed into stepX/stepY, and adds the
 * step to the position; the bump and landOnFloor methods rewrite a pending step so that adding it
 * stops the box at a blocking tile edge. The actor-to-actor tests all scan GameWorld.activeActors,
 * skipping null, inactive and self entries.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import tjge.GameMIDlet;

public class Actor {
	public static int DEFAULT_RANGE = 160;
	protected static byte STATE_NONE = -1;
	protected static byte STATE_IDLE = 0;
	protected static byte STATE_WALK = 1;
	protected static byte STATE_ATTACK = 2;
	/**
	 * Set by loadFromBytes and markReady; isActive requires it.
	 */
	protected boolean ready;

	public static int[] speedTable = { 1, 2, 100, 2, 4, 100, 1 };

	/**
	 * Vertical offset in whole units for each actor type. fireProjectile adds it below posY to get
	 * a shooter's aim pivot and a target's aim point.
	 */
	public static int[] sizeByType = { 10, 10, 10, 10, 25, 26, 0, 0, 0, 4, 0, 0, 1, 0, 0, 0, 0, 0, 12, 8, 0, 0, 0, 8, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, -13, 10, 10, 10 };

	/**
	 * Muzzle offsets {x, y} in whole units for directions 0 to 7; fireProjectile shifts them into
	 * fixed point before adding them to the position.
	 */
	public static int[][] offsetTable = { { -5, 0 }, { 2, -16 }, { 8, -18 }, { 10, -20 }, { 7, -20 }, { -10, -20 }, { -8, -18 },
			{ -2, -16 } };

	/**
	 * Axis vectors of 8 units per component (8192 >> 10 = 8), in the order negative y, negative x,
	 * positive y, positive x.
	 */
	public static final int[][] DIRECTIONS = {
			{ 0, -8192 }, { -8192, 0 }, { 0, 8192 }, { 8192, 0 },
	};

	/**
	 * Indexed by actor type; loadFromBytes copies the entry into health.
	 */
	public static final int[] frameCountByType = { 8, 8, 8, 8, 7, 8, 10, 9, 1, 8, 9, 8, 8, 11, 1, 1, 12, 13, 2, 8, 2, 9, 1, 8, 8, 3,
			12, 14, 15, 16, 8, 8, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 8, 8, 8, 8, 0, 0, 8, 8, 8, 8, 0, 0, 8, 8,
			8, 8, 0, 0, 8, 8, 8, 8 };
	public boolean active;
	protected int type;
	/**
	 * Blink counter consumed by isOnScreen: while it is nonzero, each call lowers it and reports
	 * off-screen on even values.
	 */
	protected int hitCooldown;
	protected int frameTotal;
	/**
	 * Raw value last passed to setFrame, flip bits included; drawing and isOnScreen read the flip
	 * bits from here.
	 */
	protected int frameFlags;
	protected int frameIndex;
	/**
	 * Top four bits of frameFlags; mirrored is true when any of them is set.
	 */
	protected int modeBits;
	protected boolean mirrored;
	protected boolean animDone;
	protected boolean loops;
	protected int animTick;
	protected int health;
	/**
	 * Tick count of the current frame; advanceFrame wraps at it or holds just below it.
	 */
	protected short frameLength;
	/**
	 * Collision box edges are offsets in whole units from the position, already negated and
	 * swapped by setFrame for flipped frames.
	 */
	protected int boxLeft;
	protected int boxRight;
	protected int boxTop;
	protected int boxBottom;
	public int currentHp;
	public int maxHp;
	public int actorId;
	// positions and speeds are fixed-point values with 10 fractional bits
	public int posX;
	public int posY;
	/**
	 * Displacement for this tick. update copies speed into it, and the collision methods overwrite
	 * it so that position plus step stops at an obstacle.
	 */
	public int stepX;
	public int stepY;
	public int speedX;
	public int speedY;
	public int accelX;
	public int accelY;
	public int attackPower;
	public int bounceCount;
	public int spawnWeight;
	public int recoil;
	public int aiState;
	public boolean solid;
	public int targetDistSq;
	/**
	 * relativeSide compares targetDx against targetDy to choose a horizontal or a vertical side.
	 */
	public int targetDx;
	public int targetDy;
	public int waitTimer;
	public int lifeTicks;
	public int ticksAlive;
	public boolean invincible;
	protected Animation spriteSet;
	protected MainScreen world;
	protected GameWorld level;
	protected TileMap tileMap;
	public Actor owner;
	public Projectile effects;
	/**
	 * A blocked sample within 56 units (56 × 56 = 3136) of this actor is let through by sweepPath
	 * when a live other actor is given.
	 */
	private static int MAX_DIST_SQ = 3136;
	/**
	 * Counted down by tickCooldown and set by setCooldown.
	 */
	private int cooldownTimer;

	/**
	 * Starts inactive; frameTotal caches the animation's frame count.
	 */
	public Actor(int type, Animation frames) {
		this.type = type;
		this.spriteSet = frames;
		this.frameTotal = frames.getFrameCount();
		this.active = false;
	}

	protected boolean loadFromBytes(byte[] data) {
		// Bytes 1–2 and 3–4 hold whole-unit coordinates, and shifting by 10 makes them fixed
		// point. Byte 0 is not read here.
		this.posX = GameMIDlet.bytesToInt(data, 1, 2) << 10;
		this.posY = GameMIDlet.bytesToInt(data, 3, 2) << 10;
		this.spawnWeight = data[6];
		// The low six bits of byte 5 give the starting frame. Bit 7 becomes the horizontal flip
		// (sign) bit and bit 6 the vertical flip bit, the layout setFrame expects. Example: 0xC3
		// gives frame 3 flipped both ways.
		int mode = data[5] & 63;
		if ((data[5] & 128) != 0)
			mode |= Integer.MIN_VALUE;
		if ((data[5] & 64) != 0)
			mode |= 1073741824;
		this.setFrame(mode, 0);
		// All motion, owner and timer state is cleared, so reloading an actor leaves nothing from
		// its previous use.
		this.stepY = 0;
		this.stepX = 0;
		this.speedY = 0;
		this.speedX = 0;
		this.accelY = 0;
		this.accelX = 0;
		this.owner = null;
		this.targetDistSq = 0;
		this.targetDy = 0;
		this.targetDx = 0;
		this.waitTimer = 0;
		this.ticksAlive = 0;
		this.lifeTicks = 0;
		this.hitCooldown = 0;
		this.bounceCount = 0;
		this.loops = true;
		this.recoil = 0;
		// Health comes from frameCountByType for this type, and aiState starts at 2, a state that
		// fireAttack skips.
		this.health = Actor.frameCountByType[this.type];
		this.aiState = 2;
		this.solid = false;
		this.ready = true;
		// Always returns true.
		return true;
	}

	public final boolean isReady() {
		return this.ready;
	}

	public final void markReady() {
		this.ready = true;
	}

	public int square(int n) {
		return n * n;
	}

	/**
	 * Returns one of eight codes 0 to 7. Horizontal (2 or 6) or vertical (0 or 4) is chosen by
	 * comparing to.ticksAlive with to.lifeTicks; when neither dominates, a diagonal is chosen from
	 * the signs of the position differences.
	 */
	public int directionBetween(Actor from, Actor to) {
		int n = 0;
		// ticksAlive*5 < lifeTicks*2 means ticksAlive is under 40% of lifeTicks. Example: 1 and 10
		// give 5 < 20, so the result is 2 or 6, depending on which side `to` lies.
		if (to.ticksAlive * 5 < to.lifeTicks * 2) {
			n = (to.posX > from.posX) ? 2 : 6;
		} else if (to.lifeTicks * 5 < to.ticksAlive * 2) {
			n = (to.posY > from.posY) ? 0 : 4;
		} else if (to.posX > from.posX) {
			if (to.posY > from.posY) {
				n = 1;
			} else {
				n = 3;
			}
		} else if (to.posY > from.posY) {
			n = 7;
		} else {
			n = 5;
		}
		return n;
	}

	/**
	 * Binds the world references from the GameWorld singleton; every method that uses level, world
	 * or tileMap needs this first. Returns this for chaining.
	 */
	public final Actor activate(int id) {
		this.actorId = id;
		this.active = true;
		this.level = GameWorld.getInstance();
		this.world = this.level.game;
		this.tileMap = this.level.viewport;
		return this;
	}

	public boolean isInteractable() {
		return true;
	}

	/**
	 * Walks sample points from (wx, wy) toward (tx, ty) in whole units. It fails at a hazard tile,
	 * or at a blocking actor when checkActors is set, unless the exemption below applies.
	 */
	public boolean sweepPath(int wx, int wy, int tx, int ty, int checks, boolean checkActors, Actor other) {
		int fromCol = wx >> 10;
		int toCol = tx >> 10;
		int fromRow = wy >> 10;
		int toRow = ty >> 10;
		int totalCol = toCol - fromCol;
		int totalRow = toRow - fromRow;
		// The sample count is the larger span measured in scan steps. Spans shorter than one step
		// on both axes return true unchecked. The stride truncates, so the end point itself is
		// never sampled. Example: 0 to 64 with scanStepX 16 gives samples at 0, 16, 32 and 48.
		int steps = Math.max(Math.abs(totalCol / this.tileMap.scanStepX), Math.abs(totalRow / this.tileMap.scanStepY));
		if (steps == 0)
			return true;
		int stepCol = totalCol / steps;
		int stepRow = totalRow / steps;
		for (int i = 0; i < steps; ++i) {
			if (this.tileMap.isHazard(this.tileMap.getTileAt(fromCol, fromRow))
					|| (checkActors && this.isBlockedByActor(fromCol, fromRow, checks))) {
				// A hit is ignored only while other is live and the sample lies within 56 units of
				// this actor; otherwise the sweep fails.
				if (other == null || other.isDying()
						|| this.square(fromCol - (this.posX >> 10)) + this.square(fromRow - (this.posY >> 10)) > MAX_DIST_SQ) {
					// With checks 0, spawns effect 13 at the hit point and records a line back to
					// the sweep start, recomputed as fromCol - i*stepCol.
					if (checks == 0) {
						Projectile.obtain(13, 3, fromCol << 10, fromRow << 10);
						this.level.addLine(fromCol - i * stepCol << 10, fromRow - i * stepRow << 10, fromCol << 10, fromRow << 10);
					}
					return false;
				}
				fromCol += stepCol;
				fromRow += stepRow;
				continue;
			}
			fromCol += stepCol;
			fromRow += stepRow;
		}
		return true;
	}

	/**
	 * Frees this actor's slot through releaseActor; needs activate first.
	 */
	public void release() {
		this.level.releaseActor(this.actorId);
	}

	public boolean isDying() {
		return false;
	}

	public void onHit(int damage, Actor source, int kind) {
	}

	/**
	 * Uses removeActor rather than releaseActor; needs activate first.
	 */
	public void remove() {
		this.level.removeActor(this.actorId);
	}

	/**
	 * isOnScreen also ticks hitCooldown, so during a blink this removes the actor on any call
	 * where the blink reports it hidden.
	 */
	public void removeIfOffScreen() {
		if (!this.isOnScreen()) {
			this.remove();
		}
	}

	// the low 16 bits select the frame, the top bits mirror it horizontally and vertically
	public final void setFrame(int frameIndex, int tick) {
		// frameFlags is stored before the range check. An out-of-range index therefore still
		// changes the flags used for drawing, while box, timing and frameIndex keep their old
		// values.
		this.frameFlags = frameIndex;
		int index = frameIndex & 65535;
		if (index < 0 || index >= spriteSet.getFrameCount()) {
			return;
		}
		// With the sign bit set, the horizontal extent is negated and swapped. Example: frameDx 3
		// and frameDy 9 give a box from -9 to -3.
		if ((this.frameFlags & Integer.MIN_VALUE) == 0) {
			this.boxLeft = spriteSet.frameDx[index];
			this.boxRight = spriteSet.frameDy[index];
		} else {
			this.boxLeft = -spriteSet.frameDy[index];
			this.boxRight = -spriteSet.frameDx[index];
		}
		// Bit 30 does the same for the vertical extent.
		if ((this.frameFlags & 1073741824) == 0) {
			this.boxTop = spriteSet.frameTimes[index];
			this.boxBottom = spriteSet.frameKinds[index];
		} else {
			this.boxTop = -spriteSet.frameKinds[index];
			this.boxBottom = -spriteSet.frameTimes[index];
		}
		// The frame restarts at the given tick, and animDone is cleared.
		this.frameLength = spriteSet.getFrameLength(index);
		this.animTick = tick;
		this.animDone = false;
		this.frameIndex = index;
		// -268435456 is the mask 0xF0000000, the top four bits.
		this.modeBits = this.frameFlags & -268435456;
		this.mirrored = (this.frameFlags & -268435456) != 0;
	}

	/**
	 * animDone latches the first time the frame runs out and stays set until the next setFrame.
	 * Example: frameLength 4 with loops false gives ticks 1, 2, 3, then 3 again with animDone set.
	 */
	public final void advanceFrame() {
		++this.animTick;
		if (this.animTick >= this.frameLength) {
			if (this.loops) {
				this.animTick = 0;
			} else {
				this.animTick = this.frameLength - 1;
			}
			this.animDone = true;
		}
	}

	public final boolean isAnimDone() {
		return this.animDone;
	}

	/**
	 * Type 4 keeps its frame timer frozen. Acceleration is added to speed first, speed becomes
	 * this tick's step, and the step moves the position at once.
	 */
	public void update() {
		if (this.type != 4) {
			this.advanceFrame();
		}
		this.speedX += this.accelX;
		this.speedY += this.accelY;
		this.stepX = this.speedX;
		this.stepY = this.speedY;
		this.posX += this.stepX;
		this.posY += this.stepY;
	}

	public void think() {
	}

	/**
	 * Screen visibility test against a 240 by 280 area. The hitCooldown blink runs first and can
	 * hide the actor regardless of position.
	 */
	public boolean isOnScreen() {
		if (this.hitCooldown != 0) {
			--this.hitCooldown;
			// Example: hitCooldown 3 drops to 2, which is even, so the actor is hidden. The next
			// call drops it to 1, odd, and tests normally. The next drops it to 0: hidden, and the
			// blink ends.
			if (this.hitCooldown <= 0 || (this.hitCooldown & 1) == 0) {
				return false;
			}
		}
		int rx = (this.posX >> 10) - (MainScreen.cameraX >> 10);
		int ry = (this.posY >> 10) - (MainScreen.cameraY >> 10);
		int modeX = this.frameFlags & Integer.MIN_VALUE;
		int modeY = this.frameFlags & 1073741824;
		int fx1, fx2, fy1, fy2;
		// For flipped frames, the horizontal extent taken from originX/originY is negated and
		// swapped, as setFrame does for the box; the vertical extent uses width/height the same
		// way.
		if (modeX != 0) {
			fx1 = -this.spriteSet.originY;
			fx2 = -this.spriteSet.originX;
		} else {
			fx1 = this.spriteSet.originX;
			fx2 = this.spriteSet.originY;
		}
		if (rx + fx2 < 0 || rx + fx1 > 240)
			return false;
		if (modeY != 0) {
			fy1 = -this.spriteSet.height;
			fy2 = -this.spriteSet.width;
		} else {
			fy1 = this.spriteSet.width;
			fy2 = this.spriteSet.height;
		}
		if (ry + fy2 < 0 || ry + fy1 > 280)
			return false;
		return true;
	}

	/**
	 * Draws the current frame at the position relative to (cx, cy), then any popup.
	 */
	public void draw(Graphics g, int cx, int cy) {
		int rx = (this.posX >> 10) - cx;
		int ry = (this.posY >> 10) - cy;
		try {
			this.spriteSet.drawFrame(g, rx, ry, this.frameFlags, this.animTick);
			// Type 5 also gets a bar from cached animation 62, loaded on first need. The last
			// argument is the bar end in screen units with the sign bit set: full health gives rx
			// + 22, half health gives rx - 2 (47/2 = 23).
			if (this.type == 5) {
				if (Animation.getCached(62) == null)
					Animation.load(62);
				rx = this.posX - MainScreen.cameraX >> 10;
				ry = this.posY - MainScreen.cameraY >> 10;
				Animation.getCached(62).drawFrameFlags(g, rx, ry - 20, 0, 0,
						rx - 25 + this.currentHp * 47 / this.maxHp | Integer.MIN_VALUE);
			}
		} catch (Exception e) {
			System.out.println(e);
			System.out.println("Actor type is: " + this.type);
			System.out.println("Actor id is: " + this.actorId);
		}
		drawPopup(g);
	}

	/**
	 * Only when this actor moved: finds the first active solid actor overlapping its box, snaps
	 * against it and returns true.
	 */
	public boolean resolveActorCollision() {
		if (this.stepX == 0 && this.stepY == 0)
			return false;
		Actor[] arr = GameWorld.activeActors;
		int len = arr.length;
		for (int i = 0; i < len; ++i) {
			Actor a = arr[i];
			if (a != null && a != this && a.active && a.solid && this.overlapsActor(a, 0)) {
				// Type 4 destroys type 22 and type 9 actors it runs into and backs out of its
				// step. A type 9 still on frame 0 first spawns missile kind 10 and effect 12 at
				// its position. The snap below still runs afterwards.
				if (this.type == 4) {
					if (a.type == 22) {
						a.release();
						this.posX -= this.stepX;
						this.posY -= this.stepY;
					} else if (a.type == 9) {
						if (a.frameIndex == 0) {
							Missile.spawn(this, 10, 0, a.posX, a.posY, 0, 0, 0, 0, false);
							Projectile.obtain(12, 0, a.posX, a.posY);
						}
						a.release();
						this.posX -= this.stepX;
						this.posY -= this.stepY;
					}
				}
				// Snaps this box flush against the other box's edge, with vertical movement taking
				// priority. Example, moving down: posY becomes a.posY plus (a.boxTop - boxBottom)
				// units, putting this bottom on a's top.
				if (this.stepY < 0) {
					this.posY = a.posY + (a.boxBottom - this.boxTop << 10);
				} else if (this.stepY > 0) {
					this.posY = a.posY + (a.boxTop - this.boxBottom << 10);
				} else if (this.stepX < 0) {
					this.posX = a.posX + (a.boxRight - this.boxLeft << 10);
				} else {
					this.posX = a.posX + (a.boxLeft - this.boxRight << 10);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * When targetDy <= targetDx, returns 1 if posX <= o.posX, else 3. Otherwise returns 2 if posY
	 * >= o.posY, else 0.
	 */
	public int relativeSide(Actor o) {
		if (this.posX <= o.posX && this.targetDy <= this.targetDx)
			return 1;
		if (this.posX >= o.posX && this.targetDy <= this.targetDx)
			return 3;
		if (this.posY >= o.posY && this.targetDx <= this.targetDy)
			return 2;
		return 0;
	}

	/**
	 * Every tile under the box placed at (px, py) must be exactly value 2, and no solid actor may
	 * overlap that box.
	 */
	public boolean isAreaFree(int px, int py) {
		int left = (px >> 10) + this.boxLeft;
		int right = (px >> 10) + this.boxRight;
		int top = (py >> 10) + this.boxTop;
		int bot = (py >> 10) + this.boxBottom;
		// Edges that land exactly on a grid line are pulled in by one, so the next cell is not
		// counted. Example: scanStepX 16, left 10, right 32: right becomes 31, and the cells at 0
		// and 16 are checked.
		if ((bot % this.tileMap.scanStepY) == 0)
			--bot;
		if ((right % this.tileMap.scanStepX) == 0)
			--right;
		for (int ty = top - top % this.tileMap.scanStepY; ty <= bot; ty += this.tileMap.scanStepY) {
			for (int tx = left - left % this.tileMap.scanStepX; tx <= right; tx += this.tileMap.scanStepX) {
				if (this.tileMap.getTileAt(tx, ty) != 2)
					return false;
			}
		}
		Actor[] arr = GameWorld.activeActors;
		int len = arr.length;
		for (int i = 0; i < len; ++i) {
			Actor a = arr[i];
			if (a != null && a != this && a.active && a.solid && a.overlapsRect(left, top, right, bot))
				return false;
		}
		return true;
	}

	/**
	 * Same scan as isAreaFree, but any tile that isSolid rejects is allowed.
	 */
	public boolean isPathFree(int px, int py) {
		int left = (px >> 10) + this.boxLeft;
		int right = (px >> 10) + this.boxRight;
		int top = (py >> 10) + this.boxTop;
		int bot = (py >> 10) + this.boxBottom;
		if ((bot % this.tileMap.scanStepY) == 0)
			--bot;
		if ((right % this.tileMap.scanStepX) == 0)
			--right;
		for (int ty = top - top % this.tileMap.scanStepY; ty <= bot; ty += this.tileMap.scanStepY) {
			for (int tx = left - left % this.tileMap.scanStepX; tx <= right; tx += this.tileMap.scanStepX) {
				if (this.tileMap.isSolid(this.tileMap.getTileAt(tx, ty)))
					return false;
			}
		}
		Actor[] arr = GameWorld.activeActors;
		int len = arr.length;
		for (int i = 0; i < len; ++i) {
			Actor a = arr[i];
			if (a != null && a != this && a.active && a.solid && a.overlapsRect(left, top, right, bot))
				return false;
		}
		return true;
	}

	/**
	 * True when (px, py) lies inside a blocking actor's box.
	 */
	public boolean isBlockedByActor(int px, int py, int mode) {
		Arm exceptArm = null;
		Hero hero = GameWorld.getInstance().getHero();
		// The hero's arm is exempt when it is type 4; mode 1 also lets points pass through type
		// 19.
		if (hero.arm != null && hero.arm.type == 4) {
			exceptArm = hero.arm;
		}
		Actor[] arr = GameWorld.activeActors;
		int len = arr.length;
		for (int i = 0; i < len; ++i) {
			Actor a = arr[i];
			if (a == null || a == this || !a.active)
				continue;
			if (a == exceptArm)
				continue;
			if (mode == 1 && a.type == 19)
				continue;
			// Only types 23, 4 and 19 block, and box edges count as inside.
			if ((a.type == 23 || a.type == 4 || a.type == 19) && a.containsPoint(px, py))
				return true;
		}
		return false;
	}

	/**
	 * Every actor in aiState 1 within 80 units on both axes (81920 >> 10) is alerted. The cast
	 * assumes each such actor is an Enemy; any other class throws ClassCastException.
	 */
	public void wakeNearby() {
		Actor[] arr = GameWorld.activeActors;
		int len = arr.length;
		for (int i = 0; i < len; ++i) {
			Actor other = arr[i];
			if (other != null && other != this && other.active && other.aiState == 1
					&& Math.abs(this.posX - other.posX) < 81920 && Math.abs(this.posY - other.posY) < 81920) {
				((Enemy) other).alert();
			}
		}
	}

	/**
	 * Applies this actor's effect to each active overlapping actor not in aiState 2.
	 */
	public void fireAttack() {
		Actor[] arr = GameWorld.activeActors;
		int len = arr.length;
		for (int i = 0; i < len; ++i) {
			Actor a = arr[i];
			if (a == null || a == this || !a.active)
				continue;
			if (a.aiState == 2)
				continue;
			if (!this.overlapsActor(a, 0))
				continue;
			// Type 6 detonates on the first overlap: it spawns missile kind 10 credited to its
			// owner, removes itself and stops scanning.
			if (this.type == 6) {
				Actor proj = Missile.spawn(this.owner, 10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
				if (proj != null) {
					proj.owner = this.owner;
				}
				this.remove();
				break;
			}
			// Damage is 200 with no owner and the owner's attackPower for a non-zero owner type. A
			// type 0 owner reads the upgrade tables by Hero weapon index.
			if (this.type == 10) {
				int dmg = 0;
				if (this.owner == null) {
					dmg = 200;
				} else if (this.owner.type != 0) {
					dmg = this.owner.attackPower;
				} else {
					if (Hero.weaponLevel == 100) {
						dmg = GameData.upgrades[1][Hero.weaponIndex];
					} else {
						dmg = GameData.upgrades[2][Hero.altWeaponIndex];
					}
					// Damage from a type 0 owner is tagged with bit 27 (134217728 = 1 << 27).
					dmg |= 134217728;
				}
				// Frames 2 and 3 replace the damage with the single bit 24 (16777216 = 1 << 24),
				// dropping any tag.
				if (this.frameIndex == 2 || this.frameIndex == 3) {
					dmg = 16777216;
				}
				a.onHit(dmg, this, 0);
			}
		}
	}

	/**
	 * Zero-width or zero-height boxes never overlap, and edges that only touch do not count: a box
	 * 0..10 against 10..20 gives false.
	 */
	public final boolean overlapsRect(int rLeft, int rTop, int rRight, int rBot) {
		if (this.boxLeft == this.boxRight || this.boxTop == this.boxBottom || rLeft == rRight || rTop == rBot) {
			return false;
		}
		int myLeft = (this.posX >> 10) + this.boxLeft;
		int myRight = (this.posX >> 10) + this.boxRight;
		int myTop = (this.posY >> 10) + this.boxTop;
		int myBot = (this.posY >> 10) + this.boxBottom;
		if (myRight <= rLeft || myLeft >= rRight)
			return false;
		if (myBot <= rTop || myTop >= rBot)
			return false;
		return true;
	}

	/**
	 * Unlike overlapsRect, edges are inclusive: a point on the right or bottom edge counts as
	 * inside.
	 */
	public final boolean containsPoint(int px, int py) {
		int left = (this.posX >> 10) + this.boxLeft;
		int right = (this.posX >> 10) + this.boxRight;
		int top = (this.posY >> 10) + this.boxTop;
		int bot = (this.posY >> 10) + this.boxBottom;
		if (px < left || px > right)
			return false;
		if (py < top || py > bot)
			return false;
		return true;
	}

	/**
	 * flags 0 tests this box and 1 a box grown 8 units on every side. Any other value leaves a
	 * zero-size box, which overlapsRect always rejects.
	 */
	protected final boolean overlapsActor(Actor other, int flags) {
		int oL = 0;
		int oR = 0;
		int oT = 0;
		int oB = 0;
		switch (flags) {
		case 0:
			oL = this.boxLeft;
			oR = this.boxRight;
			oT = this.boxTop;
			oB = this.boxBottom;
			break;
		case 1:
			oL = this.boxLeft - 8;
			oR = this.boxRight + 8;
			oT = this.boxTop - 8;
			oB = this.boxBottom + 8;
			break;
		}
		int myLeft = this.posX >> 10;
		int myRight = this.posX >> 10;
		myLeft += oL;
		myRight += oR;
		int myTop = this.posY >> 10;
		int myBot = this.posY >> 10;
		myTop += oT;
		myBot += oB;
		return other.overlapsRect(myLeft, myTop, myRight, myBot);
	}

	/**
	 * Slots from GameWorld.firstDynamicSlot upward count as non-player.
	 */
	protected final boolean isNonPlayer() {
		return this.actorId >= GameWorld.firstDynamicSlot;
	}

	/**
	 * Facings 0 to 2 add the facing to base + seq; facing 3 reuses facing 1's frame mirrored
	 * horizontally.
	 */
	public void setFourWayFrame(int base, int seq, int facing, int tick) {
		if (facing == 3) {
			this.setFrame((base + seq + 1) | Integer.MIN_VALUE, tick);
		} else {
			this.setFrame(base + seq + facing, tick);
		}
	}

	/**
	 * Aims 0–4 use their own frame; aims 5–7 reuse frames 3–1 mirrored (8 - aim), so aim 6 gives
	 * frame 2 with the sign bit. The arm offset is looked up with the unreduced aim, added to the
	 * spawn point and also passed to Missile.spawn.
	 */
	public void spawnChild(int aim, int frameBase, int x, int y) {
		int frame = 0;
		int flipMask = Integer.MIN_VALUE;
		if (aim > 4) {
			frame = 8 - aim;
			frame |= flipMask;
		} else {
			frame = aim;
		}

		int px = Arm.armOffsets[aim][0];
		int py = Arm.armOffsets[aim][1];
		Actor child = Missile.spawn(this, 6, frameBase + frame, x + px, y + py, px, py, 0, 0, false);
		if (child != null) {
			child.owner = this;
		}
	}

	/**
	 * Same 8 - aim mirroring as spawnChild, applied to base + seq.
	 */
	public void setEightWayFrame(int base, int seq, int aim, int tick) {
		if (aim > 4) {
			this.setFrame((base + seq + 8 - aim) | Integer.MIN_VALUE, tick);
		} else {
			this.setFrame(base + seq + aim, tick);
		}
	}

	/**
	 * Moving left only. Returns true when a tile stopped or consumed the step.
	 */
	protected boolean bumpLeft() {
		if (this.stepX >= 0)
			return false;

		int newLeft = (this.posX >> 10) + (this.stepX >> 10) + this.boxLeft;

		int curLeft = (this.posX >> 10) + this.boxLeft;

		int top = (this.posY >> 10) + (this.stepY >> 10) + this.boxTop;

		int bot = ((this.posY >> 10) + (this.stepY >> 10) + this.boxBottom);

		int tileW = this.tileMap.tileWidth;
		int tileH = this.tileMap.tileHeight;
		int ty = (top / tileH) * tileH;
		int yEnd;

		if ((bot % tileH) == 0)
			yEnd = bot - 1;
		else
			yEnd = bot;

		// Scans columns from the one left of the current edge down to the one holding the new
		// edge. Rows cover the moved box, with an exclusive bottom.
		int txStart = (curLeft / tileW - 1) * tileW;
		int txEnd = (newLeft / tileW) * tileW;

		for (int tx = txStart; tx >= txEnd; tx -= tileW) {
			for (int y = ty; y <= yEnd; y += tileH) {
				int tile = this.tileMap.getTileAt(tx, y);
				if (this.type == 4) {
					if (this.tileMap.isSolid(tile)) {
						this.speedX = 0;
						// Stops with the left edge on the blocked column's right boundary.
						// Example: tileW 16, position 40, boxLeft -5, step -20 scans columns 16
						// then 0. If column 16 is solid, the step becomes -3 units, leaving the
						// edge at 32.
						this.stepX = ((tx / tileW) + 1) * tileW << 10;
						this.stepX -= this.posX + (this.boxLeft << 10);
						return true;
					}
					continue;
				}
				// Types 6 and 7 react only to hazard tiles. They move onto the hazard column's
				// boundary at once, spawn missile kind 10 for their owner and remove themselves.
				if (this.type == 6 || this.type == 7) {
					if (this.tileMap.isHazard(tile)) {
						this.stepX = (tx / tileW) * tileW << 10;
						this.stepX -= this.posX + (this.boxLeft << 10);
						this.posX += this.stepX;
						Missile.spawn(this.owner, 10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
						this.remove();
						return true;
					}
					continue;
				}
				if (!this.tileMap.isSolid(tile))
					continue;
				this.speedX = 0;
				this.stepX = ((tx / tileW) + 1) * tileW << 10;
				this.stepX -= this.posX + (this.boxLeft << 10);
				return true;
			}
		}
		return false;
	}

	/**
	 * Moving right only; mirror of bumpLeft.
	 */
	protected boolean bumpRight() {
		if (this.stepX <= 0)
			return false;

		int curRight = (this.posX >> 10) + this.boxRight;

		int newRight = (this.posX >> 10) + (this.stepX >> 10) + this.boxRight;
		int top = (this.posY >> 10) + (this.stepY >> 10) + this.boxTop;

		int bot = (this.posY >> 10) + (this.stepY >> 10) + this.boxBottom;

		int tileW = this.tileMap.tileWidth;
		int tileH = this.tileMap.tileHeight;
		int ty = (top / tileH) * tileH;

		int yEnd;

		if ((bot % tileH) == 0)
			yEnd = bot - 1;
		else
			yEnd = bot;

		// Rounds the current right edge up to the next column boundary and makes the new edge
		// exclusive. Example: tileW 16, curRight 20, newRight 48 scans only column 32, because 48
		// becomes 47.
		if (curRight % tileW != 0) {
			curRight = (curRight / tileW + 1) * tileW;
		}

		if (newRight % tileW == 0) {
			newRight -= 1;
		}

		for (int tx = curRight; tx <= newRight; tx += tileW) {
			for (int y = ty; y <= yEnd; y += tileH) {
				int tile = this.tileMap.getTileAt(tx, y);
				if (this.type == 4) {
					if (this.tileMap.isSolid(tile)) {
						this.speedX = 0;
						// Stops with the right edge on the blocked column's left boundary.
						this.stepX = (tx / tileW) * tileW << 10;
						this.stepX -= this.posX + (this.boxRight << 10);
						return true;
					}
					continue;
				}
				if (this.type == 6 || this.type == 7) {
					if (this.tileMap.isHazard(tile)) {
						this.stepX = ((tx / tileW) + 1) * tileW << 10;
						this.stepX -= this.posX + (this.boxRight << 10);
						this.posX += this.stepX;

						Missile.spawn(this.owner, 10, 0, this.posX, this.posY, 0, 0, 0, 0, false);

						this.remove();
						return true;
					}
					continue;
				}
				if (!this.tileMap.isSolid(tile))
					continue;
				this.speedX = 0;
				this.stepX = (tx / tileW) * tileW << 10;
				this.stepX -= this.posX + (this.boxRight << 10);
				return true;
			}
		}
		return false;
	}

	/**
	 * Falling only. Scans rows below the current bottom through the new bottom, across the moved
	 * box's width. Type 4 also stands on tile value 1, and landing clears both speedY and accelY.
	 */
	protected boolean landOnFloor() {
		if (this.stepY <= 0)
			return false;
		int left = (this.posX >> 10) + (this.stepX >> 10) + this.boxLeft;
		int right = (this.posX >> 10) + (this.stepX >> 10) + this.boxRight;
		int curBot = (this.posY >> 10) + this.boxBottom;
		int newBot = (this.posY >> 10) + (this.stepY >> 10) + this.boxBottom;
		int tileW = this.tileMap.tileWidth;
		int tileH = this.tileMap.tileHeight;
		int yStart;
		if (curBot % tileH != 0) {
			yStart = (curBot / tileH + 1) * tileH;
		} else {
			yStart = curBot;
		}

		int xEnd;
		if (right % tileW == 0) {
			xEnd = right - 1;
		} else {
			xEnd = right;
		}

		int xStart = left / tileW * tileW;

		if (newBot % tileH == 0) {
			newBot -= 1;
		}

		for (int ty = yStart; ty <= newBot; ty += tileH) {
			for (int tx = xStart; tx <= xEnd; tx += tileW) {
				int tile = this.tileMap.getTileAt(tx, ty);
				if (this.type == 4) {
					if (tile == 1 || this.tileMap.isSolid(tile)) {
						this.speedY = 0;
						this.accelY = 0;
						// The bottom edge is placed on the row's top boundary.
						this.stepY = (ty / tileH * tileH) << 10;
						this.stepY -= this.posY + (this.boxBottom << 10);
						return true;
					}
					continue;
				}
				if (this.type == 6 || this.type == 7) {
					if (this.tileMap.isHazard(tile)) {
						this.stepY = ((ty / tileH) + 1) * tileH << 10;
						this.stepY -= this.posY + (this.boxBottom << 10);
						this.posY += this.stepY;

						Missile.spawn(this.owner, 10, 0, this.posX, this.posY, 0, 0, 0, 0, false);

						this.remove();
						return true;
					}
					continue;
				}
				if (!this.tileMap.isSolid(tile))
					continue;
				this.speedY = 0;
				this.accelY = 0;
				this.stepY = (ty / tileH * tileH) << 10;
				this.stepY -= this.posY + (this.boxBottom << 10);
				return true;
			}
		}
		return false;
	}

	/**
	 * Launches a type 7 missile from the muzzle offset for this direction, either at a target or
	 * in a fixed arc for the facing.
	 */
	public void fireProjectile(Actor targetActor, int direction, int facing, int endTick, boolean hasEnd) {
		int curX = this.posX + (offsetTable[direction][0] << 10);
		int curY = this.posY + (offsetTable[direction][1] << 10);
		int pivotY = sizeByType[this.type] << 10;
		int flyVX;
		int flyVY;
		int flyAX;
		int flyAY;
		int targetXEnd;
		int targetYEnd;
		if (targetActor != null) {
			// The aim point is the target's posY plus its sizeByType offset. Type 5, and type 4 in
			// aiState -1, are aimed at posY itself.
			int targetY = (targetActor.type == 5 || (targetActor.type == 4 && targetActor.aiState == -1))
					? 0
					: sizeByType[targetActor.type] << 10;
			// Vertical values fit 7*vy + 49*ay/2 = dy, constant-acceleration travel over 7 ticks,
			// up to integer truncation. Directions 3–5 use vy = 2dy/7 and ay = -vy/7; 0, 1 and 7
			// start at rest with ay = 2dy/49; the rest start upward at 8 units per tick. Example:
			// dy of 49 units with direction 0 gives ay of 2 units per tick squared.
			if (direction == 3 || direction == 4 || direction == 5) {
				flyVY = (targetActor.posY + targetY - curY) * 2 / 7;
				flyAY = (-flyVY) / 7;
			} else if (direction == 1 || direction == 0 || direction == 7) {
				flyAY = (targetActor.posY + targetY - curY) * 2 / 49;
				flyVY = 0;
			} else {
				flyVY = -8192;
				flyAY = ((targetActor.posY + targetY - curY) * 2 - 14 * flyVY) / 49;
			}
			flyAX = 0;
			// Horizontal speed covers dx in 7 ticks with no acceleration.
			flyVX = (targetActor.posX - curX) / 7;
			targetXEnd = targetActor.posX;
			targetYEnd = targetActor.posY + targetY;
		} else {
			// With no target, facings 1 and 3 lob at 12 units per tick right or left, with the
			// same 7-tick fit back to this actor's pivot height, and their end point is 84 units
			// ahead. Facing 2 fires straight at -10 units per tick and any other facing at +10,
			// each with an end point 70 units out.
			if (facing == 1 || facing == 3) {
				flyVY = -8192;
				flyAY = (this.posY + pivotY - curY) * 2 / 49 - 2 * flyVY / 7;
				flyAX = 0;
				if (facing == 1) {
					flyVX = 12288;
				} else {
					flyVX = -12288;
				}

				targetXEnd = curX + flyVX * 7;
				targetYEnd = this.posY + pivotY;
			} else if (facing != 2) {
				flyVY = 10240;
				flyAY = 0;
				flyAX = 0;
				flyVX = 0;
				targetXEnd = curX;
				targetYEnd = curY + 71680;
			} else {
				flyVY = -10240;
				flyAY = 0;
				flyAX = 0;
				flyVX = 0;
				targetXEnd = curX;
				targetYEnd = curY - 71680;
			}
		}
		// Line of sight from the shooter's pivot to the end point; the result is passed to the
		// missile.
		boolean blocked = !this.hasClearLine(this.posX, this.posY + pivotY, targetXEnd, targetYEnd);
		if (!hasEnd) {
			// The spawn point already includes the first tick's velocity and acceleration.
			Missile.spawn(this, 7, 0, curX + flyVX + flyAX, curY + flyVY + flyAY, flyVX, flyVY, flyAX, flyAY,
					blocked);
			return;
		}
		Actor projectile = Missile.spawn(this, 7, 0, curX + flyVX + flyAX, curY + flyVY + flyAY, flyVX, flyVY,
				flyAX, flyAY, blocked);
		// hasEnd marks the missile as blinking.
		if (projectile != null) {
			projectile.blinking = hasEnd;
		}
	}

	/**
	 * Samples like sweepPath, with the same step count and truncated stride and the end point
	 * excluded; fails only on tile value 4.
	 */
	public boolean hasClearLine(int wx, int wy, int tx, int ty) {
		int fromCol = wx >> 10;
		int toCol = tx >> 10;
		int fromRow = wy >> 10;
		int toRow = ty >> 10;
		int totalCol = toCol - fromCol;
		int totalRow = toRow - fromRow;
		int steps = Math.max(Math.abs(totalCol / this.tileMap.scanStepX), Math.abs(totalRow / this.tileMap.scanStepY));
		if (steps == 0)
			return true;
		int stepCol = totalCol / steps;
		int stepRow = totalRow / steps;
		for (int i = 0; i < steps; ++i) {
			if (this.tileMap.getTileAt(fromCol, fromRow) == 4)
				return false;
			fromCol += stepCol;
			fromRow += stepRow;
		}
		return true;
	}

	/**
	 * Rising only; the vertical mirror of bumpLeft. Scans rows from the one above the current top
	 * up to the row holding the new top, and places the top edge on the blocked row's lower
	 * boundary.
	 */
	protected boolean bumpCeiling() {
		if (this.stepY >= 0)
			return false;

		int left = (this.posX >> 10) + (this.stepX >> 10) + this.boxLeft;

		int right = (this.posX >> 10) + (this.stepX >> 10) + this.boxRight;

		int top = (this.posY >> 10) + (this.stepY >> 10) + this.boxTop;

		int curTop = (this.posY >> 10) + this.boxTop;

		int tileH = this.tileMap.tileHeight;
		int tileW = this.tileMap.tileWidth;
		int yStart = (curTop / tileH - 1) * tileH;
		int yEnd = (top / tileH) * tileH;

		int xStart = left / tileW * tileW;

		int xEnd;

		xEnd = right % tileW != 0 ? right : right - 1;

		for (int ty = yStart; ty >= yEnd; ty -= tileH) {
			for (int tx = xStart; tx <= xEnd; tx += tileW) {
				int v = this.tileMap.getTileAt(tx, ty);
				if (this.type == 4) {
					if (this.tileMap.isSolid(v)) {
						this.speedY = 0;
						this.stepY = ((ty / tileH) + 1) * tileH << 10;
						this.stepY -= this.posY + (this.boxTop << 10);
						return true;
					}
					continue;
				}
				if (this.type == 6 || this.type == 7) {
					if (this.tileMap.isHazard(v)) {
						this.stepY = ty / tileH * tileH << 10;
						this.stepY -= this.posY + (this.boxTop << 10);
						this.posY += this.stepY;

						Missile.spawn(this.owner, 10, 0, this.posX, this.posY, 0, 0, 0, 0, false);

						this.remove();
						return true;
					}
					continue;
				}
				if (!this.tileMap.isSolid(v))
					continue;
				this.speedY = 0;
				this.stepY = ((ty / tileH) + 1) * tileH << 10;
				this.stepY -= this.posY + (this.boxTop << 10);
				return true;
			}
		}

		return false;
	}

	public Actor self() {
		return this;
	}

	/**
	 * Calls isOnScreen, so each call also consumes one hitCooldown tick.
	 */
	public boolean isActive() {
		return this.active && this.ready && this.isOnScreen();
	}

	public void onTick() {
	}

	/**
	 * The default tick is just update; think and onTick do nothing here.
	 */
	public void tick() {
		this.update();
	}

	public void scriptWalk(int tileX, int tileY) {
	}

	public void scriptDead(int facing) {
	}

	public void scriptFire(int frame) {
	}

	public void scriptWait(int facing) {
	}

	public boolean canBeHit() {
		return true;
	}

	/**
	 * Pre-decrements: after setCooldown(2), successive calls give false, false, true, and the
	 * counter keeps going down.
	 */
	protected boolean tickCooldown() {
		return --this.cooldownTimer < 0;
	}

	protected void setCooldown(int n) {
		this.cooldownTimer = n;
	}

	/**
	 * Loops frame 0 of cached animation 17 at 23 units above the actor, timed by
	 * MainScreen.frameCount. The getCached result is used without a null check, so animation 17
	 * must already be loaded.
	 */
	public void drawHud(Graphics g) {
		Animation.getCached(17).drawFrame(g, this.posX - MainScreen.cameraX >> 10, (this.posY - MainScreen.cameraY >> 10) - 23,
				0, MainScreen.frameCount % Animation.getCached(17).getFrameLength(0));
	}

	/**
	 * Same as drawHud, for frame 20 of animation 14.
	 */
	public void drawBadge(Graphics g) {
		Animation.getCached(14).drawFrame(g, this.posX - MainScreen.cameraX >> 10, (this.posY - MainScreen.cameraY >> 10) - 23,
				20, MainScreen.frameCount % Animation.getCached(14).getFrameLength(20));
	}

	/**
	 * Toggles blinking on each call, so the icon shows on every other call. Types 2 and 3 use
	 * image 19 and others 18, drawn 4 units left and 33 up.
	 */
	public void drawBlink(Graphics g) {
		this.blinking = !this.blinking;
		if (this.blinking) {
			if (this.type == 3 || this.type == 2) {
				Sprite.get(6).paint(g,
						(this.posX - MainScreen.cameraX >> 10) - 4, (this.posY - MainScreen.cameraY >> 10) - 33,
						19);
			} else {
				Sprite.get(6).paint(g,
						(this.posX - MainScreen.cameraX >> 10) - 4, (this.posY - MainScreen.cameraY >> 10) - 33,
						18);
			}
		}
	}

	/**
	 * Shared by drawBlink's toggle and by fireProjectile, which sets it on missiles.
	 */
	protected boolean blinking;

	public static byte KIND_COIN = 0;
	public static byte KIND_KEY = 1;
	public static byte KIND_HEART = 4;
	public static byte KIND_SHIELD = 3;
	public static byte KIND_STAR = 5;
	public static byte KIND_GEM = 6;
	public static byte KIND_ORB = 7;

	public int popupIndex;
	private boolean popupVisible;
	private byte popupFrame;

	/**
	 * Repeating the kind already showing does not restart it; a new kind, or a finished popup,
	 * starts from frame 0.
	 */
	public void showPopup(int kind) {
		if (this.popupIndex != kind || !this.popupVisible) {
			this.popupFrame = 0;
			this.popupIndex = kind;
			this.popupVisible = true;
		}
	}

	/**
	 * Type 0 advances only while its effects projectile is active and has finished animating,
	 * drawing above the actor. Other types draw from their box top and advance on every call.
	 * Either way, the popup ends once popupFrame reaches the kind's frame length.
	 */
	private void drawPopup(Graphics g) {
		if (this.popupVisible) {
			if (this.type == 0) {
				if (this.effects != null && this.effects.active && this.effects.isAnimDone()) {
					MainScreen.fxFrames.drawFrame(g, this.posX - MainScreen.cameraX >> 10,
							(this.posY - MainScreen.cameraY >> 10) - (MainScreen.fxFrames.height - MainScreen.fxFrames.width),
							this.popupIndex, this.popupFrame);
					++this.popupFrame;
					// Coin popups also show "+5" while popupFrame is 1 to 10, that is, for their
					// first ten frames.
					if (this.popupIndex == KIND_COIN && this.popupFrame <= 10) {
						g.setColor(14920713);
						g.drawString("+5", (this.posX - MainScreen.cameraX >> 10) + 10,
								(this.posY - MainScreen.cameraY >> 10)
										- (MainScreen.fxFrames.height - MainScreen.fxFrames.width) - 8,
								0);
					}
					if (this.popupFrame >= MainScreen.fxFrames.getFrameLength(this.popupIndex)) {
						this.popupVisible = false;
					}
				}
			} else {
				MainScreen.fxFrames.drawFrame(g, this.posX - MainScreen.cameraX >> 10,
						(this.posY - MainScreen.cameraY >> 10) + this.boxTop
								- (MainScreen.fxFrames.height - MainScreen.fxFrames.width),
						this.popupIndex, this.popupFrame);
				++this.popupFrame;
				if (this.popupFrame >= MainScreen.fxFrames.getFrameLength(this.popupIndex)) {
					this.popupVisible = false;
				}
			}
		}
	}

	/**
	 * Types 1, 2 and 3 are solid. Type 9 is solid only while this actor's own frameIndex is 3 or
	 * 4, whatever type is passed.
	 */
	public final boolean isSolidType(int type) {
		return type == 3 || type == 1 || type == 2
				|| (type == 9 && (this.frameIndex == 3 || this.frameIndex == 4));
	}

	public final boolean isSolid() {
		return this.isSolidType(this.type);
	}
}
