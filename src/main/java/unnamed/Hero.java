/*
 * Player actor whose static fields carry campaign progress (gold, honour, rank, upgrades,
 * equipment) across levels, while instance fields hold per-level status. think reads one key code
 * per tick and drives a mode machine: 0 idle, 3 walking, 6 and 9 timed states, 14 and 19 attack
 * animations, 18 mounted on an Arm and 32 dead. update then moves the hero with map and actor
 * collision, except during a script walk or while mounted, when the Arm sets the position.
 * Mounting goes through attachTo and placeAtArm and steering through useArm, while leave or death
 * releases the Arm.
 */
package unnamed;

import tjge.GameMIDlet;

public final class Hero extends PathFollower {
	public static int gold;
	public static int honor;
	public static int rank;
	public static int medkits;
	public static int rifleLevel;
	public static int pistolLevel;
	public static int grenadeLevel;
	public static int bombLevel;
	public static int scopeLevel;
	public static int bulletLevel;
	public static int bulletDamage;
	public static int ammoType;
	public static int perfectShots;
	/**
	 * statMods[1][0] is the hit chance in percent that shoot rolls against.
	 */
	public static int[][] statMods = new int[2][1];
	public static boolean hasBoots;
	public static boolean hasVest;
	public static boolean hasHelmet;
	public static boolean hasSuit;
	public static boolean hasRadio;
	// explosion damage of the hero's grenades (weaponLevel 100) and rockets, Actor.fireAttack
	public static int weaponLevel;
	public static int weaponIndex;
	public static int altWeaponIndex;
	public static boolean timeStopped;

	/**
	 * Three names for the same offset table.
	 */
	public static final int[][] fireOffsets = offsetTable;
	public static final int[][] aimOffsets = offsetTable;
	public static final int[][] defaultOffsets = offsetTable;
	// where a gunner stands for each aim frame of a gun of type 18 and 19
	public static final int[][][] armOffsets = {
			{ { 0, -12 }, { -9, -9 }, { -12, 0 }, { -9, 9 }, { 0, 12 }, { 9, 9 }, { 12, 0 }, { 9, -9 } },
			{ { 0, -16 }, { -12, -12 }, { -16, 0 }, { -12, 12 }, { 0, 16 }, { 12, 12 }, { 16, 0 }, { 12, -12 } } };
	// PathFollower direction (left, right, up, down) to 4-dir facing
	private static final int[] FACING = { 3, 1, 2, 0 };

	public Arm arm;
	public Unit unit;
	public int hp;
	public int ammo;
	public int grenades;
	public int rockets;
	public int killCount;
	public int deathCount;
	public int missionsDone;
	public int retryCount;
	public Actor pendingTarget;
	public boolean moveLocked;
	public int mode;
	public int waitTicks;
	private int facing;
	private int frame;
	private boolean rolled;
	private boolean arrived;

	public Hero(int type, Animation anim) {
		super(type, anim);
	}

	public static void resetProgress() {
		// Weapon levels reset to 0, and the stat values return to the first column of their
		// upgrade rows.
		gold = honor = rank = medkits = perfectShots = ammoType = 0;
		rifleLevel = pistolLevel = grenadeLevel = bombLevel = scopeLevel = bulletLevel = 0;
		hasBoots = hasVest = hasHelmet = hasSuit = hasRadio = false;
		statMods[1][0] = GameData.upgrades[5][0];
		bulletDamage = GameData.upgrades[6][0];
		Projectile.healLevel = 0;
		Projectile.healAmount = GameData.upgrades[7][0];
		Actor.DEFAULT_RANGE = 160;
	}

	public static void grantItem(int k) {
		// Kinds 0 to 2 raise a weapon level; any other kind grants the radio.
		if (k == 0) {
			rifleLevel++;
		} else if (k == 1) {
			pistolLevel++;
		} else if (k == 2) {
			grenadeLevel++;
		} else {
			hasRadio = true;
		}
	}

	protected boolean loadFromBytes(byte[] data) {
		// resetForLevel passes null, which keeps position and record data while the rest of the
		// state is cleared.
		if (data != null)
			super.loadFromBytes(data);
		this.hitCooldown = 0;
		this.loops = true;
		this.ready = true;
		this.aiState = 0;
		this.arm = null;
		this.unit = null;
		this.path = null;
		this.pendingTarget = null;
		this.moveLocked = false;
		this.idle();
		return true;
	}

