package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsPanelType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Controls all global files for the app. It creates hidden run-time view panels in order
 * to hold the gms functions and local data objects defined in the global files.
 */
public class GmsRtViewGlobalsManager 
{
	private ArrayList<GlobalFile>	globalFiles;
	private GmsRtViewAppManager		appManager;
	protected String sessionId = "";
	
	public GmsRtViewGlobalsManager(GmsRtViewAppManager appManager)
	{
		this.appManager = appManager;
	}
	
	public GmsRtViewGlobalsManager(GmsRtViewGlobalsManager obj, String sessionId) 
	{
		this(obj.appManager);
		this.sessionId = sessionId;
		if(obj.globalFiles == null)
			return;
		for(GlobalFile gobj : obj.globalFiles) 
		{
			this.addRtvFile(gobj.fileName, gobj.stringSubs, true);
		}
	}

	/**
	 * Returns true if something has changed, else false.
	 * @param list
	 */
	boolean setRtvFiles(ArrayList<GlobalFile> list)
	{
		boolean isChanged = false;
		ArrayList<GlobalFile> origList = this.getFiles();
		
		// find global files that have been removed and unload them
		origList.removeAll(list);
		for (GlobalFile file : origList)
		{
			file.unload(appManager);
			globalFiles.remove(file);
			isChanged = true;
		}

		// remove all listeners from main run-time panel so as to prevent errors when
		// unloading and loading run-time panels
		boolean isRemoved = false;
		if(isChanged && appManager.mainRtvPanel != null)
		{
			isRemoved = true;
			appManager.mainRtvPanel.removeAllListeners();
		}

		// any file  that is newly added	
		ArrayList<GlobalFile> newFiles = new ArrayList<GlobalFile>(list);
		newFiles.removeAll(this.getFiles());
		
		for (GlobalFile file : newFiles)
		{
			if(this.addRtvFile(file.fileName, file.stringSubs, true))
			{
				isChanged = true;
			}
		}

		// replace main run-time panel listeners if new global files were added
		if(isChanged && appManager.mainRtvPanel != null)
		{
			if(!isRemoved)
				appManager.mainRtvPanel.removeAllListeners();
			appManager.mainRtvPanel.addAllListeners();
		}

		return isChanged;
	}
	
	
	void refreshRtvFile(GlobalFile file)
	{
		if(this.globalFiles == null)
			return;
		int index = this.globalFiles.indexOf(file);
		if(index < 0)
			return;
		
		// remove all listeners from main run-time panel so as to prevent errors when 
		// unloading and loading run-time panels
		if(this.appManager.mainRtvPanel != null)
		{
			this.appManager.mainRtvPanel.removeAllListeners();
		}
		
		GlobalFile file2 = this.globalFiles.get(index);
		file2.unload(this.appManager);
		this.globalFiles.remove(index);
		this.addRtvFile(file2.fileName, file2.stringSubs, true);
		
		// replace main run-time panel listeners after reloading the file
		if(this.appManager.mainRtvPanel != null)
		{
			this.appManager.mainRtvPanel.addAllListeners();
		}
		
		return;
	}
	

	/**
	 * Adds the specified run-time view file as a global file in order that
	 * the functions in the specified file be available to all run-time view panels.
	 * @param fileName	The name of the run-time view file to be added
	 * @return true if successful.
	 */
	boolean addRtvFile(String fileName, String stringSubs, boolean delayLoad)
	{
		if(fileName == null)
			return false;
		fileName = fileName.trim();
		if(fileName.length() == 0)
			return false;
		
		// load global
		GlobalFile newFile = new GlobalFile(fileName, stringSubs);
		newFile.sessionId = sessionId;
		if(newFile.key == null)
			return false;
		if(globalFiles == null)
			globalFiles = new ArrayList<GlobalFile>();
		if(globalFiles.contains(newFile))
		{
			System.out.println("global file " + newFile.key + " already loaded.");
			return false;
		}

		boolean rc = true;
		if(delayLoad)
		{
			rc = newFile.load(appManager);
		}
		globalFiles.add(newFile);
		return rc;
	}
	
	
	public void loadFiles()
	{
		if(globalFiles == null)
			return;
		for(GlobalFile file : globalFiles)
		{
			file.load(appManager);
		}
	}
	
	
	public void unload() 
	{
		if(globalFiles == null)
			return;
		for(int i = globalFiles.size() - 1; i >= 0; i--) 
		{
			GlobalFile file = globalFiles.get(i);
			file.unload(appManager);
		}
	}

	ArrayList<GlobalFile> getFiles()
	{
		ArrayList<GlobalFile> list = new ArrayList<GlobalFile>();
		if(globalFiles != null)
		{
			list.addAll(globalFiles);
		}
		return list;
	}

