package com.sl.gmsjrt;

import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/** The GMS class is a container for static properties and methods used by the GMS
    application package. These properties and methods include resource location
    and context management.
* <p>The repository for global properties used by GMS objects. This repository provides a single point of
* information accessible to all GMS objects. Some of these items include: image path, image extension list,
* dataFilePath, urlEncode, char encode, ownerApplet reference,
* and utility methods and constants.</p>
*/
public class GMS
{
    /** The applet (if any) that owns the GMS objects, byte code loader, and other Applet artifacts. */
    private static Applet ownerApplet = null;

    /** The url base used ot load all resources on non-applet systems. */
    private static String urlBase = "file:";

    /** The path that is prepended to all image names on load.
     * @sl .
     */
    private static String imagePath = null;

    /** Holds the type of available images.
     * @sl .
     */
    private static String imageExtensionList = ".gif, .jpg";

    /** Stores the image extensions in array format. */
    private static String[] imageExtensionArray = {".gif", ".jpg"};

    /** The path that is prepended to all data file names on load. */
    private static String dataFilePath = null;

    /** The session cookie sent with http and jsp requests.
     * @sl .
     */
    private static String sessionId = null;

    /** Default character encoding. */
    private static String charEncoding = "UTF8";

    /** Whether the two-argument URLEncoder.encode method has been looked up.
     * @sl .
     */
    private static boolean urlEncoderResolved = false;

    /** The two-argument URLEncoder.encode method, if available.
     * @sl .
     */
    private static Method urlEncoderMethod;

    /** Days since the epoch, stamped at the first initialization.
     * @sl .
     */
    static int dayStamp;

    /** Release version level GMS development.
     * @sl .
     */
    static String version = "5.5b0";

    /** Release date of GMS development.
     * @sl .
     */
    static String buildDate = "20 August 2009";

    /** Used to trigger extra messages like copyright notice display.
     * @sl .
     */
    private static boolean verbose = false;

    /** Very important.  This is the Data Object base classes' native class ID basis.
     * @sl .
     */

    public static final int G_INTEGER = 2;

    /** Very important.  This is the Data Object base classes' native class ID basis.
     * @sl .
     */

    public static final int G_DOUBLE = 8;

    /** Very important.  This is the Data Object base classes' native class ID basis. */
    public static final int G_STRING = 256;

    /** Very important.  This is the Data Object base classes' native class ID basis. */
    public static final int G_ARRAY = 16384;


    /** Very important.  This is the Data Object base classes' native class ID. */
    public static final int G_INTEGER_ARRAY = G_INTEGER | G_ARRAY;

    /** Very important.  This is the Data Object base classes' native class ID. */
    public static final int G_DOUBLE_ARRAY = G_DOUBLE | G_ARRAY;

    /** Very important.  This is the Data Object base classes' native class ID basis. */
    public static final int G_STRING_ARRAY = G_STRING | G_ARRAY;


    /** Very important.  This is the Data Object base classes' native class ID. */
    public static final int G_TABLE = 32768;

    /** Direction constants: Max on right.
     * @sl .
     */
    public static final int G_MAX_ON_RIGHT = 1;

    /** Direction constants: Max on top.
     * @sl .
     */
    public static final int G_MAX_ON_TOP = 2;

    /** Direction constants: Max on left.
     * @sl .
     */
    public static final int G_MAX_ON_LEFT = 3;

    /** Direction constants: Max on bottom.
     * @sl .
     */
    public static final int G_MAX_ON_BOTTOM = 4;

    /** The GMS has been called for one-time initializations.
     * @sl .
     */
    private static boolean initialized = false;

    /** Indicates whether anti-aliasing is requested.
     * @sl .
     */
    public static boolean doAntiAlias = false;

    /** The class registered by the most recent initialize call. */
    private static Class mainClass;

    /** Used to hold the version string from the main class's getVersion().
     * @sl . */
    private static String versionString;

    /** Used to hold the build number from the main class's getBuild().
     * @sl . */
    private static long buildNumber;

    /** Used to avoid multiple entries from the main class.
     * @sl . */
    private static Vector<Class> initializedClasses = new Vector<Class> ();

    /** Build value used when none can be resolved.
     * @sl . */
    private static long defaultBuild = 16728;

    /** Fallback code value, not referenced in this class. */
    private static int fallbackCode = 6989;

    /** The J# controller for determining if the process is J# or regular run time.
     * @sl .
     */
    public static boolean isJSharp = false;

    /**
     * Cached Web Start code base, valid only once jwsChecked is true.
     */
    private static java.net.URL jwsCodeBase;
    private static boolean jwsChecked;

    /**
     * Set by assertFinalize and read only by initOnce, which copies it into noticeSuppressed.
     */
    private static boolean finalizeAsserted = false;
    private static boolean noticeSuppressed = false;

    /**
     * Static members only; no instances.
     */
    private GMS()
    {
    }


    /** Register the main class for this process and create a GmsModel.
     * @param clazz The main class supplying getVersion and getBuild. */
    public static void initialize( Class clazz )
    {
        // Same as initialize(clazz, true).
        initialize( clazz, true );
    }