	public void resetForLevel() {
		this.loadFromBytes(null);
		this.setHealth(100);
		this.refillAmmo();
		this.refillGrenades();
	}

	public void setHealth(int v) {
		this.hp = v;
		this.level.needsRedraw = true;
	}

	public void refillAmmo() {
		this.ammo = 120;
	}

	public void refillGrenades() {
		this.grenades = 5;
		this.rockets = 3;
	}

	public void attach(Unit u) {
		this.unit = u;
	}

	public boolean grantReward(int kind, Actor victim) {
		gold += 5;
		this.showPopup(Actor.KIND_COIN);
		return true;
	}

	public boolean isInteractable() {
		return this.mode != 32 && this.mode != 9 && !this.moveLocked;
	}

	public void onHit(int damage, Actor source, int kind) {
		// Hits are ignored while invincible, dead or riding a type 4 Arm, and also when the damage
		// carries bit 27.
		if (this.invincible || this.mode == 32 || this.arm != null && this.arm.type == 4 || (damage & 134217728) != 0)
			return;
		// The exact value 1 << 24 is not damage: unless the hero is mounted, it forces mode 6 for
		// 20 ticks.
		if (damage == 16777216) {
			if (this.mode != 18) {
				this.idle();
				this.mode = 6;
				this.setCooldown(20);
				this.setFourWayFrame(0, 6, this.facing, 0);
			}
			return;
		}
		// Armour scales damage in tenths and rounds up: a vest and helmet give 5, so 30 damage
		// costs (150 + 9) / 10 = 15 HP. Only the low 16 bits of damage count.
		int armour = 10 - (hasVest ? 3 : 0) - (hasHelmet ? 2 : 0) - (hasSuit ? 3 : 0);
		this.setHealth(Math.max(0, this.hp - ((damage & 65535) * armour + 9) / 10));
		this.hitCooldown = 10;
		// Death first releases the Arm and the unit, then sets state 4 so GameWorld ends the
		// mission as failed.
		if (this.hp == 0) {
			if (this.arm != null)
				this.leave();
			if (this.unit != null)
				this.dropUnit();
			this.idle();
			this.mode = 32;
			this.loops = false;
			this.setFourWayFrame(0, 32, this.facing, 0);
			this.level.state = 4;
			this.deathCount++;
		}
	}

	public void think() {
		// Invincibility lasts for as long as special slot 1 is marked used.
		this.invincible = GameWorld.specFired[1];
		// waitTicks falls every tick, even when locked or dead, and isFinished reads it.
		--this.waitTicks;
		if (this.moveLocked || this.mode == 32)
			return;
		if (this.mode == 18 && this.arm == null)
			this.idle();
		int k = this.world.getKeyState();
		if (k == 524288) {
			this.world.consumeKey();
			this.special();
		}
		// These modes own the tick and return; idle and walking fall through to the key handling
		// below.
		switch (this.mode) {
		case 18:
			if (k == 16384) {
				this.world.consumeKey();
				this.leave();
			} else {
				this.useArm(k);
			}
			return;
		case 14:
			if (this.animTick == 2) {
				this.fireHeavy();
			} else if (this.isAnimDone()) {
				this.idle();
			}
			return;
		case 19:
			if (this.animTick == 3) {
				this.shoot();
			} else if (this.isAnimDone()) {
				this.idle();
			}
			return;
		case 6:
		case 9:
			if (this.tickCooldown())
				this.idle();
			return;
		}
		Arm free = null;
		// Key 16384 drops a carried unit if there is one, and otherwise mounts a free Arm in
		// reach.
		if (k == 16384 && (this.unit != null || (free = this.findArm()) != null)) {
			this.world.consumeKey();
			if (this.unit != null) {
				this.dropUnit();
			} else {
				this.attachTo(free);
				this.placeAtArm(free);
			}
		} else if (k == 16) {
			// The shot itself fires at animTick 3 of mode 19.
			this.aimAt(this.nearestEnemy());
			this.act(19, 19);
		} else if (k == 32 && this.grenades > 0 || k == 64 && this.rockets > 0) {
			this.world.consumeKey();
			// Grenades and rockets share mode 14 and differ in weaponLevel, which fireHeavy uses
			// to choose a thrown projectile or a spawned child.
			if (k == 32) {
				this.grenades--;
				weaponLevel = 100;
			} else {
				this.rockets--;
				weaponLevel = 0;
			}
			this.aimAt(this.nearestEnemy());
			this.act(14, k == 32 ? 14 : 19);
		} else if (k == 4096) {
			// A roll moves at 6 quarters for 5 cooldown ticks and sets rolled for isFinished.
			this.world.consumeKey();
			this.rolled = true;
			this.mode = 9;
			this.go(this, 6);
			this.setCooldown(5);
			this.setFourWayFrame(0, 9, this.facing, 0);
		} else if (k == 8192) {
			this.world.consumeKey();
			// A medkit is used only below full health, and healing is capped at 100.
			if (medkits > 0 && this.hp < 100) {
				medkits--;
				this.setHealth(Math.min(100, this.hp + Projectile.healAmount));
			}
		} else if (dirOf(k) >= 0) {
			this.onDirection(dirOf(k));
		} else if (this.mode == 3) {
			// Walking stops as soon as no direction key is held.
			this.idle();
		}
	}

