package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrtview.GmsRtViewPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Swing user interface of the Historian: a console of the program's output, the list of
 * data configuration files with their substitutions, and menus for the body's commands.
 */
public class GmsJRtViewHistorianUI extends GmsJRtViewHistorianDaemonUI
{
    /** One data configuration file and its substitutions, as listed in the configuration table. */
    static class ConfigFileRow
    {
        String rtvName;
        String subs;
    }

    private GmsRtViewHistorianBody body;
    private JFrame frame;
    private JTabbedPane tabbedPane;
    private JTextArea console;
    private DefaultTableModel configModel;
    private JTable configTable;
    private JLabel statusLabel;
    private JCheckBoxMenuItem verboseItem;
    private JCheckBoxMenuItem resetItem;

    @Override
    public void setBody(GmsRtViewHistorianBody body)
    {
        this.body = body;
    }

    @Override
    public void makeTabPanels()
    {
        tabbedPane = new JTabbedPane();

        console = new JTextArea(24, 90);
        console.setEditable(false);
        tabbedPane.addTab("Console", new JScrollPane(console));

        if (!obj_history.dataServerFlag && !GmsRtViewHistorianBody.displayServerFlag) {
            configModel = new DefaultTableModel(new String[] { "Data Configuration File", "Substitutions" }, 0);
            configTable = new JTable(configModel);
            JButton addButton = new JButton("Add...");
            addButton.addActionListener(e -> addConfigFile());
            JButton removeButton = new JButton("Remove");
            removeButton.addActionListener(e -> removeConfigFile());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            buttons.add(addButton);
            buttons.add(removeButton);
            JPanel configPanel = new JPanel(new BorderLayout());
            configPanel.add(new JScrollPane(configTable), BorderLayout.CENTER);
            configPanel.add(buttons, BorderLayout.SOUTH);
            tabbedPane.addTab("Data Configuration", configPanel);
        }
    }