    /** Register the main class for this process.
     * @param clazz The main class supplying getVersion and getBuild.
     * @param create_gmsModel Whether a GmsModel is created afterwards. */
    public static void initialize( Class clazz, boolean create_gmsModel )
    {
        // Avoid duplicate initializations of the same class
        Enumeration e = initializedClasses.elements();
        // The class is appended below before any lookup, so a failed lookup is never retried by
        // calling initialize again with the same class.
        while( e.hasMoreElements() )
        if( clazz == e.nextElement() )
        clazz = null;
        // A null argument or an already registered class returns here, leaving mainClass and the
        // version fields unchanged and creating no GmsModel, even when create_gmsModel is true.
        if( clazz == null )
        return;
            initializedClasses.addElement( clazz );

        mainClass = clazz;

        // Get the version information from the main class
        try
        {
            // getMethod never returns null; a missing getVersion throws and skips everything
            // below. Passing the Class object as receiver works only for a static getVersion. A
            // null version string throws at toCharArray, which is caught, so getBuild is then not
            // read.
            Method method = mainClass.getMethod( "getVersion", (java.lang.Class[])null );
            if( method != null )
                versionString = (java.lang.String)method.invoke( mainClass, (java.lang.Object[])null );

            char[] chars = versionString.toCharArray();
            int k, version = 0;
            for( k = 0; k < chars.length; k++ )
            {
                // Character.getNumericValue gives 0-9 for digits, 10-35 for letters and -1 for
                // characters with no numeric value. The ':' is also added before the break.
                // Example: "5.5b0:x" sums 5 - 1 + 5 + 11 + 0 - 1 = 19.
                version += Character.getNumericValue( chars[k] );

                if( chars[k] == ':' ) break;
            }

            // The build number is divided by the digit sum of the version up to the first ':'
            method = mainClass.getMethod( "getBuild", (java.lang.Class[])null );
            if( method != null )
                buildNumber = (Long)method.invoke( mainClass, (java.lang.Object[])null );

            // Guards against division by zero. The sum can be negative, which flips the sign. Long
            // division truncates: a build of 1000 with a sum of 19 gives 52.
            if( version != 0 )
                buildNumber /= version;
        }
        catch(Exception e2)
        {
        }

        // Now that the version is set up, perform initialization of the model
        if( create_gmsModel )
            new GmsModel();
    } // initialize



    static void initOnce()
    {
        // Performed only once
        if( initialized )
            return;
        
        // The notice is suppressed only if assertFinalize ran before this first call. Once
        // initialized is set, assertFinalize no longer has any effect. A direct printVersion call
        // still prints the notice unless this method ran after assertFinalize.
        if( finalizeAsserted )
            noticeSuppressed = true;

        printVersion();

        initialized = true;

        // make stamps of globals
        java.util.Date date = new java.util.Date();
        // 86400000 ms per day; integer division truncates to whole days since the epoch in UTC.
        // For example, 172800000 ms gives 2. The day count fits easily in an int.
        long log = date.getTime(); log /= (long)86400000;
        dayStamp = (int)log;
    }

    /** Used to print the version information. */
    public static void printVersion()
    {
        if( verbose )
        {
            System.out.println( "SL-GMS J/Developer Version: " + version + ", " + buildDate );
            System.out.println( "Copyright (c) 1987-2009 Example Software Corporation. All Rights Reserved." );
        }
        // The blank line and the notice print even when verbose is false.
        System.out.println( "" );
        printNotice();
    }

    private static void printNotice()
    {
        if( noticeSuppressed )
            return;
        
        System.out.println( "Limitations On Use: Use, duplication, or disclosure by the U.S. Government is" );
        System.out.println( "subject to restrictions as set forth in the Technical Data - Commercial Items " );
        System.out.println( "clause at DFARS 252.227-7015, the Rights in Data - General clause at FAR " );
        System.out.println( "52.227-14, and any other applicable provisions of the DFARS, FAR, or the " );
        System.out.println( "NASA FAR supplement." );
        System.out.println( "" );
    }


    /** Suppress the usage notice when the one-time initialization runs. */
    public static void assertFinalize()
    {
        finalizeAsserted = true;
    }

    static long resolveBuild()
    {

        // A zero result falls back to defaultBuild.
        long buildTime = GmsModel.scaleArea( buildNumber );

        if( buildTime != 0 )
            return buildTime;

        return defaultBuild;
    } // resolveBuild

    /** Used to set the url base.
     * @param str The url base.
     */
    public static void setUrlBase( String str )
    {
        // The first configuration call triggers the one-time notice and day stamp.
        if( !initialized )
            initOnce();

        urlBase = str;
    } // setUrlBase

    /** Used to set the url base.
     * @return The url base.
     */
    public static String getUrlBase()
    {
        return urlBase;
    } // getUrlBase

      /** Set the applet from which this GMS is operated. This is added to enable proper class loading
     * consisten with Java-applet requirements.
     * @param owner The applet from which this application is controlled. */
    public static void setOwnerApplet( Applet owner )
    {
        if( !initialized )
            initOnce();

        ownerApplet = owner;
        // Applet mode drops urlBase. A later setUrlBase restores it. Passing null here also drops
        // urlBase while isApplet stays false.
        urlBase = null;
        System.out.println( "(Applet Mode)" );
    }

    /** Get the applet from which this GMS is operated. This is added to enable proper class loading
     * consisten with Java-applet requirements.
     * @return The applet from which this application is controlled. */
    public static Applet getOwnerApplet()
    {
        return ownerApplet;
    }

    /** Determine if this GMS is operated in applet-mode. This means that a non-null owner-applet exists.
     * @return True if owner exists. */
    public static boolean isApplet()
    {
        return ownerApplet != null;
    }

    /** Same test as isApplet().
     * @return True if owner exists. */
    public static boolean isInited()
    {
        // Reports applet mode only, not whether initOnce has run.
        return ownerApplet != null;
    }

    /** Returns the Java Web Start code base, or null when not running under Java Web Start.
     * The result is looked up once and cached.
     */
    public static final URL getJWSCodeBase()
    {
        // Both a found code base and null are cached. jwsChecked tells a null meaning "not Web
        // Start" from a null meaning "not looked up yet".
        if( jwsChecked )
            return jwsCodeBase;

        jwsCodeBase = null;
        jwsChecked = true;

        try
        {
            // The jnlpx.home property marks a Web Start launch. A SecurityException while reading
            // it is treated as not running under Web Start.
            if( System.getProperty("jnlpx.home") == null )
                return null;
        }
        catch( Exception e )
        {
            return null;
        }

        try
        {
            // Reflection keeps javax.jnlp out of compile-time dependencies, so plain JVMs can
            // still load this class.
            Class smC = Class.forName( "javax.jnlp.ServiceManager" );
            Method smM = smC.getMethod( "lookup", new Class[] { String.class } );
            Object bsO = smM.invoke( null, new Object[] { "javax.jnlp.BasicService" } );
            Method bsM = bsO.getClass().getMethod( "getCodeBase", (Class[]) null );
            jwsCodeBase = (URL) bsM.invoke( bsO, (Object[]) null );
        }
        catch( Exception e )
        {
            System.out.println( "ERROR: can't get JWS codebase: " + e );
        }

        return jwsCodeBase;
    } // getJWSCodeBase