	public void update() {
		if (this.moveLocked) {
			// During a script walk, the path is stepped and movement stays locked until no path is
			// left.
			this.step();
			this.resume();
			this.moveLocked = this.path != null;
			return;
		}
		// While mounted, placeAtArm or the Arm's own update sets the position.
		if (this.mode == 18)
			return;
		this.advanceFrame();
		this.stepX = this.speedX;
		this.stepY = this.speedY;
		this.bumpLeft();
		this.bumpRight();
		this.landOnFloor();
		this.bumpCeiling();
		this.posX += this.stepX;
		this.posY += this.stepY;
		this.resolveActorCollision();
		if (this.unit != null) {
			this.unit.posX = this.posX;
			this.unit.posY = this.posY;
		}
	}

	private static int dirOf(int key) {
		return key == 1 ? 0 : key == 2 ? 1 : key == 4 ? 2 : key == 8 ? 3 : -1;
	}

	/**
	 * Speed is the facing vector reversed and scaled by quarters / 4, so boots (4) move a third
	 * faster than normal walking (3), and 0 stops.
	 */
	private void go(Actor a, int quarters) {
		a.speedX = -Actor.DIRECTIONS[this.facing][0] * quarters >> 2;
		a.speedY = -Actor.DIRECTIONS[this.facing][1] * quarters >> 2;
	}

	private void idle() {
		this.mode = 0;
		this.speedX = this.speedY = 0;
		this.setFourWayFrame(0, 0, this.facing, 0);
	}

	private void act(int m, int seq) {
		this.mode = m;
		this.speedX = this.speedY = 0;
		this.setEightWayFrame(0, seq, this.frame, 0);
	}

	public void onDirection(int dir) {
		this.facing = FACING[dir];
		this.go(this, hasBoots ? 4 : 3);
		// A hero already walking keeps its animTick, so the walk cycle does not restart on each
		// key.
		this.setFourWayFrame(0, 3, this.facing, this.mode == 3 ? this.animTick : 0);
		this.mode = 3;
	}

	public void scriptWalk(int tileX, int tileY) {
		super.scriptWalk(tileX, tileY);
		this.moveLocked = this.path != null;
	}

	public void onPathComplete() {
		this.idle();
	}

	private Actor nearestEnemy() {
		Actor best = null;
		// Candidates must be ready, hostile (aiState 1) and interactable, closer than
		// DEFAULT_RANGE by square() distance, and in clear line; the strict < keeps the first one
		// found on a tie.
		int bestSq = this.square(DEFAULT_RANGE);
		Actor[] arr = GameWorld.activeActors;
		for (int i = 0; i < arr.length; ++i) {
			Actor a = arr[i];
			if (a != null && a.active && a.isReady() && a.aiState == 1 && a.isInteractable()) {
				int sq = this.square(a.posX - this.posX >> 10) + this.square(a.posY - this.posY >> 10);
				if (sq < bestSq && this.hasClearLine(this.posX, this.posY, a.posX, a.posY)) {
					best = a;
					bestSq = sq;
				}
			}
		}
		return best;
	}

