/*
 * Builds an options tab where the user edits the data set's list of XML sources, a source-name
 * prefix and the default source. updateDialogData loads each eligible source from the data set
 * twice: the object itself goes into originalSources and its clone() result goes into
 * workingSources. The Add, Edit and Remove actions and the modal XmlSetupDialog change only
 * workingSources and the combo. updateOptions then compares the two vectors and calls the data
 * set's change, remove and add methods. updateCurrentData records a baseline that isDataChanged
 * compares against. getTabComponents must run first, because the update methods use the combo,
 * list and prefix field it creates.
 */
package com.sl.gmsjrtview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * As a Comparator it orders sources by their toString text, and as an ActionListener it handles
 * the Add and Remove buttons of the tab.
 */
public class GmsJRtViewXmlOptionTab 
	implements GmsRtViewOptionTabInt, ActionListener, Comparator<Object>
{
	/**
	 * Owner for the setup dialog; addXmlSource and editXmlSource pick the dialog constructor by
	 * testing whether this is a JFrame or a JDialog.
	 */
	private Window parentWindow;

	// for all XML stuff
	private JPanel contentPanel;
	/**
	 * Editable entries shown in sourceList and kept sorted; new sources are appended here and
	 * edits change these objects in place.
	 */
	private Vector<GmsRtViewXmlSource> workingSources = new Vector<GmsRtViewXmlSource>();
	/**
	 * The data set's own source objects as last loaded; updateXmlSources diffs against them and
	 * xmlSourceHasListeners reads them.
	 */
	private Vector<GmsRtViewXmlSource> originalSources = new Vector<GmsRtViewXmlSource>();
	private JTextField prefixField;
	private JList sourceList;
	private JComboBox defaultSourceCombo;
	private JPanel buttonPanel;
	/**
	 * Null when the data set passed in is null, in which case the update methods return at once; a
	 * data set of another type fails at the cast in the constructor.
	 */
	private GmsRtViewXmlDs xmlDs = null;
	protected GmsJRtViewUI jui;
	protected boolean editable;

	/** Utility class to store data for this dialog
	 */
	private class DialogData {
		/**
		 * Set by add, remove, in-dialog edits and a new default source; cleared by
		 * updateCurrentData. Prefix edits are tracked separately through savedPrefix.
		 */
		private boolean changed;

		// save the old values for checking is anything actually changed
		private String savedPrefix;
	}

	private DialogData dialogData = new DialogData();

	/**
	 * Both typed constructors widen the parent to Window and delegate to the general constructor.
	 */
	public GmsJRtViewXmlOptionTab(GmsRtViewDs ds, GmsJRtViewUI jui, JFrame parent, boolean editable)
	{
		this(ds, jui, (Window) parent, editable);
	}

	public GmsJRtViewXmlOptionTab(GmsRtViewDs ds, GmsJRtViewUI jui, JDialog parent, boolean editable)
	{
		this(ds, jui, (Window) parent, editable);
	}

	public GmsJRtViewXmlOptionTab(GmsRtViewDs ds, GmsJRtViewUI jui, Window parent, boolean editable)
	{
		xmlDs = (GmsRtViewXmlDs) ds;
		this.jui = jui;
		this.editable = editable;
		parentWindow = parent;
	}

	/**
	 * Each call builds a new panel and reassigns the field, combo and list fields, so later
	 * updates act on the most recently built tab.
	 */
	public Component[] getTabComponents()
	{
		Component[] tabs = new Component[1];
		tabs[0] = makeXmlTab();
		return tabs;
	}

	public String getCategoryName()
	{
		return GmsRtViewBody.getResourceString("d_Options_XML_Category_Name");
	}

	private Component makeXmlTab()
	{
		JPanel jp = new JPanel();
		jp.setLayout(new GridBagLayout());
		jp.setName(GmsRtViewBody.getResourceString("d_Options_XML_TabName"));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 20;
		gbc.weighty = 1;
		gbc.insets = new Insets(10, 5, 10, 5);

		contentPanel = new JPanel();
		// Zero rows with two columns lays sourcePanel and listPanel side by side in equal widths,
		// adding rows as needed.
		contentPanel.setLayout(new GridLayout(0, 2, 2, 2));
		jp.add(contentPanel, gbc);

		// source panel: prefix, default source and add/remove buttons {
		JPanel sourcePanel = new JPanel(new BorderLayout(5, 15));

		JPanel defaultAndPrefixPanel = new JPanel(new BorderLayout(5, 5));

		JPanel controlPanel = new JPanel(new GridLayout(0, 1, 0, 0));
		JPanel buttonStrip = new JPanel(new GridLayout(0, 2, 2, 2));

		jui.addJLabel(controlPanel, GmsRtViewBody.getResourceString("d_Options_XML_Label_XMLSourcePrefix"), 2);
		prefixField = new JTextField();
		controlPanel.add(prefixField);
		prefixField.setColumns(15);

		jui.addJLabel(controlPanel, GmsRtViewBody.getResourceString("d_Options_XML_Label_DefaultXMLSource"), 2);
		defaultSourceCombo = addJComboBox(controlPanel);

		// The action commands "addXmlSource" and "removeXmlSource" are dispatched by this class's
		// actionPerformed.
		jui.addJButton(buttonStrip, GmsRtViewBody.getResourceString("d_Options_XML_Button_Add"), "addXmlSource", this);
		jui.addJButton(buttonStrip, GmsRtViewBody.getResourceString(
				"d_Options_XML_Button_Remove"), "removeXmlSource", this);

		sourcePanel.add(controlPanel, BorderLayout.CENTER);
		sourcePanel.add(buttonStrip, BorderLayout.SOUTH);
		// } source panel

		JPanel listPanel = defaultAndPrefixPanel;
		listPanel.add(new JLabel(GmsRtViewBody.getResourceString("d_Options_XML_Label_XMLSources")), BorderLayout.NORTH);

		sourceList = new JList();
		// A fixed cell width keeps long source names from widening the list; the scroll pane shows
		// the rest.
		sourceList.setFixedCellWidth(50);
		sourceList.setVisibleRowCount(5);
		sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The renderer casts every value, so the list must hold only GmsRtViewXmlSource objects.
		sourceList.setCellRenderer(new ValidRenderer());
		sourceList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double click opens the setup dialog on the selected entry; with nothing
				// selected, the dialog's edit index is -1 and OK creates a new source.
				if(e.getClickCount() == 2)
				{
					editXmlSource();
				}
			}
		});
		listPanel.add(new JScrollPane(sourceList), BorderLayout.CENTER);

		contentPanel.add(sourcePanel);
		contentPanel.add(listPanel);
		contentPanel.validate();

		return jp;
	}

	private class ValidRenderer extends DefaultListCellRenderer
	{
		/**
		 * Unselected rows are painted white for valid sources and yellow for invalid ones;
		 * selected rows keep the default selection colors.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(!isSelected)
			{
				if(((GmsRtViewXmlSource) value).isValid())
				{
					setBackground(Color.white);
				}
				else
				{
					setBackground(Color.yellow);
				}
			}
			return this;
		}
	}

	/**
	 * Applies the tab's edits to the data set; nothing in the data set changes before this is
	 * called.
	 */
	public void updateOptions()
	{
		if(xmlDs == null)
		{
			return;
		}
		updateXmlSources();
	}

	private void updateXmlSources()
	{
		if(xmlDs == null)
		{
			return;
		}

		// A null or empty selection leaves the data set's default source as it is.
		String defaultSrc = (String) defaultSourceCombo.getSelectedItem();
		if(defaultSrc != null && !defaultSrc.equals(""))
		{
			if(!defaultSrc.equals(xmlDs.getDefaultXmlSource()))
			{
				dialogData.changed = true;
			}
			xmlDs.setDefaultXmlSource(defaultSrc);
		}

		String xmlPrefix = prefixField.getText();
		// The prefix is always written back, but it does not set the changed flag; isDataChanged
		// compares it with savedPrefix instead.
		xmlDs.xmlSourcePrefix = xmlPrefix;

		// check if we have any changes to update from the xml panel
		if(workingSources.equals(originalSources))
		{	// they are the same, we don't need to bother doing anything else
			return;
		}

		boolean localMatch;
		GmsRtViewXmlSource oldxml;
		String localName;
		Object dynCombo = null;

		// Check to see if something on the originalSources list is NOT in
		// the workingSources list. That element needs to be removed.
		for(int i = 0; i < originalSources.size(); i++)
		{
			oldxml = (GmsRtViewXmlSource) originalSources.elementAt(i);
			if(oldxml == null)
			{
				continue;
			}
			if(workingSources.contains(oldxml))
			{
				continue;
			}

			// if we get to here, we have passed a source that was removed.
			// Need to remove it from the xml source data set.

			// check to see if the source is still there, just changed.
			// if not, remove it.
			localMatch = false;
			for(int j = 0; j < workingSources.size(); j++)
			{
				GmsRtViewXmlSource newxml = (GmsRtViewXmlSource) workingSources.elementAt(j);
				if(newxml == null)
				{
					continue;
				}

				// check to see if the names match
				localName = oldxml.getName();
				if(!newxml.getName().equals(localName))
				{
					continue;
				}

				// if we get to here, then they are set to the same.
				localMatch = true;

				// leave stdin in place
				if(oldxml.getName().equals("stdin"))
				{
					continue;
				}

				// same name but changed settings: replace the old source with the new one
				xmlDs.changeXmlSource(oldxml, newxml);

				break;	// get out of the loop
			}

			// we need to remove this xml source if we get through the loop
			// without localMatch being true.
			if(localMatch == false)
			{
				// Before we remove it, check if the source is updating
				// currently displayed records
				if(oldxml.hasListeners())
				{
					System.out.println("WARNING: Unable to remove <" + oldxml.getName() + ">. This XML Source is updating objects in a current display.");
				}
				else
				{
					xmlDs.removeXmlSource(oldxml.getName());
				}
			}
		}

		// add the sources that are new on the working list
		for(int i = 0; i < workingSources.size(); i++)
		{
			oldxml = (GmsRtViewXmlSource) workingSources.elementAt(i);
			if(oldxml == null)
			{
				continue;
			}
			if(!originalSources.contains(oldxml))
			{
				xmlDs.addXmlSource(oldxml).tempFlag = false;
			}
		}
	}

	/**
	 * Both vectors are emptied first, so repeated calls do not duplicate entries.
	 */
	public void updateDialogData()
	{
		workingSources.removeAllElements();
		originalSources.removeAllElements();

		if(xmlDs == null)
		{
			return;
		}

		xmlDs.validateXmlSources();
		Enumeration xmlEnum = xmlDs.getXmlSources();

		defaultSourceCombo.removeAllItems();

		if(xmlEnum != null)
		{
			GmsRtViewXmlSource xmlSrc;
			while(xmlEnum.hasMoreElements())
			{
				xmlSrc = (GmsRtViewXmlSource) xmlEnum.nextElement();
				// Temporary sources, data-server sources and names with the reserved RTVIEWDS_SRC
				// prefix are not editable here; the setup dialog rejects that prefix too.
				if(xmlSrc.tempFlag || xmlSrc.dataServerSourceFlag)
				{
					continue;
				}
				String xmlName = xmlSrc.getName();
				if(xmlName.startsWith(GmsRtViewXmlDs.RTVIEWDS_SRC))
				{
					continue;
				}

				// The combo receives names in data-set order, while the list shows workingSources
				// after sorting.
				workingSources.addElement((GmsRtViewXmlSource) xmlSrc.clone());
				originalSources.addElement(xmlSrc);
				defaultSourceCombo.addItem(xmlName);
			}
		}

		// The combo selection is made by name, so it depends on the default source being one of
		// the names added above.
		defaultSourceCombo.setSelectedItem(xmlDs.getDefaultXmlSourceName());
		Collections.sort(workingSources, this);
		sourceList.setListData(workingSources);
		// A null prefix is shown as an empty field.
		prefixField.setText(xmlDs.xmlSourcePrefix == null ? "" : xmlDs.xmlSourcePrefix);
	}

	public void updateCurrentData()
	{
		// Sets the baseline for isDataChanged; savedPrefix is dereferenced there, so this must run
		// before the first isDataChanged call.
		dialogData.changed = false;
		dialogData.savedPrefix = prefixField.getText();
	}

	public boolean isDataChanged()
	{
		if(dialogData.changed)
		{
			return true;
		}
		if(!dialogData.savedPrefix.equals(prefixField.getText()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Uses the shared collator when one is set; otherwise String.compareTo orders by character
	 * code, so "Zeta" sorts before "alpha".
	 */
	public int compare(Object o1, Object o2)
	{
		if(GmsRtViewBody.collator != null)
		{
			return GmsRtViewBody.collator.compare(o1.toString(), o2.toString());
		}
		return o1.toString().compareTo(o2.toString());
	}

	/**
	 * setVisible blocks until the modal dialog is disposed; the list is then re-sorted and the
	 * changed flag is set even if the user cancelled.
	 */
	private void addXmlSource()
	{
		XmlSetupDialog dlg = null;
		if(parentWindow instanceof JFrame)
		{
			dlg = new XmlSetupDialog((JFrame)parentWindow, false);
		}
		else if(parentWindow instanceof JDialog)
		{
			dlg = new XmlSetupDialog((JDialog)parentWindow, false);
		}
		dlg.setVisible(true);	// this is modal

		// if changes are applied they will be reflected in the sourceList.
		// Changes are not stored until the user presses Apply or Ok.
		Collections.sort(workingSources, this);
		sourceList.setListData(workingSources);
		dialogData.changed = true;
	}

	/**
	 * Unlike addXmlSource this sets no changed flag; the dialog's edit and rename branches set it
	 * themselves.
	 */
	private void editXmlSource()
	{
		XmlSetupDialog dlg = null;
		if(parentWindow instanceof JFrame)
		{
			dlg = new XmlSetupDialog((JFrame)parentWindow, true);

		}
		else if(parentWindow instanceof JDialog)
		{
			dlg = new XmlSetupDialog((JDialog)parentWindow, true);
		}
		dlg.setVisible(true);	// this is modal

		// if changes are applied they will be reflected in the sourceList.
		// Changes are not stored until the user presses Apply or Ok.
		Collections.sort(workingSources, this);
		sourceList.setListData(workingSources);
	}

	/**
	 *  Modal dialog to add a new XML source or edit the one selected in the source list.
	 */
	private class XmlSetupDialog extends JDialog implements ActionListener
	{
		private JCheckBox staticCheckBox;
		private JCheckBox usePrefixCheckBox;
		private JCheckBox containsSubstitutionsCheckBox;
		private JTextField nameField;
		private JTextField pathField;
		/**
		 * The selected working entry, changed in place on OK; null when adding.
		 */
		GmsRtViewXmlSource editedSource;
		/**
		 * -1 means add mode; otherwise the selected list index, compared with findIndex to detect
		 * a rename.
		 */
		int editIndex = -1;

		private XmlSetupDialog(JFrame parent, boolean editSelectedItem)
		{
			// The second argument makes the dialog modal, which is what lets the caller's
			// setVisible block.
			super(parent, true);
			makeXmlSetupDialog((Window) parent, editSelectedItem);
		}

		private XmlSetupDialog(JDialog parent, boolean editSelectedItem)
		{
			super(parent, true);
			makeXmlSetupDialog((Window) parent, editSelectedItem);
		}

		private void makeXmlSetupDialog(Window parent, boolean editSelectedItem)
		{
			setTitle(GmsRtViewBody.getResourceString("d_Options_XML_AddSource_Title"));
			if(editSelectedItem)
			{
				// getSelectedValue returns null with no selection, so this path then behaves like
				// add, apart from the title.
				editedSource = (GmsRtViewXmlSource) sourceList.getSelectedValue();
				editIndex = sourceList.getSelectedIndex();
				setTitle(GmsRtViewBody.getResourceString("d_Options_XML_EditSource_Title"));
			}
			makeXmlDialogPanel();
			// Places the dialog 20 pixels below the parent's top-left corner; getLocationOnScreen
			// requires the parent to be showing.
			Point loc = parent.getLocationOnScreen();
			loc.y += 20;
			setLocation(loc.x, loc.y);
			validate();
			pack();
		}

		private void makeXmlDialogPanel()
		{
			boolean stdin = false;
			String srcName = null;
			String srcPath = null;
			boolean pollEnabled = false;
			boolean usePrefix = true;
			boolean map = false;
			if(editedSource != null)
			{
				srcName = editedSource.getName();
				stdin = srcName.equals("stdin");
				srcPath = editedSource.getPath();
				// The "static" box is ticked when the poll interval is 0; applyXmlDialogChanges
				// maps ticked back to 0 and unticked to 1.
				pollEnabled = editedSource.getPollInterval() == 0;
				usePrefix = editedSource.getUsePrefixFlag();
				// The substitutions box shows the inverse of the read flag and is saved back
				// inverted.
				map = !editedSource.getReadFlag();
			}

			// With an empty prefix the use-prefix option is forced off and its box disabled.
			boolean prefixFieldNonNull = prefixField.getText().length() > 0;
			if(!prefixFieldNonNull)
			{
				usePrefix = false;
			}

			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout(0, 0));
			mainPanel.setBorder(new EmptyBorder(new Insets(10, 5, 0, 5)));

			JPanel centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout(0, 0));
			JPanel labelArray = new JPanel();
			labelArray.setLayout(new GridLayout(0, 1, 2, 2));
			JPanel fieldArray = new JPanel();
			fieldArray.setLayout(new GridLayout(0, 1, 2, 2));

			jui.addJLabel(labelArray, GmsRtViewBody.getResourceString("d_Options_XML_Label_XMLSourceName"), JTextField.RIGHT);
			nameField = new JTextField(srcName);
			fieldArray.add(nameField);
			nameField.setColumns(20);

			jui.addJLabel(labelArray, GmsRtViewBody.getResourceString("d_Options_XML_Label_XMLPathName"), JTextField.RIGHT);
			pathField = new JTextField(srcPath);
			fieldArray.add(pathField);
			pathField.setColumns(20);
			
			jui.addJLabel(labelArray, GmsRtViewBody.getResourceString("d_Options_XML_Label_UsePrefix"), JTextField.RIGHT);
			usePrefixCheckBox = jui.addJCheckBox(fieldArray,
					"", usePrefix, null, "prefix");
			usePrefixCheckBox.setEnabled(prefixFieldNonNull);

			jui.addJLabel(labelArray, GmsRtViewBody.getResourceString("d_Options_XML_Label_Static"), JTextField.RIGHT);
			staticCheckBox = jui.addJCheckBox(fieldArray,
					"", pollEnabled, null, "static");

			jui.addJLabel(labelArray, GmsRtViewBody.getResourceString("d_Options_XML_Label_ContainsSubstitutions"), JTextField.RIGHT);
			containsSubstitutionsCheckBox = jui.addJCheckBox(fieldArray,
					"", map, null, "readFlag");

			// stdin is shown read-only; pressing OK keeps its name, so it takes the in-place
			// branch with its current values.
			if(stdin)
			{
				nameField.setEnabled(false);
				pathField.setEnabled(false);
				usePrefixCheckBox.setEnabled(false);
				staticCheckBox.setEnabled(false);
				containsSubstitutionsCheckBox.setEnabled(false);
			}

			centerPanel.add(labelArray, BorderLayout.WEST);
			centerPanel.add(fieldArray, BorderLayout.CENTER);

			mainPanel.add(centerPanel, BorderLayout.CENTER);

			buttonPanel = new JPanel();
			jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_XML_Button_OK"), "OK", this);
			jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString(
					"d_Options_XML_Button_Cancel"), "Cancel", this);
			jui.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_Options_XML_Button_Help"), "Help", this);
			mainPanel.add(buttonPanel, BorderLayout.SOUTH);

			getContentPane().add(mainPanel);
		}

		/**
		 * Each rejection returns without dispose, so the dialog stays open for correction.
		 */
		private void applyXmlDialogChanges()
		{

			String n = nameField.getText().trim();
			if(n.equals(""))
			{
				jui.invokeMessageDialog(GmsRtViewBody.getResourceString("msg_XMLSourceNameRequired"));
				return;
			}
			else if(n.startsWith(GmsRtViewXmlDs.RTVIEWDS_SRC))
			{
				jui.invokeMessageDialog(GmsRtViewBody.getResourceString("msg_InvalidXMLSourceName"));
				nameField.setText("");
				return;
			}

			// Backslashes become forward slashes, for example "dir\sub.xml" becomes "dir/sub.xml".
			n = switchSlash(n);

			// A blank path is stored as null.
			String p = pathField.getText().trim();
			if(p.equals(""))
			{
				p = null;
			}
			else
			{
				p = switchSlash(p);
			}

			int dynamic = staticCheckBox.isSelected() ? 0 : 1;
			boolean prefix = usePrefixCheckBox.isSelected();
			boolean map = !containsSubstitutionsCheckBox.isSelected();

			// Validate that the editedSource name may be used or is unique.
			int findIndex = -1;
			// The first entry whose name equals n exactly gives findIndex; entries with null names
			// are skipped.
			ListModel model = sourceList.getModel();
			for(int i = 0; i < model.getSize(); i++)
			{
				String name = ((GmsRtViewXmlSource) model.getElementAt(i)).getName();
				if(name == null)
				{
					continue;
				}
				if(name.equals(n))
				{
					findIndex = i;
					break;
				}
			}

			// Add with a free name creates a source. When editIndex equals findIndex, the name is
			// unchanged and the entry is edited in place. When editing the entry at index 1 and
			// renaming it to a name at index 0, findIndex 0 differs from editIndex 1 and the
			// rename is refused.
			if(editIndex < 0 && findIndex < 0)
			{ // Case: findIndex < 0 then making a new one; editedSource is null
				editedSource = new GmsRtViewXmlSource(n, dynamic, p, prefix, map);
				// The new entry is appended; the caller re-sorts the list after the dialog closes.
				workingSources.addElement(editedSource);
				defaultSourceCombo.addItem(n);
				dispose();
			}
			else
			{ // treat the other cases
				if(editIndex == findIndex)
				{ // no name change
					editedSource.setPath(p);
					editedSource.setPollInterval(dynamic);
					editedSource.setUsePrefixFlag(prefix);
					editedSource.setReadFlag(map);
					dialogData.changed = true;
					dispose();
				}
				else
				{ // name change from old to n
					if(editIndex < 0)
					{
						// findIndex >= 0 else we have done dispose() above
						// name exists already; can't use it
						jui.invokeMessageDialog(GmsRtViewBody.getResourceString("msg_InvalidXMLSourceName"));
						nameField.setText("");
					}
					else if(findIndex < 0)
					{
						// new name does not exist
						if(xmlSourceHasListeners(editedSource.getName()))
						{
							// can't change name
							jui.invokeMessageDialog(GmsRtViewBody.getResourceString("msg_CannotRenameXMLSource"));
							nameField.setText(editedSource.getName());
						}
						else
						{
							// A rename replaces the object instead of changing its name, so
							// updateXmlSources removes the old name and adds the new source.
							defaultSourceCombo.removeItem(editedSource.getName());
							workingSources.removeElement(editedSource);
							editedSource = new GmsRtViewXmlSource(n, dynamic, p, prefix, map);
							workingSources.addElement(editedSource);
							defaultSourceCombo.addItem(n);
							dialogData.changed = true;
							dispose();
						}
					}
					else if(findIndex >= 0)
					{
						jui.invokeMessageDialog(GmsRtViewBody.getResourceString("msg_InvalidXMLSourceName"));
						nameField.setText(editedSource.getName());
					}
				}
			}
		}

		/**
		 * OK closes the dialog only when applyXmlDialogChanges accepts the input; Help shows a
		 * message and leaves the dialog open.
		 */
		public void actionPerformed(ActionEvent e)
		{
			String cmd = e.getActionCommand();
			if(cmd.equals("OK"))
			{
				applyXmlDialogChanges();
			}
			else if(cmd.equals("Cancel"))
			{
				dispose();
			}
			else if(cmd.equals("Help"))
			{
				jui.invokeMessageDialog(GmsRtViewBody.getResourceString("msg_AddXMLSourceDialogHelp"));
			}
		}

	}

	/**
	 * Looks the name up among the originals, which are the objects the data set holds; an unknown
	 * name, such as a source added in this session, gives false.
	 */
	private boolean xmlSourceHasListeners(String s)
	{
		// we do this to avoid having to check the workingSource which could
		// contain unsaved data
		for(int i = 0; i < originalSources.size(); i++)
		{
			GmsRtViewXmlSource gmsxml = (GmsRtViewXmlSource) originalSources.elementAt(i);
			String name = (String) s;
			if(name.equals(gmsxml.getName()))
			{
				return gmsxml.hasListeners();
			}
		}
		return false;
	}

	/** replaces backslashes with forward slashes */
	private String switchSlash(String s)
	{
		if(s == null)
		{
			return s;
		}
		String ret = "";
		// With returnDelims true, each backslash comes back as its own token and can be swapped
		// for "/".
		StringTokenizer st = new StringTokenizer(s, "\\", true);
		String t;
		while(st.hasMoreTokens())
		{
			t = st.nextToken();
			if(t.equals("\\"))
			{
				t = "/";
			}
			ret += t;
		}
		// ret is empty only when s is empty, and then s is returned unchanged.
		if(ret.equals(""))
		{
			return s;
		}
		return ret;
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if(cmd.equals("addXmlSource"))
		{
			addXmlSource();
		}
		else if(cmd.equals("removeXmlSource"))
		{
			removeXmlSource();
		}
	}

	/**
	 * With no selection nothing happens, and a source with listeners is kept. Otherwise the entry
	 * is removed only from the working list and the combo until updateOptions runs.
	 */
	private void removeXmlSource()
	{
		GmsRtViewXmlSource gmsxml = (GmsRtViewXmlSource) sourceList.getSelectedValue();
		if(gmsxml == null)
		{
			return;
		}
		String name = gmsxml.getName();
		if(xmlSourceHasListeners(name))
		{
			jui.invokeMessageDialog(GmsRtViewBody.getResourceString("msg_CannotRemoveXMLSource"));
			return;
		}
		workingSources.removeElement(gmsxml);
		defaultSourceCombo.removeItem(name);
		sourceList.setListData(workingSources);
		dialogData.changed = true;
	}
	
	/**
	 * The combo is not editable, so the default can only be one of the listed source names.
	 */
	protected JComboBox addJComboBox(JPanel jp)
	{
		JComboBox combo = new JComboBox();
		combo.setEditable(false);
		jp.add(combo);
		return combo;
	}
}
