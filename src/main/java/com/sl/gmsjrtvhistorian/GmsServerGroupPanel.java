/*
 * Swing panel that edits a server group's settings, held on the shared GmsRtViewHistorianBody, and
 * shows a status table of the group's members. The constructor builds an include checkbox,
 * priority, optional port and timeout fields, one or two member fields, an initially invisible
 * restart label and a status table. Every label and field made through makeLabel or makeTextField
 * goes into groupComponents so enableGrouping can switch them all at once. Edits are committed on
 * Enter or focus loss; each check method writes through to historianBody, and a real change calls
 * markChanged. refresh rebuilds the status table from serverGroupManager, and suppressEvents makes
 * listeners ignore callbacks while enableGrouping rewrites the fields.
 */
package com.sl.gmsjrtvhistorian;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class GmsServerGroupPanel extends JPanel
    implements ActionListener, FocusListener, ItemListener {
  /**
   * Shared settings object; this panel reads and writes its groupPriority, groupPort,
   * groupTimeout, groupMembers and configDirty, and reads serverGroupManager for live status.
   */
  private GmsRtViewHistorianBody historianBody;
  private JCheckBox includeCheckBox;
  /**
   * Stays null unless isHistorian() was true at construction, so checkPort and enableGrouping test
   * it before use.
   */
  private JTextField portField;
  private JTextField priorityField;
  private JTextField timeoutField;
  private JTextField memberField;
  /**
   * Stays null when the data socket flag is set, leaving only one member field.
   */
  private JTextField secondMemberField;
  private JLabel restartLabel;         // turns red when a restart is needed
  private JPanel membersPanel;
  private JPanel statusPanel;
  private JTable statusTable;
  private ArrayList<JComponent> groupComponents; // components to enable/disable as a group
  /**
   * True only while enableGrouping runs; every listener callback returns at once while it is set.
   */
  private boolean suppressEvents;

// -----------------------------------------------------------------------------
  GmsServerGroupPanel(GmsRtViewHistorianBody historianBody) {
    this.historianBody = historianBody;
    groupComponents = new ArrayList<JComponent>();
    JPanel panel = new JPanel(new GridBagLayout());
    add(panel);
    GridBagConstraints gbc;
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(5, 2, 5, 5);
    // Same as gbc but with a 20-pixel right gap, so a text field is spaced from the label that
    // follows on the same row.
    GridBagConstraints gbcTC = (GridBagConstraints)gbc.clone();
    gbcTC.insets.right = 20;
    // Ends a row and takes the spare width; later steps change its insets and fill in place, so
    // each add uses whatever values were set before it.
    GridBagConstraints gbcEOL = new GridBagConstraints();
    gbcEOL.anchor = GridBagConstraints.WEST;
    gbcEOL.weightx = 1.0;  // add extra space to right
    gbcEOL.gridwidth = GridBagConstraints.REMAINDER;
    String str = getres("group_Description");
    JTextArea description = new JTextArea(str, 0, 60);
    description.setBackground(panel.getBackground());
    description.setLineWrap(true);
    description.setWrapStyleWord(true);
    description.setEditable(false);
    panel.add(description, gbcEOL);
    JPanel groupPanel = new JPanel(new GridBagLayout());
    addTitleBorder(groupPanel, getres("group_Options"));
    includeCheckBox = new JCheckBox(getres("group_Include"));
    // A negative priority means the server is not in a group, so the checkbox starts checked only
    // for priority 0 or more.
    includeCheckBox.setSelected(historianBody.groupPriority >= 0);
    includeCheckBox.addItemListener(this);
    groupPanel.add(includeCheckBox, gbcEOL);
    groupPanel.add(makeLabel(getres("group_Priority") + ':'), gbc);
    priorityField = makeTextField(5, "priority");
    priorityField.setText(String.valueOf(historianBody.groupPriority));
    groupPanel.add(priorityField, gbcTC);
    if (GmsRtViewHistorianBody.isHistorian()) {
      groupPanel.add(makeLabel(getres("group_Port") + ':'), gbc);
      portField = makeTextField(5, "port");
      portField.setText(String.valueOf(historianBody.groupPort));
      groupPanel.add(portField, gbcTC);
    }
    groupPanel.add(makeLabel(getres("group_Timeout") + ':'), gbc);
    timeoutField = makeTextField(4, "timeout");
    timeoutField.setText(String.valueOf(historianBody.groupTimeout));
    groupPanel.add(timeoutField, gbc);
    JLabel label = makeLabel(getres("group_Seconds"));
    label.setFont(label.getFont().deriveFont(Font.PLAIN));
    groupPanel.add(label, gbcEOL);

    // member connection panel (labels depend on the data socket flag)
    boolean dataServer = obj_history.dataSocketFlag;
    membersPanel = new JPanel(new GridBagLayout());
    addTitleBorder(membersPanel, getres(dataServer ? "group_Connections1" : "group_Connections"));
    str = getres(dataServer ? "group_MemberDescription1" : "group_MemberDescription");
    label = makeLabel("     " + str);
    label.setFont(label.getFont().deriveFont(Font.PLAIN));
    // The bottom gap is raised to 10 only for the description row and restored right after, so the
    // member rows keep the default gap.
    int oldInset = gbcEOL.insets.bottom;
    gbcEOL.insets.bottom = 10;  // extra gap between description and members
    membersPanel.add(label, gbcEOL);
    gbcEOL.insets.bottom = oldInset;
    membersPanel.add(makeLabel(getres("group_Member") + ':'), gbc);
    memberField = makeTextField(25, "member");
    membersPanel.add(memberField, gbcEOL);
    if (!dataServer) {
      membersPanel.add(makeLabel(getres("group_Member") + ':'), gbc);
      secondMemberField = makeTextField(25, "member");
      membersPanel.add(secondMemberField, gbcEOL);
    }
    // From here the restart label and the boxed panels stretch across the full width.
    gbcEOL.fill = GridBagConstraints.HORIZONTAL;
    restartLabel = new JLabel(GmsRtViewHistorianBody.getResourceString("label_DataNeedRestart"));
    // Foreground equals background, so the text keeps its space in the layout but is invisible
    // until markChanged paints it red.
    restartLabel.setForeground(restartLabel.getBackground());
    panel.add(restartLabel, gbcEOL);
    // The 10-pixel top gap applies to the options and members boxes; the restart label was added
    // before it with no gap.
    gbcEOL.insets.top = 10;
    panel.add(groupPanel, gbcEOL);
    panel.add(membersPanel, gbcEOL);

    // status panel
    statusPanel = new JPanel(new BorderLayout(0, 0));
    addTitleBorder(statusPanel, getres("group_Status"));
    statusTable = makeStatusTable();
    statusPanel.add(statusTable.getTableHeader(), BorderLayout.NORTH);
    statusPanel.add(statusTable, BorderLayout.CENTER);
    gbcEOL.fill = GridBagConstraints.BOTH;
    gbcEOL.insets.top = 20;
    panel.add(statusPanel, gbcEOL);

    // Runs last because it needs the fields, membersPanel and statusPanel built; when checked it
    // also fills the fields with defaults and the status rows.
    enableGrouping(includeCheckBox.isSelected());
  } // ctor GmsServerGroupPanel

// -----------------------------------------------------------------------------
  private static String getres(String key) {
    return GmsRtViewHistorianBody.getResourceString(key);
  } // getres

// -----------------------------------------------------------------------------
  void refresh() {
    updateStatusTable();
  } // refresh

// -----------------------------------------------------------------------------
  private void addTitleBorder(JPanel panel, String str) {
    panel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(), str, TitledBorder.LEFT, TitledBorder.TOP));
  } // addTitleBorder

