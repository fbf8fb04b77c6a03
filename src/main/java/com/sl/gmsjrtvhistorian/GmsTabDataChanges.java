package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTabularDelta;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** class GmsTabDataChanges contains tabular data that can send changes to a client.
  * The client is expected to apply delta records to its copy of the table. A client
  * can also be sent a copy of the entire table, providing it with a "fresh start".
  */
public class GmsTabDataChanges {
  private GmsTabularData refTable; // previous value
  private GmsTabularData currTable; // current value
  private Hashtable<Integer, GmsTabularDelta> clientDeltas
      = new  Hashtable<Integer, GmsTabularDelta>();
  private Hashtable<Integer, Integer> clientSequences
      = new Hashtable<Integer, Integer>(); // sequence numbers per client
  private static GmsTabularDelta placeholderDelta
      = new GmsTabularDelta(null, null);  // just a way to mark empty map entries
  private static WeakHashMap<GmsTabularData, WeakReference<GmsTabDataChanges>> tableOwners
      = new WeakHashMap<GmsTabularData, WeakReference<GmsTabDataChanges>>();


// =============================================================================
  public GmsTabDataChanges(GmsTabularData table) {
    currTable = table;
    setRefTable(table);
  } // ctor GmsTabDataChanges

// -----------------------------------------------------------------------------
  private void setRefTable(GmsTabularData table) {
    if (table == null) {
      refTable = null;
    }
    else {
      refTable = (GmsTabularData)table.clone();
    }
  } // setRefTable

// -----------------------------------------------------------------------------
  GmsTabularData getCurrTable() {
    return currTable;
  } // getCurrTable

  void cleanup() {   // must be called when table is no longer needed
    removeTableRef();  // remove from owner map
  } // cleanup

  private void removeTableRef() {
    GmsTabDataChanges prevOwner = getCurrTableOwner(currTable);
    if (prevOwner == this) {
      tableOwners.remove(currTable);
    }
  } // removeTableRef

  private GmsTabDataChanges getCurrTableOwner(GmsTabularData table) {
    if (table == null) {
      return null;
    }
    WeakReference<GmsTabDataChanges> weakRefChg = tableOwners.get(table);
    if (weakRefChg != null) {  // if there previous owner
      return (GmsTabDataChanges)weakRefChg.get();
    }
    return null;  // no previous ref
  } // getCurrTableOwner


// -----------------------------------------------------------------------------
/** Get new data (either a delta or a fresh table) for a client.
 * @return   Object - GmsTabularData if complete table, GmsTabularDelta if a delta
 */
  Object getNewDataForClient(int clientId, boolean sendFull) {
    GmsTabularDelta delta;
    Object sendObj;
    if ((delta = clientDeltas.put(clientId, GmsTabDataChanges.placeholderDelta)) == null ||
        sendFull) {
      sendObj = refTable != null ? refTable : currTable;
      clientSequences.put(clientId, 0);    // init sequence number
    }
    else if (delta == GmsTabDataChanges.placeholderDelta || delta.numChanges <= 0) {
      sendObj = delta;  // no data
    }
    else {
      Integer seqInt;
      int seqNum = (seqInt = clientSequences.get(clientId)) != null ? seqInt : 0;
      delta.sequenceNum = seqNum;
      clientSequences.put(clientId, ++seqNum);
      sendObj = delta;
    }
    return sendObj;
  } // getNewDataForClient

// -----------------------------------------------------------------------------
  void removeClient(int clientId) {
    synchronized (clientDeltas) {
      clientDeltas.remove(clientId);
      clientSequences.remove(clientId);
    }
  } // removeClient

  private void clearClientMap() {
    synchronized (clientDeltas) {
      clientDeltas.clear();
      clientSequences.clear();
    }
  } // clearClientMap

// -----------------------------------------------------------------------------
/** Append a new delta to all client delta queues.
 */
  void appendToAllDeltas(GmsTabularDelta newDelta) {
    if (newDelta == null || newDelta.numChanges == 0) {
      return;
    }
    int numAppends = 0;  // to tell whether to clone
    synchronized (clientDeltas) {
      Set<Map.Entry<Integer, GmsTabularDelta>> entrySet = clientDeltas.entrySet();
      for (Map.Entry<Integer, GmsTabularDelta> mapEntry : entrySet) {
        GmsTabularDelta delta = (GmsTabularDelta)mapEntry.getValue();
        if (delta == null || delta == placeholderDelta) {
          if (++numAppends == 1) {
            mapEntry.setValue(newDelta);
            continue;  // if first append, use original generated delta
          }
          mapEntry.setValue((GmsTabularDelta)newDelta.clone());
          continue;    // if additional append, make a copy of the delta for this client
        }
        delta.append(newDelta);
      }
    }
  } // appendToAllDeltas

// -----------------------------------------------------------------------------
/** Generate and apply a new delta record to the reference copy of the table.
 * This generated delta is appended to the delta queue for each client.
 * @param table, current/new version of the table
 */
  void computeDelta(GmsTabularData table) {
    boolean sameAsCurr = table != null && currTable == table;
    if (currTable != null && table != currTable) {
      removeTableRef();
    }
    currTable = table;
    if (refTable == null) {
      setRefTable(table);     // 1st ref, make a copy
      return;
    }
    if (table == null) {      // if no table
      refTable = null;             // clear table
      clearClientMap();            // clear client maps so fresh copy will be sent
      return;
    }
    GmsTabDataChanges prevOwner = null;
    synchronized (tableOwners) {
      if ((prevOwner = getCurrTableOwner(currTable)) == null) {
        tableOwners.put(currTable, new WeakReference<GmsTabDataChanges>(this));
        currTable.firstDeltaRow = 0;
        prevOwner = this;
      }
    }
    int firstRow = sameAsCurr ? table.firstDeltaRow : 0;
    if (prevOwner == this) {
      table.firstDeltaRow = table.getNumRows();
    }
    else {
      firstRow = 0;
    }
    // compute delta
    GmsTabularDelta newDelta = new GmsTabularDelta(refTable, table, firstRow);
    if (newDelta.numChanges < 0 ||   // if too many changes
        newDelta.numChanges > refTable.getNumRows() / 2) {
      clearClientMap();
      setRefTable(table);            // ref table gets a copy of modified
    }
    else {
      refTable.setModCount(table.getModCount());
      if (newDelta.numChanges > 0) {
        newDelta.applyDelta(refTable);
        appendToAllDeltas(newDelta);
      }
    }
  } // computeDelta

} // class GmsTabDataChanges
