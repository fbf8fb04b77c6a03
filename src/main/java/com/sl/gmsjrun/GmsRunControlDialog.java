/*
 * Builds and manages a small AWT control window for a GmsRunBody, where the user edits the update
 * period and model name and picks a new-model mode with three radio buttons. The constructor
 * creates the frame, fills its two-column grid panel, shows it and copies the body's current
 * values in. invoke reuses an existing dialog by reshowing it and refreshing those values. Radio
 * selections write the body's newModelMode directly (Replace 0, Stack 1, Window 2), and
 * updateDialogData reads it back to select the matching button. Closing the window only hides it,
 * so the same instance can be shown again.
 */
package com.sl.gmsjrun;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class GmsRunControlDialog
  extends GmsUserDialog implements ItemListener
{

  private Frame frame;
  private Panel panel;

  private TextField updatePeriodField;
  private TextField modelNameField;

  private CheckboxGroup newModelModeGroup;
  private Checkbox replaceCheckbox;
  private Checkbox stackCheckbox;
  private Checkbox windowCheckbox;

  private GmsRunBody body;
  protected GmsRunUI rui;

  public GmsRunControlDialog(GmsRunBody body)
  {
    this.body = body;

    // The frame must exist before makeDialogPanel runs, because that method adds the grid panel to
    // it.
    makeDialogWindow(body);

    makeDialogPanel(body);

    frame.pack();

    frame.validate();

    frame.setLocation(540, 50);

    frame.setResizable(false);

    // The frame is shown before updateDialogData is called because that method does nothing while
    // the frame is hidden.
    frame.setVisible(true);

    updateDialogData(1);
  }

  /**
   * Returns the given dialog, or a new one when it is null, after making it visible and reloading
   * its fields from the body; callers should keep the returned reference and pass it to the next
   * call.
   */
  public static GmsRunControlDialog invoke(GmsRunControlDialog dialog,
                                          GmsRunBody body)
  {
    if (dialog == null)
    {
      dialog = new GmsRunControlDialog(body);
      dialog.updateDialogData(1);
      return dialog;
    }

    if (dialog.frame.isVisible())
    {
      dialog.frame.validate();
      dialog.frame.setVisible(true);
      dialog.frame.toFront();
    }
    dialog.frame.setVisible(true);
    dialog.updateDialogData(1);

    return dialog;
  }

  protected void makeDialogWindow(GmsRunBody body)
  {
    frame = new Frame(" SL-GMS J/Run Controls");

    frame.setBackground(SystemColor.control);

    FlowLayout flowLayout = new FlowLayout(FlowLayout.CENTER, 10, 10);
    frame.setLayout(flowLayout);

    frame.addWindowListener(new WindowAdapter()
    {
      public final void windowClosing(WindowEvent e)
      {
        // Hides rather than disposes, so invoke can reshow this same frame later.
        hideDialog(GmsRunControlDialog.this);
      }
    }
      );

  }

  protected void makeDialogPanel(GmsRunBody body)
  {
    int multi_column = 2;

    rui = (GmsRunUI) body.ui;
    panel = new Panel();
    // Zero rows with two columns lets the grid add a row for every label and field pair below,
    // with each label in the left column.
    GridLayout layout = new GridLayout(0, multi_column, 2, 2);
    panel.setLayout(layout);
    frame.add(panel);

    rui.addLabel(panel, "Update Period: ", 2);
    updatePeriodField = rui.addTextEditField(panel, "",
                                             "update_period",
                                             body.runPanel);

    rui.addLabel(panel, "Model Name: ", 2);
    modelNameField = rui.addTextEditField(panel, "",
                                          "new_model_name",
                                          body.runPanel);

    newModelModeGroup = new CheckboxGroup();

    rui.addLabel(panel, "New Model Mode: ", 2);
    replaceCheckbox = rui.addRadioButton(panel, "Replace",
                                         false,
                                         newModelModeGroup,
                                         this,
                                         "Replace");

    // An empty label fills the left cell so each radio button lines up under the first one in the
    // right column.
    rui.addLabel(panel, "", 2);
    stackCheckbox = rui.addRadioButton(panel, "Stack",
                                       false,
                                       newModelModeGroup,
                                       this,
                                       "Stack");

    rui.addLabel(panel, "", 2);
    windowCheckbox = rui.addRadioButton(panel, "Window",
                                        false,
                                        newModelModeGroup,
                                        this,
                                        "Window");

  }

  private void hideWindow()
  {
    if (frame != null)
    {
      frame.setVisible(false);
    }
  }

  public void closeDialog()
  {
    hideWindow();
  }

  public void itemStateChanged(ItemEvent event)
  {
    Component w = (Component) event.getSource();
    int change = event.getStateChange();
    String name;

    name = w.getName();

    // Each known name maps to a mode number; any other source name leaves newModelMode unchanged.
    if (name == "Replace")
    {
      body.newModelMode = 0;
    }
    else if (name == "Stack")
    {
      body.newModelMode = 1;
    }
    else if (name == "Window")
    {
      body.newModelMode = 2;
    }

  }

  public void updateDialogData(int startingupdate)
  {
    if (!frame.isVisible())
    {
      return;
    }

    // A positive argument also overwrites both text fields with the body's values; zero or less
    // only resyncs the radio selection.
    if (startingupdate > 0)
    {
      updatePeriodField.setText(String.valueOf(body.ds_update_period));
      updatePeriodField.setEditable(true);

      modelNameField.setText(String.valueOf(body.model_name));
      modelNameField.setEditable(true);
    }

    // A mode outside 0 to 2 leaves the current radio selection as it was.
    if (body.newModelMode == 0)
    {
      newModelModeGroup.setSelectedCheckbox(replaceCheckbox);
    }
    else if (body.newModelMode == 1)
    {
      newModelModeGroup.setSelectedCheckbox(stackCheckbox);
    }
    else if (body.newModelMode == 2)
    {
      newModelModeGroup.setSelectedCheckbox(windowCheckbox);
    }

  }

  static void hideDialog(GmsRunControlDialog dialog)
  {
    dialog.hideWindow();
  }
}