// -----------------------------------------------------------------------------
  private JLabel makeLabel(String str) {
    // Registering every label means even descriptive labels grey out when grouping is off.
    JLabel label = new JLabel(str);
    groupComponents.add(label);
    return label;
  } // makeLabel

// -----------------------------------------------------------------------------
  private JTextField makeTextField(int columnCount, String actionCommand) {
    // The action command routes Enter to the matching check in actionPerformed; both member fields
    // share "member" so either one triggers the full member check.
    JTextField tfield = new JTextField(columnCount);
    tfield.setActionCommand(actionCommand);
    tfield.addActionListener(this);
    tfield.addFocusListener(this);
    groupComponents.add(tfield);
    return tfield;
  } // makeTextField

// -----------------------------------------------------------------------------
  private JTable makeStatusTable() {
    StatusTableModel tableModel = new StatusTableModel();
    JTable table = new JTable(tableModel);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    // Disabled so the user cannot select rows; updateStatusTable still sets the selection in code
    // to highlight the primary member.
    table.setEnabled(false);  // no selection
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setBackground(this.getBackground());
    Color bg = table.getTableHeader().getBackground();
    table.getTableHeader().setBackground(bg.darker());
    // Column 2 reports Integer, a Number, so this centered renderer draws it even though the cells
    // hold priority strings.
    table.setDefaultRenderer(Number.class, new PriorityRenderer());
    return table;
  } // makeStatusTable