	private void aimAt(Actor e) {
		if (e == null) {
			// With no target, the eight-way frame is the facing times two.
			this.frame = this.facing << 1;
			return;
		}
		// The target's lifeTicks and ticksAlive are overwritten with the absolute x and y
		// distances before directionBetween runs.
		e.lifeTicks = Math.abs(e.posX - this.posX);
		e.ticksAlive = Math.abs(e.posY - this.posY);
		this.frame = this.directionBetween(this, e);
		this.facing = this.frame >> 1;
	}

	private void shoot() {
		Actor e = this.nearestEnemy();
		int x = this.posX + (fireOffsets[this.frame][0] << 10);
		int y = this.posY + (fireOffsets[this.frame][1] << 10);
		// Rifle damage comes from upgrades row 0 while ammo lasts and pistol damage from row 3
		// once it runs out, so firing still works at zero ammo.
		int dmg = bulletDamage + (this.ammo > 0 ? GameData.upgrades[0][rifleLevel] : GameData.upgrades[3][pistolLevel]);
		if (this.ammo > 0)
			this.ammo--;
		// With no target, the ray ends DEFAULT_RANGE >> 3 direction vectors from the muzzle, which
		// is 20 at the default of 160.
		int tx = e == null ? x - Actor.DIRECTIONS[this.facing][0] * (DEFAULT_RANGE >> 3) : e.posX;
		int ty = e == null ? y - Actor.DIRECTIONS[this.facing][1] * (DEFAULT_RANGE >> 3) : e.posY;
		if (this.sweepPath(x, y, tx, ty, 0, true, e)) {
			// A roll under statMods[1][0] hits, and a hit on an unalerted target counts as a
			// perfect shot. On a miss, the end point scatters by up to 10240 each way and
			// projectile 13 marks it.
			if (e != null && GameMIDlet.randomNonNegative(100) < statMods[1][0]) {
				int kind = ((Enemy) e).alerted ? STATE_NONE : STATE_ATTACK;
				if (kind == STATE_ATTACK)
					perfectShots++;
				e.onHit(dmg | Integer.MIN_VALUE, this, kind);
			} else if (e != null) {
				tx += GameMIDlet.randomSigned(10240);
				ty += GameMIDlet.randomSigned(10240);
				Projectile.obtain(13, 2, tx, ty);
			}
			this.level.addLine(x, y, tx, ty);
		}
	}

	private void fireHeavy() {
		weaponIndex = grenadeLevel;
		altWeaponIndex = bombLevel;
		if (weaponLevel == 100) {
			this.fireProjectile(this.nearestEnemy(), this.frame, this.facing, 0, false);
		} else {
			this.spawnChild(this.frame, 0, this.posX + (fireOffsets[this.frame][0] << 10),
					this.posY + (fireOffsets[this.frame][1] << 10));
		}
	}

	private void special() {
		int s = 0;
		while (s < 4 && (GameWorld.specFired[s] || s == 3 && !hasRadio))
			s++;
		// Slot 3 is skipped without the radio; when all slots are used or no projectile is
		// obtained, nothing happens.
		Projectile p = s < 4 ? Projectile.obtain(28, 0, this.posX, this.posY) : null;
		if (p == null)
			return;
		p.slot = s;
		GameWorld.specFired[s] = true;
		if (s == 0) {
			this.setHealth(100);
		} else if (s == 1) {
			p.recoil = 100;
		} else if (s == 2) {
			// Slot 2 creates a type 4 Arm in a dynamic slot and mounts it, leaving any current Arm
			// first.
			Arm tank = (Arm) this.level.fetchActor(4, -1);
			if (tank != null) {
				// Position bytes are the pixel low and high bytes: a posX of 300 << 10 gives 44
				// and 1.
				tank.loadFromBytes(new byte[] { 4, (byte) (this.posX >> 10), (byte) (this.posX >> 18), (byte) (this.posY >> 10),
						(byte) (this.posY >> 18), 0, 0 });
				if (this.arm != null)
					this.leave();
				this.attachTo(tank);
				this.placeAtArm(tank);
			}
		} else {
			Actor e = this.nearestEnemy();
			Missile.spawnWave(this.facing, e == null ? this.posX - Actor.DIRECTIONS[this.facing][0] * 10 : e.posX,
					e == null ? this.posY - Actor.DIRECTIONS[this.facing][1] * 10 : e.posY, true);
		}
	}

