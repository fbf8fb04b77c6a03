/*
 * Loads values for named model variables from a text file, either at initialization or on update.
 * Each line holds a variable name and a value separated by whitespace, and the value is converted
 * to that variable's declared type before it is stored. When an app object array is supplied, the
 * whole file is handed to that array instead. The INITIALIZE or UPDATE code is passed on to it.
 */
package com.sl.gmsjrun;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsDataSource;
import com.sl.gmsjrt.GmsModelVariables;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;


public class GmsDataFileDs implements GmsDataSource {
	
	private String fileName;
	GmsModelVariables model;
	/**
	 * When non-null, each parsed line is applied to every model in turn, and the model field is
	 * left pointing at the last one.
	 */
	GmsModelVariables models[];
	private GmsAppObjectArray appObjectArray;
	public final static int INITIALIZE = 0;
	public final static int UPDATE = 1;

	public GmsDataFileDs(String fname) {
        fileName = fname;
	}

	public GmsDataFileDs(GmsModelVariables mod,String fname) {
		model = mod;
        fileName = fname;
	}

	public GmsDataFileDs(GmsModelVariables mod,String fname,
			GmsAppObjectArray aoa,GmsAppObject ao) {
		model = mod;
        fileName = fname;
		appObjectArray = aoa;
	}

	public void setModel(GmsModelVariables mod) {
        model = mod;
    }

	public void setFileName(String fname) {
        fileName = fname;
	}

    public void initVariables() {
		if (fileName == null) {
			return;
		}
		if (appObjectArray != null) {
			appObjectArray.readAppObjectDataFile(fileName,INITIALIZE);
			return;
		}
		readFile(fileName,INITIALIZE);
    }

    public void updateVariables() {
		if (fileName == null) {
			return;
		}
		if (appObjectArray != null) {
			appObjectArray.readAppObjectDataFile(fileName,UPDATE);
			return;
		}
		readFile(fileName,UPDATE);
    }

	private void readFile(String file,int rtn) {
		BufferedReader fr = null;
		String line;

		// A null reader means the file could not be opened, so nothing is loaded.
		fr = GMS.openBufferedReader(file);
		if (fr == null) {
			return;
		}
		while (true) {
			try {
				line = fr.readLine();
			} catch (IOException e) {
				line = null;
			}
			if (line == null) {
				break;
			}
			if (rtn == INITIALIZE) {
				parseLine(line);
			} else {
				parseLine(line);
			}
		}
		GMS.closeBufferedReader(fr);
	}

	private void parseLine(String line) {
		String name;
		String str;
		StringTokenizer st = new StringTokenizer(line);
		// Only the first two tokens count: "speed 12.5 km" sets speed from "12.5", and a one-token
		// line is skipped.
		if (st.countTokens() < 2) {
			return;
		}
		name = st.nextToken();
		str = st.nextToken();
		if (models != null) {
			for (int i = 0; i < models.length; i++) {
				model = models[i];
				setVariable(name,str);
			}
		} else {
			setVariable(name,str);
		}
	}

	private void setVariable(String name, String str) {
		String[] strings;
		int k;
		int[] types;
		int type;
		int ivalue;
		double dvalue;
		
		k = -1;
		if (model == null) {
			return;
		}
		strings = model.getGmsVarNames();
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				// The first exact, case-sensitive name match wins; unknown names are ignored.
				if (name.equals(strings[i])) {
					k = i;
					break;
				}
			}
		}
		if (k < 0) {
			return;
		}
		types = model.getGmsVarTypes();
		// The types array is indexed in parallel with the names array.
		type = types[k];
		// 2 = integer, 8 = double, 256 = string
		switch(type) {
		case 2:
			try {
				ivalue = Integer.valueOf(str).intValue();
			} catch (NumberFormatException e) {
				// A value that does not parse, such as "3.5" for an integer variable, leaves the
				// variable unchanged.
				break;
			}
			model.setGmsVar(k,ivalue);
			break;
		case 8:
			try {
				dvalue = Double.valueOf(str).doubleValue();
			} catch (NumberFormatException e) {
				break;
			}
			model.setGmsVar(k,dvalue);
			break;
		// Type codes other than these three are ignored.
		case 256:
			model.setGmsVar(k,str);
			break;
		}
	}
}
