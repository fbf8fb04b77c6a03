package com.sl.gmsjrun;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsObject;
import com.sl.gmsjrt.GmsObjectListener;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTimer;
import com.sl.gmsjrt.GmsTimerEvent;
import com.sl.gmsjrt.GmsTimerListener;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/** This class provides the basic services required for an end-user UI to run a GMS model code.
 * Customized functionality can be provided in a class derived from this class.
 * If this class is used unaltered, both for an application and an applet,
 * no customized functionality is needed.
 */
public class GmsRunBody implements GmsMessageListener, GmsMouseListener, GmsMouseMotionListener, GmsObjectListener,
                            GmsTimerListener, GmsRunPopupListener, ActionListener, ItemListener
{
  public GmsRunUIInt ui; /**< The ui helper object used to build panels, frames and dialogs. */

  public Frame mainFrame = null; /**< The main window frame, only non-null when running as an application. */

  public    GmsRunPanel   runPanel;
  public    String        model_name = null;

  public  GmsPanelType gmsPanel;

  public  String    initFileName = "INIT.txt";   /**< The data file used to hold data during initialization step */
  public  String    updateFileName = "UPDATE.txt"; /**< The data file used to hold data during an update step */

  protected GmsTimer timer;      /**< This timer is used to cause the main model simulation to update and redraw. The timer events are sent to the gmsTimerFired() method below */

  protected int update_period = 100; /**< This is the number of milliseconds between timer updates. */
  protected int ds_update_period = 1000; /**< This is the number of milliseconds between data updates. */
  
  private int ticksPerDataUpdate = 10; // the number of timer ticks between data reads. Computed as data update period divided by the timer period (model update period)
  private int tickCounter = 0;        // each time the timer ticks, this is incremented. When it exceeds ticksPerDataUpdate, it is reset; data is read when it is 0

  public  boolean updateFlag = true;   /**< if false, updateData() does nothing */

  public  boolean dataFileDsFlag = true; /**< If true, then a GmsDataFileDs object will be used to read the data when running. It will be initialized from the INIT file once and then read from the update file. */

  public  boolean datDsFlag = true;   /**< If true, the model variables are updated using the data file's list of models. */

  public  boolean dsGlobalFlag = false;  /**< if true, similarly named variables of all models are set from the values in the first model,
                                           so the same value can be used for all those similarly named model variables */

  private boolean controlDialogFlag = false; /**< if true, create a ControlDialog */

  private GmsDataFileDs initDataFile = null; /**< This data file is read once when the simulation model is initialized */
  private GmsDataFileDs updateDataFile = null;  /**< This data file is read on each update. */

  public    int   newModelMode = 0; /*< Indicates how a new model name should be handled. See the NEW_MODEL_xxx flags below for the values. */
  
  
  protected Vector gmsPanels = new Vector();  // the list of all active GmsPanels

  protected boolean overviewFlag = false;
  
  protected boolean dialogFlag = true; /**< If true, new model windows are opened with the frame containing the main panel as parent. */


  public static final int REPLACE_MODEL=0;        /**< If newModelMode is this value, a new model that is created should replace the current model. */
  public static final int STACK_MODEL=1;          /**< If newModelMode is this value, a new model that is created should be stacked onto the front of the current model (covering the back one). */
  public static final int NEW_MODEL_WINDOW=2;    /**< If newModelMode is this value, a new model that is created should open in an entirely new model window . */
  
  
  ///////////////////////////////////////////////////     METHODS   ////////////////////////////////////////////////////////
 
  /** This method allows a custom version of GmsRunUIInt to be used in place of the
   * default version.
   * 
   * @param ui the UI helper object.
   */
  public void setUI(GmsRunUIInt ui)
  {
	  this.ui = ui;
  }


  /** Process any standard arguments to set model_name, update period, and other parameters if
   * this is an application. If this not sufficient for a particular model, a version of this method
   * can be provided in the model specific derived class.
   * @param argv the array of string arguments.
   */
  public void processMainArguments(String[] argv)
  {
    if (argv.length == 0) return; // then just use all defaults

    for (int i = 0; i < argv.length; i++)
    {
      String s = argv[i];
      if (s.startsWith("-u"))
      {
        String num = s.substring(2);
        int n = Integer.valueOf(num).intValue();
        setUpdatePeriod(n);
      }
      else if (s.startsWith("-dsfile:"))
        initFileName = s.substring(8);
      else if (s.startsWith("-dsfile2:"))
        updateFileName = s.substring(9);
      else if (s.startsWith("-dsglob")) dsGlobalFlag = true;
      else if (s.startsWith("-c")) controlDialogFlag = true;
      else if (s.startsWith("-over")) overviewFlag = true;
      else if (s.startsWith("-nodialog")) dialogFlag = false;
      else if (!s.startsWith("-")) model_name = s;
    }
  }



  /** This method is invoked if this is an application. This default version does nothing.
   *  If this not sufficient for a particular model, a version of this method
   * can be provided in the model specific derived class.
   *
   * @param argv the array of string arguments.
   */
  public void processPropertiesForApplication(String[] argv)
  {
  }

  /** This method is invoked on the GmsRunBody when it is used to run an Applet.
   * This default version does nothing.
   *  If this not sufficient for a particular model, a version of this method
   * can be provided in the model specific derived class.
   *
   * @param applet the applet
   */
  public void processPropertiesForApplet(Applet applet)
  {
  }



  /** Process the easy to use applet parameters, if they exist. The parameter name is lowercase.
  * The supported parameters are:
  * <dl>
  * <dt> <tt> model_name </tt> </dt> <dd>the same model name used for the command line main argument version</dd>
  * <dt> <tt> update_period </tt> </dt> <dd>the amount of time between updating the data, in milliseconds</dd>
  * <dt> <tt> dsfile </tt> </dt> <dd>the name of the initial data source file that is read once before the update starts.</dd>
  * <dt> <tt> dsfile2 </tt> </dt> <dd>the name of the data source file read for each update.</dd>
  * <dt> <tt> dsglobal </tt> </dt> <dd>(true/false) indicator of whether or not global similarly named variables should be used for all models on a page</dd>
  * <dt> <tt> control </tt> </dt> <dd>(true/false) if true, a control dialog is opened on start up</dd>
  * <dt> <tt> overview </tt> </dt> <dd>if given, an overview window is opened on start up</dd>
  * <dt> <tt> nodialog </tt> </dt> <dd>if given, new model windows are opened without a parent frame</dd> 
  * </dl>
  *
  *  If other parameters need to be processed, this method can be overridden in a derived class.
  */
  public void processAppletParameters(Applet applet)
  {
    String param;

    if ((param = applet.getParameter("update_period")) != null)  // update_period = the data update period in milliseconds
    {
      if (param.length() > 0)
      {
        setUpdatePeriod(Integer.valueOf(param));
      }
    }

    if ((param = applet.getParameter("dsfile")) != null)  // dsfile = initial data file name
    {
      if (param.length() > 0)
      {
        initFileName = param;
      }
    }

    if ((param = applet.getParameter("dsfile2")) != null)  // dsfile2 = data file for each update
    {
      if (param.length() > 0)
      {
        updateFileName = param;
      }
    }

    if ((param = applet.getParameter("dsglobal")) != null)  // if true, share similarly named variables between models
    {
      if (param.length() > 0) { dsGlobalFlag = param.equals("true"); }

    }


    if ((param = applet.getParameter("model_name")) != null) // model_name = the name of the starting model
    {
      if (param.length() > 0)
      {
        model_name = param;
      }
    }
    
    if ((param = applet.getParameter("control")) != null) // if true, open control window on start up
    {
      if (param.length() > 0)
      {
        controlDialogFlag = param.equals("true");
      }
    }
    
    if ((param = applet.getParameter("overview")) != null) // if given, open an overview window on start up
    {
      if (param.length() > 0)
      {
        overviewFlag = true;
      }
    }
    
    if ((param = applet.getParameter("nodialog")) != null) // if given, new model windows get no parent frame
    {
      if (param.length() > 0)
      {
    	  dialogFlag = false;
      }
    }

  }


  public Frame makeMainFrame()
  {
	  if (ui == null) return null;
	  
	  runPanel = new GmsRunPanel();
      ui.makePanels(runPanel);
      runPanel.setOwner(this);
      
      GmsRunFrame runFrame = new GmsRunFrame();
      runFrame.setRunPanel(runPanel);
      ui.makeFrame(runFrame, null);  
      mainFrame = runFrame.getFrame();
      mainFrame.setTitle(" SL-GMSRun");

      mainFrame.addWindowListener( new WindowAdapter()
      {
        public final void windowClosing(WindowEvent e)
        {
          Window window = (Window) e.getSource();
          window.dispose();
          System.exit(0);
        }
      });
	  return mainFrame;
  }
  
  public Container makeMainPanel()
  {
	  if (ui == null) return null;
	  
	  runPanel = new GmsRunPanel();
      ui.makePanels(runPanel);
      runPanel.setOwner(this);
      return runPanel.getMainPanel();
  }
  
  public GmsRunPanel getMainRunPanel() { return runPanel; }
  
  public Container getMainPanel() 
  { 
	  if (runPanel == null) return null;
	  return runPanel.getMainPanel(); 
  }

  public void newModelRunFrame(String name)
  {
	  if (ui == null) return;
	  
	  GmsModelCode gmsModel = null;
	  
    if (name != null && !name.equals(""))
    {
      try
      {
        gmsModel = GMS.newModelByClassName(name);
      }
      catch (ClassNotFoundException ex)
      {
        gmsModel = null;
      }
      if (gmsModel == null)
      {
        System.out.println("GmsPanel: cannot load model <"+ name + ">");
        return;
      }
    }
    
    newModelRunFrame(gmsModel);
  }
  
  public void newModelRunFrame(GmsModelCode gmsModel)
  {
	  if (ui == null) return;
	  
	    if (gmsModel == null)
	    {
	      System.out.println("GmsPanel: cannot load model <"+ "" + ">");
	      return;
	    }
	    
	    // now create the UI, set the model and pack it
	    GmsRunPanel runPanel = new GmsRunPanel();
	    ui.makePanels(runPanel);
	    runPanel.setOwner(this);
	    
	    GmsRunFrame runFrame = new GmsRunFrame();
		runFrame.setRunPanel(runPanel);
	    ui.makeFrame(runFrame, (dialogFlag? getDialogParent() : null));  

	    runPanel.setModel(gmsModel);

	    // show the frame
	    runFrame.getWindow().pack();
	    runFrame.getWindow().setVisible(true);
  }

  /** This method can be used to initialize the application object. It should be called before startApplication().
   * This default version does nothing.
   *  If this not sufficient for a particular model, a version of this method
   * can be provided in the model specific derived class.
   */
  public void initialize()
  {


  }

  /** This method should be called to initialize the simulation (for both the application and applet cases).
   * It should be called after the user interface has been created.
   * If this not sufficient for a particular model, a version of this method
   * can be provided in the model specific derived class.
   */
  public void initApplication()
  {
    gmsPanel = runPanel.getGmsPanel();

    if (model_name == null) model_name = "model1"; // if not given a name, main model has key model1

    try
    {
      runPanel.setModelName(model_name);
    } catch (Exception e) {} // failures to set the model name are ignored
    
    if (controlDialogFlag) this.ui.setControlDialogState(true);
    
    if (overviewFlag) this.ui.invokeOverviewWindow(gmsPanel, 0.5, true);

  }

  /** This method should be called to destroy the application, if appropriate, before *this or the user interface
   * is destroyed.
   *  If this not sufficient for a particular model, a version of this method
   * can be provided in the model specific derived class. This default version does nothing.
   */
  public void destroyApplication()
  {

  }

  /** This method should be called to start the application after it is created (and the user interface exists).
   * It starts the timer going that does the updating and the drawing.
   */
  public void startApplication()
  {

    // read the data file once before beginning
    initializeData();
    updateData();
    updateGmsOnAllPanels();


    // start up the regularly scheduled timer tick
    if (update_period > 0)
    {
      this.timer = new GmsTimer(update_period, this);
      this.timer.startTimer();
    }
  }

  /** This method should be called to stop the application, if it needs
   * to be stopped, before destroying the application. This stops the update timer
   * and closes all the frames.
   */
  public void stopApplication()
  {
    if (update_period > 0)
    {
      this.timer.stopTimer();
      this.timer = null;
    }
    ui.setControlDialogState(false);
    ui.closeOverviewWindow();
    
    GmsRunFrame.closeAllRunFrames();
  }


  /** Process a timer event from the simulation timer.
   This method is the standard way to process simulation time events (updates).
   *
   * @param e information about the timer tick.
   *
   */
  public void gmsTimerFired(GmsTimerEvent e)
  {
    if (tickCounter == 0)   // time to update
    {
      updateData();
      updateGmsOnAllPanels();
    }
    tickCounter++;
    if (tickCounter > ticksPerDataUpdate) tickCounter = 0;
  }

  /** Update the gms model, if it exists on all GmsPanels being used. */
  protected void updateGmsOnAllPanels()
  {
    for (int i = 0; i < gmsPanels.size(); i++)
    {
      GmsRunPanel p = (GmsRunPanel) gmsPanels.elementAt(i);

      if (p == null) continue;

      GmsPanelType gmsPanel = p.getGmsPanel();
      if (gmsPanel == null || gmsPanel.getModel() == null) continue;

      gmsPanel.updateGms(); 
    }
    
    // then redraw the overview window, if it exists
    redrawOverviewPanel();
  }
 
  public void redrawOverviewPanel()
  {
	   ui.redrawOverviewPanel();
   }
  
  /** Initialize the variable values from the data file pointed to the the fields of this object.
   * The logical model variables that are initialized will be those with a DS binding in the model.
   * If the model has a global set of similarly named variables that are shared between models
   * each such variable will be initialized.
   * This method simply reads a single data file. It does not set up a periodic read or any other such complicated activity.
   * That is done in updateData(), below.
   */
  public void initializeData()
  {
    if (initDataFile == null)
    {
      initDataFile = new GmsDataFileDs(gmsPanel.getModel(), initFileName);
      if (initDataFile == null) return;
    }
    if (dataFileDsFlag)
    {
      linkDataFileModels(initDataFile);
      initDataFile.initVariables();
    }
    if (datDsFlag)
    {
      syncModelVariables(initDataFile.models);
    }
  }
  /** Read the variable values from the data file pointed to the the fields of this object.
   * The logical model variables that are updated will be those with a DS binding in the model.
   * If the model has a global set of similarly named variables that are shared between models
   * each such variable will be updated.
   * The method is called by the timer once per data source update period.
   */
  public void updateData()
  {
    if (!updateFlag) return;

    if (updateDataFile == null)
    {
      updateDataFile = new GmsDataFileDs(gmsPanel.getModel(),updateFileName);
      if (updateDataFile == null) return;
    }

    if (dataFileDsFlag)
    {
      linkDataFileModels(updateDataFile);
      updateDataFile.updateVariables();
    }
    if (datDsFlag)
    {
      syncModelVariables(updateDataFile.models);
    }
  }

  /** Set the data file models to point to the same models that our GmsPanels are using */
  private void linkDataFileModels(GmsDataFileDs ds)
  {
    int n = gmsPanels.size();
    if (n > 0)
    {
      ds.models = new GmsModelVariables[n];

      for (int i = 0; i < n; i++)
      {
        GmsRunPanel p = (GmsRunPanel) gmsPanels.elementAt(i);
        GmsPanelType panel = p.getGmsPanel();
        ds.models[i] = panel.getModel();
      }
    }
    ds.model = this.gmsPanel.getModel();
  }

  /** syncModelVariables: passed a list of all current logical data source models
   *  for each model, sync its variables with similarly named variables from the first one (typically the main model).
   *  The idea is that if the variables are the same in different models, they can be set from the data source in only one of the models (i.e. the first one).
   *@param modelVariables the list of current models to update values for from the first model in the list.
   */
  private void syncModelVariables( GmsModelVariables [] modelVariables)
  {
    if (modelVariables != null)
    {
      // first update all the variables in the very first model from the data source
      modelVariables[0].updateVariables();
      // then update all other variables, from that first model's variables
      if (dsGlobalFlag) // update all similarly named variables from first model to each other model
      {
        for (int i = 1; i < modelVariables.length; i++)
        {
          GmsModel target = (GmsModel) modelVariables[i];
          GmsModel source = (GmsModel) modelVariables[0];
          if (target == null || source == null) continue;

          String[] names = source.getGmsVarNames();
          int[] types = source.getGmsVarTypes();
          for (int j = 0; j < names.length; j++)
          {
            // find the variable with the same name in the target model
            int targetIndex = -1;
            String[] targetNames = target.getGmsVarNames();
            for (int k = 0; k < targetNames.length; k++)
            {
              if (names[j].equals(targetNames[k]))
              {
                targetIndex = k;
                break;
              }
            }
            if (targetIndex < 0) continue;

            switch (types[j])
            {
            case 2:   // int
              target.setGmsVar(targetIndex, source.getGmsIntVar(j));
              break;
            case 8:   // double
              target.setGmsVar(targetIndex, source.getGmsDoubleVar(j));
              break;
            case 256: // string
              target.setGmsVar(targetIndex, source.getGmsStringVar(j));
              break;
            default:
              break;
            }
          }
        }
      }
      // read all remaining models again
      for (int i = 1; i < modelVariables.length; i++)
      {
        modelVariables[i].updateVariables();
      }
    }
    else
    {
      gmsPanel.updateVariables();
    }
  }

  /** actionPerformed: respond to action events by invoking
   * their action command. */
  public void actionPerformed(ActionEvent e)
  {
    invokeMessage(e.getActionCommand());
  }


  /** textActionPerformed: respond to action events from
   * text items, using the given message key. */
  public void textActionPerformed(ActionEvent e, String navigation_path)
  {
    invokeMessage(navigation_path,
                     e.getActionCommand());
  }

  /** itemStateChanged: respond to item selection
   * events by redrawing the model.*/
  public void itemStateChanged(ItemEvent ie)
  {
    Component c = (Component)ie.getSource();
    ie.getStateChange();
    String name = c.getName();

    if (name.equals("Drill Down in New Window"))
    {
      // no specific action for this item
    }
    gmsPanel.redrawGms();
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // These methods should be overridden in the derived class to perform the actions desired. //
  //////////////////////////////////////////////////////////////////////////////////////////

  public void gmsMousePressed(GmsMouseEvent e)  {  }

  public void gmsMouseReleased(GmsMouseEvent e)  {  }

  public void gmsMouseClicked(GmsMouseEvent e)  {  }

  public void gmsMouseEntered(GmsMouseEvent e)  {  }

  public void gmsMouseExited(GmsMouseEvent e)  {  }

  public void gmsObjectSelected(GmsMouseEvent e)
  {
    // react to mouse down over an object, if desired
    GmsObject obj = e.getObject();
    e.getSource();

    if (obj == null) return;

    String s = obj.getUserData();

    if (s != null && s.length() > 0)
    {
      invokeMessage(s);  // invoke the menu command and argument
    }
  }

  public void gmsMouseMoved(GmsMouseEvent e)  {  }

  public void gmsMouseDragged(GmsMouseEvent e)  {  }

  public void doPopup(Object popup, MouseEvent me, String navigation_path)
  {
    if (ui == null) return;
  	ui.doPopup(popup, me, navigation_path);
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // These methods respond to the popup menu events for the GmsPanel /////
  ///////////////////////////////////////////////////////////////////////////


  /**
   * Handles a message. This can be overridden by a derived class to take the action required.
   * @param key the message name.
   * @param value the message argument.
   */
  public void invokeMessage(String key, Object value)
  {
	
    if (key.equals("quit"))
    {
      System.exit(0);
      return;
    }
    
    if (key.equals("update_period"))  // change the update period
    {
      String period_str = (String) value;
      try
      {
        setUpdatePeriod(Integer.valueOf(period_str));
      }
      catch (NumberFormatException nfe)
      {
        return;
      }
      return;
    }

    if (key.equals("model_changed"))  // assume that the value is a GmsRunPanel id
    {
    	if (this.runPanel == (GmsRunPanel)value)
    	{
    		model_name = runPanel.getGmsPanel().getModelName();
    	}
    	this.ui.updateControlDialog(1);
    	return;
    }

    if (key.equals("new_model_name"))
    {
      String model_name = (String) value;

      // set the model, depending on what we currently want it to do
      if (newModelMode == REPLACE_MODEL)
      {
        setModelName(model_name);
      }
      else if (newModelMode == STACK_MODEL)
      {
        stackModel(model_name);
      }
      else if (newModelMode == NEW_MODEL_WINDOW)
      {
        newModelWindow(model_name);
      }
      return;
    }

    if (key.equals("model_name"))
    {
      setModelName((String) value);
      return;
    }

    if (key.equals("stack_model"))
    {
      if (value instanceof GmsModelCode)  // allow handle a model that is already created
        stackModel( (GmsModelCode) value);
      else
        stackModel( (String) value);
      return;
    }

    if (key.equals("new_model_window"))
    {
      if (value instanceof GmsModelCode)  // allow handle a model that is already created
        newModelWindow( (GmsModelCode) value);
      else
        newModelWindow( (String) value);
      return;
    }
    
    
    if (key.equals("close_model"))
    {
      closeModel();
      return;
    }

    // the main panel is closing; no action is taken
    if (key.equals("panel_closing"))
    {
      GmsRunPanel p = (GmsRunPanel) value;
      if (p == runPanel && GMS.isApplet())
      {
      }
      return;
    }

    if (key.equals("panel_opened"))
    {
      addPanelToList((GmsRunPanel) value);  // add it to the list of active panels at the run level
      return;
    }

    if (key.equals("panel_closed"))
    {
      removePanelFromList((GmsRunPanel) value);  // remove it from the list of active panels at the run level
      return;
    }
    
    if (key.equals("overview_window"))
    {
      this.ui.invokeOverviewWindow(gmsPanel, 0.5, true);
    }

  }

  /** invokeMessage: parses a command.  The first word is the
    * message.  All remaining words
    * are passed as a single (string) argument to the 
    * message. */
  public final void invokeMessage(String key)
  {
    String file_name = key;
    String argument = "";
    int    index;

    if ((index = file_name.indexOf(" ")) >= 0)
    {
      file_name = key.substring(0, index);
      argument = key.substring(index+1, key.length());
    }
    invokeMessage(file_name, argument);
  }

  /** Set the amount of time between timer ticks of the data source updater, measured in milliseconds. The default is 1000. If this value is changed,
   *  it will be in effect at the next tick. */
  public void setUpdatePeriod(int ms)
  {
    this.ds_update_period = ms;
    ticksPerDataUpdate = ds_update_period / update_period;
    tickCounter = 0;
    if (ui != null) ui.updateControlDialog(1);
  }

  /** Return the amount of time between timer ticks of the data source timer, measured in milliseconds. See setUpdatePeriod(). */
  public int getUpdatePeriod()  {  return this.ds_update_period; }


  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Public methods allow a model name or object to be set, and/or set with an immediate effect. //
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public void setModelName(String modelName)
  {
    if (runPanel == null)
      model_name = modelName;
    else
      runPanel.setModelName(modelName);
  }

  public void setModel(GmsModelCode gmsModel)
  {
    if (runPanel == null)
      model_name = gmsModel.getModelName();
    else
      runPanel.setModel(gmsModel);
  }


  public void newModelWindow(String model_name)
  {
    newModelRunFrame(model_name);
  }

  public void newModelWindow( GmsModelCode model)
  {
    newModelRunFrame(model);
  }



  public void stackModel(String model_name)  // stack a named model into a stack
  {
    runPanel.stackModel(model_name);
  }

  public void stackModel( GmsModelCode model)  // stack a new model into the stack
  {
    runPanel.stackModel(model);
  }


  public void closeModel()
  {
    runPanel.closeModel();
  }



  protected void addPanelToList(GmsRunPanel p) // add the panel to list of all open GmsPanels.
  {
    gmsPanels.removeElement(p);  // make sure not already there
    gmsPanels.addElement(p);
  }

  protected void removePanelFromList(GmsRunPanel p) // remove panel from the list of active GmsPanels
  {
    gmsPanels.removeElement(p);
  }

  
  /** 
   * Get the parent frame used, if any, to open a dialog.
   *
   * @return the first Frame containing the main GmsPanel, or null if there is none.
   */
  public Frame getDialogParent()
  {
	  GmsPanelType gmsPanel = (GmsPanelType) this.runPanel.getGmsPanel();
	  Component panel = (Component)gmsPanel;
	  Container parent = panel.getParent();
	  while (parent != null)
	  {
		  if (parent instanceof Frame)
			  return (Frame)parent;
		  parent = parent.getParent();
	  }
	  
	  return null;
  }

  
  
  public String[] getGmsVarNames()
  {
	  if (gmsPanel == null || gmsPanel.getModel() == null) return null;
	  return gmsPanel.getModel().getGmsVarNames();
  }
  public int[] getGmsVarTypes()
  {
	  if (gmsPanel == null || gmsPanel.getModel() == null) return null;
	  return gmsPanel.getModel().getGmsVarTypes();
  }

  public void setGmsVar(String varName, int varValue)
  {
	  if (gmsPanel == null || gmsPanel.getModel() == null) return;
	  gmsPanel.getModel().setGmsVar(varName, varValue);
  }
  
  public int getGmsIntVar(String varName)
  {
	  if (gmsPanel == null || gmsPanel.getModel() == null) return 0;
	  return gmsPanel.getModel().getGmsIntVar(varName);
  }
  
  public void setGmsVar(String varName, String varValue)
  {
	  if (gmsPanel == null || gmsPanel.getModel() == null) return;
	  gmsPanel.getModel().setGmsVar(varName, varValue);
  }
  
  public String getGmsStringVar(String varName)
  {
	  if (gmsPanel == null || gmsPanel.getModel() == null) return "";
	  return gmsPanel.getModel().getGmsStringVar(varName);
  }

  public void setGmsVar(String varName, double varValue)
  {
	  if (gmsPanel == null || gmsPanel.getModel() == null) return;
	  gmsPanel.getModel().setGmsVar(varName, varValue);
  }
 
  public double getGmsDoubleVar(String varName)
  {
	  if (gmsPanel == null || gmsPanel.getModel() == null) return 0.0;
	  return gmsPanel.getModel().getGmsDoubleVar(varName);
  }
  
 
  public void setGmsVarFromString(String varName, String strValue)
  { 
	  String[] variableNames = gmsPanel.getModel().getGmsVarNames();
	  int index=-1;
	  for (int i=0; i < variableNames.length; i++)
	  {
		  if (varName.equals(variableNames[i]))
		  {
			  index = i;
			  break;
		  }
	  }
	  if (index < 0) return;
	  int[] types = gmsPanel.getModel().getGmsVarTypes();
	  switch (types[index])
	  {
	  case 2:   // int
		  int newIntVal = Integer.valueOf(strValue);
		  gmsPanel.getModel().setGmsVar(index, newIntVal);
		  break;
	  case 8:   // double
		  double newFVal = Double.valueOf(strValue);
		  gmsPanel.getModel().setGmsVar(index, newFVal);
		  break;
	  case 256: // string
		  gmsPanel.getModel().setGmsVar(index, strValue);
		  break;
	  default: return;  // bad type!
	  }
  }

}
