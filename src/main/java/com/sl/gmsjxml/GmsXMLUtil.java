package com.sl.gmsjxml;

/*--------------------------------------------------------------------------------*/
/** A collection of static functions for working with XML strings.
 */
public class GmsXMLUtil
{
//---------------------------------------------------------------------
/** Private constructor.
 */
private GmsXMLUtil ()
{
}

//---------------------------------------------------------------------
/** Convert special XML chars like &lt;,&gt; and &amp; to escape sequences
 * and also escape newline char.
 * @param str The string to be escaped.  If null, null is returned.
 * @return  A copy of str or, if no escaping required, str itself.
 */
public static String escapeXMLChars (String str)
{
return escapeXMLChars(str, true);
}

//---------------------------------------------------------------------
/** Convert special XML chars like &lt;,&gt; and &amp; to escape sequences.
 * @param str The string to be escaped.  If null, null is returned.
 * @param escapeNL  If true, also escape newline char as "&amp;#10;".
 * @return  A copy of str or, if no escaping required, str itself.
 */
public static String escapeXMLChars (String str, boolean escapeNL)
{
   int len;
   if (str == null
   ||  (len = str.length()) == 0
      )
   {
      return str;
   }

   String repl;
   StringBuilder buf = null;
   int pos = 0, chunkStart = 0;

   for (int i = 0; i < len; i++)
   {
      switch (str.charAt(i))
      {
         case '<'  : repl = "&lt;";   break;
         case '>'  : repl = "&gt;";   break;
         case '"'  : repl = "&quot;"; break;
         case '&'  : repl = "&amp;";  break;
         case '\n' : repl = escapeNL ? "&#10;" : null; break;
         default   : repl = null; break;
      }

      if (repl == null)
      {
         pos++;
         continue;
      }

      if (buf == null)
      {
         buf = new StringBuilder(str.length() + 10);
      }
      if (pos > 0)
      {
         buf.append(str.substring(chunkStart, chunkStart+pos));
      }

      buf.append(repl);
      chunkStart = i + 1;
      pos = 0;
   }

   if (buf == null)
   {
      return str;
   }

   if (pos > 0)
   {
      buf.append(str.substring(chunkStart, chunkStart+pos));
   }

   return buf.toString();
}

/*--------------------------------------------------------------------------------*/
/** Convert XML escape sequences like &amp;lt; to corresponding chars.
 * @param str Text to unescape.
 * @return  unescaped string.
 */
public static String unescapeXMLChars (String str)
{
   return GmsXMLParser.decodeEntities(str);
}

/*--------------------------------------------------------------------------------*/

}/// class
