package com.sl.gmsjrtview;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/*
 *  Modal dialog that prompts the user for user name and password during login.
 *  If the user has more than one role, a second step shows a role list from
 *  which the role to use is chosen before the dialog closes.
 */

public class GmsJRtViewLoginDialog extends JDialog implements ActionListener, ItemListener {

    private JPanel mainPanel;
    private JTextField usernameField;
    private JTextField passwordField;
    private JLabel roleLabel;
    private JComboBox roleComboBox;
    private JButton okButton;
    private JButton cancelButton;
    private JButton resetButton;
    private GmsUserManager userManager; // backref to the user manager that validates the login
    private Frame parentFrame; // backref to the parent frame
    private String selectedRole = "";
    private String dialogTitle;

    public GmsJRtViewLoginDialog(GmsUserManager uMgr, Frame frame, String t) {
        super(frame, t + " " + GmsRtViewBody.getResourceString("d_Login_Title"), true);
        userManager = uMgr;
        parentFrame = frame;
        dialogTitle = t;

        makeDialogPanel();
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        pack();
        validate();

        setLocation(150, 150);
        setVisible(true);
    }

    private void makeDialogPanel() {
        mainPanel = new JPanel(new BorderLayout());

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(1, 10, 1, 10));

        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 0.0;
        gbc.insets = new Insets(10, 10, 5, 5);

        // Row 2 (header)    
        JLabel headerLabel = new JLabel(GmsRtViewBody.getResourceString("d_Login_Label_LoginRequired"));
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        panel.add(headerLabel, gbc);

        // user name label
        gbc.gridwidth = 1;
        JLabel usernameLabel = new JLabel(GmsRtViewBody.getResourceString("d_Login_Label_Username"), SwingConstants.RIGHT);
        gbc.gridx = 0;
        gbc.gridy = 4;
        panel.add(usernameLabel, gbc);

        // password label
        JLabel passwordLabel = new JLabel(GmsRtViewBody.getResourceString("d_Login_Label_Password"), SwingConstants.RIGHT);
        gbc.gridx = 0;
        gbc.gridy = 6;
        panel.add(passwordLabel, gbc);

        // role label, shown only if a role has to be chosen
        roleLabel = new JLabel(GmsRtViewBody.getResourceString("d_Login_Label_RoleList"), SwingConstants.RIGHT);
        gbc.gridx = 0;
        gbc.gridy = 8;
        roleLabel.setVisible(false);
        panel.add(roleLabel, gbc);

        // settings for the fields
        gbc.insets = new Insets(10, 5, 0, 10);
        gbc.weightx = 0.5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.WEST;

        // user name input line
        usernameField = new JTextField("", 22);
        gbc.gridx = 1;
        gbc.gridy = 4;
        panel.add(usernameField, gbc);

        // password input line
        passwordField = new JPasswordField("", 22);
        gbc.gridx = 1;
        gbc.gridy = 6;
        panel.add(passwordField, gbc);

        // role list (if any)       
        roleComboBox = new JComboBox();
        roleComboBox.setEditable(false);
        gbc.gridx = 1;
        gbc.gridy = 8;
        roleComboBox.addItemListener(this);
        // whenever an item is selected it will call itemStateChanged()
        panel.add(roleComboBox, gbc);
        roleComboBox.setVisible(false);

        // Button panel on the bottom
        JPanel buttonPanel = new JPanel();
        okButton = new JButton(GmsRtViewBody.getResourceString("d_Login_Button_OK"));
        okButton.addActionListener(this);
        okButton.setActionCommand("ok");
        getRootPane().setDefaultButton(okButton);
        buttonPanel.add(okButton);
        cancelButton = new JButton(GmsRtViewBody.getResourceString("d_Login_Button_Cancel"));
        cancelButton.addActionListener(this);
        cancelButton.setActionCommand("cancel");
        buttonPanel.add(cancelButton);
        resetButton = new JButton(GmsRtViewBody.getResourceString("d_Login_Button_Reset"));
        resetButton.addActionListener(this);
        resetButton.setActionCommand("reset");
        buttonPanel.add(resetButton);

        mainPanel.add(panel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    }   // end of makeDialogPanel()
    private boolean multipleRolesShown = false;

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals("ok")) { // click okButton, if the login info is valid, shutdown the dialog
            if (userManager.validateLogin(usernameField.getText(), passwordField.getText())) {
                if (!multipleRolesShown) {
                    multipleRolesShown = userManager.userHasMultipleRoles(usernameField.getText());
                    if (!multipleRolesShown) {
                        dispose();
                    } else {
                        handleMultipleRoles();
                    }
                } else { // dialog box is in the role mode, and hit ok; Set role and quit.
                    userManager.setCurrentRole(selectedRole);
                    dispose();
                }
            } else {
                userManager.uiInterface.invokeMessageDialog(GmsRtViewBody.getResourceString("d_Login_ErrorDialog_Message"));
                passwordField.setText("");
                passwordField.requestFocus();
            }
        } else if (cmd.equals("reset")) {// click resetButton, flush the dialog box 
            userManager.invalidateLogin();
            resetDialog();
        } else if (cmd.equals("cancel")) {
            userManager.clearLoginState();
            dispose();
        }

    }	// end of actionPerformed()

    /* 
     *  setup the GUI and populate the roleComboBox to enable user input
     *  select one role from multiple roles
     */
    private void handleMultipleRoles() {
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);

        roleLabel.setVisible(true);
        // add the role names to the roleComboBox
        Vector titlesRole = userManager.getRoleNamesForUser(usernameField.getText());
        if (titlesRole != null) {
            selectedRole = (String) titlesRole.elementAt(0); // First Role is always the default
            for (int i = 0; i < titlesRole.size(); i++) {
                roleComboBox.addItem((String) titlesRole.elementAt(i));
            }
        }
        roleComboBox.setSelectedIndex(0);
        roleComboBox.setVisible(true);

        pack();
        validate();
    }

    // Reset login view ( for Reset button )

    private void resetDialog() {
        multipleRolesShown = false;

        roleLabel.setVisible(false);
        roleComboBox.setVisible(false);
        roleComboBox.removeAllItems();
        selectedRole = "";

        usernameField.setEnabled(true);
        usernameField.setText("");
        passwordField.setEnabled(true);
        passwordField.setText("");
        usernameField.requestFocus();

        pack();
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        // evt is the info of the selected item

        if (roleComboBox == null) {
            return; // nothing to do
        }

        Object srcItem = evt.getItemSelectable();
        if (srcItem instanceof JComboBox) {
            String selectedItem = (String) roleComboBox.getSelectedItem();
            selectedRole = selectedItem;
        }

    }	// end of itemStateChanged()

}	// end of GmsJRtViewLoginDialog.java
