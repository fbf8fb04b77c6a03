package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsPanelType;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

// This class supports loading style sheets and applying them
// to one or more instances of the GmsRtViewPanel.
// The classes in the style sheets can look something like this.
// Note: No special characters in the values portion for now.
//
//  in the basemodel class:
//     .m_basemodel { backgroundColor:"darkGray"; dragBorderColor:"LightGray"; }
//
//  for controls
//     .rtv-controls { backgroundColor:"LightGray"; paint:"brown"; }
//
//  for graphs 
//     .rtv-graphs { backgroundColor:-23; } 
//
//  for all node icons
//     .rtv-all { backgroundColor:"LightGrgay:light"; font:"Arial"; fontStyle:"bold"; foreground:blue; fontSize:10; }
//
//  As the style sheets are applied to the panels, the engine
//  applies "common" styles (that can apply to any node in the panel)
//  and then the class-specific styles to each node:
//
//   common
//   class specific
//
// Common style lists go to graphical nodes (never to model panels).
// They can override the properties of the various containers.
//
// Class-specific styles are contained in one or more classes
// and get applied as they appear to either model panels (if the node is a model panel)
// or to graphical nodes of a specific class. So, this let's you
// write classes specifically for models, or at the same time write classes
// that apply generically to node objects:
//
//  class stuff: shape, backgroundColor == applied to a generic rectangle GmsRtNode
//    does NOT apply to model panels
//  m_motor: color, rpm, model:"Ford"  == gets applied to m_motor only
//

// Used Propertly Names
//  backgroundColor
//  color
//  


// Style sheets are designed to work with name/value pairs in much the same manner as a gms file:
//   name:value
// Most values should be quoted with " " and separated with ;
//  backgroundColor:"LightGray";
//  font:Arial;
//  shape and other integer types can be specified using values or the string names
//  shape:3
//  shape:"polygon"
// color values should be proceeeded by a # sign if specified using RGB components
//  color:#CC0000 
// Otherwise color values are interpreted in the same context as color palettes in the model
// 

public class GmsRtViewStyleSheetHandler
{
	// incoming style sheet information is organized hierarchically:
	//  first by style sheet name
	//  then by stylesheet class name
	//  then by property
	// The style sheet name is specified in a vector of strings
	// and the information is merged going down the vector
    Hashtable<String, Hashtable<String, StyleClass>> sheets = new Hashtable<String, Hashtable<String, StyleClass>>();	
	
	int lineNumber = 0;
	String pendingName = null;
	String currentClassName = null;
	
	/**
	 * Reused for every class, with tokenCount counting only the current class. One class body
	 * holds at most 4096 names and values (2048 pairs).
	 */
	String[] tokenValues = new String[4096];			// big buffer. We could handle dynamic buffer allocation later...
	int tokenCount = 0;
	String currentSheetName = "";
	public static String PROP_FILTER_VARNAME = "__ssPropFilter";	/* If property names are added to an array var with this name 
		in a graphical object, only properties in this list will be allowed to be set for that object. Implicitly, properties 
		can also be set from the bottom level of override lists */
	
	// the style class names are either specified by name via a [class=?] style spec
	// of they are instance or class names like "GmsRtModelPanel" or "GmsImageNode"
	// or "GmsControl". In each of these cases, we load all matching style classes

	// load the requested stylesheet or do nothing if it already loaded. We index the sheets by the name passed in.
	
	/* Style sheets can inherit properties from previous style sheets specified in the list, going from client-side forward. Examples:
	 * An application might apply style sheets in this order:
	 *   env:chem_env:assess_env:coag_panel
	 * This will cause all properties specified in classes of the values listed to become the property list loaded for each object,
	 * with properties from the new sheets overriding the ones set for earlier sheets. Another example:
	 *   coag_panel:chem_panel
	 * would override all the settings in the coag_panel sheet with the ones in chem_panel and merge the rest. And so forth.
	 */

