/*
 * Base class that turns a GMS control description into an AWT or Swing component and keeps it in
 * step with the model in both directions. The constructor records the type code and model;
 * initialize then picks one abstract factory method by that code, attaches the result to the
 * model's container, and runs one full update. Each later update applies bounds, colours, font,
 * visibility, sensitivity, label, value and display expression only where they differ from the
 * cached *_old values. User events from the listeners store a new value and call
 * valueChangeNotify, which writes the bound variable and sends the control's message unless
 * updating_value shows that the change came from update itself.
 */
package com.sl.gmsjrt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
   This is the base-class for all GMS controls.

   The class also implements listeners for different UI events that
   occur when interacting with a Java AWT control.
 */
public abstract class GmsControl
  implements AdjustmentListener, FocusListener, ItemListener
{
  /**
   * Type codes that initialize switches on to choose a factory method; setFont and
   * valueChangeNotify also test them, treating codes 8 to 10 and 15 as text types.
   */
  public static final int G_CT_LABEL      = 1;
  public static final int G_CT_BUTTON     = 2;
  public static final int G_CT_CHECKBOX   = 3;
  public static final int G_CT_RADIO_BTN  = 4;
  public static final int G_CT_MODE_BTN   = 5;
  public static final int G_CT_SCROLLBAR  = 6;
  public static final int G_CT_SCALE      = 7;
  public static final int G_CT_TEXT_FIELD = 8;
  public static final int G_CT_TEXT_AREA  = 9;
  public static final int G_CT_TEXT_AREA_SCROLL = 10;
  public static final int G_CT_CONTAINER        = 11;
  public static final int G_CT_LISTBOX          = 12;
  public static final int G_CT_COMBOBOX         = 13;
  public static final int G_CT_DATECHOOSER      = 14;
  public static final int G_CT_PASSWORD         = 15;
  public static final int G_CT_RTV_GENERIC      = 16;

  protected GmsModel               model;
  protected Component              component;
  /**
   * Stays -1 until the constructor sets it, and initialize sets it back to -1 for any code it does
   * not handle.
   */
  protected int                    component_type             = -1;
  protected boolean                uses_swing;
  /**
   * Set and cleared by focusGained and focusLost; update reads it to move focus away from an AWT
   * control that is being disabled.
   */
  protected boolean                has_focus                  = false;
  protected GmsPanelType           gms_panel;
  protected Container              container;
  protected GmsAppObject           owner_appobj;
  protected GmsControlManagerType  manager ;
  public String                    msg_strmsg;
  public Object                    value;
  public String                    display_expr;
  public String                    set_variable_name;
  public static boolean            noEditBoxUpdatesWhileFocused = false;

  /**
   * Caches of the last applied attributes. They start at -1, so the first update applies any value
   * other than -1.
   */
  protected int            bg_color_old             = -1;
  protected int            fg_color_old             = -1;
  protected int            sensitivity_old          = -1;
  protected int            visibility_old           = -1;
  /**
   * Besides its caching role, setFont reads this to repaint only once a font has already been
   * applied.
   */
  protected int            font_index_old           = -1;
  protected int            font_size_old            = -1;
  protected String         label_old;
  /**
   * rect_new is scratch space for the converted bounds and rect_old holds the bounds last applied;
   * setBounds runs only when the two differ.
   */
  protected Rectangle      rect_old, rect_new;
  protected int            halign;
  public String            control_name;

  /**
   * True while update runs updateDisplayExpr, so listener events fired by that programmatic change
   * do not write the variable or send the message.
   */
  protected boolean        updating_value;
  /**
   * Divisor that turns integer AWT scale positions into doubles in adjustmentValueChanged; this
   * class never assigns it.
   */
  protected int scale_mult;
  /**
   * For reversed scrollbars this holds max + min and positions map to inverter - position; with
   * min 0 and max 100, position 30 yields 70.
   */
  protected int inverter;
  protected boolean inverted;

  /**
   * Maps each thread to the control whose message it is dispatching. sendGmsMessage creates it
   * lazily.
   */
  private static Hashtable activeControls;
  
  /**
   * Only records the type and model; no component exists until initialize runs.
   */
  public GmsControl(int component_type, GmsModel model) {
    this.model          = model;
    this.component_type = component_type;

    this.rect_old = new Rectangle();
    this.rect_new = new Rectangle();
  }

  public void initialize(int bg_color,
			 int fg_color,
			 int sensitivity,
			 int visibility,
			 String label_strmsg,
			 int halign,
			 String msg_strmsg,
			 String numeric_value,
			 String display_expr,
			 String set_variable_name)
  {
	  // Passes font index and size 0, which setFont treats as no explicit font.
	  initialize(bg_color,
			  fg_color,
			  sensitivity,
			  visibility,
			  label_strmsg,
			  halign,
			  msg_strmsg,
			  numeric_value,
			  display_expr,
			  set_variable_name,
			  0,
			  0);
  }

  public void initialize(int bg_color,
                         int fg_color,
                         int sensitivity,
                         int visibility,
                         String label_strmsg,
                         int halign,
                         String msg_strmsg,
                         String numeric_value,
                         String display_expr,
                         String set_variable_name,
                         int font_index,
                         int font_size)
  {
	// Without a model container the method returns before any component is created, so component
	// stays null.
	if ((model == null) || (model.getContainer() == null)) {
		return;
	}

    setContainer(model.getContainer());
    this.halign = halign;

    switch (component_type) {
    case G_CT_LABEL:
      component = addLabel(label_strmsg);
      break;

    case G_CT_BUTTON:
      component = addButton(label_strmsg);
      break;

    case G_CT_CHECKBOX:
      // The initial checked state comes from display_expr: an integer for a checkbox, equality
      // with numeric_value for a radio button (so display_expr must be non-null), and true/false
      // or a number for a mode button.
      component = addCheckbox(label_strmsg, atoi(display_expr));
      this.display_expr = display_expr;
      break;

    case G_CT_RADIO_BTN:
      component =
        addRadioButton(label_strmsg, display_expr.equals(numeric_value));
      this.display_expr = display_expr;
      break;

    case G_CT_MODE_BTN:
      component = addModeButton(label_strmsg, atob(display_expr));
      this.display_expr = display_expr;
      break;

    case G_CT_SCROLLBAR:
      component = addScrollbar();
      break;

    case G_CT_SCALE:
      component = addScale();
      break;

    case G_CT_DATECHOOSER:
    case G_CT_RTV_GENERIC:
      component = addRtvControl();
      break;
      
    case G_CT_TEXT_FIELD:
      component = addTextField(display_expr);
      this.display_expr = display_expr;
      break;

      case G_CT_PASSWORD:
        component = addPassField(display_expr);
        this.display_expr = display_expr;
        break;

    case G_CT_TEXT_AREA:
      component = addTextArea(display_expr, false);
      this.display_expr = display_expr;
      break;

    case G_CT_TEXT_AREA_SCROLL:
      component = addTextArea(display_expr, true);
      this.display_expr = display_expr;
      break;

    case G_CT_CONTAINER:
      component = addContainer(label_strmsg);
      break;

    case G_CT_LISTBOX:
      component = addListbox();
      break;
    case G_CT_COMBOBOX:
        component = addComboBox();
      break;

    default:
      // An unknown code leaves the control without a component, and the method returns before
      // attaching or updating.
      component_type = -1;
      return;
    }

    // Caching the label before update makes update see no label change, so updateLabel is not
    // called for the text the factory already used.
    this.label_old         = label_strmsg;
    this.set_variable_name = set_variable_name;

    this.attachToContainer();
    // First update, with a null matrix and zero bounds. Because the caches are -1, it applies
    // colours, font, visibility and sensitivity. For types whose display_expr was stored above,
    // updateDisplayExpr is skipped; label_strmsg and msg_strmsg must be non-null here.
    this.update(null, 0, 0, 0, 0,
                bg_color, fg_color, sensitivity, visibility,
                label_strmsg, msg_strmsg, numeric_value,
                display_expr, font_index, font_size);

    // Focus events arrive on the child component when a subclass exposes one, so has_focus is
    // tracked there.
    if (getChildComponent() != null) {
      // install the focus listener on the child component, if any
      getChildComponent().addFocusListener(this);
    }
    else {
      // otherwise install the focus listener on the component
      // itself
      component.addFocusListener(this);
    }
  }

  /**
   * Negative arguments are clamped to 0. An index of 0 leaves font null, while a non-zero index
   * with size 0 uses size 12; for example (3, 0) requests model.getFont(12, 3).
   */
  public void setFont(int font_index,  int font_size)
  {
    font_index = Math.max(font_index, 0);
    font_size  = Math.max(font_size , 0);

    Font font = null;
    Component c = getChildComponent();
    if (c == null) c = component;

    if (font_index != 0) {
      /** the GMS font size default value (size is _not_ given in the GMS file  ) is implemented here */
      if (font_size == 0) {
        font_size = 12;
      }

      font = model.getFont(font_size, font_index);
    }

    // A null font is applied to every type except the text types (8 to 10) when GMS.isJSharp is
    // set. Repainting waits until font_index_old is at least 0, so the initial update does not
    // repaint.
    if ((font != null) || (!GMS.isJSharp) || ((component_type < G_CT_TEXT_FIELD) || (component_type > G_CT_TEXT_AREA_SCROLL)))  {
      c.setFont(font);
      if (font_index_old >= 0) {
        c.repaint();
      }
    }
  }

  public void setSetVariable(String set_variable_name) {
    this.set_variable_name = set_variable_name;
  }

  /**
   * gms_panel is non-null only when the container is a GmsPanelType; attaching and removing then
   * go through its control manager instead of the container.
   */
  private void setContainer(Container container) {
    this.container = container;

    if (this.container instanceof GmsPanelType) {
      this.gms_panel = (GmsPanelType)this.container;
    }
    else {
      this.gms_panel = null;
    }
  }

  private void attachToContainer() {
    if (this.gms_panel != null) {
      this.gms_panel.getControlManager().add(this, 0);
    }
    else {
      // Index 0 puts the component in front of siblings that were added earlier in AWT's z-order.
      this.container.add(component, 0);
    }
  }

  public void removeFromContainer() {
    if (this.gms_panel != null) {
      GmsControlManagerType mgr = this.gms_panel.getControlManager();
      mgr.remove(this);
    }
    else {
      this.container.remove(this.component);
    }
  }

  /**
   * Returns false only when the control still sits in a different container that is showing;
   * update then applies nothing. Otherwise the control moves into the model's current container if
   * needed, and its bounds are converted through model.convertRect with vtm.
   */
  private boolean placeComponent(GmsMatrix vtm , int x, int y, int width, int height)
  {
    // leave the control alone while it sits in another, still showing
    // container than the model's current one
	if (this.container != this.model.getContainer()) {
		if (this.container.isShowing()) {
			return false;
		}
	}

    // The model's container may have been replaced since the last call, so the control is
    // re-parented and attached again.
    if (component.getParent() != this.model.getContainer()) {
      setContainer(this.model.getContainer());
      attachToContainer();
    }


    rect_new.setBounds(x, y, width, height);
    model.convertRect(vtm, rect_new);
    // Skipping unchanged bounds avoids setBounds and validate on every update.
    if (!rect_new.equals(rect_old)) {
      component.setBounds(rect_new);
      rect_old.setBounds(rect_new.x, rect_new.y, rect_new.width, rect_new.height);
      component.validate();
    }
    	
    return true;
  }
  
  public void updateBounds(GmsMatrix vtm, int x, int y, int width, int height) {
	  // The result is ignored; only the geometry is updated.
	  placeComponent(vtm, x, y, width, height);
  }
  
  public void update(GmsMatrix vtm,
                     int x, int y, int width, int height,
                     int bg_color, int fg_color,
                     int sensitivity, int visibility,
                     String label_strmsg, String msg_strmsg,
                     Object value,
                     String display_expr)
  {
	  // Passes font 0,0. If a font was applied earlier, calling through this overload counts as a
	  // change and setFont(0, 0) sets a null font.
	  update(vtm,
			  x, y, width, height,
			  bg_color, fg_color,
			  sensitivity, visibility,
			  label_strmsg, msg_strmsg,
			  value,
			  display_expr,
			  0, 0);
  }
  
  public void update(GmsMatrix vtm,
                     int x, int y, int width, int height,
                     int bg_color, int fg_color,
                     int sensitivity, int visibility,
                     String label_strmsg, String msg_strmsg,
                     Object value,
                     String display_expr,
                     int font_index, int font_size)
  {
    // When placement is declined, none of the other attributes are touched.
    if (!placeComponent(vtm, x, y, width, height)) {
    	return;
    }

    if (bg_color != this.bg_color_old) {
      setBackground(bg_color);
      this.bg_color_old = bg_color;
    }

    if (fg_color != this.fg_color_old) {
      setForeground(fg_color);
      this.fg_color_old = fg_color;
    }

    if ((font_index != this.font_index_old) || (font_size != this.font_size_old)) {
      setFont(font_index, font_size);
      this.font_index_old = font_index;
      this.font_size_old  = font_size;
    }

    // setVis keeps its own cache, so the call costs nothing when visibility has not changed.
    setVis(visibility);

    if (sensitivity != this.sensitivity_old) {
      boolean sens = (sensitivity != 0);
      this.component.setEnabled(sens);

      if (getChildComponent() != null) {
        getChildComponent().setEnabled(sens);
      }

      // An AWT component that is being disabled while it has focus hands focus to the next
      // component.
      if (!sens && !uses_swing && has_focus) {
        this.component.transferFocus();
      }

      this.sensitivity_old = sensitivity;
    }

    // equals is called on label_strmsg and msg_strmsg, so callers must pass non-null strings.
    if (!label_strmsg.equals(this.label_old)) {
      this.label_old = label_strmsg;
      updateLabel(label_strmsg);
    }

    if (!msg_strmsg.equals(this.msg_strmsg)) {
      this.msg_strmsg = msg_strmsg;
    }

    // A null value keeps the previous value.
    if ((value != null) && (!value.equals(this.value))) {
      this.value = value;
    }

    if ((display_expr != null) && (!display_expr.equals(this.display_expr))) {
      this.display_expr = display_expr;

      // Guards against the change listeners that updateDisplayExpr may trigger; see
      // valueChangeNotify.
      this.updating_value = true;
      updateDisplayExpr(display_expr);
      this.updating_value = false;
    }
  }

  public void setVis( int visibility) {
    if (visibility != this.visibility_old) {
      this.component.setVisible(visibility != 0);
      this.visibility_old = visibility;
    }
  }

  public abstract void updateDisplayExpr(String display_expr);
  public abstract void updateLabel(String label_strmsg);
  public abstract void setBackground(int bg_color);
  public abstract void setForeground(int fg_color);

  protected abstract Component addLabel(String label_strmsg);
  protected abstract Component addButton(String label_strmsg);
  protected abstract Component addCheckbox(String label_strmsg, int checked);
  protected abstract Component addRadioButton(String label_strmsg,
					      boolean checked);
  protected abstract Component addModeButton(String label_strmsg,
					     boolean pressed);
  protected abstract Component addScrollbar();
  /**
   * Fills in defaults before handing over to the subclass. A non-positive block increment becomes
   * a tenth of the range, so min 0 and max 250 give 25, while max 5 gives 0, which becomes 1. A
   * non-positive visible amount becomes 1.
   */
  public void initScrollbar(int orientation,
			    int min, int max,
			    int visibleAmount, int blockIncrement)
  {
    if (blockIncrement <= 0) {
      blockIncrement = Math.abs(max - min) / 10;

      if (blockIncrement <= 0) {
	blockIncrement = 1;
      }
    }

    if (visibleAmount <= 0) {
      visibleAmount = 1;
    }

    // orientations 3 and 2 run the value in reverse direction
    if ((orientation == 3) ||
	(orientation == 2)) {
      this.inverter = max + min;
      this.inverted = true;
    }
    else {
      this.inverter = 0;
      this.inverted = false;
    }

    initScrollbarCore(orientation, min, max, visibleAmount, blockIncrement);
  }
  protected abstract void initScrollbarCore(int orientation,
				    int min, int max,
				    int visibleAmount, int blockIncrement);
  protected abstract Component addScale();
  public abstract void initScale(int numDigitsLeft, double min, double max,
                                 double labelStep, int sliderOrientation,
                                 int tickType);

  public abstract void updateScaleMinMax(double min, double max,
                                         int sliderOrientation,
                                         double labelStep);

  protected abstract Component addTextField(String value_strmsg);
  public abstract void initTextField(int columns, int maxlength);
  
  protected abstract Component addPassField(String value_strmsg);

  protected abstract Component addTextArea(String value_strmsg,
					   boolean scrolling);
  public abstract void initTextArea(int rows, int columns);

  protected abstract Component addContainer(String label_strmsg);
  public abstract Object createButtonGroup();
  public abstract void addToButtonGroup(Object button_group);
  
  protected abstract Component addListbox();
  public abstract void initListbox(Object[] items);
  
  protected abstract Component addComboBox();
  protected abstract Component addRtvControl();
  public abstract void initComboBox(Object[] items);
  
  /**
   * Splits trimmed, newline-separated text into items. For example, "a\nb" gives two items and
   * "a\n\nb" gives "a", "" and "b". Empty text clears the list through initListbox(null), and null
   * does nothing.
   */
  public void initListbox(String values) {
    int idx, pos, last;

    if (values == null) {
      return;
    }

    values = values.trim();

    if (values.length() == 0) {
      initListbox((Object[])null);
      return;
    }

    idx = 1;
    // Counts newlines to size the array. A test of > 0 is enough because trimmed text never starts
    // with a newline.
    for (pos = 0; (pos = values.indexOf('\n', pos)) > 0; pos++) {
      idx++;
    }

    String[] items = new String[idx];
    idx = 0;
    for (last = 0; (pos = values.indexOf('\n', last)) > 0; last = pos + 1) {
      items[idx++] = values.substring(last, pos);
    }

    // The text after the last newline, or the whole string when there is none, becomes the final
    // item.
    items[idx] = values.substring(last);
    initListbox(items);
  }
  
  /**
   * Same splitting as initListbox(String), applied to a combo box.
   */
  public void initComboBox(String values) {
      int idx, pos, last;

      if (values == null) return;

      values = values.trim();

      if (values.length() == 0) {
        initComboBox((Object[])null);
        return;
      }

      idx = 1;
      for (pos = 0; (pos = values.indexOf('\n', pos)) > 0; pos++) {
        idx++;
      }

      String[] items = new String[idx];
      idx = 0;
      for (last = 0; (pos = values.indexOf('\n', last)) > 0; last = pos + 1) {
        items[idx++] = values.substring(last, pos);
      }

      items[idx] = values.substring(last);
      initComboBox(items);
    }


  public void itemStateChanged(ItemEvent ie) {
    switch (this.component_type) {
    case G_CT_CHECKBOX:
      // A checkbox reports 1 or 0 and notifies on both select and deselect.
      if (ie.getStateChange() == ItemEvent.SELECTED) {
        this.value = new Integer(1);
      }
      else {
        this.value = new Integer(0);
      }
      this.valueChangeNotify();
      break;

    case G_CT_RADIO_BTN:
      // A radio button notifies only on selection and keeps its current value.
      if (ie.getStateChange() == ItemEvent.SELECTED) {
        this.valueChangeNotify();
      }
      break;

    case G_CT_LISTBOX:
      if (ie.getStateChange() == ItemEvent.SELECTED) {
        // The component must be a java.awt.List here; the value becomes the selected item's text.
        this.value = ((List)component).getSelectedItem();
        this.valueChangeNotify();
      }
      break;

    default:
      break;
    }
  }

  /**
   * Reversed orientations are mapped back first. A non-Swing scale then divides by scale_mult, so
   * position 1234 with scale_mult 100 gives 12.34. The control notifies only when the new number
   * differs from the stored one.
   */
  public void adjustmentValueChanged(AdjustmentEvent ae) {
    int value = ae.getValue();
    if (this.inverted) {
      value = this.inverter - value;
    }

    if ((this.component_type == G_CT_SCALE) && (!this.uses_swing)){
      double val = (double)value / (double)this.scale_mult;

      if ((!(this.value instanceof Number)) ||
	  (val != ((Number)this.value).doubleValue())) {

	this.value = new Double(val);
	this.valueChangeNotify();
      }
    }
    else {
      // For other types the value is stored as an Integer. A previous value that is not an Integer
      // always counts as a change.
      if ((!(this.value instanceof Integer)) ||
	  (value != ((Number)this.value).intValue())) {

	this.value = new Integer(value);
	this.valueChangeNotify();
      }
    }
  }

  public void focusLost(FocusEvent fe) {
    has_focus = false;
  }

  public void focusGained(FocusEvent fe) {
    has_focus = true;
  }
  
  public Component getComponent() {
    return(this.component);
  }

  public Component getChildComponent() {
    return(null);
  }

  public int getComponentType() {
    return(component_type);
  }

  /**
   * Does nothing while update is applying a display expression.
   */
  protected void valueChangeNotify() {
    if (!this.updating_value) {
      this.setVariable();
      this.sendGmsMessage();

      if ((this.component_type == G_CT_TEXT_FIELD) ||(this.component_type == G_CT_PASSWORD) ||
          (this.component_type == G_CT_TEXT_AREA ) ||
          (this.component_type == G_CT_TEXT_AREA_SCROLL)) {
        // For text types, clearing display_expr makes the next update reapply any non-null display
        // expression, even one equal to the last.
        this.display_expr = null;
      }
    }
  }

  /**
   * Sends the message only when there is a panel and msg_strmsg is non-empty (it must be
   * non-null). The current thread is registered around invokeMessage so that handlers can find
   * this control through getActiveControl.
   */
  protected void sendGmsMessage()
  {
    if ((this.gms_panel != null) && (this.msg_strmsg.length() > 0)) {
      if (activeControls == null) {
        activeControls = new Hashtable<Thread, GmsControl>(4);
      }

      activeControls.put(Thread.currentThread(), this);

      this.gms_panel.invokeMessage(this.msg_strmsg, this.value);

      activeControls.remove(Thread.currentThread());
    }
  }

  /**
   * Returns the control whose message the calling thread is currently dispatching, or null.
   */
  public static GmsControl getActiveControl() {
    if (activeControls == null) {
      return(null);
    }
    else {
      return((GmsControl)activeControls.get(Thread.currentThread()));
    }
  }

  /**
   * Writes value into the variable named set_variable_name, looked up in the owner application
   * object if one is set and in the model otherwise. It returns early on a missing model, a null
   * value, an empty or null name, or an unknown name.
   */
  protected void setVariable() {
  	if (model == null) {
      return;
    }
    if ((this.value == null) ||
        (this.set_variable_name == null)) {
      return;
    }
    if (set_variable_name.length() == 0) {
    	return;
    }

    GmsModelVariables  mlv;
    if (this.owner_appobj != null) {
      mlv = this.owner_appobj;
    }
    else {
      mlv = model;
    }

    int varidx = mlv.getVarIndex(this.set_variable_name);
    if (varidx < 0) {
    	return;
    }
    
    // The type code from getGmsVarTypes selects the conversion: Numbers are narrowed, and Strings
    // are parsed with atoi or atof or stored as they are. Other type codes write nothing but still
    // refresh the panel.
    int    type = mlv.getGmsVarTypes()[varidx];
    switch (type) {
    case 2: // integer variable
      if (this.value instanceof Number) {
        mlv.setGmsVar(varidx, ((Number)this.value).intValue());
        break;
      }

      if (this.value instanceof String) {
        mlv.setGmsVar(varidx, atoi((String)this.value));
      }
      break;

    case 8: // real variable
      if (this.value instanceof Number) {
        mlv.setGmsVar(varidx, ((Number)this.value).doubleValue());
        break;
      }
      if (this.value instanceof String) {
        mlv.setGmsVar(varidx, atof((String)this.value));
      }
      break;

    case 256: // string variables
    case 512:
      if (this.value instanceof String) {
        mlv.setGmsVar(varidx, (String)this.value);
      }
      else {
        mlv.setGmsVar(varidx, this.value.toString());
      }
      break;
    }

    // Refreshes the panel so the new variable value shows at once.
    if (this.gms_panel != null) {
      this.gms_panel.updateGms();
    }
  }

  public void setOwnerAppObject(GmsAppObject app_obj) {
    owner_appobj = app_obj;
  }

  public GmsAppObject getOwnerAppObject() {
    return (owner_appobj);
  }

  /**
   * Paints the background, then draws the text line by line. Newlines are returned as tokens, so
   * each one advances the line and consecutive newlines leave blank lines. The baseline is ascent
   * + line * height.
   */
  protected void drawMultiLineLabel(Graphics g, String value_strmsg) {
	  Component component = this.component;
	  
    Dimension dimension = component.getSize();
    g.setColor(component.getBackground());
    g.fillRect(0, 0, dimension.width, dimension.height);
    g.setColor(component.getForeground());

    FontMetrics fm      = component.getFontMetrics(component.getFont());

    int         y       = 0;
    int         height  = fm.getHeight();
    int         ascent  = fm.getMaxAscent();

    StringTokenizer st = new StringTokenizer(value_strmsg, "\n", true);
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();

      if (tok.equals("\n")) {
        y++;
      }
      else {
        // Left alignment uses a 5-pixel margin. With width 200 and text width 60, centring gives x
        // = 70 and right alignment gives x = 135.
        int x     = 5;
        int strlw = fm.charsWidth(tok.toCharArray(),
                                  0, tok.length());

        // 2: centered, 3: right aligned
        if (this.halign == 2) {
          x = dimension.width / 2 - strlw / 2;
        }
        else if (this.halign == 3) {
          x = dimension.width - strlw - 5;
        }
        g.drawString(tok, x, ascent + y * height);
      }
    }
  }

  public boolean getVisible() {
    // True until visibility 0 has been applied, including before the first setVis while the cache
    // is still -1.
    return(this.visibility_old != 0);
  }

  /**
   * Sends "g_controls_created" with the whole array through the first control's panel, provided
   * that control exists and has a panel.
   */
  public static void controlsCreated(GmsControl[] controls) {
    if (controls != null) {
      if ((controls.length > 0) &&
          (controls[0] != null) && (controls[0].gms_panel != null)) {
        controls[0].gms_panel.invokeMessage("g_controls_created", controls);
      }
    }
  }

  /**
   * Text that is not numeric gives 0.0.
   */
  public static double atof(String s) {
     try {
      return Double.valueOf(s).doubleValue();
     } catch ( NumberFormatException e) {
      return 0.0;
     }
   }

   /**
    * Falls back to atof and truncates: "3.7" gives 3 and "abc" gives 0.
    */
   public static int atoi(String s) {
     try {
        return Integer.valueOf(s).intValue();
     } catch ( NumberFormatException e) {
        return (int)atof(s);
     }
   }

   /**
    * Only the exact strings "false" and "true" are matched as words; other text counts as true
    * when atoi gives non-zero, so "1.5" is true and "0.4" is false.
    */
   public static boolean atob(String s) {
     if (s.equals("false"))
       return false;
     else if (s.equals("true"))
       return true;
     else {
       return (atoi(s) != 0);
     }
   }
}
