package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsMessageListener;

import java.awt.Component;
import java.awt.Frame;

/**
 * Container class for the parameters needed to invoke a command dialog
 */
public class GmsCommandDialogParams
{
	private final Frame commandDialogFrame;
	private String commandString;
	private final String dsKey;
	private final GmsMessageListener messageListener;
	private final Component positionComponent;
	
	/**
	 * Constructor for the params class. Some parameters may be {@code null},
	 * depending on the command dialog use case.
	 * 
	 * @param commandDialogFrame
	 *            Frame that invoking the dialog
	 * @param commandString
	 *            Command that will be run
	 * @param dsKey
	 *            Key of the data source on which the command will be run
	 * @param messageListener
	 *            {@link GmsMessageListener} that will receive asynchronous
	 *            messages from the command dialog
	 * @param positionComponent
	 *            {@link Component} over which the dialog should be aligned
	 */
	public GmsCommandDialogParams(Frame commandDialogFrame, 
		String commandString, String dsKey, GmsMessageListener messageListener,
		Component positionComponent)
	{
		this.commandDialogFrame = commandDialogFrame;
		this.commandString = commandString;
		this.dsKey = dsKey;
		this.messageListener = messageListener;
		this.positionComponent = positionComponent;
	}
	
	/**
	 * Get parent {@link Frame} of the dialog
	 * 
	 * @return {@link Frame}
	 */
	public Frame getCommandDialogFrame()
	{
		return commandDialogFrame;
	}
	
	/**
	 * Get the command that will be run in the command dialog. It is legal for the command
	 * to be an empty {@link String}, which means that the command dialog will not run a 
	 * command, but will simple be used as a message display panel. Also, the command may
	 * just be a command signature, with no arguments, or may fully expanded.
	 * 
	 * @return command {@link String}
	 */
	public String getCommandString()
	{
		return commandString;
	}
	
	/**
	 * Get key of the data source on which the command will be run
	 * 
	 * @return data source key {@link String}
	 */
	public String getDsKey()
	{
		return dsKey;
	}
	
	/**
	 * Get {@link GmsMessageListener} to which the command dialog will report asynchronously
	 * received messages 
	 * 
	 * @return {@link GmsMessageListener}
	 */
	public GmsMessageListener getMessageListener()
	{
		return messageListener;
	}
	
	/**
	 * Get {@link Component} over which the dialog will be positioned
	 * 
	 * @return {@link Component}
	 */
	public Component getPositionComponent()
	{
		return positionComponent;
	}
	
	/**
	 * Set the command to be run - legal for it to be fully expanded
	 * 
	 * @param commandString command to run
	 */
	public void setCommandString(String commandString)
	{
		this.commandString=commandString;
	}
}
