/*
 * Base for named mappings that turn a DataSource into a DataProvider through execute. Parameters
 * live in a map created on the first setParameter call. Names and values must be non-null, and a
 * repeated name replaces the earlier value. Before any call, getParameter returns null and
 * getParameterNames returns an empty iterator.
 */
package de.dorrevia.mtext.api.databinding;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public abstract class DataMapping {
   private final String mName;

   protected HashMap<String, Object> mParameters;

   protected DataMapping(String name) {
      mName = name;
   }

   public String getName() {
      return mName;
   }

   public abstract DataProvider execute(DataSource source) throws IOException;

   public void setParameter(String name, Object value) {
      if (name == null) {
         throw new NullPointerException("Parameter name is null.");
      }
      if (value == null) {
         throw new NullPointerException("Parameter value is null.");
      }
      if (mParameters == null) {
         mParameters = new HashMap<String, Object>();
      }
      mParameters.put(name, value);
   }

   public Object getParameter(String name) {
      if (mParameters == null) {
         return null;
      }
      return mParameters.get(name);
   }

   public Iterator<String> getParameterNames() {
      if (mParameters == null) {
         return Collections.EMPTY_LIST.iterator();
      }
      return mParameters.keySet().iterator();
   }
}
