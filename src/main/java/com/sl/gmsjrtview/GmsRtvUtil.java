package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsTextUtil;

import java.util.Vector;

/**
 *   Main for JRT data source command line utility functions.
 *
 */
public class GmsRtvUtil implements GmsMessageListener {

  static private Vector<String> scrambledTypes = new Vector<String>();


  /**
   * Main routine for utilities.
   */
  public static void main(String[] args) {
    if (args.length == 0) {
      printUsage();
      return;
    }
    String type = "";
    String password = null;
    
      registerScrambledTypes();

      for (int i = 0; i < args.length; i++) {
          if (i == 0) {
              type = args[i];
          } else {
              password = args[i];
          }
      }

      // a single argument is the value to encode:
      if (args.length == 1) {
          password = type;
      }

      if (password == null || password.length() == 0) {
          printUsage();
          return;
      }
      String encryptedPassword = null;

      if (scrambledTypes.contains(type)) {
          encryptedPassword = GmsTextUtil.scramble(password, null);
      } else {
          GmsRtViewAppManager appManager = new GmsRtViewAppManager(new GmsRtvUtil());
          encryptedPassword = appManager.tpy9rcne(password);
      }
      System.out.println("encrypted value: " + encryptedPassword);
  }

  private static void registerScrambledTypes() {
      // normal scrambled types:
      scrambledTypes.add("encoder2");
      scrambledTypes.add("rtvagent");
      scrambledTypes.add("log4j");
      scrambledTypes.add("oc");
      scrambledTypes.add("snmp");
      scrambledTypes.add("splunk");
      scrambledTypes.add("wmi");
	  scrambledTypes.add("encoder2");
  } //registerScrambledTypes

  private static void printUsage() {
      System.out.println("Usage: encode_string type stringToEncode");
      System.out.println("Type is the dskey if this will be used for a data source password.");
      System.out.println("Type is optional. If not included, the encoder1 type will be used.");
      System.out.println("Example: encode_string sql MyPassword");
  }

  @Override
  public void invokeMessage(String name, Object object) {
    //  do nothing, necessary for implementing listener interface ...
  }
  
} //class GmsRtvUtil ...