	private void loadSingleStyleSheet(String sheetName)
	{
		// Ensure that only one thread at a time can be manipulating or even loading
		// the style sheet. This is to prevent one thread from finding that an RTS is 
		// in the process of being and then trying to apply it (when its only partway
		// loaded).
		
		synchronized (sheets)
		{
			// The parse state (lineNumber, currentClassName, tokenValues, tokenCount,
			// currentSheetName) lives in fields, so two loads must not run at once.
			_loadSingleStyleSheet(sheetName);		
		}
	}
	
	private void _loadSingleStyleSheet(String sheetName)
	{
		// The empty table is registered before the file is opened. A missing or unreadable file
		// therefore counts as loaded: it is never retried and contributes no classes.
		if(sheets.get(sheetName) != null)	// already loaded?
			return;
		
		// if it's not found in the default folder, try the gmsjrtview style sheets folder
		sheets.put(sheetName, new Hashtable<String, StyleClass>());
		String fname = sheetName;
		if(!fname.endsWith(".rts"))
			fname = fname + ".rts";
		
    	BufferedReader br = GMS.openBufferedReader(fname);
    	if(br == null)		// try another folder
    		br = GMS.openBufferedReader("com/sl/gmsjrtview/" + fname);
    	
    	if(br==null)
    	{
    		System.out.println("ERROR: cannot find file: " + fname);
    		return;
    	}
    	
    	currentSheetName = sheetName;
    	String str = null;
    	int prevState = 0;
    	this.lineNumber = 0;
    	this.currentClassName = null;
    	this.tokenCount = 0;
    	
    	// prevState is not reset per line, so a class body may span several lines.
    	while(true)
    	{
    		try{
    			str = br.readLine();
    		}catch(IOException ioe){
    			str = null;
    		}
    		
    		if(str==null)
    			break;

    		++lineNumber;
    		// Only a '#' in the first column marks a comment; an indented '#' is parsed as a
    		// token.
    		if(str.startsWith("#")) continue;	// comment
    		// Delimiters come back as their own tokens, so each brace, colon, semicolon, quote and
    		// single blank reaches the state machine separately.
    		StringTokenizer st = new StringTokenizer(str, " \t{}:;\"", true);
    		while(st.hasMoreTokens())
    		{
    			int tokenType = 0;
    			String token = st.nextToken();
    			if(token==null || token.equals("")) continue;
    			// Outside quotes, spaces and tabs are dropped. In states 5 and 6 (just after or
    			// inside an opening quote) they are passed on, so quoted values keep their spaces.
    			if((prevState == 5 || prevState == 6) || (!token.equals(" ") && !token.equals("\t")))
    			{
    					// allow string definitions to capture spaces
	    				// ignore spaces within the definink a name
	    				// but not otherwise
	    				// assume no spaces in a quoted list for now
     		
    					if(token.equals("{")) tokenType = 1;
    					else if(token.equals("}")) tokenType = 2;
    					else if(token.equals(":")) tokenType = 3;
    					else if(token.equals(";")) tokenType = 4;
    					else if(token.equals("\"")) tokenType = 6;
    					else tokenType = 5;
    			
    					prevState = processToken(prevState, tokenType, token, sheetName, lineNumber);
    				}
    			}
    	}	
    	
    	if(br!=null)
    		try { br.close(); } catch(IOException ioe) {}; br = null;
    	
    	currentSheetName = "";
	}



