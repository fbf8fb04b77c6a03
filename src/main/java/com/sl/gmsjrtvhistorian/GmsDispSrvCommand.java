package com.sl.gmsjrtvhistorian;

import java.io.Serializable;

/**
 * Holds command action info for button and menu items.
 * <br>Encodes its values as javascript or JSON style arguments.
 */
public class GmsDispSrvCommand implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Special prefix value for a type.
	 */
	public static final String MULTI_CMD_PREFIX="mseq";

	/**
	 * Command type.
	 */
	public String type;
	
	/**
	 * Label to display in the menu.
	 */
	public String label;

	public boolean closeWindow;

	/**
	 * Drill down info.
	 * <br>Not passed in the cmd string itself.
	 */
	public GmsDispSrvDrillDown dd;
	
	/**
	 * Command arguments.
	 */
	public String[] args;
	public boolean confirmFlag;
	public String confirmMessage;
	public boolean unsupported;

	/**
	 * Holds a command sequence in recursive structure.
	 */
	public GmsDispSrvCommand[] cmdseq;
	
	/**
	 * Append the args for this object into the string buffer argument.
	 * <br>Helper method to enable reuse for first level objects and nested objects in cmdseq.
	 * @param sb Where to put the encoded args.
	 * @param useJson if true use double quotes in place of single quotes, else use single quotes as usual.
	 */
	public void appendCmdJsArgs(StringBuilder sb, boolean useJson) {
	
		GmsDispSrvCommand gdsc = this;

		char q = useJson ? '\"' : '\'';//javascript compatible
		
		if(useJson)
			sb.append("\"label\":");
		sb.append(jsEscapeArg(gdsc.label, useJson));
		sb.append(',');
		if(useJson)
			sb.append("\"type\":");
		sb.append(jsEscapeArg(gdsc.type, useJson));
		sb.append(',');
		if(useJson)
			sb.append("\"supported\":");
		// This writes the inverse of the unsupported flag.
		sb.append(gdsc.unsupported ? false : true);
	
		// With null args the output stops after the supported value and has no args entry.
		if(gdsc.args == null)
			return;
			
		sb.append(',');
		if(useJson)
			sb.append("\"args\":[");
		else
			sb.append("new Array(");
	
		for(int j=0; j< gdsc.args.length; j++) {
			if(j>0)
				sb.append(',');
			sb.append(jsEscapeArg(gdsc.args[j], useJson));
			}
		
		if(useJson)
			sb.append(']');
		else
			sb.append(')');
	}

	/**
	 * Escape an arg string for usual cme js handling rules, plus a bit extra if the string arg needs to be inserted into a JSON object. 
	 * @param sx String arg to enclose in single quotes and pass to a js function call.
	 * @param useJson If true, use double quotes instead of single quotes and do escaping appropriate for use within json.
	 * @return string with single, or double quotes, as requested, and any existing quotes of that type escaped in some way.
	 */
	public static String jsEscapeArg(String sx, boolean useJson) {
		if(sx == null) {
			return((useJson ? "\"\"" : "\'\'"));
		}
		char[] ca = sx.toCharArray();
		// worst case escaped size
		char[] ca2 = new char[2+(ca.length*3)];
		int k;
		char c1, cp;
		k=0;
		ca2[k++]= useJson ? '\"' : '\'';
		cp=0;
		for(int j=0; j<ca.length; j++) {
			c1 = ca[j];
			// After a backslash, a following backslash or quote counts as already escaped and is
			// copied as is. Any other char gets an extra backslash first.
			if(cp=='\\') {
				switch(c1) {
				case '\\':
				case '\'':
				case '\"':
					break;
				default:
					ca2[k++] = '\\';
					break;
				}
			}
			else {
				switch(c1) {
				case '\\':
					break;
				case '\'':
				case '\"':
					// In JSON mode a single quote is left bare, since only double quotes delimit
					// there. Example: it's gives "it's", and a"b in JS mode gives 'a\"b'.
					if(cp!='\\' && !(useJson && c1=='\''))
						ca2[k++] = '\\';
					break;
				case '\n':
					ca2[k++] = '\\';
					ca2[k++] = '\\';
					c1 = 'n';
					break;
				default:
					// Other control chars become spaces so none land raw inside the quoted string.
					if(Character.isISOControl(c1))
						c1 = ' ';
					break;
				}
			}
			ca2[k++] = c1;
			cp = c1;
		}
		// careful with the behavior for terminal \ single char input.
		if(k > 1 && ca2[k-1]=='\\' && ca2[k-2]!='\\')
			ca2[k++]='\\';
		ca2[k++]= useJson ? '\"' : '\'';
		return(new String(ca2, 0, k));
	}

}
