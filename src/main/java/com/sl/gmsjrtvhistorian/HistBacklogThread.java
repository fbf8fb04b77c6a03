package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsTabularData;

import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.ListIterator;

/** class HistBacklogThread stores historian backlog data and runs as a daemon thread
  * to minimize time to return when updating a historian item value.
  * This class manages a queue of items to be stored, FIFO.
  * When the backlog grows beyond a row limit, older items are held by soft references
  * and may be discarded to preserve memory.
  */
public class HistBacklogThread extends Thread {
  private LinkedList<ItemToStore> backlog;
  private boolean started;
  private int backlogRows;
  private int hardRows;  // HARD backlog rows
  static int softenRowLimit = 50000;  // default limit for soft/hard references

// -----------------------------------------------------------------------------
  public HistBacklogThread() {
    super("RtvHistBacklog");
    setDaemon(true);
    backlog = new LinkedList<ItemToStore>();
  } // ctor HistBacklogThread

// -----------------------------------------------------------------------------
  /** run takes items from the backlog and stores them; it runs until the daemon
   * thread ends with the application.
   */
  public void run() {
    while (true) {           // run forever, until killed on exit
      ItemToStore item = getNextItemFromBacklog();
      if (item == null) {    // item should never be null, but just in case
        continue;
      }
      Object value = item.hardValue;
      String itemName = item.name;
      obj_history his = item.history;
      if (value instanceof Double) {
        his.storeData(itemName, ((Double)value).doubleValue());
      }
      else if (value instanceof String) {
        his.storeData(itemName, (String)value);
      }
      else if (value != null) {
        his.storeData(itemName, (Object)value);
      }
    }
  } // run

// -----------------------------------------------------------------------------
  /** Add item to the front of the backlog.
   * NOTE: this should be the ONLY method that adds to the backlog and it must be
   * synchronized on backlog.
   */
  public void addItemToBacklog(obj_history his, String itemName, Object value) {
    if (his == null || itemName == null || value == null) {
      return;
    }
    if (!started) {          // start thread when 1st used
      synchronized (this) {
        if (!started) {
          start();
          started = true;
        }
      }
    }
    ItemToStore newItem = new ItemToStore(his, itemName, value);
    synchronized (backlog) {
      backlog.addFirst(newItem);          // add new item at front
      int oldBackThousands = backlogRows / 1000;
      backlogRows += newItem.rowCount;
      hardRows += newItem.rowCount;
      int newBackThousands = backlogRows / 1000;
      if (newBackThousands > oldBackThousands) { // report in increments of 1000 rows
        trace("increased to " + newBackThousands * 1000 + " rows");
      }
      softenBacklog();
      backlog.notify();     // inform getNextItemFromBacklog if waiting for new value
    }
  } // addItemToBacklog

// -----------------------------------------------------------------------------
  /** Remove and get the next item in the backlog.
   */
  private ItemToStore getNextItemFromBacklog() {
    int numDiscarded = 0;
    while (true) {
      synchronized (backlog) {
        if (backlog.isEmpty()) {
          try {
            if (numDiscarded > 0) {
              trace("discarded " + numDiscarded + " rows to preserve memory");
              numDiscarded = 0;
            }
            backlog.wait();  // wait for addItemToBacklog to notify
          }
          catch(InterruptedException ex) {} // no action on interrupt
          continue;
        }
        ItemToStore item = backlog.removeLast();          // get last (oldest) item
        int oldBacklogThousands = backlogRows / 1000;          // see if going down by 1000's
        backlogRows -= item.rowCount;
        if (backlogRows < 0) {
          backlogRows = 0;
        }
        int newBacklogThousands = backlogRows / 1000;
        if (newBacklogThousands < oldBacklogThousands) {
          trace("decreased to " + newBacklogThousands * 1000 + " rows");
        }
        if (item.isHardReference()) {
          hardRows -= item.rowCount;
        }
        if (item.softValue != null) {
          if ((item.hardValue = item.softValue.get()) == null) { // if softened and already cleared
            numDiscarded += item.rowCount;
            continue;           // try the next one
          }
        }
        if (numDiscarded > 0) {
          trace("discarded " + numDiscarded + " rows");
        }
        return item;
      }
    }
  } // getNextItemFromBacklog

// -----------------------------------------------------------------------------
  /** Soften old references of historian data to allow garbage collection.
   */
  private void softenBacklog() {
    if (hardRows < softenRowLimit) {
      return;
    }
    int numSoftened = 0;
    synchronized(backlog) {
      int numRows = 0;
      for (ListIterator<ItemToStore> listIter = backlog.listIterator();
           listIter.hasNext(); ) {
        ItemToStore item = listIter.next();
        if (numRows < softenRowLimit) {   // if < limit, keep hard reference
          numRows += item.rowCount;
        }
        else {              // if >= limit, soften reference if possible
          if (!item.soften()) {
            break;          // if already softened, stop looking
          }
          numSoftened += item.rowCount;
        }
      }
    }
    if (numSoftened > 0 && obj_history.debugFlag) {
      trace("softened " + numSoftened + " rows");
    }
  } // softenBacklog

// -----------------------------------------------------------------------------
  private void trace(String msg) {
    System.out.println("backlog: " + msg);
  } // trace

// -----------------------------------------------------------------------------
  private static class ItemToStore {
    obj_history history;             // historian instance for this item
    String name;                     // item name
    SoftReference<Object> softValue; // soft value
    int rowCount;                    // for efficient counts
    Object hardValue = null;         // hard (default) value

// --------------------------------------------------------------------------
    private ItemToStore(obj_history history, String name, Object value) {
      this.history = history;
      this.name = name;
      if (value == null) {
        return;
      }
      hardValue = value;
      if (value instanceof GmsTabularData) {
        rowCount = ((GmsTabularData)value).getNumRows();
      }
      else {
        rowCount = 1;
      }
    } // ctor ItemToStore

// -----------------------------------------------------------------------------
    private boolean isHardReference() {
      if (hardValue != null) {
        return true;
      }
      return false;    // softened or never had a value
    } // isHardReference

// -----------------------------------------------------------------------------
    private boolean soften() {
      if (!isHardReference()) {
        return false;       // must be hard reference
      }
      softValue = new SoftReference<Object>(hardValue);
      hardValue = null;     // only the soft reference remains
      return true;
    } // soften

  } // class ItemToStore

} // HistBacklogThread
