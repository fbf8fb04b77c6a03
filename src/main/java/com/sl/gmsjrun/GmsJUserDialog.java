/*
 * Base class for dialogs that build text fields. When Enter is pressed in such a field, the call
 * goes to textActionPerformed together with the field's name. That method does nothing here, and
 * subclasses override it to act on the fields.
 */
package com.sl.gmsjrun;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 *  User Dialog Window superclass.
 */

public abstract class GmsJUserDialog
{

public GmsJUserDialog() {
}


// addJTextEditField
  
public JTextField addJTextEditField(Container cont, String init, String name) {
  JTextField textField = new JTextField(init);
  cont.add(textField);
  textField.setEditable(true);
  textField.addActionListener(new TextFieldListener(name));
  return textField;
  }

  /**
   * Holds the name each field is bound to when it is made, and passes it on each action event.
   */
  final class TextFieldListener implements ActionListener {
		
		private String fieldName; 
		
    private TextFieldListener(String tName) {
			fieldName = tName;
  		}
  	
    public final void actionPerformed(ActionEvent evt) {
			textActionPerformed(evt, fieldName);
		  }
  	}


  public void textActionPerformed(ActionEvent evt, String fieldName) {
	}


	}
