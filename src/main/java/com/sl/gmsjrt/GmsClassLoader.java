/*
 * Loads classes and resources from a list of directories held in libPaths. Class loading asks the
 * already-loaded classes first, then the system class loader, and only then reads a class file
 * from the directories in list order. Resource lookups skip the system loader and check only the
 * directories. In each case the first directory holding a matching file wins.
 */
package com.sl.gmsjrt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
A convenience class for loading custom class files from directories.
The class builds a list of paths from which class files are to
be loaded.
**/

public class GmsClassLoader extends ClassLoader {

	// directories searched for classes and resources
	private Vector libPaths;

	/**
	 * The default search list holds only the current directory ".".
	 */
	public GmsClassLoader() {
		libPaths = new Vector();
		libPaths.addElement(".");
	}

	/**
	 * The given vector is stored as is, so later changes the caller makes to it change the search
	 * list.
	 */
	public GmsClassLoader(Vector libpaths) {
		libPaths = libpaths;
	}

	public GmsClassLoader(String libpath) {
		libPaths = new Vector();
		libPaths.addElement(libpath);
	}

	public Vector getLibpaths() {
		return libPaths;
	}

	public void addLibPath(String libPath) {
		if (libPaths == null) {
			libPaths = new Vector();
		}
		libPaths.addElement(libPath);
	}

	//Looks in the already loaded classes, then the system class loader,
	//then the library paths.

	@Override
	protected synchronized Class loadClass(String className,
                                           boolean resolve) throws ClassNotFoundException {

		Class aClass = null;

		// A class this loader already defined is returned here, so the same name is not defined a
		// second time.
		aClass = findLoadedClass(className);

		if (aClass == null) {
			try {
				// System classes take precedence, so a file in a library path with the same name
				// as a system class is never loaded.
				return findSystemClass(className);
			} catch (ClassNotFoundException e) {
				aClass = findClassInLibPaths(className);
			}
		}

		if (aClass != null) {
			if (resolve) {
				resolveClass(aClass);
			}
		}

		return aClass;
    }

	@Override
	public URL getResource(String name) {

    	String libPath = null;
    	URL url = null;

		Enumeration e = libPaths.elements();
        while (e.hasMoreElements()) {
        	libPath = (String)e.nextElement();
			url = getFileResourceUrl(libPath, name);
			if (url != null) return url;
		}

		return null;

    }

	@Override
	public InputStream getResourceAsStream(String name) {

    	String libPath = null;
    	InputStream inst = null;

		Enumeration e = libPaths.elements();
        while (e.hasMoreElements()) {
        	libPath = (String)e.nextElement();
			inst = openResourceStream(libPath, name);
            if (inst != null) return inst;
		}

		return null;

    }

	private Class findClassInLibPaths(String className) throws ClassNotFoundException {

		// Create a filename for the class.
		int index = -1;
		String shortName = className;

		//Trim the class name
		if (className.indexOf(".") >= 0) {
    		// Only the simple name is kept: "a.b.Widget" becomes "Widget.class", which is looked
    		// for directly in each directory rather than in package subdirectories.
    		index = className.lastIndexOf(".");
    		shortName = className.substring(index + 1);
        }

		String classFileName = shortName + ".class";

		Class aClass = null;
		String dirName;

		Enumeration e = libPaths.elements();
        while (e.hasMoreElements()) {

        	dirName = (String)e.nextElement();
        	// A directory where the file is missing or unreadable yields null, and the search
        	// moves on to the next directory.
        	aClass = defineClassFromFile(className, dirName, classFileName);
			if (aClass != null) {
				return aClass;
			}
        }

		// Any matching directory has already returned, so a null class here ends in
		// ClassNotFoundException.
		if (aClass == null) {
			throw new ClassNotFoundException(className);
		}
		else {
			return aClass;
        }

	}

	private Class defineClassFromFile(String className, String classPath, String classFileName) {

        byte[] classBytes = null;
        File classFile = new File(classPath, classFileName);

		try {
			// Read data.
			InputStream stream = new FileInputStream(classFile);
			int classSize = (int)classFile.length();
			classBytes = new byte[classSize];
			stream.read(classBytes, 0, classSize);
			stream.close();
			// Define and return the class.
			Class aClass = defineClass(className, classBytes, 0, classBytes.length);
			return aClass;
        }
        catch (Exception e) {
        	return null;
        }

    }

	private URL getFileResourceUrl(String libPath, String name) {

		URL url = null;

        try {
			if (!new File(libPath, name).exists()) return null;
			// A Windows path such as "C:\lib\icon.gif" becomes "/C:/lib/icon.gif", giving the URL
			// "file:/C:/lib/icon.gif".
			String path = new File(libPath, name).getAbsolutePath().replace(File.separatorChar, '/');
			if (path.charAt(0) != '/') {
				path = '/' + path;
		    }
			url = new URL("file:" + path);

        	return url;
        } catch (MalformedURLException m) {
            return null;
        }

    }

	private InputStream openResourceStream(String libPath, String name) {
		try {
        	// A missing file yields null, and getResourceAsStream then tries the next directory.
        	return new FileInputStream(new File(libPath, name));
        } catch (FileNotFoundException f) {
        	return null;
        }
    }

}
