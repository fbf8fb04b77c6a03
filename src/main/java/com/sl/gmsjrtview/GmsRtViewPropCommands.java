package com.sl.gmsjrtview;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal implementation class which recognizes commands specific to the RTView Configuration Specification Tool.
 *
 */
public class GmsRtViewPropCommands {
	
	/** Reference to RTView Manager. */
	private GmsRtViewAppManager appManager = null;

	/** debug level trace statements. */
	static int debugLevel = 0;
	
	/** propkey used to decrypt obfuscated property information. It is deobfuscated with tpy9rced() before use. */
	static String propKey = null;
	
	/** metadata load lock. */
	private static Object metaDataLock = new Object();
	
	/** metadata load flag. */
	private static boolean metaDataLoaded = false;
	
	/** file write lock. */
	private static Object writeLock = new Object();
	
	/** Raw Property info, one table entry per RawPropInfo. */
	private static Hashtable<String, RawPropInfo> rawProps = null;
	
	/** UI Property info, one table entry per UIPropInfo. */
	private static Hashtable<String, UIPropInfo> uiProps = null;
	
	/** Properties by package. All properties are cataloged here. */
	private static Hashtable<String, Vector<String>> packageProps = null;
	
	/** Constructor. */
	GmsRtViewPropCommands(GmsRtViewAppManager appManager){
		this.appManager = appManager;
		initMetaData();
	}

	/** Loads meta data used for reading/writing properties. */
	private void initMetaData(){
		synchronized(metaDataLock){
			if(metaDataLoaded) return;

			GmsTabularData rawPropsTable = appManager.getDsTable("xml rtv_rawprops.xml RtvPropMap", null, 1, true);
				
			// get combined ui props and meta data
			GmsTabularData uiPropsTable = appManager.getDsTable("xml __rtvPropMapCombined __rtvPropMapCombined", null, 1, true);
			GmsTabularData metaPropsTable = appManager.getDsTable("xml __rtvPropMetaCombined __rtvPropMetaCombined", null, 1, true);

			// init raw property descriptors.
			if(rawPropsTable != null && rawPropsTable.getNumRows() > 0){
				rawProps = new Hashtable<String, RawPropInfo>();
				processRawProperties(rawPropsTable);
			}

			// combine property map entries by prop name. 
			if(uiPropsTable != null && uiPropsTable.getNumRows() > 0){
				uiProps = new Hashtable<String, UIPropInfo>();
				processUIProperties(uiPropsTable);

				// process the meta data
				processMetaData(metaPropsTable);
			}
			
			metaDataLoaded = true;
		}
	}
	
	/** Processes RTView raw property definitions. */
	private void processRawProperties(GmsTabularData rawPropsTable){
		// process the table.
		int numRows = rawPropsTable.getNumRows();
		
		for(int i=0; i < numRows; i++){		
			RawPropInfo rpi = new RawPropInfo();
			rpi.name = rawPropsTable.getCellValue(i, 0);
			rpi.fieldNames = new Vector<String>();
			rpi.type = rawPropsTable.getCellValue(i, 1);
			String fields = rawPropsTable.getCellValue(i, 2);
			rpi.prefix = rpi.name.substring(10) + ".";
			
			String fieldsArr[] = fields.split(";");
			for(String field: fieldsArr){
				// ignore duplicates
				if(field.equals("") || rpi.fieldNames.contains(field)) continue;
				
				rpi.fieldNames.add(field);
			}
			
			String encPropsStr = rawPropsTable.getCellValue(i, 4);
			if(encPropsStr != null && encPropsStr.trim().length() > 0){
				String encPropsArr[] = encPropsStr.split(":");
				
				if(encPropsArr.length > 0){
					if(rpi.fieldNames.isEmpty()){
						rpi.encIndexes = new int[1];
						rpi.encIndexes[0] = 1;
					}
					else{
						String encFields[] = encPropsArr[0].split(";");
						rpi.encIndexes = new int[encFields.length];
						int k = 0;
						for(String encField: encFields){
							rpi.encIndexes[k++] = rpi.fieldNames.indexOf(encField);
						}
					}
				}
				
				// extended encryption property.
				if(encPropsArr.length > 1){
					rpi.encrypted = "enc2".equals(encPropsArr[1]);
				}
			}

			if(debugLevel > 1){
				traceMsg("adding raw prop, name:" + rpi.name + " type: " + rpi.type + " fields:" + fields + " pwf:" + rpi.encIndexes + " newenc:" + rpi.encrypted); 
			}
			rawProps.put(rpi.name, rpi);
		}
	}
	
	/** processes rtvapm property definitions. */
	private void processUIProperties(GmsTabularData uiPropsTable){
		packageProps = new Hashtable<String, Vector<String>>();
		
		int numRows = uiPropsTable.getNumRows();
		for(int i=0; i < numRows; i++){
			// ignore rows with no package cell value.
			String pkg = uiPropsTable.getCellValue(i, 0);
			UIPropInfo uipi = new UIPropInfo();
			uipi.name = uiPropsTable.getCellValue(i, 2);
			if(pkg == null || pkg.trim().length() == 0){
				System.out.println("ERROR: cannot add ui prop descriptor <" + uipi.name + ">. No package specified.");
				continue;
			}

			// parse property map
			String propStr = uiPropsTable.getCellValue(i, 3);
			if(propStr == null){
				System.out.println("ERROR: cannot add ui prop descriptor <" + uipi.name + ">. No property map specified.");
				continue;
			}

			// assume name unique
			String pkgPropName = makeUIPropKey(pkg, uipi.name);
			
			if(debugLevel > 1){
				traceMsg("processing property map for <" + pkgPropName + ">");
			}
			
			uipi.prefix = uiPropsTable.getCellValue(i, 7);
			if(uipi.prefix.trim().length() > 0) uipi.prefix += ".";
			uipi.defaultValue = uiPropsTable.getCellValue(i, 6);
			if("__NONE__".equals(uipi.defaultValue)) uipi.defaultValue = null; // utility constant meaning no default
			uipi.mapEntries = new Vector<UIPropMapEntry>();
			uipi.fields = new Vector<String>();
			
			String propArr[] = propStr.split(";");
			for(String prop: propArr){
				prop = prop.trim();
				if(prop.equals("")) continue;
				
				if(prop.startsWith("cond(")){
					String pathArr[] = prop.substring("cond(".length(), prop.length()-1).split(",");

					if(pathArr.length < 0 || pathArr[0] == null || pathArr[0].trim().length() == 0 ||
							pathArr[1] == null || pathArr[1].trim().length() == 0 ||
							!prop.endsWith(")")){
						System.out.println("ERROR: syntax error - cannot add raw property <" + prop + "> to " + pkgPropName + ".");
					}
					else{
						pathArr[0] = pathArr[0].trim();
						pathArr[1] = pathArr[1].trim();
						
						boolean testVal = !pathArr[0].startsWith("!");
						if(!testVal) pathArr[0] = pathArr[0].substring(1);

						if(!pathArr[1].startsWith("sl.rtview") && !pathArr[1].startsWith("sl.rtvapm") &&
								!pathArr[1].startsWith("rtvapm_") && !pathArr[1].startsWith("rtv_")){
							System.out.println("ERROR: syntax error - cannot add raw property <" + prop + "> to " + pkgPropName + ".");
						}
						else{
							if(!"__value".equals(pathArr[0]) && !uipi.fields.contains(pathArr[0])){
								if(debugLevel > 1){
									traceMsg("added field for <" + pkgPropName + ">: " + pathArr[0]);
								}
								uipi.fields.add(pathArr[0]);
							}
							
							UIPropMapEntry upme = new UIPropMapEntry(pathArr[1]);
							upme.condIndex = "__value".equals(pathArr[0]) ? UIPropMapEntry.VAL_COND : uipi.fields.indexOf(pathArr[0]) ;
							upme.testValue = testVal;
							uipi.mapEntries.add(upme);
							if(debugLevel > 1){
								traceMsg("added conditional property map for <" + pkgPropName + ">: name=" + pathArr[1] + " condIdx=" + upme.condIndex  + " testVal=" + upme.testValue);
							}							
						}
					}
				}
				else if(prop.startsWith("sl.rtview") || prop.startsWith("sl.rtvapm") || prop.startsWith("rtvapm_") ||
						prop.startsWith("rtv_")){
					UIPropMapEntry upme = new UIPropMapEntry(prop);
					uipi.mapEntries.add(upme);
					if(debugLevel > 1){
						traceMsg("added property map for <" + pkgPropName + ">: name=" +prop);
					}
				}
				else{
					if(!uipi.fields.contains(prop)){
						uipi.fields.add(prop);
						if(debugLevel > 1){
							traceMsg("added field for <" + pkgPropName + ">: " + prop);
						}
					}
				}
			}
			
			uiProps.put(pkgPropName, uipi);
			String section = uiPropsTable.getCellValue(i, 1);
			uipi.section = (section != null) ? section : "";
			
			Vector<String> pkgEntries = packageProps.get(pkg);
			if(pkgEntries == null){
				pkgEntries = new Vector<String>();
				packageProps.put(pkg, pkgEntries);
			}
			pkgEntries.addElement(uipi.name);
			
			String fmFieldMap = uiPropsTable.getCellValue(i, 4);
			if(fmFieldMap != null && fmFieldMap.trim().length() != 0){
				if(debugLevel > 1){
					traceMsg("processing field map for <" + pkgPropName + ">: " + fmFieldMap);
				}

				if(CUSTOM_FM_PROP.equals(fmFieldMap)){
					uipi.custom = true;
				}
				else{
					// field map string
					boolean modifiedForm = false;
					
					// a quoted '=' is part of a value, so escape it before splitting on =.
					if(fmFieldMap.indexOf("'='") >= 0){
						modifiedForm = true;
						fmFieldMap = fmFieldMap.replace("'='", ESCAPED_EQ);
					}
					
					String fmArr[] = fmFieldMap.split("=");
					uipi.fieldMapKeys = new Vector<String>();
					uipi.fieldMapVals = new Vector<String>();
					
					for(int i1=0; i1 < fmArr.length; i1++){
						String field = fmArr[i1];
						
						if(modifiedForm) field = field.replace(ESCAPED_EQ, "=");
						
						// the value was an empty string
						if("''".equals(field)) field = "";
						
						// first field is simply the name
						if(i1 == 0){
							uipi.fieldMapKeys.add(field);
							if(debugLevel > 1){
								traceMsg("\tadding field map key: " + field);
							}
						}
						// last field is simply the value
						else if(i1 == fmArr.length-1){
							if(uipi.fieldMapKeys.size() > uipi.fieldMapVals.size()){
								uipi.fieldMapVals.add(field);
								if(debugLevel > 1){
									traceMsg("\tadding field map val: " + field);
								}
							}
							else{
								System.out.println("ERROR parsing field map for " + pkgPropName + ". No value specified for field " + uipi.fieldMapKeys.lastElement());
							}
						}
						// the combined form of field=value, so we have to find the bounding whitespace for each
						else{
							// field is 2nd half of the whitespace
							int spaceIdx = field.lastIndexOf(" ");
							uipi.fieldMapKeys.add(field.substring(spaceIdx+1));
							uipi.fieldMapVals.add(field.substring(0,spaceIdx));
							if(debugLevel > 1){
								traceMsg("\tadding field map key: " + uipi.fieldMapKeys.lastElement());
								traceMsg("\tadding field map val: " + uipi.fieldMapVals.lastElement());
							}
						}
					}
				}
			}
		}
	}
	
	/** processes metadata property definitions. */
	private void processMetaData(GmsTabularData metaPropsTable){
		
		// process the table.
		int numRows = metaPropsTable.getNumRows();
		
		for(int i=0; i < numRows; i++){		
			String pkg = metaPropsTable.getCellValue(i, 0);
			String propName = metaPropsTable.getCellValue(i, 1);
			String fieldName = null;

			// check if property prop is for a field
			if(propName.indexOf(".") > 0){
				String namesArr[] = propName.split("\\.");
				propName = namesArr[0];
				fieldName = namesArr[1];
			}
			String pkgPropName = makeUIPropKey(pkg, propName);
			
			UIPropInfo uipi = uiProps.get(pkgPropName);
			// if prop name not found and pkg is common, add one
			if(uipi == null){
				if("common".equals(pkg)){
					uipi = new UIPropInfo();
					uipi.name = propName;
					uiProps.put(pkgPropName, uipi);
				}
				else{
					continue;
				}
			}
			
			// add meta data
			if(fieldName == null){
				uipi.description = metaPropsTable.getCellValue(i, 3);
				uipi.valueType = metaPropsTable.getCellValue(i, 2);
				uipi.requiresRestart = metaPropsTable.getBooleanCellValue(i, 4);
			}
			else{
				if(uipi.fieldDescs == null) uipi.fieldDescs = new Hashtable<String, UIFieldDescEntry>();
				
				// add field descriptor
				UIFieldDescEntry fde = new UIFieldDescEntry();
				fde.description = metaPropsTable.getCellValue(i, 3);
				fde.type = metaPropsTable.getCellValue(i, 2);
				fde.required = metaPropsTable.getBooleanCellValue(i, 5);
				fde.index = metaPropsTable.getBooleanCellValue(i, 6);
				uipi.fieldDescs.put(fieldName, fde);
			}
			
		}
	}
	
	/** Processes properties command. */
	synchronized GmsRtViewCommandStatus executeCommand(String command, GmsRtViewCommandStatus status){
		
		if(command.startsWith("propeditor_writeprops") ||
				command.startsWith("propeditor_writeconfprops") ||
				command.startsWith("propeditor_preprocess")){
			synchronized(writeLock){
				return writeProps(command, status);
			}
		}
		else if(command.startsWith("propeditor_writesample")){
			synchronized(writeLock){
				return writeSampleProps(command.substring("propeditor_writesample".length()), status);
			}
		}
		else if(command.startsWith("propeditor_writemd") ||
				command.startsWith("propeditor_storemd")){
			synchronized(writeLock){
				return writeMetaData(command, status);
			}
		}
		else if(command.startsWith("propeditor_editprops")){
			synchronized(writeLock){
				return editProps(command.substring("propeditor_editprops".length()), status);
			}
		}
		else{
			status.message = "Unrecognized propeditor command: " + command;
		}
		
		return status;
	}
	