	private int processToken(int state, int tokenType, String token, String filename, int lineNumber)
	{
		int newstate = state;
		
		// States: 0 expects a class name, 1 expects '{', 2 expects a property name or '}', 3
		// expects ':', 4 expects a bare value or an opening quote, 5 is just after the opening
		// quote, 6 is inside a quoted value, 7 expects ';' or '}'. A parse error leaves the state
		// unchanged, so unexpected tokens are skipped until an expected one arrives.
		switch(state)
		{
			case 0:		// initial
						switch(tokenType)
						{
							// A '}' with no open class is reported and discards any pending class
							// name and values.
							case 2:		parseError(token); 
										endClass(); 
										newstate=0;
										break;
							case 5:		// use as a possible code definition
										// The class name is one token, so a comma-separated list
										// such as a,b is stored whole and split in endClass.
										storeClassName(token);
										newstate=1;
										break;
							default:	parseError(token);
										break;	
						}
						break;
			case 1:		// initial...
						switch(tokenType)
						{
							case 1: 	newstate = 2;
										break;
							case 2:		parseError(token); 
										endClass();
										newstate=0;
										break;
							default:	parseError(token);
										break;	
						}
						break;
			case 2:		// within
						switch(tokenType)
						{
							case 2:		endClass(); newstate=0; break;
							case 5:		storeString(token); newstate=3; break;
							default:	parseError(token); break;
						}
						break;
				
			case 3:		// expect either token (if must be category) or :
						switch(tokenType)
						{
							case 2: // invalid
									parseError(token); 
									endClass();
									newstate=0;
									break;
							case 3:		newstate = 4; break;
							default: 	parseError(token); break;
						}		
						break;
				
			case 4:		// expect either value 
						switch(tokenType)
						{
							case 2: // invalid
									parseError(token); 
									endClass();
									newstate=0;
									break;
							// An unquoted value is a single token; a second word before ';' is
							// reported and dropped.
							case 5: 	storeString(token); 
									newstate = 7;
								 	break;
							case 6: 	newstate = 5; break;
							default: 	parseError(token); break;
						}		
						break;
							
			case 5:		// expect a string because we are within quotes
						switch(tokenType)
						{
							// Empty quotes still store a value, so the name/value count stays
							// even.
							case 6: 	storeString("");		// no need to begin accumulating; base string is ""
										newstate = 7; 
										break;
							// Any non-quote token starts the value here, including a space, brace,
							// colon or semicolon, so these characters survive inside quotes.
							default:	storeString(token); 
										newstate = 6; 
										break;
						}

						break;
						
			case 6:		// expect a string because we are within quotes
						switch(tokenType)
						{
							case 6: 	newstate = 7; break;
							default:	appendString(token); 
										newstate = 6; 
										break;
						}
									
						break;
				
			case 7:		// expect end quote, a separator, or a close brace
						switch(tokenType)
						{
							case 2:		endClass(); newstate=0; break;  // finish the class entry
							// A ';' returns to state 2, so a trailing ';' before '}' is accepted.
							case 4:		newstate = 2; break;
							default:	parseError(token); break;
						}		
						break;
		}

		return newstate;
	}
	
	
	// display info
	private void parseError(String token)
	{
		System.out.println("ERROR: parse error at line: " + lineNumber + ", token: " + token);
	}
	
	// initialize the name of a group of codes
	private void startClass()
	{
		currentClassName = null;
		tokenCount = 0;
	}
	
	private void storeClassName(String classname)
	{
		currentClassName = classname;
	}

	// localized function for building up a string of symbols
	private void  storeString(String additionalString)
	{
		tokenValues[tokenCount++] = additionalString;
	}

