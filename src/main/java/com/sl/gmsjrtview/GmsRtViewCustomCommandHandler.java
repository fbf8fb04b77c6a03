package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsNetRunPanel;

/*********************************************************************************
* The Custom Command Handler abstract class groups utility methods designed to be used when implementing custom command user actions. The class contains a series of methods that allow the user action to operate programmatically on the current RT-View's panels and data sources. Custom command user actions which use these methods of access should override this class.
*/
public abstract class GmsRtViewCustomCommandHandler {

   // The target run application in which the command has been executed.
   protected GmsRtViewAppManager appMgr;

   public void initialize(GmsRtViewAppManager app) {
      appMgr = app;
      initialize();
   }

   /*******************************************************************************
    * An initialization method called after the handler has been set up. The method is meant to be overriden by developers in order to be able to run initialization code upon handler's setup.
   */
   public void initialize() {}

   /*******************************************************************************
    * Retrieves the target run application.
    *
    * @return    the GmsRtViewAppManager instance corresponding to the current run application.
   */
   public GmsRtViewAppManager getAppManager() {
      return appMgr;
   }

   /*******************************************************************************
    * Retrieves the handler to the data sources manager of the run application.
    *
    * @return    the GmsRtViewDsManager instance corresponding to the run application data sources manager.
   */
   public GmsRtViewDsManager getDsManager() {
      return appMgr.getDsManager();
   }

   /*******************************************************************************
    * The method which is called when the handler binding user action gets invoked.
    *
    * @param commandStr  the command string that is being executed.
    * @param commandArg  the command argument.
    * @return            true if the command was handled; false otherwise.
   */
   public boolean invokeCommand(String commandStr, Object commandArg) {
      return false;
   }
   
   /*******************************************************************************
    * The method which is called when the handler binding user action gets invoked.
    *
    * @param command     the instance of the GmsRtViewCommand that is being executed.
    * @return            the command execution status result, or null if the command was not handled.
   */
   public GmsRtViewCommandStatus invokeCommand(GmsRtViewCommand command) {
      if (!invokeCommand(command.commandString, command.commandArg)) return null;
      return new GmsRtViewCommandStatus();
   }
   
   /********************************************************************************
   * Defines whether the application is in edit mode or not.
   *
   * @return     true, if the application is in edit mode; false otherwise.
   */
   public boolean isEditMode() {
      return appMgr.isEditMode();
   }
   
   /********************************************************************************
   * Updates the displayed data returned from the data source(s).
   */
   public void updateData() {
      appMgr.updateData();
   }
   
   /********************************************************************************
   * Sets the current net object.
   *
   * @param obj              the net object to be set as current.
   */
   public void setCurrentNetObject(GmsNetObject obj) {
      appMgr.setCurrentNetObject(obj);
   }
   
   /********************************************************************************
   * Returns the current net object.
   *
   * @return         the current net object.
   */
   public GmsNetObject getCurrentNetObject() {
      return appMgr.getCurrentNetObject();
   }
   
   
   /********************************************************************************
   * Invokes a message type (with possible argument usage) to the owner object.
   *
   * @param methodName    the name of the method to be invoked.
   * @param argument      the argument passed to the method (or null, if not set).
   */
   public void invokeMessageOnOwner(String methodName, Object argument) {
      appMgr.invokeMessage(methodName, argument);
   }

   /********************************************************************************
   * Retrieves the name of the RTV.
   *
   * @param p     the run panel hosting the RTV.
   */
   public String getRtViewName(GmsRtViewPanel p) {
      return p.rtvFileName;
   }

   /********************************************************************************
   * Retrieves the GmsNetRunPanel with the specified name.
   *
   * @param panelName    the name of the GmsNetRunPanel to be retrieved.
    *
   * @return             the GmsNetRunPanel instance corresponding to the passed name.
   */
   public GmsNetRunPanel getRunPanelByName(String panelName) {
      return appMgr.getPanelByName(panelName);
   }

   /********************************************************************************
   * Executes a Runtime Viewer command on the specific server.
   *
   * @param commandStr  the command string to be executed.
   * @param serverName  the name of the server on which the command is executed.
   *
   * @return            a GmsRtViewCommandStatus instance corresponding to the executed command.
   */
   public GmsRtViewCommandStatus executeRtvCommand(String commandStr, String serverName) {
      GmsRtViewCommand command = new GmsRtViewCommand(commandStr);
      command.serverName = serverName;
      return appMgr.executeCommand(command);
   }