	// syntax: propeditor_writeprops 'file=myfilename' 'props=json_string'
	private GmsRtViewCommandStatus writeProps(String command, GmsRtViewCommandStatus status){
		if(rawProps == null || rawProps.isEmpty()){
			status.message = "ERROR: Unable to save properties file. No Raw Properties table defined.";
			return status;
		}
		
		if(uiProps == null || rawProps.isEmpty()){
			status.message = "ERROR: Unable to save properties files. No UI Properties table defined.";
			return status;
		}

		// parse command args, confirm both input args are present and valid
		boolean expectQuotedFileArg = true;
		boolean expectQuotedPropArg = true;

		// look for quoted arg
		int fileIdx = command.indexOf("'file=");
		int propIdx = command.indexOf("'props=");
		
		if(fileIdx < 0){
			expectQuotedFileArg = false;
			fileIdx = command.indexOf("file=");
		}
		
		if(propIdx < 0){
			expectQuotedPropArg = false;
			propIdx = command.indexOf("props=");
		}
		
		if(fileIdx < 0){
			status.message = ERROR_PREFIX + "Unable to save properties. No file name specified.";
			return status;
		}
		
		if(propIdx < 0){
			status.message = ERROR_PREFIX + "Unable to save properties. No properties specified.";
			return status;
		}
		
		String filename = null;
		String propsStr = null;
		// get prop strings
		if(propIdx > fileIdx){
			filename = command.substring(command.indexOf("=", fileIdx) + 1, propIdx);
			propsStr = command.substring(command.indexOf("=", propIdx) + 1);
		}
		else{
			propsStr = command.substring(command.indexOf("=", propIdx) + 1, fileIdx);
			filename = command.substring(command.indexOf("=", fileIdx) + 1);
		}

		if(filename == null || filename.trim().length() == 0){
			status.message = ERROR_PREFIX + "Unable to save properties. No file name specified.";
			return status;
		}
		filename = filename.trim();
		
		if(propsStr == null || propsStr.trim().length() == 0){
			status.message = ERROR_PREFIX + "Unable to save properties. No properties specified.";
			return status;
		}
		propsStr = propsStr.trim();

		// strip off single quotes
		if(expectQuotedFileArg) filename = filename.substring(0, filename.length()-1);
		if(expectQuotedPropArg) propsStr = propsStr.substring(0,propsStr.length()-1);

		if(!filename.endsWith(".properties")) filename += ".properties";
		
		// as on the read side, only local properties files: no parent folder, no absolute path
		if(filename.contains("..") || new File(filename).isAbsolute()){
			status.message = ERROR_PREFIX + "Unable to save properties file <" + filename + ">. Only local properties files can be saved.";
			return status;
		}
		
		if(command.startsWith("propeditor_writeconfprops")){
			try{
				String userHome = System.getProperty("RTVAPM_USER_HOME");
				if(userHome == null || userHome.trim().length() == 0){
					status.message = ERROR_PREFIX + "Unable to save properties to RTVAPM_USER_HOME/conf. RTVAPM_USER_HOME not set.";
					return status;
				}
				
				filename = userHome + File.separator + "conf" + File.separator + filename;
			}
			catch(Exception ex){
				status.message = ERROR_PREFIX + "Unable to save properties to RTVAPM_USER_HOME/conf. Cannot get RTVAPM_USER_HOME value.";
				return status;
			}
		}

		File jsonFile = new File(filename+ ".json");
		if(jsonFile.exists() && !jsonFile.canWrite()){
			status.message = ERROR_PREFIX + "Unable to save properties. Cannot write " + filename + ".json.";
			return status;
		}
		
		File propsFile = new File(filename);
		if(propsFile.exists() && !propsFile.canWrite()){
			status.message = ERROR_PREFIX + "Unable to save properties. Cannot write " + filename + ".";
			return status;
		}

		// preprocess properties if configuration requested
		if(command.startsWith("propeditor_preprocess")){
			propsStr = preProcessJsonProps(filename, propsStr, command.startsWith("propeditor_preprocess_central"), appManager);
		}

		JsonElement rootElem = stringToJson(propsStr, filename, status);
		if(rootElem == null){
			return status;
		}
		
		// confirm current version.
		JsonObject rootObj = rootElem.getAsJsonObject();
		if(rootObj.getAsJsonPrimitive(VERSION) == null){
			status.message = ERROR_PREFIX + "Unable to save properties. The Configuration Application (rtvadmin) servlet is out of date. ";
			status.message += "Update it to version " + GmsRtViewAppManager.getConfiguration();
			return status;
		}
		
		StringBuilder propsFileOut = new StringBuilder();
		StringBuilder warningInfo = new StringBuilder();
		
		// sort json props
		rootElem = sortJson(rootElem, filename, false, warningInfo);
		
		// check if this is a configuration that should set a ds timestamp
		String timestampStr = String.valueOf(System.currentTimeMillis());
		if(command.startsWith("propeditor_writeprops_ds")){
			String dsTimestamps = rootElem.getAsJsonObject().getAsJsonPrimitive("timestamp").getAsString();
			if(dsTimestamps != null) timestampStr = dsTimestamps;
		}

		if(!rawPropsFromUIProps(rootElem, propsFileOut, warningInfo, status, filename, timestampStr)){
			return status;
		}
		
		PrintWriter writer = null;
		PrintWriter writerJSON = null;

		writerJSON = GMS.openBufferedPrintFileWriter(filename + ".json");
		if(writerJSON == null){
			status.message = ERROR_PREFIX + "Unable to save properties. Cannot write " + filename + ".json.";
			return status;
		}
		
		writer = GMS.openBufferedPrintFileWriter(filename);
		if(writer == null){
			status.message = ERROR_PREFIX + "Unable to save properties. Cannot write " + filename + ".";
			writerJSON.close();
			return status;
		}
		
		// write output
		writer.print(propsFileOut.toString());
		writer.flush();
		
		// write sorted json props to json file
		writerJSON.print(toPrettyPrint(rootElem, timestampStr, false));
		writerJSON.flush();

		writer.close();
		writerJSON.close();

		status.message = warningInfo.toString();
		status.status = 0;
		return status;
	}

	/** Converts json UI property file to raw properties file format. */
	private boolean rawPropsFromUIProps(JsonElement rootElem, StringBuilder propsFileOut, StringBuilder warningInfo, GmsRtViewCommandStatus status, String filename, String timestamp){
		JsonObject rootObj = rootElem.getAsJsonObject();
		try{
			// add header information
			appendLine(propsFileOut, HEADER_DIVIDER);
			appendLine(propsFileOut, "# WARNING: Do not edit this file. ");
			appendLine(propsFileOut, "# It was generated by the EM Configuration Utility.");
			appendLine(propsFileOut, HEADER_DIVIDER);
			appendLine(propsFileOut, "# timestamp=" + timestamp);
			appendLine(propsFileOut, "");

			// NOTE: this assumes top level tags are package names, not raw properties.

			for(Map.Entry<String, JsonElement> item : rootObj.entrySet()){
				String pkg = item.getKey();
				
				if(pkg.equals(TIMESTAMP) || pkg.equals(DSTIMESTAMP)) continue;
				if(pkg.equals(VERSION)) continue;
				
				JsonElement details = item.getValue();
				
				if(details.isJsonPrimitive()){
					status.message = ERROR_PREFIX + "Unable to save properties " + filename + ". UI Properties table format invalid. Top level json elements must be a json objects containing package props."; 	
					return false;
				}
				
				String prevSection = "";

				appendLine(propsFileOut, HEADER_DIVIDER);
				appendLine(propsFileOut, HEADER_DIVIDER);
				appendLine(propsFileOut, "# " + pkg.toUpperCase() + " PROPERTIES");
				
				JsonObject detailsObj = details.getAsJsonObject();
				
				for(Map.Entry<String, JsonElement> item1 : detailsObj.entrySet()){
					String property = item1.getKey();
					JsonElement valuesElem = item1.getValue();
					
					String pkgPropName = makeUIPropKey(pkg, property);
					UIPropInfo propInfo = uiProps.get(pkgPropName);
					if(propInfo == null){
						handleWarning(warningInfo, "cannot save raw property for undefined ui property: <" + pkgPropName + ">", filename);
						continue;
					}
										
					if(!propInfo.section.equals(prevSection)){
						appendLine(propsFileOut, "");
						appendLine(propsFileOut, SECTION_HEADER_DIVIDER);
						appendLine(propsFileOut, "# " + propInfo.section);

						prevSection = propInfo.section;
					}
					
					if(valuesElem.isJsonArray()){
						 JsonArray valuesArray = valuesElem.getAsJsonArray();
						 
						 // iterate
						 for(JsonElement valueElem: valuesArray){
							 processJSonObject(valueElem, pkg, propInfo, propsFileOut, warningInfo, filename);
						 }
					}
					else{
						 processJSonObject(valuesElem, pkg, propInfo, propsFileOut, warningInfo, filename);
					}
					
					if(appManager.customAppManager != null && appManager.customAppManager instanceof GmsRtViewCustomPropCommandHandler){
						String appendedText = ((GmsRtViewCustomPropCommandHandler)appManager.customAppManager).endWriteProperty(pkg, property, debugLevel);
						if(appendedText != null && appendedText.length() > 0){
							appendLine(propsFileOut, appendedText);
						}
					}
				}
				
				appendLine(propsFileOut, "");

				if(appManager.customAppManager != null && appManager.customAppManager instanceof GmsRtViewCustomPropCommandHandler){
					String appendedText = ((GmsRtViewCustomPropCommandHandler)appManager.customAppManager).endWritePackage(pkg, debugLevel);
					if(appendedText != null && appendedText.length() > 0){
						appendLine(propsFileOut, appendedText);
					}
				}
			}
		}
		catch(Exception ex){
			status.message = ERROR_PREFIX + "Unable to save properties " + filename + ". Processing error: " + ex; 		 
			return false;
		}
		
		return true;
	}
	
	/** dispatcher for processing json objects. */
	private void processJSonObject(JsonElement valueElem, String pkg, UIPropInfo propInfo, StringBuilder propsFileOut, StringBuilder warningInfo, String filename){
		if(valueElem.isJsonNull()){
			primitiveToRawProp(pkg, propInfo, "", propsFileOut, warningInfo, filename);
		}
		else if(valueElem.isJsonPrimitive() || valueElem.isJsonNull()){
			primitiveToRawProp(pkg, propInfo, valueElem.getAsString(), propsFileOut, warningInfo, filename);
		}
		else{
			JsonObject tableRow = valueElem.getAsJsonObject();
			tableToRawProp(pkg, propInfo, tableRow.entrySet(), propsFileOut, warningInfo, filename);
		}
	}
	
	/** convert primitive ui prop to a raw prop. */
	boolean primitiveToRawProp(String pkg, UIPropInfo propInfo, String valueStr, StringBuilder propsFileOut, StringBuilder warningInfo, String filename){
		
		if(valueStr == null) valueStr = "";
		
		if(debugLevel > 0) traceMsg("primitivetoRawProp: package=" + pkg + " prop=" +  propInfo.name + " val=" + valueStr);
		
		// if property is custom handle it, otherwise process map.
		if(propInfo.custom){
			if(appManager.customAppManager == null || !(appManager.customAppManager instanceof GmsRtViewCustomPropCommandHandler)){
				handleWarning(warningInfo, "cannot write property <" + pkg + "." + propInfo.name +  ">. No custom prop command handler defined.", filename);
				return false;
			}
			
			// for custom props, processing is left to custom handler.
			Hashtable<String, String> rawValues = new Hashtable<String, String>();
			rawValues.put("__value", valueStr);
			
			String customStr = ((GmsRtViewCustomPropCommandHandler)appManager.customAppManager).getPropertyString(pkg, propInfo.name, rawValues, propInfo.prefix, debugLevel);
			if(customStr != null && customStr.length() > 0){
				appendLine(propsFileOut, customStr);
			}
		}
		else{			
			if(propInfo.fieldMapKeys != null && !propInfo.fieldMapKeys.isEmpty()){
				Hashtable<String, String> rawValues = new Hashtable<String, String>();
				rawValues.put("__value", valueStr);

				applyFieldMap(rawValues, propInfo, valueStr, propsFileOut, warningInfo, filename);
			}
			else{
				// each entry is a raw prop.
				for(UIPropMapEntry pme: propInfo.mapEntries){
					// process any conditionals for property
					if(pme.condIndex == UIPropMapEntry.VAL_COND || pme.condIndex >= 0){
						// for scalars there's only one value so it's either true or false
						boolean val = (valueStr != null && valueStr.equalsIgnoreCase("true"));
	
						if((val != pme.testValue)) continue;
					}
	
					RawPropInfo rpi = rawProps.get(pme.rawName);
					if(rpi == null){
						// if no raw prop found, use prop name
						appendLine(propsFileOut, propInfo.prefix + pme.rawName + "=" + valueStr);
					}
					else{
						String idxVal = valueStr;
						
						if(rpi.encIndexes != null && rpi.encIndexes.length > 0){
							idxVal = encStringForDs(idxVal, rpi.encrypted);
						}
						
						writeRawProp(rpi, new String[]{idxVal}, propInfo.prefix, propsFileOut, warningInfo, filename);
					}
				}
			}
		}
		
		return true;
	}
	