    /** Used to set the image path.
     * @param str The image path.
     */
    public static void setImagePath( String str )
    {
        imagePath = str;
    } // setImagePath

    /** Used to get the image path.
     * @return The image path.
     */
    public static String getImagePath()
    {
        return imagePath;
    } // getImagePath

    /** Used to set the extension list.
     * @param extensions The extension list.
     */
    public static void setImageExtensionList( String extensions )
    {
        imageExtensionList = extensions;

        // Break up the extensions list
        StringTokenizer st = new StringTokenizer( extensions, "*;, " );
        // Delimiters are '*', ';', ',' and space, so "*.gif; *.jpg" gives {".gif", ".jpg"}. An
        // empty list gives an empty array. The list string is stored as given.
        int count = st.countTokens();
        imageExtensionArray = new String[count];
        for( int i=0; i<count; i++ )
            imageExtensionArray[i] = st.nextToken();
    } // setImageExtensionList

    /** Used to get the extension.
     * @return The extension.
     */
    public static String getImageExtensionList()
    {
        return imageExtensionList;
    } // getImageExtensionList

    /** Returns the image extension list in an array of possible extensions.
     * @return array of extensions (such as jpg, gif, etc.)
     */
    public static String[] getImageExtensionArray()
    {
        // Returns the stored array itself, not a copy.
        return imageExtensionArray;
    } // getImageExtensionArray

    /** Used to set the data file path.
     * @param filepath The data file path.
     */
    public static void setDataFilePath( String filepath )
    {
        dataFilePath = filepath;
    } // setDataFilePath

    /** Used to get the data file path.
     * @return The data file path.
     */
    public static String getDataFilePath()
    {
        return dataFilePath;
    } // getDataFilePath

    /** Return the value of an environmental variable.  Note, this method looks for properties first,
    * then executes an operating system command to script a labelled set.
    * @param name The environmental variable name to translate.
    * @return The environmental variable translation.
    * @throw SecurityException if environmental variables are to be protected and not accessable. */
    public static String getEnvironmentVariables( String name )
    throws SecurityException
    {
        // value[0] can still be null when the array exists.
        String[] value = getEnvironmentVariables( new String[]{ name } );
        if( value == null )
            return null;

        // Return the one value from the array
        return value[0];
    } // getEnvironmentVariables

    /** Return the value of an environmental variable.
     * @param names The environmental variable names for which to obtain values.
     * @return Array of environmental variable translations.
     * @throw SecurityException if environmental variables are to be protected and not accessable. */
    public static String[] getEnvironmentVariables(String[] names)
    throws SecurityException
    {
        String[]	syst = null;

        // Check the properties first
        for( int i=0; i<names.length; i++ )
        {
            // If any name is found as a system property, the method returns here. Names without a
            // property stay null and are neither asked of the operating system nor passed through
            // expandVariables.
            String spice  = System.getProperty( names[i] );
            if( spice != null )
            {
                if( syst == null )
                    syst = new String[names.length];
                syst[i] = spice;
            }
        }

        if( syst != null)
            return syst;

        // If the properties didn't fly, ask the o/s directly

        String command;
        String osName = System.getProperties().getProperty("os.name");
        boolean isWin = osName.startsWith("Windows");

        if (isWin )
        {
            // "Windows 9" matches the 95 and 98 names, which only have command.com. Other Windows
            // versions use cmd.exe, where /a asks for ANSI output.
            if( osName.startsWith("Windows 9") )
                command = "command.com /c set";
            else
                command = "cmd.exe /a /c set";
        }
        else
            command = "env";

        try
        {
            Process process = Runtime.getRuntime().exec(command);
            // The child's output is read to end of stream before waitFor, so the child cannot
            // block on a full pipe while this thread waits for it to exit.
            syst = parseEnvironmentOutput( process.getInputStream(), names);
            int exit = 0;
            try
            {
                exit = process.waitFor();
            }
            catch(InterruptedException e)
            {
            } // IE expected, ignore

            // A nonzero exit is only printed, and the parsed values are still returned.
            if( exit != 0 )
                System.out.println( command + " process returned " + exit );
        }
        catch (java.io.IOException e)
        {
            System.out.println(osName +" failure executing: "+ command);
            syst = null;
        }

        if( syst != null)
        {
            // Each value is expanded, and each referenced variable triggers its own lookup, which
            // may start another process. Names never found stay null.
            for( int j=0; j<names.length; j++ )
            syst[j] = expandVariables( syst[j], isWin );
        }

        return syst;
    } // getEnvironmentVariables

    /** Return the value of an environmental variable.
     * @param is The input stream to parse.
     * @param names The array of names to parse for.
     * @return String array of values of the environment variables.
     * @throws IOException */
    private static String[] parseEnvironmentOutput( InputStream is, String[] names )
    throws java.io.IOException
    {
        String[] syst = new String[names.length];

        BufferedReader bfr = new BufferedReader( new InputStreamReader (is) );
        String line;
        while ((line = bfr.readLine()) != null)
        {
            line = line.trim(); // remove surrounding blanks
            for( int i=0; i<names.length; i++ )
            {
                if( syst[i] != null ) continue;

                String name = names[i];
                int namelen = name.length();
                String value = null;

                if( line.length() != 0)
                {
                    if( line.length() >= namelen +1 )
                    {
                        // The match is a case-insensitive prefix, and the rest must start with
                        // '='. So the name PATH skips a "PATHEXT=..." line. The first matching
                        // line wins for each name.
                        if( line.substring(0, namelen ).equalsIgnoreCase( name ) )
                        {
                            value = line.substring( namelen ).trim();
                            if (value.startsWith("="))
                            {
                                value = value.substring(1).trim();
                                // One trailing separator is removed, so "C:\tmp\" becomes
                                // "C:\tmp".
                                if( value.endsWith("/") || value.endsWith("\\") )
                                    value = value.substring(0, value.length() -1);
                                syst[i] = value;
                            }
                        }
                    }
                }
            }
        }
        return syst;
    }

