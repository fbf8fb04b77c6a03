/*
 * Keeps a shared store of named values that clients write and read through string commands
 * dispatched by put and get. Each client can define named lists of variable names, stored under a
 * key that includes its client id; get_list resolves a list to its current values, and
 * clientRemoved drops all of that client's lists. The constructor starts a daemon thread that
 * calls the updateValues hook once per period.
 */
package com.sl.gmsjcs;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class GmsServerDsVarSet extends  GmsServerDs {
  /**
   * As a Hashtable, this rejects null names or values with a NullPointerException, which the put
   * dispatcher catches and logs.
   */
  protected Hashtable vars = new Hashtable(50);
  protected GmsServerDsVarSet() {
    startUpdateTimer(1000);
  }
  //GmsServerDs methods
  public void put( String key, Object value, int clientId ) {
    try {
      //if key starts with "define_list:" -> value string[] 
      //if key starts with "delete_list" -> value string 
      //key == "put_values" -> value is object[2] (name and value arrays) 
      //key == "put_value"  -> value is object[2] (name and value)
      if( key.startsWith("define_list:") ) {
        // 12 is the length of "define_list:", so "define_list:temps" defines the list "temps".
        defineList(key.substring(12),(String[])value,clientId);
      }
      else if( key.startsWith("delete_list") ) {
        // The list name comes from value; anything after "delete_list" in the key is ignored.
        deleteList((String)value,clientId);
      }
      else if( key.equals("put_values") ) {
        Object[] names_values = (Object[])value;
        // Arrays of different lengths are silently ignored by put(String[], Object[]).
        put((String[])names_values[0],(Object[])names_values[1]);
      }
      else if( key.equals("put_value") ) {
        Object[] name_value = (Object[])value;
        put((String)name_value[0],(Object)name_value[1]);
      }
      else
        System.err.println("unknown PUT method: <"+key+"> from client "+clientId);
    } catch( Exception e) {
      System.err.println("error in PUT method "+key+"from client "+clientId+": "+ e);
    }
  }
  public Serializable get( String key, Object value, int clientId ) {
    try {
      // get_values returns an array aligned with the requested names, with null for names that are
      // not stored.
      if( key.equals("get_values") )
        return (Serializable)get((String[])value);
      else if( key.equals("get_value") )
        return (Serializable)get((String)value);
      // value is the list name; the result holds the current values of that client's list, or is
      // null if the client has not defined it.
      if( key.startsWith("get_list") )
        return ( Serializable  )getList((String)value,clientId);
    } catch( Exception e) {
      System.err.println("error in GET method "+key+": "+ e);
      return null;
    }
    System.err.println("unknown GET method: <"+key+"> from client "+clientId);
    return null;
  }
  //VarSet interface
  protected void put( String name, Object value ) {
    vars.put(name,value);
  }
  protected void put( String[] names, Object[] values ) {
    if ( names == null || values == null || names.length != values.length )
      return;
    for ( int i =0; i < names.length ; ++ i )
      
      put( names[i], values[i] );
  }
  protected Object get( String name ) {
    return vars.get(name);
  }
  protected Object[] get(String[] names) {
    Object[] values = new Object[names.length];
    for( int i=0; i < names.length; ++ i ) 
      values[i] = get(names[i]);
    return values;
  }
  //Dynamic lists
  private Hashtable lists = new Hashtable(5);
  private String make_list_name( String list_name, int clientId ) {
    // Example: list "temps" for client 7 is stored as "temps_Client_7".
    return list_name+"_Client_"+clientId;
  }
  
  private Object[] getList( String list_name, int clientId ) {
    String ln = make_list_name(list_name, clientId);
    String[] lst = (String[])lists.get(ln);
    if( lst == null ) {
      System.err.println("invalid list name: "+list_name);
      return null;
    }
    return get(lst);
  }
  private void defineList( String list_name, String[] list_of_names, int clientId ) {
    String ln = make_list_name(list_name, clientId);
    lists.put(ln, list_of_names );
    if( getTraceLevel() > 0 ) {
       System.out.println("define list "+list_name+" for client "+clientId);
    }
  }
  private void deleteList( String list_name, int clientId ) {
    String ln = make_list_name( list_name, clientId );
    lists.remove(ln);
    if( getTraceLevel() > 0 ) {
       System.out.println("delete list "+list_name+" for client "+clientId);
    }
  }
  public void clientRemoved( int clientId ) {
    // For client 7 the suffix is "_Client_7"; each key ending with it is cut back to the list name
    // and deleted.
    String suffix = make_list_name("",clientId);
    int suffix_len = suffix.length();
    Enumeration enum_list = lists.keys();
    while( enum_list.hasMoreElements() ) {
      String ln  = (String)enum_list.nextElement();
      if( ln.endsWith(suffix) ) {
        String listn = ln.substring(0,ln.length()-suffix_len);
        deleteList(listn,clientId);
      }
    }
  }
  //Update timer
  public void updateValues() {
  }
  protected UpdateTimer update_timer;
  protected int update_period = 1000;
  protected volatile boolean stop_timer = false;
  
  /**
   * Only the first call starts a thread; later calls just change the period used by the running
   * thread's next sleeps.
   */
  public synchronized void startUpdateTimer(int period) {
    update_period = period;
    if( update_timer == null ) {
      stop_timer = false;
      update_timer = new UpdateTimer();
      update_timer.start();
    }
  }
  public synchronized void stopUpdateTimer() {
    if( update_timer != null ) {
      // The thread sees the flag only after its current sleep and update, then exits.
      stop_timer = true;
      update_timer = null;
    }
  }
  
  class UpdateTimer extends Thread {
    public UpdateTimer() {
      super("varSetUpdTimer");
      // As a daemon thread it does not keep the JVM alive.
      setDaemon(true);
    }
    public void run() {
      while( !stop_timer )
        try {
          // The first update happens one period after the start; any exception from sleep or
          // updateValues ends the thread.
          sleep(update_period);
          updateValues();
        } catch( Exception e ) {
          System.out.println("timer exception"+e);
          break;
        }
    }
  }
  
}
