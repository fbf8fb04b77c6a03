/*
 * Builds and runs the application's Options window, either as a JDialog over a parent frame or as
 * a standalone JFrame whose closing stops the application and exits the process. Construction
 * builds each tab panel, files it under a category in tabsByCategory while growing a shared
 * maximum size, then builds the category list from those keys and shows the General category.
 * updateDialogData copies values from the owner and its app manager into the controls,
 * updateOptions pushes the control values back, and updateCurrentData snapshots the controls into
 * a DialogData so that isDataChanged can decide whether closing needs confirmation. Buttons route
 * through actionPerformed, and Save writes the owner's option file, a custom color file and each
 * data source's options. Tabs supplied by data sources are created by reflection and take part in
 * each of these passes.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtViewGlobalsManager.GlobalFile;
import com.sl.gmsjrun.GmsJRunUI;
import com.sl.gmsjrun.GmsJUserDialog;
import com.sl.gmsjxml.GmsXMLUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class GmsJRtViewOptionDialog extends GmsJUserDialog
                                   implements ActionListener,
                                              ItemListener,
                                              ListSelectionListener
{
  /**
   * Source and sink of every option value shown here; it also supplies the app manager, the UI
   * object and the print writers used when saving.
   */
  protected GmsOptionDialogOwnerInt owner;
  /**
   * UI helper that creates the labeled controls and shows message and confirm dialogs; it is cast
   * to GmsJRtViewUI where file dialogs are needed.
   */
  protected GmsJRunUI jui;

  /**
   * Either the parent frame itself in standalone mode or a new JDialog; getContentPane,
   * getRootPane and setDefaultCloseOperation cast it according to standaloneFrame, so the two must
   * stay consistent.
   */
  protected Window dialogWindow;

  /**
   * Holds only the tabs of the currently selected category; displayTabCategory empties and refills
   * it.
   */
  protected JTabbedPane tabPane;
  private Frame parentFrame;
  /**
   * Tabs built from data sources; every load, apply, snapshot and change check also runs over each
   * of them.
   */
  private Vector<GmsRtViewOptionTabInt> customTabs = new Vector<GmsRtViewOptionTabInt>();
  /**
   * Maps a custom tab's category name to the data source that supplied it, so the Props button can
   * print that source's options instead of the general ones.
   */
  private Hashtable<String,GmsRtViewDs> dsByCategory = new Hashtable<String,GmsRtViewDs>();

  /**
   * Left-hand category chooser; makeCategoryPanel puts General first and the other categories
   * after it in sorted order.
   */
  private JList categoryList;
  private JPanel categoryPanel;

  private JPanel generalPanel;

  private JPanel subPanel;

  private JPanel dataServerPanel;
  private JPanel dateFormatPanel;
  private JPanel heartbeatPanel;

  private JPanel buttonPanel;
  
  private JTextField updatePeriodField;
  private JTextField heartbeatPeriodField;
  /**
   * Full heartbeat command string; only its first whitespace-separated token is matched against
   * the combo items, and an empty string stands for the None entry at index 0.
   */
  private String heartbeatCommand = "";
  private JCheckBox heartbeatEnableBox;
  private JComboBox heartbeatCommandBox;
  private JButton editHeartbeatButton;
  protected JButton b_ok,
                    b_apply,
                    b_cancel,
                    b_save,
                    b_exit;
  private JCheckBox enableDataBox;
  private JComboBox confirmFlagBox;
  private JCheckBox antiAliasBox;
  private JCheckBox dialogFlagBox;
  private JCheckBox singleClickBox;
  private JComboBox resizeModeBox;
  private JTextField customTitleField;
  private JCheckBox redrawBox;
  private JTextField redrawRateField;
  private JLabel redrawLabel;
  private JPanel redrawRatePanel;
  private JTextField cacheMaxField;

  private JList substitutionList;
  /**
   * Working copy of the substitutions as "name:value" strings, edited through the list and the Add
   * and Remove buttons.
   */
  private Vector<String> subEntries = new Vector<String>();
  /**
   * Substitutions as last loaded or applied; updateSubstitutions compares the working copy against
   * this to work out additions, changes and removals.
   */
  private Vector<String> savedSubEntries = new Vector<String>();
  private JTextField subStringField,
                     subValueField;

  /**
   * Snapshot of the control values taken at load, OK and Save; isDataChanged compares the controls
   * against it.
   */
  private DialogData currentData = new DialogData();

  private JPanel securityPanel;
  private JTextField loginFileField,
                     roleFileField;
  private JCheckBox  loginEnabledBox;
  /**
   * When false the security tab and its fields are never created, so every use of those fields is
   * guarded by this flag.
   */
  private boolean    securityAllowed = false;
  /**
   * Security values read from the owner by updateSecurityDialogData and written by
   * saveOptionString, even when the security tab is not shown.
   */
  private boolean    loginEnabled;
  private String     userFileName,
                     roleFileName;

  /**
   * Two-column table of global files and their substitution strings.
   */
  private GmsJRtViewStringTable globalsTable;
  private JButton removeGlobalButton,
                  refreshGlobalButton;

  /**
   * Table of style sheet names in the order they are applied; only the first column is read back.
   */
  private GmsJRtViewStringTable styleSheetTable;
  private JButton removeStyleButton,
                  moveUpStyleButton,
                  moveDownStyleButton;
  private FileFilter styleFileFilter = null;


  StringBuilder textBuffer = new StringBuilder();
  
  private JCheckBox applyStyleBox;
  
  private GmsJRtViewColorTable colorTable;
  JButton removeColorButton;
  /**
   * Keys deleted from the color table since the last apply; updateColorOptions removes them from
   * GmsModel before re-adding the remaining entries.
   */
  Vector<Integer> removedColorKeys = new Vector<Integer>();
  /**
   * Key given to the most recently added color, one more than the highest key in the table at that
   * time.
   */
  private int lastColorIndex;

  /**
   * Data server mode chooser; index 0 is none, 1 is socket and 2 is file, an order that
   * showDataServerMode, updateDataServerOptions and updateDataServerDialogData all depend on.
   */
  private JComboBox dataServerModeBox;
  private JCheckBox viewerOnlyBox;
  private JLabel viewerOnlyLabel;
  private JComboBox redirectBox;
  private JPanel dataServerCards;
  private SocketModePanel socketPanel;
  private JTextField filePathField;

  /**
   * Preset patterns offered in the editable date format combo; the user may also type any other
   * pattern.
   */
  private static final String[] dateFormatPresets =
  {
    "MM/dd/yy",
    "MM/dd/yyyy",
    "MMM dd, yyyy h:mm a",
    "E, MMM dd, yyyy h:mm a",
    "MMMM dd, yyyy hh:mm:ss a",
    "MMMM dd, yyyy hh:mm:ss a z",
    "MMMM dd, yyyy HH:mm:ss a z", 
    "EEEE, MMM dd, yyyy hh:mm:ss a z"
  };

  private JComboBox dateFormatBox;

  private JList dateFormatList;
  private Vector<String> dateFormats = new Vector<String>();
  private Vector<String> savedDateFormats = new Vector<String>();
  
  protected boolean editable;
  /**
   * Static, so its value is shared by every instance of this dialog; it is set by the data
   * checkbox and by updateGeneralDialogData.
   */
  protected static boolean dataEnabled;

  /**
   * Category name to the panels in that category, in the order they were registered; that order
   * becomes the tab order.
   */
  private Hashtable<String, Vector<Component>> tabsByCategory;
  /**
   * Grows to the largest preferred width and height seen among all registered tabs; every shown
   * tab is given this size so switching categories keeps the tab area the same size.
   */
  private Dimension maxTabSize = new Dimension();

  /**
   * Whether a data server is configured; together with dataServerName it decides which mode
   * updateDataServerDialogData selects.
   */
  private boolean dataServerEnabled;
  /**
   * Connection string or file path of the data server; names beginning with "remote:" are treated
   * as socket connections, anything else as a file path.
   */
  private String dataServerName = "rtvdata.xml";
  /**
   * Viewer-only state of the data server, kept apart from the checkbox so it can be restored when
   * the mode changes and written on save.
   */
  private boolean viewerOnly;

  /**
   * Socket-mode source built by the socket panel on apply; it is null in file mode and, when set,
   * is saved in place of a plain dataserver line.
   */
  private GmsRtViewXmlSource dataServerSource;


  /**
   * True when the dialog owns its own frame; this changes the buttons, the close behaviour and the
   * frame type passed to custom tabs.
   */
  private boolean standaloneFrame;
  /**
   * Set once the user has agreed to discard changes, so closeDialog does not ask a second time; it
   * is cleared again after the window comes down.
   */
  private boolean closeConfirmed = false;

  /**
   * Creates a new dialog box.
   *
   * @param parent the window containing this dialog..
   * @param owner the object owning this dialog box.
   * @param standalone true if the dialog is shown in its own frame.
   */
  public GmsJRtViewOptionDialog(Frame parent, GmsOptionDialogOwnerInt owner, boolean standalone)
  {
    // Owner flags are read before any panel is built because makeSecurityTab, makeHeartbeatTab and
    // makeButtonPanel consult them.
    this.owner = owner;
    this.parentFrame = parent;
    this.standaloneFrame = standalone;
    this.editable = owner.getEditFlag();
    securityAllowed = owner.getAppMgr().securityOk();

    jui = (GmsJRunUI)owner.getUI();

    dataServerEnabled = owner.getDataServerFlag();
    viewerOnly = owner.getDataServerViewerOnlyFlag();
    // When no data server is enabled the default file name is kept so the file mode still has a
    // path to show.
    if (dataServerEnabled)
      dataServerName = owner.getDataServerFilename();

    tabsByCategory = new Hashtable<String, Vector<Component>>();

    // The window must exist before the tabs are built, since makeButtonPanel adds to its content
    // pane and custom tabs receive it; the category list comes after the tabs because it is built
    // from the categories they registered.
    makeDialogWindow();
    dialogWindow.setLocation(520,50);

    makeDialogPanel();
    makeCategoryPanel();

    JPanel dialogPanel = new JPanel(new BorderLayout());

    categoryPanel.setBorder(new javax.swing.border.EmptyBorder(new Insets(2, 2, 2, 1)));
    tabPane.setBorder(new javax.swing.border.EmptyBorder(new Insets(0, 2, 3, 2)));

    dialogPanel.add(categoryPanel, BorderLayout.WEST);
    dialogPanel.add(tabPane,       BorderLayout.CENTER);

    getContentPane().add(dialogPanel,BorderLayout.NORTH);

    // Keeps the category column at least 100 pixels wide; a narrower preferred size is replaced, a
    // wider one is left alone.
    int minimumCategoryPanelWidth = 100;
    Dimension sz = categoryPanel.getPreferredSize();

    if (sz.width < minimumCategoryPanelWidth)
    {
      sz.width = minimumCategoryPanelWidth;
      categoryPanel.setPreferredSize(sz);
    }

    try
    {
      for (int tabIdx = 0; tabIdx < tabPane.getComponentCount(); tabIdx++)
        tabPane.getComponentAt(tabIdx).setPreferredSize(maxTabSize);
    }
    catch (ArrayIndexOutOfBoundsException e) {}

    // Row 0 always holds the General category; selecting it fires valueChanged, and the explicit
    // call below shows the same category directly.
    categoryList.setSelectedIndex(0);
    String generalTabCategory = GmsRtViewBody.getResourceString("d_Options_General_Category_Name");
    displayTabCategory(generalTabCategory);

    // The window is made visible before loading data because updateDialogData does nothing while
    // the window is hidden, and updateCurrentData needs the loaded values to form the first
    // snapshot.
    dialogWindow.pack();
    dialogWindow.setVisible(true);
    updateDialogData();
    updateCurrentData();
  }

  /**
   * Invokes the option dialog.
   *
   * @param optionDialog the current option dialog object if any
   * @param parentFrame the parent of the option dialog
   * @param owner the object owning the option dialog
   */
  public static GmsJRtViewOptionDialog invoke(GmsJRtViewOptionDialog optionDialog,
                                              Frame parentFrame,
                                              GmsOptionDialogOwnerInt owner)
  {
    // Reuses an existing dialog rather than building a second one; a reused dialog is either
    // raised or reshown and reloaded by activateDialog.
    if (optionDialog == null)
      optionDialog = new GmsJRtViewOptionDialog(parentFrame, owner, false);
    else
      optionDialog.activateDialog(optionDialog);

    return optionDialog;
  }

  /**
   * Invokes the option dialog in standalone mode.
   *
   * @param owner the object owning the option dialog
   */
  public static GmsJRtViewOptionDialog invoke(GmsOptionDialogOwnerInt owner)
  {
    // Standalone mode supplies its own frame, which becomes the dialog window itself; the app
    // manager's icon image is set on it when one is available.
    JFrame frame = new JFrame();

    Image image = owner.getAppMgr().getn9ociniw();
    if (image != null)
      frame.setIconImage(image);

    return new GmsJRtViewOptionDialog(frame, owner, true);
  }

  /**
   *  Activates a version of the Options dialog box passed in as a parameter.
   */
  protected void activateDialog(GmsJRtViewOptionDialog optionDialog)
  {
    // A visible dialog is only revalidated and raised, keeping any unsaved edits; a hidden one is
    // shown and then reloaded from the owner and snapshotted, since edits left when it was hidden
    // are discarded.
    if (optionDialog.dialogWindow.isVisible())
    {
      optionDialog.dialogWindow.validate();
      optionDialog.dialogWindow.toFront();
    }
    else
    {
      optionDialog.dialogWindow.setVisible(true);
      updateDialogData();
      updateCurrentData();
    }
  }

  public void closeDialog()
  {
    // Asks okToClose unless the user already confirmed discarding changes; if the user declines,
    // the window stays up.
    if (closeConfirmed || okToClose())
    {
      bringDownOptionDialog();
      closeConfirmed = false;
    }
  }

  public Frame getDialogParent()
  {
    return parentFrame;
  }

  private void cancelOptionDialog()
  {
    // In standalone mode closing exits the process, so it goes through the change confirmation; a
    // dialog is simply hidden and its controls are reloaded the next time it is shown.
    if (standaloneFrame)
      closeDialog();
    else
      bringDownOptionDialog();
  }

  private void bringDownOptionDialog()
  {
    // The standalone frame is the whole application, so bringing it down stops the application and
    // ends the JVM.
    if (standaloneFrame)
    {
      owner.stopApplication();
      System.exit(0);
    }
    else if (dialogWindow != null)
    {
      dialogWindow.setVisible(false);
    }
  }

  /**
   * Creates the default Options dialog window.
   */
  protected void makeDialogWindow()
  {
    String optionsTitle = GmsRtViewBody.getResourceString("d_Options_Title");
    if (standaloneFrame)
    {
      // In standalone mode the parent frame is reused as the dialog window and retitled rather
      // than wrapped in a new JDialog.
      parentFrame.setTitle(optionsTitle);
      parentFrame.setResizable(false);
      dialogWindow = parentFrame;
    }
    else
    {
      JDialog dialog = new JDialog(parentFrame, optionsTitle);
      dialog.setResizable(false);
      dialog.setBackground(SystemColor.control);
      dialogWindow = dialog;
    }

    getContentPane().setLayout(new BorderLayout());

    // Closing is left to the window listener below so that the cancel logic, and in standalone
    // mode the change confirmation, always runs.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialogWindow.addWindowListener(new WindowAdapter()
    {
      @Override
	  public void windowClosing(WindowEvent event)
      {
        cancelOptionDialog();
      }
    });
  }

  private void setDefaultCloseOperation(int operation)
  {
    // Both window types expose these methods but share no common type declaring them, so the call
    // is made on the cast that matches standaloneFrame.
    if (standaloneFrame)
      ((JFrame)dialogWindow).setDefaultCloseOperation(operation);
    else
      ((JDialog)dialogWindow).setDefaultCloseOperation(operation);
  }

  private JRootPane getRootPane()
  {
    if (standaloneFrame)
      return ((JFrame)dialogWindow).getRootPane();
    else
      return ((JDialog)dialogWindow).getRootPane();
  }

  private Container getContentPane()
  {
    if (standaloneFrame)
      return ((JFrame)dialogWindow).getContentPane();
    else
      return ((JDialog)dialogWindow).getContentPane();
  }

  /**
   * Creates the Options dialog panel.
   */
  private void makeDialogPanel()
  {
    tabPane = new JTabbedPane();

    // The call order sets the tab order inside the General category; makeStyleSheetTab also reads
    // dataServerPanel's background, so it must follow makeDataServerTab.
    makeGeneralTab();
    makeSecurityTab();
    makeSubTab();
    makeDataServerTab();
    makeHeartbeatTab();
    makeDateFormatsTab();
    makeGlobalsTab();
    makeCustomColorTab();
    makeStyleSheetTab();
    makeCustomTabs();
    makeButtonPanel();
  }

  private void makeGeneralTab()
  {
    JPanel outerPanel = new JPanel();  // prevents the ad hoc panel from expanding vertically
    outerPanel.setLayout(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 20.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(10, 5, 10, 5);

    generalPanel = new JPanel();
    // Two-column grid in which each label is followed by its control, so every row added below
    // must add exactly two components.
    generalPanel.setLayout(new GridLayout(0,2,2,2));

    outerPanel.add(generalPanel, gbc);

    jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_UpdatePeriod"), SwingConstants.RIGHT);
    updatePeriodField = addJTextEditField(generalPanel, "", "update_period");

    jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_EnableData"), SwingConstants.RIGHT);
    enableDataBox = jui.addJCheckBox(generalPanel, "", false, this, "cb_data_enable");

    // data redraw option
    redrawLabel = jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_DataRedraw"), SwingConstants.RIGHT);

    // Holds the redraw checkbox with a rate subpanel beside it; the subpanel is hidden whenever
    // redraw is off.
    JPanel redrawPanel = new JPanel();
    redrawPanel.setLayout(new BorderLayout(0, 0));
    generalPanel.add(redrawPanel);

    redrawBox = jui.addJCheckBox(redrawPanel, "", true, this, "cb_data_redraw");
    redrawPanel.add(redrawBox, BorderLayout.WEST);

    redrawRatePanel = new JPanel();
    redrawRatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    redrawPanel.add(redrawRatePanel, BorderLayout.CENTER);

    jui.addJLabel(redrawRatePanel, GmsRtViewBody.getResourceString("d_Options_General_Label_DataRedrawDate"), SwingConstants.RIGHT);
    redrawRateField = addJTextEditField(redrawRatePanel, "", "");
    redrawRateField.setColumns(5);

    jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_CommandConfirm"), SwingConstants.RIGHT);

    confirmFlagBox = addJComboBox(generalPanel);
    confirmFlagBox.addItem(GmsRtViewBody.getResourceString("d_Options_General_Combo_UseObjectConfirmFlag"));
    confirmFlagBox.addItem(GmsRtViewBody.getResourceString("d_Options_General_Combo_ConfirmAllCommands"));
    confirmFlagBox.addItem(GmsRtViewBody.getResourceString("d_Options_General_Combo_DoNotConfirmCommands"));

    jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_DrillDownWindows"), SwingConstants.RIGHT);
    // The initial check state is read from the owner here but is overwritten by
    // updateGeneralDialogData each time the dialog is shown.
    dialogFlagBox = jui.addJCheckBox(generalPanel, "", owner.getDialogFlag(), this, "");

    jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_EnableAntiAlias"), SwingConstants.RIGHT);
    antiAliasBox = jui.addJCheckBox(generalPanel, "", owner.getAntiAliasEnabled(), this, "");

    jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_SingleClick"), SwingConstants.RIGHT);
    JPanel clickPanel = new JPanel();
    clickPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));    
    singleClickBox = jui.addJCheckBox(clickPanel, "", owner.getSingleClickFlag(), this, "cb_singleclick_flag");    
    jui.addJLabel(clickPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_ViewerOnly"), SwingConstants.LEFT);    
    generalPanel.add(clickPanel);        

    jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_MaxDisplaysInCache"), SwingConstants.RIGHT);
    cacheMaxField = addJTextEditField(generalPanel, "", "max_displays_in_cache");

    jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_ResizeMode"), SwingConstants.RIGHT);
    resizeModeBox = addJComboBox(generalPanel);
    resizeModeBox.addItem(GmsRtViewBody.getResourceString("d_Options_General_Combo_ResizeModeDefault"));
    resizeModeBox.addItem(GmsRtViewBody.getResourceString("d_Options_General_Combo_ResizeModeLayout"));
    resizeModeBox.addItem(GmsRtViewBody.getResourceString("d_Options_General_Combo_ResizeModeScale"));
    resizeModeBox.addItem(GmsRtViewBody.getResourceString("d_Options_General_Combo_ResizeModeCrop"));

    jui.addJLabel(generalPanel, GmsRtViewBody.getResourceString("d_Options_General_Label_CustomTitle"), SwingConstants.RIGHT);
    customTitleField = addJTextEditField(generalPanel, "", "");

    // Registered under the General category, which makeCategoryPanel always places first.
    addTabToTable(GmsRtViewBody.getResourceString("d_Options_General_Category_Name"),
                  GmsRtViewBody.getResourceString("d_Options_General_TabName"),
                  outerPanel);
  }

  private void makeSecurityTab()
  {
    JPanel subOuterPanel;
    // Without security rights the tab and its fields are never created; the fields stay null and
    // later code checks securityAllowed before touching them.
    if (!securityAllowed)
      return;

    securityPanel = new JPanel();
    securityPanel.setLayout(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 0.5;
    gbc.ipady = 5;
    gbc.insets = new Insets(20, 10, 5, 5);
    // Each row spans two grid rows and the rows are placed at gridy 2, 4 and 6, so the labels and
    // the fields on the right line up pairwise.
    gbc.gridheight = 2;

    JLabel label1 = new JLabel(GmsRtViewBody.getResourceString("d_Options_Security_Label_LoginEnabled"), SwingConstants.RIGHT);
    gbc.gridx = 0;
    gbc.gridy = 2;
    securityPanel.add(label1, gbc);

    gbc.insets = new Insets(5, 10, 5, 5);

    JLabel label2 = new JLabel(GmsRtViewBody.getResourceString("d_Options_Security_Label_LoginFileName"), SwingConstants.RIGHT);
    gbc.gridx = 0;
    gbc.gridy = 4;
    securityPanel.add(label2, gbc);

    JLabel label3 = new JLabel(GmsRtViewBody.getResourceString("d_Options_Security_Label_RoleFileName"), SwingConstants.RIGHT);
    gbc.gridx = 0;
    gbc.gridy = 6;
    securityPanel.add(label3, gbc);

    gbc.insets = new Insets(20, 5, 5, 30);
    gbc.gridx = 1;
    gbc.gridy = 2;
    loginEnabledBox = new JCheckBox();
    securityPanel.add(loginEnabledBox, gbc);

    gbc.insets = new Insets(5, 5, 5, 30);
    gbc.gridx = 1;
    gbc.gridy = 4;
    loginFileField = new JTextField("", 10);
    securityPanel.add(loginFileField, gbc);

    gbc.gridx = 1;
    gbc.gridy = 6;
    roleFileField = new JTextField("", 10);
    securityPanel.add(roleFileField, gbc);
    
    subOuterPanel = new JPanel(new BorderLayout());
    subOuterPanel.add(securityPanel, BorderLayout.NORTH);

    // The note text reuses the data server note resource.
    String note = GmsRtViewBody.getResourceString("d_Options_Data_Server_Label_Note");
    JTextArea noteArea = new JTextArea(note);
    noteArea.setLineWrap(true);
    noteArea.setWrapStyleWord(true);
    noteArea.setBackground(subOuterPanel.getBackground());
    noteArea.setForeground(Color.red);
    noteArea.setEditable(false);
    subOuterPanel.add(noteArea, BorderLayout.SOUTH);

    addTabToTable(GmsRtViewBody.getResourceString("d_Options_General_Category_Name"),
                  GmsRtViewBody.getResourceString("d_Options_Security_TabName"),
                  subOuterPanel);
  }

  private void makeSubTab()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 20.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(10, 5, 10, 5);

    subPanel = new JPanel();
    subPanel.setLayout(new GridLayout(0,2,2,2));

    panel.add(subPanel, gbc);

    String subTabCategory = GmsRtViewBody.getResourceString("d_Options_General_Category_Name");
    String subTabName = GmsRtViewBody.getResourceString("d_Options_Substitutions_TabName");
    // The tab is registered before the fields and list are added to subPanel, so the preferred
    // size recorded for maxTabSize is taken from the panel as it is at this point.
    addTabToTable(subTabCategory, subTabName, panel);

    // Populate sub panel.

    JPanel subPanel1 = new JPanel(new BorderLayout(5,5));
    JPanel subPanel2 = new JPanel(new BorderLayout(5,5));
    JPanel entryPanel = new JPanel(new GridLayout(0,1,0,2));
    JPanel buttonPanel = new JPanel(new GridLayout(0,2,2,2));

    jui.addJLabel(entryPanel, GmsRtViewBody.getResourceString("d_Options_Substitutions_Label_String"), SwingConstants.LEFT);
    subStringField = addJTextEditField(entryPanel, "", "subString");

    jui.addJLabel(entryPanel, GmsRtViewBody.getResourceString("d_Options_Substitutions_Label_Value"), SwingConstants.LEFT);
    subValueField = addJTextEditField(entryPanel, "", "subValue");

    jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_Substitutions_Button_Add"), "addSub", this);
    jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_Substitutions_Button_Remove"), "removeSub", this);

    subPanel1.add(entryPanel, BorderLayout.CENTER);
    subPanel1.add(buttonPanel, BorderLayout.SOUTH);
    subPanel2.add(new JLabel(GmsRtViewBody.getResourceString("d_Options_Substitutions_Label_Substitutions")), BorderLayout.NORTH);

    // Single selection; each selection change fills the name and value fields through valueChanged
    // and updateSubFields.
    substitutionList = new JList();
    substitutionList.addListSelectionListener(this);
    substitutionList.setFixedCellWidth(50);
    substitutionList.setVisibleRowCount(5);
    substitutionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    subPanel2.add(new JScrollPane(substitutionList), BorderLayout.CENTER);

    subPanel.add(subPanel1);
    subPanel.add(subPanel2);

    subPanel.validate();    
  }

  private void makeDataServerTab()
  {
    dataServerPanel = new JPanel();
    dataServerPanel.setLayout(new BorderLayout(5,5));

    String dataServerCategory = GmsRtViewBody.getResourceString("d_Options_General_Category_Name");
    // This local holds the tab title and shadows the dataServerName field within this method.
    String dataServerName = GmsRtViewBody.getResourceString("d_Options_Data_Server_TabName");

    JPanel protoPanel = new JPanel(new GridLayout(0,1,0,0));

    JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    protoPanel.add(panel1);
    dataServerPanel.add(protoPanel, BorderLayout.NORTH);
    String label = GmsRtViewBody.getResourceString("d_Options_Data_Server_Mode_Label");
    panel1.add(new JLabel(label));

    dataServerModeBox = new JComboBox();
    panel1.add(dataServerModeBox);
    dataServerModeBox.setEditable(false);
    // Items are added in the order none, socket, file, matching the indexes 0, 1 and 2 used
    // elsewhere.
    dataServerModeBox.addItem(GmsRtViewBody.getResourceString("d_Options_Data_Server_Combo_ReadNone"));
    dataServerModeBox.addItem(GmsRtViewBody.getResourceString("d_Options_Data_Server_Combo_ReadSocket"));
    dataServerModeBox.addItem(GmsRtViewBody.getResourceString("d_Options_Data_Server_Combo_ReadFile"));
    dataServerModeBox.addItemListener(this);

    String button = GmsRtViewBody.getResourceString("d_Options_Data_Server_Button_ViewerOnly");

    viewerOnlyBox = new JCheckBox();
    viewerOnlyLabel = new JLabel("            " + button);
    panel1.add(viewerOnlyLabel);
    panel1.add(viewerOnlyBox);

    // Card names "OffPanel", "FilePanel" and "SocketPanel" are the ids showDataServerMode passes
    // to the card layout.
    dataServerCards = new JPanel(new CardLayout());
    dataServerPanel.add(dataServerCards, BorderLayout.CENTER);

    dataServerCards.add(new JPanel(), "OffPanel");

    JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    dataServerCards.add(filePanel, "FilePanel");
    String filePathLabel = GmsRtViewBody.getResourceString("d_Options_Data_Server_Label_FilePath");
    filePanel.add(new JLabel(filePathLabel));

    filePathField = new JTextField(29);
    filePanel.add(filePathField);

    JPanel socketModePanel = new JPanel(new BorderLayout(0,10));
    dataServerCards.add(socketModePanel, "SocketPanel");
    // The default-source form with no name field; passing true for the first panel also creates
    // the redirect combo and assigns it to the redirectBox field, which showDataServerMode relies
    // on.
    socketPanel = new SocketModePanel(false, true);
    socketModePanel.setBorder(new EtchedBorder());
    socketModePanel.add(socketPanel, BorderLayout.NORTH);

    JPanel socketSubPanel = new JPanel(new BorderLayout());

    String namedServersText = GmsRtViewBody.getResourceString("d_Options_Data_Server_Named_Servers");
    JButton openNamedServers = new JButton(namedServersText + "...");
    openNamedServers.setActionCommand("openNamedServers");
    openNamedServers.addActionListener(this);
    socketSubPanel.add(openNamedServers, BorderLayout.EAST);

    String note = GmsRtViewBody.getResourceString("d_Options_Data_Server_Label_Note");
    JTextArea noteArea = new JTextArea(note);
    noteArea.setLineWrap(true);
    noteArea.setWrapStyleWord(true);
    noteArea.setBackground(dataServerPanel.getBackground());
    noteArea.setForeground(Color.red);
    noteArea.setEditable(false);
    socketSubPanel.add(noteArea, BorderLayout.SOUTH);
    dataServerPanel.add(socketSubPanel, BorderLayout.SOUTH);

    addTabToTable(dataServerCategory, dataServerName, dataServerPanel);
  }

  private void openNamedServersDialog()
  {
    // The named server dialog is modal and makes itself visible in its constructor, so this call
    // returns only after that dialog is closed.
    new NamedServerConnectionDialog();
  }

  private void makeDateFormatsTab()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 20.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(10, 5, 10, 5);

    dateFormatPanel = new JPanel();
    dateFormatPanel.setLayout(new GridLayout(1,2,5,5));

    panel.add(dateFormatPanel, gbc);

    String dateFormatsCategory = GmsRtViewBody.getResourceString("d_Options_General_Category_Name");
    String dateFormatsTabName = GmsRtViewBody.getResourceString("d_Options_DateFormats_TabName");

    // Populate dateFormats panel.

    JPanel dateFormatPanel1 = new JPanel(new BorderLayout(5,5));
    JPanel dateFormatPanel2 = new JPanel(new GridLayout(0,1,0,2));
    JPanel formatPanel = new JPanel(new GridLayout(0,1,2,2));
    JPanel buttonPanel = new JPanel(new GridLayout(0,2,2,2));

    jui.addJLabel(dateFormatPanel2, GmsRtViewBody.getResourceString("d_Options_DateFormats_Label_DateFormat"), SwingConstants.LEFT);

    GridBagConstraints comboGbc = new GridBagConstraints();
    comboGbc.insets = new Insets(5, 5, 0, 5);
    comboGbc.anchor = GridBagConstraints.WEST;
    comboGbc.gridwidth = GridBagConstraints.REMAINDER;
    comboGbc.weightx = 1.0;
    comboGbc.fill = GridBagConstraints.HORIZONTAL;
    // Made through makeJComboBox, so this dialog listens to the combo and itemStateChanged keeps
    // it in step with the format list; it is editable so the user can type a new pattern.
    dateFormatBox = addJComboBox(formatPanel, comboGbc, true);

    for (int cdfpIdx = 0; cdfpIdx < dateFormatPresets.length; cdfpIdx++)
    {
      String fp = dateFormatPresets[cdfpIdx];
      dateFormatBox.addItem(fp);
    }

    jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_DateFormats_Button_Add"), "addDateFormat", this);
    jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_DateFormats_Button_Remove"), "removeDateFormat", this);
    formatPanel.add(buttonPanel);
    
    // hidden filler components
    JLabel invisibleLabel = new JLabel("invisible1");
    invisibleLabel.setVisible(false);
    formatPanel.add(invisibleLabel);
    JTextField field = addJTextEditField(formatPanel, "", "invisible2");
    field.setVisible(false);

    dateFormatPanel1.add(dateFormatPanel2, BorderLayout.CENTER);
    dateFormatPanel1.add(formatPanel, BorderLayout.SOUTH);

    JPanel dateFormatPanel3 = new JPanel(new BorderLayout(5,5));

    dateFormatPanel3.add(new JLabel(GmsRtViewBody.getResourceString("d_Options_DateFormats_Label_DateFormats")), BorderLayout.NORTH);

    dateFormatList = new JList();
    dateFormatList.addListSelectionListener(this);
    dateFormatList.setFixedCellWidth(50);
    dateFormatList.setVisibleRowCount(5);
    dateFormatList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    dateFormatPanel3.add(new JScrollPane(dateFormatList), BorderLayout.CENTER);

    dateFormatPanel.add(dateFormatPanel1);
    dateFormatPanel.add(dateFormatPanel3);

    dateFormatPanel.validate();

    addTabToTable(dateFormatsCategory, dateFormatsTabName, panel);
  }

  private void makeCustomColorTab()
  {
    JPanel customColorPanel = new JPanel();
    customColorPanel.setBorder(new javax.swing.border.EmptyBorder(new Insets(10, 10, 10, 10)));
    customColorPanel.setLayout(new BorderLayout());

    String customColorCategory = GmsRtViewBody.getResourceString("d_Options_General_Category_Name");
    String customColorTabName = GmsRtViewBody.getResourceString("d_Options_CustomColors_TabName");

    // Focus changes on the table re-evaluate whether a row is selected, which is the only thing
    // that enables the Remove button.
    colorTable = new GmsJRtViewColorTable(this, this);
    colorTable.addFocusListener(new FocusListener()
    {
      @Override
	  public void focusGained(FocusEvent event)
      {
        checkColorTableSelection();
      }

      @Override
	  public void focusLost(FocusEvent event)
      {
        checkColorTableSelection();
      }
    });
    customColorPanel.add(new JScrollPane(colorTable), BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel();
    jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_CustomColors_Button_Add"), "addColor", this);
    removeColorButton = jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_CustomColors_Button_Remove"), "removeColor", this);
    removeColorButton.setEnabled(false);

    customColorPanel.add(buttonPanel, BorderLayout.SOUTH);

    addTabToTable(customColorCategory, customColorTabName, customColorPanel);
  }

  private void makeGlobalsTab()
  {
    JPanel globalsPanel = new JPanel();
    globalsPanel.setBorder(new javax.swing.border.EmptyBorder(new Insets(10, 10, 10, 10)));
    globalsPanel.setLayout(new BorderLayout());

    String globalsCategory = GmsRtViewBody.getResourceString("d_Options_General_Category_Name");
    String globalsTabName = GmsRtViewBody.getResourceString("d_Options_Globals_TabName");
    String file = GmsRtViewBody.getResourceString("d_Options_Globals_Label_File");
    String subs = GmsRtViewBody.getResourceString("d_Options_Substitutions_TabName");

    // The table's columns are titled with the file label and the substitutions tab name.
    globalsTable = new GmsJRtViewStringTable(file, subs, this);
    globalsTable.addFocusListener(new FocusListener()
    {
      @Override
	  public void focusGained(FocusEvent event)
      {
        checkGlobalsTableSelection();
      }

      @Override
	  public void focusLost(FocusEvent event)
      {
        checkGlobalsTableSelection();
      }
    });
    globalsPanel.add(new JScrollPane(globalsTable), BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel();
    jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_Globals_Button_Add"), "addGlobFile", this);
    removeGlobalButton = jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_Globals_Button_Remove"), "removeGlobFile", this);
    // Remove and Refresh start disabled and are enabled by checkGlobalsTableSelection once a row
    // is selected.
    removeGlobalButton.setEnabled(false);
    refreshGlobalButton = jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_Globals_Button_Refresh"), "refreshGlobFile", this);
    refreshGlobalButton.setEnabled(false);

    globalsPanel.add(buttonPanel, BorderLayout.SOUTH);

    addTabToTable(globalsCategory, globalsTabName, globalsPanel);
  }

  private void makeHeartbeatTab()
  {
    // Collects the heartbeat label and control pairs and the edit button so they can all be
    // disabled together in standalone mode.
    List<JComponent> builderOnlyComponents = new ArrayList<JComponent>();
    JPanel heartbeatPanelOuter = new JPanel();  
    heartbeatPanelOuter.setLayout(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 20.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(10, 5, 10, 5);
    
    heartbeatPanel = new JPanel();
    heartbeatPanel.setLayout(new GridLayout(0,2,2,2));
    
    heartbeatPanelOuter.add(heartbeatPanel, gbc);
    
    JLabel x = jui.addJLabel(heartbeatPanel, GmsRtViewBody.getResourceString("d_Options_Heartbeat_Label_EnableHeartbeat"), SwingConstants.RIGHT);
    heartbeatEnableBox = jui.addJCheckBox(heartbeatPanel, "", false, this, "cb_heartbeat_enable");
    builderOnlyComponents.add(x);
    builderOnlyComponents.add(heartbeatEnableBox);
    
    x = jui.addJLabel(heartbeatPanel, GmsRtViewBody.getResourceString("d_Options_Heartbeat_Label_HeartbeatPeriod"), SwingConstants.RIGHT);
    heartbeatPeriodField = addJTextEditField(heartbeatPanel, "", "heartbeat_period");
    builderOnlyComponents.add(x);
    builderOnlyComponents.add(heartbeatPeriodField);
    
    x = jui.addJLabel(heartbeatPanel, GmsRtViewBody.getResourceString("d_Options_Heartbeat_Label_HeartbeatCommand"), SwingConstants.RIGHT);        
    heartbeatCommandBox = addJComboBox(heartbeatPanel);
    builderOnlyComponents.add(x);
    builderOnlyComponents.add(heartbeatCommandBox);    
    populateHeartbeatCommandComboBox();
    
    // Choosing the None item at index 0 clears the command at once; choosing a command item leaves
    // heartbeatCommand unchanged until the edit button runs that command's dialog.
    heartbeatCommandBox.addActionListener(new ActionListener(){
      @Override
	  public void actionPerformed(ActionEvent e)
      {
        if (((JComboBox)e.getSource()).getSelectedIndex() == 0)
          heartbeatCommand = "";
      }
    });
    
    // Blank label that keeps the two-column grid aligned so the edit button sits in the right-hand
    // column.
    jui.addJLabel(heartbeatPanel, "", SwingConstants.RIGHT);
    editHeartbeatButton = jui.addJButton(heartbeatPanel, GmsRtViewBody.getResourceString("d_Options_Heartbeat_Button_Edit_Command"), "editHeartbeatCommand", this);  
    builderOnlyComponents.add(editHeartbeatButton);
    
    // heartbeat fields are disabled in standalone mode
    if (standaloneFrame)
      for (JComponent c: builderOnlyComponents)
        c.setEnabled(false);
    
    JPanel combo = new JPanel(new BorderLayout());
    combo.add(heartbeatPanelOuter, BorderLayout.NORTH);    
    
    String note = GmsRtViewBody.getResourceString("d_Options_Heartbeat_Label_HeartbeatBuilderOnly");
    JTextArea noteArea = new JTextArea(note);
    noteArea.setLineWrap(true);
    noteArea.setWrapStyleWord(true);
    noteArea.setBackground(heartbeatPanelOuter.getBackground());
    noteArea.setForeground(Color.red);
    noteArea.setEditable(false);    
    combo.add(noteArea, BorderLayout.SOUTH);    
        
    addTabToTable(GmsRtViewBody.getResourceString("d_Options_General_Category_Name"),
                  GmsRtViewBody.getResourceString("d_Options_Heartbeat_TabName"),
                  combo);
             
  }

  private void editHeartBeatCommand()
  {
    // A command item opens its command dialog; the plain "None" item clears the command.
    // Afterwards the combo is reselected from the resulting command, so a cleared command moves
    // the selection back to None.
    Object selected = heartbeatCommandBox.getSelectedItem();

    if (selected instanceof ComboItem)
      ((ComboItem)selected).makeCommmandDialog();
    else if (selected != null && selected.toString().equals("None"))
      heartbeatCommand = "";

    selectHeartbeatCommandDataSource();
  }

  /**
   * Combo entry for one command data source key; it shows the key in upper case but matches the
   * original key exactly, case-sensitively.
   */
  private class ComboItem implements GmsMessageListener
  {
    private final String upperName, commandKey;

    public ComboItem(String key)
    {
      commandKey = key;
      upperName = key.toUpperCase();
    }

    @Override
    public String toString() { return(upperName); }

    public boolean hasCommandKey(String key) { return(key.equals(commandKey)); }

    public void makeCommmandDialog()
    {
      GmsCommandDialogParams params = new GmsCommandDialogParams(parentFrame, heartbeatCommand, commandKey, this, heartbeatCommandBox);
      // The command string is read back from params after the message call returns; a null result
      // becomes an empty string so heartbeatCommand stays non-null.
      jui.body.invokeMessage("invoke_command_dialog_for_heartbeat", params);

      String key = params.getCommandString();

      if (key == null) key = "";

      heartbeatCommand = key;
    }

    /**
     * Has no effect; the item only needs to be a message listener so it can be handed to the
     * command dialog parameters.
     */
    @Override
    public void invokeMessage(String name, Object params) {  }
  }

  private void populateHeartbeatCommandComboBox()
  {
    GmsRtViewAppManager appMgr = (GmsRtViewAppManager)owner.getAppMgr();

    // With no app manager the combo stays empty and gets no None entry.
    if (appMgr == null) return;

    // The None entry must sit at index 0, because getConfiguredHeartbeatCommandIndex returns 0 for
    // an empty command and searches command items from index 1.
    heartbeatCommandBox.addItem("None");

    Enumeration<String> enumeration = appMgr.getDefineCommandDsKeys();

    while(enumeration.hasMoreElements())
    {
      String name = (String)enumeration.nextElement();
      ComboItem item = new ComboItem(name);
      heartbeatCommandBox.addItem(item);
    }
  }

  private void selectHeartbeatCommandDataSource()
  {
    // An index of -1, meaning no item matches the command, clears the combo's selection.
    int i = getConfiguredHeartbeatCommandIndex();

    heartbeatCommandBox.setSelectedIndex(i);
  }

  private void makeStyleSheetTab()
  {
    JPanel basePanelS = new JPanel(new BorderLayout());

    JPanel styleSheetPanel = new JPanel();
    styleSheetPanel.setBorder(new javax.swing.border.EmptyBorder(new Insets(10, 10, 10, 10)));
    styleSheetPanel.setLayout(new BorderLayout());

    String styleSheetCategory = GmsRtViewBody.getResourceString("d_Options_General_Category_Name");
    String styleSheetTabName = GmsRtViewBody.getResourceString("d_Options_StyleSheet_TabName");
    String file = GmsRtViewBody.getResourceString("d_Options_StyleSheet_Label_File");

    styleSheetTable = new GmsJRtViewStringTable(file, null, this);
    styleSheetTable.addFocusListener(new FocusListener()
    {
      @Override
	  public void focusGained(FocusEvent event)
      {
        checkStyleTableSelection();
      }

      @Override
	  public void focusLost(FocusEvent event)
      {
        checkStyleTableSelection();
      }
    });
    styleSheetPanel.add(new JScrollPane(styleSheetTable), BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel();
    jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_StyleSheet_Button_Browse"), "addStyleFile", this);
    jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_StyleSheet_Button_Add_BuiltIn"), "addBuiltInStyle", this);
    removeStyleButton = jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_StyleSheet_Button_Remove"), "removeStyleFile", this);
    moveUpStyleButton = jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_StyleSheet_Button_MoveUp"), "moveUpStyleFile", this);
    moveDownStyleButton = jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_StyleSheet_Button_MoveDown"), "moveDownStyleFile", this);
    removeStyleButton.setEnabled(false);
    moveUpStyleButton.setEnabled(false);
    moveDownStyleButton.setEnabled(false);

    JPanel ctlPanel = new JPanel();
    // Two rows: the button row, then the apply-to-edit-window checkbox added below.
    ctlPanel.setLayout(new GridLayout(2,1));

    ctlPanel.add(buttonPanel);
    styleSheetPanel.add(ctlPanel, BorderLayout.SOUTH);

    applyStyleBox = jui.addJCheckBox(ctlPanel, GmsRtViewBody.getResourceString("d_Options_StyleSheet_Label_ApplyToEditWindow"), false, this, "applyStyleToEditWindow");

    basePanelS.add(styleSheetPanel, BorderLayout.CENTER);
    
    // The note is shown only in dialog mode; its background is taken from dataServerPanel, which
    // must already exist.
    if (!standaloneFrame)
    {
      String sheetNote = GmsRtViewBody.getResourceString("d_Options_StyleSheet_Label_Note");
      JTextArea noteArea = new JTextArea(sheetNote);
      noteArea.setLineWrap(true);
      noteArea.setWrapStyleWord(true);
      noteArea.setBackground(dataServerPanel.getBackground());
      noteArea.setForeground(Color.red);
      noteArea.setEditable(false);    
      basePanelS.add(noteArea, BorderLayout.SOUTH);     
    }

    addTabToTable(styleSheetCategory, styleSheetTabName, basePanelS);
  }

  private void makeCategoryPanel()
  {
    categoryPanel = new JPanel(new BorderLayout());
    // First pass only counts the categories so an array can be sized for all but General.
    Enumeration<String> enumeration = tabsByCategory.keys();

    // Count the categories.
    int count = 0;
    while (enumeration.hasMoreElements())
    {
      enumeration.nextElement();
      count ++;
    }

    String generalCategoryString = GmsRtViewBody.getResourceString("d_Options_General_Category_Name");
    int i = 0;
    enumeration = tabsByCategory.keys();
    // The array has one slot fewer than the number of categories because General is always
    // registered by makeGeneralTab and is kept out of the sort. With General, XML and SQL
    // registered, count is 3, the array holds SQL and XML, and the list reads General, SQL, XML.
    String[] nonGeneralList = new String[count - 1];
    while (enumeration.hasMoreElements())
    {
      String cat = enumeration.nextElement();
      if (!(cat.equals(generalCategoryString)))
        nonGeneralList[i++] = cat;
    }
    // Sort the non-general categories.
    Arrays.sort(nonGeneralList);

    // Combine in order with General first.
    Vector<String> categories = new Vector<String>();
    categories.add(generalCategoryString);
    for (i = 0; i < count - 1; i++)
      categories.add(nonGeneralList[i]);

    // Make the list.
    categoryList = new JList(categories);
    categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    categoryList.addListSelectionListener(this);
    categoryPanel.add(new JScrollPane(categoryList), BorderLayout.CENTER);
  }

  /**
   * Loads custom tabs, as specified by data source objects.
   */
  protected void makeCustomTabs()
  {
    //-------- XML --------
    GmsRtViewDs ds = owner.getAppMgr().getDsByKey("xml");
    // The four built-in source keys are handled first, in this fixed order, so their tabs come
    // before those of other sources.
    if (ds != null)
    {
      GmsRtViewOptionTabInt optionTab = loadCustomTabs(ds.getOptionTabClassName(), ds);
      if (optionTab != null)
        customTabs.addElement(optionTab);
    }

    //-------- SQL --------
    ds = owner.getAppMgr().getDsByKey("sql");
    if (ds != null)
    {
      GmsRtViewOptionTabInt optionTab = loadCustomTabs(ds.getOptionTabClassName(), ds);
      if (optionTab != null)
        customTabs.addElement(optionTab);
    }

    //-------- OLAP --------
    ds = owner.getAppMgr().getDsByKey("olap");
    if (ds != null)
    {
      GmsRtViewOptionTabInt optionTab = loadCustomTabs(ds.getOptionTabClassName(), ds);
      if (optionTab != null)
        customTabs.addElement(optionTab);
    }

    //-------- JMS --------
    ds = owner.getAppMgr().getDsByKey("jms");
    if (ds != null)
    {
      GmsRtViewOptionTabInt optionTab = loadCustomTabs(ds.getOptionTabClassName(), ds);
      if (optionTab != null)
        customTabs.addElement(optionTab);
    }

    //-------- OTHER --------
    Enumeration<GmsRtViewDs> enumeration = owner.getAppMgr().getDataSources();
    while (enumeration.hasMoreElements())
    {
      ds = enumeration.nextElement();
      String dsClassName = ds.getClass().getName();
      // Sources of the four built-in classes were already handled above and are skipped here so
      // their tabs are not added twice.
      if (dsClassName.equals("com.sl.gmsjrtview.GmsRtViewXmlDs") ||
          dsClassName.equals("com.sl.gmsjsqlds.GmsRtViewSqlDs") ||
          dsClassName.equals("com.sl.gmsjjmsds.GmsRtViewJmsDs") ||
          dsClassName.equals("com.sl.gmsjolapds.GmsRtViewOlapDs"))
        continue;

      String optionTabClassName = ds.getOptionTabClassName();
      // Sources that name no option tab class contribute no tab.
      if (optionTabClassName == null)
        continue;

      GmsRtViewOptionTabInt optionTab = loadCustomTabs(optionTabClassName, ds);
      if (optionTab != null)
        customTabs.addElement(optionTab);
    }
  }

  private GmsRtViewOptionTabInt loadCustomTabs(String optionTabClassName,
                                               GmsRtViewDs ds)
  {
    String errMsg = "Unable to load " + optionTabClassName;

    Class<?> optTContainer;

    try
    {
      // A missing class is reported on standard output and yields null, so the dialog is built
      // without that tab.
      optTContainer = Class.forName(optionTabClassName);
    }
    catch (ClassNotFoundException e)
    {
      System.out.println(errMsg);
      return null;
    }

    try
    {
      String durc = "com.sl.gmsjrtview.GmsRtViewDs";
      String jrc = "com.sl.gmsjrtview.GmsJRtViewUI";
      String dc = "javax.swing.JDialog";

      // The constructor is looked up by exact parameter types, so the tab class must declare a
      // JFrame parameter for standalone mode and a JDialog parameter otherwise.
      if (standaloneFrame)
        dc = "javax.swing.JFrame";

      @SuppressWarnings("unchecked")
      Constructor<GmsRtViewOptionTabInt> construct =
        (Constructor<GmsRtViewOptionTabInt>)
        optTContainer.getConstructor(Class.forName(durc),
                                     Class.forName(jrc),
                                     Class.forName(dc),
                                     Boolean.TYPE);

      GmsRtViewOptionTabInt optionTab =
        construct.newInstance(ds, (GmsJRtViewUI)jui, dialogWindow, new Boolean(editable));

      // No components or no category name means the tab is dropped and null is returned; nothing
      // has been registered at that point.
      Component[] components = optionTab.getTabComponents();
      if (components == null)
        return null;

      String categoryName =
        optionTab.getCategoryName();
      if (categoryName == null || categoryName.length() == 0)
        return null;

      for(int i = 0; i < components.length; i++)
      {
            // Each component's own name becomes its tab title, and all of them go into the tab's
            // single category.
            addDialogTab(categoryName, components[i].getName(), components[i]);
      }
      // Remembers which source supplied the category so showPropsDialog can print that source's
      // options.
      dsByCategory.put(categoryName, ds);

      return optionTab;
    }
    catch (Exception e)
    {
      // Any reflection or construction failure is printed and the tab is skipped rather than
      // stopping the dialog.
      System.out.println(e);
      System.out.println(errMsg);
    }

    return null;
  }

  /**
   * Creates the control button panel at the bottom of the options dialog.
   */
  private void makeButtonPanel()
  {
    // One grid column per button: Apply, Save and Exit in standalone mode, or OK, Apply, Cancel
    // and Save otherwise, plus one more when a Props button is added.
    int buttonPanelCount = standaloneFrame ? 3 : 4;
    boolean usePropsInAppOptions = owner.getUsePropsInAppOptions();
    if (usePropsInAppOptions)
      buttonPanelCount += 1;

    buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(0, buttonPanelCount, 5, 5));

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    //-------- Apply Button (available for both standalone and non-standalone) --------
    String buttonName;

    if (standaloneFrame)
    {
      // Apply button
      buttonName = GmsRtViewBody.getResourceString("d_Options_Button_Apply");
      b_apply = jui.addJButton(buttonPanel, buttonName, "apply", this);
      // Enter triggers Apply in standalone mode and OK in dialog mode.
      getRootPane().setDefaultButton(b_apply);

      // Save button
      buttonName = GmsRtViewBody.getResourceString("d_Options_Button_Save");
      b_save = jui.addJButton(buttonPanel, buttonName, "save", this);

      if (usePropsInAppOptions)
      {
        buttonName = GmsRtViewBody.getResourceString("d_Options_Button_Props");
        JButton propsButton = jui.addJButton(buttonPanel, buttonName, "props", this);

        b_save.setToolTipText(GmsRtViewBody.getResourceString("d_Options_Button_Save_Disabled_TT"));
        propsButton.setToolTipText(GmsRtViewBody.getResourceString("d_Options_Button_Props_TT"));
      }

      // Exit button (in place of Cancel)
      buttonName = GmsRtViewBody.getResourceString("d_Options_Button_Exit");
      b_exit = jui.addJButton(buttonPanel, buttonName, "exit", this);
    }
    else // standard non-standalone Options dialog
    {
      // OK button
      buttonName = GmsRtViewBody.getResourceString("d_Options_Button_OK");
      b_ok = jui.addJButton(buttonPanel, buttonName, "ok", this);
      getRootPane().setDefaultButton(b_ok);

      // Apply button
      buttonName = GmsRtViewBody.getResourceString("d_Options_Button_Apply");
      b_apply = jui.addJButton(buttonPanel, buttonName, "apply", this);

      // Cancel button
      buttonName = GmsRtViewBody.getResourceString("d_Options_Button_Cancel");
      b_cancel = jui.addJButton(buttonPanel, buttonName, "cancel", this);

      // Save button
      buttonName = GmsRtViewBody.getResourceString("d_Options_Button_Save");
      b_save = jui.addJButton(buttonPanel, buttonName, "save", this);

      if (usePropsInAppOptions)
      {
        buttonName = GmsRtViewBody.getResourceString("d_Options_Button_Props");
        JButton propsButton = jui.addJButton(buttonPanel, buttonName, "props", this);

        b_save.setToolTipText(GmsRtViewBody.getResourceString("d_Options_Button_Save_Disabled_TT"));
        propsButton.setToolTipText(GmsRtViewBody.getResourceString("d_Options_Button_Props_TT"));
      }
    }

    // Save is disabled when editing is off, when running as an applet without save permission, or
    // when options are shown as properties.
    if (!editable ||
        (GMS.isApplet() && !owner.getSaveOptionsEnabled()) ||
        owner.getUsePropsInAppOptions())
    {
      b_save.setEnabled(false);
    }
    
    
  }

  /**
   * Adds a tab to the RTView Option Dialog in the Other category.
   *
   * @param panel the tab to add.
   */
  public void addDialogTab(String tabName, Component panel)
  {
    String generalTabCategory =
      GmsRtViewBody.getResourceString("d_Options_Other_Category_Name");
    // Tabs added without a category go into the Other category.
    addDialogTab(generalTabCategory, tabName, panel);
  }

  /**
   * Adds a tab to the RTView Option Dialog in the specified category.
   *
   * @param categoryName the category the tab is in.
   * @param panel the tab to add.
   */
  public void addDialogTab(String categoryName, String tabName, Component panel)
  {
    // A null panel is reported and ignored rather than registered.
    if (panel == null)
    {
      System.out.println("ERROR: addDialogTab must be called after addDialogPanels()");
      return;
    }

    addTabToTable(categoryName, tabName, panel);
  }


  /**
   * Adds a tab and component to the hash table.
   *
   * @param tabName the name of the tab to add.
   * @param panel the component to add.
   */
  private void addTabToTable(String tabCategory,
                             String tabName,
                             Component panel)
  {
    Vector<Component> tabsInCategoryVector = tabsByCategory.get(tabCategory);
    if (tabsInCategoryVector == null)
    {
      tabsInCategoryVector = new Vector<Component>();
      tabsByCategory.put(tabCategory, tabsInCategoryVector);
    }

    // The component's name is what displayTabCategory uses as the tab title, so it is set here.
    panel.setName(tabName);
    tabsInCategoryVector.add(panel);

    // Keeps the largest width and height separately; tabs of 300x200 and 250x260 give a maximum of
    // 300x260.
    Dimension tabSize = panel.getPreferredSize();
    maxTabSize.width  = Math.max(maxTabSize.width, tabSize.width);
    maxTabSize.height = Math.max(maxTabSize.height, tabSize.height);
  }

  /**
   * Displays the tabs for the category on the panel below it.
   */
  private void displayTabCategory(String category)
  {
    // Tabs are removed and re-added each time, in their registration order, each forced to the
    // common maximum size.
    tabPane.removeAll();

    Vector<Component> components = tabsByCategory.get(category);
    for (int i = 0; i < components.size(); i++)
    {
      Component comp = components.get(i);
      comp.setPreferredSize(maxTabSize);
      tabPane.addTab(comp.getName(), comp);
    }

    // Packing after the swap resizes the window to fit the newly shown tabs.
    dialogWindow.pack();
    dialogWindow.validate();
  }

  /**
   * Guard for the date format sync below: changing the list selection sets the combo and changing
   * the combo selects in the list, and without this guard each change would trigger the other
   * again.
   */
  private boolean syncingDateFormat = false;
  /**
   *  Method that is called when the data server mode, the date format combo box
   *  or the data checkboxes are changed.
   */
  @Override
  public void itemStateChanged(ItemEvent event)
  {
    Component source = (Component)event.getSource();
    // A combo fires both a deselect and a select event for one change, so the combo branches below
    // may run twice; only the checkbox branches use this flag.
    boolean checked  = (event.getStateChange() == ItemEvent.SELECTED);

    String name = source.getName();
    if (name == null) name = "";

    if (source == dataServerModeBox)
    {
      showDataServerMode();    
    }  
    else if (source == dateFormatBox)  
    {
      if (dateFormatList != null && !syncingDateFormat)
      {
        syncingDateFormat = true;
        String format = (String)dateFormatBox.getSelectedItem();    
        // A typed or chosen format already in the list is selected there. Otherwise the list
        // selection is cleared, which fires valueChanged and sets the combo to null, so the typed
        // format is put back afterwards.
        int ix = findStringInList(dateFormatList, format);
        if (ix >= 0)
        {
          if (!dateFormatList.isSelectedIndex(ix))
            dateFormatList.setSelectedValue(format,true);
        }
        else
        {
          dateFormatList.clearSelection();
          dateFormatBox.setSelectedItem(format);
        }
        syncingDateFormat = false;
      }
    } 
    else if (name.equals("cb_data_enable"))
    {
      // Turning data off also unchecks redraw, which fires this method again for the redraw box
      // and hides the rate panel.
      dataEnabled = checked;
      redrawBox.setEnabled(dataEnabled);
      redrawLabel.setEnabled(dataEnabled);
      if (!checked)
        redrawBox.setSelected(false);      
    }
    else if (name.equals("cb_data_redraw"))
    {
      redrawRatePanel.setVisible(checked);      
      if (checked)
      {
        // use max if non-zero. Otherwise, use 500 as default.
        int rate = owner.getMaxDataRedrawRate();
        // Example: with a stored maximum of 0 the field shows 500; with 250 it shows 250.
        if (rate <= 0)
          rate = 500;
        redrawRateField.setText(String.valueOf(rate));                
      }
    }
  }
  
  private int findStringInList(JList list, String target)
  {
    // Linear scan comparing only String elements; returns -1 for a null list, a null target or no
    // match.
    if (list == null || target == null)
      return -1;
    
    ListModel model = list.getModel();
    for (int idx = 0; idx < model.getSize(); idx++)
    {
      Object item = model.getElementAt(idx);
      if (item instanceof String)
      {
        if (target.equals((String)item))
          return idx;
      }
    }
    
    return -1;
  }

  private void showDataServerMode()
  {
    String id = "OffPanel";
    int mode = dataServerModeBox.getSelectedIndex();

    int redirect = 0;

    // Mode 0 disables and clears viewer-only; the other modes restore the last viewerOnly value.
    // Only socket mode takes the owner's redirect setting, while the other modes reset redirect to
    // the first item.
    if (mode == 0)
    {
      viewerOnlyBox.setEnabled(false);
      viewerOnlyLabel.setEnabled(false);
      viewerOnlyBox.setSelected(false);
      id = "OffPanel";
    }
    else
    {
      viewerOnlyBox.setEnabled(true);
      viewerOnlyLabel.setEnabled(true);
      viewerOnlyBox.setSelected(viewerOnly);
      if (mode == 2)
      {
        id = "FilePanel";
      }
      else if (mode == 1)
      {
        id = "SocketPanel";
        redirect = owner.getXmlRedirect();
      }
    }
    redirectBox.setSelectedIndex(redirect);
    ((CardLayout)dataServerCards.getLayout()).show(dataServerCards, id);
  }

  /**
   * Actions performed when items are selected.
   */
  @Override
  public void actionPerformed(ActionEvent event)
  {
    // see makeButtonPanel() for names
    String command = event.getActionCommand();
    if (command.equals("ok"))
    {
      // Each of OK, Apply, Save and Props first requires the heartbeat combo to agree with the
      // configured command; on a mismatch a message is shown and nothing is applied.
      if (checkHeartbeatData()>0)
      {
        updateOptions();
        // OK refreshes the snapshot before closing, so closeDialog finds nothing changed and
        // closes without asking.
        updateCurrentData();
        closeDialog();
      }
    }
    else if (command.equals("apply"))
    {
      if (checkHeartbeatData()>0)
      {
        // Apply reloads the controls but does not refresh currentData, so applied values still
        // count as changed against the snapshot taken at load, OK or Save.
        updateOptions();
        updateDialogData();
      }
    }
    else if (command.equals("cancel"))
    {
      cancelOptionDialog();
    }
    else if (command.equals("exit"))
    {
      closeDialog();
    }
    else if (command.equals("props"))
    {
      if (checkHeartbeatData()>0)
      {
        updateOptions();
        updateDialogData();  
      }
      showPropsDialog();
    }
    else if (command.equals("save"))
    {
      if (checkHeartbeatData()>0)
      {
        // A result of 0 means the user declined or saving is not allowed; any positive value is
        // passed on to saveOptionsFile as its write mode.
        int saveMode = checkSave();
        if (saveMode > 0)
        {
          updateOptions();
          updateCurrentData();
          saveOptionsFile(saveMode);
          // The standalone window stays open and reloads after saving, while the dialog closes.
          if (standaloneFrame)
            updateDialogData();
          else
            closeDialog();
        }
      }      
    }
    else if (command.equals("addSub"))
      addSubstitution();
    else if (command.equals("removeSub"))
      removeSubstitution();
    else if (command.equals("addDateFormat"))
      addDateFormat();
    else if (command.equals("removeDateFormat"))
      removeDateFormat();
    else if (command.equals("addGlobFile"))
    {
      // Global file edits notify the owner at once, before any Apply.
      addGlobalFile();
      owner.globalFilesChanged();
    }
    else if (command.equals("removeGlobFile"))
    {
      removeGlobalFile();
      owner.globalFilesChanged();
    }
    else if (command.equals("addStyleFile"))
      addStyleFile();
    else if (command.equals("addBuiltInStyle"))
      addBuiltInStyle();
    else if (command.equals("removeStyleFile"))
      removeStyleFile();
    else if (command.equals("moveUpStyleFile"))
      moveStyleFile(true);
    else if (command.equals("moveDownStyleFile"))
      moveStyleFile(false);
    else if (command.equals("refreshGlobFile"))
    {
      refreshGlobalFile();
      owner.globalFilesChanged();
    }
    else if (command.equals("editHeartbeatCommand"))
      editHeartBeatCommand();
    else if (command.equals("openNamedServers"))
      openNamedServersDialog();
    else if (command.equals("addColor"))
      addColor();
    else if (command.equals("removeColor"))
      removeColor();
  }
  
  // Returns> 0: ok
  //          0: edit and correct problem and/or Cancel
  
  private int checkHeartbeatData()
  {
    // Returns 1 when the combo selection equals the index derived from heartbeatCommand and 0
    // otherwise. For example, with an empty command (index 0) and a command item selected but its
    // edit dialog never run, a message naming "None" is shown and 0 is returned.
    int result = 0;   
    int configuredIndex = getConfiguredHeartbeatCommandIndex();
    boolean okFlag = (configuredIndex == heartbeatCommandBox.getSelectedIndex());
    
    if (!okFlag)
    {
      String heartbeatName = "None";
      // With no match the configured index is -1; getItemAt then gives null and the message names
      // "None".
      Object obj = heartbeatCommandBox.getItemAt(configuredIndex);
      if (obj != null)
        heartbeatName = obj.toString();

      String message = GmsRtViewBody.getResourceString("msg_Options_Heartbeat_mismatch")+ " : "+ heartbeatName;
      jui.invokeMessageDialog(message);     
      return 0;
    }
    else    
      return 1;
  }
  
  private int getConfiguredHeartbeatCommandIndex()
  {
    int i = -1;
    
    // A null command is normalised to empty so later string calls on it are safe.
    if (heartbeatCommand == null)
      heartbeatCommand = "";
    
    if (heartbeatCommand.length() == 0)
      i = 0;
    else
    {
      // Only the first whitespace-separated token identifies the command source; for "cmdkey arg1
      // arg2" the item whose key is exactly "cmdkey" is chosen. A command of only whitespace
      // yields no token and the result stays -1.
      StringTokenizer st = new StringTokenizer(heartbeatCommand);

      if (st.hasMoreTokens())
      {
        String commandKey = st.nextToken();
        int count = heartbeatCommandBox.getItemCount();

        for (int j = 1; j < count; j++)
        {
          Object item = heartbeatCommandBox.getItemAt(j);

          if (item instanceof ComboItem)
            if (((ComboItem)item).hasCommandKey(commandKey))
              return(j);
        }
      }
    }
    return(i);
  }
    

  /**
   * Checks which Save option to use.
   * Returns the flag value to use in saveOptionsFile.
   * Applet flag values: 0 = dont save, 1 = save
   */
  private int checkSave()
  {  
    // Applets never prompt: saving is allowed or not by the owner's setting. Otherwise the prompt
    // names the configured option file directory, or the current directory when none is set.
    if (GMS.isApplet())
    {
      return(owner.getSaveOptionsEnabled() ? 1 : 0);
    }
    else
    {
      StringBuilder buf = new StringBuilder();
      buf.append(GmsRtViewBody.getResourceString("confirm_SaveOptionFileLine1"));
      if (owner.getAppMgr().optionFileDir != null && owner.getAppMgr().optionFileDir.length() > 0)
      {
        buf.append(GmsRtViewBody.getResourceString("confirm_SaveOptionFileLine2SpecDir"));
        buf.append("\t");
        buf.append(owner.getAppMgr().optionFileDir);
        buf.append("\n\n");
      }
      else
      {
        buf.append(GmsRtViewBody.getResourceString("confirm_SaveOptionFileLine2CurDir"));
      }
      buf.append(GmsRtViewBody.getResourceString("confirm_SaveOptionFileLine3"));
      String message = buf.toString();
      
      return(jui.invokeConfirmDialog(message));
    }
  }

  /**
   * Checks to see if it's ok to close the dialog box.
   */
  public boolean okToClose()
  {
    // A hidden window can always be closed because its contents are reloaded when it is next
    // shown.
    if (!dialogWindow.isVisible())
      return true;

    boolean dataChanged = isDataChanged();
    if (!dataChanged)
    {
      for (GmsRtViewOptionTabInt customTab: customTabs)
      {
        if (customTab.isDataChanged())
        {
          dataChanged = true;
          break;
        }
      }
    }

    if (!dataChanged)
      return true;
    
    String message = GmsRtViewBody.getResourceString("confirm_CloseWithChanges");
    // A confirm result of 2 is treated as agreement, the same value confirmRemove checks.
    if (jui.invokeConfirmDialog(message) == 2)
    {
      closeConfirmed = true;//no need to check for data change again
      return true;
    }
    else
      return false;
  }

  /**
   * Actions performed when items are selected in the substitutions and
   * date format list.
   */
  @Override
  public void valueChanged(ListSelectionEvent event)
  {
    // Events fired while a selection is still adjusting are ignored, so each handler runs once per
    // final selection.
    if (event.getValueIsAdjusting())
      return;

    if (event.getSource() == substitutionList)
      updateSubFields();
    else if (event.getSource() == dateFormatList)
      updateDateFormatFields();
    else if (event.getSource() == categoryList)
      displayTabCategory((String)categoryList.getSelectedValue());
    else if (globalsTable.isSourceOf(event))
      checkGlobalsTableSelection();
    else if (styleSheetTable.isSourceOf(event))
      checkStyleTableSelection();
  }

  /**
   * This method processes the entries in the dialog panel and updates the
   * appropriate objects with the new data.
   */
  protected void updateOptions()
  {
    // General options
    if (owner.getDataEnabled() != dataEnabled)
      owner.setDataEnabled(dataEnabled);
    owner.setDialogFlag(dialogFlagBox.isSelected());
    owner.setAntiAliasEnabled(antiAliasBox.isSelected());
    owner.setSingleClickFlag(singleClickBox.isSelected());

    // Each number field is parsed on its own; invalid text is reported, the field is reset to the
    // owner's current value and the owner keeps that value.
    try
    {
      owner.setUpdatePeriod(Integer.valueOf(updatePeriodField.getText()));
    }
    catch (NumberFormatException nfe)
    {
      System.out.println("ERROR: invalid update period.");
      updatePeriodField.setText(String.valueOf(owner.getUpdatePeriod()));
    }
    
    // Rate stays 0 when redraw is unchecked or the text is invalid. A rate of 0 or less turns
    // redraw off in the controls, so entering "abc" leaves the field showing 0, the box unchecked
    // and the owner's rate set to 0.
    int rate = 0;
    if (redrawBox.isSelected())
    {
      try
      {
        rate = Integer.valueOf(redrawRateField.getText());
      }
      catch (NumberFormatException nfe)
      {
        System.out.println("ERROR: invalid redraw rate.");
        redrawRateField.setText(String.valueOf(rate));
      } 
    }
    if (rate <= 0)
    {
      redrawBox.setSelected(false);
      redrawRatePanel.setVisible(false);            
    }
    owner.setMaxDataRedrawRate(rate); 

    int index = confirmFlagBox.getSelectedIndex();
    // Index 0 maps to flag 0, index 1 to 1 and index 2 to -1; updateGeneralDialogData applies the
    // inverse mapping.
    switch (index)
    {
      case 1:  owner.setConfirmFlag(1);  break;
      case 2:  owner.setConfirmFlag(-1); break;
      case 0:
      default: owner.setConfirmFlag(0); break;
    }

    try
    {
      owner.setDisplayCacheMax(Integer.valueOf(cacheMaxField.getText()));
    }
    catch (NumberFormatException nfe)
    {
      System.out.println("ERROR: invalid max displays in cache.");
      cacheMaxField.setText(String.valueOf(owner.getDisplayCacheMax()));
    }

    index = resizeModeBox.getSelectedIndex();
    // The resize combo runs in the reverse order of the stored values: index 1 is mode 3, index 2
    // is mode 2, index 3 is mode 1 and index 0 is mode 0. updateGeneralDialogData maps back the
    // same way.
    switch (index)
    {
      case 1: owner.setResizeMode(3); break;
      case 2: owner.setResizeMode(2); break;
      case 3: owner.setResizeMode(1); break;
      case 0:
      default: owner.setResizeMode(0); break;
    }

    owner.setCustomWindowTitle(customTitleField.getText());

    // Update the substitutions.
    updateSubstitutions();

    // Update the date format options.
    updateDateFormatsOptions();

    // Update the Security Options.
    updateSecurityOptions();

    // Update the data server options
    updateDataServerOptions();

    // Update the Heartbeat Options
    updateHeartbeatOptions();

    // Update the Globals options.
    updateGlobalsOptions();

    // Update the style sheet options.
    updateStyleOptions();
    
    // Update the custom colors options. 
    updateColorOptions();

    // Update the options for custom tabs.
    for (GmsRtViewOptionTabInt customTab: customTabs)
      customTab.updateOptions();
  }

  /**
   * This method updates the substitutions options.
   */
  private void updateSubstitutions()
  {
    // Entries are "name:value" strings. For example, saved a:1 and b:2 with current a:5 and c:3
    // gives: a is re-added with 5 because a current entry starts with "a:", b is removed because
    // none does, and c is added in the second loop.
    if (subEntries.equals(savedSubEntries))
      return;

    String subString = null,
           value     = null;
    int    index;
    boolean found;

    // Remove deleted substitutions.
    for (int i = 0; i < savedSubEntries.size(); i++)
    {
      String sub = savedSubEntries.elementAt(i);
      if (sub == null || subEntries.contains(sub))
        continue;

      if ((index = sub.indexOf(":")) != -1)
      {
        found = false;
        // The substitution wasn't changed.
        for (int j = 0; j < subEntries.size(); j++)
        {
          String modSub = subEntries.elementAt(j);
          // A current entry sharing the saved entry's "name:" prefix counts as the same
          // substitution with a changed value rather than a removal.
          if (modSub != null && modSub.startsWith(sub.substring(0, index + 1)))
          {
            value = modSub.substring(index + 1);
            owner.getAppMgr().addSubstitution(modSub.substring(0, index), value);
            found = true;
          }
        }

        // Only entries containing a colon are considered; an entry with no current match is
        // removed by its name.
        if (!found)
          owner.getAppMgr().removeSubstitution(sub.substring(0, index));
      }
    }

    // Add new substitutions and verify that modified substitutions are the same.
    for (int i = 0; i < subEntries.size(); i++)
    {
      String sub = subEntries.elementAt(i);
      if (sub == null || savedSubEntries.contains(sub))
        continue;

      if ((index = sub.indexOf(":")) != -1)
      {
        found = false;
        for (int j = 0; j < savedSubEntries.size(); j++)
        {
          String modSub = savedSubEntries.elementAt(j);
          if (modSub != null && modSub.startsWith(sub.substring(0, index + 1)))
            found = true;
        }

        // Names that also appear among the saved entries were handled as changed values in the
        // first loop and are skipped here.
        if (found)
          continue;

        value = sub.substring(index + 1);
        owner.getAppMgr().addSubstitution(sub.substring(0, index), value);
      }
    }

    // The saved list becomes a copy, so later edits to subEntries do not change it.
    savedSubEntries = (Vector<String>)subEntries.clone();
  }

  /**
   * This method updates the date formats options.
   */
  private void updateDateFormatsOptions()
  {
    if (dateFormats.equals(savedDateFormats))
      return;

    // The shared custom pattern list is replaced wholesale with the trimmed, non-blank formats,
    // and only when the list was edited.
    GmsTabularData.customPatterns.clear();
    for (int i = 0; i < dateFormats.size(); i++)
    {
      String dateFormat = dateFormats.elementAt(i);
      if (dateFormat == null)
        continue;

      dateFormat = dateFormat.trim();
      if (dateFormat.length() > 0)
        GmsTabularData.customPatterns.add(dateFormat);
    }

    savedDateFormats = (Vector<String>)dateFormats.clone();
  }

  private void updateSecurityOptions()
  {
    if (securityAllowed)
      owner.setSecurity(loginEnabledBox.isSelected(), loginFileField.getText(), roleFileField.getText());
  }

  private void updateDataServerOptions()
  {
    int idx = dataServerModeBox.getSelectedIndex();

    // Mode 0 only marks the server disabled; the previous name and source are kept so re-enabling
    // can restore them.
    if (idx == 0)
    {
      dataServerEnabled = false;
      return;
    }
    else
    {
      dataServerEnabled = true;
      viewerOnly = viewerOnlyBox.isSelected();
      owner.setXmlRedirect(redirectBox.getSelectedIndex());
    }

    switch (idx)
    {
      case 1: // socket
      {
        dataServerName = socketPanel.getConnectionString();
        dataServerSource = socketPanel.makeXmlSource();
        break;
      }
      case 2: // file
      {
        dataServerName = filePathField.getText();
        dataServerSource = null;
        // File mode has no source object and never redirects, so any redirect choice is overridden
        // with 0.
        owner.setXmlRedirect(0);
        break;
      }
      default:
      {
        break;
      }
    }
  }

  private void updateHeartbeatOptions()
  {
    if (owner == null) return;

    GmsRtViewAppManager appMgr = (GmsRtViewAppManager)owner.getAppMgr();
    if (appMgr == null) return;

    try
    {
      // If the period does not parse, nothing is passed on, so the enable flag and the command are
      // not updated either.
      int n = Integer.valueOf(heartbeatPeriodField.getText());
      appMgr.updateHeartbeatOptions(heartbeatEnableBox.isSelected(), n, heartbeatCommand);
    }
    catch (NumberFormatException nfe)
    {
      System.out.println("ERROR: invalid hearbeat period.");
    }
  }

  /**
   * Updates data in the dialog window with data from core gems.
   */
  public void updateDialogData()
  {
    // Does nothing while the window is hidden, so callers show the window before loading it.
    if (!dialogWindow.isVisible())
      return;

    // Update the General options.
    updateGeneralDialogData();

    // Update the Security Options.
    updateSecurityDialogData();

    // Update the substitutions data.
    updateSubsDialogData();

    // Update the date formats data.
    updateDateFormatsDialogData();

    // Update the heartbeat dialog data
    updateHeartbeatData();

    // Update the data server data.
    updateDataServerDialogData();
    
    // Update the globals files data.
    updateGlobalsData();

    // Update the style sheet data.
    updateStyleData();

    // Update the custom colors data. 
    updateColorData();
    
    // Update the custom options for custom tabs.
    for (GmsRtViewOptionTabInt customTab: customTabs)
      customTab.updateDialogData();
  }

  /**
   * Stores the current data in the dialog as the committed data.
   */
  private void updateCurrentData()
  {
    // The update period, redraw rate and cache fields must hold integers here, since they are
    // parsed without a fallback; only the heartbeat period falls back to 0.
    currentData.dataEnabled = dataEnabled;
    currentData.updatePeriod = Integer.valueOf(updatePeriodField.getText());
    currentData.redrawRate = Integer.valueOf(redrawRateField.getText());
    currentData.redrawEnabled = redrawBox.isSelected();
    currentData.confirmFlagIndex = confirmFlagBox.getSelectedIndex();
    currentData.dialogFlag = dialogFlagBox.isSelected();
    currentData.antiAlias = antiAliasBox.isSelected();
    currentData.singleClick = singleClickBox.isSelected();
    currentData.cacheMax = Integer.valueOf(cacheMaxField.getText());
    currentData.resizeModeIndex = resizeModeBox.getSelectedIndex();
    currentData.customTitle = customTitleField.getText();

    // Security values are snapshotted only when the tab exists; isDataChanged reads them under the
    // same condition.
    if (securityAllowed)
    {
      currentData.loginEnabled = loginEnabledBox.isSelected();
      currentData.userFile = loginFileField.getText();
      currentData.roleFile = roleFileField.getText();
    }

    // Data server dialog data.
    currentData.dataServerModeIndex = dataServerModeBox.getSelectedIndex();
    currentData.viewerOnly = viewerOnlyBox.isSelected();
    currentData.filePath = filePathField.getText();
    currentData.redirectIndex = redirectBox.getSelectedIndex();
    SocketModePanel pnl = socketPanel;
    currentData.primaryConnection = pnl.primaryField.getText();
    currentData.backupConnection = pnl.backupField.getText();
    currentData.dataServerSource = dataServerSource;

    // Update the heartbeat data.
    currentData.heartbeatEnabled = heartbeatEnableBox.isSelected();
    try
    {
      currentData.heartbeatPeriod  = Integer.valueOf(heartbeatPeriodField.getText());
    }
    catch (NumberFormatException nfe)
    {
      currentData.heartbeatPeriod = 0;
    }
    currentData.heartbeatCommand = heartbeatCommand;

    // Update the substitutions data for Options saving.
    currentData.subsChanged = false;

    // Update the Globals data for Options saving.
    currentData.globalsChanged = false;

    // Update the style sheet data for Options saving.
    currentData.styleChanged = false;
    currentData.applyStyle = applyStyleBox.isSelected();

    // Update the custom colors data for Options saving.
    currentData.colorsChanged = false;

    // Update the date format data for Options saving.
    currentData.dateFormatsChanged = false;

    // Update the data server data for Options saving.
    currentData.dataServerChanged = false;

    // Update the data for custom tabs.
    for (GmsRtViewOptionTabInt customTab: customTabs)
      customTab.updateCurrentData();
  }

  /**
   * Updates the General Options tab dialog components.
   */
  private void updateGeneralDialogData()
  {
    updatePeriodField.setText(String.valueOf(owner.getUpdatePeriod()));
    dataEnabled = owner.getDataEnabled();
    enableDataBox.setSelected(dataEnabled);
    redrawBox.setEnabled(dataEnabled);
    redrawLabel.setEnabled(dataEnabled);
    int rate = owner.getMaxDataRedrawRate();
    // Redraw shows as on only when data is enabled and the stored rate is positive; the rate field
    // is filled either way.
    boolean redrawOn = dataEnabled && (rate > 0);
    redrawBox.setSelected(redrawOn);
    redrawRatePanel.setVisible(redrawOn);
    redrawRateField.setText(String.valueOf(rate));
    dialogFlagBox.setSelected(owner.getDialogFlag());
    antiAliasBox.setSelected(owner.getAntiAliasEnabled());
    singleClickBox.setSelected(owner.getSingleClickFlag());
    
    switch(owner.getConfirmFlag())
    {
      case 1:  confirmFlagBox.setSelectedIndex(1);  break;
      case -1: confirmFlagBox.setSelectedIndex(2); break;
      case 0:
      default: confirmFlagBox.setSelectedIndex(0);
    }

    cacheMaxField.setText(String.valueOf(owner.getDisplayCacheMax()));

    // Inverse of the mapping in updateOptions; any other stored value leaves the combo selection
    // as it was.
    switch (owner.getResizeModeValue())
    {
      case 0: resizeModeBox.setSelectedIndex(0); break;
      case 1: resizeModeBox.setSelectedIndex(3); break;
      case 2: resizeModeBox.setSelectedIndex(2); break;
      case 3: resizeModeBox.setSelectedIndex(1); break;
    }

    customTitleField.setText(owner.getCustomWindowTitle());
  }

  private void updateSecurityDialogData()
  {
    // The owner returns enable flag, user file and role file as strings, with the text "null"
    // meaning no file; they are read even without security rights because saveOptionString writes
    // them.
    String[] options = owner.getSecurity();
    loginEnabled = (options[0].equals("true")) ? true : false;
    userFileName = options[1].equals("null") ? null : options[1];
    roleFileName = options[2].equals("null") ? null: options[2];

    if (securityAllowed)
    {
      loginEnabledBox.setSelected(loginEnabled);
      loginFileField.setText(userFileName);
      roleFileField.setText(roleFileName);
    }
  }

  private void updateSubsDialogData()
  {
    // Update the substitutions.
    subEntries.removeAllElements();
    savedSubEntries.removeAllElements();
    Vector<String> strings = sortList(owner.getAppMgr().getSubStrings());
    if (strings != null)
    {
      for (String subString: strings)
      {
        if (subString == null)
          continue;
        String subValue = owner.getAppMgr().getSubValue(subString);
        // Names with no value are left out of the list.
        if (subValue == null)
          continue;
        subEntries.addElement(subString + ":" + subValue);
        savedSubEntries.addElement(subString + ":" + subValue);
      }
    }
    substitutionList.setListData(subEntries);
    subStringField.setText("");
    subValueField.setText("");
  }

  private void updateDateFormatsDialogData()
  {
    dateFormats.removeAllElements();
    savedDateFormats.removeAllElements();
    for (String dateFormat: GmsTabularData.customPatterns)
    {
      if (dateFormat == null)
        continue;
      dateFormat = dateFormat.trim();
      if (dateFormat.length() <= 0)
        continue;
      // Both lists receive the same trimmed, non-blank patterns, so updateDateFormatsOptions sees
      // no change until the user edits.
      dateFormats.addElement(dateFormat);
      savedDateFormats.addElement(dateFormat);
    }
    dateFormatList.setListData(dateFormats);
    // Clears the combo so a preset is not shown as if it were chosen.
    dateFormatBox.setSelectedItem(null);
  }

  private void updateHeartbeatData()
  {
    if (owner == null) return;

    GmsRtViewAppManager appMgr = (GmsRtViewAppManager)owner.getAppMgr();
    if (appMgr == null) return;

    heartbeatEnableBox.setSelected(appMgr.isHeartbeatEnabled());
    heartbeatPeriodField.setText(String.valueOf(appMgr.getHeartbeatPeriod()));
    // A null command from the app manager is normalised to empty, which selects None.
    heartbeatCommand = appMgr.getHeartbeatCommand();
    if (heartbeatCommand == null)
      heartbeatCommand = "";
    selectHeartbeatCommandDataSource();
  }

  private void updateDataServerDialogData()
  {
    String remote = "remote:";
    // Disabled selects mode 0; a name not starting with "remote:" is treated as a file path (mode
    // 2); otherwise socket mode (mode 1).
    int idx = 0;
    if (!dataServerEnabled)
      idx = 0;
    else if (!dataServerName.startsWith(remote))
      idx = 2;
    else
      idx = 1;
    
    // The file field falls back to "rtvdata.xml" unless the current name is itself a file path.
    filePathField.setText("rtvdata.xml");

    if (dataServerName != null && !dataServerName.startsWith(remote))
      filePathField.setText(dataServerName);

    if (idx == 1)
    {
      // Socket mode needs a source object; if none was built yet the data source's default data
      // server source is shown.
      if (dataServerSource == null)
        dataServerSource = ((GmsRtViewAppManager)owner.getAppMgr()).xmlDs.getDefaultDataServerSource();
      socketPanel.setup(null, dataServerSource);
    }

    dataServerModeBox.setSelectedIndex(idx);
    // Setting the index only fires an item event when the index changes, so the card and
    // viewer-only state are refreshed explicitly.
    showDataServerMode();
  }

  /**
   * Returns true if data in the the option dialog differ from the originally
   * loaded data.
   */
  private boolean isDataChanged()
  {
    // Compares each control against currentData and stops at the first difference; number fields
    // that do not parse become -1, which counts as changed unless -1 was stored.
    int i;

    try
    {
      i = Integer.valueOf(updatePeriodField.getText());
    }
    catch (NumberFormatException nfe)
    {
      i = -1;
    }
    if (currentData.updatePeriod != i)
      return true;

    if (currentData.dataEnabled != dataEnabled)
      return true;

    try
    {
      i = Integer.valueOf(redrawRateField.getText());
    }
    catch (NumberFormatException nfe)
    {
      i = -1;
    }
    if (currentData.redrawRate != i)
      return true;
    if (currentData.redrawEnabled != redrawBox.isSelected())
      return true;

    if (currentData.confirmFlagIndex != confirmFlagBox.getSelectedIndex())
      return true;

    if (currentData.dialogFlag != dialogFlagBox.isSelected())
      return true;

    if (currentData.antiAlias != antiAliasBox.isSelected())
      return true;

    if (currentData.singleClick != singleClickBox.isSelected())
      return true;

    try
    {
      i = Integer.valueOf(cacheMaxField.getText());
    }
    catch (NumberFormatException nfe)
    {
      i = -1;
    }
    if (currentData.cacheMax != i)
      return true;

    if (currentData.resizeModeIndex != resizeModeBox.getSelectedIndex())
      return true;

    // custom title
    if (!currentData.customTitle.equals(customTitleField.getText()))
      return true;

    // Security options.
    if (securityAllowed)
    {
      if (currentData.loginEnabled != loginEnabledBox.isSelected())
        return true;
      if (!currentData.userFile.equals(loginFileField.getText()))
        return true;
      if (!currentData.roleFile.equals(roleFileField.getText()))
        return true;
    }

    // Heartbeat options.

    if (currentData.heartbeatEnabled != heartbeatEnableBox.isSelected())
      return true;

    int n = currentData.heartbeatPeriod;

    // If the text does not parse, n keeps the stored period and the stored period is overwritten
    // with -1, so the comparison below reports a change unless -1 was already stored.
    try
    {
      n = Integer.valueOf(heartbeatPeriodField.getText());
    }
    catch (NumberFormatException nfe)
    {
      currentData.heartbeatPeriod = -1;
    }

    if (n != currentData.heartbeatPeriod)
      return true;

    if (!currentData.heartbeatCommand.equals(heartbeatCommand))
      return true;

    // Data server options.
    if (currentData.dataServerModeIndex != dataServerModeBox.getSelectedIndex())
      return true;
    if (currentData.viewerOnly != viewerOnlyBox.isSelected())
      return true;
    if (!currentData.filePath.equals(filePathField.getText()))
      return true;
    // The source object is compared only when one exists, such as in socket mode.
    if (dataServerSource != null && !dataServerSource.equals(currentData.dataServerSource))
      return true;
    if (currentData.redirectIndex != redirectBox.getSelectedIndex())
      return true;
    SocketModePanel pnl = socketPanel;
    if (!currentData.primaryConnection.equals(pnl.primaryField.getText()))
      return true;
    if (!currentData.backupConnection.equals(pnl.backupField.getText()))
      return true;

    // Substitutions options.
    if (currentData.subsChanged)
      return true;

    // Globals options.
    if (currentData.globalsChanged)
      return true;

    // Style sheet options.
    if (currentData.styleChanged)
      return true;

    if (currentData.applyStyle != applyStyleBox.isSelected())
      return true;

    // Date format options.
    if (currentData.dateFormatsChanged)
      return true;

    // Custom color options.
    if (currentData.colorsChanged)
      return true;

    // Data server options.
    if (currentData.dataServerChanged)
      return true;

    return false;
  }

  /**
   * Adds a substitution to the list.
   */
  private void addSubstitution()
  {
    String subString = subStringField.getText();
    String subValue = subValueField.getText();
    
    String checkMap;
    // An empty name is ignored; the value may be empty, giving an entry such as "name:".
    if (subString == null || subString.equals(""))
      return;
    
    checkMap = subString;

    if (checkMap == null)
      checkMap = "";

    int i = 0;
    boolean found = false;
    // An entry with the same "name:" prefix is replaced in place, so with "host:a" listed, adding
    // host=b yields "host:b" and keeps the position.
    for (i = 0; i < subEntries.size(); i++)
    {
      String tmp = subEntries.elementAt(i);
      if (tmp == null || !tmp.startsWith(checkMap + ":"))
        continue;

      subEntries.setElementAt(subString + ":" + subValue, i);
      found = true;
      break;
    }

    if (!found)
    {
      subEntries.addElement(subString + ":" + subValue);
      // New entries are appended and the whole list is re-sorted, so the list stays in name order.
      subEntries = sortList(subEntries.elements());
    }

    substitutionList.setListData(subEntries);
    subStringField.setText("");
    subValueField.setText("");
    currentData.subsChanged = true;
  }

  /**
   * Removes a substitution from the list.
   */
  private void removeSubstitution()
  {
    String subString = (String)substitutionList.getSelectedValue();
    if (subString == null)
      return;

    subEntries.removeElement(subString);
    substitutionList.setListData(subEntries);
    currentData.subsChanged = true;
  }

  /**
    * Updates the substitution fields with the values in the selected
    * string.
    */
  private void updateSubFields()
  {
    int index;

    String subString = (String)substitutionList.getSelectedValue();
    if (subString == null)
    {
      subStringField.setText(null);
      subValueField.setText(null);
    }
    else
    {
      // Splits at the first colon, so "a:b:c" shows name "a" and value "b:c"; every entry is built
      // with a colon, so the index is never -1 here.
      index = subString.indexOf(":");
      subStringField.setText(subString.substring(0, index));
      // Make sure colon isn't the last character
      if (index < subString.length() - 1)
        subValueField.setText(subString.substring(index + 1));
      else
        subValueField.setText("");
    }
  }
  
  private void addDateFormat()
  {
    String dateFormat = (String)dateFormatBox.getSelectedItem();
    if (dateFormat == null)
      return;
    dateFormat = dateFormat.trim();
    if (dateFormat.length() <= 0)
      return;

    // Duplicates are not added, but the list is refreshed and the change flag set either way.
    if (!(dateFormats.contains(dateFormat)))
      dateFormats.addElement(dateFormat);
    dateFormatList.setListData(dateFormats);
    dateFormatBox.setSelectedItem(null);
    currentData.dateFormatsChanged = true;
  }

  private void removeDateFormat()
  {
    String dateFormat = (String)dateFormatList.getSelectedValue();
    if (dateFormat == null)
      return;

    dateFormats.removeElement(dateFormat);
    dateFormatList.setListData(dateFormats);
    currentData.dateFormatsChanged = true;
  }

  /**
   * Updates dateFormat fields with selected string.
   */
  private void updateDateFormatFields()
  {
    String dateFormat = (String)dateFormatList.getSelectedValue();
    // A cleared list selection yields null and empties the combo.
    dateFormatBox.setSelectedItem(dateFormat);
  }

  private void addGlobalFile()
  {
    String name =
      ((GmsJRtViewUI)jui).invokeFileDialog(0,
                                           getDialogParent(),
                                           null);
    if (name == null)
      return;

    // The chosen file is stored relative, as converted by getRelPath, and starts with an empty
    // substitution string.
    name = GmsRtViewBody.getRelPath(name, null);
    globalsTable.addEntry(name, "", true);
    currentData.globalsChanged = true;
  }

  private void removeGlobalFile()
  {
    globalsTable.removeSelectedEntry();
    currentData.globalsChanged = true;
  }


  private void refreshGlobalFile()
  {
    GmsStringPair entryToRefresh = globalsTable.getSelectedEntry();
    if (entryToRefresh == null)
      return;

    // Refreshes the file as currently applied; edits in the table are not applied here and no
    // change flag is set.
    GlobalFile glob = new GlobalFile(entryToRefresh.string1, entryToRefresh.string2);
    owner.getAppMgr().globMgr.refreshRtvFile(glob);
  }

  private void updateGlobalsData()
  {
    globalsTable.cancelEditing();
    globalsTable.clear();

    ArrayList<GlobalFile> globals = owner.getAppMgr().globMgr.getFiles();
    // A null substitution string is shown as an empty cell.
    for (GlobalFile glob : globals)
      globalsTable.addEntry(glob.fileName, (glob.stringSubs == null) ? "" : glob.stringSubs);
  }

  /**
   * This method updates the globals options.
   */
  private void updateGlobalsOptions()
  {
    globalsTable.cancelEditing();

    ArrayList<GlobalFile> globals = new ArrayList<GlobalFile>();
    GmsStringPair[] mappings = globalsTable.getAllEntries();

    if (mappings != null)
    {
      for (GmsStringPair entry: mappings)
        globals.add(new GlobalFile(entry.string1, entry.string2));
    }

    // The owner is notified and the change flag set only when the global manager reports that the
    // list differs.
    if (owner.getAppMgr().globMgr.setRtvFiles(globals) == true)
    {
      owner.globalFilesChanged();
      currentData.globalsChanged = true;
    }
  }

  private void saveGlobalsOptions(PrintWriter pw)
  {
    ArrayList<GlobalFile> globals = owner.getAppMgr().globMgr.getFiles();

    for (GlobalFile glob : globals)
    {
      String fileName = glob.fileName;
      // Names containing a space are quoted; "my file.rtv" with subs "$a:1" is written as "global
      // 'my file.rtv' $a:1".
      if (fileName.indexOf(' ') > -1)
        fileName = "'" + fileName + "'";

      String line = "global " + fileName;
      if (glob.stringSubs != null && glob.stringSubs.length() > 0)
        line = line + " " + glob.stringSubs;

      owner.saveOption(pw , line);
    }
  }

  private void checkGlobalsTableSelection()
  {
    GmsStringPair entry = globalsTable.getSelectedEntry();

    removeGlobalButton.setEnabled(entry != null);

    // Refresh is enabled only for a selected row that is not being edited and that matches a file
    // the global manager already holds.
    if (entry == null || globalsTable.isEditing())
    {
      refreshGlobalButton.setEnabled(false);
    }
    else
    {
      if (entry != null)
      {
        GlobalFile g = new GlobalFile(entry.string1, entry.string2);
        boolean exists = owner.getAppMgr().globMgr.getFiles().contains(g);
        refreshGlobalButton.setEnabled(exists);
      }
    }
  }

  private void addStyleFile()
  {
    // The filter is made once and reused; it accepts directories, so the user can navigate, and
    // files ending in ".rts".
    if (styleFileFilter == null)
      styleFileFilter = new FileFilter(){
          @Override
          public boolean accept(File pathname)
          {
            if (pathname.isDirectory())
              return true;
            else if (pathname.getName().endsWith(".rts"))
              return true;
            else
              return false;
          }

          @Override
          public String getDescription()
          { return("Style Sheet Files (*.rts)"); }
        };

    String name = ((GmsJRtViewUI)jui).invokeFileDialog(0,
                                                       getDialogParent(),
                                                       null,
                                                       styleFileFilter);
    if (name == null) return;

    name = GmsRtViewBody.getRelPath(name, null);
    styleSheetTable.addEntry(name, "", true);
    currentData.styleChanged = true;
  }

  private void addBuiltInStyle()
  {
    Object selectedValue = javax.swing.JOptionPane.showInputDialog(parentFrame,
        GmsRtViewBody.getResourceString("d_Options_StyleSheet_Label_SelectStyle"),
        GmsRtViewBody.getResourceString("d_Options_StyleSheet_Label_BuiltInStyles"),
        JOptionPane.PLAIN_MESSAGE, null, owner.getAppMgr().builtInStyleSheets, owner.getAppMgr().builtInStyleSheets);//last is initial selection

    if (selectedValue != null)
    {
      // The built-in style name is added as is, without path conversion.
      styleSheetTable.addEntry((String)selectedValue, "", true);
      currentData.styleChanged = true;
    }
  }

  private void removeStyleFile()
  {
    styleSheetTable.removeSelectedEntry();
    currentData.styleChanged = true;
  }

  private void moveStyleFile(boolean up)
  {
    styleSheetTable.moveSelectedEntry(up);
    currentData.styleChanged = true;
  }

  private void updateStyleData()
  {
    styleSheetTable.cancelEditing();
    styleSheetTable.clear();

    String styles[] = owner.getAppMgr().getStyleSheetName();

    if (styles != null && styles.length > 0)
    {
      for (int i = 0; i < styles.length; i++)
      {
        // Null and empty names from the app manager are not shown.
        if (styles[i] != null && styles[i].length() > 0)
          styleSheetTable.addEntry(styles[i], "");
      }
    }

    applyStyleBox.setSelected(owner.getAppMgr().applyStylesToEditWindow);
  }

  private void updateStyleOptions()
  {
    styleSheetTable.cancelEditing();

    GmsStringPair mappings[] = styleSheetTable.getAllEntries();
    // With no table entries the app manager receives null rather than an empty array; only the
    // first column of each row is used.
    String[] fileArray = null;

    if (mappings != null)
    {
      fileArray = new String[mappings.length];
      for (int i = 0; i < mappings.length; i++)
        fileArray[i] = mappings[i].string1;
    }

    owner.getAppMgr().setStyleSheetName(fileArray);
    owner.getAppMgr().applyStylesToEditWindow = applyStyleBox.isSelected();
  }

  private void saveStyleOptions(PrintWriter pw)
  {
    if (owner.getAppMgr().getStyleSheetName() != null &&
        owner.getAppMgr().getStyleSheetName().length > 0)
    {
      owner.saveOption(pw , "stylesheet " + owner.getAppMgr().getStyleSheetNamesString());
    }

    // Applying styles to the edit window is the default, so only the false case is written.
    if (owner.getAppMgr().applyStylesToEditWindow == false)
    {
      owner.saveOption(pw , "applyStylesToEditWindow false");
    }
  }

  private void checkStyleTableSelection()
  {
    GmsStringPair entry = styleSheetTable.getSelectedEntry();

    boolean enableRemove = entry != null;

    removeStyleButton.setEnabled(enableRemove);

    // With three rows and row 0 selected, Move Up is disabled and Move Down enabled; with a single
    // row both stay disabled.
    int row =  styleSheetTable.getSelectedRow();
    int last = styleSheetTable.getRowCount() - 1;

    moveUpStyleButton.setEnabled(entry != null && last > 0 && row > 0);
    moveDownStyleButton.setEnabled(entry != null && last > 0 && row < last);
  }

  private void addColor()
  {
    Color initialColor = Color.white;
    // A cancelled chooser returns null and nothing is added.
    Color c = JColorChooser.showDialog(parentFrame, GmsRtViewBody.getResourceString("d_Options_CustomColors_Title_SelectColor"), initialColor);

    if (c == null) return;

    // The new key is one above the highest key in the table; with keys up to 12 the new color gets
    // 13.
    lastColorIndex = colorTable.getHighestIndex();
    lastColorIndex++;
    colorTable.addEntry(lastColorIndex, c);
    currentData.colorsChanged = true;
  }
  
  /**
   * Lets callers within the package mark the custom colors as edited so the change counts for
   * closing and applying.
   */
  void colorChanged()
  {
    currentData.colorsChanged = true;
  }

  private void removeColor()
  {
    // Pending cell edits are stopped before the user is asked, so the selected row reads its final
    // value.
    colorTable.cancelEditing();

    if (!confirmRemove()) 
      return;

    removeColorButton.setEnabled(false);
    Object[] entry = colorTable.getSelectedEntry();

    Integer n = (Integer)entry[0];

    // The key is recorded so that applying removes it from GmsModel, not only from the table.
    removedColorKeys.addElement(n);

    colorTable.removeSelectedEntry();

    currentData.colorsChanged = true;
  }

  private boolean confirmRemove()
  {
    String message = GmsRtViewBody.getResourceString("d_Options_CustomColors_Label_ConfirmDelete");
    return(((GmsJRtViewUI)jui).invokeConfirmDialog(message) == 2);
  }

  private void updateColorData()
  {
    colorTable.cancelEditing();
    colorTable.clear();

    Hashtable<Integer, Color> customColors = GmsModel.getCustomColors();

    if (customColors == null) return;

    Enumeration<Integer> keys = customColors.keys();

    Integer[] sortedKeys = new Integer[customColors.size()];

    int index = 0;

    while (keys.hasMoreElements())
      sortedKeys[index++] = keys.nextElement();

    // Keys are sorted so the table lists colors in ascending key order regardless of hash order.
    Arrays.sort(sortedKeys);

    for (int i = 0; i < sortedKeys.length; i++)
      colorTable.addEntry(sortedKeys[i], customColors.get(sortedKeys[i]));
  }

  private void updateColorOptions()
  {
    colorTable.cancelEditing();

    // Skips all work when nothing changed; the flag is cleared only by updateCurrentData, so after
    // an Apply each later Apply writes the colors again.
    if (!currentData.colorsChanged) return;

    // Deleted keys are removed first, then every remaining table entry is re-added, so edited
    // colors overwrite their old values.
    for (int i = 0; i < removedColorKeys.size(); i++)
      GmsModel.removeCustomColor(removedColorKeys.elementAt(i));

    removedColorKeys.removeAllElements();

    Vector[] pairs = colorTable.getAllEntries();
    Vector keys = pairs[0];
    Vector values = pairs[1];
    int key;
    Color value;

    for (int i = 0; i < keys.size(); i++)
    {
      key = ((Integer)keys.elementAt(i)).intValue();
      value = (Color)values.elementAt(i);

      GmsModel.addCustomColor(key, value.getRed(), value.getGreen(), value.getBlue());
    }

    // update custom color choosers in edit dialogs after colors saved
    owner.getAppMgr().invokeMessage("update_editdialogs", null);
  }

  private void saveColorOptions(int saveMode)
  {
    Hashtable<Integer, Color> customColors = GmsModel.getCustomColors();

    if (customColors == null) return;

    // Colors go to their own file rather than the main option file, opened with the same write
    // mode.
    PrintWriter pw = owner.getPrintWriter(((GmsRtViewAppManager)owner.getAppMgr()).colorsFileName, saveMode);
    
    if (pw == null)
    {
      String message = GmsRtViewBody.getResourceString("msg_FileNotWritable") 
                       + " <" + ((GmsRtViewAppManager)owner.getAppMgr()).colorsFileName + ">";
      System.out.println(message);
      jui.invokeMessageDialog(message);
      return;
    }

    Enumeration<Integer> enumeration = customColors.keys();

    while (enumeration.hasMoreElements())
    {
      int key = enumeration.nextElement();
      Color value = customColors.get(key);
      // One line per color in hash table order; key 13 set to white is written as "custom_color 13
      // 255 255 255".
      String option = "custom_color " + key + " " + value.getRed() + " " + value.getGreen() + " " + value.getBlue();
      owner.saveOption(pw, option);
    }

    owner.closePrintWriter(pw);
    pw = null;
  }

  private void checkColorTableSelection()
  {
    Object[] entry = colorTable.getSelectedEntry();

    removeColorButton.setEnabled(entry != null);
  }

  /**
   * Saves the values of the Option dialog fields to the option file, saves
   * the custom colors, and saves the data source options either into the
   * main option file or into their own option files.
   *
   * @param writeMode the write mode passed to the owner's print writer
   */
  protected void saveOptionsFile(int writeMode)
  {
    String name;
    PrintWriter pw;

    // An applet saves only when both editing and saving are allowed, and always uses write mode 1.
    if (GMS.isApplet())
    {
      if (!owner.getEditFlag())
        return;
      if (!owner.getSaveOptionsEnabled())
        return;
      writeMode = 1;
    }

    GmsRtViewAppManager appMgr = (GmsRtViewAppManager)owner.getAppMgr();
    name = appMgr.optionsFileName;
    boolean makeAppletOptionString = owner.getEncodeAppletSaveString();
    pw = owner.getPrintWriter(name, writeMode);

    if (pw == null)
    {
      String message = GmsRtViewBody.getResourceString("msg_FileNotWritable") 
                       + " <" + name + ">";
      System.out.println(message);
      jui.invokeMessageDialog(message);
      return;
    }

    // The app manager's viewer-only flag is temporarily set to the dialog's value while the
    // options are written and restored afterwards, so the saved file reflects the dialog without
    // changing the running flag.
    boolean oldValue = appMgr.dataServerViewerOnlyFlag;
    appMgr.dataServerViewerOnlyFlag = viewerOnly;

    saveOptionString(pw, makeAppletOptionString);

    // Save custom color options
    saveColorOptions(writeMode);

    // Save data source options into main option file if no separate option file used
    Enumeration<GmsRtViewDs> e = appMgr.getDataSources();
    while (e.hasMoreElements())
    {
      GmsRtViewDs ds = e.nextElement();
      // Sources without their own option file write into the main file before it is closed.
      if (ds.getOptionFileName() == null)
      {
        ds.saveOptionString(pw, makeAppletOptionString);
      }

    }
    appMgr.dataServerViewerOnlyFlag = oldValue;
    owner.closePrintWriter(pw);
    pw = null;

    // Save data sources with separate option files
    e = appMgr.getDataSources();

    while (e.hasMoreElements())
    {
      GmsRtViewDs ds = e.nextElement();
      if (ds.getOptionFileName() == null)
        continue;

      name = ds.getOptionFileName();

      // A source with nothing to save has its separate file deleted if it exists; if the file is
      // missing it is skipped, and if deleting fails or throws the file is rewritten below
      // instead.
      if (!ds.hasOptionsToSave())
      {
        File optionFile = owner.getFileToDelete(name, writeMode);
        
        if (optionFile == null || !optionFile.exists())
          continue;

        try 
        {
          boolean deleted = optionFile.delete();
          if (deleted)
            continue;           
        }
        catch (Exception ex) { }
      }
     
      pw = owner.getPrintWriter(name, writeMode);
      // An unwritable file is reported and the loop goes on to the other sources.
      if (pw == null)
      {
        String message = GmsRtViewBody.getResourceString("msg_FileNotWritable") 
                       + " <" + name + ">";
        System.out.println(message);
        jui.invokeMessageDialog(message);
      }
      else
      {
        ds.saveOptionString(pw, makeAppletOptionString);
        owner.closePrintWriter(pw);
        pw = null;
      }
    }
  }

  /**
   * Saves the values of the Option dialog fields to the printwriter specified.
   */
  protected void saveOptionString(PrintWriter pw, boolean encode)
  {
    GmsRtViewAppManager appMgr = (GmsRtViewAppManager)owner.getAppMgr();

    String s;

    // Save general options.
    owner.saveOption(pw , "update_period " + owner.getUpdatePeriod());
    owner.saveOption(pw , "redraw_rate " + owner.getMaxDataRedrawRate());
    owner.saveOption(pw , "enable_data " + owner.getDataEnabled());
    owner.saveOption(pw , "enable_antialias " + owner.getAntiAliasEnabled());

    // Several options are written only when they differ from their defaults, such as a nonzero
    // confirm flag or drill-down windows turned off.
    if (owner.getConfirmFlag() != 0)
      owner.saveOption(pw , "confirm_flag " + owner.getConfirmFlag());

    if (!appMgr.redrawAlwaysFlag)
      owner.saveOption(pw , "optimizeredraw " + !appMgr.redrawAlwaysFlag);
    
    if (appMgr.defaultTimeZone != null)
      owner.saveOption(pw , "timezone " + appMgr.defaultTimeZone);

    if (!owner.getDialogFlag())
      owner.saveOption(pw , "nodialog " + !owner.getDialogFlag());

    owner.saveOption(pw , "max_displays_in_cache " + owner.getDisplayCacheMax());

    if (dataServerEnabled)
    {
      // A socket source is written by the data source's own method; otherwise a plain line, with
      // the viewer-only keyword when that flag is set.
      if (dataServerSource != null)
        appMgr.xmlDs.saveXmlSourceOption(dataServerSource, pw, encode);
      else if (viewerOnly) 
        owner.saveOption(pw , "dataserver_vieweronly " + dataServerName);
      else    
        owner.saveOption(pw , "dataserver " + dataServerName);
      
      if (owner.getXmlRedirect() > 0)
        owner.saveOption(pw, "xmlredirect " + owner.getXmlRedirect());      
    }
      
      // Save variable substitution and date format options.
      Enumeration<String> keys = appMgr.getSubStringsWithoutLoginSubs();
      if (keys != null)
      {
        String subValue;
        while (keys.hasMoreElements())
        {
          s = (String)keys.nextElement();
          if (s == null)
            continue;
          subValue = owner.getAppMgr().getSubValue(s);
          // An empty value is written as two single quotes, for example "sub name:''".
          if (subValue == null || subValue.equals(""))
          {
            owner.saveOption(pw , "sub " + s + ":''");
            continue;
          }
          if (subValue.indexOf("'") > -1)
            subValue = GmsRtViewDs.escapeSingleQuotes(subValue);

          // Values with spaces or colons are wrapped in single quotes unless they already start
          // with one, so "a b" is written as "sub x:'a b'".
          if (subValue.indexOf(" ") > -1 && !subValue.startsWith("'"))
            subValue = "'" + subValue + "'";

          if (subValue.indexOf(":") > -1 && !subValue.startsWith("'"))
            subValue = "'" + subValue + "'";

          owner.saveOption(pw , "sub " + s + ":" + subValue);
        }
      }

      for(String dateFormat: GmsTabularData.customPatterns)
      {
        if (dateFormat == null)
          continue;

        dateFormat = dateFormat.trim();
        if (dateFormat.length() <= 0)
          continue;

        if (dateFormat.indexOf("'") > -1)
          dateFormat = GmsRtViewDs.escapeSingleQuotes(dateFormat);

        // Patterns with spaces are quoted, so "MMM dd, yyyy h:mm a" is written as "dateformat 'MMM
        // dd, yyyy h:mm a'".
        if (dateFormat.indexOf(" ") > -1)
          dateFormat = "'" + dateFormat + "'";
        owner.saveOption(pw , "dateformat " + dateFormat);
      }

      if (!owner.getSingleClickFlag())
        owner.saveOption(pw , "singleclick false");

      if (appMgr.historyTableName != null && !appMgr.historyTableName.equals("HISTORY"))
      {
        if (appMgr.historyTableName.indexOf(" ") > 0)
          owner.saveOption(pw , "historytablename '" + appMgr.historyTableName + "'");
        else
          owner.saveOption(pw , "historytablename " + appMgr.historyTableName); 
      }

      if (appMgr.customDsName != null && !appMgr.customDsName.equals(""))
        owner.saveOption(pw , "customds " + appMgr.customDsName);

      if (!appMgr.useCacheDsFlag)
        owner.saveOption(pw , "disable_cacheds");
      
      if (appMgr.userConfigFileName != null)
        owner.saveOption(pw , "panelconfig " + appMgr.userConfigFileName);

      // Save security options.
      if (securityAllowed)
      {
        loginEnabled = loginEnabledBox.isSelected();
        userFileName = loginFileField.getText();
        roleFileName = roleFileField.getText();
      }
      // The security keys and values are passed through edocne before writing, and default file
      // names are not written.
      if (!loginEnabled)
        owner.saveOption(pw , edocne("loginDisabled") + " " + edocne("true"));
      if (!(userFileName == null || userFileName.equals("") || userFileName.equals("users.xml")))
        owner.saveOption(pw, false, edocne("users") + " " + edocne(userFileName));
      if (!(roleFileName == null || roleFileName.equals("") || roleFileName.equals("roles.xml")))
        owner.saveOption(pw, false, edocne("roles") + " " + edocne(roleFileName));

      // Save Heartbeat options.
      owner.saveOption(pw , "heartbeat_enable " + appMgr.isHeartbeatEnabled());
      owner.saveOption(pw , "heartbeat_period " + appMgr.getHeartbeatPeriod());
      owner.saveOption(pw , "heartbeat_command " + appMgr.getHeartbeatCommand());

      if (appMgr.getResizeModeValue() != 0)
        owner.saveOption(pw , "resizeMode " + appMgr.getResizeModeString());
      if (appMgr.customWindowTitle != null && appMgr.customWindowTitle.length() > 0)
        owner.saveOption(pw , "customWindowTitle " + "'" + appMgr.customWindowTitle + "'");
      if (appMgr.fxReplace)
      {
        if (appMgr.fxReplaceFlag == true)
          owner.saveOption(pw , "fxreplace true");
      }
      // Save globals options.
      saveGlobalsOptions(pw);

      // Save stylesheet options.
      saveStyleOptions(pw);
  }

  private String stripDataServerPrefix(String conn)
  {
    if (conn == null)
      return "";
    else if (conn.startsWith("remote://"))
      return conn.substring("remote://".length());
    else if (conn.startsWith("remote:"))
      return conn.substring("remote:".length());
    else
      return "";
  }

  /**
   * Returns what the app manager's tpy9rcne gives for the string; used only for the security lines
   * written on save.
   */
  private String edocne(String s) { return owner.getAppMgr().tpy9rcne(s);   }

  private void showPropsDialog()
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    String dsName = (String)categoryList.getSelectedValue();
    GmsRtViewDs ds = null;
    String propertyPrefix = "sl.rtview.";
    String dsKey = "";

    // If the selected category belongs to a custom tab's data source, that source's options and
    // property prefix are shown; otherwise the general options with the prefix "sl.rtview.".
    if (dsName != null)
      ds = dsByCategory.get(dsName);

    if (ds == null)
      saveOptionString(pw, false);
    else
    {
      ds.saveOptionString(pw, false);
      propertyPrefix = ds.getPropertyPrefix();
      dsKey = ds.getDsKey();
    }

    String title = dsName + " " + GmsRtViewBody.getResourceString("d_Options_Properties_Title");

    String buttonName = GmsRtViewBody.getResourceString("d_Options_Properties_Button_OK");

    String optionsText = sw.toString();
    String props = convertOptionsToProps(optionsText, propertyPrefix, dsKey);
    // An empty conversion is replaced by a message saying there are no properties.
    if (props == null || props.trim().length() == 0)
      props = GmsRtViewBody.getResourceString("d_Options_Properties_Label_NoProps");
    ((GmsRtViewUIInt)owner.getUI()).invokeInformationDialog(props,
                                                            title,
                                                            buttonName,
                                                            null);
    pw.close();
  }

  private String convertOptionsToProps(String options,
                                       String propertyPrefix,
                                       String dsKey)
  {
    if (options == null || options.length() == 0)
      return options;

    StringBuilder result = new StringBuilder();
    // Each non-empty line becomes one property line starting with the prefix; StringTokenizer
    // skips empty lines.
    StringTokenizer st = new StringTokenizer(options, "\r\n");

    while (st.hasMoreElements())
    {
      String currentOption = st.nextToken();
      result.append(propertyPrefix);

      int index = currentOption.indexOf("option ");

      // A line containing "option " after its first character keeps only the text after it,
      // appended as is.
      if (index > 0)
      {
        result.append(currentOption.substring(index + "option ".length()));
      }
      else if (currentOption.startsWith(dsKey + "conn"))
      {
        index = currentOption.indexOf("conn ");
        result.append("conn=");
        result.append(currentOption.substring(index + "conn ".length()));
      }
      else
      {
        // Otherwise the first space becomes "=", so "update_period 2000" gives
        // "sl.rtview.update_period=2000".
        index = currentOption.indexOf(" ");
        result.append(currentOption.substring(0, index));
        result.append("=");
        result.append(currentOption.substring(index + 1));
      }

      result.append("\n");
    }

    return result.toString();
  }

  /**
   * Convenience method for making a non-editable JComboBox.
   *
   * @param p the JPanel to add to.
   * @return the JComboBox that was created.
   */
  protected JComboBox addJComboBox(JPanel p)
  {
    // No item listener is added here, so these combos do not reach itemStateChanged.
    JComboBox combo = new JComboBox();
    combo.setEditable(false);
    p.add(combo);

    return combo;
  }

  /**
   * Convenience method for making a JComboBox.
   *
   * @param p the JPanel to add to.
   * @param constraints the layout constraints.
   * @param editable whether the combo box is editable.
   * @return the JComboBox that was created.
   */
  private JComboBox addJComboBox(JPanel p, Object constraints, boolean editable)
  {
    JComboBox combo = makeJComboBox();

    combo.setEditable(editable);
    p.add(combo, constraints);

    return combo;
  }

  /**
   * Utility method for making JComboBox
   */
  private JComboBox makeJComboBox()
  {
    final JComboBox c = new JComboBox();
    // The dialog listens to every combo made here, which is how itemStateChanged sees the date
    // format combo.
    c.addItemListener(this);
    c.setRenderer(new BasicComboBoxRenderer()
    {
      @Override
	  public Dimension getPreferredSize()
      {
         Dimension size = super.getPreferredSize();
         // The renderer reports a fixed width of 12, so long items such as the date presets do not
         // widen the combo's preferred size and the layout decides its width.
         size.width = 12;
         return size;
      }
    });
    return c;
  }

  /**
   * Form for one data server connection: optional name, primary and backup servers, and activation
   * at startup or on demand with an idle timeout. With isTable a name field is added; with
   * firstPanel a redirect combo is added and stored in the outer redirectBox. updatingFields is
   * set while setup fills the fields so listeners can ignore those changes.
   */
  private class SocketModePanel extends JPanel implements ItemListener, DocumentListener
  {
    JLabel nameLabel, explainLabel, primaryLabel, backupLabel;
    JLabel activateLabel, deactivateLabel, secondsLabel;
    JTextField nameField, primaryField, backupField, idleMinutesField;
    JComboBox activateBox;
    boolean updatingFields;
    String originalName = "";
    boolean isDefaultSource;

    SocketModePanel(boolean isTable, boolean firstPanel)
    {
      super(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(5,5,0,5);
      gbc.anchor = GridBagConstraints.NORTHEAST;
      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.fill = GridBagConstraints.VERTICAL;

      GridBagConstraints gbc2 = new GridBagConstraints();
      gbc2.insets = new Insets(5,5,0,5);
      gbc2.anchor = GridBagConstraints.NORTHWEST;
      gbc2.gridwidth = 22;
      gbc2.gridx = 1;
      gbc2.gridy = 0;

      if (isTable)
      {
        isDefaultSource = false;
        nameLabel = new JLabel(GmsRtViewBody.getResourceString("d_Options_Data_Server_Name"));
        add(nameLabel, gbc);
        nameField = new JTextField(12);
        add(nameField, gbc2);
        gbc.gridy++;
        gbc2.gridy++;
      }
      else
      {
        isDefaultSource = true;
      }

      // The HTML prefix lets the explanation wrap and be centered.
      String note = "<html><center>" + GmsRtViewBody.getResourceString("d_Options_Data_Server_ExplainConnection");
      explainLabel = new JLabel(note, JLabel.CENTER);
      explainLabel.setFont(new JTextField().getFont());
      GridBagConstraints gbc3 = (GridBagConstraints)gbc2.clone();
      gbc3.anchor = GridBagConstraints.CENTER;
      add(explainLabel, gbc3);
      gbc.gridy++;
      gbc2.gridy++;

      primaryLabel = new JLabel(GmsRtViewBody.getResourceString("d_Options_Data_Server_PrimaryServer"));
      add(primaryLabel, gbc);
      primaryField = new JTextField(30);
      add(primaryField, gbc2);
      gbc.gridy++;
      gbc2.gridy++;
      primaryField.getDocument().addDocumentListener(this);

      backupLabel = new JLabel(GmsRtViewBody.getResourceString("d_Options_Data_Server_BackupServer"));
      add(backupLabel, gbc);
      backupField = new JTextField(30);
      add(backupField, gbc2);
      gbc.gridy++;
      gbc2.gridy++;
      // Backup starts disabled and is enabled once the primary field has text.
      backupLabel.setEnabled(false);
      backupField.setEnabled(false);

      activateLabel = new JLabel(GmsRtViewBody.getResourceString("d_Options_Data_Server_Activate"));
      JPanel activatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      add(activateLabel, gbc);
      add(activatePanel, gbc2);
      gbc.gridy++;
      gbc2.gridy++;
      activateBox = new JComboBox();
      activatePanel.add(activateBox);
      activateBox.setEditable(false);
      activateBox.addItem(GmsRtViewBody.getResourceString("d_Options_Data_Server_AtStartup"));
      activateBox.addItem(GmsRtViewBody.getResourceString("d_Options_Data_Server_AsNeeded"));
      activateBox.addItemListener(this);
      deactivateLabel = new JLabel(GmsRtViewBody.getResourceString("d_Options_Data_Server_DeactivateAfter") + " ");
      idleMinutesField = new JTextField(3);
       activatePanel.add(new JLabel("          "));
      activatePanel.add(deactivateLabel);
      activatePanel.add(idleMinutesField);
      secondsLabel = new JLabel(" " + GmsRtViewBody.getResourceString("d_Options_Data_Server_Seconds"));
      activatePanel.add(secondsLabel);
      // Idle timeout controls are shown only when the as-needed activation item is selected.
      setIdleControlsVis(false);

      add(new JLabel(" "), gbc);
      gbc.gridy++;
      gbc2.gridy++;

      // Only the default-source panel gets the redirect combo; the named server panel stops here.
      if (!firstPanel)
        return;
      JPanel redirectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      redirectPanel.add(new JLabel(GmsRtViewBody.getResourceString("d_Options_Data_Server_Redirect_Label")));
      redirectBox = new JComboBox();
      redirectBox.setEditable(false);
      redirectBox.addItem(GmsRtViewBody.getResourceString("d_Options_Data_Server_Redirect_ComboNone"));
      redirectBox.addItem(GmsRtViewBody.getResourceString("d_Options_Data_Server_Redirect_ComboNonHTTP"));
      redirectBox.addItem(GmsRtViewBody.getResourceString("d_Options_Data_Server_Redirect_ComboAll"));
      redirectPanel.add(redirectBox);

      GridBagConstraints gbc4 = (GridBagConstraints)gbc.clone();
      gbc4.anchor = GridBagConstraints.WEST;
      gbc4.gridwidth = GridBagConstraints.REMAINDER;
      add(redirectPanel, gbc4);
      gbc.gridy++;
      gbc2.gridy++;
    }

    void setup(String name, GmsRtViewXmlSource source)
    {
      // The flag is cleared in finally so listeners work again even if filling fails.
      updatingFields = true;
      try
      {
        if (nameField != null)
          nameField.setText(name);
        // Kept so the named server dialog can tell a rename from an edit of the same entry.
        originalName = name;
        primaryField.setText("");
        backupField.setText("");
        activateBox.setSelectedIndex(0);
        String connString = "";
        if (source != null)
        {
          activateBox.setSelectedIndex(source.idleTimeoutFlag ? 1 : 0);
          setIdleControlsVis(source.idleTimeoutFlag);
          idleMinutesField.setText(String.valueOf(source.idleTimeoutSeconds));
          connString = stripDataServerPrefix(source.getPath());
        }
        String[] servers = connString.split(",");
        for (int i=0; i<Math.min(2, servers.length); i++)
        {
          String server = servers[i];
          if (!isURL(server) && server.contains(":") == false)
            server += ":" + GmsRtViewXmlDs.defaultDataServerPort;
          JTextField field = (i==0) ? primaryField : backupField;
          field.setText(server);
        }
      }
      finally
      {
        updatingFields = false;
      }
    }

    boolean isURL(String s)
    {
      return s != null && (s.startsWith("http:") || s.startsWith("https:"));
    }

    String getConnectionString()
    {
      // Backup is added after a comma only when it is non-empty.
      String primary = checkConnStr(primaryField.getText().trim(), true);
      String backup = checkConnStr(backupField.getText().trim(), false);
      return (backup == null) ? primary : primary + "," + backup;
    }

    private GmsRtViewXmlSource makeXmlSource()
    {
      // The default panel always uses "__default"; an empty name or the "<New>" placeholder yields
      // null, and callers then make no change.
      String name = isDefaultSource ? "__default" : nameField.getText().trim();
      if (name.length() == 0 || name.equals("<New>"))
        return null;
      GmsRtViewXmlSource source = new GmsRtViewXmlSource(name, 1, getConnectionString(), true, true);
      source.noSaveFlag = false;
      source.dataServerSourceFlag = true;
      source.idleTimeoutFlag = activateBox.getSelectedIndex() > 0;
      if (source.idleTimeoutFlag)
      {
        try
        {
          // A timeout that does not parse leaves the source's own default.
          source.idleTimeoutSeconds = Integer.valueOf(idleMinutesField.getText().trim());
        }
        catch (Exception ex) {}
      }
      return source;
    }

    private String checkConnStr(String s, boolean isPrimary)
    {
      if (isPrimary == false && s.length() == 0)
        return null;
      String remote = "remote://";
      if (isURL(s))
      {
        // do not modify a port. Just add remote:// if missing.
        if (isPrimary && !s.startsWith(remote))
          s = remote + s;
        return s;
      }
      String defPort = String.valueOf(GmsRtViewXmlDs.defaultDataServerPort);
      if (isPrimary && s.equals("//"))
        return remote + ":" + defPort;
      int x = s.lastIndexOf(':');
      if (x > -1)
      {
        int port = -1;
        try
        {
          port = Integer.valueOf(s.substring(x+1));
        }
        catch (NumberFormatException e)
        {
        }
        if (port <= 1000)// ports up to 1000 are replaced by the default port
          s = s.substring(0, x+1) + defPort;
      }
      else
      {
        s = s + ":" + defPort;
      }
      if (isPrimary && !(s.startsWith(remote) || s.startsWith("remote:")))
        s = remote + s;
      return s;
    }

    @Override
    public void setEnabled(boolean b)
    {
      // Enabling the panel also enables or disables each of its controls.
      super.setEnabled(b);
      enableControls(b);
    }

    void enableControls(boolean b)
    {
      if (nameField != null)
      {
        nameField.setEnabled(b);
        nameLabel.setEnabled(b);
      }
      explainLabel.setEnabled(b);
      primaryLabel.setEnabled(b);
      primaryField.setEnabled(b);
      enableBackup();
      activateLabel.setEnabled(b);
      activateBox.setEnabled(b);
      deactivateLabel.setEnabled(b);
      idleMinutesField.setEnabled(b);
      secondsLabel.setEnabled(b);
    }

    private void enableBackup()
    {
      // Backup is usable only when the primary field is enabled and has text; only text insertion
      // re-runs this check.
      boolean b = primaryField.isEnabled() && primaryField.getText().length() > 0;
      backupLabel.setEnabled(b);
      backupField.setEnabled(b);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {}

    @Override
    public void insertUpdate(DocumentEvent e)
    {
      enableBackup();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {}

    @Override
    public void itemStateChanged(ItemEvent event)
    {
      if (event.getSource() == activateBox)
         setIdleControlsVis(activateBox.getSelectedIndex() > 0);
    }

    private void setIdleControlsVis(boolean b)
    {
      deactivateLabel.setVisible(b);
      secondsLabel.setVisible(b);
      idleMinutesField.setVisible(b);
    }
  }

  /**
   * Modal editor for named data server connections. It edits clones kept in sourcesByName and
   * writes them to the data source only on OK through saveChanges, so Cancel leaves the existing
   * sources unchanged. "<New>" is a placeholder row for an entry not yet named.
   */
  class NamedServerConnectionDialog extends JDialog implements ActionListener,
                                                               FocusListener,
                                                               ItemListener,
                                                               DocumentListener,
                                                               ListSelectionListener
  {
    JList serverList;
    ServerListModel serverModel;
    JButton removeButton, okButton, cancelButton;
    JCheckBox viewerOnlyBox;
    GmsRtViewXmlDs xmlDs;
    SocketModePanel socketPanel;
    HashMap<String, GmsRtViewXmlSource> sourcesByName;
    boolean updating;

    NamedServerConnectionDialog()
    {
      super(parentFrame, GmsRtViewBody.getResourceString("d_Options_Data_Server_Named_Servers"), true);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      sourcesByName = new HashMap<String, GmsRtViewXmlSource>();
      xmlDs = ((GmsRtViewAppManager)owner.getAppMgr()).xmlDs;
      JPanel mainPanel = new JPanel(new BorderLayout());

      JPanel titlePanel = new JPanel(new BorderLayout());
      titlePanel.add(new JLabel(GmsRtViewBody.getResourceString("d_Options_Data_Server_Named_Servers")), BorderLayout.WEST);
      JPanel viewerOnlyPanel = new JPanel();
      viewerOnlyPanel.add(new JLabel(GmsRtViewBody.getResourceString("d_Options_Data_Server_Button_ViewerOnly")));
      viewerOnlyBox = new JCheckBox("");
      viewerOnlyBox.setSelected(viewerOnly);
      viewerOnlyBox.addActionListener(this);
      viewerOnlyBox.setActionCommand("toggleViewerOnly");
      viewerOnlyPanel.add(viewerOnlyBox);
      titlePanel.add(viewerOnlyPanel, BorderLayout.EAST);
      mainPanel.add(titlePanel, BorderLayout.NORTH);

      serverModel = new ServerListModel();
      serverList = new JList(serverModel);
      serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      serverList.addListSelectionListener(this);
      serverList.setVisibleRowCount(6);
      serverList.setCellRenderer(new ServerListRenderer());
      JScrollPane serverScrollPane = new JScrollPane(serverList);

      // Clones are edited so the live sources stay untouched until OK.
      for (GmsRtViewXmlSource source : getNamedServerConnections())
      {
        sourcesByName.put(source.getName(), (GmsRtViewXmlSource)source.clone());
      }

      populateServerNameList();

      JPanel serverPanel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridheight = 2;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weighty = 1;
      gbc.weightx = 1;
      serverPanel.add(serverScrollPane, gbc);

      JButton newButton = jui.addJButton(serverPanel, GmsRtViewBody.getResourceString("d_Options_Data_Server_New"), "new", this);
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets.top = 5;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.weighty = 0;
      gbc.weightx = 0;
      serverPanel.add(newButton, gbc);

      removeButton = jui.addJButton(serverPanel, GmsRtViewBody.getResourceString("d_Options_XML_Button_Remove"), "remove", this);
      serverPanel.add(removeButton, gbc);
      removeButton.setEnabled(false);
      
      mainPanel.add(serverPanel, BorderLayout.CENTER);

      JPanel southPanel = new JPanel(new BorderLayout());
      socketPanel = new SocketModePanel(true, false);
      socketPanel.setBorder(new TitledBorder(GmsRtViewBody.getResourceString("d_Options_Data_Server_Properties")));
      setTFListeners(socketPanel.nameField);
      setTFListeners(socketPanel.primaryField);
      setTFListeners(socketPanel.backupField);
      setTFListeners(socketPanel.idleMinutesField);
      socketPanel.activateBox.addItemListener(this);
      socketPanel.setEnabled(false);
      southPanel.add(socketPanel, BorderLayout.CENTER);

      JPanel okCancelPanel = new JPanel();
      ((FlowLayout)okCancelPanel.getLayout()).setHgap(20);
      okButton = jui.addJButton(okCancelPanel, GmsRtViewBody.getResourceString("d_Options_Button_OK"), "ok", this);
      okButton.setEnabled(false);
      cancelButton = jui.addJButton(okCancelPanel, GmsRtViewBody.getResourceString("d_Options_Button_Cancel"), "cancel", this);
      southPanel.add(okCancelPanel, BorderLayout.SOUTH);

      mainPanel.add(southPanel, BorderLayout.SOUTH);
      getContentPane().add(mainPanel);
      pack();
      setLocationRelativeTo(dataServerPanel);
      setVisible(true);
    }

    private ArrayList<GmsRtViewXmlSource> getNamedServerConnections()
    {
      ArrayList<GmsRtViewXmlSource> list = new ArrayList<GmsRtViewXmlSource>();
      for (Enumeration<GmsRtViewXmlSource> enumeration = xmlDs.getXmlSources(); enumeration != null && enumeration.hasMoreElements();)
      {
        GmsRtViewXmlSource source = enumeration.nextElement();
        // Excludes sources that are not data server sources, temporary ones and the default
        // source, which the main tab edits instead.
        if (!(source.dataServerSourceFlag) || source.tempFlag || source == xmlDs.getDefaultDataServerSource()) continue;
        list.add(source);
      }
      return list;
    }

    private void populateServerNameList()
    {
      if (sourcesByName == null) return;
      serverModel.clear();
      Vector<String> names = new Vector<String>(sourcesByName.keySet());
      Collections.sort(names);
      for (Iterator<String> iterator = names.iterator(); iterator.hasNext();)
      {
        String str = iterator.next();
        // The placeholder is dropped whenever the list is rebuilt; it is only present after New
        // until the entry is named.
        if (str.equals("<New>")) continue;
        serverModel.addElement(str);
      }
    }

    private void setTFListeners(JTextField field)
    {
      field.addFocusListener(this);
      field.addActionListener(this);
      // Enter in any field sends "spcmd", which commits the edit like losing focus does.
      field.setActionCommand("spcmd");
      field.getDocument().addDocumentListener(this);
    }

    @Override
    public void valueChanged(ListSelectionEvent event)
    {
      if (event.getValueIsAdjusting()) return;
      String server = (String)serverList.getSelectedValue();
      if (server == null)
      {
        removeButton.setEnabled(false);
        socketPanel.setup("", null);
        socketPanel.setEnabled(false);
        return;
      }
      socketPanel.setEnabled(true);
      GmsRtViewXmlSource source = sourcesByName.get(server);
      // The "<New>" row has no stored source, so the panel is enabled but keeps the fields set up
      // by the New action.
      if (source == null) return;
      removeButton.setEnabled(true);
      socketPanel.setup(server, source);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
      String action = event.getActionCommand();
      if (action.equals("ok"))
      {
        // The current edit is committed without touching the list before saving, since the dialog
        // is about to close.
        updateSelectedEntry(false);
        saveChanges();
        dispose();
      }
      else if (action.equals("cancel"))
      {
        dispose();
      }
      else if (action.equals("new"))
      {
        // Only one placeholder row is added however often New is pressed.
        if (serverModel.contains("<New>") == false)
          serverModel.add(serverModel.size(), "<New>");
        serverList.setSelectedValue("<New>", true);
        socketPanel.setup("<New>", null);
        socketPanel.nameField.requestFocus();
        socketPanel.nameField.selectAll();
        removeButton.setEnabled(true);
      }
      else if (action.equals("spcmd"))
      {
        updateSelectedEntry(true);
      }
      else if (action.equals("toggleViewerOnly"))
      {
        if (viewerOnlyBox.isSelected() != viewerOnly)
        {
          okButton.setEnabled(true);
          // The outer dialog's checkbox is updated to match at once, while the viewerOnly field
          // changes only when saveChanges runs.
          GmsJRtViewOptionDialog.this.viewerOnlyBox.setSelected(viewerOnlyBox.isSelected());//in RtView dialog
        }
      }
      else if (action.equals("remove"))
      {
        String selected = (String)serverList.getSelectedValue();
        if (selected == null) return;
        serverModel.removeElement(selected);
        sourcesByName.remove(selected);
        populateServerNameList();
        socketPanel.setup("", null);
        okButton.setEnabled(true);
      }
    }

    private void updateSelectedEntry(boolean addToModel)
    {
      // Guards against re-entry while an update is running, for example from focus events fired
      // while the replace prompt is open.
      if (updating) return;
      updating = true;
      update_selected_entry(addToModel);
      updating = false;
    }

    private void update_selected_entry(boolean addToModel)
    {
      String name = socketPanel.nameField.getText();
      if (name.length() == 0) return;
      boolean replace = false;
      GmsRtViewXmlSource edited = socketPanel.makeXmlSource();
      if (edited == null) return;//need valid name and connStr
      // A name not yet present is added as a new entry; renaming "a" to a free name "b" therefore
      // adds "b" and leaves "a" in place.
      if (!sourcesByName.containsKey(name))
      {
        sourcesByName.put(name, edited);
        populateServerNameList();
        serverList.setSelectedValue(name, true);
        okButton.setEnabled(true);
        return;
      }
      // Renaming onto an existing name asks first; declining leaves the existing entry unchanged.
      if (!name.equals(socketPanel.originalName))
      {
        String dialogText = name + " " +GmsRtViewBody.getResourceString("d_Options_Data_Server_ReplacePrompt");
        String dialogTitle = GmsRtViewBody.getResourceString("d_Confirm_Title");
        int n = JOptionPane.showConfirmDialog(this, dialogText, dialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null);
        replace = n == 0;
        if (!replace)
        {
          if (addToModel)
             serverList.clearSelection();
          return;
        }
      }
      GmsRtViewXmlSource c = sourcesByName.get(name);
      // An unchanged entry is not stored again, so the row is not repainted.
      if (c != null && c.equals(edited))
      {
        return;
      }
      sourcesByName.put(name, edited);
      if (replace)
      {
        socketPanel.originalName = name;
        if (addToModel)
          serverList.setSelectedValue(name, true);//reselect same row (name changed not new row)
      }
      if (addToModel)
        serverModel.rowChanged(serverModel.indexOf(name));
    }

    private void saveChanges()
    {
      viewerOnly = viewerOnlyBox.isSelected();
      for (GmsRtViewXmlSource source : getNamedServerConnections())
      {
        String name = source.getName();
        // Live sources missing from the edited map were removed by the user and are deleted with
        // their listeners.
        if (!sourcesByName.containsKey(name))
        {
          xmlDs.removeListeners(name, null, null);
          xmlDs.removeXmlSource(name);
          currentData.dataServerChanged = true;          
          continue;
        }
        GmsRtViewXmlSource edited = sourcesByName.get(name);
        String old = source.getPath();

        if (source.equals(edited)) continue;
        xmlDs.changeXmlSource(source, edited);
        source.noSaveFlag = false;
        currentData.dataServerChanged = true;
      }
      for (GmsRtViewXmlSource source : sourcesByName.values())
      {
        String name = source.getName().trim();
        if (name.length() == 0 || "<New>".equals(name)) continue;
        if (xmlDs.getXmlSource(name) == null)
        {
          String conn = source.getPath();
          // New sources get the "remote:" prefix if missing before they are added.
          if (!conn.startsWith("remote:"))
            source.setPath("remote:" + conn);
          xmlDs.addXmlSource(source);
          currentData.dataServerChanged = true;
        }
      }
    }

    @Override
    public void focusLost(FocusEvent event)
    {
      Component other = event.getOppositeComponent();
      // Moving focus to OK or Cancel does not commit here; OK commits explicitly and Cancel
      // discards.
      if (other == cancelButton || other == okButton) return;
      updateSelectedEntry(true);
    }

    @Override
    public void focusGained(FocusEvent event) {}

    @Override
    public void itemStateChanged(ItemEvent event)
    {
      // Changes made by setup are ignored so loading an entry does not enable OK.
      if (socketPanel.updatingFields) return;
      if (event.getStateChange() == ItemEvent.SELECTED)
      {
        updateSelectedEntry(true);
        okButton.setEnabled(true);
      }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {}

    @Override
    public void insertUpdate(DocumentEvent e)
    {
      if (socketPanel.updatingFields) return;
      okButton.setEnabled(true);
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
      if (socketPanel.updatingFields) return;
      okButton.setEnabled(true);
    }

    @SuppressWarnings("serial")
    private class ServerListModel extends DefaultListModel
    {
      void rowChanged(int row)
      {
        // Repaints one row after its source changed, since the row text includes the connection.
        super.fireContentsChanged(this, row, row);
      }
    }

    @SuppressWarnings("serial")
    private class ServerListRenderer extends DefaultListCellRenderer
    {
      @Override
      public Component getListCellRendererComponent(JList list, Object value,
          int index, boolean isSelected, boolean cellHasFocus)
      {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        String name = (String)value;
        String combined = name;
        // The placeholder is shown in italics; other rows show the name, a dash and the connection
        // without its remote prefix, such as "srv1    -    host:1234".
        if (name.equals("<New>"))
          combined = "<html><I>" + GmsXMLUtil.escapeXMLChars(name) + "</I><html>";
        else
        {
          GmsRtViewXmlSource source = sourcesByName.get(name);
          String conn = source.getPath();
          if (conn != null && conn.length() > 0)
            combined = combined + "    -    " + stripDataServerPrefix(conn);
        }
        setText(combined);
        return this;
      }
    }
  }
  
  /**
   * Values of the controls at the last load, OK or Save, plus flags set by the list and table tabs
   * when they are edited.
   */
  private class DialogData
  {
    
    private int updatePeriod;
    private boolean dataEnabled;
    private boolean redrawEnabled;
    private int redrawRate;
    private int confirmFlagIndex;
    private boolean dialogFlag;
    private boolean antiAlias;
    private boolean singleClick;
    private int cacheMax;
    private int resizeModeIndex;
    private String customTitle;
    private boolean loginEnabled;
    private String userFile;
    private String roleFile;
    private int dataServerModeIndex;
    private boolean viewerOnly;
    private String filePath;
    private GmsRtViewXmlSource dataServerSource;
    private int redirectIndex;
    private String primaryConnection;
    private String backupConnection;
    private boolean heartbeatEnabled;
    private int heartbeatPeriod;
    private String heartbeatCommand;
    private boolean subsChanged;
    private boolean globalsChanged;
    private boolean styleChanged;
    private boolean applyStyle;
    private boolean colorsChanged;
    private boolean dateFormatsChanged;
    private boolean dataServerChanged;    
  }

  /**
   * Insertion sort into ascending order by compareTo, dropping null elements; a null enumeration
   * returns null. Reading b, a, c gives [a, b, c], and an equal string is inserted before its
   * first equal.
   */
  protected Vector<String> sortList(Enumeration<String> enumeration)
  {
    if (enumeration == null)
      return null;

    Vector<String> list = new Vector<String>();
    int j          = 0;
    String subString = null;
    while (enumeration.hasMoreElements())
    {
      subString = enumeration.nextElement();
      if (subString == null)
        continue;

      if (list.isEmpty())
      {
        list.addElement(subString);
        continue;
      }

      int index = 0;
      for (j = 0; j < list.size(); j++)
      {
        if (subString.compareTo((String)list.elementAt(j)) > 0)
          index = j + 1;
        else
          break;
      }
      if (index >= list.size())
        list.addElement(subString);
      else
        list.insertElementAt(subString, index);
    }

    return list;
  }
}