	/** convert table ui prop to a raw prop. */
	boolean tableToRawProp(String pkg, UIPropInfo propInfo, Set<Map.Entry<String,JsonElement>> tableRow, StringBuilder propsFileOut, StringBuilder warningInfo, String filename){
	
		if(debugLevel > 0) traceMsg("tabletoRawProp: package=" + pkg + " prop=" +  propInfo.name);
		
		// build up values hashtable
		Hashtable<String, String> rawValues = new Hashtable<String, String>();
		for(Map.Entry<String,JsonElement> param_item: tableRow){
			String param = param_item.getKey();
			JsonElement paramValue = param_item.getValue();
			
			// scalar values can be json primitives or tabular data. tabular data must be json objects
			if(!paramValue.isJsonPrimitive() && !propInfo.fields.contains(param)){
				handleWarning(warningInfo, "invalid json element value for " + pkg + "." + propInfo.name + ". Prop field level json values must be primitives." , filename);
				continue;
			}
			
			// process fields
			if(propInfo.fields.contains(param)){
				// process tabular values. these may have password fields
				if(!paramValue.isJsonPrimitive()){
					String paramValStr = paramValue.toString();
					
					// we can have multiple passwords
					if(propInfo.name.equals("alertnotification") && paramValStr.indexOf("password") > 0){
						int pwIdx = 0;
						while((pwIdx = paramValStr.indexOf("password", pwIdx)) >= 0){
							// skip past password":
							pwIdx += 10;
							int startIdx = paramValStr.indexOf("\"", pwIdx);
							if(startIdx < 0) break;
							startIdx = startIdx + 1;
							int endIdx = paramValStr.indexOf("\"", startIdx);
							String password = paramValStr.substring(startIdx, endIdx);
							password = encStringForDs(password, false);
							paramValStr = paramValStr.substring(0, startIdx) + password + paramValStr.substring(endIdx);
							pwIdx = endIdx+1;
						}
					}
					
					rawValues.put(param, paramValStr);
				}
				else{
					rawValues.put(param, paramValue.getAsString());
				}
				continue;
			}
			
			// treat any fields not defined in current UI prop as raw prop fields.
			boolean found = false;
			for(UIPropMapEntry pmentry: propInfo.mapEntries){
				RawPropInfo rprop = rawProps.get(pmentry.rawName);
				
				if(rprop == null || !rprop.fieldNames.contains(param)) continue;
				
				found = true;
				String paramValue1 = paramValue.getAsString();
				
				// encrypt if field is defined as encrypted
				if(rprop.encIndexes != null){
					for(int encIdx: rprop.encIndexes){
						if(encIdx == rprop.fieldNames.indexOf(param)){
							paramValue1 = encStringForDs(paramValue1, rprop.encrypted);
							break;
						}
					}
				}
				 		
				if(rprop.name.equals("sl.rtview.hawk.hawkconsole") && param.equals("hawkarg3")){
					if(strIsEncoded(paramValue1)) paramValue1 = encStringForDs(paramValue1, false);
				}
				
				if(paramValue1 == null) paramValue1 = "";
				
				// jmxprops needs to be processed for any defined passwords
				if(rprop.name.equals("sl.rtview.jmx.jmxconn") && param.equals("jmxprops")){
					paramValue1 = processJmxProps(paramValue1, false);
				}

				rawValues.put(param, paramValue1);
				break;
			}
			
			// error if can't find field
			if(!found){
				System.out.println("ERROR: unrecognized json element <" + param + "> in " + pkg + "." + propInfo.name + " in file " + filename);
				continue;
			}
		}

		// for custom props, processing is left to custom handler.
		if(propInfo.custom){
			if(appManager.customAppManager == null || !(appManager.customAppManager instanceof GmsRtViewCustomPropCommandHandler)){
				handleWarning(warningInfo, "cannot write property <" + pkg + "." + propInfo.name +  ">. No custom prop command handler defined.", filename);
				return false;
			}
			
			String customStr = ((GmsRtViewCustomPropCommandHandler)appManager.customAppManager).getPropertyString(pkg, propInfo.name, rawValues, propInfo.prefix, debugLevel);
			if(customStr != null && customStr.length() > 0){
				appendLine(propsFileOut, customStr);
			}
			
			return true;
		}
		// normal processing - use paramater map
		applyFieldMap(rawValues, propInfo, null, propsFileOut, warningInfo, filename);
			
		return true;
	}
		
	/** Applies field map to parameter values. */
	private void applyFieldMap(Hashtable<String, String> rawValues, UIPropInfo propInfo, String simpleVal, StringBuilder propsFileOut, StringBuilder warningInfo, String filename){
		if(debugLevel > 0){
			traceMsg("applyFieldMap: " + " prop=" +  propInfo.name + " simpleVal=" + simpleVal);
		}

		// field values per raw property, used by the field map pass.
		Hashtable<RawPropInfo, String[]> rpiValMap = new Hashtable<RawPropInfo, String[]>();

		// first pass through entries processes tabular fields using name-val table.
		for(UIPropMapEntry pme: propInfo.mapEntries){
			if(debugLevel > 0){
				traceMsg("applyFieldMap init processing raw property: " + " " + pme.rawName);
			}

			if(pme.rawName.equals("sl.rtview.storehistorytables")){
				applyStoreHistoryFieldMap(rawValues, propInfo, simpleVal, propsFileOut, warningInfo, filename);
				return;
			}
						
			// process any conditionals for property.
			// if entry is not a conditional, idx will be -1 and so will process it.
			if(pme.condIndex == UIPropMapEntry.VAL_COND || pme.condIndex >= 0){
				String eVal = (pme.condIndex == UIPropMapEntry.VAL_COND) ? simpleVal : rawValues.get(propInfo.fields.elementAt(pme.condIndex));
	
				boolean val = (eVal != null && eVal.equalsIgnoreCase("true"));
	
				if((val != pme.testValue)) continue;
			}
			
			RawPropInfo rpi = rawProps.get(pme.rawName);
			if(rpi != null){
			
				// get array of field values for tabular entry.
				String[] fieldVals = new String[rpi.fieldNames.size()];
				rpiValMap.put(rpi, fieldVals);
				
				for(int i1=0; i1 < rpi.fieldNames.size(); i1++){
					fieldVals[i1] = rawValues.get(rpi.fieldNames.elementAt(i1));
				}
				
				// if defined field map postpone processing till 2nd pass.
				if(propInfo.fieldMapKeys != null && !propInfo.fieldMapKeys.isEmpty()) continue;

				writeRawProp(rpi, fieldVals, propInfo.prefix, propsFileOut, warningInfo, filename);
			}
			else{
				// if no raw prop found, use simple property name
				if(simpleVal != null){
					appendLine(propsFileOut, propInfo.prefix + pme.rawName + "=" + simpleVal);
				}
				else{
					handleWarning(warningInfo, "cannot write raw prop " + pme.rawName + " from " + propInfo.name + ". Cannot apply tabular value to scalar raw prop." , filename);
				}
			}
		}

		// 2nd pass - apply field map.
		
		if(propInfo.fieldMapKeys != null && !propInfo.fieldMapKeys.isEmpty()){
			Vector<Integer> usedIdxs = new Vector<Integer>();

			for(UIPropMapEntry pme: propInfo.mapEntries){
				RawPropInfo rpi = rawProps.get(pme.rawName);
				if(rpi == null) continue; // non tabular fields are not subject to field map so ignore

				if(debugLevel > 0) traceMsg("applyFieldMap 2nd processing raw property: " + " " + rpi.name);
								
				boolean okToProcessEntry = true;

				// process any conditionals for property
				if(pme.condIndex == UIPropMapEntry.VAL_COND || pme.condIndex >= 0){
					String eVal = (pme.condIndex == UIPropMapEntry.VAL_COND) ? simpleVal: rawValues.get(propInfo.fields.elementAt(pme.condIndex));

					boolean val = (eVal != null && eVal.equalsIgnoreCase("true"));

					if((val != pme.testValue)) okToProcessEntry = false;
				}
				
				String[] fieldVals = rpiValMap.get(rpi);
				
				for(int i1=0; i1 < rpi.fieldNames.size(); i1++){
					// to match up field names, need to add raw prop prefix to field name
					String fieldName = rpi.fieldNames.elementAt(i1);
					
					int fieldMapIdx = getFieldMapIndex(rpi.prefix + fieldName, propInfo.fieldMapKeys, usedIdxs);
					if(okToProcessEntry && fieldMapIdx >= 0){
						fieldVals[i1] = propInfo.fieldMapVals.elementAt(fieldMapIdx);
						
						// it is possible for the value to be itself a combination of data fields, so process it too
						fieldVals[i1] = processFieldMapVal(fieldVals[i1], rpiValMap, propInfo.fieldMapKeys.elementAt(fieldMapIdx), rawValues, propInfo);
					}
				}
				
				if(!okToProcessEntry) continue;
				
				writeRawProp(rpi, fieldVals, propInfo.prefix, propsFileOut, warningInfo, filename);
			}
		}
	}
	
	/** Processes field map value. Note this is not recursive, so value cannot have field map substitutions. */
	private String processFieldMapVal(String val, Hashtable<RawPropInfo, String[]> rpiValMap, String key2, Hashtable<String, String> rawValues, UIPropInfo propInfo){
		
		if(val == null || val.length() == 0) return val;
		
		// cache and alert subs are special
		boolean subsPropExists = key2.equals("cache.config.cachesubs") || key2.equals("alert.config.alertsubs");

		// check scalar
		if(val.indexOf("__value") >= 0 && testForStr(val, "__value", subsPropExists)){
			String scalarVal = rawValues.get("__value");
			val = replaceStr(val, "__value", scalarVal, subsPropExists);
			
			// there should be only one, so done
			if(!subsPropExists) return val;
		}
		
		// check fields
		for(String field: propInfo.fields){
			if(!testForStr(val, field, subsPropExists)) continue;
			
			val = replaceStr(val, field, rawValues.get(field), subsPropExists);
			if(!subsPropExists) return val;
		}

		// check raw props
		Enumeration<RawPropInfo> rpiKeys = rpiValMap.keys();
		while(rpiKeys.hasMoreElements()){
			RawPropInfo rpi = rpiKeys.nextElement();
			
			if(val.indexOf(rpi.prefix) < 0) continue;
			
			for(int i1=0; i1 < rpi.fieldNames.size(); i1++){
				if(testForStr(val, rpi.prefix + rpi.fieldNames.elementAt(i1), subsPropExists)){
					val = replaceStr(val, rpi.prefix + rpi.fieldNames.elementAt(i1), rpiValMap.get(rpi)[i1], subsPropExists);
					if(!subsPropExists) return val;
				}
			}
		}
		
		return val;
	}

	/** Writes the sl.rtview.sub entries for the store history field map. */
	private void applyStoreHistoryFieldMap(Hashtable<String, String> rawValues, UIPropInfo propInfo, String simpleVal, StringBuilder propsFileOut, StringBuilder warningInfo, String filename){
		// get any history table prefix and apply to all tables
		String historyPrefix = rawValues.get("tableprefix");
		if(historyPrefix == null) historyPrefix = "";
		
		Vector<String> tablesToSave = null;
		if(historyPrefix.trim().length() > 0){
			tablesToSave = getTablesToSave(propInfo.defaultValue);
		}
		
		// setup store history through sl.rtview.sub
		for(int i1=0; i1 < propInfo.fieldMapKeys.size(); i1++){
			String varName = propInfo.fieldMapKeys.elementAt(i1);
			
			String[] vals =propInfo.fieldMapVals.elementAt(i1).split(":");
			String saveEnabled = rawValues.get(varName);
			
			if(saveEnabled == null){
				// if not set, save history only for tables enabled in the default value.
				if(tablesToSave != null && tablesToSave.indexOf(varName) >= 0){
					appendLine(propsFileOut, propInfo.prefix + "sl.rtview.sub=" + vals[0] + ":" + historyPrefix + vals[1]);
				}
			}
			else if(saveEnabled.equalsIgnoreCase("true")){
				appendLine(propsFileOut, propInfo.prefix + "sl.rtview.sub=" + vals[0] + ":" + historyPrefix + vals[1]);
			}
			else{
				appendLine(propsFileOut, propInfo.prefix + "sl.rtview.sub=" + vals[0] + ":''");
			}					
		}
	}
	
	/** Returns the list of tables whose default value enables saving history, or null if there are none. */
	private Vector<String> getTablesToSave(String str){
		if(str == null || str.length() == 0) return null;
		
		if("''".equals(str)) return null;
		
		String paramArr[] = str.split("=");

		Vector<String> tablesToSave = new Vector<String>();

		String table = "";
		for(int i1=0; i1 < paramArr.length; i1++){
			String field = paramArr[i1];
			
			if("''".equals(field)) field = "";
			
			// first field is simply the name
			if(i1 == 0){
				table = field;
			}
			// last field is simply the value
			else if(i1 == paramArr.length-1){
				
				if("true".equalsIgnoreCase(field)){
					tablesToSave.addElement(table);
				}
			}
			// the combined form of field=value, so we have to find the bounding whitespace for each
			else{
				// field is 2nd half of the whitespace
				int spaceIdx = field.lastIndexOf(" ");
				String saveHistoryVal = field.substring(0,spaceIdx);
				if("true".equalsIgnoreCase(saveHistoryVal)){
					tablesToSave.addElement(table);
				}
				
				table = field.substring(spaceIdx+1);
			}
		}
		
		if(tablesToSave.isEmpty()) return null;
		
		return tablesToSave;
	}
		
	/** Returns whether the value is the field name, or for subs strings whether the field name is embedded in it. */
	private boolean testForStr(String val, String fieldName, boolean subsString){
		if(val.equals(fieldName)) return true;
		
		// in a subs string the field follows a ':' and ends the string or is followed by a space.
		if(subsString && (val.endsWith(":" + fieldName) || val.indexOf(":" + fieldName + " ") > 0)) return true;
		
		return false;
	}
	
	/** replaces field name with value. in a subs string the value is quoted if it contains a space or ':'. this should
	 * only be called once a test on the string has passed.
	 */
	private String replaceStr(String sourceStr, String strToRepl, String strVal, boolean subsString){
		if(subsString){
			if(strVal == null || strVal.length() == 0){
				strVal = "''";
			}
			else if(strVal.indexOf(" ") >= 0 || strVal.indexOf(":") >= 0){
				strVal = "'" + strVal + "'";
			}
			
			return sourceStr.replace(strToRepl, strVal);
		}
		else{
			return strVal;
		}
	}