   /*******************************************************************************
    * Sends an email alert on event occurrence.
    *
	 * @param emailAddress    the email to send to.
    * @param severity        the severity of the alert.
	 * @param emailFrom       the from address of the email.
    * @param emailSubject    the subject of the email message.
	 * @param emailMessage    the email message body.
    * @param emailTemplateName    the email template filename.
	 * @param emailUserField1    the email user field.
    * @param emailUserField2    the email user field.
	 * @param emailUserField3    the email user field.
    *
    * @return  a GmsRtViewCommandStatus instance corresponding to the executed email command.
   */
    public GmsRtViewCommandStatus sendEmail(String emailAddress, int severity,
             String emailFrom, String emailSubject, String emailMessage,
             String emailTemplateName, String emailUserField1,
             String emailUserField2, String emailUserField3) {
					 
		StringBuilder emailCommand = new StringBuilder();

        emailCommand.append("system email");
        addToken(emailCommand, emailAddress);		
        addToken(emailCommand, emailSubject);
        addToken(emailCommand, emailFrom);
        addToken(emailCommand, emailMessage);
		
        addToken(emailCommand, emailTemplateName);
        addToken(emailCommand, emailUserField1);
        addToken(emailCommand, emailUserField2);
        addToken(emailCommand, emailUserField3);
		
        addToken(emailCommand, String.valueOf(severity));
		
        String emailCmd = emailCommand.toString();
		
        GmsRtViewCommand cmd = new GmsRtViewCommand(emailCmd);
        // Execute the command;
        return appMgr.executeCommand(cmd);
    }

	
	/*******************************************************************************
	* Sends an SNMP alert on event occurrence.
	*
	 * @param version         the SNMP version.
	 * @param target          the target to send the trap to.
	 * @param port            the target port.
	 * @param agent           the sender agent.
	 * @param dsName          the name of the notification.
	 * @param index           the index of the notification.
	 * @param time            the time of the notification occurrence.
	 * @param lastTime        the last time of the notification generation.
	 * @param sev             the severity of the notification.
	 * @param notifText       the notification text message.
	 * @param notifId         the ID associated to the notification.
	 *
	 * @return  a GmsRtViewCommandStatus instance corresponding to the executed SNMP alert command.
	*/
   public GmsRtViewCommandStatus sendAlertSnmpTrap(int version, String target, int port, String agent,
				String dsName, String index, String time, String lastTime,
				String sev, String notifText, String notifId) {
			StringBuilder snmpCommand = new StringBuilder();

			snmpCommand.append("system snmp ");
			addToken(snmpCommand, String.valueOf(version));
			addToken(snmpCommand, target);
			addToken(snmpCommand, String.valueOf(port));
			addToken(snmpCommand, agent);
			snmpCommand.append(" ");
			snmpCommand.append(".1.3.6.1.4.1.34605");
			snmpCommand.append(" 6 1");

		   StringBuilder extraVars = new StringBuilder();
      
			extraVars.append("<?xml?>");
			extraVars.append("<name>"); extraVars.append(dsName); extraVars.append("</name>");
			extraVars.append("<index>"); extraVars.append(index); extraVars.append("</index>");
			extraVars.append("<time>"); extraVars.append(time); extraVars.append("</time>");
			extraVars.append("<last>"); extraVars.append(lastTime); extraVars.append("</last>");
			extraVars.append("<sev>"); extraVars.append(sev); extraVars.append("</sev>");
			extraVars.append("<text>"); extraVars.append(notifText); extraVars.append("</text>");
			extraVars.append("<id>"); extraVars.append(notifId); extraVars.append("</id>");

				addToken(snmpCommand, extraVars.toString());

				String snmpCmd = snmpCommand.toString();

				// Create a GmsRtViewCommand instance from the command string;
				GmsRtViewCommand cmd = new GmsRtViewCommand(snmpCmd);
				// Execute the command;
				return appMgr.executeCommand(cmd);
      }

	private void addToken(StringBuilder s, String token) {
		if (token == null || token.trim().length() == 0) token = "-";
		if (token.trim().indexOf(" ") > 0) token = "'".concat(token).concat("'");
		s.append(" "); s.append(token);
	}
   
   /*******************************************************************************
    * Build a sql command string.
    *
	 * @param queryStr  command string.
	 * @param dbName    data base name.
    *
    * @return        the sql command string, or null if either argument is null or empty.
   */
   public String makeSqlCommandStr(String queryStr, String dbName) {
		if ((queryStr == null) || (queryStr.length() == 0)) return null;
      if ((dbName == null) || (dbName.length() == 0)) return null;

      StringBuilder sqlCommand = new StringBuilder();

      sqlCommand.append("sql ");
      sqlCommand.append("<?xml?>");
      sqlCommand.append("<_rDB>");
      sqlCommand.append(dbName);
      sqlCommand.append("</_rDB><_rCmd>");
      sqlCommand.append(queryStr);
      sqlCommand.append("</_rCmd>");

      return (sqlCommand.toString());
   }

   /*******************************************************************************
    * Checks the connection status of the specific db connection.
    *
    * @param dbName      the db connection name.
    *
    * @return        True or False if connected.
   */
   public boolean isSqlDbConnected(String dbName) {
       GmsRtViewDs sqlDs = appMgr.getDsByKey("sql");
       if (sqlDs == null)
          return false;
       Object[] attrArgs = new Object[2];
       attrArgs[0] = "isDbConnected";
       attrArgs[1] = dbName;
       if ( sqlDs.getDsAttribute(attrArgs) == null)
          return false;
       return ((Boolean)sqlDs.getDsAttribute(attrArgs)).booleanValue();
   }

}
