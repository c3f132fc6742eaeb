/*
 * Moves an actor along a tile path from PathFinder, one straight axis-aligned leg at a time.
 * scriptWalk fetches the path and starts the first leg. Each step moves by the current speed and,
 * once the leg's target is reached, snaps to it and sets moving, after which resume picks the next
 * target. Before the waypoints, computeOffset may add an X leg and a Y leg that bring the actor
 * onto the segment between the first two tile centres. Positions are pixels shifted left 10 bits,
 * and subclasses react through onDirection and onPathComplete.
 */
package unnamed;

public class PathFollower extends Actor {
    /**
     * Pending correction legs in the same fixed-point units as posX; applyOffset uses up X before
     * Y.
     */
    private int offsetX;
    private int offsetY;
    protected byte[][] path;
    private int pathIndex;
    /**
     * True once the current target is reached, which tells resume to start the next leg; cleared
     * whenever a new leg is steered.
     */
    private boolean moving;
    private int targetX;
    private int targetY;

    public PathFollower(int width, Animation animation) {
        super(width, animation);
    }

    public void scriptWalk(int targetTileX, int targetTileY) {
        PathFinder pathFinder = PathFinder.getInstance();
        TileMap map = this.tileMap;
        // posX >> 10 is the pixel position, and dividing by the tile size gives the tile index.
        int currentTileX = (this.posX >> 10) / map.tileWidth;
        int currentTileY = (this.posY >> 10) / map.tileHeight;
        this.path = pathFinder.findPath(currentTileX, currentTileY, targetTileX, targetTileY, this.tileMap);
        if (this.path == null) return;
        computeOffset();
        // Index 0 is the starting tile, so walking starts toward path[1].
        this.pathIndex = 1;
        advance();
    }

    private final boolean hasOffset() {
        return this.offsetX != 0 || this.offsetY != 0;
    }

    public void step() {
        advanceFrame();
        this.posX += this.speedX;
        this.posY += this.speedY;
        clampToTarget();
    }

    public void resume() {
        if (path == null) return;
        if (moving) advance();
    }

    private final void advance() {
        // Correction legs run before any waypoint; if the path just ran out, path is null and no
        // steering follows.
        if (hasOffset()) {
            applyOffset();
        } else {
            nextWaypoint();
            if (path == null) return;
        }
        steerTowardTarget();
    }

    private final void applyOffset() {
        if (this.offsetX != 0) {
            this.targetX = this.posX + this.offsetX;
            this.targetY = this.posY;
            this.offsetX = 0;
        } else if (this.offsetY != 0) {
            this.targetX = this.posX;
            this.targetY = this.posY + this.offsetY;
            this.offsetY = 0;
        }
    }

    /**
     * 计算偏移
     */
    private final void computeOffset() {
        // With fewer than two nodes there is no segment to line up with.
        if (this.path.length < 2) return;
        TileMap map = this.tileMap;
        // Despite the names these hold pixel positions, compared with tile centres in pixels.
        int currentTileX = this.posX >> 10;
        int currentTileY = this.posY >> 10;
        int waypnx = this.path[0][0] * map.tileWidth + (map.tileWidth >> 1);
        int waypny = this.path[0][1] * map.tileHeight + (map.tileHeight >> 1);
        int waypmx = this.path[1][0] * map.tileWidth + (map.tileWidth >> 1);
        int waypmy = this.path[1][1] * map.tileHeight + (map.tileHeight >> 1);

        int min, max;

        min = Math.min(waypnx, waypmx);
        max = Math.max(waypnx, waypmx);
        // Clamps onto the span between the two centres: with 16-pixel tiles and path x of 2 then
        // 3, the centres are 40 and 56, so pixel x 35 gives offset 5 and pixel x 45 gives 0.
        if (currentTileX < min) {
            this.offsetX = min - currentTileX;
        } else if (max < currentTileX) {
            this.offsetX = max - currentTileX;
        } else {
            this.offsetX = 0;
        }

        min = Math.min(waypny, waypmy);
        max = Math.max(waypny, waypmy);
        if (currentTileY < min) {
            this.offsetY = min - currentTileY;
        } else if (max < currentTileY) {
            this.offsetY = max - currentTileY;
        } else {
            this.offsetY = 0;
        }

        // Offsets are worked out in pixels and turned into fixed-point here.
        this.offsetX <<= 10;
        this.offsetY <<= 10;
    }

    private final void nextWaypoint() {
        if (this.pathIndex >= this.path.length) {
            onPathComplete();
            this.path = null;
            return;
        }
        TileMap map = this.tileMap;
        // The tile centre in pixels, shifted into fixed-point.
        this.targetX = (this.path[this.pathIndex][0] * map.tileWidth + (map.tileWidth >> 1) << 10);
        this.targetY = (this.path[this.pathIndex][1] * map.tileHeight + (map.tileHeight >> 1) << 10);
        this.pathIndex++;
    }

    private final void steerTowardTarget() {
        // X is settled before Y, so a diagonal gap becomes an X leg, then a Y leg. Directions 0
        // and 1 mean x must fall or rise, and 2 and 3 the same for y. Already at the target,
        // onPathComplete fires and moving stays false, so resume goes no further.
        this.moving = false;
        if (this.posX > this.targetX) {
            onDirection(0);
        } else if (this.posX < this.targetX) {
            onDirection(1);
        } else if (this.posY > this.targetY) {
            onDirection(2);
        } else if (this.posY < this.targetY) {
            onDirection(3);
        } else {
            onPathComplete();
        }
    }

    /**
     * Only the first axis with nonzero speed is checked, X before Y; once the target is reached or
     * passed, the position snaps to it exactly. With both speeds zero, the snap happens at once.
     */
    private final void clampToTarget() {
        if (this.speedX > 0) {
            if (this.posX < this.targetX) {
                return;
            }
        } else if (this.speedX < 0) {
            if (this.posX > this.targetX) {
                return;
            }
        } else if (this.speedY > 0) {
            if (this.posY < this.targetY) {
                return;
            }
        } else if (this.speedY < 0 && this.posY > this.targetY) {
            return;
        }
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.moving = true;
    }

    public void onPathComplete() {
    }

    public void onDirection(int dir) {
    }
}