// -----------------------------------------------------------------------------
  static class StatusTableModel extends DefaultTableModel {
    /**
     * Set by updateStatusTableRow when a member reports primary; updateStatusTable compares it
     * before and after a pass.
     */
    int pendingSelectRow;  // row of the primary member, or -1

    StatusTableModel() {
      pendingSelectRow = -1;
      addColumn(getres("group_Member"));
      addColumn(getres("group_MemberStatus"));
      addColumn(getres("group_Priority"));
      addColumn(getres("group_MemberStart"));
    } // ctor StatusTableModel

    public Class<?> getColumnClass(int col) {
      switch (col) {
        case 0: return String.class;
        case 1: return String.class;
        // Declared Integer only to pick the centered Number renderer; the stored values are
        // strings, empty when no priority is known.
        case 2: return Integer.class;
        case 3: return String.class;
      }
      return Object.class;
    } // getColumnClass

    // --------------------------------------------------------------------------
    public boolean isCellEditable(int row, int col) {
      return false;
    } // isCellEditable
  } // class StatusTableModel

  // center the priority column
  static class PriorityRenderer extends DefaultTableCellRenderer.UIResource {
    public PriorityRenderer() {
      super();
      setHorizontalAlignment(JLabel.CENTER);
    } // ctor PriorityRenderer
  } // class PriorityRenderer

// -----------------------------------------------------------------------------
  private void updateStatusTable() {
    // Returns early and leaves the table unchanged when there is no manager or grouping is off.
    if (historianBody.serverGroupManager == null || !includeCheckBox.isSelected()) {
      return;  // server group not active
    }
    statusPanel.setVisible(true);
    StatusTableModel tableModel = (StatusTableModel)statusTable.getModel();
    // Remembers the last primary row, then resets it so only this pass can set it. Example:
    // primary was row 1 and nobody is primary now gives -1 with prevSelection 1, so the selection
    // is cleared; if row 2 is now primary, row 2 is selected.
    int prevSelection = tableModel.pendingSelectRow;
    tableModel.pendingSelectRow = -1;
    // The local server is handled first, so on the first fill it takes row 0 and members follow in
    // list order.
    updateStatusTableRow(null, tableModel); // self
    for (String member : historianBody.groupMembers) {
      updateStatusTableRow(member, tableModel);
    }
    if (tableModel.pendingSelectRow >= 0) { // if there is now a primary
      statusTable.getSelectionModel().setSelectionInterval(tableModel.pendingSelectRow,
                                                           tableModel.pendingSelectRow);
    }
    else if (tableModel.pendingSelectRow < 0 && prevSelection >= 0) {
      // if no primary now, but there was one before, clear selection
      statusTable.getSelectionModel().clearSelection();
    }
  } // updateStatusTable

