/*
 * Builds Swing widgets for each kind of control, keeps them in step with the model, and reports
 * user edits back to it. The integer component_type selects the behaviour of every switch: the
 * add* methods create a widget, the init* methods configure it, and updateLabel and
 * updateDisplayExpr push text and values into it. Listener callbacks copy the widget's state into
 * the inherited value field and then call valueChangeNotify. The init* and update methods cast
 * component or child_component to the widget the matching add* call created, so that call must
 * come first. Default colours are captured on the first colour change so that map number -1 can
 * restore them.
 */
package com.sl.gmsjrt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.metal.MetalCheckBoxIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 GmsJControl is an extension of the <code>GmsControl</code> 
class built on Java Foundation Classes (JFC).  It uses the
Swing API.

@see         GmsControl
*/
public class GmsJControl extends GmsControl
    implements ActionListener, FocusListener, ChangeListener,
               ListSelectionListener
{
	/**
	 * Inner widget when component is a JScrollPane wrapper (a listbox, or a text area created with
	 * a scroll pane); otherwise null, and colour, text and list code then works on component
	 * alone.
	 */
	protected Component child_component = null;

    /**
     * Captured lazily on the first setBackground or setForeground call, before any colour is
     * applied, so -1 restores the look-and-feel colours.
     */
    private Color defaultBackground;
    private Color defaultChildBackground;
    private Color defaultForeground;
    private Color defaultChildForeground;

    public GmsJControl( int ctype, GmsModel model )
    {
        super( ctype, model );
        // Records in the inherited flag that this control is Swing based.
        uses_swing = true;
    }

    /** Label or text updater. */
    @Override
    public void updateLabel( String value )
    {
        // Type 1 is cast to JLabel, types 2 to 5 to AbstractButton, and type 11 retitles its
        // border; other types ignore the text.
        switch( component_type )
        {
        case 1:
            ((JLabel)component).setText( value );
            break;
        case 2:
        case 3:
        case 4:
        case 5: 
            ((AbstractButton)component).setText( value );
            break;
        case 11:
            // The border is cast to the TitledBorder that addContainer installs; a null border
            // skips the update.
            Border current_border = ((JComponent)component).getBorder();
            if (current_border != null)
                ((TitledBorder)current_border).setTitle( value );
            break;
        }
    }

    /** Display expression updater. */
    @Override
    public void updateDisplayExpr( String expr )
    {
        switch( component_type )
        {
        case 3:
            ((JCheckBox)component).setSelected( atob( expr ) );
            break;

        case 4:
            // A non-matching expression leaves the button's selection unchanged; this branch only
            // ever selects.
            if( expr.equals( (String)value ) )
                ((JRadioButton)component).setSelected( true );
            break;

        // A mode button shows its state through the bevel: a true expression draws it lowered,
        // false raised.
        case 5:
            ((JComponent)component).setBorder( 
                BorderFactory.createBevelBorder(
                    atob( expr ) ? BevelBorder.LOWERED : BevelBorder.RAISED ) );
            break;

        case 6:
            int value = atoi( expr );
            JScrollBar sb = (JScrollBar)component;
            // Mirrors the inversion in initScrollbarCore, for example inverter 100 and expression
            // "30" give position 70.
            if( inverted )
                value = inverter - value;
            sb.setValue( value );
            break;

        case 7:
            ((JSlider)component).setValue((int)(atof( display_expr ) * scale_mult));
            break;

        // Cases after default still match by label; types with no case, such as 1, 2 and 11, fall
        // here and do nothing.
        default:
            break;

        case 8:
        case 9:
        case 10:
        case 15:
            // Truncation is needed because a LimitPlainDocument rejects an over-long insert as a
            // whole; with a limit of 5, "abcdefg" becomes "abcde" instead of leaving the box
            // empty.
            if( text_maxchars > 0 && expr.length() > text_maxchars )
                expr = expr.substring( 0, text_maxchars ) ;

            JTextComponent txt;
            // Type 10 keeps its text area inside a scroll pane, so the text lives in
            // child_component.
            if( component_type == 10 )
                txt = (JTextComponent)child_component;
            else
                txt = (JTextComponent)component;

            // When the option is set, an editable box that has focus is left alone so model
            // updates do not overwrite what the user is typing.
            if( !( noEditBoxUpdatesWhileFocused && has_focus && txt.isEditable() ) )
            {
                txt.setText( expr );
                txt.setCaretPosition( 0 ); // Show the text from its start.
            }
            break;

        case 12:
            // A null expression leaves the list contents unchanged.
            if( expr != null ) initListbox( expr );
            break;

        case 13:
            if( expr != null ) initComboBox( expr );
            break;

        case 14:
        case 16:
            // Types 14 and 16 forward to setRtvControlValue, which does nothing in this class.
            setRtvControlValue( expr );
            break;
        }

    }

    /** A map number of -1 restores the component's original colour. */
    @Override
    public void setBackground( int mapno )
    {
        if( defaultBackground == null )
        {
            defaultBackground = component.getBackground();
            if( child_component != null )
                defaultChildBackground = child_component.getBackground();
        }

        // -1 selects the captured default; any other number is looked up in the model's colour
        // map.
        Color color = (mapno == -1)?
            defaultBackground: model.getColor( mapno );

        component.setBackground( color );
        if( child_component != null )
        {
            // On restore the child gets its own captured default; otherwise it gets the same
            // mapped colour as the outer component.
            if( mapno == -1 )
                color = defaultChildBackground;
            child_component.setBackground( color );
        }
    }

    /** A map number of -1 restores the component's original colour. */
    @Override
    public void setForeground( int mapno )
    {
        if( defaultForeground == null )
        {
            defaultForeground = component.getForeground();
            if( child_component != null )
                defaultChildForeground = child_component.getForeground();
        }

        Color color = (mapno == -1)?
            defaultForeground: model.getColor( mapno );

        component.setForeground( color );
        // A container's title is drawn by its TitledBorder, so the title colour follows the
        // foreground.
        if( component_type == 11 )
        {
            Border current_border = ((JComponent)component).getBorder();
            if (current_border != null)
                ((TitledBorder)current_border).setTitleColor( color );
        }
        if( child_component != null )
        {
            if( mapno == -1 )
                color = defaultChildForeground;
            child_component.setForeground( color );
        }
    }

    @Override
    protected Component addLabel (String s)
    {
		final JLabel label = new GmsJLabel(s, convertHorizAlignment(halign));
		// Opaque so that a background colour set through setBackground is painted.
		label.setOpaque(true);
		return label;
    }

	//
	// Label that draws text containing line breaks over several lines.
	//
	class GmsJLabel extends JLabel
	{
		public GmsJLabel(String s, int halign)
		{
			super(s, halign);
		}
		@Override
		public void paint(Graphics g)
		{
			// Counts lines by scanning for newlines; the loop stops when none remain or one is
			// found at index 0, so "a\nb\nc" gives 3 while "\nabc" gives 1 and paints the ordinary
			// way.
			String s = this.getText ();
			int y_count = 1; // number of lines in the text
			int pos = - 1;
			while (true)
			{
				pos = s.indexOf('\n', pos + 1);
				if (pos > 0)
					y_count++;
				else
					break;
			}
			// One line uses JLabel's own painting; otherwise the outer control draws the text line
			// by line.
			if (y_count == 1)
				super.paint(g); // only draw it the multi-line way if the text contains line breaks...
			else
				GmsJControl.this.drawMultiLineLabel (g, s);
		}
	}

    @Override
    protected Component addButton (String s)
    {
		JButton button = new JButton(s);
		button.setMargin(new Insets(1,1,1,1));
		button.setHorizontalAlignment(convertHorizAlignment(halign));
		// Clicks reach actionPerformed, which for type 2 notifies without changing value.
		button.addActionListener(this);
		return button;
    }

    @Override
    protected Component addCheckbox (String s, int check)
    {
        JCheckBox checkbox = new JCheckBox(s);
        // A Metal icon that draws its check mark in the component's foreground colour, so
        // setForeground also recolours the tick.
        checkbox.setIcon (new ColorableMetalCheckBoxIcon());
		checkbox.setMargin(new Insets(1,1,1,1));
		checkbox.setHorizontalAlignment(convertHorizAlignment(halign));
        checkbox.setSelected( check != 0 );
        // Item events go to itemStateChanged, which hands non-combo types to the base class.
        checkbox.addItemListener( this );
		return checkbox;
    }

    /**
     * Swaps in the foreground colour only while the check is drawn and restores the old colour so
     * later painting with the same Graphics is unaffected.
     */
    private class ColorableMetalCheckBoxIcon extends MetalCheckBoxIcon
    {
        private ColorableMetalCheckBoxIcon ()
        {
            super();
        }

        @Override
        protected void drawCheck (Component c, Graphics g, int x, int y)
        {
            Color old_color = g.getColor();
            g.setColor(c.getForeground());
            super.drawCheck(c, g, x, y);
            g.setColor(old_color);
        }
    }

    @Override
    protected Component addRadioButton (String s, boolean is_selected)
    {
		JRadioButton radiobutt = new JRadioButton(s);
		radiobutt.setMargin(new Insets(1,1,1,1));
		radiobutt.setHorizontalAlignment(convertHorizAlignment(halign));
        radiobutt.setSelected( is_selected );
        radiobutt.addItemListener( this );
		return radiobutt;
    }

    @Override
    protected Component addModeButton (String s, boolean lowered)
    {
		JButton button = new JButton(s);
		button.setMargin(new Insets(1,1,1,1));
		button.setHorizontalAlignment(convertHorizAlignment(halign));
        // Starts with the bevel for its state; updateDisplayExpr type 5 replaces it whenever the
        // state changes.
        button.setBorder( BorderFactory.createBevelBorder(
            lowered ? BevelBorder.LOWERED: BevelBorder.RAISED ) );
		button.addActionListener(this);
		return button;
    }

    /**
     * Maps 1 to LEFT and 3 to RIGHT; every other value, such as 0 or 2, gives CENTER.
     */
    public static int convertHorizAlignment (int msialign)
    {
        switch( msialign )
        {
        case 1:
            return SwingConstants.LEFT;
        case 3:
            return SwingConstants.RIGHT;
        }
        return SwingConstants.CENTER;
    }


    @Override
    protected Component addScrollbar ()
    {
        return new JScrollBar();
    }

    @Override
    protected void initScrollbarCore (int mode, int minval, int maxval, int unitinc, int pageinc)
    {
		// A JScrollBar's value can reach only maximum minus extent, so adding the page size lets
		// the thumb reach maxval, for example maxval 100 and pageinc 10 give maximum 110 and value
		// up to 100.
		int maxvalue = maxval + pageinc;
		try
        {
            JScrollBar sb = (JScrollBar)component;
            // Modes 1 and 3 are horizontal; every other mode is vertical.
            if (mode == 1 || mode == 3)
                sb.setOrientation (SwingConstants.HORIZONTAL);
            else
                sb.setOrientation (SwingConstants.VERTICAL);


	    	int value = atoi(display_expr);
			if( inverted )
				value = inverter - value;
			// Clamps the initial position into minval to maxvalue before it is handed to the
			// model.
			if( value > maxvalue )
				value = maxvalue;
			else if( value < minval )
				value = minval;

			sb.setValues (value, pageinc, minval, maxvalue);
			// Both increments use unitinc; pageinc serves only as the thumb extent.
			sb.setBlockIncrement (unitinc);
			sb.setUnitIncrement (unitinc);
            // Adjustment events go to a handler inherited from the base class.
            sb.addAdjustmentListener( this );
		}
        catch (Exception ex)
		{
            // Any exception, such as a component that is not a JScrollBar, leaves the scrollbar
            // without the remaining setup.
            ;
		}
    }

    @Override
    protected Component addScale ()
    {
        return new JSlider();
    }

    @Override
    public void initScale (int mode, double minval, double maxval, double delta, int nlablels, int nplaces)
    {
        JSlider slider;
        try
        {
            slider = (JSlider)component;
        }
        catch (Exception ex)
        {
            return;
        }

		// Modes 3 and 4 invert the slider and modes 1 and 3 make it horizontal, so 1 is
		// horizontal, 2 vertical, 3 horizontal inverted and 4 vertical inverted.
		if( mode == 3 || mode == 4 )
		{
			slider.setInverted( true );
		}

        if (mode == 1 || mode == 3)
		{
            slider.setOrientation (SwingConstants.HORIZONTAL);
		}
        else
		{
            slider.setOrientation (SwingConstants.VERTICAL);
		}

        // JSlider works in integers, so values are scaled by ten to the number of decimal places,
        // for example nplaces 2 gives 100 and minval 0.5 becomes 50.
        if( nplaces <= 0 )
            scale_mult = 1;
        else
            scale_mult = (int)Math.pow( 10.0, nplaces );

        int smin = (int)(minval*scale_mult);
        int smax = (int)(maxval*scale_mult);

        slider.setMinimum( smin );
        slider.setMaximum( smax );
        if( nlablels > 1 )
        {
            slider.setPaintTicks( true );
            // Spreads the labels evenly, for example range 0 to 100 with 5 labels gives spacing
            // 25; requiring more than one label avoids a division by zero.
            int major_ticks = (smax - smin)/(nlablels-1);
            slider.setMajorTickSpacing( major_ticks );
        }

        slider.setValue((int)(atof( display_expr ) * scale_mult));

        // Added after the initial setValue, so setting the starting position does not notify the
        // model.
        slider.addChangeListener( this );
    }

    @Override
    public void updateScaleMinMax (double minval, double maxval, int nlablels, double nplaces)
    {
        JSlider slider = (JSlider)component;

        // Computes its own multiplier the same way initScale does; scale_mult itself is not
        // changed here.
        int mult;
        if( nplaces <= 0 )
            mult = 1;
        else
            mult = (int)Math.pow( 10.0, nplaces );

        int smin = (int)(minval*mult);
        int smax = (int)(maxval*mult);

        slider.setMinimum( smin );
        slider.setMaximum( smax );
        if( nlablels > 1 )
        {
            slider.setPaintTicks( true );
            int major_ticks = (smax - smin)/(nlablels-1);
            slider.setMajorTickSpacing( major_ticks );
        }

        // With the change listener attached, these calls can fire stateChanged, which notifies
        // only when the scaled value differs from the stored one.
        slider.setValue((int)(atof( display_expr ) * mult));
    }

    @Override
    protected Component addPassField (String s)
    {
		JPasswordField passfield = new JPasswordField(s);
		// Pressing Enter reaches actionPerformed, which for type 15 copies the password into
		// value.
		passfield.addActionListener(this);
		return passfield;
    }

    /**
     * Set by the init methods for editable boxes; focusLost then sends the box's text to the
     * model.
     */
    protected boolean text_notify_on_lost_focus = false;
    /**
     * Zero means no limit, so updateDisplayExpr does no truncation.
     */
    protected int text_maxchars;

    @Override
    protected Component addTextField (String s)
    {
		JTextField textfield = new JTextField(s);
		textfield.addActionListener(this);
		return textfield;
    }

    @Override
    public void initTextField (int maxchars, int outputonly)
    {
        JTextField textfield = (JTextField) component;
        // Unlike initTextArea, this does not change the field's editability.
        if( outputonly == 0 )
            text_notify_on_lost_focus = true;

        if( maxchars > 0 )
        {
            text_maxchars = maxchars;
            // Installing a new document drops the current text, so the display expression is set
            // again afterwards.
            textfield.setDocument( new LimitPlainDocument( maxchars ) );
            textfield.setText( display_expr );
        }
    }

    @Override
    protected Component addTextArea( String s, boolean use_scroll_pane )
    {
        JTextArea textarea = new JTextArea( s );

        // Without a scroll pane the text area itself is the component and child_component stays
        // null.
        if( !use_scroll_pane )
            return textarea;

		JScrollPane sp = new JScrollPane( textarea );
        child_component = textarea;
		return sp;
    }

    @Override
    public void initTextArea( int maxchars, int outputonly )
    {
        JTextArea textarea;
        // Type 10 has its text area wrapped in a scroll pane, so it is reached through
        // child_component.
        if( component_type == 10 )
            textarea = (JTextArea)child_component;
        else
            textarea = (JTextArea)component;

        textarea.setEditable( outputonly == 0 );

        if( outputonly == 0 )
            text_notify_on_lost_focus = true;

        if( maxchars > 0 )
        {
            text_maxchars = maxchars;
            textarea.setDocument( new LimitPlainDocument( maxchars ) );
            textarea.setText( display_expr );
        }
    }

    /**
     * Rejects an insert as a whole when it would pass the limit, for example with limit 5 and 3
     * characters present, pasting "abc" beeps and inserts nothing.
     */
    protected class LimitPlainDocument extends PlainDocument
    {
        /** Maximum edit box text characters.
            Maxchars of less than 1 implies an infinite number of characters.
        */
        public int maxchars;

        public LimitPlainDocument( int maxchars )
        {
            super();
            this.maxchars = maxchars;
        }

        @Override
        public void insertString( int offs, String str,
            AttributeSet a ) throws BadLocationException
        {
            if( maxchars > 0 && getLength() + str.length() > maxchars )
                Toolkit.getDefaultToolkit().beep();
            else
                super.insertString( offs, str, a );
        }
    }

    @Override
    public Component getChildComponent()
    {
        // Null unless add* wrapped the widget in a scroll pane.
        return child_component;
    }

    @Override
    protected Component addContainer( String label )
    {
        JPanel panel = new JPanel();
        int hpos;
        // Maps halign 2 to centre and 3 to right; any other value gives left, unlike
        // convertHorizAlignment, whose fallback is centre.
        if( halign == 2 )
            hpos = TitledBorder.CENTER;
        else if( halign == 3 )
            hpos = TitledBorder.RIGHT;
        else
            hpos = TitledBorder.LEFT;
        panel.setBorder(
            BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), label, hpos, TitledBorder.TOP ) );
        return panel;
    }

    @Override
    public void setFont( int msmode, int size )
    {
        // The title is drawn by the border, so it takes the font the base class just applied.
        super.setFont( msmode, size );
        if( component_type == 11 )
        {
            Border current_border = ((JComponent)component).getBorder();
            if (current_border != null)
                ((TitledBorder)current_border).setTitleFont( component.getFont() );
        }
    }

    @Override
    protected Component addListbox ()
    {
		JList list = new JList();
        // Selection changes go to valueChanged; the list is returned wrapped in a scroll pane and
        // kept as child_component.
        list.addListSelectionListener( this );
		JScrollPane sp = new JScrollPane(list);
        child_component = list;
		return sp;
    }

    @Override
    public void initListbox( Object[] list )
    {
        JList listbox = (JList) child_component;
        // A null array clears the list.
        if( list != null )
            listbox.setListData( list );
        else
            listbox.setListData( new Object[ 0 ] );
    }

    @Override
    protected Component addComboBox ()
    {
		JComboBox combo = new JComboBox();
        // Selection changes arrive in itemStateChanged, case 13.
        combo.addItemListener( this );
		return combo;
    }

    @Override
    public void initComboBox( Object[] list )
    {
        JComboBox combo = (JComboBox) component;

        // Rebuilding can change the selected item, for example adding the first item to an empty
        // box, and the resulting item event may then notify the model.
        combo.removeAllItems();
        if( list != null )
        {
            for( int i=0; i<list.length; i++ )
                combo.addItem( list[ i ] );
        }
    }

    /** Create RTV Control Window. */
    @Override
    protected Component addRtvControl()
    {
        // Returns no widget here.
        return null;
    }

    /** Set Rtv Control Window Value. */
    protected void setRtvControlValue( String value )
    {
        // Does nothing in this class.
        ;
    }

    @Override
    public Object createButtonGroup()
    {
        ButtonGroup bg = new ButtonGroup();
        // The group starts with this control's own button; other buttons join through
        // addToButtonGroup.
        addToButtonGroup( bg );
        return bg;
    }

    @Override
    public void addToButtonGroup( Object obj )
    {
        try
        {
            ((ButtonGroup)obj).add( (AbstractButton)component );
        }
        catch( Exception ex ) { ; }
    }

    /********* Event callbacks.
    ********/

    @Override
    public void actionPerformed( ActionEvent evt )
    {
        // Types 2 and 5 notify without changing value; types 8 and 15 first copy the entered text
        // into value.
        switch( component_type )
        {

        case 2:
        case 5:
            valueChangeNotify();
            break;

        case 8:
            value = ((JTextComponent)component).getText();
            valueChangeNotify();
            break;

        case 15:
            value = String.valueOf( ((JPasswordField)component).getPassword() );
            valueChangeNotify();
            break;
        }
    }

	@Override
	public void stateChanged( ChangeEvent evt ) 
    {
        if( component_type == 7 )
        {
            JSlider sc = (JSlider)component;
            // Undoes the slider scaling, for example 250 with scale_mult 100 gives 2.5.
            double dval = ((double)sc.getValue())/scale_mult;
            // Notifies only when the number differs from the stored value, so programmatic
            // setValue calls with the same value do not echo back; a non-numeric stored value
            // always counts as a change.
            if( !( value instanceof Number && dval == ((Number)value).doubleValue() ) )
            {
                value = new Double( dval );
                valueChangeNotify();
            }
        }
    }

    @Override
    public void focusLost( FocusEvent evt )
    {
        // The base class handling runs before the text is read.
        super.focusLost( evt );

        JTextComponent txt;
        switch( component_type )
        {
        case 8:
        case 9:
            txt = (JTextComponent)component;
            break;
        case 10:
            txt = (JTextComponent)child_component;
            break;
        // Password text is read through getPassword, so this case notifies itself and returns;
        // types other than 8, 9, 10 and 15 do nothing further.
        case 15:
            JPasswordField textfield = (JPasswordField)component;
            if( text_notify_on_lost_focus )
            {
                value = String.valueOf( textfield.getPassword() );
                valueChangeNotify();
            }
            return;
        default:
            return;
        }

        if( text_notify_on_lost_focus )
        {
            value = txt.getText();
            valueChangeNotify();
        }
    }

    @Override
    public void focusGained( FocusEvent evt )
    {
        // Adds nothing to the base class handling.
        super.focusGained( evt );
    }

    @Override
    public void valueChanged( ListSelectionEvent evt )
    {
        // Notifies on every selection event, including those fired while a mouse drag is still
        // adjusting; with no selection the value becomes null.
        value = ((JList)child_component).getSelectedValue();
        valueChangeNotify();
    }

    @Override
    public void itemStateChanged( ItemEvent evt )
    {
        switch( component_type )
        {
        case 13:
            // A combo box fires DESELECTED for the old item and SELECTED for the new one; handling
            // only SELECTED gives one notification per change.
            if( evt.getStateChange() == ItemEvent.SELECTED )
            {
                value = ((JComboBox)component).getSelectedItem();
                valueChangeNotify();
            }
            break;
        default:
            super.itemStateChanged( evt );
        }

    }
}