	/** get index of field map entry. this prevents the same value from being processed more than once in case of a
	 * duplicate field entry.
	 */
	private int getFieldMapIndex(String fieldName, Vector<String> fieldMapKeys, Vector<Integer> usedIdxs){
		if(fieldMapKeys == null || fieldMapKeys.isEmpty()) return -1;
	
		int idx = fieldMapKeys.indexOf(fieldName);
		if(idx < 0) return idx;
	
		// confirm not previously used
		while(usedIdxs.contains(idx)) idx = fieldMapKeys.indexOf(fieldName, idx+1);
		
		if(idx >= 0) usedIdxs.add(idx);
		
		return idx;
	}

	StringBuilder scratchBuilder = new StringBuilder();

	/** Writes a raw property file entry.
	 * @param propInfo raw property descriptor
	 * @param fieldValues array of values corresponding to the raw property's field names. May only contain one element.
	 * @param descr prefix written before the property name
	 */
	private void writeRawProp(RawPropInfo propInfo, String fieldValues[], String descr, StringBuilder propsFileOut, StringBuilder warningInfo, String filename){
		
		scratchBuilder.setLength(0);

		// note: can reuse one string builder since all calls are sychronous
		// singular value
		if(propInfo.type.equals(TYPE_SIMPLE)){
			if(fieldValues.length > 0){
				scratchBuilder.append(fieldValues[0] != null ? fieldValues[0] : "");
				
				appendLine(propsFileOut, descr + propInfo.name + "=" + scratchBuilder.toString());
				return;
			}
		}
		else if(propInfo.type.equals(TYPE_POSITIONAL)){
			for(int i=0; i < fieldValues.length; i++){
				String fieldValue = fieldValues[i];
				
				if(scratchBuilder.length() > 0 ) scratchBuilder.append(" ");
				if(fieldValue == null || fieldValue.equals("")) fieldValue = "-";
				
				/* special formatting for some properties */
				
				if(propInfo.name.equals("sl.rtview.jmx.jmxconn")){
					// jmx connector props
					if(i == 3){
						fieldValue = "URL:" + fieldValue;
					}
					// jmxconn password
					else if(i == 7){
						if(!"-".equals(fieldValue)){
							// "SL.XXXXXXXX" possibly occurring more than once
							if(fieldValue.indexOf("SL.") >= 0){
								Vector<String> pwValues = new Vector<String>();
								
								StringTokenizer tokenizer = GmsRtViewDs.makeTokenizer(fieldValue);
								
								boolean nextIsPW = false;
								while(tokenizer.hasMoreTokens()){
									String tokenValue = GmsRtViewDs.nextString(tokenizer);
									if(nextIsPW){
										nextIsPW = false;
										if(!pwValues.contains(tokenValue)) pwValues.add(tokenValue);
										continue;
									}
									else if(tokenValue.startsWith("SL.")){
										nextIsPW = true;
									}
								}
								
								for(String pwValue: pwValues){
									fieldValue = fieldValue.replace(pwValue, encStringForDs(pwValue,false));
								}
							}

							scratchBuilder.append(fieldValue);
						}
						
						continue;
					}
				}

				// positional natural quoting.
				if(fieldValue.indexOf(" ") >= 0){
					scratchBuilder.append("'");
					scratchBuilder.append(fieldValue);
					scratchBuilder.append("'");
				}
				else{
					scratchBuilder.append(fieldValue);
				}
			}
		}
		else if(propInfo.type.equals(TYPE_CONFIG)){
			// if field value is not defined, don't write it to file.
			if(fieldValues[0] == null || fieldValues[0].trim().length() == 0){
				return;
			}
			if(fieldValues[0].indexOf(" ") > 0){
				fieldValues[0] = '\'' + fieldValues[0] + '\'';
			}
			scratchBuilder.append(fieldValues[0]);
			
			if(!"-".equals(fieldValues[1])){
				scratchBuilder.append(" ");
				scratchBuilder.append(fieldValues[1]);
			}
		}
		// also handles type TYPE_NAME_VAL_ENC (values are URL encoded)
		else if(propInfo.type.startsWith(TYPE_NAME_VAL)){
			// note: <name>=<value> values separated by one space
			for(int i=0; i < propInfo.fieldNames.size(); i++){
				if(i >= fieldValues.length) break;
				
				String fieldValue = fieldValues[i];
				
				if(fieldValue != null && !fieldValue.trim().equals("")){
					if(scratchBuilder.length() > 0 ) scratchBuilder.append(" ");
					
					scratchBuilder.append(propInfo.fieldNames.elementAt(i));
					scratchBuilder.append("=");
					
					if(propInfo.type.equals(TYPE_NAME_VAL_ENC)){
						try{
							scratchBuilder.append(URLEncoder.encode(fieldValues[i], "UTF-8"));
						}
						catch(Exception ex){
							scratchBuilder.append(fieldValues[i]);
						}
					}
					else{
						if(fieldValue.indexOf(" ") > 0){
							scratchBuilder.append("'" + fieldValues[i] + "'");
						}
						else{
							scratchBuilder.append(fieldValues[i]);
						}
					}
				}
			}
		}
		else if(propInfo.type.equals(TYPE_CUSTOM)){
			writeCustomRawProp(propInfo, fieldValues, scratchBuilder, warningInfo, filename);
		}
		else if(propInfo.type.equals(TYPE_CPDIR)){
			if(fieldValues.length < 1 || fieldValues[0] == null || fieldValues[0].trim().length() == 0){
				return;
			}
			
			String dirName = fieldValues[0].replace("\\", "/");
			
			// add a wildcard unless the path already names a jar or wildcard
			if(dirName.endsWith("/")){
				dirName += "*";
			}
			else if(dirName.endsWith(".jar") || dirName.endsWith("*")){
				// it's ok
			}
			else{
				dirName += "/*";
			}
			
			appendLine(propsFileOut, descr + "sl.rtview.cp=" + dirName);
			return;
		}
		else if(propInfo.type.equals(TYPE_RAW)){
			// raw properties contain the full property name including prefix.
			
			if(fieldValues.length < 3) return;
			
			// skip blank lines
			if(fieldValues[1] == null || fieldValues[1].trim().length() == 0){
				return;
			}
			
			// remove all extraneous whitespace.
			String rawName = fieldValues[0];
			
			if(rawName == null) rawName = "";
			rawName = rawName.trim();
			if(rawName.length() > 0) rawName += ".";
			rawName = rawName.replace(" ", "");
			fieldValues[1] = fieldValues[1].replace(" ", "");
			
			if(fieldValues.length > 3 && fieldValues[3] != null && fieldValues[3].trim().length() > 0){
				// write the fourth value as a comment
				appendLine(propsFileOut, "# " + fieldValues[3]);
			}
			
			appendLine(propsFileOut, rawName + fieldValues[1].trim() + "=" + fieldValues[2]);
			return;
		}
		else if(propInfo.type.equals(TYPE_JVM) || propInfo.type.equals(TYPE_JVMSCRAM)){
			if(fieldValues[0] == null || fieldValues[0].trim().length() == 0) return;
			
			scratchBuilder.append(fieldValues[0]);
			if(fieldValues.length > 1 && fieldValues[1] != null) scratchBuilder.append(fieldValues[1]);
			if(fieldValues.length > 2 && fieldValues[2] != null) {
				if(propInfo.type.equals(TYPE_JVMSCRAM)) fieldValues[2] = encStringForDs(fieldValues[2], true);
				scratchBuilder.append(fieldValues[2]);
			}

			appendLine(propsFileOut, descr + "sl.rtview.jvm=" + scratchBuilder.toString() );
			return;
		}

		if(scratchBuilder.length() > 0){
			appendLine(propsFileOut, descr + propInfo.name + "=" + scratchBuilder.toString());
		}
	}
	
	/** processes custom write properties that need more complex processing. */
	private void writeCustomRawProp(RawPropInfo propInfo, String fieldValues[], StringBuilder outputStr, StringBuilder warningInfo, String filename){
		
		if(propInfo.name.equals("sl.rtview.sub")){
			if(fieldValues[0] == null || fieldValues[0].trim().length() == 0) return;
			outputStr.append(fieldValues[0]);
			outputStr.append(":");
			if(fieldValues[1] == null || fieldValues[1].length() == 0){
				outputStr.append("''");
			}
			else if(fieldValues[1].indexOf(" ") >= 0 || fieldValues[1].indexOf(":") >= 0){
				outputStr.append("'");
				outputStr.append(fieldValues[1]);
				outputStr.append("'");
			}
			else{
				outputStr.append(fieldValues[1]);				
			}
		}
		else if(propInfo.name.equals("sl.rtview.hawk.agentGroup")){
			if(fieldValues[0] == null || fieldValues[0].trim().length() == 0) return;
			if(fieldValues[1] == null || fieldValues[1].trim().length() == 0) return;

			outputStr.append(fieldValues[0]);
			outputStr.append(" ");
			outputStr.append(fieldValues[1]);
		}
		else if(propInfo.name.equals("sl.rtview.dataserver")){
			if(fieldValues[0] == null || fieldValues[0].trim().length() == 0) return;

			outputStr.append("name=");
			outputStr.append(fieldValues[0]);
			
			if(fieldValues[1] != null && fieldValues[1].length() > 0){
				outputStr.append(";connect=");
				outputStr.append(fieldValues[1]);
			}
		}
		else{
			handleWarning(warningInfo, "code is an invalid type for property <" + propInfo.name + ">. Cannot write property" , filename);
		}
	}

	//----------------------------------------------------------------------------
	// private classes
	//----------------------------------------------------------------------------
	
	/** Holds a raw property description.
	 */
	private class RawPropInfo{
		
		/** raw property name. note: raw props are uniquely identified by name. */
		String name;
		
		/** raw property field names. */
		Vector<String> fieldNames;
		
		/** the range of formatting and processing treatments to be applied to the raw property. */
		String type;
		
		/** raw prop field prefix, derived from the name. */
		String prefix = "";
		
		/** array of indices for encrypted fields. */
		int encIndexes[] = null;
		
		/** whether encrypted values are scrambled (enc2) rather than encrypted. */
		boolean encrypted = false;
	}
	
	/** Holds ui property descriptor and associated raw properties.
	 */
	private class UIPropInfo{

		/** property name. */
		String name;
		
		/** section this property goes in on properties page. */
		String section = "";
		
		/** ordered vector of property map entries. All entries will be applied unless they have a conditional. */
		Vector<UIPropMapEntry> mapEntries;
		
		/** contains the set of unique entries in map entry conditionals, can be used to map them to indexes in UIPropMapEntry. */
		Vector<String> fields;
		
		/** whether custom processing is required. */
		boolean custom = false;
		
		/** field map keys, mapped to the values in fieldMapVals. */
		Vector<String> fieldMapKeys;
		
		/** corresponding values for the field map keys. */
		Vector<String> fieldMapVals;
		
		/** prefix written before the raw props of this property. */
		String prefix = "";
		String defaultValue = "";

		/** tool tip and error text. */
		String description = "";
		
		/** one of the valid types. */
		String valueType = "";
		
		/** whether server restart is needed after this property is set. */
		boolean requiresRestart = true;
		
		/** collection of field descriptors for this property. */
		Hashtable<String, UIFieldDescEntry> fieldDescs;
	}
	
	/** Maps a ui property to a raw property, optionally under a condition.
	 */
	private class UIPropMapEntry{
		/** name of associated raw property. */
		String rawName;
		
		/** index of conditional field or value indicator, -1 if no conditional. */
		int condIndex = -1;
		
		/** value to test against for conditional. */
		boolean testValue = false;
		
		// special field condition to indicate that the plain value indicates the property retrieval condition.
		static final int VAL_COND = -2;
		
		private UIPropMapEntry(String rawName){
			this.rawName = rawName;
		}
	}

	/** Holds descriptor for a ui property field. */
	private class UIFieldDescEntry{
		
		/** tool tip and error text. */
		String description = "";
		
		/** string denoting the type. */
		String type = "";

		/** whether field is required. */
		boolean required = false;
		
		/** whether field is part of the index. */
		boolean index = false;
	}
	
	// possible values for RawPropInfo.type
	
	/** simple single-value raw properties. */
	static final String TYPE_SIMPLE = "simple";
	
	/** positional raw properties, values separated by spaces. */
	static final String TYPE_POSITIONAL = "pos";
	
	/** config raw properties: a value optionally followed by a second value. */
	static final String TYPE_CONFIG= "config";
	
	/** raw properties written as space separated name=value pairs. */
	static final String TYPE_NAME_VAL = "name-val";
	
	/** name=value raw properties with URL encoded values. */
	static final String TYPE_NAME_VAL_ENC = "name-val-enc";
	
	/** custom raw properties that require special formatting. */
	static final String TYPE_CUSTOM = "code";
	
	/** jvm property: sl.rtview.jvm=<a><b><c>. */
	static final String TYPE_JVM = "jvm";
	
	/** jvm property whose last part is scrambled. */
	static final String TYPE_JVMSCRAM = "jvmscram";

	/** raw property name and value given directly. */
	static final String TYPE_RAW = "raw";
	
	/** classpath dir property: sl.rtview.cp=<dir>/*. */
	static final String TYPE_CPDIR = "cpdir";
	
	/** element added to json file. */
	static final String VERSION = "version";
	
	/** escaped form of a quoted '=' within field map text. */
	static final String ESCAPED_EQ = "&#61;";
	
	/** field map value that marks a property for custom processing. */
	static final String CUSTOM_FM_PROP = "custom";
	
	/** timestamp elements of the json file. */
	private static final String TIMESTAMP = "timestamp";
	private static final String DSTIMESTAMP = "dstimestamp";