	// localized function for building up a string of symbols
	private void  appendString(String additionalString)
	{
		// Appends to the last stored value, e.g. tokens Light, space, Gray become "Light Gray".
		tokenValues[tokenCount-1] = tokenValues[tokenCount-1] + additionalString;
	}

	
	// when the class definition is done, dump the updated style contents into the style sheet
	private void endClass()
	{
		if(this.currentClassName == null)
		{
			startClass();
			return;
		}
		
		if(this.currentSheetName.length() == 0)
		{
			System.out.println("ERROR: Style sheet name required.");
			return;
		}
		
		Hashtable<String, StyleClass> sheetContents = (Hashtable<String, StyleClass>)sheets.get(this.currentSheetName);
		if(sheetContents == null)
		{
			sheetContents = new Hashtable<String, StyleClass>();
			sheets.put(this.currentSheetName, sheetContents);
		}
		
		// An odd count means a name lost its value (for example "a }"). The whole class body is
		// then discarded, not just the last name.
		if(this.tokenCount % 2 > 0)
		{
			System.out.println("ERROR: Bad property syntax for " + this.currentClassName + ". Cannot add properties.");
			startClass();
			return;
		}
		
		// Copied because tokenValues is reused by the next class.
		String[] nvpairs = new String[this.tokenCount];			// name/value pairs
		for(int i=0; i<this.tokenCount; ++i)
			nvpairs[i] = tokenValues[i];
		
		if(currentClassName.lastIndexOf(",") > 0)		// if there is more than one style class listed, separate them
		{
			StringTokenizer st = new StringTokenizer(currentClassName, ",", false);
			int idx = 0;
			while(st.hasMoreTokens())
			{
				String classname = st.nextToken();
				if(sheetContents.get(classname) == null)
				{
					// Every class after the first gets its own copy because mergeInNvPairs updates
					// values in place. A shared array would carry one class's later updates into
					// the others.
					if(idx>0) 
						nvpairs = (String[])nvpairs.clone();	// make another copy
					sheetContents.put(classname, new StyleClass(classname, nvpairs));
				}
				else	// add new properties
				{
					((StyleClass)sheetContents.get(classname)).mergeInNvPairs(nvpairs);
				}
				++idx;
			}
		}
		else
		{
			if(sheetContents.get(currentClassName) == null)
			{
				sheetContents.put(currentClassName, new StyleClass(currentClassName, nvpairs));
			}
			else	// add new properties
			{
				((StyleClass)sheetContents.get(currentClassName)).mergeInNvPairs(nvpairs);
			}
		}
		
		startClass();
	}
	
	
	/* Style sheets are applied to a properties map in the rt node
	 * that was initially populated by the model's @@vars. What this
	 * means is that these properties must be merged into the base set
	 * of variables for each node and corresponding model panel (pop-up).
	 * 
	 * This is oriented to pick the class based on the GMS model name
	 * if it's a panel or otherwise the class name of the custom icon.
	 * This name is unqualified (strip out the packge name, and, if it
	 * starts with m_ it's a node otherwise it's a model and then
	 * it's a model-specific node.
	 *   
	 */

	//  Invoke each styleclass:
	//    if the class is a model and it matches,
	//      pass in the matching properties
	//    if the class is a node
	//      call node method with name-matching pair *individually* 
	
	// note: common names get applied to specific objects and models
	//       specific names get appleid to components only (like Case)
	//       for a specific model (like scatterplot or table with actual data obj)	
	// updates for the property filter mean that we have to at least go out and
	//  find the Vector (which might not be set up yet) for each node.
	
	public void applyStyleSheet(com.sl.gmsjrtview.GmsRtViewPanel instance, String[] sheetNames)
	{
		GmsPanelType gp = instance.getGmsPanel();
		if(gp instanceof GmsNullPanel)
			return;
		
		if(gp==null) return;
		
		GmsNetGraph ng = instance.getNetGraph();
		if(ng==null) return;
		
		applyStyleSheet((GmsJPanel)gp, ng, sheetNames, instance.modelVars.getStyleOverrides());
	}
	
