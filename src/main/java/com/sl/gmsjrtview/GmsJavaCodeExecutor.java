package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrun.GmsRunPanel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GmsJavaCodeExecutor 
{
	protected obj_function fIcon;	// current function instance
	private Method method;
	private Object funcState;

	protected GmsJavaCodeExecutor() {}

	void setup(obj_function fIcon, Method method)
	{
		this.fIcon = fIcon;
		this.method = method;
	}

	Object eval(Object... params) 
	{
		if (method == null || fIcon == null)
			return null;
	
		try
		{
			return method.invoke(this, params);
		}
		catch (InvocationTargetException t)
		{
			Throwable ex = t.getCause();
			if (ex != null)
			{
				if (logError("exception from java code func: " + ex))
					ex.printStackTrace();
			}
			else
				logError("error invoking java code func: "+t);
		}
		catch (Exception ex)
		{
			logError("can't invoke java code func: "+ex);
		}
		return null;
	}

	//--- the following methods will be accessible inside java code function

	/** return the current function instance.
	 */
	protected obj_function getFuncInstance()
	{
		return fIcon;
	}

	protected GmsRtViewPanel getRtViewPanel()
	{
		if (fIcon == null)
			return null;
		return (GmsRtViewPanel)GmsRunPanel.getRunPanelFromPanel(fIcon.getPanel());
	}

	/** set it so that the JavaCode function immediately updates the display */
	protected void enableImmediateUpdateMode()
	{
		fIcon.setGmsArrayVar("__immedUpdate", Boolean.TRUE);
	}

	/** tells the JavaCode function it can skip the display update the current execution cycle */
	protected void skipUpdate()
	{
		fIcon.setGmsArrayVar("__skipUpdate", Boolean.TRUE);
	}

	/** report an error message for the current function instance.
	 */
	protected void printErrorMessage(String s)
	{
		fIcon.handleError2(s);
	}

	private boolean logError(String message)
	{
		return fIcon.handleError2(message);
	}

	/**
	 * Clone a gtd to get one usable in the java code function.
	 * Use this if you want to modify the gtd returned by the data source of the function
	 * without affecting any other use of that gtd.
	 * @return a clone of g, or null if g is null.
	 */
	protected GmsTabularData cloneInputTable(GmsTabularData g)
	{
		return g != null ? (GmsTabularData)g.clone() : null;
	}

	/**
	 * allows Java Code Functions to have a special object that's their "state".
	 */
	protected void setFuncState(Object o)
	{
		funcState = o;
	}

	protected Object getFuncState()
	{
		return funcState;
	}
}
