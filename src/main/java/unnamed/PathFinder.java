/*
 * Finds a route between two grid cells of a TileMap with a breadth-first search, holding the
 * frontier in a RingQueue of PathNode entries that link back to their parents, and returns the
 * cells as byte pairs. A single shared instance is made on first request.
 */
package unnamed;

public class PathFinder {

   private static PathFinder instance = null;

   private PathFinder() {
   }

   // Breadth-first search from the start cell to the end cell.
   public final byte[][] findPath(int startX, int startY, int endX, int endY, TileMap map) {
      RingQueue queue = new RingQueue();
      queue.init(new PathNode(startX, startY, null));

      while(true) {
         PathNode node;
         if ((node = queue.peek()) == null) {
            return null;
         }

         if (node.matches(endX, endY)) {
            return buildPath(node);
         }

         node.expandNeighbors(map, queue);
         queue.advance();
      }
   }

   /**
    * Counts the parent chain, then fills the array backward so path[0] is the start cell; a chain
    * end <- B <- start gives count 3, with path[2] = end, path[1] = B and path[0] = start.
    */
   private final byte[][] buildPath(PathNode node) {
      int count = 0;

      PathNode temp;
      for(temp = node; temp != null; temp = temp.parent) {
         ++count;
      }

      temp = node;
      byte[][] path = new byte[count][2];

      for(int i = count - 1; i >= 0; --i) {
         path[i][0] = temp.x;
         path[i][1] = temp.y;
         temp = temp.parent;
      }

      return path;
   }

   public static final PathFinder getInstance() {
      if (instance == null) {
         instance = new PathFinder();
      }

      return instance;
   }
}
