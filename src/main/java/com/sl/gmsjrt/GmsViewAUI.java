/*
 * Decides which option bits a view may use by matching key strings against identifiers for the
 * running machine or the serving host, and tears the view down when that check fails. getViewUI is
 * the entry point. refreshModelState records each build id once, then chooses one of three paths:
 * the applet path (setupApplet, loadKeysFromApplet), the Java Web Start path (getKeyViaJWS), or
 * the local path (collectPlatformKeys feeding getOptions). All three end in getOptions(long[],
 * Object[]), which accumulates optionBits and primaryBits for getViewUI to pack into a long. A
 * failure either sets initFailed or starts a worker thread whose run sets shutdn after a delay,
 * and paint acts on both flags at the next repaint. All callers share the single instance from
 * getInstance, and several fields are static, so state persists across views until a different
 * owner applet is seen.
 */
package com.sl.gmsjrt;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

/**
 * Checks the license keys for a GmsView and shuts the view down when
 * the check fails.
 */
public
class GmsViewAUI
    implements Runnable

    {
    /**
     * Constant false, so the message in getOptions(long[], String[]) for an empty KEYS file is
     * never printed.
     */
    private final boolean debugEnabled = false ;
    private final boolean verboseLogging = false ;
    private final boolean strictMode = false ;
    private final boolean trialMode = false ;
    private final boolean offlineMode = false ;
    private final boolean legacyMode = false ;

    /**
     * Encoded text; every use goes through decodeText before being printed, shown, compared or
     * used as a file or command name.
     */
    private final String encodedText7 = "1dc<5e.5" ;
    private final String encodedText8 = "Il`hkvb'buoro1" ;
    private final String encodedText9 = "B{mloha'il`hkvb1" ;
    private final String encodedText10 = "HHVV" ;
    private final String encodedText11 = ".541-1-1." ;
    private final String encodedText12 = "Qljhlxq1" ;
    private final String encodedText13 = "Qljh!ofpfw7'/3!pfq+" ;
    private final String encodedText14 = "Hhv'bqs'sdo'krq'crrqa" ;
    private final String encodedText15 = "KRQ'IL@HKVBG!" ;
    private final String encodedText16 = "KRQ'IL@HKVBG8'tlio!urq!zfwe'/3!pfqrwb'qljhlxq1!" ;
    private final String encodedText17 = "Clih!ubda'cdfobg7'" ;
    private final String encodedText18 = "!sor`hpv!ubwrukha'" ;
    private final String encodedText19 = "!i^liha'qr!huh`xqh7'" ;

    /**
     * Becomes true once the reflective native check in getOptions(long[], Object[]) answers true;
     * after that, keys whose first option value is 0 no longer trigger the reflective call.
     */
    private boolean nativeVerified;

    /**
     * Set by startWorker; while true, each paint call writes a status line to the applet.
     */
    private boolean threadStarted ;

    /**
     * Chooses encodedText9 over encodedText8 for the console message in reportAndStart and
     * startOrReport.
     */
    private boolean alternateMessage ;

    /**
     * Worker thread; startIfNeeded and startOrReport create one only while this is null, whereas
     * reportAndStart creates one every time it reaches startWorker.
     */
    private Thread t ;

    /**
     * Owner applet of the last call; getViewUI compares the current owner with it to detect a new
     * applet and reset the per-applet state.
     */
    private Applet applet = null ;

    /**
     * Used to indicate that the UI container to this GmsView should be removed.
     */
    private boolean shutdn = false ;

    /**
     * KEYS lines from the first successful read in getOptions(long[], String[]); once set, later
     * calls reuse them and no longer search directories or the package.
     */
    private Object[] cachedKeys;

    /**
     * Code base of the owner applet as read in setupApplet; a null value or a file URL skips the
     * key check.
     */
    private URL u ;

    /**
     * Status code for the applet path: 0 means keys were accepted, 3268 means loadKeysFromApplet
     * returned fewer than two values, and 2551 and 4233 select the special cases in checkStatus.
     */
    private int setuimsg ;

    /**
     * Build id from GMS.resolveBuild, refreshed on each refreshModelState call; it is the lookup
     * key in lastExpiration and is passed to GmsModelOptions.getOptions for every key.
     */
    private long currentId ;

    /**
     * Option bits read from the key file.
     */
    private int optionBits , primaryBits;
    /**
     * Set only when a key is accepted through checkStatus or by the native check; while false,
     * getOptions(long[], Object[]) returns { 5169 } even if negative option codes have already
     * added bits.
     */
    private boolean optionsFound = false;

    /**
     * A build id equal to magicNumber * 5, that is 34945, takes the 2551 branch in
     * refreshModelState and setupApplet.
     */
    private static int magicNumber = 6989 ;

    /**
     * Decoded once per instance; collectPlatformKeys returns it as the only key when the system is
     * unlisted, the environment cannot be read, or no identifier was collected.
     */
    private final String fallbackKey = decodeText( encodedText7 ) ;

    /**
     * Order matters: collectPlatformKeys finds GMS_HOME by matching the name here against the
     * value at the same index in envValues, and getOptions(long[], String[]) searches every value
     * as a directory for a KEYS file.
     */
    private String[] envVarNames = { "SL_LICENSE" , "RTV_HOME" , "GMS_HOME" } ;
    /**
     * Values for envVarNames, read once; null means they were never read or reading them threw
     * SecurityException.
     */
    private String[] envValues;

    /**
     * GMS_HOME value, looked up once; collectPlatformKeys runs the helper program found below it.
     */
    private String gmsHomeDir;

    /**
     * Set by collectPlatformKeys; iOS indexes the parallel lists below, with 2 or 9 standing in
     * for unlisted Windows or Mac systems.
     */
    private static String osName ;
    private static int iOS ;

    /**
     * Once true, paint draws the error text, removes the view and retitles the top frame.
     */
    private boolean initFailed = false ;

    /**
     * Count of used slots in lastExpiration; reset to 0 with a fresh array when getViewUI sees a
     * new owner applet.
     */
    private static int numEntries = 0 ;
    /**
     * Capacity of lastExpiration and also a switch: the 2551 and 4233 paths set it to 0, after
     * which refreshModelState treats every build id as already checked and no further checks run.
     */
    private static int defaultNumEntries = 40 ;
    /**
     * Build ids already checked for the current applet, so refreshModelState scans keys at most
     * once per id; once all slots are used, new ids are checked on every call.
     */
    private static long[] lastExpiration = new long [ defaultNumEntries ] ;


    /**
     * Created during class initialization; the constructor reads no static field, so the static
     * lists initialized after this line are in place before any method uses them.
     */
    private static GmsViewAUI singleton = new GmsViewAUI() ;

    /**
     * Shared divisor for run's delay; it is static and never reset, so the shrinking wait carries
     * across workers and applets.
     */
    private static int nextVerificationAtMinute = 1 ;

    /**
     * Lists indexed by iOS. osNameList has one more entry than the other three, and its final null
     * never equals osName, so an unmatched search ends with iOS equal to its length.
     */
    private static final String[] osNameList = { 

                "Tlkglzp'KW",       "Tlkglzp'/3-3",     "Tlkglzp'US",           "Tlkglzp'6;",
                "Tlkglzp'68",       "PxkRP",            "Pridolp",              "Ilkxu",
                "ES*XU",            "Jd`'LV",           ">LU",                  null
    
                        } ;
    
    /**
     * Helper program name run from GMS_HOME (bin first, then the directory itself) for each system
     * index.
     */
    private static final String[] execNameList = { 
        
                "dhqsfq+huh",       "dhqsfq+huh",       "dhqsfq+huh",           "dhqsfq+huh",
                "dhqsfq+huh",       "dppbdhqsfq",      "dppbdhqsfq",           "dppbdhqsfq",
                "dppbdhqsfq",       "dppbdhqsfq",      null
                } ;
    
    /**
     * Command whose output is scanned for hardware addresses; a null entry skips this step, and
     * index 8 uses parseHexDump instead of parseMacLines.
     */
    private static final String[] programNameListA = { 
        
                "`pa1b{b',d!2`'fs`rkifj,dio",       "`pa1b{b',d!2`'fs`rkifj,dio",       "`pa1b{b',d!2`'fs`rkifj,dio",
                "`rjp^qa1`rj',f!lmflqcld2^oi",      "`rjp^qa1`rj',f!lmflqcld2^oi",      null,
                null,                               ",v_lk2fi`rkifj!0^",                                 "idkv`dk",
                "fi`rkifj",                         null
                } ;

    /**
     * Command whose first hex line becomes a key; a null entry skips this step.
     */
    private static final String[] programNameListB = { 
        
                null,                           null,               null,           null,
                null,                           "erpwfg",   "erpwfg",           null,
                "erpwfg",                   null,               "erpwfg"
                } ;
    
    /**
     * Holds 15, the value Character.getNumericValue gives for 'f'.
     */
    private static final int numericCodeForLetterf = Character.getNumericValue( 'f' );


    /**
     * Anybody wanting access to GmsViewAUI needs to use GmsViewAUI.getInstance()
     */
    private
    GmsViewAUI()
        {
        super();


        } // GmsViewAUI()

    /**
     * Returns the instance made at class initialization; every caller and every worker thread
     * share its state.
     */
    public
    static
    GmsViewAUI
    getInstance()
        {
        return singleton ;
        } // getInstance
    
    /**
     * Decodes s and prints it on a line of standard output.
     */
    private void printLine( String s ) { System.out.println( decodeText( s ) ); }


    /**
     * Returns the option bits for obj, running the key check first when needed. The result holds
     * primaryBits shifted left 29, optionBits in the low bits, and bit 28 always set. For example,
     * primaryBits 2 and optionBits 4 give 0x40000000 | 0x10000000 | 4 = 0x50000004. Bits of
     * optionBits at 28 or above overlap these fields.
     */
    public
    final
    long
    getViewUI( Object obj )
        {

        // Owner applet fetched fresh on each call; comparing it with the stored one below detects
        // that the view now belongs to another applet.
        Applet newA = GMS.getOwnerApplet();
        GmsModel model = null ;

        //
        // Set value to force the license data to be read if this is obviously a new Applet.
        //
        if ( applet != newA )
            {
            lastExpiration = new long [ defaultNumEntries ] ;
            numEntries = 0 ;
            // Clears any shutdown flag set for the previous applet.
            shutdn = false ;
            }

        applet = newA ;

        // A GmsModel is checked and also kept for the size adjustment below; null only makes sure
        // a worker thread exists; any other object first has GMS initialized with its class.
        if ( obj instanceof GmsModel )
            {
            refreshModelState( obj ) ;
            model = (GmsModel)obj ;

            }
        else if ( obj == null )
            {
            startIfNeeded();
            }
        else
            {
            GMS.initialize( obj.getClass() , false );
            refreshModelState( obj ) ;
            }


        long toClient = 0 ;

        toClient |= ( (long) primaryBits ) << 29 ;
        toClient |= optionBits ;
        toClient |= 0x10000000L ;

            // When the model's yloc is negative, size and location trade places: width and height
            // become xloc and -yloc, and xloc and yloc become the old width and height. Example:
            // width 100, height 50, xloc 200, yloc -80 give width 200, height 80, xloc 100, yloc
            // 50. A yloc of 0 or above leaves the model unchanged.
            if ( model != null ){
                 int tmp = model.width, tmp2 = model.height ;
                 int tmp3 = model.xloc, tmp4 = -model.yloc ;
                 if ( tmp4 > 0 ) {
                     model.width = tmp3 ;
                     model.height = tmp4 ;
                     model.xloc = tmp  ;
                     model.yloc = tmp2  ;
                 }
            }
            
        return toClient ;
        } // getViewUI

    /**
     * Runs the checks again when the given id differs from the current build id.
     */

    public
    final
    void
    getViewUI( long viewId )
        {
        // A mismatch goes through the null branch of getViewUI(Object), which only starts a worker
        // thread when none exists, or blocks the caller when there is no applet.
        if ( viewId != GMS.resolveBuild() ) { getViewUI( null ); }

        }


    /**
     * Runs the key check once per build id. A new id is recorded in lastExpiration. If GMS is not
     * yet initialized, the Web Start or local path runs through getKeyViaWeb; otherwise the applet
     * path runs through setupApplet. A negative model area from GmsModelOptions marks failure in
     * either branch.
     */
    private final void
    refreshModelState( Object obj )
        {
        // Stays 0 for the first id after a reset, because the model area is read only when
        // numEntries is above 0.
        long utd = 0 ;
        // Never changed, so the failure message below ends with "0".
        int luminate = 0 ;


        currentId = GMS.resolveBuild() ;

        // With capacity 0, every id counts as found and the whole check is skipped.
        boolean found = defaultNumEntries == 0 ;

        for ( int k = 0 ; k < numEntries ; k++ )
            {
            if ( lastExpiration[ k ] == currentId )
                {
                found = true ;
                break ;
                }
            }

        if ( ! found ) // New entry.
            {
            if( numEntries > 0 ) { utd = GmsModelOptions.getModelArea(  currentId ) ; }

            //
            // Remember the current id so the key file is not scanned again for it.
            //
            if ( numEntries < defaultNumEntries ) { lastExpiration[ numEntries++ ] = currentId ; }

            if ( ! GMS.isInited() )
                {
                if ( utd < 0 ) { initFailed = true ; }
                else if ( currentId == magicNumber * 5 )
                    {
                    setuimsg = 2551 ;
                    checkStatus( setuimsg );
                    defaultNumEntries = 0 ;
                    }
                else
                    {
                    // The bits come back through optionBits and primaryBits; the return value only
                    // decides failure, which is any length other than two, so codes such as { 6428
                    // } or { 5169 } set initFailed.
                    int[] options = getKeyViaWeb() ;
                    if ( options == null || options.length != 2 )
                        {
                        System.out.println( decodeText( encodedText15 ) + luminate ) ;
                        initFailed = true ;
                        }
                    }
                }

            else if ( utd < 0 ) { reportAndStart(); }
            else { setupApplet(); }
            }
        } // refreshModelState()


    /**
     * Uses the Web Start code base when GMS reports one; otherwise gathers local machine
     * identifiers and searches the directories from the environment variables.
     */
    private
    int[]
    getKeyViaWeb()
        {

        int[] options2 ;
        if ( GMS.getJWSCodeBase() != null )
            {
            options2 = getKeyViaJWS() ;
            }
        else
            {
            String[]   myKeys64 = collectPlatformKeys() ;

                long buildKey[] = new long [ myKeys64.length ] ;

                // Each identifier is read as hex; one that does not parse becomes 0 rather than
                // being dropped, so the array keeps its length. Example: "00001a2b" gives 0x1a2b.
                for ( int k = 0 ; k < buildKey.length ; k++ )
                    {
                    try { buildKey[ k ] = Long.parseLong( myKeys64[ k ] , 16 ) ; }
                    catch ( NumberFormatException nfe ) { buildKey[ k ] = 0 ; }
                    }
                // Without environment values, getOptions(long[], String[]) returns { 6428 } unless
                // keys were cached earlier.
                if ( envValues == null ) {
                    System.out.println( decodeText( encodedText14 ) );
                }

                options2 = getOptions( buildKey , envValues );
            }

        return options2 ;

        } // getKeyViaWeb()


    /**
     * Retitles the top container with an encoded message when it is a Frame, then removes the
     * native peer of the view container.
     */
    private final void
    detachContainer( Container viewContainer , Container topContainer )
        {
        if ( topContainer instanceof Frame )
            {
            ( (Frame) topContainer ).setTitle( decodeText( encodedText15 ) ) ;
            }
        viewContainer.removeNotify() ;
        }



    /**
     * Applies the outcome of the checks at repaint time. A pending shutdown removes the view's
     * peer; a failed init draws a message twice, removes the peer and retitles the top frame. In
     * both cases the Graphics is disposed after use, and a null Graphics returns at once.
     */
    public void
    paint( Graphics g, final Container viewContainer )
        {

        Container viewContainerPlus = viewContainer ;

        if ( g == null ) return ;

        Container targetParent = viewContainer ;

        Font objectFont = new Font( "Dialog" , Font.BOLD , 18 ) ;

        g.setFont( objectFont );
        if ( shutdn )
            {
            viewContainer.removeNotify();
            g.dispose();
            }
        else if ( initFailed )
            {
            String titleError = decodeText( encodedText15 ) ;
            g.drawString( titleError , 50 , 50 );
            g.drawString( decodeText( encodedText15 ) , 50 , 200 );
            viewContainer.removeNotify();
            g.dispose();

            // Find the top-level container.
            do { targetParent = viewContainerPlus ; viewContainerPlus = viewContainerPlus.getParent() ; }
            while ( viewContainerPlus != null ) ;

            detachContainer( viewContainer, targetParent );
            }

        // Refreshed before use because the owner applet may have changed since the last getViewUI
        // call.
        applet = GMS.getOwnerApplet() ;

        if ( threadStarted )
            applet.showStatus( decodeText( encodedText13 ) + " (" + decodeText( encodedText15 ) + ")" );

        } // paint()


    /**
     * Applet path of the check, run when GMS is already initialized. The special build id, and
     * code bases that are missing or use the file protocol, set capacity to 0, which turns later
     * checks off. Otherwise the KEYS file is loaded relative to the code base and matched against
     * a checksum of the host.
     */
    private
    void
    setupApplet()
        {
        applet = GMS.getOwnerApplet();

        setuimsg = 0 ;


        u = applet.getCodeBase() ;

        if ( currentId == magicNumber * 5 )
            {
            setuimsg = 2551 ;
            checkStatus( setuimsg );
            defaultNumEntries = 0 ;
            }
        else if ( u == null || u.getProtocol().equalsIgnoreCase( "file" ))
            {
            setuimsg = 4233 ;

            checkStatus( setuimsg );
            defaultNumEntries = 0 ;
            }
        else
            {

            String keyLocation = applet.getParameter( "KeyLocation" );

            String keyResource = ( keyLocation == null || keyLocation.length() == 0 )
                                            ? "" : keyLocation ;


            // The decoded file name is tried at each directory level above the code base, then the
            // packaged KEYS resource is used.
            int[] options = loadKeysFromApplet( applet, decodeText( encodedText10 ) ) ;

            // Two values means accepted bits; fewer means the code 6428 or 5169, which sets 3268
            // and starts the worker that later shuts the view down.
            if ( options.length < 2 ) setuimsg = 3268 ;
            if ( setuimsg != 0 ) reportAndStart();

            }
        }


    /**
     * Does nothing when a worker exists; without an applet it blocks the calling thread in
     * sleepForever instead of starting one.
     */
    private
    final
    void
    startIfNeeded()
        {
        if ( t == null )
            {
            if ( applet != null )
                {
                startWorker() ;
                }

            else
                {
                 sleepForever() ;
                }
            }
        } // startIfNeeded()

    private void printMessage( final String msgCode ) { System.out.println( decodeText( msgCode ) ) ; }

    /**
     * Judges a status code. For 2551 it returns true but starts the worker unless
     * GmsModel.modelCount equals currentId shifted right by 2, or 645. 4233 returns true. Any
     * other code is treated as three times a day value and is accepted when that value lies within
     * 3 of the distance between GMS.dayStamp and 2619.
     */
    private
    boolean
    checkStatus( int msgId )
        {
        boolean strangeness = true ;
        if ( msgId == 2551 )
            {
            if ( GmsModel.modelCount == ( currentId >> 2 ) ) { ; }
            else if ( GmsModel.modelCount == 645 ) { ; }
            else
                {
                startOrReport() ;
                }
            }
        else if ( msgId == 4233 )
            {
            ; // Leave it as true.
            }
        else
            {
            // Example: dayStamp 2700 gives a distance of 81; a code of 249 gives 249 / 3 = 83, a
            // difference of 2, so true; a code of 270 gives 90, a difference of 9, so false.
            int calcDiff = GMS.dayStamp - 2619 ;

            if ( calcDiff < 0 ) calcDiff = -calcDiff ;

            calcDiff = ( msgId / 3 ) - calcDiff ;

            if ( calcDiff < 0 ) calcDiff = -calcDiff ;

            if ( calcDiff > 3 ) strangeness = false ;
            }

        return strangeness ;
        }


    /**
     * With an applet it starts a fresh worker thread even if one is running; without one it prints
     * a message and blocks the calling thread.
     */
    private final void
    reportAndStart()
        {
        String reportMsg = alternateMessage ? encodedText9 : encodedText8 ;
        if ( applet != null )
            {
            startWorker() ;
            }

        else
            {
            System.out.println( decodeText( reportMsg ) ) ;
            sleepForever();
            }
        }


    /**
     * Blocks the calling thread indefinitely.
     */
    private final void
    sleepForever()
        {
        long ms = 11429 ;
        String pakName =    encodedText11
                                    + ( 3 + ms * 2 )
                                    + encodedText8 ;

        // The loop ends only when sleep throws, for example on interrupt; the exception is dropped
        // and the method returns.
        try { while ( true ) { Thread.sleep( ms ) ; } }
        catch ( Exception e ) { }

        }

    /**
     * Prints a message, runs the singleton's run on a new thread, and marks threadStarted so paint
     * shows the status line.
     */
    private final void
    startWorker()
        {
        t = null ;

        printLine( encodedText13 );
        t = new Thread( getInstance() ) ;

        t.start() ;
        threadStarted = true ;
        }

    /**
     * @return <code>utd</code> if id is 0. Otherwise, return 0.
     */

    static
    long
    selectZeroOrValue( int id , long utd )
        {
        long value = 0 ;
        if ( id == 0 ) value = utd ;
        return value ;
        } // selectZeroOrValue

    /**
     * Prints an encoded message and sets the flag that makes the next paint remove the view.
     */
    private final void
    markShutdown()
        {
        printMessage( "Qljhlxq1" );
        shutdn = true ;
        }

    /**
     * Worker body: waits a number of minutes that shrinks with each worker started, then requests
     * shutdown, which takes effect at the next paint.
     */
    public
    void
    run()
        {
        try
            {
            // Integer division gives 20/1 = 20, 20/2 = 10, 20/4 = 5, 20/8 = 2, 20/16 = 1 and 20/32
            // = 0 minutes for successive workers.
            int minutes = 20 / nextVerificationAtMinute ;

            nextVerificationAtMinute *= 2 ;

            Thread.sleep( 60000 * minutes ) ;

            markShutdown();

            }
        catch ( InterruptedException e ) { throw sneakyThrow( e ); }

        } // run()



    /**
     * Copies the characters one at a time into a new array, which decodeText then modifies in
     * place.
     */
    private
    char[]
    toCharArray( String encoded )
        {
        int numChars = encoded.length();
        char[] returnValue = new char[ numChars ] ;

        for ( int k = 0; k < numChars; k++ )
            {
            returnValue[ k ] = encoded.charAt( k ) ;
            }

        return returnValue ;

        } // toCharArray()

    /**
     * Same as reportAndStart, except nothing happens while a worker thread already exists.
     */
    private final void
    startOrReport()
        {
        String reportMsg = alternateMessage ? encodedText9 : encodedText8 ;
        if ( t == null )
            {
            if ( applet != null ) startWorker() ;
            else
                {
                System.out.println( decodeText( reportMsg ) ) ;
                sleepForever();
                }
            }
        }

    /**
     * Decodes an encoded string: even positions +3, odd positions -3, '$' becomes a space.
     */
    private
    String
    decodeText( String encoded )
        {
        // Null passes through, which lets the null entries of the system lists mean that a step is
        // skipped.
        if ( encoded == null ) return null ;
        char c[] = toCharArray( encoded ) ;

        // Compound assignment on char wraps within 16 bits, so no cast is needed.
        for ( int k = 0 ; k < c.length ; k += 2 ) c[ k ] += 3 ;
        for ( int k = 1 ; k < c.length ; k += 2 ) c[ k ] -= 3 ;
        // The space substitution runs after both shifts, so it applies to characters that become
        // '$' after shifting, not to '$' in the input.
        for ( int k = 0 ; k < c.length ; k++ )
            if ( c[ k ] == 36 ) c[ k ] = ' ' ;

        String result = new String( c ) ;

        return result ;

        } // decodeText()


    /**
     * Reads keys from the named file near the applet's code base, or from the packaged KEYS
     * resource when that fails, and matches them against a checksum of the code base host. Returns
     * { 6428 } when no key line was found.
     */
    private
    int[]
    loadKeysFromApplet( Applet app , String fileName )
        {
        BufferedReader keyIn = openKeyReader( app, fileName );

        if ( keyIn == null )
            {
            keyIn = GMS.openBufferedReaderFromPackage( "KEYS" ) ;
            }

        Object[] keyList2 = null ;
        Vector v = readKeyLines( null, keyIn ) ;

        if ( v != null && v.size() != 0 )
            {
            keyList2 = new Object[ v.size() ] ;
            v.copyInto( keyList2 );
            }

        if ( keyList2 != null && keyList2.length != 0 )
            {
            // A single build key, the Adler-32 value of the host name, so keys on this path are
            // tied to the serving host rather than the client machine.
            long[] buildKeys2 = { hashAppletHost( app ) } ;
            return getOptions( buildKeys2 , keyList2 );
            }

        return new int[] { 6428 } ;

        } // loadKeysFromApplet()

    private
    long
    hashAppletHost( Applet app )
        {
        // A null applet yields 0.
        if ( app == null ) return 0 ;
        long k = hashHost( app.getCodeBase().getHost() ) ;
        return k ;
        } // hashAppletHost()

    /** Calculate a checksum code for the host name. */
    private
    long
    hashHost( String hostIn )
        {
        if ( hostIn == null )
            {
            return 0 ;
            }

        long buildKey2 = 0 ;
        byte objKey[] = null ;
        Adler32 cksum = null ;
        try
            {
            objKey = hostIn.getBytes();

            byte fromStream[] = new byte[ objKey.length * 2 ] ;

            // Each byte is followed by its nibble-swapped copy. For 'A' (0x41) the shifted value
            // 0x414 is cut to the byte 0x14, so "A" is hashed as 0x41, 0x14. The bytes come from
            // the platform default charset.
            for ( int k = 0 ; k < fromStream.length ; k += 2 )
                {
                byte b = objKey[ k / 2 ] ;
                fromStream[ k ] = b ;
                fromStream[ k + 1 ] = (byte)( ( b >>> 4 ) | ( (int)b << 4 ) ) ;
                }

            objKey = fromStream ;

            cksum = new Adler32() ;


            cksum.update( objKey ) ;

            buildKey2 = cksum.getValue() ;

            }
        catch ( Exception ex )
            {
            // Any failure prints the exception and returns 0.
            System.out.println( ex.toString() );
            }

        return buildKey2 ;
        } // hashHost()


    /**
     * Opens the key file below the code base, trying each parent directory in turn.
     */
    private
    BufferedReader
    openKeyReader( Applet app , String fileName )
        {

        if ( app == null ) { return null ; }

        String codeBase = app.getCodeBase().toString() ;

        if ( codeBase == null ) { return null ; }

        BufferedReader keyIn = null ;

        // The key location parameter is read from the stored applet, while the code base comes
        // from app; a non-empty value gets a trailing slash so it joins the file name as a
        // directory.
        String keyLocation = this.applet.getParameter( "KeyLocation" );

        keyLocation = ( keyLocation == null || keyLocation.length() == 0 )
                                    ? "" : keyLocation ;

        if ( keyLocation.length() != 0 && !keyLocation.endsWith( "/" ) ) { keyLocation += "/" ; }

        String base = codeBase ;

        if ( base.endsWith( "/" ) )
            {
            base = base.substring( 0 , base.length() - 1 ) ;
            }
        // A code base that names a page drops its last path segment.
        if ( base.endsWith( ".html" ) )
            {
            base = base.substring( 0 , base.lastIndexOf( '/' ) ) ;
            }

        URL u = null ;

        while ( u == null )
                {
                try
                    {
                    u = new URL( base + "/" + keyLocation + fileName ) ;

                    InputStream in = u.openConnection().getInputStream() ;

                    InputStreamReader r = new InputStreamReader( in ) ;

                    keyIn = new BufferedReader( r ) ;
                    }
                catch ( Exception ex )
                    {
                    u = null ;
                    int lastSep = base.lastIndexOf( '/' ) ;
                    if ( lastSep == -1 )
                        {
                        break ;
                        } // if

                    base = base.substring( 0 , lastSep ) ;
                    if ( base.endsWith( ":/" ) )
                        {
                        break ;
                        }
                    }
                } // while

        return keyIn ;

        } // openKeyReader()

    /**
     * Web Start counterpart of loadKeysFromApplet: reads KEYS relative to the Web Start code base
     * and checks them against a checksum of its host. An exception while reading, or no key lines,
     * gives { 6428 }.
     */
    private
    int[]
    getKeyViaJWS()
        {
        //
        // Get the key file from the server
        //
        Object[] keyList = null  ;

        long hostKey = hashHost( GMS.getJWSCodeBase().getHost() );


        try
            {
            BufferedReader keyIn = openJwsKeyReader();

            Vector v = readKeyLines( null, keyIn ) ;
            if ( v != null && v.size() != 0 )
                {
                keyList = new Object[ v.size() ] ;
                v.copyInto( keyList ) ;
                }
            }
        catch ( Exception ex )
            {
            return new int[] { 6428 } ;
            }

        if ( keyList != null && keyList.length != 0 )
            {
            return getOptions( new long[] { hostKey } , keyList );
            }

        return new int[] { 6428 } ;
        } // getKeyViaJWS()

    /**
     * Resolves the decoded file name against the code base; when opening fails it falls back to
     * the packaged KEYS resource, and reports only if that is missing too.
     */
    private
    BufferedReader
    openJwsKeyReader()
        {
        BufferedReader key = null ;

        URL codeBase = GMS.getJWSCodeBase();

        String fileLoc = decodeText( encodedText10 ) ;

        URL keyFileLoc = null ;

        InputStream in ;
        InputStreamReader r ;

        try
            {
            keyFileLoc = new URL( codeBase , fileLoc );
            in = keyFileLoc.openConnection().getInputStream();
            r = new InputStreamReader( in );
            key = new BufferedReader( r );
            }
        catch ( Exception ex )
            {
            key = GMS.openBufferedReaderFromPackage( "KEYS" ) ;
            if ( key == null )
                {
                System.out.println( "ERROR failed to find KEYS file." );
                System.out.println( ex );
                }
            }

        return key ;
        } // openJwsKeyReader()

    /**
     * Accepts six two-digit hex groups joined by ':' or '-'; each separator is matched on its own,
     * so mixed separators such as 00-1A:2b-3c:4D:5e also pass.
     */
    private
    boolean
    isMacAddress( String macAddress2 )
        {
        Pattern p = Pattern.compile( "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$" ) ;
        Matcher m = p.matcher( macAddress2 ) ;
        return m.matches() ;
        } // isMacAddress()

    /**
     * Returns the first space-separated word that is a hardware address, or an empty string; runs
     * of spaces produce empty words, which are skipped.
     */
    private
    String
    findMacToken( String inputString )
        {
        String nicInfo = "";
        String parts[] = inputString.split(" ");
        for ( int i = 0; i < parts.length; i++ )
            {
            if ( parts[ i ] != null && parts[ i ].length() > 0 && isMacAddress( parts[i] ))
                {
                nicInfo = parts[ i ] ;
                break ;
                }
            } // for

        return nicInfo ;
        } // findMacToken()

    /**
     * Reads the KEYS file from the given directories (or from the package)
     * and checks its keys.
     */

    private
    int[]
    getOptions( long[] buildKeys , String[] macAddresses )
        {

        if ( cachedKeys != null )
            {
            return getOptions( buildKeys , cachedKeys ) ;
            }

        if ( macAddresses == null ) { return new int[] { 6428 } ; }

        // Later duplicates are set to null in the caller's array, which here is the envValues
        // field, so the change persists.
        for ( int k = 0 ; k < macAddresses.length ; k++ )
            {
            String tmp = macAddresses[ k ] ;
            if ( tmp == null ) continue ;
            for ( int k2 = k + 1 ; k2 < macAddresses.length ; k2++ )
                {
                if ( macAddresses[ k ].equals( macAddresses[ k2 ] ) )
                    {
                    macAddresses[ k2 ] = null ;
                    }
                }
            }

        final String fileRes = "KEYS" ;
        final String sep = File.separator ;
        File objLoc = null ;
        Vector v2 = null ;

        for ( int k = 0 ; k < macAddresses.length ; k++ )
            {
            String objEntry = macAddresses[ k ] ;
            if ( objEntry == null ) continue ;

            if ( ! objEntry.endsWith( sep ) ) objEntry += sep ;

            objLoc = new File( objEntry , fileRes ) ;

            if ( ! objLoc.exists() )
                {
                objLoc = new File( objEntry , "lib" + sep + fileRes ) ;
                } // if

            // Lines accumulate in v2 across directories; readKeysFile returns null when a file
            // cannot be opened.
            if ( objLoc.exists() )
                {
                v2 = readKeysFile( v2, objLoc.getPath() );
                if ( v2 != null && v2.size() == 0 )
                    {
                    if ( debugEnabled )
                        System.out.println(
                            decodeText( encodedText17 ) + objLoc ) ;
                    } // if
                } // if
            } // for k

        if ( v2 == null || v2.size() == 0 )
            {
            BufferedReader jaraccess = GMS.openBufferedReaderFromPackage( "KEYS" ) ;


            if ( jaraccess != null ) { v2 = readKeyLines ( v2, jaraccess ) ; }

            } // if null

        // Nothing is cached on this path, so the next call searches again.
        if ( v2 == null || v2.size() == 0 )
            {
            return new int[] { 6428 } ;
            } // v.size() == 0

        cachedKeys = new Object[ v2.size() ] ;

        v2.copyInto( cachedKeys );


        return getOptions( buildKeys , cachedKeys ) ;

        } // getOptions()

    /**
     * Tries every key string, lower-cased, with every build key through
     * GmsModelOptions.getOptions, and merges the results into optionBits and primaryBits, which
     * persist across calls. Returns those two values when at least one key was accepted, otherwise
     * { 5169 }.
     */
    private
    int[]
    getOptions( long[] buildKeys , Object[] keyList )
        {
        for ( int k = 0 ; k < keyList.length ; k++ )
            {
            if ( keyList[ k ] instanceof String )
                {
                String targetObjId = ((String)keyList[ k ]).toLowerCase() ;

                    for ( int k2 = 0 ; k2 < buildKeys.length ; k2++ )

                        {
                        int[] options ;

                        options = GmsModelOptions.getOptions( buildKeys[ k2 ] , currentId , targetObjId );


                        // Result shapes: exactly two values with a negative first value give bits
                        // directly. Otherwise two or more values carry a day code in the first
                        // value and bits in the second, accepted only when checkStatus approves
                        // the code times 3.
                        if ( options != null && options.length >= 2 )
                            {
                            if ( options.length == 2 && options[ 0 ] < 0 )
                                {
                                int bits = -options[ 0 ] ;
                                optionBits |= bits ;
                                // Bit 0 marks bits that also belong to primaryBits and is itself
                                // kept out of both fields. Example: bits 5, with both fields at 0,
                                // leave optionBits 4 and primaryBits 4.
                                if ( ( bits & 1 ) != 0 ) { primaryBits |= bits ; primaryBits &= ~1 ; optionBits &= ~1 ; }
                                }
                            else
                                {
                                int bits = options[ 1 ];
                                if ( checkStatus( options[ 0 ] * 3 ) )
                                    {
                                    optionBits |= bits ;
                                    if ( ( bits & 1 ) != 0 )
                                        {
                                        primaryBits |= bits ;
                                        primaryBits &= ~1 ;
                                        optionBits &= ~1 ;
                                        }
                                    optionsFound = true ;
                                    }
                                }
                            }

                        else if ( options[ 0 ] < 0 )
                            {
                            int bits = -options[ 0 ] ;
                            optionBits |= bits ;
                            if ( ( bits & 1 ) != 0 ) { primaryBits |= bits ; primaryBits &= ~1 ; optionBits &= ~1 ; }
                            }

                        else if ( options[ 0 ] == 0 && ! nativeVerified )
                            {
                            // Ask the native side through reflection whether the key is valid.
                            Object obj = GMS.doMethod( decodeText( "`rj1po+jjvguqyfht1DppUqYfhtDRL" ), decodeText( "fvSlbzFqfwbg" ), new Class[] { targetObjId.getClass() }, new Object[] { targetObjId });
                            if ( obj != null ) { nativeVerified = ( ( Boolean ) obj ).booleanValue() ; }
                            if ( nativeVerified )
                                {
                                optionBits |= 0x1f846 ;
                                primaryBits |= 0x1f846 ;
                                optionsFound = true ;
                                }
                            }
                        } // for k2
                } // if
            } // for k

        if ( ! optionsFound ) {
            return new int[] { 5169 } ;
        }

        return new int[] { optionBits , primaryBits } ;
        } // getOptions()



    /**
     * Reads Model keys from a KEYS file.
     */

    private
    Vector
    readKeysFile( Vector v , String keysFileName )
        {
        BufferedReader fileReader ;
        try { fileReader = new BufferedReader( new FileReader( keysFileName ) ) ; }
        catch ( IOException ex )
           {
            System.out.println( decodeText( encodedText17 ) + keysFileName );
            return null ;
            }

        return readKeyLines( v, fileReader ) ;

        } // readKeysFile()

    private
    Vector
    readKeyLines( Vector v , BufferedReader fileReader )
        {
        if ( fileReader == null ) { return null ; }


        String line = null ;

        if ( v == null )
            {
            v = new Vector() ;
            }



        try
            {
            while ( ( line = fileReader.readLine() ) != null )
                {
                if ( line.length() == 0 )  break ;

                // 9999 serves as "not found" for both searches. The line is cut at the earlier of
                // the first space or '#', so a line starting with either becomes empty and is
                // skipped.
                int lastDigitToUse = 9999, lastDigitEtc = 9999 ;

                int space = line.indexOf( ' ' );


                if ( space == -1 ) space = lastDigitToUse ;


                int pound = line.indexOf( '#' );
                if ( pound == -1 ) pound = lastDigitEtc ;


                int cutoff = pound < space ? pound : space ;


                if ( cutoff != lastDigitToUse ) line = line.substring( 0 , cutoff );


                // Keys are cut to 32, 20, 16 or 8 characters: over 32 becomes 32, 21 to 31 becomes
                // 20, 17 to 19 becomes 16, and 9 to 15 becomes 8; lengths of exactly 32, 20 or 16,
                // or up to 8, stay. Example: "0123456789abcdef01 # note" is cut to 18 characters
                // at the space, then to 16.
                if ( line.length() > 32 ) { line = line.substring(0, 32); }
                else if ( line.length() > 20 && line.length() < 32 ) line = line.substring( 0, 20 );
                else if ( line.length() > 16 && line.length() < 20 ) line = line.substring( 0, 16 );
                else if ( line.length() > 8 && line.length() < 16 ) line = line.substring( 0, 8 );

                if ( line.length() > 0 ) { v.addElement( line ) ; }

                } // while

            fileReader.close() ;

            return v ;

            }
        catch ( IOException ex )
            {
            System.out.println( decodeText( encodedText17 ) );
            // A failed close is rethrown unchecked.
            try { fileReader.close(); } catch ( IOException ex2 ) { throw sneakyThrow( ex2 ); }
            return null ;
            }

        } // readKeyLines()


    /**
     * Collects 8-digit hex ID codes from the programs listed for this operating system.
     */

    private
    String[]
    collectPlatformKeys()
        {
        // Identifiers come from up to three sources: the helper program under GMS_HOME (run plain
        // and with the argument nic), the address-listing command, and the second command. Each
        // source is optional, and a failure to run one is printed and skipped.
        Vector v = new Vector() ;

        Runtime runtime = Runtime.getRuntime() ;

        osName = System.getProperties().getProperty( "os.name" ) ;


        osName = osName.trim() ;

        // Linear search by decoded name; decodeText(null) gives null, which matches no name.
        for ( iOS = 0 ;
              iOS < osNameList.length && ! osName.equals( decodeText( osNameList[ iOS ] ) ) ;
              iOS++ ) ;


        // Unlisted system: use a known Windows or Mac entry, otherwise give up.
        if ( iOS == osNameList.length )
            {

            if ( osName.startsWith( "Windows" ) ) { iOS = 2 ; }
            else if ( osName.startsWith( "Mac" ) ) { iOS = 9 ; }
            else { return new String[] { fallbackKey } ; }
            }


        final String[] vars = envVarNames;

        if ( envValues == null )
            {
            try
                {
                envValues = GMS.getEnvironmentVariables( vars );
                }
            catch ( SecurityException e )
                {
                // The fallback is returned while envValues stays null, so getKeyViaWeb then prints
                // its message.
                return new String[] { fallbackKey } ;
                }
            }

        String infoToPipe;
        File command;
        command=null;

        String search = File.separator ;


        if ( gmsHomeDir == null )
            {
            for ( int k = 0 ; k < envValues.length ; k++ )
                {
                if ( "GMS_HOME".equals( vars[ k ] ) )
                    {
                    gmsHomeDir = envValues[ k ] ;
                    break ;
                    }
                }
            }

        if ( gmsHomeDir != null )
            {

            String executableName = decodeText( execNameList[ iOS ] );

            command = new File( gmsHomeDir , "bin" + search + executableName ) ;

            if ( ! command.exists() )
                {
                command = new File( gmsHomeDir, executableName );
                }

            // A missing program leaves command null and skips this source.
            if ( ! command.exists() ) command = null ;
            }

        String commandStr = null ;
        if ( command != null )
            {
            commandStr = command.toString();
            // The program runs only if checkBinaryFile finds its marker and returns 0; unreadable
            // files (-1) and files without the marker (1) are skipped.
            if ( checkBinaryFile( commandStr ) != 0 ) commandStr = null ;
            }

        if ( commandStr != null )
            {
            try
                {
                Process p = runtime.exec( commandStr ) ;

                InputStream stdin = p.getInputStream() ;
                infoToPipe = readFirstHex ( stdin ) ;
                // Interruption while waiting is ignored; the value already read is kept.
                try { p.waitFor(); } catch ( InterruptedException ex ) { }
                if ( infoToPipe != null && ! v.contains( infoToPipe ) ) { v.addElement( infoToPipe ) ; }

                // Runtime.exec(String) splits on whitespace, so " nic" becomes a separate
                // argument.
                p = Runtime.getRuntime().exec( commandStr + " nic" ) ;
                infoToPipe = readFirstHex(p.getInputStream());

                try { p.waitFor(); } catch (InterruptedException ex ) { }
                if ( infoToPipe != null && ! v.contains( infoToPipe ) ) { v.addElement( infoToPipe ) ; }


                }
            catch ( IOException ex )
                {
                System.out.println( osName + decodeText( encodedText19 ) + command ) ;
                }
            }

        // Null when the list entry is null, which skips this step.
        String cmd = decodeText( programNameListA[ iOS ] ) ;

        if ( cmd != null )
            {
            try
                {

                Process p = runtime.exec( cmd ) ;

                InputStream stdin = p.getInputStream() ;
                // Index 8 gets the hex dump parser; every other system uses the line-by-line
                // address search.
                if ( iOS == 8 ) parseHexDump( v, stdin );
                else parseMacLines( v, stdin );
                try { p.waitFor(); }
                catch ( InterruptedException ex ) { }

                }
            catch ( IOException ex )
                {
                System.out.println( osName + decodeText( encodedText19 ) + cmd ) ;
                }
            }


        String progResourceName = programNameListB[iOS] ;

        if ( progResourceName != null )
            {
            progResourceName = decodeText( progResourceName );
            try
                {
                Process p = runtime.exec( progResourceName ) ;

                InputStream stdin = p.getInputStream() ;
                infoToPipe = readFirstHex ( stdin ) ;
                try { p.waitFor() ; } catch ( InterruptedException e ) { }
                if ( infoToPipe != null && ! v.contains( infoToPipe ) ) { v.addElement( infoToPipe ) ; }
                }
            catch ( IOException ex )
                {
                System.out.println( osName + decodeText( encodedText19 ) + progResourceName ) ;
                }
            }


        int len = v.size();

        if ( len == 0 )
            {
            return new String[] { fallbackKey } ;
            }

        String[] returnValue = new String[ len ] ;

        v.copyInto( returnValue );

        // Sorting puts equal identifiers next to each other so one pass can null out duplicates.
        // Example: { "b2", "a1", "a1" } sorts to { "a1", "a1", "b2" } and compacts to { "a1", "b2"
        // }.
        Arrays.sort( returnValue );

        for ( int k = 0 ; k < returnValue.length - 1 ; k++ )
            {
            if ( returnValue[ k ].equals( returnValue[ k + 1 ] ) )
                {
                returnValue[ k ] = null ;
                len-- ;
                }
            } // for check for duplicate keys in the key array.


        // Remove all the nulls just created.
        if ( len < returnValue.length )
            {
            String[] array2 = new String[ len ] ;
            int index = 0 ;
            for ( int k = 0 ; k < returnValue.length ; k++ )
                {
                if ( returnValue[ k ] != null ) array2[ index++ ] = returnValue[ k ] ;
                }
            returnValue = array2 ;
            }

        return returnValue ;

        } // collectPlatformKeys()

    /**
     * Returns the first 8 hex characters of the first usable line of the
     * program's output, left-padded with zeros.
     */

    private
    String
    readFirstHex( InputStream stdin )
        {
        String nonNullLine = null ;

        BufferedReader stdinReader = new BufferedReader( new InputStreamReader( stdin ) ) ;
        String line = null ;

        try
            {
            // Stops after the first accepted line without reading the rest of the output.
            while ( ( line = stdinReader.readLine() ) != null && nonNullLine == null )
                {
                if ( line.length() == 0 ) continue ;

                // Example: "0x1a2b" becomes "1a2b" and then "00001a2b". A line shorter than 8
                // always passes the hex test because padding puts '0' first; a longer line passes
                // if its first character is a hex digit.
                int startAt = line.startsWith( "0x" ) ? 2 : 0 ;

                String temp = line.substring( startAt ) ;

                while ( temp.length() < 8 )
                    {
                    temp = "0" + temp ;
                    }


                if ( temp.length() >= 8 && Character.digit( temp.charAt( 0 ), 16 ) >= 0 )
                    {
                    nonNullLine = temp.substring( 0 , 8 ) ;
                    }

                } // while
            } // try
        catch ( IOException ex )
            {
            System.out.println( ex.toString() );
            }

        return nonNullLine ;
        } // readFirstHex()

    /**
     * Parse the MAC addresses in the program's output and add each key to "v" if it is unique.
     */

    private
    void
    parseMacLines( Vector v , InputStream stdin )
        {
        String line = null ;
        int[] macBytes = new int[ 6 ] ;
        BufferedReader stdinReader = new BufferedReader( new InputStreamReader( stdin ) ) ;
        try
            {
            while ( ( line = stdinReader.readLine() ) != null )
                {
                String macAddress ;

                // Linux (by exact name) and Windows read every line, Mac stops after the first
                // line, and other systems add nothing. An address that fails to parse skips the
                // line; otherwise the current macBytes are formatted. macBytes is reused across
                // lines.
                if ( osName.equals( "Linux" ) )
                    {
                    macAddress = findMacToken( line );
                    if ( macAddress.length() > 0 && splitMacBytes( macAddress , macBytes , "-:" ) ) continue ;
                    String value = formatKeyId( macBytes );
                    if ( value != null && ! v.contains( value ) ) { v.addElement( value ) ; }
                    continue ;
                    } // isLinux

                if ( osName.startsWith( "Windows" ) )
                    {
                    macAddress = findMacToken( line );
                    if ( macAddress.length() > 0 && splitMacBytes( macAddress , macBytes , "-:" ) ) continue ;
                    String value = formatKeyId( macBytes );
                    if ( value != null && ! v.contains( value ) ) { v.addElement( value ) ; }
                    continue ;
                    }

                if ( osName.startsWith( "Mac" ) )
                    {
                    macAddress = findMacToken( line );
                    if ( macAddress.length() > 0 && splitMacBytes( macAddress , macBytes , ":" ) ) continue ;
                    String value = formatKeyId( macBytes );
                    if ( value != null && ! v.contains( value ) ) { v.addElement( value ) ; }
                    break ;
                    }
                } // while
            } // try
        catch ( IOException ex )
            {
            System.out.println( ex.toString() );
            }

        } // parseMacLines()

    /**
       Extract the 6 MAC address bytes from the text.
       Returns true if a byte could not be parsed.
     */

    private
    boolean
    splitMacBytes( String macAddress , int[] macBytes , final String separator )
        {
        boolean returnValue = false ;
        try
            {
            StringTokenizer st = new StringTokenizer( macAddress , separator );

            // Fewer than six tokens leave the remaining slots with their earlier values, and each
            // token is masked to one byte. Example: "0A:1B:2C:3D:4E:5F" with ":" gives 0x0A
            // through 0x5F.
            for ( int index = 0 ; index < 6 ; index++ )
                {
                if ( st.hasMoreTokens() )
                    {
                    macBytes[ index ] =
                        Integer.parseInt( st.nextToken() , 16 )
                            & 0xff ;
                    } // if
                } // for index
            } // try
        catch ( NumberFormatException ex )
            {
            System.out.println( ex.toString() );
            returnValue = true ;
            } // catch NumberFormatEx

        return returnValue ;
        } // splitMacBytes()


    private
    void
    parseHexDump( Vector v , InputStream stdin )
        {
        String line = null ;
        int[] macBytes = new int[ 6 ] ;
        BufferedReader stdinReader = new BufferedReader( new InputStreamReader( stdin ) ) ;
        try
            {
            while ( ( line = stdinReader.readLine() ) != null )
                {

                int macPtr = line.indexOf( "0x" ) ;
                if ( macPtr == -1 ) macPtr = line.indexOf( "0X" ) ;

                if ( macPtr == -1 ) continue ;

                int byteCount = 0 ;

                // The pointer first steps over the two prefix characters, then over each pair; k
                // runs from 2 to 12, giving six passes.
                for ( int k = 2 ; k < 14 ; k += 2 )
                    {
                    macPtr += 2 ;
                    String fid = line.substring( macPtr , macPtr + 2 ) ;
                    try { macBytes[ byteCount++ ] = Integer.parseInt( fid , 16 )
                            & 0xff ; }
                    catch ( NumberFormatException ex ) { System.out.println( ex.toString() ); break ; }
                    }

                if ( byteCount < 6 ) continue ;

                String value = formatKeyId( macBytes );
                if ( value != null && ! v.contains( value ) ) { v.addElement( value ) ; }

                } // while
            } // try
        catch ( IOException ex )
            {
            System.out.println( ex.toString() );
            }

        } // parseHexDump()

    /**
     * Looks in the file for a 'G' followed by seven capital letters or underscores
     * whose byte values add up to the expected sum.
     *
     * @return 0 if found, 1 if not found, -1 if the file cannot be read.
     */

    private
    int
    checkBinaryFile( String cmdStr )
        {
        int returnValue = 1 ;
        File file = new File( cmdStr ) ;
        long numBytesSearched = 0 ;
        BufferedInputStream in = null ;
        int state = 0 ;
        int byteCode = 0 ;
        int byteCount = 0 ;

        try
            {
            in = new BufferedInputStream( new FileInputStream( file ) );
            byte[] buffer = new byte[ 1024 ];
            int read ;
            while ( ( read = in.read( buffer , 0 , buffer.length ) ) >= 0 )
                {
                // After success, later buffers are still read but no longer scanned.
                if ( returnValue != 0 )
                    {
                    for ( int k = 0 ; k < read ; k++ )
                        {
                        int state0 = 0 ;
                        int state1 = 1 ;
                        int state2 = 2 ;
                        // State 0 waits for 'G' and sets the target sum 623 - 71 = 552 for the
                        // next seven bytes. State 1 accepts only 'A' to 'Z' or '_' and subtracts
                        // each one, returning to state 0 on any other byte, an eighth letter, or a
                        // negative remainder. State 2 is reached when seven bytes meet the sum
                        // exactly.
                        if ( state == state0 )
                            {
                            if ( buffer[ k ] == 'G' )
                                {
                                state = state1 ;
                                byteCount = 7 ;
                                byteCode = ( 623 - buffer[ k ] ) ;
                                } // if
                            }
                        else if ( state == state1 )
                            {
                            int ALessZ = 65, Za = 90 ;
                            if ( ( ( buffer[ k ] >= ALessZ && buffer[ k ] <= Za )
                                    || buffer[ k ] == 0x5f ) && --byteCount >= 0 )
                                {
                                byteCode -= buffer[ k ] ;
                                } // if

                            else { byteCount = -1 ; } // Fail,

                            if ( byteCount < 0 || byteCode < 0 ) { state = state0 ; }
                            else if ( byteCount == 0 && byteCode == 0 ) { state = state2 ; }
                            }
                        else if ( state == state2 ) { returnValue = 0 ; break ; }
                        } // for
                    } // if
                numBytesSearched += read ;
                } // while
            } // try
        catch ( IOException ex ) { return -1 ; }

        try { in.close() ; } catch ( IOException ex ) { throw sneakyThrow( ex ) ; }


        return returnValue ;
        } // checkBinaryFile()

    /**
     * Packs six address bytes into 32 bits, from high to low: byte 5, byte 4 OR byte 0, byte 3 AND
     * byte 1, and byte 2 XOR byte 5. Each part fits its own byte, so the sum never carries.
     * Example: 00:11:22:33:44:55 gives 0x55, 0x44, 0x11, 0x77, that is "55441177". The hex has no
     * leading zeros, unlike readFirstHex's eight digits.
     */
    private String formatKeyId( int[] macBytes )
        {
        String digestKey = null ;

        if ( macBytes != null && macBytes.length >= 6 )
            {
            long temp = ( ( (long)macBytes[ 5 ] << 24 ) & 0xffffffffL )
                        + ( ( (long)( macBytes[ 4 ] | macBytes[ 0 ] ) << 16 ) & 0xffffffffL )
                                + ( ( (long)( macBytes[ 3 ] & macBytes[ 1 ] ) << 8 ) & 0xffffffffL )
                                    + ( ( (long)( macBytes[ 2 ] ^ macBytes[ 5 ] ) ) & 0xffffffffL ) ;

            temp &= 0xffffffffL ;

            digestKey = Long.toHexString( temp ) ;
            }

        return digestKey ;
        } // formatKeyId()

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
        {
        // Erasure makes the cast to T unchecked, so a checked exception leaves without being
        // declared; the declared return type lets callers write throw sneakyThrow(e) to satisfy
        // flow analysis.
        throw (T) thrown ;
        }

    } // class GmsViewAUI