    /** Return the value of an environmental variable.
     * @param str The environment variable to get.
     * @param isWin Boolean value to denote if windows
     * @return The value of the environment variable.
     * @throw SecurityException if environmental variables are to be protected and not accessable. */
    private static String expandVariables( String str, boolean isWin )
    throws SecurityException
    {
        if(str == null) return null;

        String result = str;
        int a,b;
        if( isWin )
        {
            a = result.indexOf('%');
            while( a > -1 )
            {
                b = result.indexOf('%', a+1);
                if( b == -1 )
                    result = null;
                else
                {
                    String name = result.substring(a+1, b);
                    String value = getEnvironmentVariables( name );
                    if( value == null )
                        result = null;
                    else
                    {
                        value = result.substring(0 , a) + value;
                        if( result.length() > b+1 )
                            value += result.substring(b+1);
                        result = value;
                    }
                }
                if( result == null)
                    a = -1;
                else
                    a = result.indexOf('%');
            }
        }
        else // it's Unix
        {
            a = result.indexOf('$');
            while( a > -1 )
            {
                // The name runs from just after '$' to the next '/' or to the end of the string.
                // For example, "$HOME/bin" with HOME=/home/u becomes "/home/u/bin".
                b = result.indexOf('/', a+1); // presume name is followed by separator
                if( b == -1 )
                    b = result.length();
                String name = result.substring(a+1, b);
                String value = getEnvironmentVariables( name );
                if( value == null )
                    result = null;
                else
                {
                    value = result.substring(0 , a) + value;
                    if( result.length() > b )
                        value += result.substring(b);
                    result = value;
                }
                if( result == null)
                    a = -1;
                else
                    a = result.indexOf('$');
            }
        }

        // Expansion repeats until the string stops changing. A null result also differs from str,
        // and the recursive call then returns null.
        if( !str.equals(result) )
            result = expandVariables( result, isWin );

        return result;
    } // expandVariables


    /** Get the requested image, given that it is in an accessible location.
     * @param imageName Name of the image to load.
     * @return The loaded image. Null if image could not be found.
     */
    public static Image getImage( String imageName )
    {
        String imageNameArg = imageName.trim();

        // Under Web Start, relative names that are not http are prefixed with the code base.
        if( getJWSCodeBase() != null )
        {
        if( !imageNameArg.startsWith( "http") && !(new java.io.File( imageNameArg ).isAbsolute() ) )
            imageNameArg = getJWSCodeBase().toString() + "/" + imageNameArg;
        }

        // In applet mode the image always resolves against the applet code base, and urlBase is
        // not used.
        if( ownerApplet != null )
            return ownerApplet.getImage( ownerApplet.getCodeBase(), imageNameArg );

        // Use the urlBase as base url if it exists
        if( urlBase != null && urlBase.length() > 0 )
        {
            String buildString = imageNameArg;
            if( getJWSCodeBase() != null )
            {
            if( buildString.indexOf( " " ) > 0 )
                buildString = buildString.replaceAll( " ", "%20" );
            }
            
            // urlBase is prepended as a plain string, so it needs its own trailing separator.
            // Example: "file:" + "img/a.gif" gives "file:img/a.gif".
            if( !imageNameArg.startsWith( "http") )
                buildString = urlBase + imageNameArg;

            // Create the url file name and let the toolkit load the image
            java.net.URL fileURL;
            try { 
                fileURL = new java.net.URL( buildString );
                // The toolkit loads asynchronously and returns before the image data is read.
                // loadImage waits for it.
                return java.awt.Toolkit.getDefaultToolkit().getImage( fileURL );

            } catch (java.net.MalformedURLException me){
                System.out.println( "Bad URL: " + imageNameArg );
            }

        }
        // Reached when no applet is set and urlBase is null or empty, or when the URL is
        // malformed.
        return null;
    }


    /** Get the requested image, given that it is in the local package.
     * In applet mode the applet's class loader is used, otherwise the system
     * class loader and then the main class's loader.
     * @param imageName Name of the image to obtain from the package resources.
     * @return The loaded image. Null if image could not be found.
     */
    public static Image getImageFromPackage( String imageName )
    {
        String name = imageName.trim();

        Image image = null;
        InputStream stream;
        if( ownerApplet != null )
        {
            // The resource is copied byte by byte into memory and decoded with createImage.
            stream = ownerApplet.getClass().getClassLoader().getResourceAsStream( name );
            if( stream != null )
            {
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                int nexti;
                try
                {
                    while( (nexti = stream.read()) > -1 )
                        buff.write( nexti );
                    image = ownerApplet.getToolkit().createImage( buff.toByteArray() );
                }
                catch( java.io.IOException ie )
                {
                    System.out.println( "Error reading image " + name );
                    image = null;
                }
            }
        }
        else
        {
            if( getJWSCodeBase() != null )
            {
            if( name.indexOf( " " ) > 0 )
                name = name.replaceAll( " ", "%20" );
            }
            
            try
            {
                // Try the system class loader first, then the main class's loader.
                URL url = ClassLoader.getSystemClassLoader().getResource( name );
                // A class from the bootstrap loader has a null loader. The resulting exception is
                // caught below and printed.
                if (url == null && mainClass != null)
                    url = mainClass.getClassLoader().getResource( name );

                if( url != null)
                    image = java.awt.Toolkit.getDefaultToolkit().getImage( url );
            }
            catch( Exception e )
            {
                System.out.println( e );
            }
        }
        return image;
    }

