/*
 * Holds a field name and four string lists of read and write allow and deny entries. Each getter
 * copies its list into a new array, so changes to the returned array leave the stored list as it
 * was. Each setter takes either a String array or a StringValues and replaces the whole content of
 * one list.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import java.util.ArrayList;

public class FieldTypeDefinition
{
   private String mFieldName;
   private ArrayList<String> mAllowRead = new ArrayList<String>();
   private ArrayList<String> mAllowWrite = new ArrayList<String>();
   private ArrayList<String> mDenyRead = new ArrayList<String>();
   private ArrayList<String> mDenyWrite = new ArrayList<String>();

   public FieldTypeDefinition()
   {
   }

   public String getFieldName()
   {
      return mFieldName;
   }

   public void setFieldName(String fieldName)
   {
      mFieldName = fieldName;
   }

   public String[] getAllowRead()
   {
      // An empty list yields a zero-length array, never null.
      return mAllowRead.toArray(new String[mAllowRead.size()]);
   }

   public String[] getAllowWrite()
   {
      return mAllowWrite.toArray(new String[mAllowWrite.size()]);
   }

   public String[] getDenyRead()
   {
      return mDenyRead.toArray(new String[mDenyRead.size()]);
   }

   public String[] getDenyWrite()
   {
      return mDenyWrite.toArray(new String[mDenyWrite.size()]);
   }

   public void setAllowRead(String[] values)
   {
      replace(mAllowRead, values);
   }

   public void setAllowRead(StringValues values)
   {
      replace(mAllowRead, values);
   }

   public void setAllowWrite(String[] values)
   {
      replace(mAllowWrite, values);
   }

   public void setAllowWrite(StringValues values)
   {
      replace(mAllowWrite, values);
   }

   public void setDenyRead(String[] values)
   {
      replace(mDenyRead, values);
   }

   public void setDenyRead(StringValues values)
   {
      replace(mDenyRead, values);
   }

   public void setDenyWrite(String[] values)
   {
      replace(mDenyWrite, values);
   }

   public void setDenyWrite(StringValues values)
   {
      replace(mDenyWrite, values);
   }

   private void replace(ArrayList<String> list, String[] values)
   {
      // The list is cleared before the loop, so a null array throws NullPointerException after the
      // old entries are already gone.
      list.clear();
      for (int i = 0; i < values.length; i++)
      {
         list.add(values[i]);
      }
   }

   private void replace(ArrayList<String> list, StringValues values)
   {
      // Works like the array variant, reading the entries by index through size and getString.
      list.clear();
      for (int i = 0; i < values.size(); i++)
      {
         list.add(values.getString(i));
      }
   }
}
