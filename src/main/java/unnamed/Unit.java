/*
 * Lets the hero attach to this actor: in phase 0 it waits until the hero, with no unit attached,
 * overlaps it while key state 16384 is reported, then attaches and moves to phase 1. In phase 1 it
 * hits each overlapping active actor every think. reset and loading both return it to phase 0.
 */
package unnamed;

public class Unit extends Actor {
    private int phase;

    public Unit(int type, Animation anim) {
        super(type, anim);
    }

    protected boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        this.phase = 0;
        return true;
    }

    public void think() {
        switch(this.phase) {
        case 0:
            Hero hero = this.level.getHero();
            // The hero.unit check allows only one attached unit, and consumeKey keeps the same
            // press from acting again.
            if (hero.unit == null && this.world.getKeyState() == 16384 && this.overlapsActor(hero, 1)) {
                hero.attach(this);
                this.phase = 1;
                this.world.consumeKey();
            }
            break;
        case 1:
            this.attackNearby();
        }

    }

    public void attackNearby() {
        for (int i = 0; i < GameWorld.activeActors.length; ++i) {
            Actor other = GameWorld.activeActors[i];
            if (other != null && other.active) {
                // The hit repeats on every think while the overlap lasts, for each active actor in
                // aiState 1 that reports itself interactable.
                if (other.aiState == 1 && other.isInteractable() && this.overlapsActor(other, 0)) {
                    other.onHit(67108864, this, STATE_NONE);
                }

            }
        }

    }

    public final void reset() {
        this.phase = 0;
    }
}
