/*
 * Compiles user-written Java text into a class that extends GmsJavaCodeExecutor, finds its eval
 * method by reflection, and creates executor instances from it. compileFunctionCode builds the
 * whole source file in this order: an optional package line, fixed imports, configured imports,
 * then any import lines taken out of the user code, and finally a class whose body is the user
 * code. The compiled class, its eval method and the body text are kept in fields and shared with
 * makeInstance. makeInstance returns null until a compile has succeeded. getEvalArgs works
 * separately on raw text and reads the eval parameter list by string search.
 */
package com.sl.gmsjrtview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class GmsJavaFuncCompiler
{
  /**
   * Null until a compile succeeds; set back to null at the start of every fresh compile, so a
   * failed compile leaves makeInstance returning null.
   */
  private Class compiledClass;
  private Method evalMethod;
  /**
   * Text placed in the class body: the code as given, or the code without its import lines if any
   * were moved into the header.
   */
  private String sourceCode;
  private String baseName;
  /**
   * Counts compile attempts, including failed ones, so each recompile gets a distinct class name.
   */
  private int compileCount;
  
  GmsJavaFuncCompiler(String baseName)
  {
    this.baseName = baseName;
  }
  
  public boolean compileFunctionCode(obj_function obj, String code,
                                     GmsCompilerTool jct)
  {
    // Skips compiling when a class already exists and the new code matches the stored body text.
    if (compiledClass != null)
    {
      if (sourceCode != null && sourceCode.equals(code))
      {
        return true; // already done that.
      }
    }
    
    if (obj == null)
    {
      return false;
    }
    compiledClass = null;
    evalMethod = null;
    sourceCode = code;
    
    String className = baseName;
    String packageName = null;
    // The post-increment tests the old count. The first call keeps baseName, and the second uses
    // suffix "_2": with baseName "a.Fn", the test 0 > 0 is false and the name stays "a.Fn"; next
    // time 1 > 0 is true and the name becomes "a.Fn_2".
    if (compileCount++ > 0)
    {
      className += "_"+compileCount;
    }
    // Splits a dotted name at its last dot, so "a.b.Fn" becomes package "a.b" and class "Fn"; an
    // undotted name gets no package line.
    int ix = className.lastIndexOf('.');
    String cName;
    if(ix > -1)
    {
      packageName = className.substring(0, ix);
      cName = className.substring(ix + 1);
    }
    else
    {
      cName = className;
    }
    
    StringBuilder sb = new StringBuilder();
    if (packageName != null)
    {
      sbadd(sb, "package ", packageName, ";\n");
    }
    sb.append("import com.sl.gmsjrt.GmsTabularData;\n");
    sb.append("import com.sl.gmsjrtview.*;\n");
    sb.append("import java.util.*;\n");
    
    GmsRtViewFunctionDs fds = GmsRtViewAppManager.getInstance().functionDs;
    List<String> imports = fds.compilerImports;
    if(imports != null)
    {
      for(String lib : imports)
      {
        sbadd(sb, "import ", lib);
        // Accepts configured entries with or without a trailing semicolon.
        if(!lib.endsWith(";"))
        {
          sb.append(";");
        }
        sb.append("\n");
      }
    }
    
    
    // look for Java import statement(s) in source.
    if(code.contains("import "))
    {
      StringBuilder nsb = new StringBuilder(code.length());
      int nImports = 0;
      for(String line : code.split("\n"))
      {
        line = line.trim();
        // Only trimmed lines that both start with "import " and end with ";" are moved into the
        // header. Every other line is kept, trimmed, in the body.
        if(line.startsWith("import ") && line.endsWith(";"))
        {
          sb.append(line).append("\n");
          nImports++;
        }
        else
        {
          nsb.append(line).append("\n");
        }
      }
      // When no line qualified, the untouched original text is kept, including its indentation.
      if(nImports > 0)
      {
        // we have gutted the imports from user code.
        sourceCode = nsb.toString();
      }
    }
    
    sbadd(sb,
          "public class ", cName,
          " extends com.sl.gmsjrtview.GmsJavaCodeExecutor",
          " {\n");
    sb.append(sourceCode).append("\n}\n");
    
    compiledClass = jct.compile(className, sb.toString(), true,
                                fds.compilerOptions);
    if (compiledClass == null)
    {
      logError(obj, "java compile failed");
      return false;
    }
    try
    {
      // getDeclaredMethods sees only methods declared in the generated class itself, so an eval
      // inherited from GmsJavaCodeExecutor is not found. If eval is overloaded, the first one the
      // array returns is chosen.
      Method meths[] = compiledClass.getDeclaredMethods();
      if (meths != null)
      {
        for (Method method : meths)
        {
          if (method.getName().equals("eval"))
          {
            evalMethod = method;
            break;
          }
        }
      }
      if (evalMethod == null)
      {
        logError(obj, "no eval(...) method defined.");
        return false;
      }
    }
    catch (Exception ex)
    {
      logError(obj, ex.toString());
      return false;
    }
    return true;
  }
  
  public GmsJavaCodeExecutor makeInstance(obj_function obj)
  {
    if (compiledClass == null)
    {
      return null; // <<<--- EXIT --->>>
    }
    GmsJavaCodeExecutor gjc2;
    try
    {
      // newInstance needs a public no-argument constructor in the generated class; any failure is
      // reported through logError and gives null.
      gjc2 = (GmsJavaCodeExecutor) compiledClass.newInstance();
      gjc2.setup(obj, evalMethod);
      return gjc2; // <<<--- EXIT --->>>
    }
    catch (Exception ex)
    {
      logError(obj, ex.toString());
      return null;
    }
  }
  
  static List<GmsRtViewFunctionArgument> getEvalArgs(String code)
  {
    List<GmsRtViewFunctionArgument> list = new ArrayList<GmsRtViewFunctionArgument>();
    if (code == null)
      return list;
    // Takes the first "eval" in the text, then the first parentheses after it, so an earlier
    // comment or string containing "eval" changes the result.
    int ix = code.indexOf("eval");
    if (ix < 0)
      return list;
    ix = code.indexOf("(", ix + 4);
    if (ix < 0)
      return list;
    int ix2 = code.indexOf(")", ix + 1);
    if (ix2 < 0)
      return list;
    code = code.substring(ix + 1, ix2).trim();
    for (String arg : code.split(","))
    {
      // A parameter counts only if it splits on single spaces into exactly two tokens. In "double
      // x, final int n", "double x" gives code 8, while "final int n" has three tokens and is
      // skipped, as is a tab-separated pair.
      String[] pdata = arg.trim().split(" ");
      if (pdata.length == 2)
      {
        String type = pdata[0].trim();
        String name = pdata[1].trim();
        // argument type codes: 256 string, 32768 tabular data, 8 double, 2 integer
        int argType = 256;
        if (type.endsWith("GmsTabularData"))
        {
          argType = 32768;
        }
        else if (type.endsWith("ouble"))
        {
          argType = 8;
        }
        else if(type.endsWith("Integer") || type.equals("int"))
        {
          argType = 2;
        }
        // The parameter name is passed as both the first and third constructor arguments.
        list.add(new GmsRtViewFunctionArgument(name, argType, name));
      }
    }
    return list;
  }
  
  /**
   * Appends each argument by StringBuilder.append(Object), so a null argument is written as
   * "null".
   */
  static void sbadd(StringBuilder sb, Object...args)
  {
    for(Object obj : args)
    {
      sb.append(obj);
    }
  }
  
  /**
   * Callers ignore the returned flag. obj must not be null; compileFunctionCode checks that before
   * any error can be logged.
   */
  private boolean logError(obj_function obj, String errMsg)
  {
    return obj.handleError2(errMsg);
  }
}
