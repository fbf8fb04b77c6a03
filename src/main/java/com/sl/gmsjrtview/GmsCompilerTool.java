/*
 * Compiles Java source held in a string and loads the resulting class without touching disk for
 * the class bytes. compile wraps the source in a JavaSourceFromString and runs the system compiler
 * through ByteArrayFileMgr. That manager hands out ByteArrayJavaFileObject outputs whose
 * ClassFileOutputStream, on close, stores the bytes in the manager's map keyed by class name.
 * ByteArrayClassLoader then defines classes from that map and removes each entry as it does so.
 * The manager is created on first compile and shared with the loader until closeFileManager
 * detaches it.
 */
package com.sl.gmsjrtview;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.ForwardingJavaFileObject;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class GmsCompilerTool
{
	private JavaCompiler compiler;
	
	private ByteArrayFileMgr fileManager; // file mgr that ouputs byte arrays
	private ByteArrayClassLoader classLoader; // custom class loader
		
	public GmsCompilerTool()
	{
		// When no compiler is available this is null, classLoader is never created, and every
		// compile call returns null at once.
		compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler==null)
		{
			log("Cannot load java compiler.");
			return;
		}
		classLoader =  new ByteArrayClassLoader();
	}
	
	/**
	 * Returns null when there is no compiler, when compilation fails, or when the class cannot be
	 * found afterwards; options may be null.
	 */
	public synchronized Class<?> compile(String compiledClassName, String compiledSrc, 
		boolean printSrcOnError, List<String> options)
	{
		if (compiler == null)
		{
			log("Cannot load java compiler.");
			return null;
		}
		boolean success = false;
		String compilerMessg="";
		CharArrayWriter charWriter = new CharArrayWriter();
		// The manager is created lazily, so after closeFileManager the next compile builds a fresh
		// one and attaches it to the same class loader.
		if (fileManager == null)
		{
	        // Create the file manager using the standard file manager
	        StandardJavaFileManager standardFileMgr = compiler.getStandardFileManager(
	        	null,null,null);
	        
	        // create new file manager that outputs byte arrays
	        fileManager = new ByteArrayFileMgr(standardFileMgr);
			classLoader.setFileManager(fileManager);
		}
		
		List<JavaFileObject> compilationUnits = new ArrayList<JavaFileObject>();
		JavaFileObject sourceObject = new JavaSourceFromString(compiledClassName,compiledSrc);
		compilationUnits.add(sourceObject);
	    DiagnosticCollector<JavaFileObject> diagCollector = null;
	    
	    // execute the compilation
	    JavaCompiler.CompilationTask compilerTask = compiler.getTask(charWriter, fileManager, diagCollector, options, null, compilationUnits);
	    
	    success = compilerTask.call();
	    // get compiler messages
	    compilerMessg=charWriter.toString();
	    if (!success)
	    {
	    	// compilation failed - check diagnostics
	    	if (diagCollector!=null)
	    	{
	    		List<Diagnostic<? extends JavaFileObject>> diagList = diagCollector.getDiagnostics();
	    		for (Diagnostic<?extends JavaFileObject> diag : diagList)
	    		{
	    		}
	    	}
	    	
	    	if (printSrcOnError)
	    	{
		    	// The extra 200 characters leave room for the header and the line-number prefixes.
		    	StringBuilder msgBuilder=new StringBuilder(compiledSrc.length()+200);
		    	msgBuilder.append("source code:\n");
		    	// Each source line is numbered from 1 and tab-separated: source "a\nb" prints
		    	// "1\ta" and "2\tb".
		    	String[] srcLines=compiledSrc.split("\n");
		    	int linesN=0;
		    	for (String line : srcLines)
		    	{
		    		msgBuilder.append(++linesN);
		    		msgBuilder.append("\t");
		    		msgBuilder.append(line);
		    		msgBuilder.append("\n");
		    	}
		    	System.err.println();
		    	System.err.println(msgBuilder.toString());
	    	}
	    	// Compiler output goes to standard error on failure whether or not the source was
	    	// printed.
	    	System.err.println(compilerMessg);
	    	
	    	return null;
	    }

	    // On success, compiler output is logged only when options were supplied and the output is
	    // not empty.
	    if (options!=null && options.size()>0 && !obj_function.isEmptyStr(compilerMessg))
	    {
	    	log("compiler output:");
			log(compilerMessg);
	    }
	    
		try
		{
			// Passing true runs the class's static initializers. Standard ClassLoader delegation
			// asks the parent loader first, so a same-named class visible to the parent would be
			// returned instead.
			return Class.forName(compiledClassName, true, classLoader);
		}
		catch (ClassNotFoundException cnfe)
		{
			System.err.println(cnfe.toString());
			return null;
		}
	}
	
	/**
	 * Any exception from closing is swallowed, and the field is cleared either way.
	 */
	public synchronized void closeFileManager()
	{
		if (fileManager!=null)
		{
			try
			{
				fileManager.close();
				// Detaching the loader stops it from reading class bytes from a closed manager.
				if (classLoader!=null)
					classLoader.setFileManager(null);
			}
			catch (Exception e) { }
		}
		fileManager=null;
	}

	private static class JavaSourceFromString extends SimpleJavaFileObject
	{
		final String source;
		
		private JavaSourceFromString(String name,String code)
	    {
	    	super(URI.create("string:///"+name.replace('.','/')+JavaFileObject.Kind.SOURCE.extension),JavaFileObject.Kind.SOURCE);
	    	source=code;
	    }
	    
		@Override
	    public CharSequence getCharContent(boolean ignoreEncodingErrors)
	    {
	        return source;
	    }
	}

	private static class ByteArrayFileMgr extends ForwardingJavaFileManager<JavaFileManager>
	{
		/**
		 * Maps class name to compiled bytes; entries are added when an output stream closes and
		 * removed when the class loader defines them.
		 */
		private Hashtable<String,byte[]> classBytesMap;
		private JavaFileManager delegateFileManager;
		
		ByteArrayFileMgr(JavaFileManager fileManager)
		{
			super(fileManager);
			delegateFileManager=fileManager;
			classBytesMap = new Hashtable<String,byte[]>();
		}
		
		@Override
		public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className,JavaFileObject.Kind kind, FileObject sibling) throws IOException
		{
			// The delegate still creates the file object, but the wrapper below overrides
			// openOutputStream, so class bytes go to memory.
			JavaFileObject delegateObj=delegateFileManager.getJavaFileForOutput(location,className,kind,sibling);
			return new ByteArrayJavaFileObject(delegateObj,className,this);
		}
		
		private byte[] getClassBytes(String className)
		{
			return classBytesMap.get(className);
		}
		
		private void putClassBytes(String className, byte[] classBytes)
		{
			// A null array removes the entry, which is how the loader discards bytes it has used.
			if (classBytes==null)
				classBytesMap.remove(className);
			else
				classBytesMap.put(className, classBytes);
		}
	}

	private static class ByteArrayJavaFileObject extends ForwardingJavaFileObject<JavaFileObject>
	{
		ByteArrayFileMgr fileMgr;
		ClassFileOutputStream classOutputStream;
		String className;
		
		private ByteArrayJavaFileObject(JavaFileObject memoryFileObject,String className, ByteArrayFileMgr fileMgr)
		{
			super(memoryFileObject);
			this.fileMgr=fileMgr;
			this.className=className;
		}
		
		@Override
		public OutputStream openOutputStream() throws IOException
		{
			// Each call replaces the previous stream, so only the most recently opened one is
			// referenced here.
			classOutputStream=new ClassFileOutputStream(this);
			return classOutputStream;
		}
		
		// callback for byte array to notify this file object that it is closed
		// we will treat this event as "output stream closed" even if theoretically,
		// this would not be so
		private void outputStreamClosed(ByteArrayOutputStream outStream)
		{
			// Empty streams are ignored so that they do not overwrite bytes stored earlier for the
			// same class.
			if (outStream.size()<1)
				return;
			fileMgr.putClassBytes(className, outStream.toByteArray());
		}
	}
	
	
	private static class ClassFileOutputStream extends ByteArrayOutputStream
	{
		ByteArrayJavaFileObject fileObject;
		ClassFileOutputStream(ByteArrayJavaFileObject fileObject)
		{
			// The buffer starts at 4096 bytes and grows as the compiler writes more.
			super(4096);
			this.fileObject=fileObject;
		}
		
		@Override
		public void close() throws IOException
		{
			// Closing a ByteArrayOutputStream has no effect on its contents, so the callback can
			// still read them with toByteArray.
			super.close();
			fileObject.outputStreamClosed(this);
		}
	}

	private static class ByteArrayClassLoader extends ClassLoader
	{
		ByteArrayFileMgr fileManager;
		ByteArrayClassLoader()
		{
			super();
		}
		
		private void setFileManager(ByteArrayFileMgr fileManager)
		{
			this.fileManager=fileManager;
		}
		
		@Override
		public Class<?> findClass(String name)
		{
			// Returns the class already defined by this loader, since defining the same name twice
			// would fail.
			Class<?> definedClass=findLoadedClass(name);
			if (definedClass!=null)
				return definedClass;
			
			// With no manager attached or no bytes stored for the name, this returns null instead
			// of defining anything.
			if (fileManager==null)
				return null;
			byte[] bytecode=fileManager.getClassBytes(name);
			if (bytecode==null)
				return null;
			
			// remove bytecode from file manager
			fileManager.putClassBytes(name, null);
			
			return defineClass(name,bytecode,0,bytecode.length);
		}
	}

    private static void log(String mesg)
    {
    	System.out.println(mesg);
    }
}
