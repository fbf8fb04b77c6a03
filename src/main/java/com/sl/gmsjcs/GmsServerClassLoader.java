/*
 * Loads a class by checking the classes already loaded, then asking the system loader, and
 * otherwise reading the class's bytes from a .class file in the working directory.
 */
package com.sl.gmsjcs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class GmsServerClassLoader extends ClassLoader {

  @Override
  protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    Class _class = findLoadedClass(name);
    if ( _class == null ) {
    	try{
    	_class = findSystemClass(name);
    	return _class;
    	}
    	catch( ClassNotFoundException e ) {
    	}
      String path = ".";
      // The full name is used as the file name, so a.b.C is read from a.b.C.class, not
      // a/b/C.class.
      String fn = name + ".class";
      File   file = new File(path, fn);
      try  {
        InputStream in = (InputStream) new FileInputStream(file);
        byte[] b = new byte[(int)file.length()];
        in.read(b,0,b.length);
        in.close();
        _class = defineClass(name, b, 0, b.length);
      }
      catch (Exception e) { }
    }
	if((_class != null) & resolve )
      resolveClass(_class);
    return _class;
  }
}