	// be sure to retain updates in the caller method.
	// styleOverrides need to stay vectors to match what the caller's method returns
	public void applyStyleSheet(GmsJPanel gmsPanel, GmsNetGraph ng, String[] sheetNames, Vector styleOverrides)
	{
		if(gmsPanel == null)
			return;
		
		// apply to the model first (requires name only)
		GmsModelCode gmsModel = gmsPanel.getModel();
		String modelName = gmsPanel.getModelName();
		// The base model and any image model both map to the m_basemodel class.
		modelName = convertModelClassName(modelName);	// do any translation of the modelname for the main panel level
		Vector<String> classNames = new Vector<String>();
		classNames.add(modelName);
		// The model gets a single class name and the caller's override list; nodes and links use
		// their own override lists.
		applyStyleToModel(gmsModel, classNames, sheetNames, styleOverrides);
		
		if(ng == null)
			return;
		
		GmsAppObjectArray vec = ng.getNetNodes();
		if(vec == null)
			return;
		
		int count = vec.size();
		for(int i=0; i<count; ++i)
		{
			GmsRtObject node = (GmsRtObject)vec.elementAt(i);
			List<String> names = getStyleClassNames(node);
			if(names != null)
				applyStyleToObject(node, names, sheetNames);
		}
		
		GmsAppObjectArray lvec = ng.getNetLinks();
		if(lvec == null)
			return;
		
		int lcount = lvec.size();
		for(int i=0; i<lcount; ++i)
		{
			GmsRtObject node = (GmsRtObject)lvec.elementAt(i);
			List<String> names = getStyleClassNames(node);
			if(names != null)
				applyStyleToObject(node, names, sheetNames);
		}

	}
	
	
	// this is for the icon class, type, name and model if it is
	// applied to the icon. So the icon could be a custom class or type
	// named m_case_graph, or a class, or the standard type for the
	// GmsRtModelVars node
	//
	// class names on style classes are case sensitive
	private List<String> getStyleClassNames(GmsRtObject node)
	{
		Vector<String> names = new Vector<String>();
		
		GmsAppObject no = node.getIcon();
		String tn = node.getName();
		String gp_model = "";
		
		// make sure we always get a model name. This may have to be specified later
		// if there's a model var overlaid on the image
		
		// placeholder for custom class names - may need a better way to set 
		// these because things might have to go by the icon or we could accept a tag on the node
		String icn = no.getClass().getName();
		// Model-vars icons take their class from the model name and are not given rtv-all.
		if(icn.equals("com.sl.gmsjrtview.GmsRtModelVars"))
			gp_model = this.convertModelClassName(((GmsRtModelVars)node).getModelName());
		else
			names.add("rtv-all");
		
		// Icons in com.sl.gmsjmodels use their simple class name, e.g. com.sl.gmsjmodels.m_motor
		// gives m_motor. This replaces a model-vars name.
		if(icn.startsWith("com.sl.gmsjmodels."))
		{
			int ic = icn.lastIndexOf(".");
			if(ic > 0) gp_model = icn.substring(ic+1);
		}
		
		// get the object type if a GmsRtNode
		if(node instanceof com.sl.gmsjrtview.GmsRtNode)
		{
			com.sl.gmsjrtview.GmsRtNode gmsNode = (com.sl.gmsjrtview.GmsRtNode)node;
			if(gmsNode.isControl())
				names.add("rtv-controls");
			else if(gmsNode.isGraph())
				names.add("rtv-graphs");
		}

		// now check for custom names on node tag
	    String prefix = null;
	    // A dot at index 0 gives no prefix; "case.graph1" gives "case".
	    int dotidx = tn.indexOf(".");		// the part before the first dot is treated as class name
	    if(dotidx > 0)
	    	prefix = tn.substring(0, dotidx);

		// set the explicit style name to the node's exisitng style class if it has anything
	    if(node.getStyleClassName() != null && node.getStyleClassName().length() > 0)
	    	prefix = node.getStyleClassName();
	    
		// add the gp model name or class, then the prefix so that we get lower-precedence settings first
		names.add(gp_model);
		if(prefix != null) names.add(prefix);
		return names;
	}
	
	// allow aliasing so that we don't have to have a special className for the graphical model
	private String convertModelClassName(String className)
	{
		if(className.equals("com.sl.gmsjrtview.m_basemodel"))
			return "m_basemodel";
		// include any image models in there too
		else if(className.endsWith("GmsImageModel"))
			return "m_basemodel";
		
		return className;
	}
	
