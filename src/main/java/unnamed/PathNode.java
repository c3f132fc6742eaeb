/*
 * Grid node for a search over a TileMap, holding a link to the node that reached it.
 */
package unnamed;

// 路径搜索节点
public class PathNode {
    /**
     * Stored as bytes, so coordinates must lie in -128..127.
     */
    public byte x;
    public byte y;
    public PathNode parent;

    public PathNode(int x, int y, PathNode parent) {
        this.x = (byte) x;
        this.y = (byte) y;
        this.parent = parent;
    }

    public boolean matches(int x, int y) {
        return this.x == x && this.y == y;
    }

    public void expandNeighbors(TileMap map, RingQueue queue) {
        // Directions 0 and 1 move y by -1 and +1, and 2 and 3 move x the same way. A neighbour is
        // queued only when it is walkable and queue.anyContains does not report it.
        for (int dir = 0; dir < 4; dir++) {
            int nx = this.x + offsetX(dir);
            int ny = this.y + offsetY(dir);

            if (map.isWalkable(nx, ny) && !queue.anyContains(nx, ny)) {
                queue.add(new PathNode(nx, ny, this));
            }
        }
    }

    private final int offsetX(int dir) {
        return (dir == 2) ? -1 : (dir == 3) ? 1 : 0;
    }

    private final int offsetY(int dir) {
        return (dir == 0) ? -1 : (dir == 1) ? 1 : 0;
    }
}