    @Override
    public Frame makeFrame()
    {
        frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);    // the body's window listener exits
        frame.setJMenuBar(makeMenuBar());
        statusLabel = new JLabel(" ");
        frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);
        frame.getContentPane().add(statusLabel, BorderLayout.SOUTH);
        refresh();
        return frame;
    }

    private JMenuBar makeMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu("File");
        if (configModel != null) {
            JMenuItem openItem = new JMenuItem("Add Data Configuration File...");
            openItem.addActionListener(e -> addConfigFile());
            menu.add(openItem);
            addItem(menu, new JMenuItem("Save Configuration"), "save_histfile");
            menu.addSeparator();
        }
        addItem(menu, new JMenuItem("Exit"), "exit");
        menuBar.add(menu);

        if (GmsRtViewHistorianBody.isHistorian()) {
            menu = new JMenu("Database");
            addItem(menu, new JMenuItem("Connect"), "dbstart");
            addItem(menu, new JMenuItem("Disconnect"), "dbstop");
            addItem(menu, new JMenuItem("Flush Pending Data"), "dbflush");
            addItem(menu, new JMenuItem("Purge History Tables"), "dbpurge");
            menuBar.add(menu);
        }

        menu = new JMenu("Options");
        verboseItem = new JCheckBoxMenuItem("Verbose");
        addItem(menu, verboseItem, "toggle_verbose");
        if (GmsRtViewHistorianBody.isHistorian()) {
            resetItem = new JCheckBoxMenuItem("Clear History Tables on Start");
            addItem(menu, resetItem, "toggle_reset");
        }
        addItem(menu, new JMenuItem("Clear Console"), "clear_console");
        menuBar.add(menu);

        menu = new JMenu("Help");
        addItem(menu, new JMenuItem("About"), "about");
        menuBar.add(menu);
        return menuBar;
    }

    private void addItem(JMenu menu, JMenuItem item, String command)
    {
        item.setActionCommand(command);
        item.addActionListener(body);
        menu.add(item);
    }

    private void addConfigFile()
    {
        String fileName = body.openFileDialog();
        if (fileName == null)
            return;
        if (!fileName.endsWith(".rtv"))
            fileName = fileName + ".rtv";
        configModel.addRow(new Object[] { fileName, "" });
    }

    private void removeConfigFile()
    {
        int row = configTable.getSelectedRow();
        if (row < 0)
            return;
        body.closeDisplay(row);
        configModel.removeRow(row);
    }

    @Override
    public void refresh()
    {
        if (statusLabel == null)
            return;
        SwingUtilities.invokeLater(() -> {
            if (GmsRtViewHistorianBody.isHistorian())
                statusLabel.setText(body.dbConnected ? "Connected to <" + GmsRtViewHistorianBody.dbName + ">"
                        : "Not connected to <" + GmsRtViewHistorianBody.dbName + ">");
            verboseItem.setSelected(body.verbose);
            if (resetItem != null)
                resetItem.setSelected(obj_history.clearDataOnStart);
        });
    }

    @Override
    public void writeLine(String s)
    {
        if (console == null)
            return;
        SwingUtilities.invokeLater(() -> console.append(s));
    }

    @Override
    public void clearConsole()
    {
        if (console == null)
            return;
        SwingUtilities.invokeLater(() -> console.setText(""));
    }

    @Override
    public String invokeFileDialog(Frame parent)
    {
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setFileFilter(new FileNameExtensionFilter("RTView files (*.rtv)", "rtv"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        File file = chooser.getSelectedFile();
        // files of the working directory are named relative to it
        if (file.getAbsoluteFile().getParentFile().equals(new File(".").getAbsoluteFile().getParentFile()))
            return file.getName();
        return file.getPath();
    }

    /** @return 0 to cancel, 1 for no, 2 for yes (save). */
    @Override
    public int invokeConfirmDialog(String s)
    {
        int choice = JOptionPane.showConfirmDialog(frame, s != null ? s : "Save configuration changes?",
                frame != null ? frame.getTitle() : null, JOptionPane.YES_NO_CANCEL_OPTION);
        if (choice == JOptionPane.YES_OPTION)
            return 2;
        if (choice == JOptionPane.NO_OPTION)
            return 1;
        return 0;
    }

    @Override
    public void invokeMessageDialog(String msg)
    {
        JOptionPane.showMessageDialog(frame, msg);
    }

    @Override
    public void invokeAboutDialog()
    {
        JOptionPane.showMessageDialog(frame, frame.getTitle() + "\nVersion " + GmsRtViewHistorianBody.getVersion(),
                "About", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public void updateConfigFileList(Vector<GmsRtViewHistorianBody.histDisplay> v)
    {
        if (configModel == null)
            return;
        configModel.setRowCount(0);
        for (GmsRtViewHistorianBody.histDisplay hd : v)
            configModel.addRow(new Object[] { hd.fileName, hd.substitutions });
    }

    /** @return the rows of the configuration table, as ConfigFileRow. */
    @Override
    public Vector updateConfigPanelOptions()
    {
        if (configModel == null)
            return null;
        if (configTable.isEditing())
            configTable.getCellEditor().stopCellEditing();
        Vector<ConfigFileRow> rows = new Vector<ConfigFileRow>();
        for (int i = 0; i < configModel.getRowCount(); i++) {
            ConfigFileRow row = new ConfigFileRow();
            row.rtvName = (String)configModel.getValueAt(i, 0);
            row.subs = (String)configModel.getValueAt(i, 1);
            rows.add(row);
        }
        return rows;
    }

    /** Builds the panel showing the data server's clients, in its own tab. */
    GmsRtViewPanel buildClientStatusPanel()
    {
        GmsRtViewPanel panel = new GmsRtViewPanel(body.appManager, false, "__clientStatusPanel");
        GmsJScrollPanel scrollPanel = new GmsJScrollPanel(2, 2);
        panel.setPanels(scrollPanel, scrollPanel, null);
        panel.setModel(new GmsModel());
        tabbedPane.addTab("Clients", scrollPanel);
        return panel;
    }
}