// -----------------------------------------------------------------------------
  private void updateStatusTableRow(String member, StatusTableModel tableModel) {
    // A null member means the local server. Status 0 leaves priority and start time blank; 1 to 3
    // fill both; any other code keeps "unknown". Rows are matched by name in column 0, so a known
    // member is updated in place and a new one is appended. Example: local, a, b give rows 0, 1,
    // 2, and b reporting primary sets pendingSelectRow to 2.
    if (historianBody.serverGroupManager == null) {
      return;
    }
    GmsServerGroupManager.MemberStatus status = historianBody.serverGroupManager.getStatus(member);
    // Without a status no row is added or updated for this member.
    if (status == null) {        // no status for this member
      return;
    }
    if (member == null) {        // null = self
      member = "local";
    }
    String statusStr = "unknown";
    String priority = "";
    String startTime = "";
    boolean getPriority = true;
    boolean isPrimary = false;
    switch (status.status) {
      case 0:
        getPriority = false;
        statusStr = getres("group_NoConnection");
        break;
      case 1:
        statusStr = getres("group_NoService");
        break;
      case 2:
        statusStr = getres("group_Standby");
        break;
      case 3:
        statusStr = getres("group_Primary");
        isPrimary = true;
        break;
    }
    if (getPriority) {
      priority = String.valueOf(status.priority);
      // startedTime is taken as milliseconds since the epoch, as Date expects.
      startTime = (new Date(status.startedTime)).toLocaleString();
    }
    Object[] values = new Object[] { member, statusStr, priority, startTime, };
    int rowIdx = -1;
    for (int idx = 0; idx < tableModel.getRowCount() && rowIdx == -1; idx++) {
      String tableMember = (String)tableModel.getValueAt(idx, 0);
      if (member.equals(tableMember)) {
        rowIdx = idx;
      }
    }
    if (rowIdx < 0) {
      rowIdx = tableModel.getRowCount();
      tableModel.addRow(values);
    }
    else {
      int colCols = 0;
      // All four columns are overwritten in the existing row.
      for (int idx = 0; idx < 4; idx++) {
        tableModel.setValueAt(values[idx], rowIdx, colCols++);
      }
    }
    if (isPrimary) {
      tableModel.pendingSelectRow = rowIdx;
    }
  } // updateStatusTableRow

// -----------------------------------------------------------------------------
  private void enableGrouping(boolean enable) {
    // On enable, a negative priority becomes 1 and a port of 0 or less becomes 3380, both written
    // back to historianBody, and the first two configured members fill the member fields. On
    // disable, priority is set to -1, the off marker the checkbox reads, and every registered text
    // field is blanked. It does not mark the config dirty itself; itemStateChanged does.
    suppressEvents = true;
    for (JComponent component : groupComponents) {
      component.setEnabled(enable);
    }
    membersPanel.setVisible(enable);
    // The status box appears only when grouping is on and a manager exists.
    statusPanel.setVisible(enable && historianBody.serverGroupManager != null);
    if (enable) {
      int value = historianBody.groupPriority;
      if (value < 0) {
        value = historianBody.groupPriority = 1;
      }
      priorityField.setText(String.valueOf(value));
      if (portField != null) {
        value = historianBody.groupPort;
        if (value <= 0) {
          value = historianBody.groupPort = 3380;
        }
        portField.setText(String.valueOf(value));
      }
      value = historianBody.groupTimeout;
      timeoutField.setText(String.valueOf(value));
      if (historianBody.groupMembers.size() > 0) {
        memberField.setText(historianBody.groupMembers.get(0));  // 1st member
      }
      if (historianBody.groupMembers.size() > 1 && secondMemberField != null) {
        secondMemberField.setText(historianBody.groupMembers.get(1));  // 2nd member
      }
      updateStatusTable();
    }
    else {
      historianBody.groupPriority = -1;
      for (JComponent component : groupComponents) {
        if (component instanceof JTextField) {
          ((JTextField)component).setText("");
        }
      }
    }
    suppressEvents = false;
  } // enableGrouping

