/*
 * A growable circular FIFO of PathNode consumed level by level. init seeds one node, add appends
 * at tail, and peek and advance consume from head. pendingCount counts the nodes left in the
 * current level and addedCount the nodes queued for the next. When a level runs out, startIndex
 * moves to the old markIndex and markIndex to head. anyContains therefore scans from the previous
 * level's start to the tail.
 */
package unnamed;

public class RingQueue
{
  private PathNode[] slots;
  private int head;
  private int tail;
  private int startIndex;
  private int markIndex;
  private int pendingCount;
  private int addedCount;

  public RingQueue()
  {
    // Starts with 100 slots; grow adds 50 whenever the ring fills.
    this.slots = new PathNode[100];
  }

  public boolean anyContains(int x, int y) {
    PathNode[] slots = this.slots;
    int index = this.tail;
    do {
      // Walks backwards from the newest node, wrapping from index 0 to the end of the array.
      if (--index < 0) {
        index = slots.length - 1;
      }
      if (slots[index].matches(x, y))
        return true; 
    }while (index != this.startIndex);
    return false;
  }

  public PathNode peek() {
    // Equal head and tail mean nothing is waiting to be consumed.
    if (this.head == this.tail) {
      return null;
    }

    return this.slots[this.head];
  }

  public void advance() {
    if (++this.head == this.slots.length) {
      this.head = 0;
    }

    // The current level is exhausted, so the level queued behind it becomes current.
    if (--this.pendingCount == 0) {
      this.startIndex = this.markIndex;
      this.markIndex = this.head;
      this.pendingCount = this.addedCount;
      this.addedCount = 0;
    }
  }

  /**
   * Starts the first level with this single node; head and tail are not reset here.
   */
  public void init(PathNode node) {
    this.startIndex = (this.markIndex = 0);
    this.addedCount = 0;
    this.pendingCount = 1;

    this.slots[(this.tail++)] = node;
  }

  public void add(PathNode node) {
    // A tail that has caught up with startIndex would overwrite nodes that anyContains still
    // scans, so the buffer grows first.
    if (this.tail == this.startIndex) {
      grow();
    }
    ++this.addedCount;

    this.slots[(this.tail++)] = node;
    if (this.tail == this.slots.length)
      this.tail = 0;
  }

  // Enlarges the buffer and unrolls the ring so that startIndex moves to 0
  private final void grow()
  {
    PathNode[] slots = this.slots;
    int length = slots.length;
    this.slots = new PathNode[length + 50];

    // For example, with length 100 and startIndex 30, slots 30 to 99 move to 0 to 69 and slots 0
    // to 29 move to 70 to 99. A head of 40 becomes 10, and a head of 10 becomes 80.
    System.arraycopy(slots, this.startIndex, this.slots, 0, length - this.startIndex);
    System.arraycopy(slots, 0, this.slots, length - this.startIndex, this.startIndex);

    this.head -= this.startIndex;
    if (this.head < 0) {
      this.head += length;
    }
    this.markIndex -= this.startIndex;
    if (this.markIndex < 0) {
      this.markIndex += length;
    }
    // The ring was full when grow was called, so it holds exactly the old length of entries.
    this.tail = length;

    this.startIndex = 0;
  }
}
