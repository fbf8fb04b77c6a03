/*
 * Feeds XML data from files, strings and standard input into parsers bound to one GmsRtViewXmlDs.
 * Each kind of source gets its own parser, created lazily on first use and then reused. File input
 * can pass through QuickReader, which loads the text into a reusable growing char buffer before
 * the parser reads it. Standard input is parsed on a daemon thread that starts a new parse each
 * time the previous one ends, until it is stopped.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

public class GmsRtViewXmlDsHandler {
    public GmsRtViewXmlDsHandler( GmsRtViewXmlDs gmsXmlDs) {
        this.xmlDs = gmsXmlDs;
    }

    /**
     * One parser per source kind. setDebugLevel reaches only parsers that already exist, and
     * parsers created later are not given the flag.
     */
    GmsRtViewXmlDsParser fileParser, stdinParser, stringParser;
    GmsRtViewXmlDs xmlDs;

    private int debugLevel = 0;

    // mem settings
    int startSize = 40;
    int maxSize   = 40;

    public void setDebugLevel(int level) {
        this.debugLevel = level;
        // Levels of 1 or less turn nothing on and also never turn an existing debug flag off.
        if (debugLevel <= 1) return;
        if (fileParser != null)   fileParser.setDebugFlag( true);
        if (stdinParser != null) stdinParser.setDebugFlag( true);
        if (stringParser != null) stringParser.setDebugFlag( true);
    }


    /**
     * Static, so the choice applies to every handler instance.
     */
    static boolean useQuickReader = true;
    private QuickReader quickReader;

    /**
     * Synchronized because fileParser and quickReader are shared across calls. It returns false
     * only when the file cannot be opened; the parse outcome is not reported.
     */
    synchronized boolean  parseXmlFile( String fullName, String key) {
        BufferedReader reader;
        reader = xmlDs.appMgr.openBufferedReader( fullName);
        if (reader == null) return false;

        if (fileParser == null) fileParser = new GmsRtViewXmlDsParser( xmlDs);

        if (useQuickReader) {
            if (quickReader == null) quickReader = new QuickReader();
            // Resetting the reader also clears the buffer position, so no text from the previous
            // file is served.
            quickReader.setReader( reader);
            fileParser.parse( quickReader, fullName, key);
        } else {
            fileParser.parse( reader, fullName, key);
        }
        GMS.closeBufferedReader( reader);
        reader = null;
        return true;
    }

    /**
     * A fresh StringReader wraps each string while the parser is reused.
     */
    void parseXmlString( String name, String key, String xmlString) {
        if (stringParser == null) stringParser = new GmsRtViewXmlDsParser( xmlDs);
        StringReader sreader = new StringReader( xmlString);
        stringParser.parse(  sreader, name, key);
    }

    public static boolean timeTraceFlag = false;
    /** this is a class to replace the buffered file reading: the whole
        input is read into a reused char[] that grows as needed, and
        reads are served from it.
    */
    class QuickReader extends Reader {
        /**
         * Starts at 32768 chars, doubles as needed up to 1048576 and is kept for later files.
         */
        char[] buffer = new char[32768];
        int readPos = 0;
        int available = 0;
        BufferedReader reader;

        QuickReader() {
        }

        public void setReader( BufferedReader reader) {
            this.reader = reader;
            readPos = 0;
            available = 0;
        }

        /**
         * Reads into the buffer from position 0 until end of input or the 1048576-char cap.
         * Example: a 50000-char file fills the first 32768 chars, the buffer grows to 65536, and
         * fill returns 50000 at end of input. Input longer than the cap is served in full-buffer
         * chunks, each later fill overwriting from position 0. Returns -1 when the reader is gone
         * or no chars were read.
         */
        private int fill() throws IOException
        {
            if (reader == null) return -1;
            long ts1 = System.currentTimeMillis();
            int start = 0;
            int left = buffer.length;
            int length = left;
            while( left > 0) {
                length =  reader.read( buffer, start, left);
                // A zero-length read just loops and reads again.
                if (length == 0) continue;  // nothing happened
                if (length < 0) { // eof
                    GMS.closeBufferedReader( reader);
                    if (timeTraceFlag) {
                        long ts2 = System.currentTimeMillis();
                        System.out.println("... ... XmlDs quickreader time: " + (ts2-ts1)/1000.0);
                    }
                    reader = null;
                    // At end of input the reader is dropped, so the next fill returns -1.
                    return (start == 0)? -1 : start;
                }
                start += length;
                left  -= length;
                if (left > 0) continue; // have space to read more
                if (buffer.length >= 1048576) break;   // buffer full at max size
                int newSize = Math.min(2 * buffer.length, 1048576);
                char[] newBuffer = new char[newSize];
                System.arraycopy( buffer, 0, newBuffer, 0, start);
                buffer = newBuffer;
                left = newSize - start;
            }
            if (timeTraceFlag) {
                long ts2 = System.currentTimeMillis();
                System.out.println("... ... XmlDs quickreader time 2: " + (ts2-ts1)/1000.0);
            }
            return( start);
        }

        @Override
        public int read(char[] data, int start, int length) throws IOException
        {
            // The buffer is refilled only once it has been fully consumed. Each call copies at
            // most the requested length and returns -1 after the last chunk.
            if (available  == 0) {
                readPos = 0;
                available = fill();
            }
            if (available <= 0) return( available);
            int len = Math.min( length, available);
            System.arraycopy( buffer, readPos, data, start, len);
            available -= len;
            readPos   += len;
            return (len);
        }

        /**
         * A no-op, so a parser closing this reader does not close the shared reader or the buffer.
         */
        @Override
        public void close()
        {
        }
    }

    private StdinThread stdinThread = null;
    private boolean stdinEofFlag = false;

    //  class to read the stdinput stream as a named pipe
    class StdinThread extends Thread {
        public StdinThread() {
            super("GmsRtViewStdinThread");
            setDaemon( true);
        }

        volatile boolean stopped;

        @Override
        public void run() {
            // stdinReader is static, so only one stdin reader can be open across all handlers, and
            // a second thread prints a message and exits.
            if (stdinReader != null) {
                System.err.println("stdin already opened");
                return;
            }
            try{ stdinReader = new StdinReader();
            } catch( Exception e) {
                System.err.println("can't open input pipe: " +e);
                return;
            }
            stdinParser = new GmsRtViewXmlDsParser( xmlDs);
            while (!stopped) {
                stdinParser.parse( stdinReader, "stdin", "stdin");
            }
            stdinReader = null;
            stdinParser = null;
        }

        public void stopThread() {
            stopped = true;
        }
    }

    /**
     * Set by the running stdin thread and cleared when that thread ends.
     */
    static StdinReader stdinReader;

    /**
     * When stdinEofFlag is set, the next read returns -1 once and clears the flag. This ends the
     * current parse without closing System.in, and close is a no-op for the same reason.
     */
    class StdinReader extends InputStreamReader
    {
        public StdinReader() throws UnsupportedEncodingException {
            super(System.in, "UTF-8");
        }

        @Override
        public int read() throws IOException
        {
            if (stdinEofFlag) {
                stdinEofFlag = false;  // eof flag read: reset, stop reading
                return -1;
            }
            return( super.read());
        }

        @Override
        public int read(char[] data, int start, int length) throws IOException
        {
            if (stdinEofFlag) {
                stdinEofFlag = false;  // eof flag read: reset, stop reading
                return -1;
            }
            return( super.read( data, start, length));
        }

        @Override
        public void close()
        {
        }
    }

    /**
     * Repeated calls while a thread exists are ignored.
     */
    void startStdinThread() {
        if (stdinThread != null) return;
        stdinThread = new StdinThread();
        stdinThread.start();
    }
 
    /**
     * Only asks the thread to stop and forgets it. If start is called again before the old thread
     * clears stdinReader, the new thread exits at once.
     */
    void stopStdinThread() {
        if (stdinThread != null) {
            stdinThread.stopThread();
            stdinThread = null;
        }
    }
}