// -----------------------------------------------------------------------------
  private void checkMembers() {
    // Builds the member list from the trimmed fields, skipping empty text and a second entry equal
    // to the first. The check works like a set comparison, by size and then containment, so
    // reordering is not a change. Example: stored [a, b] with fields b and a gives the same size
    // and all contained, so nothing is marked.
    ArrayList<String> members = new ArrayList<String>(2);
    String member = memberField.getText().trim();
    if (member.length() > 0) {
      members.add(member);
    }
    if (secondMemberField != null) {
      member = secondMemberField.getText().trim();
      if (member.length() > 0 && !members.contains(member)) {
        members.add(member);
      }
    }
    boolean changed = false;
    if (members.size() != historianBody.groupMembers.size()) {
      changed = true;
    }
    else {
      for (String mem : members) {
        if (!historianBody.groupMembers.contains(mem)) {
          changed = true;
          break;
        }
      }
    }
    if (changed) {
      // The list is replaced whole only when a change was found.
      historianBody.groupMembers = members;
      markChanged();
    }
  } // checkMembers

// -----------------------------------------------------------------------------
  private void checkPort() {
    if (portField == null) {
      return;
    }
    // Parsing is left to setServerGroupOption; a change is detected only by comparing groupPort
    // before and after, so input that leaves the number as it was marks nothing.
    int oldPort = historianBody.groupPort;
    historianBody.setServerGroupOption("group_port", portField.getText().trim());
    if (oldPort != historianBody.groupPort) {
      markChanged();
    }
  } // checkPort

// -----------------------------------------------------------------------------
  private void checkPriority() {
    int oldPrior = historianBody.groupPriority;
    historianBody.setServerGroupOption("group_priority", priorityField.getText().trim());
    if (oldPrior != historianBody.groupPriority) {
      markChanged();
      // Unchecking here fires itemStateChanged while suppressEvents is false, so grouping is
      // disabled and the fields are cleared as if the user had unchecked the box.
      if (historianBody.groupPriority < 0) {
        includeCheckBox.setSelected(false);
      }
    }
  } // checkPriority

// -----------------------------------------------------------------------------
  private void checkTimeout() {
    if (timeoutField == null) {
      return;
    }
    // Same before-and-after comparison as checkPort, applied to groupTimeout.
    int oldTimeout = historianBody.groupTimeout;
    historianBody.setServerGroupOption("group_timeout", timeoutField.getText().trim());
    if (oldTimeout != historianBody.groupTimeout) {
      markChanged();
    }
  } // checkTimeout

// -----------------------------------------------------------------------------
  private void markChanged() {
    // configDirty is only set here, never cleared, and the red label tells the user a restart is
    // needed.
    historianBody.configDirty = true;
    restartLabel.setForeground(Color.red); // mark color red
  } // markChanged

// -----------------------------------------------------------------------------
  public void actionPerformed(ActionEvent evt) {
    // Fired by Enter in a text field; the action command set in makeTextField picks the check.
    if (suppressEvents) {
      return;
    }
    String command = evt.getActionCommand();
    if (command.equals("member")) {
      checkMembers();
    }
    else if (command.equals("port")) {
      checkPort();
    }
    else if (command.equals("priority")) {
      checkPriority();
    }
    else if (command.equals("timeout")) {
      checkTimeout();
    }
  } // actionPerformed

// -----------------------------------------------------------------------------
  public void focusLost(FocusEvent evt) {
    if (suppressEvents) {
      return;
    }
    Component component = (Component)evt.getSource();
    // Dispatch is by source identity; when secondMemberField is null that comparison simply never
    // matches.
    if (component == memberField || component == secondMemberField) {
      checkMembers();
    }
    else if (component == portField) {
      checkPort();
    }
    else if (component == priorityField) {
      checkPriority();
    }
    else if (component == timeoutField) {
      checkTimeout();
    }
  } // focusLost

  public void focusGained(FocusEvent evt) {
    // not used
  } // focusGained

// -----------------------------------------------------------------------------
  public void itemStateChanged(ItemEvent evt) {
    // Only the include checkbox registers this listener; every unsuppressed change, check or
    // uncheck, marks the configuration dirty after the group is switched.
    if (suppressEvents) {
      return;
    }
    Component component = (Component)evt.getSource();
    boolean selected = (evt.getStateChange() == ItemEvent.SELECTED);
    if (component == includeCheckBox) {
      enableGrouping(selected);
    }
    markChanged();
  } // itemStateChanged

} // class GmsServerGroupPanel