	private Arm findArm() {
		Actor[] arr = GameWorld.activeActors;
		for (int i = 0; i < arr.length; ++i) {
			Actor a = arr[i];
			// Type 5 Arms and occupied ones cannot be mounted, and the hero must overlap the Arm.
			if (a instanceof Arm && a.active && a.type != 5 && !((Arm) a).isOccupied() && this.overlapsActor(a, 1))
				return (Arm) a;
		}
		return null;
	}

	private void useArm(int k) {
		Arm g = this.arm;
		int d = dirOf(k);
		// recoil counts down once per mounted tick, and Arms other than type 18 fire again only
		// once it reaches 0.
		g.recoil--;
		if (g.type == 4) {
			// A tank turns to the pressed direction and drives at 3 quarters; with no direction
			// pressed it stops.
			if (d >= 0 && FACING[d] != this.facing) {
				this.facing = FACING[d];
				this.frame = this.facing << 1;
				this.placeAtArm(g);
			}
			this.go(g, d >= 0 ? 3 : 0);
		} else if (d >= 0) {
			this.world.consumeKey();
			int to = FACING[d] << 1;
			// Guns turn one step per key press, the short way round. From frame 0 toward 6, (6 -
			// 0) & 7 = 6 is not below 4, so next is 7. A step that canAim rejects is not taken.
			int next = this.frame + (((to - this.frame) & 7) < 4 ? 1 : 7) & 7;
			if (to != this.frame && g.canAim(next)) {
				this.frame = next;
				this.placeAtArm(g);
			}
		}
		// Type 18 fires only while key 16 is held; other types latch state 5 until their shot is
		// spent.
		if (g.type == 18) {
			g.state = k == 16 ? 5 : 0;
		} else if (k == 16 && g.recoil <= 0) {
			g.state = 5;
		}
	}

	public void attachTo(Actor a) {
		this.arm = (Arm) a;
		this.arm.mounted = true;
		this.arm.setOccupantId(this.actorId);
		this.frame = this.facing << 1;
		// Starting from facing * 2, the frame turns clockwise until canAim allows it; canAim
		// allows at least five of the eight frames, so the loop ends.
		while (!this.arm.canAim(this.frame))
			this.frame = this.frame + 1 & 7;
		this.speedX = this.speedY = 0;
		this.mode = 18;
	}

	public void placeAtArm(Actor a) {
		Arm g = (Arm) a;
		g.setAimFrame(this.frame, 0);
		// Types below 18 have no stand offset, so the hero sits on the Arm's position; types 18
		// and 19 use armOffsets[0] and [1].
		int t = g.type - 18;
		this.posX = g.posX + ((t < 0 ? 0 : armOffsets[t][this.frame][0]) << 10);
		this.posY = g.posY + ((t < 0 ? 0 : armOffsets[t][this.frame][1]) << 10);
		this.setEightWayFrame(0, 24, this.frame, 0);
	}

	private void leave() {
		this.arm.mounted = false;
		this.arm.state = 0;
		// go with 0 quarters stops the Arm.
		this.go(this.arm, 0);
		this.arm = null;
		this.idle();
	}

	private void dropUnit() {
		this.unit.reset();
		this.unit = null;
	}

	public boolean isDismounted() {
		return this.arm == null;
	}

	public void checkArrival(int actorIdx, int offX, int offY) {
		this.pendingTarget = this.level.getActor(actorIdx);
		// An offset of -1 means none. Arrival means within 24 pixels (24576 in position units) on
		// both axes.
		int dx = this.pendingTarget.posX + (offX == -1 ? 0 : offX * this.tileMap.tileWidth << 10) - this.posX;
		int dy = this.pendingTarget.posY + (offY == -1 ? 0 : offY * this.tileMap.tileHeight << 10) - this.posY;
		this.arrived = Math.abs(dx) < 24576 && Math.abs(dy) < 24576;
	}

	public boolean isArrived() {
		return this.arrived;
	}

	public void startWait() {
		this.rolled = false;
	}

	public void resetAnim() {
		this.setFrame(this.frameFlags, 0);
	}

	public boolean isFinished() {
		// True only after a roll since startWait, once waitTicks has run out.
		return this.rolled && this.waitTicks < 0;
	}
}