	/** Writes a sample properties file and its json file for a package. */
	GmsRtViewCommandStatus writeSampleProps(String pkg, GmsRtViewCommandStatus status){
		if(rawProps == null || rawProps.isEmpty()){
			status.message = ERROR_PREFIX + "Unable to save sample package properties. No Raw Properties table defined.";
			return status;
		}
		
		if(uiProps == null || rawProps.isEmpty()){
			status.message = ERROR_PREFIX + "Unable to save sample package properties. No UI Properties table defined.";
			return status;
		}

		pkg = pkg.trim();
		if(pkg == null){
			status.message = ERROR_PREFIX + "Unable to save sample package properties. No package defined.";
			return status;
		}
		
		String propsFilename = pkg + ".properties";
		File propsFile = new File(propsFilename);
		if(propsFile.exists() && !propsFile.canWrite()){
			status.message = ERROR_PREFIX + "Unable to save sample package properties for package " + pkg + ". Cannot write " + propsFilename + ".";
			return status;
		}

		String jsonFilename = propsFilename + ".json";
		File jsonFile = new File(jsonFilename);
		if(jsonFile.exists() && !jsonFile.canWrite()){
			status.message = ERROR_PREFIX + "Unable to save sample package properties for package " + pkg + ". Cannot write " + jsonFilename + ".";
			return status;
		}

		GmsTabularData uiPropsTable = appManager.getDsTable("xml __rtvPropMapCombined __rtvPropMapCombined Package Package " + pkg, null, 1, true);
		
		if(uiPropsTable == null || uiPropsTable.getNumRows() == 0){
			status.message = ERROR_PREFIX + "Unable to save sample package properties for package " + pkg + ". That package is not defined in the UI Properties table.";
			return status;
		}
		
		String timestampStr = String.valueOf(System.currentTimeMillis());
		
		JsonElement rootElem = createSampleJsonProps(pkg, status, uiPropsTable);

		
		StringBuilder propsFileOut = new StringBuilder();
		if(!rawPropsFromUIProps(rootElem, propsFileOut, new StringBuilder(), status, propsFilename, timestampStr)){
			return status;
		}
		
		PrintWriter propsFileWriter = GMS.openBufferedPrintFileWriter(propsFilename);
		if(propsFileWriter == null){
			status.message = ERROR_PREFIX + "Unable to save sample package properties for package " + pkg + ". Cannot write " + propsFilename + ".";
			return status;
		}
		
		PrintWriter jsonFileWriter = GMS.openBufferedPrintFileWriter(jsonFilename);
		if(jsonFileWriter == null){
			status.message = ERROR_PREFIX + "Unable to save sample package properties for package " + pkg + ". Cannot write " + jsonFilename + ".";
			propsFileWriter.close();
			return status;
		}
		
		// write out the two files
		propsFileWriter.print(propsFileOut.toString());
		jsonFileWriter.print(toPrettyPrint(rootElem, timestampStr, false));
		
		propsFileWriter.flush();
		propsFileWriter.close();

		jsonFileWriter.flush();
		jsonFileWriter.close();
		
		return status;
	}

	private JsonElement createSampleJsonProps(String pkg, GmsRtViewCommandStatus status, GmsTabularData uiPropsTable){
		JsonObject rootObj = new JsonObject();
		JsonObject testObj = new JsonObject();
		rootObj.add(pkg, testObj);
		
		String pkgPrefix = pkg + '.';
		
		int numRows = uiPropsTable.getNumRows();
		boolean storeHistory = false;
		
		for(int i=0; i < numRows; i++){
			String pkgPropName = makeUIPropKey(uiPropsTable.getCellValue(i, 0), uiPropsTable.getCellValue(i, 2));
			if(!pkgPropName.startsWith(pkgPrefix)) continue;
			
			UIPropInfo propInfo = uiProps.get(pkgPropName);
			
			Vector<String> fields = new Vector<String>();
			
			// populate fields defined in mapentries. these can come from an underlying raw property.
			for(UIPropMapEntry pme: propInfo.mapEntries){
				// special case
				if(pme.rawName.equals("sl.rtview.storehistorytables")){
					storeHistory = true;
					continue;
				}

				RawPropInfo rpi = rawProps.get(pme.rawName);
				if(rpi == null || rpi.fieldNames == null || rpi.fieldNames.isEmpty()) continue;
			
				// if fieldmap exists, leave out raw prop fields that are set by the field map
				if(propInfo.fieldMapKeys != null && !propInfo.fieldMapKeys.isEmpty()){
					for(String rawName: rpi.fieldNames){						
						if(propInfo.fieldMapKeys.indexOf(rpi.prefix + rawName) >= 0) continue;
						
						fields.add(rawName);
					}
				}
				else{
					// default. all raw props are present.
					fields.addAll(rpi.fieldNames);
				}
			}
			
			// add fields from ui prop list
			// if not using custom or storehistory handling, add fields used in a mapentry conditional
			// and fields that are field map values or part of one.
			if(propInfo.fields != null && propInfo.fields.size() > 0 && (propInfo.custom || (propInfo.fieldMapVals != null && !propInfo.fieldMapVals.isEmpty()))){
				for(int i1=0; i1 < propInfo.fields.size(); i1++){
					String fieldName = propInfo.fields.elementAt(i1);
					if(!propInfo.custom && !storeHistory){
						// check if its value is used in a mapentry conditional. indexes correspond.
						for(UIPropMapEntry pme: propInfo.mapEntries){
							if(pme.condIndex == i1){
								fields.add(fieldName);
								break;
							}
						}
						
						if(propInfo.fieldMapVals.indexOf(fieldName) >= 0){
							fields.add(fieldName);
							continue;
						}
						
						// check if it's part of a field map value.
						for(String fieldMap: propInfo.fieldMapVals){
							if(fieldMap.indexOf(fieldName) >= 0){
								fields.add(fieldName);
								break;
							}
						}
					}
					else{
						fields.add(fieldName);
					}
				}
			}
			
			// handle empty values and tabular defaults
			boolean isTabular = uiPropsTable.getBooleanCellValue(i, 5);
			String defStr = propInfo.defaultValue;
			
			// property contains no fields, so add a name-value pair using the default value
			if(fields.isEmpty()){
				if(defStr == null || defStr.length() == 0){
					defStr = propInfo.name + " value";
				}
				else if("''".equals(defStr)){
					defStr = "";
				}
				
				if(isTabular){
					JsonArray array = new JsonArray();
					for(int j=1; j <= 2; j++){
						array.add(new JsonPrimitive(defStr + " " + j));
					}
					testObj.add(propInfo.name, array);	
				}
				else{
					testObj.add(propInfo.name, new JsonPrimitive(defStr));					
				}			
			}
			// create a json field for each field entry
			else{
				boolean processingDefault = false;
				Hashtable<String,String> defaultMap = null;

				if(defStr != null && defStr.length() > 0){
					if("''".equals(defStr)){
						defStr = "";
					}
					else{
						String[] paramArr = defStr.split("=");
						defaultMap = new Hashtable<String,String>();
						String field = "";
						
						for(int j=0; j < paramArr.length; j++){
							String paramField = paramArr[j];
							
							if("''".equals(paramField)) paramField = "";
							
							// first field is simply the name
							if(j == 0){
								field = paramField;
							}
							// last field is simply the value
							else if(j == paramArr.length-1){
								defaultMap.put(field, paramField);
							}
							// the combined form of field=value, so we have to find the bounding whitespace for each
							else{
								// field is 2nd half of the whitespace
								int spaceIdx = paramField.lastIndexOf(" ");
								String fieldVal = paramField.substring(0,spaceIdx);								
								defaultMap.put(field, fieldVal);
								
								field = paramField.substring(spaceIdx+1);
							}
						}
					}
				}
				else{
					processingDefault = true;
				}
				
				if(isTabular){
					JsonArray array = new JsonArray();

					for(int j=1; j <= 2; j++){
						JsonObject dummyObj = new JsonObject();
						
						for(String field: fields){
							String innerDef = processingDefault ? field + " value " + j : defaultMap != null ? defaultMap.get(field) : null;
							
							if(innerDef == null){
								innerDef = "";
							}

							dummyObj.add(field, new JsonPrimitive(innerDef));	
						}					
						
						array.add(dummyObj);
					}
					testObj.add(propInfo.name, array);	
				}
				else{
					JsonObject dummyObj = new JsonObject();
					
					for(String field: fields){
						String innerDef = processingDefault ? field + " value" : defaultMap != null ? defaultMap.get(field) : null;
						if(innerDef == null) innerDef = "";

						dummyObj.add(field, new JsonPrimitive(innerDef));	
					}
					testObj.add(propInfo.name, dummyObj);	
				}
			}
		}
		
		return rootObj;
	}
	
	/** Edits properties on disk. */
	private GmsRtViewCommandStatus editProps(String command, GmsRtViewCommandStatus status){
		if(rawProps == null || rawProps.isEmpty()){
			status.message = ERROR_PREFIX + "Unable to save properties file. No Raw Properties table defined.";
			return status;
		}
		
		if(uiProps == null || rawProps.isEmpty()){
			status.message = ERROR_PREFIX + "Unable to save properties files. No UI Properties table defined.";
			return status;
		}

		// __file__, __addprops__, __delprops__, __merge__ arguments
		String propertiesArgs[] = parseArgs(command);

		String filenameArg = propertiesArgs[0];
		String addPropsArg = propertiesArgs[1];
		String delPropsArg = propertiesArgs[2];
		String mergeArg = propertiesArgs[3];
		
		if(filenameArg == null || filenameArg.trim().length() == 0){
			status.message = ERROR_PREFIX + "Unable to edit properties. No file name specified.";
			return status;
		}
		
		String filename = filenameArg.trim();
		if(!filename.endsWith(".properties")) filename += ".properties";

		if((addPropsArg == null || addPropsArg.trim().length() == 0) && 
				(delPropsArg == null || delPropsArg.trim().length() == 0)){
			//mergeArg could be null
			status.message = ERROR_PREFIX + "Unable to edit properties. No properties changes specified.";
			return status;
		}

		// decrypt obfuscated property strings if necessary
		try{
			if(addPropsArg != null) addPropsArg = doDecrypt(addPropsArg.trim());
			if(delPropsArg != null) delPropsArg = doDecrypt(delPropsArg.trim());
		}
		catch(Exception ex){
			status.message = ERROR_PREFIX + "Unable to edit properties " + filename + ". Decryption failed. Confirm the -propkey: command line value matches the calling application.";
			return status;
		}
		
		boolean merge = true; // default
		if(mergeArg != null && mergeArg.trim().equalsIgnoreCase("false")) merge = false;
		
		String oldJsonStr = "";
		boolean deleteAll = false;
		
		// if all properties are to be deleted, don't need the old file.
		if("all".equalsIgnoreCase(delPropsArg)){
			delPropsArg = null;
			deleteAll = true;
			// confirm the file is local even though its contents are not needed.
			String checkStr = readPropFile(filename + ".json");
			if(checkStr.startsWith("ERROR:")){
				status.message = checkStr;
				return status;
			}
		}
		else{
			// get the old file json, empty if the file doesn't exist.
			oldJsonStr = readPropFile(filename + ".json");
			if(oldJsonStr.startsWith("ERROR:")){
				status.message = oldJsonStr;
				return status;
			}
		}
		
		String timestampStr = String.valueOf(System.currentTimeMillis());
		
		// preprocess properties if necessary
		String newPropsStr = preProcessJsonProps(filename, addPropsArg, false, appManager);
		// if preprocessing changed the input, log it.
		if(addPropsArg != newPropsStr){
			System.out.println(WARNING_PREFIX + "The following properties have been updated to use the new format. Use the getProperties action to see the new format.\n" + addPropsArg );
			addPropsArg = newPropsStr;
		}
		
		JsonElement addPropsJSON = stringToJson(addPropsArg, filename, null);
		JsonElement delPropsJSON  = stringToJson(delPropsArg, filename, null);
		JsonElement oldPropsJSON = stringToJson(oldJsonStr, filename, null);
		
		if(addPropsJSON != null || delPropsJSON != null || deleteAll){
			if(oldPropsJSON == null){
				// file was zero length, so assume it's a new file.
				if(oldJsonStr.length() > 0){
					status.message = ERROR_PREFIX + "Unable to edit properties " + filename + ". Properties file invalid. Must be json. If you enabled encryption in the calling application, you need use the -propkey: command line argument with the same key value.";
					return status;
				}
				
				oldPropsJSON = new JsonObject();
			}
		}
		else{
			status.message = ERROR_PREFIX + "Unable to edit properties " + filename + ". Properties input invalid. Must be json. If you enabled encryption in the calling application, you need use the -propkey: command line argument with the same key value.";
			return status;
		}
			
		JsonObject addPropsObj = addPropsJSON != null && addPropsJSON.isJsonObject() ? (JsonObject)addPropsJSON : null;
		JsonObject delPropsObj = delPropsJSON != null && delPropsJSON.isJsonObject() ? (JsonObject)delPropsJSON : null;
		
		StringBuilder warningInfo = new StringBuilder();

		// check args
		if(mergeArg != null && mergeArg.length() > 0 && (!mergeArg.trim().equalsIgnoreCase("true") && !mergeArg.trim().equalsIgnoreCase("false"))){
			handleWarning(warningInfo, "Invalid merge value for editing properties: " + mergeArg + ". Merge is set to true.", filename);
		}
		if(addPropsArg != null && addPropsArg.length() > 0 && addPropsJSON == null){
			handleWarning(warningInfo, "Unable to add properties, input format invalid.", filename);
		}
		if(delPropsArg != null && delPropsArg.length() > 0 && delPropsJSON == null){
			handleWarning(warningInfo, "Unable to delete properties, input format invalid.", filename);
		}

		// do deletions first
		if(delPropsObj != null){
			oldPropsJSON = deleteElements(oldPropsJSON.getAsJsonObject(), delPropsObj, warningInfo, filename);
		}
		
		if(addPropsObj != null){
			addPropsObj = validateProps(addPropsObj, warningInfo, filename);
			if(addPropsObj.entrySet().isEmpty()){
				handleWarning(warningInfo, "ERROR: Unable to add properties. No valid properties in input." , filename);
				// leave existing file as is
			}
			else{
				// check merge flag to decide whether to overwrite elements or merge
				oldPropsJSON = addElements(oldPropsJSON.getAsJsonObject(), addPropsObj, merge, status, filename);
			}
		}
				
		StringBuilder propsFileOut = new StringBuilder();

		// sort json props
		oldPropsJSON = sortJson(oldPropsJSON, filename, true, warningInfo);

		if(!rawPropsFromUIProps(oldPropsJSON, propsFileOut, warningInfo, status, filename, timestampStr)){
			handleWarning(warningInfo, status.message, filename);
			status.message = warningInfo.toString();
			return status;
		}
		
		// open file for writing
		PrintWriter propsFileWriter = GMS.openBufferedPrintFileWriter(filename);
		
		if(propsFileWriter == null){
			handleWarning(warningInfo, "ERROR: Unable to save changes. Cannot write .properties file.", filename);
			status.message = warningInfo.toString();
			return status;
		}
		
		PrintWriter jsonFileWriter = GMS.openBufferedPrintFileWriter(filename  + ".json");
		
		if(jsonFileWriter == null){
			handleWarning(warningInfo, "ERROR: Unable to save changes. Cannot write .json file.", filename);
			status.message = warningInfo.toString();
			propsFileWriter.close();
			return status;
		}
		
		// write out the two files
		propsFileWriter.print(propsFileOut.toString());
		jsonFileWriter.print(toPrettyPrint(oldPropsJSON, timestampStr, false));
		
		propsFileWriter.flush();
		propsFileWriter.close();

		jsonFileWriter.flush();
		jsonFileWriter.close();
		
		status.message = warningInfo.toString();
		status.status = 0;
		return status;
	}

