/*
 * Reads XML-like text from a named file, an InputStream or a Reader and reports what it finds to a
 * SAX DocumentHandler through startDocument, startElement, endElement, characters,
 * processingInstruction and endDocument calls. parseCharacters splits the input into one-character
 * delimiter tokens and runs of text, tags each with a numeric token type, and passes them one at a
 * time to handleToken. handleToken first uses subState to fold quoted runs into a single text
 * token. It then drives the state machine held in state, whose transitions fire the handler calls,
 * while appendToBuffer gathers element content and decodeEntities turns character references into
 * text. Lines that begin with # are skipped, and syntax problems are printed with the current line
 * number but never end the parse. The parse methods reset the state machine fields at the start,
 * and all of that state lives in the instance, so one parser handles one input at a time.
 */
package com.sl.gmsjxml;

import com.sl.gmsjrt.GMS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.StringTokenizer;

import org.xml.sax.DocumentHandler;

public class GmsXMLParser
{
// variables ----------------------------------------------------------------

private String fileName;
/**
 * Every parse method calls startDocument inside a try block, so with no handler set the resulting
 * exception is caught and the method returns before reading any input.
 */
private DocumentHandler documentHandler = null;

/**
 * Used only by the line scanner that runs when newParseFlag is false; a new tokenizer is built for
 * each line.
 */
private StringTokenizer tokenizer = null;
/**
 * Holds the name from the latest start or end tag. endElement receives the name read from the
 * closing tag, and nothing here tracks which elements are open.
 */
private String elementName = null;

/**
 * One list is reused for every element: it is filled while the start tag is read, passed to
 * startElement, and has clear() called on it right after, so a handler should copy what it needs
 * during the call.
 */
private AttributeListImpl attributes;
/**
 * Holds the latest attribute name until a value or the tag's closing '>' pairs it with a value.
 */
private String attributeName;
private String attributeValue;
/**
 * Set by '/' inside a start tag so that state 31 also sends endElement.
 */
private boolean emptyElement = false;

/**
 * Target and data of the current <? ... ?> instruction; state 21 grows piData one token at a time.
 */
private String piTarget;
private String piData;

/**
 * Used only in error messages. The character scanner starts at 1 and adds one for each '\n'; the
 * line scanner adds one for each line read.
 */
private int lineNumber = 0;
    
/**
 * Content text gathered in state 11 and handed to characters() when the next '<' arrives;
 * appendToBuffer swaps in a larger array when it is full.
 */
private char charBuffer [] = new char[4096];
/**
 * Number of valid characters at the front of charBuffer.
 */
private int charBufferLength = 0;

/**
 * When true, handleToken prints each state and token to standard output.
 */
private boolean debugFlag = false;
/**
 * Checked before each block read, before each character, and before each line in the line scanner.
 * No parse method clears it, so once set it stays set until it is assigned false again. Setting
 * it, for example from a handler callback, ends the read at the next check.
 */
public boolean stopParsing = false;

/**
 * Markup state used by handleToken: 1 before markup, 2 after '<', 3 inside a start tag, 4 and 5
 * inside an end tag, 7 after an attribute name, 9 and 10 inside '<!', 11 in element content, 20 to
 * 22 inside '<?', and 31 after '/' in a start tag.
 */
private int state = 1;
/**
 * Quote-collection mode, checked before state: 0 in markup, 1 in content, 2 and 3 inside a
 * double-quoted run opened from 0 or from 1, and 4 inside an apostrophe-quoted run.
 */
private int subState = 0;

/**
 * Holds the quoted run being collected, including its opening and closing quote characters.
 */
private StringBuilder valueBuffer = new StringBuilder();
/**
 * Set by a backslash inside a quoted run so that the next token is taken literally.
 */
private boolean escapePending = false;

/**
 * When true, a backslash is its own token type 11 and escapes the next token inside quotes. When
 * false, a backslash is ordinary text and quotes cannot be escaped.
 */
private boolean backslashQuoteFlag = true;

//space

private String spaceString = " ";
/**
 * Each delimiter is kept twice: as a one-character String, which is handed to handleToken as the
 * token text, and as a char, which the character scanner compares with the input.
 */
private char spaceChar = spaceString.charAt(0);

//less than

private String ltString = "<";
private char ltChar = ltString.charAt(0);

//greater than

private String gtString = ">";
private char gtChar = gtString.charAt(0);

//slash

private String slashString = "/";
private char slashChar = slashString.charAt(0);

//equals

private String equalsString = "=";
private char equalsChar = equalsString.charAt(0);

//quote

private String quoteString = "\"";
private char quoteChar = quoteString.charAt(0);

//newline

private String newlineString = "\n";
private char newlineChar = newlineString.charAt(0);

//return

private String returnString = "\r";
private char returnChar = returnString.charAt(0);

//tab

private String tabString = "\t";
private char tabChar = tabString.charAt(0);

//form feed

private String formfeedString = "\f";
private char formfeedChar = formfeedString.charAt(0);

//question mark

private String questionString = "?";
private char questionChar = questionString.charAt(0);

//bang

private String bangString = "!";
private char bangChar = bangString.charAt(0);

//apostrophe

private String apostropheString = "'";
private char apostropheChar = apostropheString.charAt(0);

//backslash

private String backslashString = "\\";
private char backslashChar = backslashString.charAt(0);

/**
 * Text characters gathered between delimiters by the character scanner and sent as one type-10
 * token when a delimiter or line end arrives.
 */
private StringBuilder textBuffer = new StringBuilder(256);

//------------------------------------------------------------------------

protected static boolean newParseFlag = true;

//------------------------------------------------------------------------
// GmsXMLParser()
//------------------------------------------------------------------------

public GmsXMLParser ()
   {
   // The attribute list is created once and reused for every element of every parse.
   attributes = new AttributeListImpl ();
   }

//------------------------------------------------------------------------
// setFilename()
//------------------------------------------------------------------------

public void setFilename (String name)
   {
   // Used to open the input in parse() and as the prefix of error messages.
   fileName = name;
   }

//------------------------------------------------------------------------
// setDocumentHandler()
//------------------------------------------------------------------------

public void setDocumentHandler (DocumentHandler handler)
   {
   documentHandler = handler;
   }

//------------------------------------------------------------------------
// setDebugFlag()
//------------------------------------------------------------------------

public void setDebugFlag (boolean flag)
   {
   debugFlag = flag;
   }

//------------------------------------------------------------------------
// setBackslashQuoteFlag()
//------------------------------------------------------------------------

public void setBackslashQuoteFlag (boolean flag)
   {
   backslashQuoteFlag = flag;
   }

//------------------------------------------------------------------------
// getLineNumber()
//------------------------------------------------------------------------

public int getLineNumber ()
   {
   return (lineNumber);
   }
    
//------------------------------------------------------------------------
// parse() - from a file
//------------------------------------------------------------------------

public void parse ()
   {
   // Opens fileName through GMS. If that returns null, no handler method is called at all.
   BufferedReader r;

   //open the file

   r = GMS.openBufferedReader (fileName);

   //initialize state machine

   state = 1;
   // Resets the state machine so the same parser can read another input. Attributes, element names
   // and instruction fields keep their old values until they are overwritten.
   subState = 0;
   escapePending = false;

   charBufferLength = 0;

   lineNumber = 0;

   //parse the file

   if (r != null)
      {
      try
         {
         // If startDocument throws, the method returns before reading anything.
         documentHandler.startDocument ();
         }
      catch (Exception e)
         {
         return;
         }

      parseCharacters (r);

      //close the file

      GMS.closeBufferedReader (r);

      // endDocument runs after the reader is closed, and also when stopParsing cut the read short.
      try
         {
         documentHandler.endDocument ();
         }
      catch (Exception e)
         {
         return;
         }
      }

   }

//------------------------------------------------------------------------
// parse() - from an InputStream
//------------------------------------------------------------------------

public void parse (InputStream is)
   {
   if (is != null)
      {
      // InputStreamReader decodes the stream with the platform default charset; the Reader
      // overload does the rest, including the document start and end calls.
      parse (new InputStreamReader (is));
      }

   }

//------------------------------------------------------------------------
// parse() - from a Reader
//------------------------------------------------------------------------

public void parse (Reader reader)
   {
   BufferedReader r;

   //initialize state machine

   state = 1;
   subState = 0;
   escapePending = false;

   charBufferLength = 0;

   lineNumber = 0;

   //parse the file

   if (reader == null)
      {
      // A null reader returns before startDocument, so the handler receives no calls.
      return;
      }

   r = new BufferedReader (reader);

   try
      {
      // If this throws, including when no handler has been set, nothing is read and endDocument is
      // not called.
      documentHandler.startDocument ();
      }
   catch (Exception e)
      {
      return;
      }

   parseCharacters (r);

   //close the file

   GMS.closeBufferedReader (r);

   try
      {
      documentHandler.endDocument ();
      }
   catch (Exception e)
      {
      return;
      }

   }

//------------------------------------------------------------------------
// parseCharacters()
//------------------------------------------------------------------------
//token types: 0 illegal, 1 "<", 2 ">", 3 "?", 4 tab, 5 space, 6 "/",
//7 "=", 8 quote, 9 "!", 10 text, 11 backslash, 12 apostrophe

private void parseCharacters (BufferedReader reader)
   {
   // Turns input characters into tokens for handleToken, using one of two scanners chosen by the
   // static newParseFlag. The character scanner uses type 0 for a line end or a form feed; it only
   // ends a text run and is never passed on.
   int k;
   char c;
   String line;
   int tokenType;
   String token;
   // True at the start of the input and after each '\n' or '\r', until a character that is not
   // part of a comment appears. A '#' seen while it is true starts a comment.
   boolean skipLine;

   // The character scanner reads 1000-character blocks and classifies one character at a time, so
   // text runs and comments can span a block boundary.
   if (newParseFlag)
      {
      final int MAX_BUFFER_SIZE = 1000;

      int bufferLength;
      int textCount;
      char buffer [] = new char [MAX_BUFFER_SIZE];
      boolean tokenFlag;
      // Kept across blocks so that a comment cut off by a block boundary is still skipped up to
      // its newline.
      boolean commentFlag = false;

      // tokenType also remembers what came last: 10 while text is pending, 0 after a delimiter has
      // been flushed.
      tokenType = 0;
      token = null;

      textBuffer.setLength (0);
      textCount = 0;
      tokenFlag = false;

      lineNumber = 1;
      skipLine = true;

      while (!stopParsing)
         {
         try
            {
            bufferLength = reader.read (buffer, 0, MAX_BUFFER_SIZE);
            }
         catch (IOException e)
            {
            return;
            }

         // A zero-length read carries no data, so the loop reads again.
         if (bufferLength == 0)
            {
            continue;
            }

         // A negative count means the end of the stream.
         if (bufferLength < 0)
            {
            break;
            }

         for (k = 0; k < bufferLength; k++)
            {
            if (stopParsing)
               {
               break;
               }

            c = buffer[k];

            // Skips from the '#' up to and including the newline. The inner loop stops with k on
            // the newline, and the outer loop's increment steps past it. If the block ends first,
            // commentFlag stays true and skipping resumes in the next block. skipLine is left
            // true, so a following '#' line is skipped as well.
            if (commentFlag || (skipLine && (c == '#')))
               {
               for (commentFlag = true; k < bufferLength; k++)
                  {
                  if (buffer[k] == newlineChar)
                     {
                     lineNumber = lineNumber + 1;
                     commentFlag = false;
                     break;
                     }

                  }

               continue;
               }

            // Any other character, including a space, ends the chance of a comment on this line,
            // so "  #x" is parsed as markup or text.
            skipLine = false;

            if (c == spaceChar)
               {
               tokenType = 5;
               token = spaceString;
               tokenFlag = true;
               }
            else if (c == ltChar)
               {
               tokenType = 1;
               token = ltString;
               tokenFlag = true;
               }
            else if (c == gtChar)
               {
               tokenType = 2;
               token = gtString;
               tokenFlag = true;
               }
            else if (c == slashChar)
               {
               tokenType = 6;
               token = slashString;
               tokenFlag = true;
               }
            else if (c == equalsChar)
               {
               tokenType = 7;
               token = equalsString;
               tokenFlag = true;
               }
            else if (c == quoteChar)
               {
               tokenType = 8;
               token = quoteString;
               tokenFlag = true;
               }
            else if (c == newlineChar)
               {
               // A newline is not a token. It only ends a pending text run and is otherwise
               // dropped, so it never reaches element content.
               lineNumber = lineNumber + 1;
               skipLine = true;

               // tokenType 0 means nothing has been pending since the last flush, so there is
               // nothing to send.
               if (tokenType == 0)
                  {
                  continue;
                  }

               tokenType = 0;
               tokenFlag = true;
               }
            else if (c == returnChar)
               {
               // A carriage return is dropped without ending the current text run: ab\rcd gives
               // the single text token abcd.
               skipLine = true;
               continue;
               }
            else if (c == tabChar)
               {
               tokenType = 4;
               token = tabString;
               tokenFlag = true;
               }
            else if (c == formfeedChar)
               {
               // A form feed sends any pending text, but because its type is 0 it is not passed on
               // itself.
               tokenType = 0;
               token = formfeedString;
               tokenFlag = true;
               }
            else if (c == questionChar)
               {
               tokenType = 3;
               token = questionString;
               tokenFlag = true;
               }
            else if (c == bangChar)
               {
               tokenType = 9;
               token = bangString;
               tokenFlag = true;
               }
            else if (c == apostropheChar)
               {
               tokenType = 12;
               token = apostropheString;
               tokenFlag = true;
               }
            else if (!backslashQuoteFlag || (c != backslashChar))
               {
               // Text characters pile up without a handleToken call until a delimiter arrives.
               // '&', ';' and a '#' that is not at the start of a line are text, so a reference
               // such as &amp; reaches decodeEntities inside one token.
               tokenType = 10;

               textBuffer.append (c);
               textCount++;

               continue;
               }
            else
               {
               tokenType = 11;
               token = backslashString;
               tokenFlag = true;
               }

            // Pending text is sent before the delimiter that ended it, so the order is kept: ab<
            // gives the text token ab and then '<'.
            if (tokenFlag)
               {
               if (textCount > 0)
                  {
                  handleToken (10, textBuffer.toString());
                  textCount = 0;
                  textBuffer.setLength (0);
                  }
               
               tokenFlag = false;

               // Skips the type-0 markers produced by a newline or a form feed.
               if (tokenType > 0)
                  {
                  handleToken (tokenType, token);
                  }

               tokenType = 0;
               }

            }
         }

      return;
      }

   //read the lines

   while (!stopParsing)
      {
      // The line scanner, used when newParseFlag is false, reads whole lines and splits them with
      // StringTokenizer, which returns each delimiter as a token of its own.
      try
         {
         line = reader.readLine ();
         }
      catch (IOException e)
         {
         // A read error is treated like the end of input.
         line = null;
         }

      if (line == null)
         {
         break;
         }

      lineNumber++;

      //ignore comments

      if (line.startsWith ("#"))
         {
         // Only lines whose first character is '#' are skipped. readLine has already removed the
         // line terminator, so this scanner produces no newline tokens.
         continue;
         }

      //tokenize

      if (backslashQuoteFlag)
         {
         // '\f' is a delimiter here but matches none of the checks below, so it becomes a
         // one-character type-10 token instead of being dropped as in the character scanner.
         tokenizer = new StringTokenizer (line, "\n\r\t\f<>/=?!'\" " + backslashString, true);
         }
      else
         {
         tokenizer = new StringTokenizer (line, "\n\r\t\f<>/=?!'\" ", true);
         }

      while (tokenizer.hasMoreTokens())
         {
         token = tokenizer.nextToken();

         //char -- translate "token" to "tokenType"

         if (token.equals(ltString)) tokenType = 1;
         else if (token.equals(gtString)) tokenType = 2;
         else if (token.equals(equalsString)) tokenType = 7;
         else if (token.equals(slashString)) tokenType = 6;
         else if (token.equals(quoteString)) tokenType = 8;
         else if (token.equals(apostropheString)) tokenType = 12;
         else if (token.equals(spaceString)) tokenType = 5;
         else if (token.equals(tabString)) tokenType = 4;
         else if (token.equals(questionString)) tokenType = 3;
         else if (token.equals(bangString)) tokenType = 9;
         else if (!backslashQuoteFlag || !token.equals(backslashString)) tokenType = 10;
         else tokenType = 11;

         //deal with the char

         handleToken (tokenType, token);
         }

      }

   }

//------------------------------------------------------------------------
// handleToken()
//------------------------------------------------------------------------

private void handleToken (int tokenType, String token)
   {
   // Handles one token in two steps. The subState switch either gathers the token into a quoted
   // run, in which case it is swallowed, or lets it through; only tokens that get through reach
   // the state switch.
   if (tokenType == 0)
      {
      reportError ("invalid token [" + token + "]");
      return;
      }

   if (debugFlag)
      {
      System.out.println ("=== state = " + state + " " + subState);
      System.out.println ("--- token <" + tokenType + "> = [" + token + "]");
      }

   //collect quoted values into a single text token

   switch (subState)
      {
      // In markup, either quote character opens a run, and the opening quote is kept in
      // valueBuffer.
      case 0:
         if (tokenType == 8)
            {
            valueBuffer.setLength(0);
            valueBuffer.append("\"");

            subState = 2;

            return;
            }
         else if (tokenType == 12)
            {
            valueBuffer.setLength(0);
            valueBuffer.append("'");

            subState = 4;

            return;
            }

            break;

      // In element content only a double quote opens a run, so apostrophes in text stay ordinary
      // characters.
      case 1:
         if (tokenType == 8)
            {
            valueBuffer.setLength(0);
            valueBuffer.append("\"");

            subState = 3;

            return;
            }

            break;

      // Inside a double-quoted run opened from markup, every token except the closing quote is
      // appended and swallowed, so '<', '>', '/' and spaces inside quotes lose their markup
      // meaning.
      case 2:
         // Handles the token after a backslash. An escaped quote adds a plain quote; any other
         // token keeps its backslash. So "a\"b" builds the run "a"b", which yields the value a"b
         // once its outer quotes are stripped, while \n stays as a backslash followed by n.
         if (escapePending)
            {
            if (tokenType == 8)
               {
               valueBuffer.append("\"");
               }
            else
               {
               valueBuffer.append(backslashString);
               valueBuffer.append(token);
               }

            escapePending = false;

            return;
            }
         else if (tokenType == 11)
            {
            // The backslash itself is not stored; the check below returns because escapePending is
            // now set.
            escapePending = true;
            }
         else if (tokenType == 8)
            {
            // The closing quote turns the whole run, quotes included, into one text token. The
            // tokens quote, a, space, b, quote become the text "a b", which falls through to the
            // state switch.
            valueBuffer.append("\"");

            tokenType = 10;
            token = valueBuffer.toString();

            subState = 0;
            }
         else
            {
            valueBuffer.append(token);

            return;
            }

         // Only a closed run, now type 10, goes on to the state machine; a token that just set
         // escapePending stops here.
         if (escapePending || (tokenType != 10))
            {
            return;
            }

         break;

      // Works like case 2 for a run opened in content. Closing it returns to subState 1, and the
      // quoted text, quotes included, becomes content.
      case 3:
         if (escapePending)
            {
            if (tokenType == 8)
               {
               valueBuffer.append("\"");
               }
            else
               {
               valueBuffer.append(backslashString);
               valueBuffer.append(token);
               }

            escapePending = false;

            return;
            }
         else if (tokenType == 11)
            {
            escapePending = true;
            }
         else if (tokenType == 8)
            {
            valueBuffer.append("\"");

            tokenType = 10;
            token = valueBuffer.toString();

            subState = 1;
            }
         else
            {
            valueBuffer.append(token);

            return;
            }

         if (escapePending || (tokenType != 10))
            {
            return;
            }

         break;

      // Apostrophe-quoted run from markup: a backslash escapes an apostrophe, and a double quote
      // inside the run is plain text.
      case 4:
         if (escapePending)
            {
            if (tokenType == 12)
               {
               valueBuffer.append("'");
               }
            else
               {
               valueBuffer.append(backslashString);
               valueBuffer.append(token);
               }

            escapePending = false;

            return;
            }
         else if (tokenType == 11)
            {
            escapePending = true;
            }
         else if (tokenType == 12)
            {
            valueBuffer.append("'");

            tokenType = 10;
            token = valueBuffer.toString();

            subState = 0;
            }
         else
            {
            valueBuffer.append(token);

            return;
            }

         if (escapePending || (tokenType != 10))
            {
            return;
            }

         break;

      }

   // Each state decides what the token means at this position. Tokens that cannot appear are
   // reported, others are ignored, and a report never changes the state.
   switch (state)
      {
      //outside an element

      case 1:
         // <         ".<" (any)
         // >         ".>" (error)
         // ?         ".?" (error)
         // /         ".?" (error)
         // =         ".?" (error)
         // "         ".?" (error)
         // '         ".?" (error)
         // !         ".!" (error)
         // cdata     ".." (error)
         // space/tab ".." (error)

         switch (tokenType)
            {
            case 1: // <
               // A '<' starts markup, and subState goes back to markup mode.
               state = 2;
               subState = 0;
               emptyElement = false;
               break;

            case 2: // >
               reportError ("> before < ");
               break;

            case 3: // ?
               reportError ("? before < ");
               break;

            case 6: // /
               reportError ("/ before < ");
               break;

            case 7: // =
               reportError ("= before < ");
               break;

            case 8: // quote
               reportError ("CDATA before < ");
               break;

            case 12: // apostrophe
               reportError ("CDATA before < ");
               break;

            case 9: // !
               reportError ("! before < ");
               break;

            // State 1 accepts only '<'. Any other token, such as a space between a declaration's
            // '>' and the next '<', is reported, though a newline there is never a token.
            case 10: // text
               reportError ("CDATA before < ");
               break;

            case 5: // space
               reportError ("CDATA before < ");
               break;

            case 4: // tab
               reportError ("CDATA before < ");
               break;

            }

         break;

      //after "<"

      case 2:
         // The token after '<' picks the kind of markup: '?' an instruction, '/' an end tag, '!' a
         // declaration or comment, and text an element name.
         switch (tokenType)
            {
            case 1: // <
               reportError ("< in < ");
               break;

            case 2: // >
               reportError ("> right after < ");
               break;

            case 3: // ?
               state = 20;
               break;

            case 6: // /
               state = 4;
               break;

            case 7: // =
               break;

            case 8: // quote
               reportError ("\" right after < ");
               break;

            case 12: // apostrophe
               reportError ("' right after < ");
               break;

            case 9: // !
               state = 9;
               break;

            case 10: // text
               elementName = token;
               state = 3;

               // Clearing the list here makes each new element start with no attributes.
               attributes.clear();

               break;

            case 5: // space
               reportError ("space right after < ");
               break;

            case 4: // tab
               reportError ("space right after < ");
               break;

            }

         break;

      //after "<element"

      case 3:
         switch (tokenType)
            {
            case 1: // <
               reportError ("< after < ");
               break;

            // '>' closes the start tag: startElement receives the name and the collected
            // attributes, any exception from the handler is ignored, and content mode begins.
            case 2: // >
               try
                  {
                  documentHandler.startElement (elementName,
                                                attributes);
                  }
               catch (Exception e)
                  {
                  }

               attributes.clear();

               // subState 1 tells the quote step that it is now in content.
               state = 11;
               subState = 1;

               break;

            case 3: // ?
               break;

            case 6: // /
               // Records the '/' so that state 31 sends endElement right after startElement for
               // <e/>.
               emptyElement = true;

               state = 31;
               break;

            case 7: // =
               break;

            case 8: // quote
               break;

            case 12: // apostrophe
               break;

            // Text is an attribute name. A quoted name arrives as one token from the quote step,
            // and its quotes are stripped and its references decoded; a bare name is kept as it
            // is.
            case 10: // text
               if ((token.startsWith(quoteString) && token.endsWith(quoteString))
                   || (token.startsWith(apostropheString) && token.endsWith(apostropheString)))
                  {
                  attributeName = token.substring (1, token.length() - 1);
                  attributeName = decodeEntities (attributeName);
                  }
               else
                  {
                  attributeName = token;
                  }

               // State 7 waits for the value. '=' and spaces in between are ignored, so a=b, a = b
               // and a b all give a the value b.
               state = 7;

               break;

            case 5: // space
               break;

            case 4: // tab
               break;

            }

         break;

      //after "</"

      case 4:
         switch (tokenType)
            {
            case 1: // <
               reportError ("< in < ");
               break;

            case 2: // >
               reportError ("> right after </ ");
               break;

            case 3: // ?
               break;

            case 6: // /
               reportError ("/ right after </ ");
               break;

            case 7: // =
               reportError ("= right after </ ");
               break;

            case 8: // quote
               break;

            case 12: // apostrophe
               break;

            case 9: // !
               break;

            // Name of the closing tag; state 5 then waits for '>'.
            case 10: // text
               elementName = token;
               state = 5;

               break;

            case 5: // space
               reportError ("space right after </ ");
               break;

            case 4: // tab
               break;

            }

         break;

      //after "</element"

      case 5:
         switch (tokenType)
            {
            case 1: // <
               reportError ("< in < ");
               break;

            case 2: // >
               try
                  {
                  // The handler receives whatever name the closing tag carries, and exceptions it
                  // throws are ignored.
                  documentHandler.endElement (elementName);
                  }
               catch (Exception e)
                  {
                  }

               // Back to content mode, which also applies to text after the last closing tag.
               state = 11;
               subState = 1;

               break;

            case 3: // ?
               break;

            case 6: // /
               break;

            case 7: // =
               break;

            case 8: // quote
               break;

            case 12: // apostrophe
               break;

            case 10: // text
               break;

            case 5: // space
               break;

            case 4: // tab
               break;

            }

         break;

      case 6:
         switch (tokenType)
            {
            case 1: // <
               reportError ("< in < ");
               break;

            case 2: // >
               reportError ("> right after element ");
               break;

            case 3: // ?
               break;

            case 6: // /
               reportError ("element needs attribute ");
               break;

            case 7: // =
               reportError ("Attribute name needed first ");
               break;

            case 8: // quote
               reportError ("Attribute name needed first ");
               break;

            case 12: // apostrophe
               reportError ("Attribute name needed first ");
               break;

            case 10: // text
               reportError ("Attribute name after name");
               break;

            case 5: // space
               break;

            case 4: // tab
               break;

            }

         break;

      //after "<element attrName"

      case 7:
         switch (tokenType)
            {
            case 1: // <
               reportError ("< in < ");
               break;

            // A name with no value, as in <e flag>, is added with an empty string value before
            // startElement.
            case 2: // >
               if (attributeName != null)
                  {
                  attributes.addAttribute (attributeName, null, "");
                  }

               try
                  {
                  documentHandler.startElement (elementName,
                                                attributes);
                  }
               catch (Exception e)
                  {
                  }

               attributes.clear();

               state = 11;
               subState = 1;

               break;

            case 3: // ?
               break;

            case 6: // /
               reportError ("element needs attribute ");
               break;

            case 7: // =
               break;

            case 8: // quote
               break;

            case 12: // apostrophe
               break;

            // Quoted values lose their quotes, and both kinds are then entity-decoded, so
            // a="x&amp;y" gives x&y.
            case 10: // text

               if ((token.startsWith(quoteString) && token.endsWith(quoteString))
                   || (token.startsWith(apostropheString) && token.endsWith(apostropheString)))
                  {
                  attributeValue = token.substring (1, token.length() - 1);
                  attributeValue = decodeEntities (attributeValue);

                  attributes.addAttribute (attributeName, null, attributeValue);

                  // Back to state 3 for the next attribute or the end of the tag.
                  state = 3;
                  }
               else
                  {
                  attributeValue = token;
                  attributeValue = decodeEntities (attributeValue);

                  attributes.addAttribute (attributeName, null, attributeValue);

                  state = 3;
                  }

               break;

            case 5: // space
               break;

            case 4: // tab
               break;

            }

         break;

      //after "<!"

      case 9:
         switch (tokenType)
            {
            // One level of nested '<...>' is skipped through state 10, so <!DOCTYPE x [<!ELEMENT
            // y>]> ends at its final '>'.
            case 1: // <
               state = 10;
               break;

            case 2: // >
               // The '>' of a declaration or comment switches to content mode even before the root
               // element. Spaces that follow are gathered and then sent through characters() when
               // the next '<' arrives.
               state = 11;
               subState = 1;
               break;

            case 3: // ?
               state = 22;
               break;

            case 6: // /
               reportError ("/ in <?pi ");
               break;

            // Tokens inside '<!' are appended to piData, but this '>' path makes no handler call
            // with them.
            case 7: // =
               piData = piData + token;
               break;

            case 8: // quote
               piData = piData + token;
               break;

            case 12: // apostrophe
               piData = piData + token;
               break;

            case 9: // !
               break;

            case 10: // text
               piData = piData + token;
               break;

            case 5: // space
               piData = piData + token;
               break;

            case 4: // tab
               piData = piData + token;
               break;

            }

         break;

      //nested "<" inside "<!"

      case 10:
         switch (tokenType)
            {
            case 1: // <
               reportError ("< in < in <! ");
               break;

            // Everything inside the nested '<' is ignored up to its '>'.
            case 2: // >
               state = 9;
               break;

            case 3: // ?
               break;

            case 6: // /
               break;

            case 7: // =
               break;

            case 8: // quote
               break;

            case 12: // apostrophe
               break;

            case 9: // !
               break;

            case 10: // text
               break;

            case 5: // space
               break;

            case 4: // tab
               break;

            }

         break;

      //element content

      case 11:
         // Content tokens go to appendToBuffer, which also handles the '<' that ends the content.
         appendToBuffer (tokenType, token);
         break;

      //after "<?"

      case 20:
         switch (tokenType)
            {
            case 1: // <
               reportError ("< after <? ");
               break;

            case 2: // >
               reportError ("> right after <? ");
               break;

            case 3: // ?
               reportError ("? right after <? ");
               break;

            case 6: // /
               reportError ("/ right after <? ");
               break;

            case 7: // =
               reportError ("= right after <? ");
               break;

            case 8: // quote
               reportError ("\" right after <? ");
               break;

            case 12: // apostrophe
               reportError ("' right after <? ");
               break;

            case 9: // !
               break;

            // The first text token after '<?' is the target, and the later tokens up to '?' form
            // the data.
            case 10: // text
               piTarget = token;
               piData = "";

               state = 21;
               break;

            case 5: // space
               reportError ("space right after <? ");
               break;

            case 4: // tab
               reportError ("space right after <? ");
               break;

            }

         break;

      case 21: //semi-state since it may keep re-doing itself for "piData"
         switch (tokenType)
            {
            case 1: // <
               reportError ("< in <?pi ");
               break;

            case 2: // >
               reportError ("> in <?pi ");
               break;

            // '?' may end the instruction, and state 22 then needs '>' straight after it.
            case 3: // ?
               state = 22;
               break;

            case 6: // /
               reportError ("/ in <?pi ");
               break;

            // The data keeps its tokens as read, including the leading space: <?app x='1'?> gives
            // the target app and data made of a space followed by x='1'.
            case 7: // =
               piData = piData + token;
               break;

            case 8: // quote
               piData = piData + token;
               break;

            case 12: // apostrophe
               piData = piData + token;
               break;

            case 9: // !
               break;

            case 10: // text
               piData = piData + token;
               break;

            case 5: // space
               piData = piData + token;
               break;

            case 4: // tab
               piData = piData + token;
               break;

            }

         break;

      //after "<?pi ... ?"

      case 22:
         switch (tokenType)
            {
            case 1: // <
               reportError ("< in <?pi ");
               break;

            case 2: // >
               // Targets that start with xml, such as the <?xml ...?> declaration, are dropped
               // without a callback; the check is case-sensitive.
               if (piTarget.startsWith ("xml"))
                  {
                  state = 1;
                  }
               else
                  {
                  try
                     {
                     documentHandler.processingInstruction (piTarget, piData);
                     }
                  catch (Exception e)
                     {
                     }

                  // Both paths return to state 1, which expects a '<' next.
                  state = 1;
                  }

               break;

            case 3: // ?
               reportError ("? after <?pi ... ? ");
               break;

            case 6: // /
               reportError ("/ after <?pi ... ? ");
               break;

            case 7: // =
               reportError ("= after <?pi ... ? ");
               break;

            case 8: // quote
               reportError ("\" in <? ");
               break;

            case 12: // apostrophe
               reportError ("' in <? ");
               break;

            case 9: // !
               break;

            case 10: // text
               reportError ("string after <?pi ... ? ");
               break;

            case 5: // space
               reportError ("space after <?pi ... ? ");
               break;

            case 4: // tab
               reportError ("space after <?pi ... ? ");
               break;

            }

         break;

      //after "<element/"

      case 31:
         switch (tokenType)
            {
            case 1: // <
               reportError ("< after <... / ");
               break;

            // startElement and then endElement are sent, so <e/> looks to the handler the same as
            // <e></e>.
            case 2: // >
               try
                  {
                  documentHandler.startElement (elementName,
                                                attributes);
                  }
               catch (Exception e)
                  {
                  }

               attributes.clear();

               if (emptyElement)
                  {
                  emptyElement = false;

                  try
                     {
                     documentHandler.endElement (elementName);
                     }
                  catch (Exception e)
                     {
                     }
                  }

               state = 11;
               subState = 1;

               break;

            case 3: // ?
               reportError ("? after <... / ");
               break;

            case 6: // /
               reportError ("/ after <... / ");
               break;

            case 7: // =
               reportError ("= after <... / ");
               break;

            case 8: // quote
               break;

            case 12: // apostrophe
               break;

            case 9: // !
               break;

            case 10: // text
               reportError ("text after <... / ");
               break;

            case 5: // space
               break;

            case 4: // tab
               break;

            }

         break;

      // Any state value that has no case above is reported here.
      default:
         reportError ("invalid state transition.");
         break;

      }

   return;
   }

//------------------------------------------------------------------------
// decodeEntities()
//------------------------------------------------------------------------

static String decodeEntities (String s)
   {
   // Replaces each &...; reference in s by way of decodeEntity and returns s itself when there is
   // nothing to replace. Each pass finds the next ';', looks back for the nearest '&' at least two
   // characters before it, moves the text before that '&' and the decoded reference into buffer,
   // and continues on the rest. For a&lt;b it finds ';' at 4 and '&' at 1, appends a and <, and
   // keeps b, giving a<b.
   boolean entityFlag;
   int begin;
   int end;
   String prefixString;
   StringBuilder buffer;

   final char BEGIN = '&';
   final char END = ';';

   entityFlag = false;
   buffer = null;
   begin = 0;

   while ((end = s.indexOf(END, begin)) >= 0)
      {
      // A ';' with no '&' at least two places before it is plain text, and the search moves on
      // past it. The backward search is not bounded by begin, so for &;x; the whole string is
      // tried as one reference and comes back unchanged.
      if ((begin = s.lastIndexOf(BEGIN, end - 2)) < 0)
         {
         begin = end + 1;
         continue;
         }

      prefixString = s.substring (0, begin);

      // The buffer is created only on the first reference, so a string with no references is
      // returned without a copy.
      if (!entityFlag)
         {
         entityFlag = true;
         buffer = new StringBuilder(s.length());
         }

      buffer.append (prefixString);
      buffer.append (decodeEntity(s.substring(begin, end + 1)));

      // The remaining text becomes s, and the search starts again at index 0.
      s = s.substring (end + 1);

      begin = 0;
      }

   // Appends the text after the last reference.
   if (entityFlag)
      {
      buffer.append (s);
      return (buffer.toString());
      }

   return (s);
 	}

//------------------------------------------------------------------------
// decodeEntity()
//------------------------------------------------------------------------
//decodes a single "&name;" or "&#number;" entity

private static final String entityTable[] =
   {
   "nbsp", " ",
   "quot", "\"",
   "amp",  "&",
   "lt",   "<",
   "gt",   ">",

   "cent", "\u00A2",
   "pound", "\u00A3",
   "yen", "\u00A5",

   "Agrave", "\u00C0",
   };

/**
 * Decodes one reference that still carries its '&' and ';'. Anything it cannot decode is returned
 * unchanged, so unknown references stay in the text as written.
 */
static private String decodeEntity(String string)
   {
   int length;
   int k;
   int code;
   String numberString;
   String name1;

   // Strings shorter than four characters, such as &a;, are returned as they are.
   if ((length = string.length()) < 4)
      {
      return (string);
      }

   if (string.charAt(1) == '#')
      {
      // Only decimal numbers are read: &#65; gives A, while &#x41; fails in Integer.valueOf and is
      // returned unchanged.
      numberString = string.substring(2, length - 1);

      try
         {
         code = Integer.valueOf(numberString);
         }
      catch (Exception e)
         {
         return (string);
         }

      // Codes 32 to 254 map straight to a char. Outside that range only 9 and 10 are decoded as
      // their characters, 13 becomes the empty string, and any other code, including negative
      // ones, stays as written.
      if ((code < 32) || (code > 254))
         {
         switch (code)
            {
            case 9:
               break;

            case 10:
               break;

            case 13:
               return ("");

            default:
               return (string);
            }

         }

      return (Character.toString((char)code));
      }

   // Named references are looked up in entityTable without regard to case, so &LT; also gives <.
   // The table's even slots hold names and its odd slots hold the text to use.
   name1 = string.substring(1, length - 1);

   for (k = 0; k < entityTable.length; k += 2)
      {
      if (name1.equalsIgnoreCase(entityTable[k]))
         {
         return (entityTable[k+1]);
         }
      }

   return (string);
   }

//------------------------------------------------------------------------
// appendToBuffer()
//------------------------------------------------------------------------

private void appendToBuffer (int tokenType, String string)
   {
   // Gathers content for characters(): a '<' sends what has been gathered and starts markup, and
   // every other token is appended to charBuffer.
   int k;
   char buffer2[];

   switch (tokenType)
      {
      case 1: // <
         // Content is handed to the handler only here, when a '<' ends it, and only if it is not
         // empty.
         if (charBufferLength > 0)
            {
            try
               {
               documentHandler.characters (charBuffer, 0, charBufferLength);
               }
            catch (Exception e)
               {
               }

            // The count is reset even when the handler threw.
            charBufferLength = 0;
            }

         // Makes the same transition as a '<' in state 1.
         state = 2;
         subState = 0;

         emptyElement = false;

         return;

      case 2: // >
      case 3: // ?
      case 6: // /
      case 7: // =
      case 9: // !
      case 10: // text
         // These types are entity-decoded and then fall through to the append, while spaces, tabs
         // and quote characters skip decoding. A quoted content run arrives as type 10, so it is
         // decoded with its quotes kept.
         string = decodeEntities (string);
      case 5: // space
      case 4: // tab
      case 8: // quote
      case 12: // apostrophe
         // When the text does not fit, a larger array is made and the used part is copied across.
         // With 4090 of 4096 used and 10 more to add, the new size is max(4200, 8192) = 8192.
         if ((charBufferLength + string.length()) > charBuffer.length)
            {
            buffer2 = new char [Math.max(charBufferLength + string.length() + 100, 2 * charBuffer.length)];
            System.arraycopy (charBuffer, 0, buffer2, 0, charBufferLength);

            charBuffer = buffer2;
            }

         for (k = 0; k < string.length(); k++)
            {
            charBuffer [charBufferLength++] = string.charAt (k);
            }

         break;

      }

   }

//------------------------------------------------------------------------
// reportError()
//------------------------------------------------------------------------

private void reportError (String string)
   {
   // Errors go to standard output and parsing carries on. A missing file name is replaced by ?
   // once, and that value is kept for later messages.
   if (fileName == null)
      {
      fileName = "?";
      }

   System.out.println ("ERROR: " + fileName + ":" + lineNumber + ", " + string);
   }

//------------------------------------------------------------------------
// escapeXMLChars()
//------------------------------------------------------------------------

  public static String escapeXMLChars(String fromString)
  {
    return GmsXMLUtil.escapeXMLChars(fromString);
  }

}
