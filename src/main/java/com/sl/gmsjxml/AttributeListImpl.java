package com.sl.gmsjxml;

import java.util.Vector;

import org.xml.sax.AttributeList;

/**
 * A simple AttributeList implementation.
 */
public class AttributeListImpl implements AttributeList
{
   /** No attributes. */
   public AttributeListImpl () {}

   /** Copy an existing AttributeList.
    * This constructor will initialize an
    * attribute list from an existing list.
    * @param atts The existing Attribute list.
    */
   public AttributeListImpl (AttributeList atts)
   {
      setAttributeList(atts);
   }

   /** Set the attribute list, discarding previous contents.
    * @param atts The new contents of the attribute list.
    */
   public void setAttributeList (AttributeList atts)
   {
      int count = atts.getLength();

      clear();

      for (int i = 0; i < count; i++) {
         addAttribute(atts.getName(i), atts.getType(i), atts.getValue(i));
      }
   }

   /** Add an attribute to the list.
    * @param name The attribute name.
    * @param type The attribute type.
    * @param value The attribute value.
    */
   public void addAttribute (String name, String type, String value)
   {
      names.addElement(name);
      types.addElement(type);
      values.addElement(value);
   }

   /** Remove an attribute from the list.
    * @param name The attribute name.
    */
   public void removeAttribute (String name)
   {
      int i;
      if ((i = names.indexOf(name)) >= 0) {
         names.removeElementAt(i);
         types.removeElementAt(i);
         values.removeElementAt(i);
      }
   }

   /** Clear the attribute list for reuse.
    * Note that you should <em>NEVER</em> call this method if
    * you need a snapshot of the attribute list, or it may change
    * underneath you. For example, if you are keeping a tag stack
    * or maintaining a history, you <em>must make a copy</em>.
    */
   public void clear ()
   {
      names.removeAllElements();
      types.removeAllElements();
      values.removeAllElements();
   }


   //////////////////////////////////////////////////////////////////////
   // Implementation of org.xml.sax.AttributeList
   //////////////////////////////////////////////////////////////////////

   /** Return the number of attributes in the list.
    * @return The number of attributes in the list.
    */
   @Override
   public int getLength ()
   {
      return names.size();
   }

   /** Get the name of an attribute (by position).
    * @param i The position of the attribute in the list.
    * @return The attribute name as a string.
    */
   @Override
   public String getName (int i)
   {
      if (i < 0) {
         return null;
      } else {
         try {
            return (String) names.elementAt(i);
         } catch (ArrayIndexOutOfBoundsException e) {
            return null;
         }
      }
   }

   /** Get the type of an attribute (by position).
    * @param i The position of the attribute in the list.
    * @return The attribute type as a string.
    */
   @Override
   public String getType (int i)
   {
      if (i < 0) {
         return null;
      } else {
         try {
            return (String) types.elementAt(i);
         } catch (ArrayIndexOutOfBoundsException e) {
            return null;
         }
      }
   }

   /** Get the value of an attribute (by position).
    * @param i The position of the attribute in the list.
    * @return The attribute value as a string.
    */
   @Override
   public String getValue (int i)
   {
      if (i < 0) {
         return null;
      } else {
         try {
            return (String) values.elementAt(i);
         } catch (ArrayIndexOutOfBoundsException e) {
            return null;
         }
      }
   }

   /** Get the type of an attribute (by name).
    * @param name The attribute name.
    * @return The attribute type as a string.
    */
   @Override
   public String getType (String name)
   {
      return getType(names.indexOf(name));
   }

   /** Get the value of an attribute (by name).
    * @param name The attribute name.
    * @return The attribute value as a string.
    */
   @Override
   public String getValue (String name)
   {
      return getValue(names.indexOf(name));
   }


   //////////////////////////////////////////////////////////////////////
   // Internal state.
   //////////////////////////////////////////////////////////////////////

   private Vector names = new Vector();
   private Vector types = new Vector();
   private Vector values = new Vector();

}