    /** Get the requested image, given that it is in an accessible location. The image is
     * faithfully generated in memory by using a Media Tracker.  When this method
     * returns successfully, the file object is fully loaded.
     * @param imageName The name to load.
     * @param reference The component to which the MediaTracker will be referenced.
     * Typically this is the Java Component's "this" object.
     * @return The loaded image.
     */
    public static Image loadImage( String imageName, java.awt.Component reference)
    {
        if( imageName == null)
            return null;

        String imageNameArg = imageName.trim();

        if (imageNameArg.equals(""))
            return null;

        // Make sure all file names are well formed (includes jar/zip'd ops)
        if( imageNameArg.indexOf("/../") >= 0 && ownerApplet == null)
        {
            if (getJWSCodeBase() == null)
        imageNameArg = new java.io.File( imageNameArg ).getAbsolutePath();
            else {
                // JWS path name
                if( !imageNameArg.startsWith( "http") && !(new java.io.File( imageNameArg ).isAbsolute() ) ){
                    try {
                        URL combinedURL = new URL( getJWSCodeBase(), imageNameArg ); 
        imageNameArg = combinedURL.toString();
            } catch( Exception e ) {}
                }
        if( imageNameArg.indexOf( " " ) > 0 )
                    imageNameArg = imageNameArg.replaceAll( " ", "%20" );
            }
        }

        // Read file to see if it exits
        BufferedReader reader = openBufferedReaderFromFile( imageNameArg );
        Image image;

        if( reader != null)
        {
            try
            {
                reader.close(); // force close
            } catch (java.io.IOException e){}

            image = getImage( imageNameArg );
        }
        else
            // Fall back to the package resources
            image = getImageFromPackage( imageNameArg );

        if( image == null)
            return null;

        // Querying width and height starts the image loading; if either is
        // still unknown, wait for the image with a MediaTracker.
        int iw = image.getWidth( reference );
        // Width and height are -1 until known, and asking for them starts loading. The tracker is
        // new for each call, so the name's hash only has to identify this one image.
        if( image.getHeight( reference ) == -1 || iw == -1 )
        {
            int windex = imageNameArg.hashCode();
            boolean errflag = false;

            // This manager will monitor the status of the image loading thread
            MediaTracker tracker = new MediaTracker( reference );
            tracker.addImage( image, windex );

            // This only returns after both the image has status and the tracker thread indicates state.
            try{ tracker.waitForID( windex ); }
            catch( InterruptedException e ){ errflag = true; } // Wait for thread interrupted.

            // An interrupted wait or a loading error yields null instead of a partly loaded image.
            if( errflag )
                return null;

            // Make sure all went OK
            if( tracker.isErrorID( windex ) )
                return null; // Loader thread issued a bad return.

        }
        return image;
    } // loadImage


    /** The character encoding used to read in text files and Strings.
     * Modern Java files typically use the USCII or Unicode format. Ie "US-ASCII", "Unicode" ("UTF8")
     * @param ce The encoding note as described above.
     */
    public static void setCharEncoding( String ce )
    {
        charEncoding = ce;
    }

    /** The character encoding used to read in text files and Strings.
     * Modern Java files typically use the USCII or Unicode format. Ie "US-ASCII", "Unicode" ("UTF8")
     * @return ce The encoding note as described above.
     */
    public static String getCharEncoding()
    {
        return charEncoding;
    }

    /** Used to get a BufferedReader to read from.  This function will look for
     * the file, first in the Applet File Input Stream, if it's not there it'll
     * consider it a HTTP request, if not, inside the running package.
     * @param fur The string reference of a file resource to unravel
     * @returns The file opened for reading.
     */
    public static BufferedReader openBufferedReader( String fur )
    {
        if (fur == null)
            return null;

        BufferedReader reader = openBufferedReaderFromFile( fur );
        // J# stops after the file lookup and never searches package resources.
        if( isJSharp == true )
        return reader;

        if( reader == null )
            reader = openBufferedReaderFromPackage( fur );
        return reader;
    } // openBufferedReader

