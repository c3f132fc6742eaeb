/*
 * Models a weapon actor that the Hero, or an Enemy holding it, can occupy. It keeps an eight-way
 * aim, picks its animation from state, and fires from a muzzle point offset along that aim. Type
 * 18 casts an instant ray every second tick while firing, other types spawn a child once the
 * firing animation ends, and type 4 also drives with map and actor collision, carrying a mounted
 * hero. Hero steers it through attachTo, placeAtArm and direct writes to state, which update picks
 * up by refreshing the frame.
 */
package unnamed;

public class Arm extends Actor {
	// 8-dir shell offset and speed, fixed-point
	public static int[][] armOffsets = { { 0, 12288 }, { 8704, 8704 }, { 12288, 0 }, { 8704, -8704 }, { 0, -12288 },
			{ -8704, -8704 }, { -12288, 0 }, { -8704, 8704 } };
	// 0 idle/aiming, 5 firing, 10 abandoned
	public int state;
	public int holdMode;
	public boolean mounted;
	public Actor attached;
	private boolean held;
	private int occupantId;
	private int aim;
	private int baseAim;
	private int shownState;

	public Arm(int type, Animation anim) {
		super(type, anim);
	}

	protected boolean loadFromBytes(byte[] data) {
		super.loadFromBytes(data);
		// The sign bit of frameFlags mirrors the aim. Since - binds before &, an aim of 1 becomes
		// (8 - 1) & 7 = 7, while 0 stays 0.
		this.aim = this.frameIndex % 5;
		if ((this.frameFlags & Integer.MIN_VALUE) != 0)
			this.aim = 8 - this.aim & 7;
		this.baseAim = this.aim;
		this.state = 0;
		this.holdMode = 0;
		this.held = false;
		this.mounted = false;
		this.attached = this;
		this.currentHp = this.maxHp = 100;
		this.attackPower = this.type == 18 ? 4 : 30;
		if (this.type < 18)
			this.aiState = 0;
		this.setAimFrame(this.aim, 0);
		return true;
	}

	public void setAimFrame(int frame8, int tick) {
		this.aim = frame8;
		this.shownState = this.state;
		this.setEightWayFrame(0, this.state, frame8, tick);
	}

	/**
	 * Types below 18 turn freely; others stay within two steps of baseAim either way. With base 2,
	 * frame 0 (d = 6) is allowed and frame 5 (d = 3) is not.
	 */
	public boolean canAim(int frame8) {
		int d = frame8 - this.baseAim & 7;
		return this.type < 18 || d <= 2 || d >= 6;
	}

	public int getOccupantId() {
		return this.occupantId;
	}

	public void setOccupantId(int id) {
		this.occupantId = id;
	}

	public boolean isOccupied() {
		return this.held || this.mounted;
	}

	public void setHeld(boolean held) {
		this.held = held;
	}

	// a vehicle keeps its own HP in attached (itself); a gun links its occupant
	public void attachTo(Actor a) {
		if (this.type >= 18)
			this.attached = a;
	}

	public void fire() {
		this.state = 5;
		this.setAimFrame(this.aim, 0);
	}

	public void onHit(int damage, Actor source, int kind) {
		// Only types below 18 take damage, and only the low 16 bits count, so flag bits such as
		// the sign bit set by shooters are ignored.
		if (this.type < 18 && (this.attached.currentHp -= damage & 0xFFFF) <= 0) {
			// If the hero is riding, its arm reference is cleared before release.
			Missile.spawn(this, 10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
			if (this.mounted)
				this.level.getHero().arm = null;
			this.release();
		}
	}

	public void update() {
		// holdMode 2 expects attached to be an Enemy; the hold ends once that enemy is inactive or
		// leaves state 24.
		if (this.holdMode == 2 && (!this.attached.active || ((Enemy) this.attached).state != 24)) {
			this.holdMode = 0;
			this.held = false;
			this.state = 0;
		}
		// Hero.useArm writes state directly, so the shown frame is refreshed here.
		if (this.state != this.shownState)
			this.setAimFrame(this.aim, 0);
		if (this.type == 4) {
			this.stepX = this.speedX;
			this.stepY = this.speedY;
			this.bumpLeft();
			this.bumpRight();
			this.landOnFloor();
			this.bumpCeiling();
			this.posX += this.stepX;
			this.posY += this.stepY;
			this.resolveActorCollision();
			if (this.mounted) {
				this.level.getHero().posX = this.posX;
				this.level.getHero().posY = this.posY;
			}
		}
		if (this.holdMode != 2 && (this.type != 4 || this.state == 5 || this.mounted && (this.stepX | this.stepY) != 0))
			this.advanceFrame();
		if (this.state != 5)
			return;
		// Offsets scale by sizeByType / 8; for aim 2 at size 16, this gives 12288 * 16 / 8 =
		// 24576.
		int mx = this.posX + armOffsets[this.aim][0] * sizeByType[this.type] / 8;
		int my = this.posY + armOffsets[this.aim][1] * sizeByType[this.type] / 8;
		// Non-18 types shoot once, at the end of the firing animation, and set recoil to 20.
		if (this.type != 18) {
			if (this.isAnimDone()) {
				this.spawnChild(this.aim, 5, mx, my);
				this.recoil = 20;
				this.state = 0;
				this.setAimFrame(this.aim, 0);
			}
		} else if ((++this.ticksAlive & 1) == 0
				&& (this.mounted || this.held && ((Enemy) this.attached).getCooldown() <= 0)) {
			this.shoot(mx, my);
		}
	}

	/**
	 * dx and dy are the aim in whole pixels, for example 0 and 12 for aim 0, so l2 = 144. t / l2
	 * is how many aim vectors ahead a target lies, and best caps it at 13, which is 156 pixels for
	 * aim 0. A mounted shot looks for actors with aiState 1, otherwise only for the hero, and
	 * keeps the nearest one containing its point on the ray.
	 */
	private void shoot(int mx, int my) {
		int dx = armOffsets[this.aim][0] / 1024;
		int dy = armOffsets[this.aim][1] / 1024;
		int l2 = dx * dx + dy * dy;
		int best = 13 * l2;
		Actor victim = null;
		Hero hero = this.level.getHero();
		Actor[] arr = GameWorld.activeActors;
		for (int i = 0; i < arr.length; ++i) {
			Actor a = arr[i];
			if (a != null && a.active && (this.mounted ? a.aiState == 1 : a == hero) && a.isInteractable()) {
				int t = (a.posX - mx >> 10) * dx + (a.posY - my >> 10) * dy;
				if (t > 0 && t < best && a.containsPoint((mx >> 10) + dx * t / l2, (my >> 10) + dy * t / l2)) {
					best = t;
					victim = a;
				}
			}
		}
		// With no victim, best stays 13 * l2, so the ray runs its full length.
		int ex = mx + (dx * best / l2 << 10);
		int ey = my + (dy * best / l2 << 10);
		// Damage and the drawn line apply only when sweepPath returns true; a mounted shot marks
		// damage with the sign bit.
		if (this.sweepPath(mx, my, ex, ey, 0, true, victim)) {
			if (victim != null)
				victim.onHit(this.mounted ? this.attackPower | Integer.MIN_VALUE : this.attackPower, this, STATE_NONE);
			this.level.addLine(mx, my, ex, ey);
		}
	}
}