	/** parse keyed, named arguments. format is '<name>=<val>' arguments separated by whitespace.
	 * the name=val pairs can contain whitespace, and the separators are assumed not to, so this is dealt with
	 * by searching for separators rather than tokenizing.
	 */
	private static final String[] argKeys = {"__file__=", "__addprops__=", "__delprops__=", "__merge__="};
	private String[] parseArgs(String command){
		String returnArr[] = new String[4];
		
		if(command == null || command.length() == 0) return returnArr;
		
		for(int i=0; i < argKeys.length; i++){
			String argKey = argKeys[i];
			int startIdx = command.indexOf("'" + argKey)+1;
			if(startIdx < 1){
				startIdx = command.indexOf(argKey);
			}
			if(startIdx >= 0){
				int valStartIdx = startIdx+argKey.length();
				int endIdx = command.length();
				int nextKeyStartIdx;
				
				// search for next possible quoted key
				for(int j=0; j < argKeys.length; j++){
					if(j == i) continue;
					String nextKey = argKeys[j];
					nextKeyStartIdx = command.indexOf("'" + nextKey, startIdx)+1;
					if(nextKeyStartIdx < 1) nextKeyStartIdx = command.indexOf(nextKey, startIdx);
					if(nextKeyStartIdx > startIdx && nextKeyStartIdx < endIdx){
						endIdx = nextKeyStartIdx;
					}
				}
				
				String val = null;
				
				if(endIdx > startIdx + argKey.length()){
					val = command.substring(valStartIdx, endIdx).trim();
				}
				else{
					val = command.substring(valStartIdx).trim();					
				}
				
				if(val.endsWith("'")) val = val.substring(0,val.length()-1);
				returnArr[i] = val;
			}
		}
		
		return returnArr;
	}

	/** characters used to pad the propkey to the key length. */
	private static String keyAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static int keyLength = 16;
	private static boolean propKeyInitialized = false;
	
	/** decryption object. */
	static private Cipher cipher = null;

	private String doDecrypt(String encStr) throws Exception{
		initPropKey();

		if(encStr == null || encStr.trim().length() == 0 || "all".equalsIgnoreCase(encStr)) return encStr;
		if(cipher == null) return encStr;

		byte[] decodedBytes = Base64.getDecoder().decode(encStr);
		String decStr = new String(cipher.doFinal(decodedBytes), "UTF-8");
		
		return decStr;
	}
	
	/** must be called before decryption can be done. */
	private void initPropKey(){

		if(propKeyInitialized) return;
		propKeyInitialized = true;
		
		
		if(propKey == null || propKey.trim().length() == 0){
			return;
		}
		
		// deobfuscate propKey
		propKey = appManager.tpy9rced(propKey);
		
		// pad or trim to appropriate length
		if(propKey.length() > keyLength){
			propKey = propKey.substring(0, keyLength);
		}
		else{
			while(propKey.length() < keyLength){
				propKey += keyAlphabet.charAt(propKey.length());
			}
		}
		
		try{
			// build the crypt object
			byte[] bytes = propKey.getBytes(StandardCharsets.UTF_8);
			SecretKeySpec secretKey = new SecretKeySpec(bytes, "AES");

			Cipher cipherTemp = Cipher.getInstance("AES");
			cipherTemp.init(Cipher.DECRYPT_MODE, secretKey);		

			cipher = cipherTemp;
		}
		catch(Exception ex){
			System.out.println(ERROR_PREFIX + "Invalid propkey, cannot decrypt property strings: " + ex);
		}
		
	}

	/** Validates json properties. A tabular entry is added only if all required fields are present.
	 * Password values are scrambled.
	 */
	private JsonObject validateProps(JsonObject propJson, StringBuilder warningInfo, String filename){
		JsonObject propsObj = new JsonObject();
		
		try{
			// main components are package - name - details
			
			for(Map.Entry<String, JsonElement> item_pkg : propJson.entrySet()){
				String pkg = item_pkg.getKey();
				
				// skip timestamp elements
				if(pkg.equals(TIMESTAMP) || pkg.equals(DSTIMESTAMP)) continue;
				
				JsonElement checkElem = item_pkg.getValue();
				
				// pass along elements directly
				if(pkg.equals(VERSION)){
					propsObj.add(pkg, checkElem);
					continue;
				}

				if(checkElem.isJsonPrimitive() || checkElem.isJsonArray() || checkElem.isJsonNull()){
					handleWarning(warningInfo, ERROR_PREFIX + "Unable to add properties. Json format invalid." , filename);
					continue;
				}
				
				JsonObject detailsJSON = checkElem.getAsJsonObject();
				
				JsonObject pkgObj = new JsonObject();
								
				// name values
				for(Map.Entry<String, JsonElement> item_name : detailsJSON.entrySet()){
					String name = item_name.getKey();
					
					JsonElement valueElem = item_name.getValue();

					String pkgPropName = makeUIPropKey(pkg, name);
					UIPropInfo propInfo = uiProps.get(pkgPropName);
					// unknown property
					if(propInfo == null){
						handleWarning(warningInfo, "cannot edit unrecognized property: <" + pkgPropName + ">", filename);
						continue;
					}
					
					if(valueElem.isJsonPrimitive()){
						String pwdEncVal = scramblePassword(pkg, propInfo, name, valueElem, warningInfo, filename);
						
						// scramble anything that requires password encryption.
						if(pwdEncVal != null){
							valueElem = new JsonPrimitive(pwdEncVal);
						}
						
						pkgObj.add(name, valueElem);
						continue;
					}

					Vector<String> reqFields = new Vector<String>();
					getRequiredFields(propInfo, reqFields);
					
					if(reqFields.isEmpty()) reqFields = null;

					// process arrays separately from objects
					if(valueElem.isJsonArray()){
						JsonArray array = valueElem.getAsJsonArray();
						
						JsonArray newArray = new JsonArray();
						
						// tabular data
						if(array.size() > 0 && array.get(0).isJsonObject()){	
							 // iterate
							 for(int i1=0; i1 < array.size(); i1++){
								 JsonObject valueObj = array.get(i1).getAsJsonObject();
								 
								 if(!hasRequiredFields(reqFields, valueObj)){
									handleWarning(warningInfo, "property not added, missing required fields: " + valueElem , filename);
									continue;
								 }
								 
								 // scramble passwords in each row
								 scrambleObjPasswords(pkg, propInfo, name, valueObj, warningInfo, filename);

								 newArray.add(valueObj);
							 }
						}
						else{
							// homog
							for(int i1=0; i1 < array.size(); i1++){
								 newArray.add(array.get(i1));
							 }
						}
						
						if(newArray.size() > 0){
							pkgObj.add(name, newArray);
						}

						continue;
					}
					
					// single object
					if(valueElem.isJsonObject()){
						JsonObject valueObj = valueElem.getAsJsonObject();

						if(!hasRequiredFields(reqFields, valueObj)){
							continue;
						}
						
						// scramble passwords
						scrambleObjPasswords(pkg, propInfo, name,valueObj, warningInfo, filename);

						pkgObj.add(name, valueElem);
						
						continue;
					}
				}
				
				// don't add empty packages
				if(!pkgObj.entrySet().isEmpty()){
					propsObj.add(pkg, pkgObj);
				}
			}
		}
		catch(Exception ex){
			handleWarning(warningInfo, "property validation exception: " + ex , filename);
		}
		
		return propsObj;
	}
	
	/** Gets required fields for property. */
	private void getRequiredFields(UIPropInfo propInfo, Vector<String> reqFields){
		if(propInfo.fieldDescs == null || propInfo.fieldDescs.size() == 0) return;

		Enumeration<String> fieldNames = propInfo.fieldDescs.keys();

		while(fieldNames.hasMoreElements()){
			String fieldName = fieldNames.nextElement();
			
			UIFieldDescEntry fde = propInfo.fieldDescs.get(fieldName);
			
			if(fde.required) reqFields.addElement(fieldName);
		}
	}
	
	/** applies password encryption to objects containing multiple values, depending on action.
	 */
	private void scrambleObjPasswords(String pkg, UIPropInfo propInfo, String name, JsonObject obj, StringBuilder warningInfo, String filename){
		// special case - pwd only used for type
		if(pkg.equals("hawkmon") && name.equals("conn")){
			String type = obj.get("hawktransport").getAsString();
			
			if("ems".equals(type)){
				String pwdVal = obj.get("hawkarg3").getAsString();
				pwdVal = encStringFromServlet(pwdVal);
				obj.add("hawkarg3", new JsonPrimitive(pwdVal));
			}
			return;
		}
		
		for(Map.Entry<String, JsonElement> item : obj.entrySet()){
			String key = item.getKey();
			JsonElement jsonValue = item.getValue();
			
			String pwdEncVal = scramblePassword(pkg, propInfo, key, jsonValue, warningInfo, filename);
			if(pwdEncVal != null){
				obj.add(key, new JsonPrimitive(pwdEncVal));
			}
		}
	}
	
	/** Checks if property contains a password, depending on action. Returns password encoded
	 * string if so and null if not.
	 */
	private String scramblePassword(String pkg, UIPropInfo propInfo, String name, JsonElement jsonValue, StringBuilder warningInfo, String filename){
		if(!jsonValue.isJsonPrimitive()) return null;
		
		for(UIPropMapEntry pme: propInfo.mapEntries){
			RawPropInfo rpi = rawProps.get(pme.rawName);
			
			if(rpi == null) continue;
			
			if(rpi.fieldNames.contains(name)){
				
				String paramValue = jsonValue.getAsString();
				
				// encrypt if field is defined as encrypted
				if(rpi.encIndexes != null){
					for(int encIdx: rpi.encIndexes){
						if(encIdx == rpi.fieldNames.indexOf(name)){
							return encStringFromServlet(paramValue);
						}
					}
				}
				
				// jmxprops needs to be processed for any defined passwords
				if(rpi.name.equals("sl.rtview.jmx.jmxconn") && name.equals("jmxprops")){
					return processJmxProps(paramValue, true);
				}
				
				break;
			}
			
			// special processing for non tabular fields which include encIndexes
			if((rpi.fieldNames == null || rpi.fieldNames.isEmpty()) && propInfo.fieldMapKeys == null){
				if(rpi.encIndexes != null && rpi.encIndexes.length > 0){
					return encStringFromServlet(jsonValue.getAsString());
				}
			}
		}
		
		return null;
	}
	
	/** Gets index fields for property. */
	private void getIndexes(UIPropInfo propInfo, Vector<String> idxs){
		if(propInfo == null || propInfo.fieldDescs == null || propInfo.fieldDescs.size() == 0) return;

		Enumeration<String> fieldNames = propInfo.fieldDescs.keys();

		while(fieldNames.hasMoreElements()){
			String fieldName = fieldNames.nextElement();
			
			UIFieldDescEntry fde = propInfo.fieldDescs.get(fieldName);
			
			if(fde.index) idxs.addElement(fieldName);
		}
	}
	
	/** Determines whether json object contains all fields that are required. */
	private boolean hasRequiredFields(Vector<String> reqFields, JsonObject valueObj){
		if(reqFields == null) return true;
		
		for(String reqField: reqFields){
			JsonElement valueElem = valueObj.get(reqField);
			if(valueElem == null) return false;
		}
		
		return true;
	}
		
	/** returns a string formed from concatenating values of the defined fields. */
	private String getIndex(Vector<String> idxs, JsonObject valueObj){
		if(idxs == null) return "";
		
		String idx = "";
		for(String idxKey: idxs){
			idx += valueObj.get(idxKey);
		}
		return idx;
	}
	
	/** Adds elements in one json object to another. if merge is true, array properties are merged with the
	 * base, otherwise they overwrite base values. Returns null if an exception occurs during processing.
	 */
	private JsonElement addElements(JsonObject baseJson, JsonObject povJson, boolean merge, GmsRtViewCommandStatus status, String filename){
		try{
			// get major entry e.g. alert 
			for(Map.Entry<String,JsonElement> item_pkg : povJson.entrySet()){
				String name_pkg = item_pkg.getKey();
				
				// skip timestamp elements
				if(name_pkg.equals(TIMESTAMP) || name_pkg.equals(DSTIMESTAMP)) continue;

				JsonElement value_pkg = item_pkg.getValue();
				
				// passthrough elements
				if(name_pkg.equals(VERSION)){
					baseJson.add(name_pkg, value_pkg);
					continue;
				}
				
				JsonElement baseJSON_pkg = baseJson.get(name_pkg);
				
				// if it doesn't exist, just add entry to base
				if(baseJSON_pkg == null){
					baseJson.add(name_pkg,value_pkg);
					continue;
				}
				
				JsonObject value_pkg_obj = value_pkg.getAsJsonObject();
				JsonObject baseJson_pkg_obj = baseJSON_pkg.getAsJsonObject();

				// get property name e.g. activealertinlinenums
				for(Map.Entry<String,JsonElement> item_name : value_pkg_obj.entrySet()){
					String name_name = item_name.getKey();
					JsonElement value_name = item_name.getValue();
					
					// arrays are merged or sorted by their index fields
					if(value_name.isJsonArray()){
						
						String propKey = makeUIPropKey(name_pkg, name_name);
						UIPropInfo propInfo = uiProps.get(propKey);
						Vector<String> idxs = new Vector<String>();
						getIndexes(propInfo, idxs);
						if(idxs.isEmpty()) idxs = null;
						
						JsonElement existingValue = baseJSON_pkg.getAsJsonObject().get(name_name);
						if(merge && existingValue != null && existingValue.isJsonArray()){
							JsonArray newValue = mergeAndSortArrays(value_name.getAsJsonArray(), existingValue.getAsJsonArray(), idxs);
							value_name = newValue;
						}
						else{
							value_name = sortArray(value_name.getAsJsonArray(), idxs);
						}
					}
					
					baseJson_pkg_obj.add(name_name, value_name);
				}
				
				// set the major entry
				baseJson.add(name_pkg, baseJson_pkg_obj);
			}
			
			return baseJson;
		}
		catch(Exception ex){
			status.message = ERROR_PREFIX + "Unable to edit properties " + filename + ". Processing error: " + ex; 		 
			return null;
		}
	}