    /** Used to get a BufferedReader to read from.  This function will look for
     * the file, first in the Applet File Input Stream, if it's not there it'll
     * consider it a HTTP request, if not in the urlBase
     * @param fileUrlRef The string reference of a file resource to unravel
     * @returns The file opened for reading.
     */
    public static BufferedReader openBufferedReaderFromFile( String fileUrlRef )
    {
        if (fileUrlRef == null)
            return null;

        // Pick the base against which the reference is resolved.
        java.net.URL fileURL = null;

        String host = null;
        if( ownerApplet != null )
                host = ownerApplet.getCodeBase().toString();
        else if (getJWSCodeBase() != null
            && !fileUrlRef.startsWith( "http" )
            && !(new java.io.File( fileUrlRef ).isAbsolute() ) )
                host = getJWSCodeBase().toString();
        else
            host = urlBase;

        // Only applies against the plain "file:" base. Backslashes become '/'. Any ':' marks a
        // drive path and adds a leading '/'. Example: "C:\data\x.dat" becomes "/C:/data/x.dat",
        // which resolves to "file:/C:/data/x.dat".
        if( host != null && (host.equals( "file:" )) && !fileUrlRef.startsWith( "http"))
        {
            if( isJSharp == true && (ownerApplet == null ) )
            fileUrlRef = (new java.io.File( fileUrlRef )).getAbsolutePath();

            // This will accept the path regardless of path delimters.
            char[] full = fileUrlRef.toCharArray();
            boolean isAbs = false;
            for( int k=0; k<full.length; k++ )
            {
                if( full[k] == '\\' )
                    full[k] = '/';
                else if( full[k] == ':' )
                    isAbs = true;
            }
            if( isAbs )
                fileUrlRef = "/" + new String( full );
            else
                fileUrlRef = new String( full );
        }

        // The "http" prefix also matches "https". Query values must be given unencoded here,
        // because they are encoded again.
        if( fileUrlRef.startsWith( "http" ) || (host != null && host.startsWith( "http" )) )
            fileUrlRef = encodeUrlParams(fileUrlRef);
        
        if( getJWSCodeBase() != null )
        {
        if( fileUrlRef.indexOf( " " ) > 0 )
            fileUrlRef = fileUrlRef.replaceAll( " ", "%20" );
        }

        try {
            if( isJSharp == true && (ownerApplet == null ) && (host.equals( "file:" )) )
            fileURL = new java.net.URL( "file://" + fileUrlRef );
            else {
            java.net.URL hostURL = new java.net.URL( host );
            fileURL = new java.net.URL( hostURL, fileUrlRef );
        }
        } catch (java.net.MalformedURLException me){
            System.out.println(me);
        }

        if( fileURL == null)
            return null;

        java.net.URLConnection connection = null;

        try
        { connection = fileURL.openConnection(); }
        catch (java.io.IOException e) {
            System.out.println("fileURL.openConnection(); " + e );
            return null;
        }

        // The cookie is sent only once a session id is known. The check looks at the reference,
        // not the host, so a relative name needs ".jsp" to qualify.
        if( (fileUrlRef.startsWith( "http" )
        || fileUrlRef.indexOf(".jsp") > 0 ) && sessionId != null )
        {
            connection.setRequestProperty( "Cookie", sessionId );
            connection.setRequestProperty( "content-encoding", "UTF8" );
        }
        InputStream in = null;
        try
        {
            in = connection.getInputStream(); // this is hitting the HTTP server from the browser
        }
        catch (java.io.FileNotFoundException e)
        {
            return null;
        }
        catch (java.io.IOException e)
        {
            return null;
        }

        // The first http or .jsp response seen without a session stores its cookie for later
        // requests. If no cookie is found, sessionId stays null and the next such request tries
        // again.
        if( (fileUrlRef.startsWith( "http" )
        || fileUrlRef.indexOf(".jsp") > 0) && sessionId == null )
        {
            // cookie has just been set
            sessionId = findSessionCookie( connection );
        }

        // Read Unicode files
        InputStreamReader reader = null;
        // The pushback buffer must hold at least the three bytes detectCharset may read ahead.
        PushbackInputStream pb = new PushbackInputStream( in, 8 );
        String encoding = detectCharset( pb );
        if (encoding != null)
        {
            try {
              reader = new InputStreamReader( pb, encoding );
            } catch (java.io.UnsupportedEncodingException e){System.err.println(e);}
        }

        // Decoder order: the byte order mark's encoding, then charEncoding, then the platform
        // default.
        if (reader == null && charEncoding != null)
        {
            try {
              reader = new InputStreamReader( pb, charEncoding );
            } catch (java.io.UnsupportedEncodingException e){System.err.println(e);}
        }

        if (reader == null) reader = new InputStreamReader( pb );

        return new BufferedReader(reader);
    } // openBufferedReaderFromFile

    /** Used to get a BufferedReader to read from.  This function will look for
     * the file, inside the running package.
     * @param fileUrlRef The string reference of a file resource to unravel
     * @returns The file opened for reading.
     */
    public static BufferedReader openBufferedReaderFromPackage( String fileUrlRef )
    {
        ClassLoader loader = null;

        // Loader order: applet class, main class, then system loader. A null loader, as for
        // bootstrap classes, yields null. No byte order mark detection is done on this path.
        if( ownerApplet != null )
            loader = ownerApplet.getClass().getClassLoader();
        else if( mainClass != null)
            loader = mainClass.getClassLoader();
        else
            loader = ClassLoader.getSystemClassLoader();

        if( loader == null)
            return null;
        
        if( getJWSCodeBase() != null )
        {
        if (fileUrlRef.indexOf( " " ) > 0)
            fileUrlRef = fileUrlRef.replaceAll( " ", "%20" );
        }

        InputStream in = loader.getResourceAsStream( fileUrlRef );
        BufferedReader reader;
        if (in != null)
        {
            try { reader = new BufferedReader(
                    new InputStreamReader(in, charEncoding));
            } catch (java.io.UnsupportedEncodingException e){
                reader = new BufferedReader(new InputStreamReader(in));
            }
            return reader;
        }
        return null;
    } // openBufferedReaderFromPackage


    /** The session ID of the host access.
     * @return sessionId
     */
    public static String getSessionId()
    {
        return sessionId;
    } // getSessionId

    /** The session ID of the host access.
     * @param sessionIdArg sessionId
     */
    public static void setSessionId( String sessionIdArg )
    {
        sessionId = sessionIdArg;
    } // setSessionId

    private static String findSessionCookie( java.net.URLConnection connection )
    {
        String sessionFound = null;
        int header = 1;
        String name;
        // Header index 0 of an HTTP connection is the status line and has a null key, so the scan
        // starts at 1. A file connection returns a null key at once, which yields null.
        while( (name = connection.getHeaderFieldKey( header )) != null)
        {
            String value = connection.getHeaderField( header );
            if (name.toLowerCase().equals( "set-cookie" ))
            {
            // The prefix test is case-sensitive. Everything before the first ';' is kept:
            // "JSESSIONID=abc; Path=/" gives "JSESSIONID=abc", the form sent in the Cookie header.
            if( value.startsWith( "jwssessionid=" ) )
                    return value.indexOf(";") < 0 ? value : value.substring( 0, value.indexOf(";") );
                else if( value.startsWith( "JSESSIONID=" ) )
                    return value.indexOf(";") < 0 ? value : value.substring( 0, value.indexOf(";") );
            }
            header++;
        }

        return sessionFound;
    }

    /** Used to close the byte reader.
     * @param reader the byte input reader.
     */
    public static void closeBufferedReader( BufferedReader reader )
    {
        // Close failures are ignored.
        try { reader.close(); } catch (java.io.IOException e){}
    } // closeBufferedReader


