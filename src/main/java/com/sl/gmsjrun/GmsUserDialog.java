/*
 * Base for user dialogs: text fields made by addTextEditField report Enter presses to
 * textActionPerformed with the field's command string, which subclasses override.
 */
package com.sl.gmsjrun;

import java.awt.Container;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class GmsUserDialog {

  public GmsUserDialog() {}

  public TextField addTextEditField(Container cont, String val, String cmd)
  {
    TextField tf = new TextField(val);
    cont.add(tf);
    tf.setEditable(true);
    tf.addActionListener(
      new UserDialogActionListener(cmd));
    return tf;
  }

  /**
   * An inner class tied to its dialog instance, so each field's command reaches that dialog's
   * override.
   */
  final class UserDialogActionListener implements ActionListener {
    private String text;

    private UserDialogActionListener(String s) {
      text = s;
    }

    public final void actionPerformed(ActionEvent e) {
      textActionPerformed(e,text);
    }
  }

  /** override these, as necessary */

  public void textActionPerformed(ActionEvent e, String cmd) {}

}