	// keep the override list in sync for models
	private void applyStyleToModel(GmsModelCode model, List<String> classNames, String[] sheetNames, Vector<String> overrides)
	{
		if(model == null)
			return;
		
		if(classNames == null)
			return;

		List styles = getStyleClasses(null, classNames, sheetNames);
		if(styles==null) return;
		Vector<String> processedProps = new Vector<String>();
		
		// the styles go from first listed to last listed. But we really need to apply from last on down
		// in case style vars overlap.
		for(int i=styles.size()-1; i>=0; --i)
		{
			StyleClass sc = (StyleClass)styles.get(i);
			if(sc.nvPairs != null)
			{
				for(int j=0; j<sc.nvPairs.length; ++j)
				{
					String name = sc.nvPairs[j]; ++j;
					String val = sc.nvPairs[j];
					
					// apply this property and record it in case there's an overlapping name/value pair
					// in an earlier style class
					
					if(overrides == null || !overrides.contains(name))
					{
						// Names in the caller's overrides are never set. Otherwise the first value
						// reached, walking from the last class back, wins.
						if(!processedProps.contains(name))
						{
							model.setGmsVarFromString(name, val);
							processedProps.addElement(name);
						}
					}		// overridden
				}
			}
		}
	}
	
	
	public void applyStyleToObject(GmsRtObject node, String[] sheetNames)
	{
		List<String> names = getStyleClassNames(node);
		if(names != null)
			applyStyleToObject(node, names, sheetNames);
	}
	
	
	// we only want to change variables that are not already overridden in the node or in previous settings
	// in the override list.
	// updates: if this node has a property filter array var and property is not in the 
	// var array, we just skip it...
	// note: in processing the various nv pairs for the set of style classes involved, we go from the 
	// back forward. That's because partially overlapping specifications might appear
	// one per class. So once we've filtered them down the chain, the last one wins
	private void applyStyleToObject(GmsRtObject node, List<String> classNames, String[] sheetNames)
	{
		if(node == null)
			return;
		
		if(classNames == null)
			return;
		
		if(!node.isGraphical()) return;

		List styles = getStyleClasses(node, classNames, sheetNames);
		if(styles==null) return;
		
		// remember relevant information from the node to prevent overwriting node or override settings
		//  if there is a filter for this component, ignore the names not in that filter
		Vector overrides = node.getStyleOverrides();
		Vector<String> processedProps = new Vector<String>();
		Vector filter = (Vector<String>)node.getGmsArrayVar(PROP_FILTER_VARNAME);
		
		// Classes are listed from lowest to highest precedence and walked from the back, so the
		// first value set for a name wins and processedProps blocks the rest. With names [rtv-all,
		// m_motor] and sheets [env, coag], the list is rtv-all@env, rtv-all@coag, m_motor@env,
		// m_motor@coag, and m_motor@coag is applied first. Within one class, the earlier pair of a
		// repeated name wins.
		for(int i=styles.size()-1; i>=0; --i)
		{
			StyleClass sc = (StyleClass)styles.get(i);
			if(sc != null && sc.nvPairs != null)
			{
				for(int j=0; j<sc.nvPairs.length; ++j)
				{
					String name = sc.nvPairs[j]; ++j;
					String val = sc.nvPairs[j];
					
					// A property is set only if the node has no getDsString value for it, it is
					// not in the node's overrides, no higher-precedence class has set it, and it
					// passes the property filter when one exists.
					if(node.getDsString(name, true) == null)		// override code worked correctly...
						if((overrides == null) || !overrides.contains(name))
							if(!processedProps.contains(name))
								if(filter==null || filter.contains(name))	// if there is a filter, its contents must contain this property name
								{
									// Recorded before setting, so an invalid transparencyPercent
									// still blocks values from lower-precedence classes.
									processedProps.addElement(name);
									if("transparencyPercent".equals(name))	// not an icon property
									{
										try{
											node.setTransparencyPercent(new Integer(val));
										}
										catch(Exception e)
										{
											System.out.println("ERROR: Invalid transparencyPercent: " + val);
										}
									}
									else
										node.getIcon().setGmsVarFromString(name, val);
								}
				}
			}
		}
	}
	
