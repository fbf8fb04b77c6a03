package com.sl.gmsjrtview;

import java.awt.Desktop;
import java.lang.reflect.Method;

/**
 * Routes the About and Quit items of the Mac OS X application menu to
 * methods of a target object, through java.awt.Desktop.
 * A quit method returning false cancels the quit.
 */
public class OSXAdapter {

	public static void setAboutHandler(Object target, Method aboutHandler) {
		Desktop.getDesktop().setAboutHandler(e -> invoke(target, aboutHandler));
	}

	public static void setQuitHandler(Object target, Method quitHandler) {
		Desktop.getDesktop().setQuitHandler((e, response) -> {
			if (Boolean.FALSE.equals(invoke(target, quitHandler)))
				response.cancelQuit();
			else
				response.performQuit();
		});
	}

	private static Object invoke(Object target, Method handler) {
		try {
			return handler.invoke(target, (Object[])null);
		} catch (Exception e) {
			System.err.println("OSXAdapter could not invoke " + handler.getName() + ": " + e);
			return null;
		}
	}
}