	/** Merges two tabular property arrays, sorting by indices if they are defined. */
	private JsonArray mergeAndSortArrays(JsonArray newJsonArray, JsonArray oldJsonArray, Vector<String> indices){
		if(indices == null){
			// just add values to base
			oldJsonArray.addAll(newJsonArray);
			return oldJsonArray;
		}

		// handle special cases
		if(oldJsonArray.size() == 0){
			return sortArray(newJsonArray, indices);
		}
		if(newJsonArray.size() == 0){
			return oldJsonArray;
		}
		
		// sort all the elements
		Hashtable<String,JsonObject> elementMap = new Hashtable<String,JsonObject>();
		
		for(JsonElement elemEntry: oldJsonArray){
			JsonObject elemEntryObj  = elemEntry.getAsJsonObject();
			elementMap.put(getIndex(indices, elemEntryObj), elemEntryObj);
		}
		
		for(JsonElement elemEntry: newJsonArray){
			JsonObject elemEntryObj  = elemEntry.getAsJsonObject();
			// if already defined, this will replace existing entry
			elementMap.put(getIndex(indices, elemEntryObj), elemEntryObj);
		}

		// don't assume keys enumerates in order of registration, so sort them.
		String keyArr[] = elementMap.keySet().toArray(new String[elementMap.size()]);
		Arrays.sort(keyArr);

		JsonArray sortedArray = new JsonArray();
		
		for(String key: keyArr){
			sortedArray.add(elementMap.get(key));
		}
		
		return sortedArray;
	}
	
	/** sorts a single json array according to prop indices.
	 */
	private JsonArray sortArray(JsonArray elements, Vector<String> indices){
		
		Hashtable<String,JsonObject> elementMap = new Hashtable<String,JsonObject>();
		
		// do not sort positionals or tabular values with no identifiable index
		if(elements.size() < 2 || !elements.get(0).isJsonObject() || indices == null || indices.isEmpty()) return elements;
		
		for(JsonElement elemEntry: elements){
			JsonObject elemEntryObj  = elemEntry.getAsJsonObject();
			elementMap.put(getIndex(indices, elemEntryObj), elemEntryObj);
		}
		
		// don't assume keys enumerates in order of registration, so sort them.
		String keyArr[] = elementMap.keySet().toArray(new String[elementMap.size()]);
		Arrays.sort(keyArr);

		JsonArray sortedArray = new JsonArray();
		
		for(String key: keyArr){
			sortedArray.add(elementMap.get(key));
		}
		
		return sortedArray;
	}

	/** Deletes elements. if an exception occurs, partial change is made and logged. */
	private JsonElement deleteElements(JsonObject baseJson, JsonObject povJson, StringBuilder warningInfo, String filename){
		try{
			// get major entry e.g. alert 
			for(Map.Entry<String,JsonElement> item_pkg : povJson.entrySet()){
				String name_pkg = item_pkg.getKey();
				
				// skip timestamp elements, and version
				if(name_pkg.equals(TIMESTAMP) || name_pkg.equals(DSTIMESTAMP) || name_pkg.equals(VERSION)) continue;

				JsonElement value_pkg = item_pkg.getValue();
				
				JsonElement baseJSON_pkg = baseJson.get(name_pkg);
	
				// if it doesn't exist, just skip it
				if(baseJSON_pkg == null) continue;
				
				JsonObject value_pkg_obj = value_pkg.getAsJsonObject();
				
				// delete all
				if(value_pkg_obj.entrySet().isEmpty()){
					baseJson.remove(name_pkg);
					continue;
				}
				
				JsonObject baseJSON_pkg_obj = baseJSON_pkg.getAsJsonObject();

				// get property name e.g. activealertinlinenums
				for(Map.Entry<String,JsonElement> item_name : value_pkg_obj.entrySet()){
					String name_name = item_name.getKey();
					JsonElement value_name = item_name.getValue();
					
					String propKey = makeUIPropKey(name_pkg, name_name);
					UIPropInfo propInfo = uiProps.get(propKey);
					
					// positionals can only be deleted as a whole
					if(!value_name.isJsonArray() || value_name.getAsJsonArray().size() == 0 || baseJSON_pkg_obj.get(name_name) == null ||
							!baseJSON_pkg_obj.get(name_name).isJsonArray() || 
							baseJSON_pkg_obj.get(name_name).getAsJsonArray().size() == 0){
						baseJSON_pkg_obj.remove(name_name);
						continue;
					}

					Vector<String> idxs = new Vector<String>();
					getIndexes(propInfo, idxs);
						
					JsonArray newValue = deleteElements(idxs, value_name.getAsJsonArray(), baseJSON_pkg_obj.get(name_name).getAsJsonArray(), warningInfo);
					baseJSON_pkg_obj.add(name_name, newValue);
				}
				
				// set the major entry
				baseJson.add(name_pkg, baseJSON_pkg_obj);
			}
			
			return baseJson;
		}
		catch(Exception ex){
			handleWarning(warningInfo, "ERROR: Unable to edit properties due to processing exception: " + ex , filename);
			return null;
		}
	}

	private JsonArray deleteElements(Vector<String> idxs, JsonArray deleteJsonArray, JsonArray baseJsonArray, StringBuilder warningInfo){
		// if no index fields are defined, compare whole entries
		if(idxs == null || idxs.size() <= 0){
			JsonArray deletedArray = new JsonArray();

			for(JsonElement elemEntry1: baseJsonArray){
				boolean deleted = false;
				for(JsonElement elemEntry: deleteJsonArray){
					JsonObject elemEntryObj  = elemEntry.getAsJsonObject();
					JsonObject elemEntryObj1  = elemEntry1.getAsJsonObject();
					
					// if deleted entry matches base entry, don't add it to deleted array
					if(elemEntryObj.equals(elemEntryObj1)){
						deleted = true;
						break;
					}
				}
				
				if(!deleted) deletedArray.add(elemEntry1);
			}
			
			return deletedArray;
		}
		
		JsonArray sortedDel = new JsonArray();
		
		Hashtable<String, JsonObject> delObjs = new Hashtable<String, JsonObject>();
		
		// sort by values
		for(JsonElement item: deleteJsonArray){
			JsonObject obj = item.getAsJsonObject();
			String idx = getIndex(idxs, obj);
			if(idx.trim().length() == 0) continue;
			delObjs.put(idx, obj);
		}
		
		for(JsonElement item: baseJsonArray){
			JsonObject obj = item.getAsJsonObject();
			String idx = getIndex(idxs, obj);
			
			// if not in deleted obj list add to sorted deleted list
			if(delObjs.get(idx) != null) continue;
			
			sortedDel.add(obj);
		}
		
		return sortedDel;
	}
	
	/** Returns contents of file without comment lines, each line followed by a newline.
	 * returns an empty string if file cannot be opened. */
	private static String readPropFile(String filename){
		
		if(filename.contains("..") || filename.startsWith("http") || filename.startsWith("//")){
			return ERROR_PREFIX + "Unable to edit properties file <" + filename + ">. Only local properties files can be edited.";
		}
		
		// cannot use absolute paths
		File filenameFile = new File(filename);
		
		if(filenameFile.isAbsolute()){
			return ERROR_PREFIX + "Unable to edit properties file <" + filename + ">. Only local properties files can be edited.";
		}
		
		BufferedReader br = GMS.openBufferedReader(filename);
		
		if(br == null) return "";
		
		StringBuilder lines = new StringBuilder();
		
		String line = null;
		
		while(true){
			try{
				line = br.readLine();
			}
			catch(IOException e){
				// turn it into a graceful close
				line = null;
			}
			
			if(line == null) break;
			
			if(line.startsWith("#")) continue;
			
			lines.append(line);
			lines.append("\n");
		}
		
		try{
			br.close();
		}
		catch(Exception ex){
		}

		return lines.toString();
	}

	//----------------------------------------------------------------------------
	// metadata file IO
	//----------------------------------------------------------------------------

	/** Writes package metadata to a file or stores it in the package meta table. */
	GmsRtViewCommandStatus writeMetaData(String command, GmsRtViewCommandStatus status){
		if(uiProps == null){
			status.message = ERROR_PREFIX + "Unable to save sample package properties. No UI Properties table defined.";
			return status;
		}

		String pkg = command.substring("propeditor_writemd".length()).trim();
		if(pkg == null){
			status.message = ERROR_PREFIX + "Unable to save package metadata. No package defined.";
			return status;
		}
		
		// for mem table version, check if package exists, only add if it doesn't
		boolean writeFile = command.startsWith("propeditor_write");
		GmsTabularData writeTable = null;

		if(!writeFile){
			writeTable = appManager.getDsTable("xml __rtvPackageMeta __rtvPackageMeta  Package Package " + pkg, null, 1, true);
			
			// package already stored.
			if(writeTable != null && writeTable.getNumRows() > 0){
				return status;
			}
			
			// dynamic properties file may not exist.
			writeTable = appManager.getDsTable("xml __rtvPackageMeta __rtvPackageMeta", null, 1, true);
		}

		GmsTabularData uiPropsTable = appManager.getDsTable("xml __rtvPropMapCombined __rtvPropMapCombined Package Package " + pkg, null, 1, true);
		
		if(uiPropsTable == null || uiPropsTable.getNumRows() == 0){
			status.message = ERROR_PREFIX + "Unable to save metadata for package " + pkg + ". That package is not defined in the UI Properties table.";
			return status;
		}
		
		JsonElement rootElem = createMetaData(pkg, status, uiPropsTable);
		
		if(!writeFile){
			if(writeTable == null){
				writeTable = new GmsTabularData();
				writeTable.addColumn("Package", 256);
				writeTable.addColumn("MetaData", 256);
				GmsRtViewXmlSource xmlSource = new GmsRtViewXmlSource("__rtvPackageMeta", 0, null, false, false);
				// this one we actually write to.
				((GmsRtViewAppManager)appManager).xmlDs.addXmlSource(xmlSource);
			}
			
			int rowIdx = writeTable.getNumRows();
			
			writeTable.addRow("");
			writeTable.setCellValue(pkg, rowIdx, 0);
			writeTable.setCellValue(toPrettyPrint(rootElem, null, true), rowIdx, 1);

			((GmsRtViewAppManager)appManager).xmlDs.onData("__rtvPackageMeta", "__rtvPackageMeta", writeTable);
			
			return status;
		}
		else{
			String metaDataFileName = pkg + ".meta.json";
			File metaDataFile = new File(metaDataFileName);
			if(metaDataFile.exists() && !metaDataFile.canWrite()){
				status.message = ERROR_PREFIX + "Unable to save metadata for package " + pkg + ". Cannot write " + metaDataFileName + ".";
				return status;
			}
			
			PrintWriter metaDataFileWriter = GMS.openBufferedPrintFileWriter(metaDataFileName);
			if(metaDataFileWriter == null){
				status.message = ERROR_PREFIX + "Unable to save sample package properties for package " + pkg + ". Cannot write " + metaDataFileName + ".";
				return status;
			}
			
			metaDataFileWriter.print(toPrettyPrint(rootElem, null, true));
			metaDataFileWriter.flush();
			metaDataFileWriter.close();

			return status;
		}
	}
	
	private JsonElement createMetaData(String pkg, GmsRtViewCommandStatus status, GmsTabularData uiPropsTable){
		JsonObject rootObj = new JsonObject();
		JsonArray metaArray = new JsonArray();
		rootObj.add(pkg, metaArray);
		
		String pkgPrefix = pkg + '.';
		
		int numRows = uiPropsTable.getNumRows();
		
		for(int i=0; i < numRows; i++){
			String pkgPropName = makeUIPropKey(uiPropsTable.getCellValue(i, 0), uiPropsTable.getCellValue(i, 2));
			if(!pkgPropName.startsWith(pkgPrefix)) continue;
			
			UIPropInfo propInfo = uiProps.get(pkgPropName);
			if(propInfo == null || "internal".equals(propInfo.valueType)) continue;
			
			JsonObject propObj = new JsonObject();
			
			propObj.add("name", new JsonPrimitive(propInfo.name));
			if(propInfo.defaultValue != null){
				propObj.add("default", new JsonPrimitive(propInfo.defaultValue));
			}
			
			// for properties which are aliased to common, use the common metadata if it exists.
			if(propInfo.valueType.length() == 0){
				String commonPropName = makeUIPropKey("common", propInfo.name);
				propInfo = uiProps.get(commonPropName);
				if(propInfo == null){
					metaArray.add(propObj);
					continue;
				}
			}
			
			propObj.add("type", new JsonPrimitive(propInfo.valueType));
			propObj.add("desc", new JsonPrimitive(propInfo.description));
			propObj.add("requiresRestart", new JsonPrimitive(propInfo.requiresRestart));

			if(propInfo.fieldDescs == null || propInfo.fieldDescs.isEmpty()){
				metaArray.add(propObj);
				continue;
			}
			
			Set<String> fieldMapSet = propInfo.fieldDescs.keySet();
			String fieldNames[] = fieldMapSet.toArray(new String[fieldMapSet.size()]);
			
			// sort array so it's repeatable
			Arrays.sort(fieldNames);
			
			JsonArray fieldArray = new JsonArray();
			propObj.add("fields", fieldArray);
			
			for(String fieldName: fieldNames){
				UIFieldDescEntry fde = propInfo.fieldDescs.get(fieldName);
				
				JsonObject fieldObj = new JsonObject();
				fieldObj.add("name", new JsonPrimitive(fieldName));
				fieldObj.add("type", new JsonPrimitive(fde.type));
				fieldObj.add("description", new JsonPrimitive(fde.description));
				fieldObj.add("index", new JsonPrimitive(fde.index));
				fieldObj.add("required", new JsonPrimitive(fde.required));
				
				fieldArray.add(fieldObj);
			}
			
			metaArray.add(propObj);
		}
		
		return rootObj;
	}