	// gets the property list for a class or object
	// but it only works on graphical objects because of the icon-based property list. that's ok for now
	public Vector<String> getStyleSheetPropertiesForClass(GmsRtObject node, String[] styleSheetNames)
	{
		List<String> classNames = getStyleClassNames(node);
		if(classNames==null) return null;
		List styles = getStyleClasses(node, classNames, styleSheetNames);
		if(styles==null || styles.isEmpty()) return null;
		
		Vector<String> props = new Vector<String>();
		for(Object obj : styles)
		{
			StyleClass sc = (StyleClass)obj;
			if(sc==null || sc.nvPairs==null || sc.nvPairs.length==0) continue;
			// Even indexes are names. A name defined in several classes appears once per class.
			for(int i=0; i<sc.nvPairs.length; ++i)
				if(i%2==0)
					props.addElement(sc.nvPairs[i]);
		}
		
		return props;
	}
	
	// retrieves the table of all style classes to apply to an object
	// ordered by priority. Adding of the icon name part is handled 
	// elsewhere
	private List<StyleClass> getStyleClasses(GmsRtObject node, List<String> names, String[] sheetNames)
	{
		// No sheets gives null, not an empty list.
		if(sheetNames == null || sheetNames.length == 0)
			return null;
		
		if(names==null)
			return null;
		
		Vector<StyleClass> styles = new Vector<StyleClass>();
		for(String name : names)
			addStyleClassesToList(styles, name, sheetNames);
		
		return styles;
	}
	
	
	// place relevant style classes in order based on the sheet map.
	// the more general classes earlier in the list
	// get overridden by the more specific ones
	private void addStyleClassesToList(List<StyleClass> list, String className, String[] sheetNames)
	{
		// Sheets are visited in the order given for each class name. A later sheet outranks an
		// earlier one only among classes of the same name, and a later class name outranks every
		// sheet of an earlier name.
		for(int i=0; i<sheetNames.length; ++i)
		{
			if(sheetNames[i] != null)
			{
				Hashtable contents = sheets.get(sheetNames[i]);
				if(contents==null)
				{	// try the load
					// Sheets load on demand. After a failed load, the registered empty table is
					// found, so a missing file costs only one attempt.
					loadSingleStyleSheet(sheetNames[i]);
					contents = sheets.get(sheetNames[i]);
					if(contents==null) continue;		//  failed again, skip it then
				}
				
				StyleClass styleClass = (StyleClass)contents.get(className);
				if(styleClass != null)
					list.add(styleClass);
			}
		}
	}
	

	// returns property values for the given class in the given sheets
	public String getPropertyValue(String className, String propertyName, String[] sheetNames)
	{
		Vector<String> classNames = new Vector<String>();
		classNames.add(className);
		
		List styles = getStyleClasses(null, classNames, sheetNames);
		if(styles==null || styles.isEmpty()) return null;
		
		// Searched from the last class back, so the highest-precedence class that defines the name
		// supplies the value.
		for(int i=styles.size()-1; i>=0; --i)
		{
			StyleClass sc = (StyleClass)styles.get(i);
			if(sc.nvPairs != null)
				for(int j=0; j<sc.nvPairs.length; ++j)
				{
					if(propertyName.equals(sc.nvPairs[j]))
						return sc.nvPairs[++j];
				}
		}

		return null;
	}
	
