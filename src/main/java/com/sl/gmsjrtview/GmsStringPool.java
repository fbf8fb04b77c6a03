package com.sl.gmsjrtview;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class GmsStringPool {
  /**  Place holder for string references storage. An "interned" String
   *   object is stored in a link chain of Entries. When a String is to
   *   be interned it is only unique if its equivilant String object
   *   cannot be found within a link chain.
   */
  static final class Entry extends WeakReference<String> {
    /**  The hash code for this Entry  */
    int           hash;
    /**  The next Entry in the link chain  */
    private Entry next;

    Entry(String s, ReferenceQueue<String> queue) {
      super(s, queue);
      hash = s.hashCode();
    }

    public int hashCode() {
      return hash;
    }

  } // end Entry

  /**  The data storage  */
  private Entry[] table;

  /**  Current number of Strings in the pool  */
  private int     size = 0;

  /**  The ReferenceQueue in which the garbage collection thread
   *   enqueues Entries so they are dequeued and removed on later pool access.
   */
  private ReferenceQueue<String> refQueue;

  /**  The maximum fill factor before rehasing the storage.  */
  private double  loadFactor = 0.75;

  /**  The current threshold at which rehashing is done because the
   *   table has grown to the maximum fill factor.
   */
  private int     threshold;

  /**  The initial capacity of the storage for the pool  */
  private int     initialCapacity;

  /**  The maximum capacity for the pool  */
  private int     maxCapacity;

  // -- statistics --

  private int hits;
  private int misses;
  private int collisions;

  public GmsStringPool() {
    this(512, 32768);
  }

  public GmsStringPool(int initialCapacity, int maxCapacity) {
    // Make sure that the capacities are positive powers of two
    this.initialCapacity = pow2(initialCapacity);
    this.maxCapacity = pow2(maxCapacity);

    if (this.maxCapacity < this.initialCapacity)
      this.maxCapacity = this.initialCapacity;

    init();
  }

  private void init() {
    size = 0;
                                    // start with initial capacity for table
    table = new Entry[initialCapacity];
    refQueue = new ReferenceQueue<String>();
    threshold = (int)(initialCapacity * loadFactor);

    clearStats();
  }

  private int pow2(int n) {
    int p = 2;

    while (p < n)
      p = p + p;

    return p;
  }

  public synchronized String intern(String s) {
    if (s == null) {
      return null;
    }
    else if (s.length() == 0) {
      return "";
    }

    resize();

    final int index = indexFor(s.hashCode(), table.length);

    Entry entry = table[index];

    if (entry == null) {
                                    // start of an empty link list
      misses++;
      if (size < maxCapacity) {
        table[index] = new Entry(s, refQueue);
        size++;
      }
      return s;
    }
                                    // make sure it isn't in the list
    while (true) {
      if (s.equals(entry.get())) {
        hits++;
        return entry.get();
      }

      if (entry.next == null) {
                                    // end of the list, wasn't found, add it
        misses++;
        if (size < maxCapacity) {
          entry.next = new Entry(s, refQueue);
          size++;

          // extend chain
          collisions++;
        }
        return s;
      }

      entry = entry.next;
    }
  }

  public void clear() {
    while (refQueue.poll() != null) ; // get rid of any pending
                                      // garbage collections ...
    init();                           // ... then reinitialize storage
  }

  private synchronized void cleanPool() {
    Reference r;

                                    // remove entries whose strings were collected
    while ((r = (Reference)refQueue.poll()) != null)
      remove((Entry)r);
  }

  private void remove(Entry e) {
    final int index = indexFor(e.hashCode(), table.length);
    Entry entry;

    // update chain pointers
    entry = table[index];

    if (entry == null)              // no chain
      return;
    else if (entry == e) {          // first entry in chain
      table[index] = entry.next;
      size--;
      return;
    }

    while (entry.next != null) {
      if (entry.next == e) {        // remove it
        entry.next = entry.next.next;
        size--;
        return;
      }

      entry = entry.next;
    }
  }

  private void resize() {
    cleanPool();

    if (size < threshold)
      return;                       // don't resize yet still okay

    final int newCapacity = table.length * 2;

    if (newCapacity > maxCapacity)  // don't resize past max. capacity
      return;

    final Entry[] newTable = new Entry[newCapacity];
    final int     n = table.length;

    for (int i=0; i<n; i++) {
      Entry entry = table[i], next;

      while (entry != null) {
                                    // transfer the chain to the new storage
        final int index = indexFor(entry.hashCode(), newTable.length);

        next = entry.next;

        entry.next = null;

        if (newTable[index] == null)
          newTable[index] = entry;
        else {
          Entry at = newTable[index];

          while (at.next != null)
            at = at.next;

          at.next = entry;
        }

        entry = next;
      }
    }

    threshold = (int)(newTable.length * loadFactor);
    table = newTable;
  }

  private int indexFor(int h, int length) {
    return h & (length - 1);
  }

  public int size() {
    cleanPool(); // clean up the queue first, so the size will be accurate

    return size;
  }

  public void printStats() {
    cleanPool();

    System.out.println(
      "entries=" + size +
      ", capacity=" + table.length +
      ", hits=" + hits +
      ", misses=" + misses +
      ", collisions=" + collisions
    );
  }

  public void clearStats() {
    hits = 0;
    misses = 0;
    collisions = 0;
  }
}