	public GmsRtObject findFunction(String myFuncName)
	{
		for (GlobalFile file : this.getFiles()) 
		{
			GmsRtViewPanel gmsPanel = file.panel;
			if(gmsPanel == null)
				continue;
			GmsRtObject obj = gmsPanel.findFunction(myFuncName);
			if(obj != null)
				return obj;
		}
		return null;
	}
	
	public String getFunctionFilename(String myFuncName)
	{
		for (GlobalFile file : this.getFiles()) 
		{
			GmsRtViewPanel gmsPanel = file.panel;
			if(gmsPanel == null)
				continue;
			GmsRtObject obj = gmsPanel.findFunction(myFuncName);
			if(obj != null)
				return file.fileName;
		}
		return null;
	}

	public String getVariableFilename(GmsPanelType var)
	{
		for (GlobalFile file : this.getFiles()) 
		{
			GmsRtViewPanel gmsPanel = file.panel;
			if(gmsPanel == null)
				continue;
			if(gmsPanel.getGmsPanel() == var)
				return file.fileName;
		}
		return null;
	}

	static class GlobalFile 
	{
		String fileName;
		String stringSubs;
		String key;
		GmsRtViewPanel panel;
		private String sessionId = "";
		
		GlobalFile(String fileName, String stringSubs)
		{ 
			if(fileName.length() >= 2 && fileName.startsWith("\"") && fileName.endsWith("\""))
			{
				fileName = fileName.substring(1, fileName.length() - 1);
			}
			if(!fileName.endsWith(".rtv") && !fileName.endsWith(".RTV"))
			{
				fileName = fileName + ".rtv";
			}
			this.fileName = fileName;
			this.key = fileName;
			
			if(stringSubs != null && stringSubs.length() > 0)
			{
				this.stringSubs = stringSubs;
				this.key = this.key + ":" + stringSubs;
			}
			else
			{
				this.stringSubs = null;
			}
		}
		
		@Override
		public boolean equals(Object obj) 
		{
			if(obj == this)
				return true;
			if (obj instanceof GlobalFile && key.equals(((GlobalFile)obj).key)) 
			{
		         return true;
		    }
		    return false;
		}
		
		private boolean load(GmsRtViewAppManager appManager)
		{
			if(panel != null)  
				return false;  //return false if previously loaded.
			
			if(appManager.isConfigUtil())
			{
				BufferedReader inFile = GMS.openBufferedReader(fileName);
				if(inFile == null)
				{
					System.out.println("ERROR: can't load global file " + fileName);
					return false;
				}
				GMS.closeBufferedReader(inFile);
			}
			else
			{
				GmsRtViewPanel gmsPanel;
				String panelName = "__global_" + this.key + this.sessionId;
				
				gmsPanel = new GmsRtViewPanel(appManager, panelName);
				GlobalGmsPanel nullGmsPanel = new GlobalGmsPanel();
				nullGmsPanel.sessionId = sessionId;
				gmsPanel.setPanels(nullGmsPanel, nullGmsPanel, null);
				
				gmsPanel.setOwner(appManager);
				gmsPanel.setModelName("com.sl.gmsjrtview.m_basemodel");
				gmsPanel.applyStringAndTableSubs(this.stringSubs, null);
				try 
				{
					gmsPanel.setRtViewNameOnRunPanel(null, fileName);
				} 
				catch (FileNotFoundException e) 
				{
					System.out.println("ERROR: can't load global file " + fileName);
					appManager.closeRtViewPanel(gmsPanel);
					return false;
				}
				
				/*
				 * apply default user variable values to globals.
				 */
				Vector<GmsRtViewLocalDataObject> localVars = gmsPanel.getLocalVars();
				if(localVars != null)
				{
					for(GmsRtViewLocalDataObject obj1 : localVars)
					{
						if(!obj1.name.startsWith("__"))
							continue;
						String varName = obj1.name.substring(2);
						String varValue = appManager.getSubValue(varName);
						if(varValue != null)
						{
							obj1.updateDataField(varValue);
						}
					}
				}
				gmsPanel.activate();
				this.panel = gmsPanel;
			}
			return true;
		}
		
		private void unload(GmsRtViewAppManager appManager)
		{
			if(panel == null)
				return;
			appManager.closeRtViewPanel(panel);
			panel = null;
		}
	}
	
	public static class GlobalGmsPanel extends GmsNullPanel
	{
		private	String sessionId = "";
		
		GlobalGmsPanel()
		{
		}

		@Override
		public int getGmsIntVar(String var)
		{
			if(var.equals("__isGlobalPanel"))
				return 1;
			return super.getGmsIntVar(var);
		}
		
		public String getSessionId()
		{
			return this.sessionId;
		}
	}
	
}