	public Color getColorPropertyValue(String className, String propertyName, String[] sheetNames)
	{
		String colorname = getPropertyValue(className, propertyName, sheetNames);
		if(colorname == null) return null;
		
		try{
			// "#CC0000" parses to 0xCC0000, i.e. red 204, green 0, blue 0; Color(int) ignores any
			// bits above the low 24.
			if(colorname.startsWith("#"))
			{
				// RGB components in hex
				return new Color(Integer.valueOf(colorname.substring(1), 16).intValue());
			}
			else
			{
				// A value without '#' must be an integer palette index. A name such as "LightGray"
				// fails to parse and yields null.
				return this.indexToColor(Integer.valueOf(colorname), null);		// this really only works for node color palettes
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	
	public int getIntPropertyValue(String className, String propertyName, int defaultValue, String[] sheetNames)
	{
		String numStr = getPropertyValue(className, propertyName, sheetNames);
		if(numStr == null) return defaultValue;
		try{
			// Parsed as a double and truncated toward zero: "10.7" gives 10, "-2.5" gives -2.
			return (int)Double.valueOf(numStr).doubleValue();
		}
		catch(NumberFormatException nfe)
		{
			return defaultValue;
		}
	}
	
	// allow true, True, TRUE, 1 as synonyms for true
	// allow false, False, FALSE, and 0 opposite
	// in all other cases return the default value
	public boolean getBooleanPropertyValue(String className, String propertyName, boolean defaultValue, String[] sheetNames)
	{
		String val = getPropertyValue(className, propertyName, sheetNames);
		if(val == null) return defaultValue;
		if(val.equalsIgnoreCase("true") || val.equals("1")) return true;
		if(val.equalsIgnoreCase("false") || val.equals("0")) return false;
		return defaultValue;
	}
	
	private static GmsModel defaultModel;
	public Color indexToColor(int index, GmsModel model)
	{
		// assume a default model of m_basemodel
		if(model == null)
		{
			// One default model is built lazily and shared by all handler instances.
			if(defaultModel == null)
				defaultModel = new m_basemodel();
			model = defaultModel;
		}
		
		return model.getColor(index);
	}
    
    private class StyleClass
    {
    	String className;
    	String[] nvPairs;
    	
    	public StyleClass(String className, String[] nvPairs)
    	{
    		this.className = className;
    		this.nvPairs = nvPairs;
    	}
    	
    	// any incoming name/value pars that don't already exist
    	// get added to the back of the list.
    	// Updates for the overlapping properties
    	// are applied to the list in place.
    	public void mergeInNvPairs(String[] moreNvPairs)
    	{
    		// Existing keys keep their position and take the new value at their first occurrence,
    		// and new keys go to the end in incoming order. Existing [a,1,b,2] merged with
    		// [b,3,c,4] gives [a,1,b,3,c,4].
    		Vector<String> list = new Vector<String>();			// un-updated key/values
    		
    		for(int i=0; i<moreNvPairs.length; ++i)
    		{
    			String key = moreNvPairs[i]; ++i;
    			String val = moreNvPairs[i];
    			
    			boolean updated = false;
    			// now traverse the existing list and see if can get away 
    			// with updating it in-place
    			for(int j=0; j<nvPairs.length; ++j)
    			{
    				String key2 = nvPairs[j]; ++j;
    				String val2 = nvPairs[j];
    				
    				if(key.equals(key2))
    				{
    					updated = true;
    					// This in-place update is why endClass gives each class of a comma list
    					// its own array.
    					nvPairs[j] = val;	// update to latest
    					break;
    				}
    			}

    			// otherwise, add it to the end
    			if(!updated)
    			{
    				list.addElement(key);
    				list.addElement(val);
    			}
    		}
    		
    		if(list.isEmpty()) return;
    		
    		// create a bigger array that includes everything we need
    		String[] newPairs = new String[nvPairs.length + list.size()];
    		
    		for(int i=0; i<nvPairs.length; ++i)
    			newPairs[i] = nvPairs[i];
    		
    		for(int i=0; i<list.size(); ++i)
    			newPairs[i + nvPairs.length] = (String)list.elementAt(i);
    		
    		// all done
    		nvPairs = newPairs;
    	}
    }
}