    /** Look for byte order magic of "UTF8" or "Unicode" and adjust
     * the PushBackInputStream appropriately by unreading the bytes.
     * @param stream -- a PushbackInputStream that wraps the connection input stream
     * @returns null if no byte order magic is found.
     */
    private static String detectCharset(PushbackInputStream stream)
    {
        String encoding = null;

        try
        {
            // read the first three bytes
            int one = stream.read();
            int two = stream.read();
            int three = stream.read();

            // Eliminate all but Unicode-16 (any flavor) and UTF8
            boolean unread = true; // default
            // A UTF-16 byte order mark is pushed back, because the "Unicode" decoder reads the
            // mark itself to choose the byte order. A UTF-8 mark is left consumed, because the
            // UTF8 decoder does not skip it and would otherwise pass it on as a character.
            if ((one == 0xFF && two == 0xFE) || (one == 0xFE && two == 0xFF))
            {
                encoding = "Unicode";
                unread = true;
            }
            // UTF-8 3 bytes are EF BB BF
            else if (one == 0xEF && two == 0xBB  && three == 0xBF)
            {
                encoding = "UTF8";
                unread = false;
            }

            if (unread)
            {
                // Pushing back in reverse order restores the original byte order. Bytes at end of
                // stream (-1) are not pushed back. Three bytes fit in the 8-byte pushback buffer.
                if (three >= 0) stream.unread(three);
                if (two >= 0) stream.unread(two);
                if (one >= 0) stream.unread(one);
            }

        } catch (Exception e){}

        return encoding;
    } // detectCharset

    /** URL-encode the names and values of the query parameters.
     * @param urlString
     * @return urlString with its query parameters encoded.
     */
    public static String encodeUrlParams(String urlString )
    {
        int q = urlString.indexOf("?");
        if( q < 0 ) return urlString;
        String lhs = urlString.substring(0, q+1);
        String rhs = urlString.substring(q+1);

        // tokenize into parameter string.
        StringTokenizer st = new StringTokenizer(rhs, "&=", true);
        StringBuffer result = new StringBuffer();

        // Tracks whether the next token is a parameter name
        boolean isNameString = true;
        while( st.hasMoreTokens() )
        {
            String token = st.nextToken();
            // '=' and '&' are kept only in alternation: '=' after a name, '&' after a value. Any
            // other '=' or '&' is encoded. Example: "a=x=y&b=1" becomes "a=x%3Dy&b=1". Everything
            // up to and including '?' is left unchanged.
            if( token.equals("=") && isNameString)
            {
                result.append( token );
                isNameString = false;
            }
            else if( token.equals("&") && !isNameString)
            {
                result.append( token );
                isNameString = true;
            }
            else
                result.append( urlEncode( token ) );

        }

        String stringTemp = lhs + result.toString();

        return stringTemp;
    }


    /** This will tranform the URL string to URL encoded string.
     * @param urlString The url to encode
     * @return URLEncoder.encode( urlString, "UTF8" );
     */
    public static String urlEncode( String urlString )
    {
        if (!urlEncoderResolved)
        {
            // The flag is set before the lookup, so the lookup runs once even if it fails. The
            // one-argument fallback below uses the platform default encoding instead of UTF-8.
            urlEncoderResolved = true;
            try {
                urlEncoderMethod = URLEncoder.class.getMethod( "encode",
                        new Class []{ String.class, String.class }
                );
            } catch (Throwable ignore) {}
        }

        if (urlEncoderMethod != null)
        {
            try { return (String)
                urlEncoderMethod.invoke( null, new Object[]{ urlString, "UTF8" } );
            } catch (Exception e) {} // fallthru
        }

        return URLEncoder.encode(urlString);
    }

    /** Set a buffered writer from a file.  Standard quirks:
     * If an new (different) file is needed, be sure to close the old one first.
     * @param fileStr the String to initialize the output stream.
     * @return The PrintWriter itself.
     * @see java.io.OutputStreamWriter
     */
    public static PrintWriter openBufferedPrintFileWriter( String fileStr )
    {
        PrintWriter reader = null;
        BufferedWriter buff = null;
        try
        {
        // An existing file is truncated. On failure null is returned. The caller must close the
        // writer to flush the buffer.
        FileOutputStream stream = new java.io.FileOutputStream( fileStr );

        // Use the configured character encoding when available
        OutputStreamWriter out = null;
        if (charEncoding != null)
        {
            try { out = new java.io.OutputStreamWriter( stream, charEncoding ); }
            catch (UnsupportedEncodingException uee) {}
        }
        // A null or unsupported charEncoding falls back to the platform default.
        if (out == null) out = new java.io.OutputStreamWriter( stream );

        buff = new java.io.BufferedWriter( out );
        reader = new java.io.PrintWriter(buff);
        } catch (java.io.IOException e) {
            System.err.println( "FileWriter(filename);" + e );
        }
        return reader;
    } // openBufferedPrintFileWriter


    /** Create the GMS model object from a class located in the Java classpath
     * @param classPathArg Name of the class to dynamically unravel.
     * @return the GmsModelCode object found.
     * @throws ClassNotFoundException If specified class is not found.
     */
    public static GmsModelCode newModelByClassName( String classPathArg ) throws ClassNotFoundException
    {
        // A null result passes through the cast, and an instance of another type throws
        // ClassCastException.
        return (GmsModelCode)newObjectByClassName( classPathArg );
    }

    /** Create the GMS model object from a class located in the Java classpath
     * @param classPathArg Name of the class to dynamically unravel.
     * @return the GmsAppObject object found.
     * @throws ClassNotFoundException If specified class is not found.
     */
    public static GmsAppObject newAppObjectByClassName( String classPathArg ) throws ClassNotFoundException
    {
        return (GmsAppObject)newObjectByClassName( classPathArg );
    }

    /** Create the GMS model object from a class located in the Java classpath
     * @param classPathArg Name of the class to dynamically unravel.
     * @return the GmsDatDs object found.
     * @throws ClassNotFoundException If specified class is not found.
     */
    public static GmsDatDs newDatDsByClassName( String classPathArg ) throws ClassNotFoundException
    {
        return (GmsDatDs)newObjectByClassName( classPathArg );
    }