	//----------------------------------------------------------------------------
	// static
	//----------------------------------------------------------------------------

	/** preprocesses raw json string prior to parsing, using the custom prop command handler if one is defined.
	 * @param filename filename
	 * @param jsonString value
	 * @param custom whether central preprocessing was requested
	 * @return the value as returned by the handler, or unchanged if there is no handler.
	 */
	static String preProcessJsonProps(String filename, String jsonString, boolean custom, GmsRtViewAppManager appManager){
		if(jsonString == null || jsonString.length() == 0){
			return jsonString;
		}
		
		if(appManager.customAppManager == null || !(appManager.customAppManager instanceof GmsRtViewCustomPropCommandHandler)){
			return jsonString;
		}
		else{
			return ((GmsRtViewCustomPropCommandHandler)appManager.customAppManager).preProcessProperties(filename, jsonString, custom, debugLevel);
		}
	}

	/** Encrypts password strings used by DS.
	 * @param encStr property value to encrypt
	 * @return encrypted string.
	 */
	private String encStringForDs(String encStr, boolean isJVM){
		if(encStr == null || encStr.length() == 0) return encStr;
		
		// first remove any servlet encoding
		encStr = decStringFromServlet(encStr);

		// scramble jvm values, otherwise encrypt
		String result = isJVM ? GmsTextUtil.scramble(encStr, null) : appManager.tpy9rcne(encStr);
		
		return result;
	}
	
	/** test whether passed-in text is encoded. */
	private boolean strIsEncoded(String paramValue){
		
		if(paramValue == null || paramValue.length() == 0) return false;
		
		String result = decStringFromServlet(paramValue);
		
		return !result.equals(paramValue);
	}

	/** handles jmx processing of sl. encrypted values. */
	private String processJmxProps(String jmxPropStr, boolean toServlet){
		if(jmxPropStr == null || jmxPropStr.length() == 0) return jmxPropStr;

		// only values of SL. prefixed keys are processed, so if none, don't do any processing.
		if(jmxPropStr.indexOf("SL.") < 0) return jmxPropStr;
		
		StringTokenizer tokenizer = new StringTokenizer(jmxPropStr);
		
		StringBuilder jmxPropBuilder = new StringBuilder();
		
		while(tokenizer.hasMoreElements()){
			if(jmxPropBuilder.length() > 0 ) jmxPropBuilder.append(" ");

			String tokenValue = GmsRtViewDs.nextString(tokenizer);

			// natural quoting, each token is wrapped in quotes if it contains whitespace.
			if(tokenValue.indexOf(" ") >= 0){
				jmxPropBuilder.append("'");
				jmxPropBuilder.append(tokenValue);
				jmxPropBuilder.append("'");				
			}
			else{
				jmxPropBuilder.append(tokenValue);
			}

			if(tokenizer.hasMoreElements()){
				if(jmxPropBuilder.length() > 0 ) jmxPropBuilder.append(" ");

				String propValue = GmsRtViewDs.nextString(tokenizer);
				
				// values of keys beginning with SL. are passwords
				if(tokenValue.startsWith("SL.") && !propValue.equals("-")){
					// servlet values are scrambled, otherwise encrypted.
					if(toServlet){
						propValue = encStringFromServlet(propValue);
					}
					else{
						propValue = decStringFromServlet(propValue);
						propValue = appManager.tpy9rcne(propValue);
						
					}
				}

				// natural quoting, each token is wrapped in quotes if it contains whitespace.
				if(propValue.indexOf(" ") >= 0){
					jmxPropBuilder.append("'");
					jmxPropBuilder.append(propValue);
					jmxPropBuilder.append("'");				
				}
				else{
					jmxPropBuilder.append(propValue);
				}
			}
		}
		
		return jmxPropBuilder.toString();
	}

	/** convert encrypted webserv property values to raw chars. */
	private String decStringFromServlet(String encStr){
		if(encStr == null || encStr.length() < 3) return encStr;
		
		StringBuilder outStr = new StringBuilder();
		
		boolean validEncoding = true;

		int mult = 1;
		for(int i1=0; i1 < encStr.length();){
			
			// each element is a digit giving the length of the next number, that number (the code point length
			// times a growing multiplier), followed by the code point digits.
			char char1 = encStr.charAt(i1);

			if(!Character.isDigit(char1)){
				validEncoding = false;
				break;
			}
			
			int numDigits = new Integer(String.valueOf(char1));
			
			i1++;
			
			// confirm enough characters remain to read the number
			if(i1+numDigits >= encStr.length()){
				validEncoding = false;
				break;
			}
			
			int val = -1;
			
			String origValLenStr = encStr.substring(i1, i1+numDigits);
			try{
				val = new Integer(origValLenStr);
			}
			catch(Exception ex){
				validEncoding = false;
				break;				
			}
			int origValLen = val / mult++;
			i1 = i1+numDigits;
			if(i1+origValLen > encStr.length()){
				validEncoding = false;
				break;								
			}
			
			// convert the code point digits to a char value
			String valStr = encStr.substring(i1, i1+origValLen);
			try{
				val = new Integer(valStr);
			}
			catch(Exception ex){
				validEncoding = false;
				break;				
			}
			
			// insert at start since string is reversed
			outStr.insert(0, (char)val);
			
			i1 = i1+origValLen;
		}
		
		// if not encrypted in the encoded format, don't do anything
		if(!validEncoding){
			return encStr;
		}
		
		String returnStr = outStr.toString();
		
		return returnStr;
	}
	
	/** Convert raw chars to encrypted webserv property values.
	 * Will not re-encrypt strings already in the <length><length><char> format.
	 */
	private String encStringFromServlet(String origStr){
		
		if(origStr == null || origStr.trim().length() == 0) return origStr;
		
		// if already encrypted leave it be.
		if(strIsEncoded(origStr)) return origStr;
		
		String outStr = "";
		
		// string going backwards so constant weighting using mult. 
		int mult = 1;
		for(int i1= origStr.length()-1; i1 >= 0; i1--){
			// constant weighting across entire string
			String str = String.valueOf(origStr.codePointAt(i1));
			int len = str.length() * mult++;
			str = String.valueOf(len);
			String encValStr = str.length() + str + String.valueOf(origStr.codePointAt(i1));

			outStr += encValStr;
		}
		
		return outStr;
	}

	//----------------------------------------------------------------------------
	// json utility methods
	//----------------------------------------------------------------------------
	
	/** Converts string to json, validates json if parse doesn't throw exceptions.
	 */
	public static JsonElement stringToJson(String jsonStr, String filename, GmsRtViewCommandStatus status){
		JsonElement rootElem = null;
		try{
			rootElem = new JsonParser().parse(jsonStr);
		}
		catch(Exception ex){
			if(status != null){
				status.message = ERROR_PREFIX + "Unable to save properties " + filename + ". UI Properties table format invalid. Must be json.";
			}
			
			return null;
		}
		
		if(!rootElem.isJsonObject() && !rootElem.isJsonArray()){
			if(status != null){
				status.message = ERROR_PREFIX + "Unable to save properties " + filename + ". UI Properties table format invalid. Must be json.";
			}

			return null;
		}

		return rootElem;
	}
	
	/** Sorts json properties by package order. */
	private JsonElement sortJson(JsonElement props, String filename, boolean deletion, StringBuilder warningInfo){

		// json not specified, so no processing, no problem
		if(props == null){
			return null;
		}

		JsonObject sortedPropsObj = new JsonObject();
		JsonObject rootObj = props.getAsJsonObject();

		// sort toplevel, putting spproject, centralproject, raw, version and timestamp last.
		if(deletion){
			JsonObject newRootObj = new JsonObject();

			Vector<String> entryNames = new Vector<String>();
			for(Map.Entry<String, JsonElement> entry: rootObj.entrySet()){
				String key = entry.getKey();
				
				if(key.startsWith("spproject") || key.startsWith("centralproject") || key.equals("raw") || 
						key.equals(TIMESTAMP) || key.equals(VERSION)){
					continue;
				}
				
				entryNames.addElement(key);
			}
			
			String[] propertyList = entryNames.toArray(new String[entryNames.size()]);
			Arrays.sort(propertyList);
			
			for(String field: propertyList){
				JsonElement oldEntry = rootObj.get(field);
				newRootObj.add(field, oldEntry);
			}

			// add spproject and centralproject entries
			for(Map.Entry<String, JsonElement> entry: rootObj.entrySet()){
				String key = entry.getKey();

				if(key.startsWith("spproject") || key.startsWith("centralproject")){
					newRootObj.add(key, entry.getValue());
				}
			}
			
			JsonElement oldEntry = rootObj.get("raw");
			if(oldEntry != null){
				newRootObj.add("raw", oldEntry);
			}

			oldEntry = rootObj.get(VERSION);
			if(oldEntry != null){
				newRootObj.add(VERSION, oldEntry);
			}
			
			// timestamp is last
			for(Map.Entry<String, JsonElement> entry: rootObj.entrySet()){
				String key = entry.getKey();

				if(key.equals(TIMESTAMP)){
					newRootObj.add(key, entry.getValue());
					break;
				}
			}

			rootObj = newRootObj;
		}
		
		for(Map.Entry<String, JsonElement> item : rootObj.entrySet()){
			String pkg = item.getKey();
			JsonElement jsonValues = item.getValue();

			Vector<String> pkgProps = packageProps.get(pkg);
			
			// only known packages are sorted
			if(jsonValues.isJsonPrimitive() || pkgProps == null){
				sortedPropsObj.add(pkg, jsonValues);
				continue;
			}
			
			// create package object
			JsonObject sectionPropsObj = jsonValues.getAsJsonObject();
			JsonObject sortedSectionPropsObj = new JsonObject();
			
			for(String section: pkgProps){
				JsonElement propsElem = sectionPropsObj.get(section);
				if(propsElem != null){
					// entry may be positional or element
					sortedSectionPropsObj.add(section, propsElem);
					sectionPropsObj.remove(section);
				}
			}
			
			sortedPropsObj.add(pkg, sortedSectionPropsObj);
			
			if(!sectionPropsObj.entrySet().isEmpty()){
				// warn about properties not defined for the package
				Set<Map.Entry<String, JsonElement>> sectionPropsSet = sectionPropsObj.entrySet();
				for(Map.Entry<String,JsonElement> sectionPropsEntry: sectionPropsSet){
					handleWarning(warningInfo, " cannot write unrecognized property <" + sectionPropsEntry.getKey() + ">", filename);			
				}			
			}
		}

		return sortedPropsObj;
	}
	
	// header dividers
	private static String HEADER_DIVIDER = "######################################################";
	private static String SECTION_HEADER_DIVIDER = "#########################";

	/** Converts json object to pretty print json for export. The header is omitted if units is true.
	 */
	public static String toPrettyPrint(JsonElement jsonProps, String timestampStr, boolean units){

		JsonObject rootObj = jsonProps.getAsJsonObject();
		
		// add timestamp info
		if(timestampStr != null){
			rootObj.add(TIMESTAMP, new JsonPrimitive(timestampStr));
		}

		int depth = 0;
		
		boolean processingString = false;
		boolean justProcessedToken = false;
		
		StringBuilder output = new StringBuilder();
		
		// add header information
		if(!units){
			appendLine(output, HEADER_DIVIDER);
			appendLine(output, "# WARNING: Do not edit this file. ");
			appendLine(output, "# It was generated by the EM Configuration Utility.");
			appendLine(output, HEADER_DIVIDER);
			appendLine(output, "");
		}
		
		StringTokenizer st = new StringTokenizer(jsonProps.toString(), "{},[]:\"", true);
			
		while(st.hasMoreTokens()) {
			String token = st.nextToken();

			if(processingString){
				output.append(token);
				if(token.equals("\"") && !output.toString().endsWith("\\\"")) {
					processingString = false;
				}
			}
			else if(token.equals("{") || token.equals("[")){
				addString(justProcessedToken ? 0 : depth, token, output);
				depth++;
				justProcessedToken = false;
				output.append("\n");
			}
			else if(token.equals("}") || token.equals("]")){
				depth--;
				justProcessedToken = false;
				output.append("\n");
				addString(depth, token, output);
			}
			else if(token.equals(",")){
				justProcessedToken = false;
				output.append(token);
				output.append("\n");
			}
			else if(token.equals(":")){
				justProcessedToken = true;
				output.append(token);
				output.append(" ");
			}
			else if(token.equals("\"")){
				processingString = true;
				addString(justProcessedToken ? 0 : depth, token, output);
				justProcessedToken = false;
			}
			else{
				addString(justProcessedToken ? 0 : depth, token, output);
				justProcessedToken = false;
			}
		}
		output.append("\n");

		return output.toString();
	}
	
	static private void addString(int depth, String token, StringBuilder output){
		for(int i1 = 0; i1 < depth; i1++){
			output.append("  ");
		}
		output.append(token);
	}

	private String makeUIPropKey(String pkg, String propKey){
		return pkg + "." + propKey;
	}

	static private final String ERROR_PREFIX = "ERROR: ";
	static private final String WARNING_PREFIX = "WARNING: ";
	
	static private void appendLine(StringBuilder out, String line){
		out.append(line);
		out.append("\n");
	}
	
	private void handleWarning(StringBuilder infoStr, String msg, String filename){
		msg = WARNING_PREFIX + "writing properties <" + filename + ">: " + msg;
		appendLine(infoStr, msg);
		System.out.println(msg);
	}
	
	private void traceMsg(String msg){
		System.out.println("rtvpropcmd: " + msg);
	}
}