    /** Create an object from a class located in the Java classpath
     * @param classPathArg Name of the class to dynamically unravel.
     * @return the new instance, or null.
     * @throws ClassNotFoundException If specified class is not found.
     */
    public static Object newObjectByClassName( String classPathArg ) throws ClassNotFoundException
    {
    	if (classPathArg == null || classPathArg.equals( "" ) )
            return null;

    	Object object = null;
        try
        {
                // Class.newInstance needs an accessible no-argument constructor. Exceptions thrown
                // by the constructor reach the caller.
                object = Class.forName( classPathArg ).newInstance();
            }
            catch(ClassNotFoundException cnfe)
            {
                // In J# or applet mode the failure is rethrown. Otherwise a ClassNotFoundException
                // from the second attempt also propagates to the caller.
                if (isJSharp || isApplet() )
                throw cnfe;
                try {
                    // Fall back to loading the class from the current directory
                    object = Class.forName( classPathArg, true, new GmsClassLoader( "." ) ).newInstance();
                }
            catch(IllegalAccessException iae)
            {
                System.err.println( "GMS model class or initializer not accessible: " + classPathArg );
            }
            catch(InstantiationException iae)
            {
                System.err.println( "Unable to instantiate GMS model class: " + classPathArg );
            }
        }
        catch(IllegalAccessException iae)
        {
            System.err.println( "GMS model class or initializer not accessible: " + classPathArg );
        }
        catch(InstantiationException iae)
        {
            System.err.println( "Unable to instantiate GMS model class: " + classPathArg );
        }
        return object;
    }

    /** Set the font family and index for use in mapping -- pass through to GmsModel.setFontIndex().
     * @param index Zero-based index.
     * @param fontname Fontname to use.
     * @param style Plain, Bold, Itallic, etc.
     */
    public static void setFontIndex( int index, String fontname, int style )
    {
        GmsModel.setFontIndex( index, fontname, style );
    } // setFontIndex


    /** Invoke a static method by class and method name through the reflection API.
     * Any failure yields null.
     */
    public static Object doMethod( String className, String method, Class[] paramClass, Object[] paramObjs )
    {
        Class cls = null;
        Object result = null;
        Method m = null;

        try { cls = Class.forName(className);
              m = cls.getMethod(method, paramClass);
        }
        catch (Exception e) {}

        if( m != null)
        {
            // The receiver is ignored for a static method. Any failure, and any void method, both
            // return null and cannot be told apart.
            try { result = m.invoke(cls, paramObjs); }
            catch (Exception e) {}
        }

        return result;
    } // doMethod


    /** Invoke the named single-argument method on the consumer through reflection,
     * printing any failure to standard output.
     */
    public static void invokeMessage( Object consumer, String method, Object object )
    {
        // Use reflection to check if implemented
        Method m = null;

        Class[] paramTypes = new Class[1];
        try {
            paramTypes[0] = Class.forName( "java.lang.Object" );
        }
        catch (ClassNotFoundException e) {
            System.out.println( e );
            return;
        }

        try {
            // getMethod finds only public methods whose parameter type is exactly Object. A method
            // taking a narrower type is not found. A null consumer throws NullPointerException.
            m = consumer.getClass().getMethod( method, paramTypes );
        }
        catch (NoSuchMethodException nsme) {
            System.out.println( nsme );
            return;
        }

        Object[] params = new Object[1];
        params[0] = object;

        try {
            // Exceptions thrown by the target arrive wrapped in InvocationTargetException and are
            // printed, not rethrown.
            m.invoke( consumer, params );
        }
        catch (java.lang.reflect.InvocationTargetException ite){
            System.out.println( ite );
            return;
        }
        catch (IllegalAccessException iae) {
            System.out.println( iae );
            return;
        }
    } // invokeMessage


    public static void invokeMessage( Object consumer, String method, int prim )
    {
        // Use reflection to check if implemented
        Method m = null;

        Class[] paramTypes = new Class[1];
        // Only a primitive int parameter matches, not Integer.
        paramTypes[0] = int.class;

        try {
            m = consumer.getClass().getMethod( method, paramTypes );
        }
        catch (NoSuchMethodException nsme) {
            System.out.println( nsme );
            return;
        }

        Object[] params = new Object[1];
        params[0] = new Integer( prim );

        try {
            m.invoke( consumer, params );
        }
        catch (java.lang.reflect.InvocationTargetException ite){
            System.out.println( ite );
            return;
        }
        catch (IllegalAccessException iae) {
            System.out.println( iae );
            return;
        }
    } // invokeMessage


    public static void invokeMessage( Object consumer, String method, double prim )
    {
        // Use reflection to check if implemented
        Method m = null;

        Class[] paramTypes = new Class[1];
        // Only a primitive double parameter matches, not Double.
        paramTypes[0] = double.class;

        try {
            m = consumer.getClass().getMethod( method, paramTypes );
        }
        catch (NoSuchMethodException nsme) {
            System.out.println( nsme );
            return;
        }

        Object[] params = new Object[1];
        params[0] = new Double( prim );

        try {
            m.invoke( consumer, params );
        }
        catch (java.lang.reflect.InvocationTargetException ite){
            System.out.println( ite );
            return;
        }
        catch (IllegalAccessException iae) {
            System.out.println( iae );
            return;
        }
    } // invokeMessage


    public static void invokeMessage( Object consumer, String method, boolean prim )
    {
        // Use reflection to check if implemented
        Method m = null;

        Class[] paramTypes = new Class[1];
        // Only a primitive boolean parameter matches, not Boolean.
        paramTypes[0] = boolean.class;

        try {
            m = consumer.getClass().getMethod( method, paramTypes );
        }
        catch (NoSuchMethodException nsme) {
            System.out.println( nsme );
            return;
        }

        Object[] params = new Object[1];
        params[0] = new Boolean( prim );

        try {
            m.invoke( consumer, params );
        }
        catch (java.lang.reflect.InvocationTargetException ite){
            System.out.println( ite );
            return;
        }
        catch (IllegalAccessException iae) {
            System.out.println( iae );
            return;
        }
    } // invokeMessage


    /** Pass-through to GmsEventState.setMaxZoomScale().
    */
    public static void setMaxZoomScale( double newZoomScale )
    {
        GmsEventState.setMaxZoomScale( newZoomScale );
    }

    /** Pass-through to GmsEventState.setMinZoomScale().
    */
    public static void setMinZoomScale( double newZoomScale )
    {
        GmsEventState.setMinZoomScale( newZoomScale );
    }

} // GMS
